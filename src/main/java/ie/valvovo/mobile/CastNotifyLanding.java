/*
 * Reads the stored "CastOrigin" value and reopens the matching channel list, favourites or
 * playback screen together with its declared parent screens, then finishes itself. Any other
 * origin value starts nothing, and the activity just closes.
 */
package ie.valvovo.mobile;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;

public class CastNotifyLanding extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefStore prefs = new PrefStore(this);
        String activityOrigin = prefs.GetString("CastOrigin");

        switch(activityOrigin){
            case "CHANLIST":
                LaunchActivityWithParentStack(new Intent("ie.valvovo.mobile.IboxChanList"),
                        IboxChanList.class);
                break;

            case "FAVELIST":
                LaunchActivityWithParentStack(new Intent("ie.valvovo.mobile.Favourites"),
                        Favourites.class);
                break;

            case "PLAYBACK":
                LaunchActivityWithParentStack(new Intent("ie.valvovo.mobile.IboxPlaybackActExo"),
                        IboxPlaybackActExo.class);
                break;
        }

        finish();
    }

    /**
     * Builds the parent chain declared for parentClass, puts the given intent on top and starts
     * them all as one task stack.
     */
    private void LaunchActivityWithParentStack(Intent intent, Class parentClass) {
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(parentClass);
        stackBuilder.addNextIntent(intent);
        stackBuilder.startActivities();
    }
}
