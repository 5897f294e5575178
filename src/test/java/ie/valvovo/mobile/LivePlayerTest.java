package ie.valvovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Live player on the stand-in's HLS streams, signed in as the basic account. */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {

    private static final String TOKEN = "b3d8e06a4c", BASE = "https://www.stream-host.example/rayon/variantAND/";
    private static final String[] CHANS = {"vn1", "news", "film"};
    private ActivityController<IboxPlayerActExo> ctl;
    private IboxPlayerActExo act;
    private PlayerView view;

    // The app's start (SplashStart: token check, ImageLoader), then the player as IboxChanList opens it.
    private void open(int position) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("TokenAC", TOKEN).commit();
        Robolectric.buildActivity(SplashStart.class).setup();
        Intent intent = new Intent("ie.valvovo.mobile.IboxPlayerActExo").putExtra("position", position)
                .putExtra("chans", CHANS);
        ctl = Robolectric.buildActivity(IboxPlayerActExo.class, intent).setup();
        act = ctl.get();
        view = act.findViewById(R.id.exo_video_view);
    }

    // Runs the main looper and ExoPlayer's fake clock until the condition holds (20 s at most).
    private boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    // This player's info toast is the latest one (not one that an earlier test's player left behind).
    private boolean infoShown() {
        return ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null
                && ShadowToast.getLatestToast().getView().getContext() == act;
    }

    private String playing() {
        return view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private void swipe(float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private void key(int code) {
        act.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void playsTheChosenChannelAndShowsItsInfo() throws Exception {
        open(1);
        assertEquals(BASE + "news/" + TOKEN + "/var.m3u8", playing());
        Player player = view.getPlayer();
        // The stand-in answered the playlist (200, parsed) and the player got ready: the spinner hides.
        assertTrue(waitFor(() -> player.getPlaybackState() == Player.STATE_READY));
        assertTrue(player.getCurrentManifest() instanceof HlsManifest);
        assertEquals(View.GONE, act.findViewById(R.id.exo_loading).getVisibility());
        // The info toast from GtvGetOneChan: icon (through the ImageLoader the start set up), title, subtitle.
        assertTrue(waitFor(() -> infoShown()
                && ((ImageView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastThumb)).getDrawable() != null));
        View info = ShadowToast.getLatestToast().getView();
        assertTrue(((TextView) info.findViewById(R.id.toastTitle)).getText().length() > 0);
        assertTrue(((TextView) info.findViewById(R.id.toastSubtitle)).getText().length() > 0);
    }

    @Test
    public void surfingWrapsAroundChansAndSurvivesTheBackground() throws Exception {
        open(2);
        key(KeyEvent.KEYCODE_CHANNEL_UP);               // past the last: wraps to the first
        assertEquals(BASE + "vn1/" + TOKEN + "/var.m3u8", playing());
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);           // below the first: wraps to the last
        assertEquals(BASE + "film/" + TOKEN + "/var.m3u8", playing());
        swipe(600, 300, 300, 320);                      // left: up a channel
        assertEquals(BASE + "vn1/" + TOKEN + "/var.m3u8", playing());
        swipe(300, 300, 600, 280);                      // right: down a channel
        swipe(300, 300, 600, 280);
        assertEquals(BASE + "news/" + TOKEN + "/var.m3u8", playing());
        // Away and back: the player is rebuilt on the channel surfed to.
        ctl.pause().stop().restart().start().resume();
        assertEquals(BASE + "news/" + TOKEN + "/var.m3u8", playing());
        assertTrue(waitFor(() -> view.getPlayer().getPlaybackState() == Player.STATE_READY));
    }

    @Test
    public void withoutATokenOnlyTheErrorShowsAndStopCloses() {
        ctl = Robolectric.buildActivity(IboxPlayerActExo.class, new Intent("ie.valvovo.mobile.IboxPlayerActExo")
                .putExtra("position", 0).putExtra("chans", CHANS)).setup();
        act = ctl.get();
        assertEquals("Unable to play video. Please restart this device, and try again.", ShadowToast.getTextOfLatestToast());
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        key(KeyEvent.KEYCODE_ENTER);
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(act.isFinishing());
    }

    @Test
    public void tapShowsHelpAndStopSwipeUpOrBackButtonCloses() throws Exception {
        open(0);
        assertTrue(waitFor(this::infoShown));
        swipe(300, 300, 305, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Drag LEFT/RIGHT to surf, UP to stop playback, DOWN to see channel info.",
                ShadowToast.getTextOfLatestToast());
        swipe(300, 500, 320, 200);
        assertTrue(act.isFinishing());
        open(0);
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(act.isFinishing());
        open(0);
        Player player = view.getPlayer();
        act.findViewById(R.id.exo_back).performClick(); // the on-screen Back releases and closes
        assertTrue(act.isFinishing());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }
}
