/*
 * Tests the favourites grid and the FavesEdit tick list under Robolectric, seeding TokenAC,
 * ChansList and FaveChanList in the default prefs and polling the main looper until views appear.
 * The favourites grid follows FaveChanList's order, plays only those favourites that are in the
 * package, swaps to EmptyGridAdapter when the list is removed, and reloads the list on resume.
 * FavesEdit writes each tick back to FaveChanList at once. The last test connects a cast device
 * through ShadowCastContext while the grid is paused, so the tap on return loads the stream on the
 * receiver instead of starting the player.
 */
package ie.valvovo.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.cast.framework.CastSession;
import ie.valvovo.stubs.ShadowCastContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Favourites and FavesEdit against the stand-in service, signed in as the basic account. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * The application's default prefs, the same store the activities read, so an edit here is seen
     * by the next build or resume.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Polls at most 400 times with a 50 ms sleep, about 20 s; on a timeout it returns quietly
        // and the assertions that follow report the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Index i is a visible child, not an adapter position; the grids here are small enough for the
     * two to match.
     */
    private static String name(GridView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.gridName)).getText().toString();
    }

    @Test
    public void favouritesShowOnlyTheChosenChannelsAndPlayTheInPackageOnesAndMenuWorks() throws Exception {
        prefs.edit().putString("TokenAC", "b3d8e06a4c")
                .putString("ChansList", "vn1,vn2,news,spt1,film,kids,docs,musc")
                .putString("FaveChanList", "spt2,news,docs").commit();
        Favourites act = Robolectric.buildActivity(Favourites.class).setup().get();
        GridView grid = act.findViewById(R.id.gridViewFaves);
        waitFor(() -> grid.getChildCount() > 0);
        // spt2 is outside the package yet still gets a cell, and the cells follow FaveChanList's
        // order.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Sport Two", name(grid, 0));
        assertEquals("Newsroom 24", name(grid, 1));
        assertEquals("Docs World", name(grid, 2));

        // Tapping docs at grid position 2 sends only the in-package favourites, news and docs, so
        // position 1 indexes that shorter array.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent player = shadowOf(act).getNextStartedActivity();
        assertEquals("ie.valvovo.mobile.IboxPlayerActExo", player.getAction());
        assertEquals(1, player.getIntExtra("position", -1));
        assertArrayEquals(new String[] {"news", "docs"}, player.getStringArrayExtra("chans"));

        // Each getNextStartedActivity takes its intent off the queue, so each menu check sees only
        // its own start.
        shadowOf(act).clickMenuItem(R.id.menu_faves_edit);
        assertEquals("ie.valvovo.mobile.FavesEdit", shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(act).clickMenuItem(R.id.menu_browse_cat);
        assertEquals("ie.valvovo.mobile.CategoriesActivity", shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(act).clickMenuItem(R.id.menu_faves_search);
        assertEquals("ie.valvovo.mobile.SearchEPG", shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(act).clickMenuItem(R.id.menu_faves_exit);
        assertTrue(act.isFinishing());
    }

    @Test
    public void removingAllShowsTheEmptyCellAndNewFavouritesThenShow() throws Exception {
        prefs.edit().putString("TokenAC", "b3d8e06a4c").putString("FaveChanList", "docs,film")
                .putString("ChansList", "vn1,vn2,news,spt1,film,kids,docs,musc").commit();
        org.robolectric.android.controller.ActivityController<Favourites> ctl =
                Robolectric.buildActivity(Favourites.class).setup();
        GridView grid = ctl.get().findViewById(R.id.gridViewFaves);
        waitFor(() -> grid.getChildCount() > 0);
        prefs.edit().remove("FaveChanList").commit(); // as FavesEdit leaves it when all are unticked
        // Pausing and resuming makes the activity read FaveChanList again; with the key gone it
        // shows the empty cell.
        ctl.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.getAdapter() instanceof EmptyGridAdapter);
        assertTrue(((TextView) grid.getChildAt(0)).getText().toString().contains("no favourite channels"));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The empty cell's tap must start nothing, not the player for the channels just removed.
        assertEquals(null, shadowOf(ctl.get()).getNextStartedActivity()); // not the removed channels' player

        prefs.edit().putString("FaveChanList", "spt2,news").commit();
        ctl.pause().resume();
        // The wait needs both the real adapter back and two cells laid out before names are read.
        waitFor(() -> grid.getAdapter() instanceof GridAdapter && grid.getChildCount() == 2);
        assertEquals("Sport Two", name(grid, 0));
        assertEquals("Newsroom 24", name(grid, 1));
    }

    @Test
    public void favesEditTicksAddAndUntickRemovesTheCode() throws Exception {
        prefs.edit().putString("FaveChanList", "news").commit();
        FavesEdit act = Robolectric.buildActivity(FavesEdit.class).setup().get();
        ListView list = act.getListView();
        waitFor(() -> list.getChildCount() > 2);
        // Row 2 is Newsroom 24 and is ticked from the seeded list; row 1, not in it, starts
        // unticked.
        assertEquals("Newsroom 24", ((TextView) list.getChildAt(2)).getText().toString());
        assertTrue(list.isItemChecked(2));
        assertFalse(list.isItemChecked(1));

        list.performItemClick(list.getChildAt(1), 1, 1); // tick vn2
        // A tick appends the code after those already listed, giving news,vn2.
        assertEquals("news,vn2", prefs.getString("FaveChanList", null));
        list.performItemClick(list.getChildAt(2), 2, 2); // untick news
        assertEquals("vn2", prefs.getString("FaveChanList", null));
        list.performItemClick(list.getChildAt(1), 1, 1); // untick the last one
        // Unticking the last code removes the key instead of leaving an empty value.
        assertFalse(prefs.contains("FaveChanList"));
    }

    // A cast started on another screen while this one was paused: back here, a tap goes to the receiver.
    @Test
    public void castStartedWhilePausedTakesTheTapsOnReturn() throws Exception {
        prefs.edit().putString("TokenAC", "b3d8e06a4c").putString("FaveChanList", "news")
                .putString("ChansList", "vn1,vn2,news,spt1,film,kids,docs,musc").commit();
        org.robolectric.android.controller.ActivityController<Favourites> ctl =
                Robolectric.buildActivity(Favourites.class).setup().pause();
        CastSession session = ShadowCastContext.connectDevice();
        GridView grid = ctl.resume().get().findViewById(R.id.gridViewFaves);
        waitFor(() -> grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // No started activity, with the media loaded on the session, shows the tap went to the
        // receiver; the URL carries the channel code and the TokenAC value as path segments.
        assertNull(shadowOf(ctl.get()).getNextStartedActivity());
        assertEquals("https://media.tvservice.example/rayon/variantAND/news/b3d8e06a4c/var.m3u8",
                session.getRemoteMediaClient().getMediaInfo().getContentId());
    }
}
