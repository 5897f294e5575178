/*
 * On each launch, initialises the shared ImageLoader once per process and runs CheckReminders.
 * CheckReminders purges old reminders and, if future ones remain, schedules periodic checks:
 * through JobScheduler on API 26 and up, or WakefulIntentService alarms below that. The launcher
 * then picks a menu by action string, starts it and finishes.
 */
package ie.valvovo.mobile;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.exoplayer2.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Launcher. Does the once-per-start work, then opens MainMenu for a signed-in user (saved
 * TokenAC) or UnregMenu for anyone else, and closes itself so Back does not return here.
 */
public class SplashStart extends Activity {

    /**
     * A fixed id means scheduling again replaces the existing job rather than adding a second one.
     */
    private static final int JOB_ID = 777;
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long FREQUENCY = 5 * 60 * 1000; // 5 minutes

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The players show channel icons through the image loader
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        // This runs before routing, so reminders are maintained whether or not the user is signed
        // in.
        CheckReminders();

        Intent intent;
        if (TokenExists()) {
            intent = new Intent("ie.valvovo.mobile.MainMenu");
        } else {
            intent = new Intent("ie.valvovo.mobile.UnregMenu");
        }
        startActivity(intent);
        finish();
    }

    // Drop reminders over a day old; reschedule the reminder check while future ones remain
    private void CheckReminders() {
        try {
            DataLayer dl = new DataLayer(this);
            dl.dbOpen();
            dl.DeleteOldRows();
            boolean bFuture = dl.HasFutureReminders();
            dl.dbClose();

            if (bFuture) {
                // Devices on API 26 or later get the JobScheduler job; older ones get the wakeful
                // alarms driven by RemindListener.
                if (Util.SDK_INT >= 26) {
                    initJob();
                } else {
                    WakefulIntentService.scheduleAlarms(new RemindListener(), this, false);
                }
            }
        } catch (Exception ex) {
        }
    }

    private void initJob() {
        ComponentName componentName = new ComponentName(this, RemindJobService.class);
        JobInfo info = new JobInfo.Builder(JOB_ID, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(FREQUENCY)
                .build();
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(info);
    }

    private boolean TokenExists() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!sharedPref.contains("TokenAC")) return false;
        String token = sharedPref.getString("TokenAC", "");
        // A TokenAC key that is present but empty counts as signed out, the same as a missing key.
        return token.length() >= 1;
    }
}
