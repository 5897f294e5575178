/*
 * Runs the same reminder check as RemindService, but as an AsyncTask for the JobScheduler path.
 * RemindJobService creates and runs it, and its onPostExecute reports the job finished.
 * doInBackground reads the next due reminder from DataLayer off the main thread. If one exists, it
 * posts a notification on the iBoxReminder channel that reopens the app at SplashStart in a fresh
 * task. Every path returns null, so the result only signals completion.
 */
package ie.valvovo.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.util.Util;

public class RemindTask extends AsyncTask {

    private Context mContext;
    /**
     * The channel id used both by the builder and by the channel created on API 26 and later; the
     * two must match for the notification to show on those versions.
     */
    private static final String CHANNEL = "iBoxReminder";

    RemindTask(Context context) {
        mContext = context;
    }
    @Override
    protected Object doInBackground(Object[] objects) {

        Log.i("REMINDER_JOB_SERVICE", "Starting background work");

        RemindProg prog;

        DataLayer dl = new DataLayer(mContext);
        try {
            dl.dbOpen();
            // Get the next reminder from DB
            prog = dl.GetNextReminder();
            dl.dbClose();

            if (prog == null) {
                return null;
            }
        } catch (Exception ex) {
            dl.dbClose();
            return null;
        }

        // We have got a prog reminder
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(mContext, SplashStart.class);
        // The task can run with no activity open, so NEW_TASK is required, and CLEAR_TASK drops
        // any existing task so the app opens from its splash screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        Notification notification = new NotificationCompat.Builder(mContext, CHANNEL)
                .setContentTitle("iBox Programme Reminder")
                .setContentText(prog.ProgName + " starts at " + prog.ProgTime + " on " + prog.ChanName)
                .setSmallIcon(R.drawable.icon_antenna)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pIntent).setAutoCancel(true).build();

        if (Util.SDK_INT >= 26) {
            // Creating a channel whose id already exists does not add a second one, so running
            // this on every check is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (notificationManager != null) {
            try {
                // The fixed id 0 replaces any earlier reminder notification; a failure here is
                // only logged.
                notificationManager.notify(0, notification);
            } catch (Exception e) {
                Log.i("NOTIFICATION", e.getMessage());
            }

        }

        return null;
    }
}
