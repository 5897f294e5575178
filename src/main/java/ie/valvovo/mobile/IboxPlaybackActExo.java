/*
 * Plays a time-shifted HLS channel stream, either locally with ExoPlayer or on a Cast receiver,
 * where the stream position is not a player seek but a ddMMyyyyHHmm timestamp inside the playlist
 * URL. Channel and programme details arrive as intent extras on the first resume and are mirrored
 * into PrefStore, so later resumes, a recreated activity or a return from casting can restore
 * them. Seeking and resuming after a pause recompute that timestamp from calStreamBegan and
 * calPauseBegan, rebuild the URL with makeChanURL and then re-prepare the player or reload the
 * receiver. onPause records when the pause began, onStop folds the time played into the stored
 * timestamp, and onResume restarts the clock. A background request for channel info builds the
 * info toast and, when PlaybackCast is set, starts casting.
 */
package ie.valvovo.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Suppresses deprecation warnings for AndroidHttpClient, AsyncTask and the system UI visibility
 * flags used below. The transport buttons and the back button all route their clicks to onClick.
 */
@SuppressWarnings("deprecation")
public class IboxPlaybackActExo extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {
    /**
     * REMOTE is chosen when a connected cast session exists at create or resume time, or when the
     * session listener reports a started or resumed session; LOCAL otherwise.
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }
    /**
     * Written only through updatePlaybackLocation, from onCreate, onResume and the session
     * listener.
     */
    private PlaybackLocation mLocation;

    /**
     * Overlay shown while casting; initializePlayer hides it, together with tvCasting and btnInfo,
     * whenever local playback is prepared.
     */
    private ConstraintLayout topLayer;
    private View exoView;
    private TextView tvCasting;
    /**
     * Wall-clock moment the current pause began, persisted as PauseBegan so it survives
     * recreation; manageTimeStamp uses it as the end of the interval that was played.
     */
    Calendar calPauseBegan;
    private Button btnInfo;
    public static final String TAG = "iboxPlaybackAct";

    private final ImageDownloader mDownload = new ImageDownloader();
    /**
     * Wall-clock moment the current stream URL started playing; every reload resets it, so "now
     * minus this" is how far playback has advanced past sTimeStamp.
     */
    Calendar calStreamBegan;

    /**
     * sTimeStamp is the stream start position in ddMMyyyyHHmm, so it only has minute precision;
     * manageTimeStamp and scrubVideo rewrite it and store it as TimeStamp.
     */
    private String sTimeStamp, sChanCode, sDisplayTime, sChanName, sDayName;
    /**
     * sDevToken is filled by GetToken; sChanIconURL comes from the first field of the channel info
     * reply, with a fixed logo as fallback in playToCastDevice.
     */
    private String sProgName, sProgDesc, sDevToken, sChanIconURL;
    /**
     * Replaced by each showInfoToast call and cancelled in onPause so no info toast outlives the
     * screen.
     */
    private Toast toast;
    /**
     * Stays null until the channel info reply has been parsed; showInfoToast does nothing while it
     * is null.
     */
    private View toastLayout;

    /**
     * mFirstTimeCalled means the intent extras have not yet been read; mCastInProgress mirrors the
     * CastInProgress pref and makes playToCastDevice a no-op while set; mPlayBackCast, read from
     * the PlaybackCast pref in onResume, selects the cast path over local playback throughout.
     */
    private boolean mFirstTimeCalled = true, mCastInProgress, mPlayBackCast;

    /**
     * The NowPaused pref, not this field, is what onResume and scrubVideo consult.
     */
    private boolean mNowPaused = false;

    private MediaRouteButton mMediaRouteButton;
    private CastContext mCastContext;
    private CastSession mCastSession;
    /**
     * Registered in onResume and removed in onPause, so session events only reach a visible
     * activity.
     */
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private CastStateListener mCastStateListener;
    private ProgInfoDownloader mProgInfoDownloader;

    // ExoPlayer
    private PlayerView playerView;
    /**
     * Built once per activity by initializePlayer and set back to null by releasePlayer; later URL
     * changes re-prepare the same instance.
     */
    private SimpleExoPlayer player;
    /**
     * Together with currentWindow and playbackPosition, saved by releasePlayer and applied only
     * when initializePlayer builds a new player; initValues resets them on each create.
     */
    private boolean playWhenReady = true;
    private int currentWindow;
    private long playbackPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast listener must exist before onResume registers it, and the layout must be set
        // before setUI looks up views, which fixes this order.
        super.onCreate(savedInstanceState);
        // a saved state means the system recreated the activity
        if (savedInstanceState != null) {
            mFirstTimeCalled = false;
        }
        toast = new Toast(getApplicationContext());
        setupCastListener();
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // A session already connected means a cast from elsewhere is running, so its pref flags
        // are left untouched.
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
            // With no session, the cast flags are cleared so onResume takes the local path instead
            // of restoring a stale cast.
            PrefStore prefs = new PrefStore(getApplicationContext());
            prefs.PutBoolean("CastInProgress", false);
            prefs.PutBoolean("PlaybackCast", false);
            // NowPaused is cleared here only on a fresh start; onResume clears it again when local
            // playback resumes.
            if (mFirstTimeCalled) {
                prefs.PutBoolean("NowPaused", false);
            }
        }
        setContentView(R.layout.exo_player_playback);
        setUI();
        initValues();
    }

    @Override
    public void onStart() {
        super.onStart();
        // makeChanURL reads fields that onResume fills, so on a fresh launch onResume later
        // re-prepares the player with the restored channel and timestamp.
        String hlsURL = makeChanURL();
        // Only on API 24 and above does onStart create the player; on older releases it is created
        // from onResume alone.
        if (Util.SDK_INT > 23) {
            if (!mPlayBackCast) {
                initializePlayer(Uri.parse(hlsURL));
            }
            calStreamBegan = Calendar.getInstance();

        }
    }

    /**
     * Binds the views and points every transport button at this activity's onClick; the system
     * bars are hidden as soon as the player view exists.
     */
    private void setUI() {
        playerView = findViewById(R.id.exo_video_view);
        loading = findViewById(R.id.exo_loading);
        btnDown2 = findViewById(R.id.exo_prev2_playback);
        btnDown15 = findViewById(R.id.exo_prev15_playback);
        btnDown30 = findViewById(R.id.exo_prev30_playback);
        btnPause = findViewById(R.id.exo_pause_custom);
        btnPlay = findViewById(R.id.exo_play_custom);
        btnUp2 = findViewById(R.id.exo_ffwd2_playback);
        btnUp15 = findViewById(R.id.exo_ffwd15_playback);
        btnUp30 = findViewById(R.id.exo_ffwd30_playback);
        btnBack = findViewById(R.id.exo_playback_back);
        tvCasting = findViewById(R.id.tvCasting);
        topLayer = findViewById(R.id.exo_layer);
        btnInfo = findViewById(R.id.btnInfo);
        btnDown2.setOnClickListener(this);
        btnDown15.setOnClickListener(this);
        btnDown30.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnUp2.setOnClickListener(this);
        btnUp15.setOnClickListener(this);
        btnUp30.setOnClickListener(this);
        hideSystemUi();
    }

    /**
     * A newly built player therefore starts at window 0 and position 0 and plays as soon as it is
     * ready.
     */
    private void initValues() {
        playWhenReady = true;
        currentWindow = 0;
        playbackPosition = 0;
    }

    /**
     * Immersive sticky full screen; it is applied again on STATE_READY because the bars can
     * reappear while the controller is in use.
     */
    private void hideSystemUi() {
        playerView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * One meter is shared by every instance and passed to each data source factory built by
     * buildMediaSource.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    private ProgressBar loading;

    /**
     * Position, window and play state are saved before release; nulling the field makes repeated
     * calls harmless and makes the next initializePlayer build a fresh player.
     */
    private void releasePlayer() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }

    /**
     * Shows the current info toast; nothing appears until the channel info reply has built
     * toastLayout.
     */
    public void showInfo(View v) {
        btnInfo.setEnabled(false);
        showInfoToast(toastLayout);
        btnInfo.setEnabled(true);
    }

    Button btnDown2, btnDown15, btnPause, btnPlay;
    Button btnDown30;
    Button btnUp2, btnUp15, btnUp30;
    ImageButton btnBack;
    float fStartX = 1E09F;
    float fStartY = 1E09F;
    boolean bMoving = false;

    /**
     * Every call prepares a new HLS source for the given URL, so a new timestamp replaces the
     * stream rather than seeking inside it. Example: scrubVideo and resumeIfPaused call this with
     * the rebuilt URL each time.
     */
    private void initializePlayer(Uri uri) {
        topLayer.setVisibility(View.INVISIBLE);
        btnInfo.setVisibility(View.INVISIBLE);
        tvCasting.setVisibility(View.INVISIBLE);
        // The player, its listener, the touch handling and the saved position are set up only on
        // the first call; later calls skip straight to preparing the new source.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this)
                    .build();
            player.addListener(new Player.EventListener() {

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException e) {
                    // During local playback a load failure ends the screen after a message, and
                    // onDestroy then releases the player; any exception raised while reporting is
                    // ignored.
                    try {
                        if (!mPlayBackCast) {
                            Log.i("ExoPlayer error",e.getMessage());
                            Toast.makeText(getApplicationContext(), "Unable to load the content. Please try again.", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } catch (Exception ex) {

                    }
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Keep-screen-on defaults to true and is cleared for idle, ended or any state
                    // where playWhenReady is false.
                    playerView.setKeepScreenOn(true);
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            playerView.setKeepScreenOn(false);
                            break;
                        case Player.STATE_BUFFERING:
                            // The buffering spinner is suppressed while this screen is meant to
                            // cast.
                            if (!mPlayBackCast) {
                                loading.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Player.STATE_READY:
                            // Once ready, the spinner goes and the immersive flags are re-applied.
                            loading.setVisibility(View.GONE);
                            hideSystemUi();
                            break;
                        case Player.STATE_ENDED:
                            playerView.setKeepScreenOn(false);
                            break;
                    }
                    if (!playWhenReady) {
                        playerView.setKeepScreenOn(false);
                    }
                }

                @Override
                public void onPositionDiscontinuity(int i) {

                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object o, int i) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean b) {

                }

                @Override
                public void onRepeatModeChanged(int i) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });
            // Returning true consumes every touch, so touches only show the controller and the
            // info toast.
            playerView.setControllerHideOnTouch(false);
            playerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent where) {
                    playerView.showController();
                    showInfoToast(toastLayout);
                    return true;
                }
            });
            playerView.setPlayer(player);
            player.setPlayWhenReady(playWhenReady);
            player.seekTo(currentWindow, playbackPosition);
        }
        // resetPosition true starts the new source at its own default position; resetState false
        // keeps the current player state.
        MediaSource mediaSource = buildMediaSource(uri);
        player.prepare(mediaSource, true, false);
    }

    /**
     * Each call builds a data source factory with an "iBox" user agent and the shared bandwidth
     * meter, wrapped in an HLS source factory.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "iBox"), BANDWIDTH_METER);
        return new HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri);
    }

    /**
     * In the cast branch the receiver is paused only when the play button is visible, which
     * onClick's pause case arranges before calling this. In the local branch the pause start is
     * recorded only while the player is playing or absent, so a second call does not move it
     * later. Example: pause pressed at 20:00 and onPause at 20:05 keep PauseBegan at 20:00.
     */
    private void managePause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mCastInProgress) {
            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                return;
            }
            if (btnPlay.getVisibility() == View.VISIBLE) {
                remoteMediaClient.pause();
                calPauseBegan = Calendar.getInstance();
                PrefStore prefs = new PrefStore(getApplicationContext());
                prefs.PutCalendar("PauseBegan", calPauseBegan);
                prefs.PutBoolean("NowPaused", true);
            }
            playerView.showController();
        } else {
            // record when the pause began unless the player is already paused
            if (player == null || player.getPlayWhenReady()) {
                calPauseBegan = Calendar.getInstance();
                PrefStore prefs = new PrefStore(getApplicationContext());
                prefs.PutCalendar("PauseBegan", calPauseBegan);
                prefs.PutBoolean("NowPaused", true);
            }
        }
        // Local playback is paused in both branches.
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent is not replaced, so onResume keeps reading the launch intent's extras.
        super.onNewIntent(intent);
    }

    private void setupCastListener() {
        // Started or resumed sessions switch to REMOTE with the new session stored; an ended
        // session or any failed start or resume switches to LOCAL, clears the cast flags and
        // closes the screen.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            private void onApplicationConnected(CastSession castSession) {
                mCastSession = castSession;
                updatePlaybackLocation(PlaybackLocation.REMOTE);
            }

            private void onApplicationDisconnected() {
                updatePlaybackLocation(PlaybackLocation.LOCAL);
                PrefStore prefs = new PrefStore(getApplicationContext());
                prefs.PutBoolean("CastInProgress", false);
                prefs.PutBoolean("PlaybackCast", false);
                finish();
            }
        };
    }

    private void updatePlaybackLocation(PlaybackLocation location) {
        mLocation = location;
    }

    /**
     * Loads the current URL on the receiver as a live HLS stream titled with the display time and
     * programme name. It returns early without a token, session or remote client, or when a load
     * is already in progress.
     */
    private void playToCastDevice() {
        String sProgTitle = sDisplayTime + "  " + sProgName;
        if (!GetToken()) {
            return;
        }
        if (mCastSession == null) {
            return;
        }
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        // scrubVideo and resumeIfPaused clear this flag first so their reload gets past this
        // check.
        if (mCastInProgress) {
            return;
        }

        String hlsPlayURL = makeChanURL();

        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, sProgTitle);
        // without a channel icon URL, use the logo
        if (sChanIconURL == null) { sChanIconURL = "https://www.streamhost.example/images/logo.png"; }
        mediaMetadata.addImage(new WebImage(Uri.parse(sChanIconURL)));
        MediaInfo mediaInfo = new MediaInfo.Builder(hlsPlayURL)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("application/x-mpegURL")
                .setMetadata(mediaMetadata)
                .build();
        // Set before load, so a second channel info reply does not load the stream twice.
        mCastInProgress = true;
        PrefStore prefs = new PrefStore(getApplicationContext());
        prefs.PutBoolean("CastInProgress", true);
        prefs.PutString("CastOrigin", "PLAYBACK");
        remoteMediaClient.load(mediaInfo);
        // Persisted so a recreated activity can still work out how far the receiver has played.
        calStreamBegan = Calendar.getInstance();
        prefs.PutCalendar("StreamBegan", calStreamBegan);
        topLayer.setVisibility(View.VISIBLE);
        tvCasting.setVisibility(View.VISIBLE);
        btnInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Program fields come from prefs while a cast is in progress, from the intent extras on the
     * first resume, and from prefs on every later resume; the channel info request then starts.
     * super.onResume runs last, after the buttons are set.
     */
    @Override
    protected void onResume() {
        PrefStore prefs = new PrefStore(getApplicationContext());
        mCastInProgress = prefs.GetBoolean("CastInProgress");
        mPlayBackCast = prefs.GetBoolean("PlaybackCast");
        if (player != null) {
            player.setPlayWhenReady(true);
        }
        mNowPaused = prefs.GetBoolean("NowPaused");
        // The token is part of the playlist URL, so without it nothing is loaded and only a
        // message is shown.
        boolean bGotToken = GetToken();
        if (bGotToken) {
            // While casting, fields are restored and the casting overlay is shown; no local player
            // is prepared.
            if (mCastInProgress) {
                sChanCode = prefs.GetString("ChanCode");
                sTimeStamp = prefs.GetString("TimeStamp");
                sDisplayTime = prefs.GetString("DisplayTime");
                sProgName = prefs.GetString("ProgName");
                sProgDesc = prefs.GetString("ProgDesc");
                sChanName = prefs.GetString("ChanName");
                sDayName = prefs.GetString("DayName");
                calStreamBegan = prefs.GetCalendar("StreamBegan");
                calPauseBegan = prefs.GetCalendar("PauseBegan");
                topLayer.setVisibility(View.VISIBLE);
                tvCasting.setVisibility(View.VISIBLE);
                btnInfo.setVisibility(View.VISIBLE);
            } else if (mFirstTimeCalled) {
                try {
                    // A missing extras bundle throws here; the catch reports it and finishes the
                    // activity.
                    Bundle extras = getIntent().getExtras();

                    sChanCode = extras.getString("chancode");
                    sTimeStamp = extras.getString("timestamp");
                    sDisplayTime = extras.getString("displaytime");
                    sProgName = extras.getString("progname");
                    sProgDesc = extras.getString("progdesc");
                    sChanName = extras.getString("channame");
                    sDayName = extras.getString("dayname");

                    // Cleared only after the extras were read, so later resumes take the prefs
                    // branch.
                    mFirstTimeCalled = false;
                } catch (Exception e) {
                    Toast.makeText(this, "Something went wrong. Please restart app and try again.", Toast.LENGTH_LONG).show();
                    finish();
                }

                // Mirrored into prefs so later resumes and a recreated activity can restore the
                // same programme.
                prefs.PutString("ChanCode", sChanCode);
                prefs.PutString("TimeStamp", sTimeStamp);
                prefs.PutString("DisplayTime", sDisplayTime);
                prefs.PutString("ProgName", sProgName);
                prefs.PutString("ProgDesc", sProgDesc);
                prefs.PutString("ChanName", sChanName);
                prefs.PutString("DayName", sDayName);
                mNowPaused = false;
                prefs.PutBoolean("NowPaused", false);
                // In the cast case only the overlay is shown here; casting starts when the channel
                // info reply arrives and onPostExecute calls playToCastDevice.
                if (!mPlayBackCast) {
                    String hlsPlayURL = makeChanURL();
                    initializePlayer(Uri.parse(hlsPlayURL));
                } else {
                    loading.setVisibility(View.INVISIBLE);
                    topLayer.setVisibility(View.VISIBLE);
                    tvCasting.setVisibility(View.VISIBLE);
                }

            } else {
                // On these resumes the stored TimeStamp has already been advanced by onStop's
                // manageTimeStamp, so the rebuilt URL continues from where playback stopped.
                sChanCode = prefs.GetString("ChanCode");
                sDisplayTime = prefs.GetString("DisplayTime");
                sProgName = prefs.GetString("ProgName");
                sProgDesc = prefs.GetString("ProgDesc");
                sChanName = prefs.GetString("ChanName");
                sDayName = prefs.GetString("DayName");
                sTimeStamp = prefs.GetString("TimeStamp");
                calStreamBegan = prefs.GetCalendar("StreamBegan");
                calPauseBegan = prefs.GetCalendar("PauseBegan");
                // a recreated activity's onStart built its URL before these fields were restored
                if (!mPlayBackCast) {
                    initializePlayer(Uri.parse(makeChanURL()));
                }
            }
            // Runs on every resume that has a token, so each return to the screen refreshes the
            // info toast.
            MakeTheToast(sChanCode);
        } else {
            Toast.makeText(getApplicationContext(), "Unable to play video. Please restart this device, and try again.", Toast.LENGTH_LONG).show();
        }
        // Paired with the removal in onPause.
        mCastContext.getSessionManager().addSessionManagerListener(
                mSessionManagerListener, CastSession.class);
        if (mCastSession != null && mCastSession.isConnected()) {
            updatePlaybackLocation(PlaybackLocation.REMOTE);
        } else {
            updatePlaybackLocation(PlaybackLocation.LOCAL);
        }

        if (mCastInProgress) {
            loading.setVisibility(View.INVISIBLE);
        }
        // Local playback restarts its elapsed-time clock on every resume. It plays again, so the
        // pause that onPause recorded (and onStop counted into the timestamp) no longer holds.
        if (!mPlayBackCast) {
            calStreamBegan = Calendar.getInstance();
            prefs.PutBoolean("NowPaused", false);
        }

        // The play button appears only for a paused cast; local playback has just resumed, so it
        // always shows pause.
        if (prefs.GetBoolean("NowPaused") && mPlayBackCast) {
            // paused: show the play button
            btnPlay.setVisibility(View.VISIBLE);
            btnPause.setVisibility(View.GONE);

        } else { // we are playing
            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Local playback records the pause start before the player is paused, which is what lets
        // onStop measure the interval played.
        super.onPause();
        mCastContext.getSessionManager().removeSessionManagerListener(
                mSessionManagerListener, CastSession.class);
        if (!mPlayBackCast) {
            managePause();
        }
        toast.cancel();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onStop() {
        // Only local playback moves the stored timestamp here. Example: a timestamp of 20:00, a
        // stream begun at 21:00 and paused at 21:10 becomes 20:10.
        super.onStop();
        if (!mPlayBackCast) {
            manageTimeStamp();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every way out (Back, the stop key, a player error, a lost cast session) releases the player.
        releasePlayer();
    }

    /**
     * Channel up, next and fast forward jump forward 2 minutes; channel down, previous and rewind
     * jump back 2; space, menu, enter and the centre key show the controller and info; the stop
     * key closes the screen. Other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                scrubVideo(2);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                scrubVideo(2);
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                scrubVideo(-2);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                scrubVideo(-2);
                return true;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                playerView.showController();
                showInfoToast(toastLayout);
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches the channel info text off the main thread and builds the info toast from it on the
     * main thread.
     */
    private class ProgInfoDownloader extends AsyncTask<String, Void, String> {
        private String mUrl;

        @Override
        protected String doInBackground(String... params) {
            final AndroidHttpClient client = AndroidHttpClient.newInstance("Android Google-TV");
            mUrl = params[0];
            final HttpGet getRequest = new HttpGet(mUrl);

            // MakeTheToast passes null here, so no cookie is sent from this class.
            if (params.length > 1) {
                String cookievalue = params[1];
                if (cookievalue != null) {
                    getRequest.setHeader("cookie", cookievalue);
                }
            }
            try {
                HttpResponse response = client.execute(getRequest);
                final int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;

                    try {
                        inputStream = entity.getContent();

                        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        final StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine strips line breaks, so the lines of a multi-line reply are
                        // joined with no separator.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        inputStream.close();
                        client.close();
                        return sb.toString();
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        entity.consumeContent();
                    }
                }
            } catch (IOException e) {
                getRequest.abort();
            } catch (IllegalStateException e) {
                getRequest.abort();
            } catch (Exception e) {
                getRequest.abort();
            } finally {
                // The client is closed on every path.
                if (client != null) {
                    client.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String sProgData) {
            // A null reply or one with no "~" leaves toastLayout as it was, so the info toast
            // keeps whatever it showed before.
            if (!(sProgData == null || !sProgData.contains("~"))) {
                if (sProgData != null) {
                    try {
                        // Only the first "~"-separated field, the channel icon URL, is used; the
                        // text comes from the activity's own fields.
                        String[] parts = sProgData.split("~");
                        LayoutInflater inflater = getLayoutInflater();
                        // A fresh layout is inflated for each reply, replacing the previous one.
                        toastLayout = inflater.inflate(R.layout.chan_playback_toast, null);
                        ImageView imgThumb = toastLayout.findViewById(R.id.toastThumb);
                        sChanIconURL = parts[0];
                        ImageLoader.getInstance().displayImage(sChanIconURL, imgThumb);
                        ImageView imgPlaybackThumb = toastLayout.findViewById(R.id.toastPlaybackThumb);
                        ImageLoader.getInstance().displayImage(sChanIconURL, imgPlaybackThumb);
                        TextView txtDayName = toastLayout.findViewById(R.id.toastDayName);
                        txtDayName.setText(sDayName);
                        TextView txtDescription = toastLayout.findViewById(R.id.toastTitle);
                        txtDescription.setText(sDisplayTime + "  " + sProgName);
                        txtDescription = toastLayout.findViewById(R.id.toastSubtitle);
                        txtDescription.setText(sProgDesc);
                        playerView.showController();
                        showInfoToast(toastLayout);
                        // Casting is started only here, so the receiver's metadata can use the
                        // icon URL that was just received.
                        if (mPlayBackCast) {
                            playToCastDevice();
                        }
                    } catch (Exception e) {
                        // the info toast is optional; ignore malformed replies
                    }
                }
            }
        }
    }

    /**
     * Requests info for the given channel; each call starts a new task and replaces the reference
     * in mProgInfoDownloader.
     */
    private void MakeTheToast(String sChanCode) {
        mProgInfoDownloader = new ProgInfoDownloader();
        mProgInfoDownloader.execute("https://www.streamhost.example/rayon/GtvGetOneChan.aspx?chan=" + sChanCode, null);
    }

    @Override
    public void onClick(View v) {
        // Scrub buttons reload the stream at the new position and then show the pause button; for
        // local playback the player is set to play as well.
        switch (v.getId()) {
            case R.id.exo_playback_back:
                releasePlayer();
                finish();
                break;
            case R.id.exo_prev2_playback:
                scrubVideo(-2);
                setButtonsForPlayingState();
                if (!mPlayBackCast) {
                    player.setPlayWhenReady(true);
                }
                break;
            case R.id.exo_prev15_playback:
                scrubVideo(-15);
                setButtonsForPlayingState();
                if (!mPlayBackCast) {
                    player.setPlayWhenReady(true);
                }
                break;
            case R.id.exo_prev30_playback:
                scrubVideo(-30);
                setButtonsForPlayingState();
                if (!mPlayBackCast) {
                    player.setPlayWhenReady(true);
                }
                break;
            case R.id.exo_pause_custom:
                // The play button is made visible before managePause because its cast branch
                // pauses the receiver only when that button is visible.
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
                managePause();
                break;
            // Playing again reloads the stream from the timestamp as adjusted for the time played
            // before the pause, instead of simply unpausing.
            case R.id.exo_play_custom:
                setButtonsForPlayingState();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // we want them to think we are "Exoplayer playing" but if we Cast to
                // device we do "other" things
                mNowPaused = false;
                resumeIfPaused();
                break;
            case R.id.exo_ffwd2_playback:
                scrubVideo(2);
                setButtonsForPlayingState();
                if (!mPlayBackCast) {
                    player.setPlayWhenReady(true);
                }
                break;
            case R.id.exo_ffwd15_playback:
                scrubVideo(15);
                setButtonsForPlayingState();
                if (!mPlayBackCast) {
                    player.setPlayWhenReady(true);
                }
                break;
            case R.id.exo_ffwd30_playback:
                scrubVideo(30);
                setButtonsForPlayingState();
                if (!mPlayBackCast) {
                    player.setPlayWhenReady(true);
                }
                break;
        }
    }

    private void setButtonsForPlayingState() {
        btnPlay.setVisibility(View.GONE);
        btnPause.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Parses sTimeStamp, adds PauseBegan minus StreamBegan in milliseconds and stores the result
     * back at minute precision, so seconds are dropped. An unparseable timestamp or a missing
     * calendar leaves the value as it was. Example: timestamp 20:00, stream begun 21:00:00, pause
     * at 21:10:40 gives 20:10.
     */
    private void manageTimeStamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmm");

        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(formatter.parse(sTimeStamp));
        } catch (ParseException e) {
            return;
        }

        long lPauseBegan, lStreamBegan;
        try {
            lPauseBegan = calPauseBegan.getTimeInMillis();
            lStreamBegan = calStreamBegan.getTimeInMillis();
        } catch (Exception e) {
            Toast.makeText(this, "Something went wrong. Please restart app and try again.", Toast.LENGTH_LONG).show();
            return;
        }
        long elapsedTime = lPauseBegan - lStreamBegan;
        cal.add(Calendar.MILLISECOND, (int) elapsedTime);

        sTimeStamp = formatter.format(cal.getTime());
        PrefStore prefs = new PrefStore(getApplicationContext());
        prefs.PutString("TimeStamp", sTimeStamp);
    }

    /**
     * The played interval is folded into the timestamp before the URL is built, so the reload
     * continues where the pause began; the stream clock then restarts from now.
     */
    private void resumeIfPaused() {
        manageTimeStamp(); // get correct timestamp to resume the stream
        String sNewURL = makeChanURL();
        PrefStore prefs = new PrefStore(getApplicationContext());
        if (mPlayBackCast) {
            mCastInProgress = false;
            prefs.PutBoolean("CastInProgress", false);
            playToCastDevice();
            playerView.showController();
            tvCasting.setVisibility(View.VISIBLE);
            prefs.PutBoolean("NowPaused", false);
        } else {
            initializePlayer(Uri.parse(sNewURL));
            player.setPlayWhenReady(true);
            prefs.PutBoolean("NowPaused", false);
        }
        calStreamBegan = Calendar.getInstance();
        prefs.PutCalendar("StreamBegan", calStreamBegan);
    }

    /**
     * New position = stored timestamp + time played + nMinutes minutes, where time played ends at
     * the pause start if paused or at now if not. Example: timestamp 20:00, stream begun 21:00,
     * now 21:07, nMinutes -15 gives 19:52.
     */
    private void scrubVideo(int nMinutes) {
        // IMPLICIT ASSUMPTION!!!
        // If they did a pause, we will have set calPauseBegan
        // earlier. Otherwise, on scrub we take the current time as
        // our calPauseBegan
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyyyHHmm");
        Calendar cal = Calendar.getInstance();
        try {
            // cal is parsed before manageTimeStamp runs below, so the paused branch adds the
            // played interval to the original value only once; the value manageTimeStamp stores is
            // overwritten at the end.
            cal.setTime(formatter.parse(sTimeStamp));
        } catch (ParseException e) {
            return;
        }
        PrefStore prefs = new PrefStore(getApplicationContext());
        if (prefs.GetBoolean("NowPaused")) {
            manageTimeStamp();
            makeChanURL();
            long lPauseBegan, lStreamBegan;
            lPauseBegan = calPauseBegan.getTimeInMillis();
            lStreamBegan = calStreamBegan.getTimeInMillis();
            long elapsedTime = lPauseBegan - lStreamBegan;
            // The minutes are multiplied as a long before the total is cast to int milliseconds,
            // which holds offsets up to about 24.8 days.
            long nLongMins = nMinutes;
            nLongMins = nLongMins * 60 * 1000;
            elapsedTime = elapsedTime + nLongMins;
            cal.add(Calendar.MILLISECOND, (int) elapsedTime);

        } else {
            Calendar calNow = Calendar.getInstance();
            long lNow, lStreamBegan;
            lNow = calNow.getTimeInMillis();
            lStreamBegan = calStreamBegan.getTimeInMillis();
            long elapsedTime = lNow - lStreamBegan;

            long nLongMins = nMinutes;
            nLongMins = nLongMins * 60 * 1000;
            elapsedTime = elapsedTime + nLongMins;

            cal.add(Calendar.MILLISECOND, (int) elapsedTime);
        }
        sTimeStamp = formatter.format(cal.getTime());
        prefs.PutString("TimeStamp", sTimeStamp);
        String sNewURL = makeChanURL();
        // The guard flag is cleared so playToCastDevice reloads the receiver with the new URL.
        if (mPlayBackCast) {
            mCastInProgress = false;
            prefs.PutBoolean("CastInProgress", false);
            playToCastDevice();
            calStreamBegan = Calendar.getInstance();
            prefs.PutCalendar("StreamBegan", calStreamBegan);
            playerView.showController();
        } else {
            initializePlayer(Uri.parse(sNewURL));
            calStreamBegan = Calendar.getInstance();
            prefs.PutCalendar("StreamBegan", calStreamBegan);
        }
        // After a jump the stream is playing, so any recorded pause no longer applies.
        prefs.PutBoolean("NowPaused", false);
        String sPrefix;
        // Builds the confirmation from the magnitude. Example: -15 shows "Back 15 minutes", 1
        // shows "Forward 1 minute".
        if (nMinutes < 0) {
            nMinutes = nMinutes * -1;
            sPrefix = "Back ";
        } else {
            sPrefix = "Forward ";
        }
        String sPlural = " minutes";
        if (nMinutes == 1) {
            sPlural = " minute";
        }
        Toast.makeText(getApplicationContext(), sPrefix + Integer.toString(nMinutes) + sPlural, Toast.LENGTH_LONG).show();
    }

    /**
     * The previous toast is cancelled so repeated taps don't queue toasts. Until the channel info
     * reply has built its layout there is nothing to show.
     */
    private void showInfoToast(View toastLayout) {
        toast.cancel();
        if (toastLayout == null) {
            return;
        }
        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastLayout);
        toast.show();
    }

    /**
     * No field is checked, so any unset field is concatenated as the text null.
     */
    private String makeChanURL() {
        // playlist URL built from channel, device token and timestamp (ddMMyyyyHHmm)
        String sURL = "https://www.streamhost.example/rayon/variantPBA/"
                + sChanCode + "/"
                + sDevToken + "/"
                + sTimeStamp + "/var.m3u8";

        return sURL;
    }

    /**
     * Returns false when TokenAC is absent or empty; only on success is sDevToken set, which
     * makeChanURL and playToCastDevice need.
     */
    private boolean GetToken() {
        // Get our token from the saved preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bToken = prefs.contains("TokenAC");
        if (!bToken) {
            return false;
        }
        sDevToken = prefs.getString("TokenAC", "");
        if (sDevToken.length() < 1) {
            return false;
        }
        return true;
    }
}
