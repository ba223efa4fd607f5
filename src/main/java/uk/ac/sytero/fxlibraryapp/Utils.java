package uk.ac.sytero.fxlibraryapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Utils {
	public static final int THEME_DEFAULT = 0;
    public static final int THEME_WHITE = 1;
    public static final int THEME_BLUE = 2;
    /**
     * Holds the theme number last read by setAppTheme.
     */
    public static Integer themeNo = 0;
 
    /**
     * Kept only in memory for changeToTheme and onActivityCreateSetTheme, and back to 0 when the
     * process restarts.
     */
    private static int sTheme;
 
    /**
    Set the theme of the Activity, and restart it by creating a new Intent to
    display the Activity using the new theme.
     
    @param activity The Activity to restart.
    @param theme The selected theme to display; one of THEME_DEFAULT, THEME_WHITE or THEME_BLUE.
    **/
    public static void changeToTheme(Activity activity, int theme)
    {
        sTheme = theme;
        // A theme only takes effect when set before the views are created, so the activity is
        // finished and a fresh instance of the same class is started.
        activity.finish();
 
        activity.startActivity(new Intent(activity, activity.getClass()));
    }
 
    /** Set the theme of the activity, according to the configuration.
     * @param activity
     */
    public static void onActivityCreateSetTheme(Activity activity)
    {
        switch (sTheme)
        {
            // default shares the THEME_DEFAULT branch, so any unknown number gets MyAppTheme.
            default:
            case THEME_DEFAULT:
                activity.setTheme(R.style.MyAppTheme);
                break;
            case THEME_WHITE:
                activity.setTheme(R.style.LightTheme);
                break;
            case THEME_BLUE:
                activity.setTheme(R.style.BlackTheme);
                break;
        }
    }
    
	public static void setAppTheme(Activity activity) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
        // The preference is stored as a string, and "0" is used when it has never been set.
        CharSequence themeValue =  (sharedPrefs.getString("theme_selection","0"));		
        try {
        	
        	themeNo = Integer.parseInt(themeValue.toString());
 
        } catch(NumberFormatException e) {
           // A non-numeric value falls back to the default theme. Numbers outside 0 to 2 reach it
           // through the switch default.
           themeNo = 0;
        }
        switch (themeNo)
		
		{
		default:
		case THEME_DEFAULT:
			activity.setTheme(R.style.MyAppTheme);
			break;
		case THEME_WHITE:
			activity.setTheme(R.style.LightTheme);
			break;
		case THEME_BLUE:
			activity.setTheme(R.style.BlackTheme);
			break;
		}
	}

	
	
	
}
