/*
 * Stand-in for Google Play services' Cast host and a Cast device (Robolectric shadow of the real
 * cast-framework SessionManager): holds the current CastSession, if a device is connected, and
 * tells the registered SessionManagerListeners when a session starts and ends.
 */
package ie.valvovo.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.internal.zzk;
import com.google.android.gms.cast.framework.zzt;
import com.google.android.gms.internal.cast.zzq;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(SessionManager.class)
public class ShadowSessionManager {

    private static int sSessionCount;

    private final List<SessionManagerListener<? extends Session>> mListeners = new ArrayList<>();
    private CastSession mSession;
    private ShadowCastContext mCastContext;

    /**
     * Both arguments are ignored, so nothing reaches Play services; a session starts only through
     * startSession, which ShadowCastContext.connectDevice calls.
     */
    @Implementation
    protected void __constructor__(zzt manager, Context context) {
    }

    @Implementation
    protected CastSession getCurrentCastSession() {
        return mSession;
    }

    @Implementation
    protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener,
            Class<T> sessionClass) {
        if (listener == null) {
            throw new NullPointerException("SessionManagerListener can't be null");
        }
        if (sessionClass.isAssignableFrom(CastSession.class) && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Implementation
    protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener,
            Class sessionClass) {
        mListeners.remove(listener);
    }

    /**
     * In the framework, ending a session is asynchronous and stopCasting decides whether the
     * receiver app is stopped. Here stopCasting is ignored, every callback runs before this
     * returns, and onSessionEnded always gets error code 0.
     */
    @Implementation
    protected void endCurrentSession(boolean stopCasting) {
        CastSession session = mSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : listeners()) {
            listener.onSessionEnding(session);
        }
        ShadowCastSession shadow = Shadow.extract(session);
        shadow.setConnected(false);
        mSession = null;
        for (SessionManagerListener<CastSession> listener : listeners()) {
            listener.onSessionEnded(session, 0);
        }
        mCastContext.setCastState(CastState.NOT_CONNECTED);
    }

    CastSession startSession(Context context, CastOptions options, ShadowCastContext castContext) {
        if (mSession != null) {
            return mSession;
        }
        mCastContext = castContext;
        String sessionId = "session-" + (++sSessionCount);
        CastSession session = ReflectionHelpers.callConstructor(CastSession.class,
                from(Context.class, context), from(String.class, "cast"), from(String.class, sessionId),
                from(CastOptions.class, options), from(zzq.class, null), from(zzk.class, null));
        castContext.setCastState(CastState.CONNECTING);
        for (SessionManagerListener<CastSession> listener : listeners()) {
            listener.onSessionStarting(session);
        }
        ShadowCastSession shadow = Shadow.extract(session);
        shadow.setConnected(true);
        mSession = session;
        for (SessionManagerListener<CastSession> listener : listeners()) {
            listener.onSessionStarted(session, sessionId);
        }
        castContext.setCastState(CastState.CONNECTED);
        return session;
    }

    @SuppressWarnings("unchecked")
    private List<SessionManagerListener<CastSession>> listeners() {
        List<SessionManagerListener<CastSession>> copy = new ArrayList<>();
        for (SessionManagerListener<? extends Session> listener : mListeners) {
            copy.add((SessionManagerListener<CastSession>) listener);
        }
        return copy;
    }
}
