/*
 * Stand-in for Google Play services' Cast host and a Cast device (Robolectric shadow of the real
 * cast-framework Session, the base of CastSession): a session is made without Play services and
 * reports whether the stand-in's device holds it connected.
 */
package ie.valvovo.stubs;

import android.content.Context;
import com.google.android.gms.cast.framework.Session;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Session.class)
public class ShadowSession {

    private boolean mConnected;

    @Implementation
    protected void __constructor__(Context context, String category, String sessionId) {
    }

    @Implementation
    protected boolean isConnected() {
        return mConnected;
    }

    void setConnected(boolean connected) {
        mConnected = connected;
    }
}
