/*
 * Covers the programme guide by time (EpgByTime with its FragTimes and FragProgs fragments), the
 * programme popup, reminders, the free sample, the reminder dialog and the older video players.
 * @Before stores a fixed token for every test. Downloads run as AsyncTasks on Robolectric's paused
 * looper. Tests either hold them by overriding the executor and run them one at a time, or poll
 * with waitFor, which idles the main looper and sleeps between checks. Popups and players are
 * built as separate activities from the intents their parent started, read through that parent's
 * shadow.
 */
package ie.valvovo.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * The player URLs checked below embed this token.
     */
    private static final String TOKEN = "f7c2a91e5b"; // full@tvapp.example

    /**
     * Runs before every test; players and popups read the token from the default preferences.
     */
    @Before
    public void signIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("TokenAC", TOKEN).commit();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times at 50 ms, about 20 s. It idles before sleeping so posted results
        // are applied before the next check.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Ends with a failing "timed out" assertion rather than letting the test go on with stale
        // data.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static FragTimes times(Activity a) {
        // Fragments are found by their layout ids; the cast throws if a different fragment type
        // sits there.
        return (FragTimes) a.getFragmentManager().findFragmentById(R.id.fragTimes);
    }

    private static FragProgs progs(Activity a) {
        return (FragProgs) a.getFragmentManager().findFragmentById(R.id.fragProgs);
    }

    private static void tapRow(ListView lv, int row) {
        // The row view is built from the adapter and passed with its position and an id of 0. The
        // item-click listener runs at once, and idling flushes whatever it posted.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a programme, opens the popup FragProgs starts, presses Play there; the player's intent. */
    private static Intent playFromPopup(EpgByTime epg, int row) {
        tapRow(progs(epg).getListView(), row);
        Intent popup = shadowOf(epg).getNextStartedActivity();
        assertEquals(EpgOneProg.class.getName(), popup.getComponent().getClassName());
        EpgOneProg one = Robolectric.buildActivity(EpgOneProg.class, popup).setup().get();
        // The popup's title must be the name of the programme at the tapped row.
        assertEquals(progs(epg).mProgs.get(row).progName,
                ((TextView) one.findViewById(R.id.textSelProgName)).getText().toString());
        one.findViewById(R.id.btnEpgPlay).performClick();
        Intent play = shadowOf(one).getNextStartedActivity();
        assertEquals("ie.valvovo.mobile.IboxPlayerActExo", play.getAction());
        // Only create() runs, which is enough for the player to fill arChans and iPosition from
        // the intent.
        IboxPlayerActExo player = Robolectric.buildActivity(IboxPlayerActExo.class, play).create().get();
        // The channel at the player's position must be the code of the tapped programme.
        assertEquals(progs(epg).mProgs.get(row).code, player.arChans[player.iPosition]);
        return play;
    }

    private static String remind(EpgByTime epg, int row) {
        tapRow(progs(epg).getListView(), row);
        EpgOneProg one = Robolectric.buildActivity(EpgOneProg.class, shadowOf(epg).getNextStartedActivity()).setup().get();
        one.findViewById(R.id.btnEpgRemind).performClick();
        // The toast is the only result remind gives, so its text is returned for the caller to
        // check.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void clockModeListsSlotAndPlayFromPopupHandsPlayerTheChannel() throws Exception {
        // Hold the downloads: FragTimes' slot request, then FragProgs' channel codes
        List<Runnable> held = new ArrayList<>();
        // Each AsyncTask's background work is added to this list instead of running, in the order
        // the tasks were submitted.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        EpgByTime epg = Robolectric.buildActivity(EpgByTime.class).setup().get();
        // Setup submits exactly two tasks: the slot request first, then the channel codes.
        assertEquals(2, held.size());
        // Only the slot request runs. Idling delivers its result on the main thread while the
        // channel list is still held.
        held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        String slot = times(epg).arTimeSlotParams[0];
        SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH);
        ListView lv = progs(epg).getListView();
        // every channel but the two with gaps in the stand-in's schedule has a programme in any slot
        assertEquals(progs(epg).mProgs.size(), lv.getAdapter().getCount());
        assertTrue(lv.getAdapter().getCount() >= 24);
        for (EpgProg p : progs(epg).mProgs) {
            long start = f.parse(p.progDateTime).getTime();
            // Each programme must start at or before the first slot and less than 86 400 000 ms
            // (24 h) earlier, so it is the programme on air then. For a 20:00 slot, a 19:30 start
            // passes and a 20:01 start fails.
            assertTrue(p.progDateTime, start <= f.parse(slot).getTime() && start > f.parse(slot).getTime() - 86400000L);
        }
        View row = lv.getAdapter().getView(2, null, lv);
        // In a row, the second child of the first child group is the channel name; row 2 is
        // "Newsroom 24", the channel with code "news".
        assertEquals("Newsroom 24", ((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) row)
                .getChildAt(0)).getChildAt(1)).getText().toString());

        // Tapped before the channel list arrives: the popup gets that channel alone
        Intent play = playFromPopup(epg, 2);
        // Before the channel list arrives, the chans extra holds only the tapped channel.
        assertArrayEquals(new String[]{"news"}, play.getStringArrayExtra("chans"));

        // With the channel list: the whole list and the channel's place in it
        held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        play = playFromPopup(epg, 2);
        // The full list holds 26 channels, and the position extra equals the tapped row.
        assertEquals(26, play.getStringArrayExtra("chans").length);
        assertEquals(2, play.getIntExtra("position", -1));
    }

    @Test
    public void heartModeOpensFavesEditWithoutFavesElseListsFaves() throws Exception {
        EpgByTime epg = Robolectric.buildActivity(EpgByTime.class).setup().get();
        // Downloads run normally here, so the test waits until at least 24 programmes are listed.
        waitFor(() -> progs(epg).mProgs != null && progs(epg).mProgs.size() >= 24);
        epg.btnHeart.performClick();
        // With no favourites stored, the heart opens FavesEdit by action.
        assertEquals("ie.valvovo.mobile.FavesEdit", shadowOf(epg).getNextStartedActivity().getAction());

        PreferenceManager.getDefaultSharedPreferences(epg).edit().putString("FaveChanList", "film,kids").commit();
        epg.btnHeart.performClick();
        // After "film,kids" is stored, the heart lists just those two channels, in the stored
        // order.
        waitFor(() -> progs(epg).mProgs.size() == 2);
        assertEquals("film", progs(epg).mProgs.get(0).code);
        assertEquals("kids", progs(epg).mProgs.get(1).code);
    }

    @Test
    public void antennaModeListsChannelsThenAChannelsProgrammes() throws Exception {
        EpgByTime epg = Robolectric.buildActivity(EpgByTime.class).setup().get();
        waitFor(() -> progs(epg).mProgs != null && progs(epg).mProgs.size() >= 24);
        epg.btnAntenna.performClick();
        // Antenna mode fills FragTimes with channel names, starting with "Valley One", and
        // FragProgs with the programmes of "vn1".
        waitFor(() -> "Valley One".equals(times(epg).getListAdapter().getItem(0))
                && progs(epg).mProgs.get(0).code.equals("vn1"));

        tapRow(times(epg).getListView(), 2);
        // Tapping row 2 of the channel list loads the programmes of "news", and every listed
        // programme belongs to it.
        waitFor(() -> progs(epg).mProgs.get(0).code.equals("news"));
        for (EpgProg p : progs(epg).mProgs) assertEquals("news", p.code);
        assertTrue(progs(epg).mProgs.size() > 1);

        // Remind from the popup: refused for the programme on air, stored for a later one
        assertEquals("Unable to set reminder for programme that has already started.", remind(epg, 0));
        // The last row is used as a programme that has not started yet.
        int last = progs(epg).mProgs.size() - 1;
        assertEquals("Reminder Created", remind(epg, last));
        EpgProg p = progs(epg).mProgs.get(last);
        // HelperSQL opens the app database; a fresh test starts with no reminders, so the first
        // REMIND row is the one just made.
        Cursor c = new HelperSQL(epg).getReadableDatabase().rawQuery("select ChanName, ProgName, StartTime from REMIND", null);
        assertTrue(c.moveToFirst());
        // The start time is stored as epoch milliseconds parsed from progDateTime in the
        // dd-MMM-yyyy HH:mm English form. Joining the three columns with "|" lets one assertion
        // report all of them.
        assertEquals("Newsroom 24|" + p.progName + "|" + new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH)
                .parse(p.progDateTime).getTime(), c.getString(0) + "|" + c.getString(1) + "|" + c.getLong(2));
        c.close();

        epg.btnClock.performClick();
        // Clock mode comes back with a "Today ..." slot at the top, and the list returns to one
        // programme per channel, with "vn2" on row 1.
        assertTrue(((String) times(epg).getListAdapter().getItem(0)).startsWith("Today "));
        waitFor(() -> "vn2".equals(progs(epg).mProgs.get(1).code));
    }

    @Test
    public void remindWithStartTextThatDoesNotParseSaysNotCreated() {
        Intent i = new Intent("ie.valvovo.mobile.EpgOneProg").putExtra("ChanName", "Valley One")
                .putExtra("ProgName", "Late News").putExtra("ProgDateTime", "2030-03-05 22:00");
        EpgOneProg one = Robolectric.buildActivity(EpgOneProg.class, i).setup().get();
        one.findViewById(R.id.btnEpgRemind).performClick();
        assertEquals("An error occured. Reminder was not created.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeSamplePlaysSampleAndClosesOnMediaKeyOrEnd() {
        FreeSample fs = Robolectric.buildActivity(FreeSample.class).setup().get();
        VideoView vv = fs.findViewById(R.id.myvideoview);
        assertEquals("https://www.tvprovider.example/rayon/FreeSampleAndVar/var.m3u8",
                shadowOf(vv).getVideoURIString());
        assertEquals("This sample channel will play for a few minutes, and then stop.",
                ShadowToast.getTextOfLatestToast());
        // The media stop key finishes FreeSample.
        fs.onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        assertTrue(fs.isFinishing());

        // A second instance is used so the first one's finishing state does not mask the
        // completion path; the listener is called with a null player.
        FreeSample ends = Robolectric.buildActivity(FreeSample.class).setup().get();
        shadowOf((VideoView) ends.findViewById(R.id.myvideoview)).getOnCompletionListener().onCompletion(null);
        assertTrue(ends.isFinishing());
    }

    @Test
    public void reminderShowShowsMessageAndClosesWithDialog() {
        Intent i = new Intent("ie.valvovo.mobile.ReminderShow")
                .putExtra("prog", "Late News").putExtra("chan", "Valley One").putExtra("time", "22:00");
        ReminderShow rs = Robolectric.buildActivity(ReminderShow.class, i).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        // The message is assembled from the prog, chan and time extras.
        assertEquals("Late News on Valley One starts at 22:00", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the dialog's listener finish ReminderShow.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rs.isFinishing());
    }

    @Test
    public void iboxPlayerActPlaysTheChannelAndStepsUp() {
        // Its info downloads are held: their toast re-shows itself from a thread for 9 s, into later tests
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        Intent i = new Intent("ie.valvovo.mobile.IboxPlayerAct")
                .putExtra("position", 1).putExtra("chans", new String[]{"vn1", "news"});
        IboxPlayerAct p = Robolectric.buildActivity(IboxPlayerAct.class, i).setup().get();
        // Position 1 picks "news" from the chans array; its code and the token form the stream
        // path.
        assertEquals("https://streams.example/rayon/variantAND/news/" + TOKEN + "/var.m3u8",
                shadowOf(p.mVideoView).getVideoURIString());
        p.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        // CHANNEL_UP moves the player to "vn1", index 0 of the two channels.
        assertEquals("https://streams.example/rayon/variantAND/vn1/" + TOKEN + "/var.m3u8",
                shadowOf(p.mVideoView).getVideoURIString());
    }

    @Test
    public void iboxPlaybackActPlaysTheProgrammeFromItsStart() {
        Intent i = new Intent("ie.valvovo.mobile.IboxPlaybackAct").putExtra("chancode", "film")
                .putExtra("timestamp", "010120240900").putExtra("progname", "Morning Matinee");
        IboxPlaybackAct p = Robolectric.buildActivity(IboxPlaybackAct.class, i).setup().get();
        // The catch-up URL adds the timestamp between the token and var.m3u8.
        assertEquals("https://www.streamhost.example/rayon/variantPBA/film/" + TOKEN + "/010120240900/var.m3u8",
                shadowOf(p.mVideoView).getVideoURIString());
    }

    @Test
    public void iboxPlayerActWithoutATokenShowsTheErrorAndStopCloses() {
        // The token is removed after @Before stored it, so the player starts without one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("TokenAC").commit();
        Intent i = new Intent("ie.valvovo.mobile.IboxPlayerAct")
                .putExtra("position", 0).putExtra("chans", new String[]{"vn1", "news"});
        IboxPlayerAct p = Robolectric.buildActivity(IboxPlayerAct.class, i).setup().get();
        assertEquals("Unable to play video. Please restart this device, and try again.", ShadowToast.getTextOfLatestToast());
        long t = SystemClock.uptimeMillis();
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at y=200, then move and up at y=500 with x=300 and one event time, a downward
            // drag; none of these events may throw.
            p.onTouchEvent(MotionEvent.obtain(t, t, a, 300, a == MotionEvent.ACTION_DOWN ? 200 : 500, 0)); // drag down
        }
        for (int k : new int[]{KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_STOP}) {
            p.onKeyDown(k, new KeyEvent(KeyEvent.ACTION_DOWN, k));
        }
        // Of the keys sent, MEDIA_STOP is expected to close the player.
        assertTrue(p.isFinishing());
    }

    @Test
    public void iboxPlaybackActScrubsAtOnceKeepsItAcrossLeavingAndPausesAfterRotation() {
        Intent i = new Intent("ie.valvovo.mobile.IboxPlaybackAct").putExtra("chancode", "film")
                .putExtra("timestamp", "010120240900").putExtra("progname", "Morning Matinee");
        ActivityController<IboxPlaybackAct> c = Robolectric.buildActivity(IboxPlaybackAct.class, i).setup();
        // Two minutes past the start turns the 0900 timestamp into 0902.
        String plus2 = "https://www.streamhost.example/rayon/variantPBA/film/" + TOKEN + "/010120240902/var.m3u8";
        c.get().findViewById(R.id.btnUp2).performClick();   // before the stream is prepared
        assertEquals(plus2, shadowOf(c.get().mVideoView).getVideoURIString());
        // Leaving and returning through the full lifecycle keeps the scrubbed URL.
        c.pause().stop().restart().start().resume();       // away and back
        assertEquals(plus2, shadowOf(c.get().mVideoView).getVideoURIString());
        c.recreate();                                       // rotated: the restored player has no video view
        c.get().findViewById(R.id.btnPause).performClick();
        // Pausing the recreated player shows the Play button.
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.btnPlay).getVisibility());
    }
}
