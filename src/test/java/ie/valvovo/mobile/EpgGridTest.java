/*
 * Exercises the guide grid activity under Robolectric. Tests seed ChansList, OnTopPackage and
 * optionally TokenAC in the default prefs, build EpgGrid with its action intent, and wait on the
 * main looper until view 5000 exists; helpers then walk up from that view to the rows container,
 * read bar titles row by row, and change day through views 1002 and 1003 or key events. Assertions
 * cover the day label in view 1001, row contents, the header views that fill when a bar takes
 * focus, and the intents handed to the live and replay players. Some tests hold or drop AsyncTask
 * work with ShadowPausedAsyncTask to control when downloads run.
 */
package ie.valvovo.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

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
public class EpgGridTest {
    /**
     * Row i shows channel i of this array, so row 2 is news; the live-play test expects the same
     * array back as the chans extra.
     */
    static final String[] BASIC = {"vn1", "vn2", "news", "spt1", "film", "kids", "docs", "musc"};

    /**
     * Kept so a test can drive the activity's lifecycle after start has built it.
     */
    private ActivityController<EpgGrid> ctl;

    /** Opens the guide for the basic account (8 channels, so the calls carry chans=) and waits for day 0. */
    private EpgGrid open(boolean token) throws Exception {
        // Chains start and await, so callers get an activity whose day 0 bars are already laid
        // out.
        return await(start(token, BASIC).get());
    }

    /** Opens the guide for a pack of these channels, without waiting for its downloads. */
    private ActivityController<EpgGrid> start(boolean token, String... pack) {
        // The prefs are committed before the activity is built, so setup already sees the package
        // and, if asked for, the token.
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit()
                .putString("ChansList", String.join(",", pack)).putBoolean("OnTopPackage", false);
        if (token) e.putString("TokenAC", "b3d8e06a4c");
        e.commit();
        return ctl = Robolectric.buildActivity(EpgGrid.class, new Intent("ie.valvovo.mobile.EpgGrid")).setup();
    }

    /** Waits until the day's bars are laid out (a day change removes them first). */
    private EpgGrid await(EpgGrid g) throws Exception {
        // Polls at most 1000 times with a 20 ms sleep, about 20 s; the assert that follows turns a
        // timeout into a clear failure rather than a null view in the helpers.
        for (int i = 0; i < 1000 && g.findViewById(5000) == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("day loaded", g.findViewById(5000));
        return g;
    }

    private ViewGroup rows(EpgGrid g) {
        // View 5000 sits inside a row, whose parent is the rows container, so child i of the
        // result is the row for channel i of the package.
        return (ViewGroup) g.findViewById(5000).getParent().getParent();
    }

    private List<String> titles(EpgGrid g, int row) {
        List<String> t = new ArrayList<>();
        ViewGroup r = (ViewGroup) rows(g).getChildAt(row);
        // Titles are trimmed, so spaces around a bar's text do not affect the lookups in bar and
        // the assertions.
        for (int i = 0; i < r.getChildCount(); i++) t.add(((TextView) r.getChildAt(i)).getText().toString().trim());
        return t;
    }

    private View bar(EpgGrid g, int row, String title) {
        // An absent title gives index -1, and getChildAt(-1) returns null, so a missing programme
        // surfaces as a null bar in the caller.
        return ((ViewGroup) rows(g).getChildAt(row)).getChildAt(titles(g, row).indexOf(title));
    }

    private String text(EpgGrid g, int id) {
        return ((TextView) g.findViewById(id)).getText().toString();
    }

    /** Long-presses the bar and picks the context menu's first entry after checking its entries. */
    private void contextMenuFirst(View bar, String... expected) {
        bar.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The entries are read from the dialog's list adapter in order and compared as strings, so
        // both their text and their order are checked before item 0 is clicked.
        String[] items = new String[menu.getListView().getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = menu.getListView().getAdapter().getItem(i).toString();
        assertArrayEquals(expected, items);
        shadowOf(menu).clickOnItem(0);
    }

    /**
     * Uses the device's calendar: offset 0 is today and 1 tomorrow. Row 0's second bar differs at
     * weekends, so the tests pick their expectation with this.
     */
    private static boolean weekend(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        int d = c.get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
    }

    @Test
    public void gridShowsThePackagesChannelsAndTodaysProgrammes() throws Exception {
        EpgGrid g = open(true);
        assertEquals("Today", text(g, 1001));
        assertEquals(8, rows(g).getChildCount());
        assertEquals("Night Shift", titles(g, 0).get(0));
        assertEquals(weekend(0) ? "Weekend Cartoons" : "Morning Valley", titles(g, 0).get(1));
        assertEquals("World News Overnight", titles(g, 2).get(0));
        assertEquals("Sleepy Tunes", titles(g, 5).get(0));
        // the icon column: one row per channel, each icon fetched by ImageDownloader
        RecyclerView icons = (RecyclerView) ((ViewGroup) rows(g).getParent().getParent()).getChildAt(0);
        assertEquals(8, icons.getAdapter().getItemCount());
        ImageView icon = null;
        // Cell 0 may not be bound yet when the loop starts, so a missing cell or an empty one
        // counts as no icon and the poll goes on until a drawable is set.
        for (int i = 0; i < 1000 && (icon == null || icon.getDrawable() == null); i++) {
            shadowOf(getMainLooper()).idle();
            ViewGroup cell = (ViewGroup) icons.getChildAt(0);
            icon = cell == null || cell.getChildCount() == 0 ? null : (ImageView) cell.getChildAt(0);
            Thread.sleep(20);
        }
        assertNotNull(icon.getDrawable());
        // the ruler follows the bars when they scroll
        HorizontalScrollView bars = (HorizontalScrollView) rows(g).getParent();
        // The ruler is reached from the day label: three levels up, then child 1 of that root's
        // child 1.
        ViewGroup root = (ViewGroup) g.findViewById(1001).getParent().getParent().getParent();
        HorizontalScrollView ruler = (HorizontalScrollView) ((ViewGroup) root.getChildAt(1)).getChildAt(1);
        // The ruler is checked with no looper idle, so it must follow the bars' scroll to 2100 at
        // once.
        bars.scrollTo(2100, 0);
        assertEquals(2100, ruler.getScrollX());
    }

    @Test
    public void nextDayLoadsOffsetOneAndRefusesPastFive() throws Exception {
        EpgGrid g = open(true);
        // The day label changes as soon as the click is handled; the new bars only appear after
        // await.
        g.findViewById(1002).performClick();
        assertEquals("Tomorrow", text(g, 1001));
        await(g);
        assertEquals(weekend(1) ? "Weekend Cartoons" : "Morning Valley", titles(g, 0).get(1));
        // Offsets 2 to 5 are reached with CHANNEL_UP, so after the loop the guide is on offset 5,
        // the last day the next MEDIA_NEXT is refused beyond.
        for (int i = 2; i <= 5; i++) {
            g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
            await(g);
        }
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 5);
        // Locale.ENGLISH keeps the expected day name in English whatever the device locale.
        String fifth = "Next " + new SimpleDateFormat("EEEE", Locale.ENGLISH).format(c.getTime());
        assertEquals(fifth, text(g, 1001));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals("Unable to move forward. Further days are not available.", ShadowToast.getTextOfLatestToast());
        assertEquals(fifth, text(g, 1001));
        // View 5000 still present shows the refused step did not clear the bars for a reload.
        assertNotNull(g.findViewById(5000));
    }

    @Test
    public void replayOfAPastProgrammeHandsThePlayerItsSevenExtras() throws Exception {
        EpgGrid g = open(true);
        // View 1003 steps back a day, making past programmes replayable.
        g.findViewById(1003).performClick();
        assertEquals("Yesterday", text(g, 1001));
        await(g);
        View bar = bar(g, 0, "Home Matters");
        // Focus alone fills the header views 2001 to 2003 with the bar's title, time and channel,
        // and description.
        bar.requestFocus();
        assertEquals("Home Matters", text(g, 2001));
        assertEquals("09:00-12:00      Valley One", text(g, 2002));
        assertEquals("Houses, gardens and the people in them", text(g, 2003));
        contextMenuFirst(bar, "Replay This Programme", "Cancel");
        Intent i = shadowOf(g).getNextStartedActivity();
        assertEquals("ie.valvovo.mobile.IboxPlaybackActExo", i.getAction());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        Bundle x = i.getExtras();
        // Exactly seven extras are expected; the timestamp is yesterday as ddMMyyyy followed by
        // the start time's digits, 0900 for a 09:00 start.
        assertEquals(7, x.size());
        assertEquals("vn1", x.getString("chancode"));
        assertEquals(new SimpleDateFormat("ddMMyyyy").format(c.getTime()) + "0900", x.getString("timestamp"));
        assertEquals("09:00-12:00", x.getString("displaytime"));
        assertEquals("Home Matters", x.getString("progname"));
        assertEquals("Houses, gardens and the people in them", x.getString("progdesc"));
        assertEquals("Valley One", x.getString("channame"));
        assertEquals("Yesterday", x.getString("dayname"));
    }

    @Test
    public void livePlayAfterADayChangeHandsEachChannelOnce() throws Exception {
        EpgGrid g = open(true);
        // After moving to tomorrow, playing still hands the whole package as chans and the row's
        // index, 2 for news, as position.
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        await(g);
        contextMenuFirst(bar(g, 2, "Newsroom Live"), "Play This Channel", "Remind Me To Watch This", "Cancel");
        Intent i = shadowOf(g).getNextStartedActivity();
        assertEquals("ie.valvovo.mobile.IboxPlayerActExo", i.getAction());
        assertEquals(2, i.getIntExtra("position", -1));
        assertArrayEquals(BASIC, i.getStringArrayExtra("chans"));
    }

    @Test
    public void playWithoutATokenSaysNotLoggedIn() throws Exception {
        EpgGrid g = open(false);
        bar(g, 1, "Breakfast Show").requestFocus();
        // The menu play acts on the bar that holds focus; without a token it only shows the toast.
        shadowOf(g).clickMenuItem(EpgGrid.MENU_MAINPLAY);
        assertEquals("Unable to play channel, because you are not logged in.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(g).getNextStartedActivity());
    }

    @Test
    public void scrolledIconRowsHoldOneIconEach() {
        // A no-op executor means the icon downloads never run, so the test checks only the rows
        // the adapter binds.
        ShadowPausedAsyncTask.overrideExecutor(r -> { }); // the icons themselves are not needed
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        rv.setAdapter(new EpgIconAdapter(new ArrayList<>(Collections.nCopies(26,
                "https://www.tvservice.example/images/chan/vn1.png")), a, 45, 59));
        a.setContentView(rv);
        // The list is measured and laid out by hand at 59 by 300 so rows exist before scrolling.
        rv.measure(View.MeasureSpec.makeMeasureSpec(59, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 59, 300);
        // Scrolling 900 px recycles rows, and each bound row must still hold one child, so binding
        // a reused row must not add a second icon.
        rv.scrollBy(0, 900); // rows scrolled off are bound again to the rows coming in
        for (int i = 0; i < rv.getChildCount(); i++) assertEquals(1, ((ViewGroup) rv.getChildAt(i)).getChildCount());
    }

    @Test
    public void selectingABarKeepsTheScrolledPlace() throws Exception {
        EpgGrid g = open(true);
        // Before noon the test scrolls to 5600 and picks Afternoon Movie, otherwise to 700 and
        // Night Shift, so the chosen place is away from the current time.
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12; // a place away from now
        HorizontalScrollView bars = (HorizontalScrollView) rows(g).getParent();
        bars.scrollTo(morning ? 5600 : 700, 0);
        bar(g, 0, morning ? "Afternoon Movie" : "Night Shift").requestFocus(); // fills the header: a layout pass
        shadowOf(getMainLooper()).idle();
        assertEquals(morning ? "Afternoon Movie" : "Night Shift", text(g, 2001));
        // The scroll position must survive the layout pass that filling the header causes.
        assertEquals(morning ? 5600 : 700, bars.getScrollX());
    }

    @Test
    public void twoQuickNextDaysThenLeavingAndReturningShowTheSecondDayOnce() throws Exception {
        EpgGrid g = open(true);
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask started from here on is queued in held instead of run, so the two day
        // loads and the leave-and-return all happen before either load finishes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        ctl.pause().stop();
        ctl.restart().resume();
        // Running the held loads late must still leave offset 2 with eight rows, not rows from
        // both loads.
        for (Runnable r : held) r.run();
        await(g);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 2);
        assertEquals("Next " + new SimpleDateFormat("EEEE", Locale.ENGLISH).format(c.getTime()), text(g, 1001));
        assertEquals(8, rows(g).getChildCount());
        assertEquals(weekend(2) ? "Weekend Cartoons" : "Morning Valley", titles(g, 0).get(1));
    }

    @Test
    public void menuPlayAfterADayChangeAsksForAProgramme() throws Exception {
        EpgGrid g = open(true);
        bar(g, 1, "Breakfast Show").requestFocus();
        // The bar focused on today does not carry over to yesterday, so menu play afterwards must
        // ask for a programme.
        g.findViewById(1003).performClick();
        await(g);
        shadowOf(g).clickMenuItem(EpgGrid.MENU_MAINPLAY);
        assertEquals("Please select a programme first!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(g).getNextStartedActivity());
    }

    @Test
    public void aOneChannelPackShowsItsGuideAndDayKeysWaitForIt() throws Exception {
        EpgGrid g = start(true, "news").get();
        // Sent before the day's bars exist; the label still reading Today after await shows the
        // key was not acted on.
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP)); // still loading
        await(g);
        assertEquals("Today", text(g, 1001));
        assertEquals(1, rows(g).getChildCount());
        assertEquals("World News Overnight", titles(g, 0).get(0));
    }
}
