/*
 * Runs one reminder check while WakefulIntentService holds its wake lock. It fetches the next due
 * reminder from DataLayer and, if there is one, posts a notification naming the programme, time
 * and channel. Tapping the notification opens SplashStart.
 */
package ie.valvovo.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.commonsware.cwac.wakeful.WakefulIntentService;

// Service that gets reminders and shows a notification; an alarm starts this every 2 minutes

public class RemindService extends WakefulIntentService {

    public RemindService() {
        // The name only labels this service's worker thread.
        super("RemindService");


    }


    @Override
    protected void doWakefulWork(Intent i) {

        RemindProg prog;

        DataLayer dl = new DataLayer(getApplicationContext());
        try {
            // The database is closed right after the read and again in the catch. A null result
            // means nothing is due, and the run ends without a notification.
            dl.dbOpen();
            // Get the next reminder from DB
            prog = dl.GetNextReminder();
            dl.dbClose();

            if (prog == null) {
                return;
            }
        } catch (Exception ex) {
            dl.dbClose();
            return;
        }

        // We have got a prog reminder

        Intent intent = new Intent(this, SplashStart.class);
        // Request code 0 and no flags, so the same PendingIntent serves every reminder.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("iBox Programme Reminder")
                .setContentText(prog.ProgName + " starts at " + prog.ProgTime + " on " + prog.ChanName)
                .setSmallIcon(R.drawable.icon_antenna)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pIntent).setAutoCancel(true).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 0 makes a new reminder replace any earlier one still showing, rather than
        // stacking.
        notificationManager.notify(0, notification);

    }
}
