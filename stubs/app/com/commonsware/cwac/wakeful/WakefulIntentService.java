// Stand-in for the cwac-wakeful library's WakefulIntentService (not on Maven Central), written
// from the app's callers (RemindListener, RemindService, the reminder screens): an IntentService
// whose work runs under a partial wake lock, and the alarms that start it through AlarmReceiver.
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    public interface AlarmListener {
        void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context context);

        void sendWakefulWork(Context context);

        long getMaxAge();
    }

    static final String PREFS = "com.commonsware.cwac.wakeful.WakefulIntentService";
    static final String PREF_LISTENER = "listener";
    static final String PREF_LAST_ALARM = "lastAlarm";

    private static PowerManager.WakeLock sLock;

    protected abstract void doWakefulWork(Intent intent);

    public WakefulIntentService(String name) {
        super(name);
    }

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (sLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PREFS);
            sLock.setReferenceCounted(true);
        }
        return sLock;
    }

    // Takes the wake lock and starts the service; the service lets it go when its work is done.
    public static void sendWakefulWork(Context context, Class<?> service) {
        getLock(context).acquire();
        try {
            context.startService(new Intent(context, service));
        } catch (RuntimeException e) {
            getLock(context).release();
            throw e;
        }
    }

    // Hands the listener the alarm manager and a PendingIntent to AlarmReceiver, unless alarms
    // are already running: the last one came within the listener's max age (force skips that).
    public static void scheduleAlarms(AlarmListener listener, Context context, boolean force) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long lastAlarm = prefs.getLong(PREF_LAST_ALARM, 0);
        long now = System.currentTimeMillis();
        if (!force && lastAlarm > 0 && now - lastAlarm <= listener.getMaxAge()) {
            return;
        }
        prefs.edit().putString(PREF_LISTENER, listener.getClass().getName())
                .putLong(PREF_LAST_ALARM, now).apply();
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, flags);
        listener.scheduleAlarms(mgr, pi, context);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
