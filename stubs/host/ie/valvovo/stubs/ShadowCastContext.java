/*
 * Stand-in for Google Play services' Cast host and a Cast device (Robolectric shadow of the real
 * cast-framework CastContext, whose getSharedInstance fails without Play services). One CastContext
 * per app (each test's new Application gets a new one), made as the framework makes it: from the CastOptions of the OptionsProvider that the
 * manifest names (OPTIONS_PROVIDER_CLASS_NAME). No device until a run connects one
 * (connectDevice, the user's pick in the Cast dialog); disconnectDevice ends the session.
 */
package ie.valvovo.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import androidx.mediarouter.media.MediaRouteSelector;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.zzt;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(CastContext.class)
public class ShadowCastContext {

    private static CastContext sInstance;
    private static Context sApp;

    private Context mContext;
    private CastOptions mOptions;
    private SessionManager mSessionManager;
    private int mCastState = CastState.NO_DEVICES_AVAILABLE;
    private final List<CastStateListener> mStateListeners = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context, CastOptions options, List<SessionProvider> providers) {
        mContext = context;
        mOptions = options;
        mSessionManager = ReflectionHelpers.callConstructor(SessionManager.class,
                from(zzt.class, null), from(Context.class, context));
    }

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sApp != app) {
            OptionsProvider provider = optionsProvider(app);
            sInstance = ReflectionHelpers.callConstructor(CastContext.class,
                    from(Context.class, app),
                    from(CastOptions.class, provider.getCastOptions(app)),
                    from(List.class, provider.getAdditionalSessionProviders(app)));
            sApp = app;
        }
        return sInstance;
    }

    @Implementation
    protected static CastContext getSharedInstance() {
        return sApp == RuntimeEnvironment.getApplication() ? sInstance : null;
    }

    // The provider the manifest names, made as the framework makes it.
    private static OptionsProvider optionsProvider(Context app) {
        String name = null;
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                name = info.metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
            if (name == null) {
                throw new IllegalStateException("The manifest has no meta-data "
                        + CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
            return (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to initialize CastContext from " + name, e);
        }
    }

    @Implementation
    protected CastOptions getCastOptions() {
        return mOptions;
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return mSessionManager;
    }

    // The routes the Cast button offers: Cast devices that run the options' receiver app.
    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(mOptions.getReceiverApplicationId()))
                .build();
    }

    @Implementation
    protected void addCastStateListener(CastStateListener listener) {
        if (listener == null) {
            throw new NullPointerException("CastStateListener can't be null");
        }
        mStateListeners.add(listener);
    }

    @Implementation
    protected void removeCastStateListener(CastStateListener listener) {
        mStateListeners.remove(listener);
    }

    void setCastState(int state) {
        if (state == mCastState) {
            return;
        }
        mCastState = state;
        for (CastStateListener listener : new ArrayList<>(mStateListeners)) {
            listener.onCastStateChanged(state);
        }
    }

    /** The user picks a Cast device: a session starts on it and is connected. */
    public static CastSession connectDevice() {
        CastContext castContext = getSharedInstance(RuntimeEnvironment.getApplication());
        ShadowCastContext shadow = Shadow.extract(castContext);
        ShadowSessionManager sessions = Shadow.extract(shadow.mSessionManager);
        return sessions.startSession(shadow.mContext, shadow.mOptions, shadow);
    }

    /** The user stops casting: the current session ends. */
    public static void disconnectDevice() {
        CastContext castContext = getSharedInstance();
        if (castContext != null) {
            castContext.getSessionManager().endCurrentSession(true);
        }
    }
}
