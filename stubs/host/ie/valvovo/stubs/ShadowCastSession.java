/*
 * Stand-in for Google Play services' Cast host and a Cast device (Robolectric shadow of the real
 * cast-framework CastSession): while connected it hands out the device's RemoteMediaClient.
 */
package ie.valvovo.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.internal.zzk;
import com.google.android.gms.cast.internal.zzah;
import com.google.android.gms.internal.cast.zzq;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(CastSession.class)
public class ShadowCastSession extends ShadowSession {

    private RemoteMediaClient mRemoteMediaClient;

    /**
     * All arguments are ignored here, whereas the framework's CastSession keeps its context and
     * options.
     */
    @Implementation
    protected void __constructor__(Context context, String category, String sessionId,
            CastOptions options, zzq castFactory, zzk notifications) {
    }

    @Implementation
    protected RemoteMediaClient getRemoteMediaClient() {
        return mRemoteMediaClient;
    }

    @Override
    void setConnected(boolean connected) {
        super.setConnected(connected);
        mRemoteMediaClient = connected
                ? ReflectionHelpers.callConstructor(RemoteMediaClient.class, from(zzah.class, null))
                : null;
    }
}
