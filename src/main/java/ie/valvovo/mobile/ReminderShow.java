/*
 * Wakes the device and shows a reminder with the keyguard disabled. onCreate acquires a screen-on
 * wake lock, disables the keyguard and plays the notification tone. It then opens
 * ReminderDialogFragment with the programme, channel and time from the prog, chan and time extras.
 * After one minute a handler re-enables the keyguard and releases the wake lock. The fragment
 * dismisses itself on OK or after ninety seconds, and its detach callback finishes this activity.
 */
package ie.valvovo.mobile;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

public class ReminderShow extends Activity implements ReminderDialogFragment.CallBack {

    // Programme Details
    String sProgName, sChanName, sProgTime;
    // Keyguard and Wake Lock for screen
    KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Acquired without a timeout, so the delayed handler is what releases it.
     */
    PowerManager.WakeLock wakeLock;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get power permsission to be able to get lock
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, instead of only keeping an
        // already lit screen on.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ibox:reminderwakelocktag");
        wakeLock.acquire();

        // keyguard permission
        KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();

        // timer to release keyguard after 1 minute
        timerDelayReleaseWakelock(60 * 1000L);
        // play alarm tone
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            // Failures getting or playing the tone are swallowed, so the dialog still appears.
            r.play();
        } catch (Exception ex) {

        }

        // The extras must carry prog, chan and time; a missing key leaves a null field, which
        // shows as "null" in the message.
        Bundle b = getIntent().getExtras();
        // Get programme details for reminder
        sProgName = b.getString("prog");
        sChanName = b.getString("chan");
        sProgTime = b.getString("time");

        ReminderDialogFragment fragment = new ReminderDialogFragment();
        // The values are passed through public fields rather than fragment arguments, so a
        // recreated fragment starts without them.
        fragment.sProgName=sProgName;
        fragment.sChanName=sChanName;
        fragment.sProgTime=sProgTime;

        fragment.show(getFragmentManager(), "iBoxReminder");
    }

    @Override
    public void onMyDialogFragmentDetached() {
        // Finishes the activity whenever the dialog goes away, whether by OK, by its ninety-second
        // timer or by teardown.
        finish();
    }

    /**
     * Handler() binds to the calling thread's looper, here the main thread from onCreate, so the
     * release runs there once the delay ends.
     */
    public void timerDelayReleaseWakelock(long time) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                keyguardLock.reenableKeyguard();
                wakeLock.release();
            }
        }, time);
    }
}
