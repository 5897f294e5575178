// Stand-in for the cwac-wakeful library's alarm receiver (not on Maven Central), written from
// the app's callers: each alarm that WakefulIntentService.scheduleAlarms set asks the listener
// named by scheduleAlarms to send its wakeful work.
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(WakefulIntentService.PREFS,
                Context.MODE_PRIVATE);
        String name = prefs.getString(WakefulIntentService.PREF_LISTENER, null);
        if (name == null) {
            return;
        }
        prefs.edit().putLong(WakefulIntentService.PREF_LAST_ALARM, System.currentTimeMillis())
                .apply();
        try {
            WakefulIntentService.AlarmListener listener = (WakefulIntentService.AlarmListener)
                    Class.forName(name).getDeclaredConstructor().newInstance();
            listener.sendWakefulWork(context);
        } catch (Exception e) {
            Log.e("AlarmReceiver", "Cannot make listener " + name, e);
        }
    }
}
