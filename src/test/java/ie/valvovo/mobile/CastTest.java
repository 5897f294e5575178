/*
 * Robolectric tests that drive real activities through two cast flows: a live channel picked from
 * the IboxChanList grid, and a catch-up programme played from a search result. Before each test,
 * signedInBasicUser stores a token and channel package and runs SplashStart. ShadowCastContext
 * connects and disconnects a device. Each test checks the media loaded on the session's
 * RemoteMediaClient, the CastOrigin and CastInProgress preferences, the screen the cast
 * notification reopens, and that disconnecting clears the cast flags.
 */
package ie.valvovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import ie.valvovo.stubs.ShadowCastContext;
import java.text.SimpleDateFormat;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Casting live channels and catch-up programmes to a device connected through the Cast stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    /**
     * Expected inside every stream URL the tests check, so it must equal the TokenAC value stored
     * before each test.
     */
    private static final String TOKEN = "b3d8e06a4c";
    private PrefStore prefs;

    @Before
    public void signedInBasicUser() {
        prefs = new PrefStore(RuntimeEnvironment.getApplication());
        prefs.PutString("TokenAC", TOKEN);
        prefs.PutString("ChansList", "vn1,vn2,news,spt1,film,kids,docs,musc");
        // Running the launcher once does its start-up work, such as image loader init and reminder
        // checks, before the screens under test are built.
        Robolectric.buildActivity(SplashStart.class).setup();
        // Drops the menu intent SplashStart started, so later getNextStartedActivity checks see
        // only what the test triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /**
     * Polls up to 600 times with 50 ms sleeps, about 30 seconds in all. The main looper is idled
     * each round so background task results are delivered. The test fails if done is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The cast notification's target, as the Cast options name it; returns the screen it reopens. */
    private static String landOnNotificationTap() {
        // Checks that the CastContext uses CastOptionsProvider's notification target before
        // simulating the tap.
        assertEquals(CastNotifyLanding.class.getName(), CastContext.getSharedInstance(RuntimeEnvironment
                .getApplication()).getCastOptions().getCastMediaOptions().getNotificationOptions()
                .getTargetActivityClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity landing = Robolectric.buildActivity(CastNotifyLanding.class).setup().get();
        // CastNotifyLanding must finish right after starting its target screen.
        assertTrue(landing.isFinishing());
        // The last of the back stack it starts (the screen's parent, then the screen).
        String screen = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(shadowOf(landing).getNextStartedActivity(), 0).activityInfo.name;
        // Cleared so the landing's intents do not leak into the caller's later checks.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return screen;
    }

    @Test
    public void liveCastFromChannelListLoadsLiveStreamOnReceiver() throws Exception {
        IboxChanList list = Robolectric.buildActivity(IboxChanList.class).setup().get();
        GridView grid = list.findViewById(R.id.gridView1);
        // Waits for the channel download to fill the grid; more than three cells shows the list
        // has arrived.
        waitFor(() -> grid.getAdapter() != null && grid.getCount() > 3);
        CastSession session = ShadowCastContext.connectDevice();

        int pos = 0;
        while (!list.mChans.get(pos).code.equals("news")) pos++;
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);

        // With a session connected, the click starts no local player; the stream goes to the
        // receiver instead.
        assertNull(shadowOf(list).getNextStartedActivity());
        MediaInfo info = session.getRemoteMediaClient().getMediaInfo();
        assertEquals("https://media.tvservice.example/rayon/variantAND/news/" + TOKEN + "/var.m3u8",
                info.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, info.getStreamType());
        assertEquals("application/x-mpegURL", info.getContentType());
        Video news = list.mChans.get(pos);
        assertFalse(news.nowInfo.isEmpty());
        // The receiver's title is the channel's now-playing text, not its name, and its first
        // image is the channel icon.
        assertEquals(news.nowInfo, info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(news.icon.toString(), info.getMetadata().getImages().get(0).getUrl().toString());
        // The CHANLIST origin is what makes the notification reopen IboxChanList below.
        assertEquals("CHANLIST", prefs.GetString("CastOrigin"));
        assertTrue(prefs.GetBoolean("CastInProgress"));
        assertEquals(IboxChanList.class.getName(), landOnNotificationTap());

        // MainMenu's Resume of an interrupted catch-up is refused while the live cast runs. (The
        // catch-up is left after MainMenu opens: its Resume fade in onCreate never ends, and
        // Robolectric's looper runs animation frames until they do.)
        ActivityController<MainMenu> menuShown = Robolectric.buildActivity(MainMenu.class).setup();
        // Example: one hour is 3600000 ms, written in the same ddMMyyyyHHmm form the catch-up
        // stamps use. It is stored after MainMenu is shown, so the pause and resume that follow
        // pick it up.
        prefs.PutString("TimeStamp", new SimpleDateFormat("ddMMyyyyHHmm")
                .format(new java.util.Date(System.currentTimeMillis() - 3600000L)));
        MainMenu menu = menuShown.pause().resume().get();
        menu.findViewById(R.id.btnResume).performClick();
        assertEquals("LiveTV cast in progress. Please stop casting before resuming playback.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // The session ending clears the cast flags, and Resume works again.
        prefs.PutBoolean("PlaybackCast", true);
        ShadowCastContext.disconnectDevice();
        assertFalse(prefs.GetBoolean("CastInProgress"));
        assertFalse(prefs.GetBoolean("PlaybackCast"));
        menu.findViewById(R.id.btnResume).performClick();
        // With no cast running, Resume starts the Exo playback activity.
        assertEquals("ie.valvovo.mobile.IboxPlaybackActExo", shadowOf(menu).getNextStartedActivity().getAction());
    }

    @Test
    public void catchUpCastFromProgrammeDetailsLoadsCatchUpStreamOnReceiver() throws Exception {
        // Connected before any screen opens, so the player finds a live session when it is
        // created.
        CastSession session = ShadowCastContext.connectDevice();
        SearchEPG search = Robolectric.buildActivity(SearchEPG.class).setup().get();
        ((EditText) search.findViewById(R.id.editSearch)).setText("Late News");
        ListView results = search.findViewById(R.id.listSearch);
        waitFor(() -> results.getAdapter() != null && results.getCount() > 0);
        // The first result is vn1's Late News (22:00) seven days ago.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        // Builds the details screen from the intent the search screen started.
        Activity details = Robolectric.buildActivity(ProgrammeDialogActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        details.findViewById(R.id.btPlay).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();
        String stamp = play.getStringExtra("timestamp");
        // The stamp is in ddMMyyyyHHmm form, so an ending of 2200 is the 22:00 start.
        assertTrue(stamp, stamp.endsWith("2200"));

        IboxPlaybackActExo player = Robolectric.buildActivity(IboxPlaybackActExo.class, play).setup().get();
        RemoteMediaClient receiver = session.getRemoteMediaClient();
        // The player loads the receiver asynchronously, so the test waits for media info to
        // appear.
        waitFor(() -> receiver.getMediaInfo() != null);
        assertEquals("https://www.streamhost.example/rayon/variantPBA/vn1/" + TOKEN + "/" + stamp + "/var.m3u8",
                receiver.getMediaInfo().getContentId());
        TextView casting = player.findViewById(R.id.tvCasting);
        assertEquals(View.VISIBLE, casting.getVisibility());
        assertEquals("Casting to your TV", casting.getText().toString());
        // The PLAYBACK origin makes the notification reopen the player rather than the channel
        // list.
        assertEquals("PLAYBACK", prefs.GetString("CastOrigin"));
        assertTrue(prefs.GetBoolean("CastInProgress"));

        // Pause and seek act on the receiver: +15 minutes reloads it from 22:15.
        player.findViewById(R.id.exo_pause_custom).performClick();
        assertTrue(receiver.isPaused());
        player.findViewById(R.id.exo_ffwd15_playback).performClick();
        // The seek reloads the receiver and leaves it playing, even though it was paused just
        // before.
        assertTrue(receiver.isPlaying());
        // Example: a stamp of ddMMyyyy2200 becomes ddMMyyyy2215, keeping the first eight date
        // characters and adding 15 minutes to the time.
        assertEquals("https://www.streamhost.example/rayon/variantPBA/vn1/" + TOKEN + "/"
                + stamp.substring(0, 8) + "2215/var.m3u8", receiver.getMediaInfo().getContentId());

        assertEquals(IboxPlaybackActExo.class.getName(), landOnNotificationTap());

        ShadowCastContext.disconnectDevice();
        assertFalse(prefs.GetBoolean("CastInProgress"));
        assertFalse(prefs.GetBoolean("PlaybackCast"));
        // The player finishes itself once the session ends.
        assertTrue(player.isFinishing());
    }
}
