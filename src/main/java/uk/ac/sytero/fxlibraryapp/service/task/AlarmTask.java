/*
 * Schedules a one-shot wall-clock alarm that starts NotifyService with the due item's title and
 * id. The constructor only stores inputs; scheduling happens when run() is called.
 */
package uk.ac.sytero.fxlibraryapp.service.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import uk.ac.sytero.fxlibraryapp.service.NotifyService;

//A RUNNABLE TO RUN THE ALARM MANAGER

public class AlarmTask implements Runnable
{
    private final AlarmManager am;
    private final Context context;
    private final Calendar date;
    private final String dueTitle;
    private final String dueID;

    public AlarmTask(Context context, Calendar date, String dueTitle, String dueID)
    {
        this.context = context;
        this.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.date = date;
        this.dueTitle = dueTitle;
        this.dueID = dueID;
    }

    @Override
    public void run()
    {
        Intent intent = new Intent(context, NotifyService.class);
        intent.putExtra("uk.ac.sytero.FXLibraryApp.INTENT_NOTIFY", true);
        intent.putExtra("INTENT_TITLE", dueTitle);
        intent.putExtra("INTENT_ID", dueID);

        // dueID must be a numeric string, or this throws NumberFormatException; it doubles as the
        // request code, giving each id its own pending intent.
        int intent_code = Integer.valueOf(dueID);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same id.
        PendingIntent pendingIntent = PendingIntent.getService(context, intent_code, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // RTC does not wake a sleeping device; delivery waits until it wakes.
        am.set(AlarmManager.RTC, date.getTimeInMillis(), pendingIntent);
    }
}
