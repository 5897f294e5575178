/*
 * Stand-in for Google Play services' Cast host and a Cast device (Robolectric shadow of the real
 * cast-framework RemoteMediaClient): the device's player. It keeps what it is asked to load and
 * whether it plays or is paused, and reports them through the client's own getters.
 */
package ie.valvovo.stubs;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.internal.zzah;
import com.google.android.gms.common.api.PendingResult;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteMediaClient.class)
public class ShadowRemoteMediaClient {

    private MediaInfo mMediaInfo;
    private boolean mPlaying;

    @Implementation
    protected void __constructor__(zzah mediaChannel) {
    }

    // Loads and plays from the start, as load(info) does on a device.
    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaInfo info) {
        mMediaInfo = info;
        mPlaying = true;
        return null;
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
        mPlaying = false;
        return null;
    }

    @Implementation
    protected MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    @Implementation
    protected boolean isPlaying() {
        return mMediaInfo != null && mPlaying;
    }

    @Implementation
    protected boolean isPaused() {
        return mMediaInfo != null && !mPlaying;
    }
}
