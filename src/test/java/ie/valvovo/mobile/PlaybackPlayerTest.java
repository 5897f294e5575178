/*
 * Exercises IboxPlaybackActExo, the ExoPlayer catch-up player, against HLS playlists fetched over
 * the network with the basic account's token. open() runs SplashStart first, then builds the
 * player with the extras a programme's Play sends. Most tests read the current media item URI,
 * whose path holds the channel code, token and a ddMMyyyyHHmm timestamp, so a seek shows up as a
 * new URL. ready() and infoShown() poll through waitFor, which steps the main looper 50 ms at a
 * time and sleeps so network replies and player callbacks can arrive. Tests also check the
 * preferences the player writes and MainMenu's Resume reading them back.
 */
package ie.valvovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Catch-up player on the stand-in's HLS streams, signed in as the basic account. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackPlayerTest {

    private static final String TOKEN = "b3d8e06a4c";
    /**
     * This format matches the timestamp extra, the URL path segment and the stored TimeStamp.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("ddMMyyyyHHmm");
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Set by start(), and re-read after recreate because the controller then holds a new activity.
     */
    private ActivityController<IboxPlaybackActExo> ctl;
    private IboxPlaybackActExo act;

    // Yesterday 12:00 shifted by some minutes: always a recorded past minute, whatever the hour now.
    // The day is taken once, so that a run across midnight keeps to the same programme.
    private final long started = System.currentTimeMillis();
    private String stamp(int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(started);
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.HOUR_OF_DAY, 12);
        // Calendar is lenient, so out-of-range minutes roll over: stamp(15) gives yesterday 12:15,
        // and stamp(-15) gives yesterday 11:45.
        c.set(Calendar.MINUTE, minutes);
        return fmt.format(c.getTime());
    }

    // The app's start (SplashStart: token check, ImageLoader), then the player with the extras a programme's Play sends.
    private void open() {
        // The token is committed before SplashStart runs, so its token check sees it.
        prefs.edit().putString("TokenAC", TOKEN).commit();
        Robolectric.buildActivity(SplashStart.class).setup();
        start(new Intent("ie.valvovo.mobile.IboxPlaybackActExo").putExtra("chancode", "news")
                .putExtra("timestamp", stamp(0)).putExtra("displaytime", "12:00 - 13:00")
                .putExtra("progname", "Midday News").putExtra("progdesc", "The news at noon")
                .putExtra("channame", "Newsroom 24").putExtra("dayname", "Yesterday"));
    }

    private void start(Intent intent) {
        ctl = Robolectric.buildActivity(IboxPlaybackActExo.class, intent).setup();
        act = ctl.get();
    }

    private Player player() {
        // The player comes from the PlayerView in the activity's layout.
        return ((PlayerView) act.findViewById(R.id.exo_video_view)).getPlayer();
    }

    private String playing() {
        // This is the URI of the media item the player is set to play, not necessarily one already
        // loaded.
        return player().getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private String url(String stamp) {
        return "https://www.streamhost.example/rayon/variantPBA/news/" + TOKEN + "/" + stamp + "/var.m3u8";
    }

    // Runs the main looper and ExoPlayer's fake clock until the condition holds (20 s at most).
    private boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Returns the result instead of asserting, so callers wrap it in assertTrue. idleFor moves
        // the looper clock forward, and the sleep gives background threads real time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    private boolean ready() throws InterruptedException {
        // Both checks must hold: the player is READY, and its manifest was parsed as HLS.
        return waitFor(() -> player().getPlaybackState() == Player.STATE_READY)
                && player().getCurrentManifest() instanceof HlsManifest;
    }

    // This player's info toast is the latest one (not one that an earlier test's player left behind).
    private boolean infoShown() throws InterruptedException {
        // Text-only toasts have no view, so the null checks come first. Comparing the view's
        // context with act excludes toasts left by other activities.
        return waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null
                && ShadowToast.getLatestToast().getView().getContext() == act);
    }

    private String toastText(int id) {
        // The info toast uses a custom layout whose fields are read by id.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheProgrammeFromItsStartWithInfo() throws Exception {
        open();
        assertEquals(url(stamp(0)), playing());
        assertTrue(ready());   // the stand-in answered the playlist; the spinner hides
        assertEquals(View.GONE, act.findViewById(R.id.exo_loading).getVisibility());
        assertTrue(infoShown());
        ShadowToast.reset();
        // After the reset, ENTER must show the info toast again, built from the dayname,
        // displaytime, progname and progdesc extras.
        act.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Yesterday", toastText(R.id.toastDayName));
        // The title is displaytime and progname joined by two spaces.
        assertEquals("12:00 - 13:00  Midday News", toastText(R.id.toastTitle));
        assertEquals("The news at noon", toastText(R.id.toastSubtitle));
    }

    @Test
    public void seekButtonsMoveTheTimestamp() throws Exception {
        open();
        assertTrue(infoShown());   // first, so that the seek toasts are the latest
        click(R.id.exo_ffwd15_playback);
        // Forward 15 from 12:00 gives 12:15 in both the URL and the stored TimeStamp.
        assertEquals(url(stamp(15)), playing());
        assertEquals("Forward 15 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(stamp(15), prefs.getString("TimeStamp", ""));
        assertTrue(ready());
        click(R.id.exo_prev30_playback);
        // Back 30 from 12:15 gives 11:45, which is stamp(-15).
        assertEquals(url(stamp(-15)), playing());
        assertEquals("Back 30 minutes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseThenResumeContinuesFromThePausePoint() throws Exception {
        open();
        click(R.id.exo_ffwd15_playback);
        click(R.id.exo_pause_custom);
        assertFalse(player().getPlayWhenReady());
        assertEquals(View.VISIBLE, act.findViewById(R.id.exo_play_custom).getVisibility());
        click(R.id.exo_play_custom);
        // After pause and play, the URL still carries 12:15, so resuming does not go back to the
        // programme start.
        assertEquals(url(stamp(15)), playing());
        assertTrue(player().getPlayWhenReady());
        // The default of true means NowPaused must have been written as false.
        assertFalse(prefs.getBoolean("NowPaused", true));
        assertTrue(ready());
    }

    @Test
    public void leavingStoresWhatMainMenusResumePlays() throws Exception {
        open();
        click(R.id.exo_ffwd2_playback);
        click(R.id.exo_playback_back);
        assertTrue(act.isFinishing());
        // Destroying the activity is what has to leave TimeStamp, ChanCode and ProgName stored,
        // with the +2 position.
        ctl.pause().stop().destroy();
        assertEquals(stamp(2), prefs.getString("TimeStamp", ""));
        assertEquals("news", prefs.getString("ChanCode", ""));
        assertEquals("Midday News", prefs.getString("ProgName", ""));
        ShadowChoreographer.setPaused(true);   // frames wait for the clock: Resume's endless pulse
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        View resume = menu.findViewById(R.id.btnResume);
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        // The intent that Resume starts is used to build a new player, which must open at 12:02.
        start(shadowOf(menu).getNextStartedActivity());
        assertEquals(url(stamp(2)), playing());
        assertTrue(ready());
    }

    @Test
    public void recreatedPlayerKeepsPlayingTheProgramme() throws Exception {
        open();
        ctl.recreate();
        // recreate replaces the activity instance, so act must be re-read before the views are
        // queried.
        act = ctl.get();
        assertEquals(url(stamp(0)), playing());
        assertTrue(ready());
        assertFalse(act.isFinishing());
    }

    @Test
    public void enterBeforeTheInfoReplyShowsNoEmptyToast() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(r -> { });   // the channel info reply has not come
        open();
        ShadowToast.reset();
        act.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // ENTER before the info arrives must show no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());   // a device throws on a toast without a view
    }

    @Test
    public void aScrubAfterComingBackCountsFromTheReturnAndBackReleasesThePlayer() throws Exception {
        open();
        ctl.pause().stop();
        Thread.sleep(100);   // away
        // Back in the foreground after a short time away, +2 still lands at 12:02, two minutes
        // from the programme start.
        ctl.restart().start().resume();
        click(R.id.exo_ffwd2_playback);
        assertEquals(url(stamp(2)), playing());
        // The player is kept before Back, because the activity and its view are torn down
        // afterwards.
        Player p = player();
        act.onBackPressed();   // the hardware Back
        ctl.pause().stop().destroy();
        // After destroy the player must be back in the idle state, showing it was stopped and
        // released.
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
    }
}
