package ie.valvovo.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class RemindListener implements WakefulIntentService.AlarmListener {

    // Fire off alarm every 2 mins to check for dates for reminders
    final long iAlarmRepeatInterval = (2 * 60 * 1000);

    public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context) {
        // The first alarm comes one minute after scheduling and then repeats about every 2
        // minutes, inexactly.
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000,
                iAlarmRepeatInterval, pi);
    }

    public void sendWakefulWork(Context context) {
        try {
            // A failure here only skips this tick. The next alarm tries again.
            WakefulIntentService.sendWakefulWork(context, RemindService.class);
        } catch (Exception ex) {
        }
    }

    public long getMaxAge() {
        // Twice the repeat interval, 240000 ms.
        return (iAlarmRepeatInterval * 2);
    }
}
