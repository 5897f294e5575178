/*
 * Robolectric tests of CategoriesActivity's genre browser: the main and sub genre spinners, the
 * programme RecyclerView, opening a programme's details, the menu, reloading after a stop and
 * restart, and a tap on a row whose list was replaced. Before each test, setUp writes a token and
 * channel package to default preferences and resets shown. firstRow waits for an adapter other
 * than the last one read, so each call sees the list from the latest genre choice.
 */
package ie.valvovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * Polls up to 1000 times, advancing the main looper by 20 ms and sleeping 20 ms each round,
     * about 20 seconds in all. The final assert fails the test on timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Static, so it keeps its value between tests; setUp resets it to null before each one.
     */
    static RecyclerView.Adapter<?> shown;

    // Waits for a new programme list and returns its first row (channel, title, "day time")
    static String[] firstRow(RecyclerView rv) throws InterruptedException {
        // A genre change installs a new adapter, so waiting only for rows could read the old list
        // still on screen. Requiring a different adapter avoids that.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter() != shown && rv.getChildCount() > 0);
        shown = rv.getAdapter();
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        return new String[] {text(row.itemView, R.id.tvChannel), text(row.itemView, R.id.tvProg),
                text(row.itemView, R.id.tvAired)};
    }

    static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String items(Spinner sp) {
        StringBuilder sb = new StringBuilder();
        // Each item is followed by ';', so three items give "Drama;Comedy;Sci-Fi;".
        for (int i = 0; i < sp.getAdapter().getCount(); i++) sb.append(sp.getAdapter().getItem(i)).append(';');
        return sb.toString();
    }

    // Signed in as the basic account (token and channel package as Login stores them)
    static void signInBasic() {
        // commit writes synchronously, so activities built right after this see the values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("TokenAC", "b3d8e06a4c")
                .putString("ChansList", "vn1,vn2,news,spt1,film,kids,docs,musc").commit();
    }

    @Before
    public void setUp() {
        signInBasic();
        // Cleared so firstRow never compares with an adapter left from a previous test.
        shown = null;
    }

    @Test
    public void genresFillSpinnersAndListAndReloadOnChoice() throws Exception {
        CategoriesActivity act = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        RecyclerView rv = act.findViewById(R.id.recyclerView);
        String[] row = firstRow(rv);
        assertEquals("Movies;Sport;News and Factual;Entertainment;Children;", items(CategoriesActivity.mainGenre));
        assertEquals("Drama;Comedy;Sci-Fi;", items(CategoriesActivity.subGenre));
        // Drama from 7 days back, in time order: vn2's 00:00 film comes first
        assertEquals("Valley Two", row[0]);
        assertEquals("Overnight Movies", row[1]);
        // Only the pattern is checked, because the weekday depends on the date of the run.
        assertTrue(row[2], row[2].matches("[A-Z][a-z]+day 00:00"));

        // Index 2 is Sci-Fi; changing the selection reloads the list.
        CategoriesActivity.subGenre.setSelection(2);
        row = firstRow(rv);
        assertEquals(Arrays.asList("Sci-Fi Zone", "Star Patrol"), Arrays.asList(row[0], row[1]));

        // Index 1 is Sport, which replaces the sub genre items as well as the list.
        CategoriesActivity.mainGenre.setSelection(1);
        row = firstRow(rv);
        assertEquals("Football;Golf;Racing;", items(CategoriesActivity.subGenre));
        assertEquals(Arrays.asList("Sport One", "Sport Replay"), Arrays.asList(row[0], row[1]));
    }

    @Test
    public void rowOpensDetailsAndMenuSearchExit() throws Exception {
        CategoriesActivity act = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        RecyclerView rv = act.findViewById(R.id.recyclerView);
        firstRow(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProgrammeDialogActivity.class.getName(), details.getComponent().getClassName());
        Programme prog = (Programme) details.getSerializableExtra("Programme");
        assertEquals("vn2", prog.getmCode());
        assertEquals("Overnight Movies", prog.getTitle());
        // ChanArray carries the signed-in channel package in the order stored in preferences.
        assertEquals(Arrays.asList("vn1", "vn2", "news", "spt1", "film", "kids", "docs", "musc"),
                (ArrayList<?>) details.getSerializableExtra("ChanArray"));

        // Search is started by action string, and Exit finishes the activity.
        shadowOf(act).clickMenuItem(R.id.menu_cat_search);
        assertEquals("ie.valvovo.mobile.SearchEPG", shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(act).clickMenuItem(R.id.menu_cat_exit);
        assertTrue(act.isFinishing());
    }

    @Test
    public void loadCutByLeavingStartsAgainOnReturn() throws Exception {
        ActivityController<CategoriesActivity> c = Robolectric.buildActivity(CategoriesActivity.class).setup();
        // Stops the activity before the first list can load, then brings it back; the list must
        // still arrive and the progress bar must end hidden.
        c.pause().stop();
        c.restart().resume();
        String[] row = firstRow(c.get().findViewById(R.id.recyclerView));
        assertEquals("Drama;Comedy;Sci-Fi;", items(CategoriesActivity.subGenre));
        assertEquals("Overnight Movies", row[1]);
        assertEquals(View.GONE, CategoriesActivity.pb.getVisibility());
    }

    @Test
    public void rowTappedAsItsListIsReplacedOpensNothing() throws Exception {
        RecyclerView rv = Robolectric.buildActivity(CategoriesActivity.class).setup().get().findViewById(R.id.recyclerView);
        firstRow(rv);
        // Keeps the first row's view from the Drama list, then replaces that list with Sci-Fi.
        View old = rv.findViewHolderForAdapterPosition(0).itemView;
        CategoriesActivity.subGenre.setSelection(2);
        firstRow(rv);
        // Tapping the row from the replaced list must start no activity.
        old.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
