package uk.ac.sytero.fxlibraryapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

/**
 * Saves a notification interval choice, 1 to 4, under INTERVAL in "myPrefs".
 */
public class SetNotificationsActivity extends Activity implements RadioGroup.OnCheckedChangeListener {
	Integer interval = 0 ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This should get called before content view as scaffold (with no data) is started straight away
		Utils.setAppTheme(this);		
		setContentView(R.layout.activity_set_notifications);
		
		SharedPreferences sp_interval = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);

        // Defaults to 1 when nothing has been saved yet.
        interval = sp_interval.getInt("INTERVAL", 1);
        
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group) ;
        
        // A stored value outside 1 to 4 leaves no button checked. The listener is attached only
        // after this, so restoring the button doesn't fire onCheckedChanged.
        switch (interval) {
        case 1: radioGroup.check(R.id.not_radioButton1) ;
        	break ;
        case 2: radioGroup.check(R.id.not_radioButton2) ;
    		break ;
        case 3: radioGroup.check(R.id.not_radioButton3) ;
        	break ;
        case 4: radioGroup.check(R.id.not_radioButton4) ;
        	break ;
        }
        ((RadioGroup)findViewById(R.id.radio_group)).setOnCheckedChangeListener(this);
	}

	// This hook allows us to deal with the ActionBar menu stuff
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_set_notifications, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// deal with the menu items
	    switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        NavUtils.navigateUpFromSameTask(this);
	        return true;	    	
	    case R.id.menu_home:
		    Intent hm_intent = new Intent(SetNotificationsActivity.this, MainActivity.class);
		    startActivity(hm_intent);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	// END OF OPTIONS MENU STUFF
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only changes the value in memory. Nothing is saved until setNotifications runs.
		switch (checkedId) {
		case R.id.not_radioButton1: interval = 1; 
			break;
		case R.id.not_radioButton2: interval = 2; 
			break;
		case R.id.not_radioButton3: interval = 3;
			break;
		case R.id.not_radioButton4: interval = 4;
			break;
		}
	}
    
    // sets the notifications in the preferences
	public void setNotifications(View view) {
		//Store the value of the notifications
		SharedPreferences sh_interval = getSharedPreferences("myPrefs", MODE_PRIVATE);
		SharedPreferences.Editor ed_interval = sh_interval.edit() ;
		ed_interval.putInt("INTERVAL", interval);	
		// commit writes straight away to the same "myPrefs" file, in MODE_PRIVATE, that onCreate reads.
		ed_interval.commit();
		
		Intent back_to_main = new Intent (SetNotificationsActivity.this, MainActivity.class);
		startActivity(back_to_main);
	}	
}
