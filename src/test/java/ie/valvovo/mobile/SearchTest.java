/*
 * Types into SearchEPG's search box and checks the list that fills asynchronously. A term of three
 * or more letters lists matching programmes, a shorter one empties the list, and a term with no
 * match shows a toast. A result row opens ProgrammeDialogActivity with the Programme and the
 * channel list as extras. The menu either opens CategoriesActivity or closes the screen.
 */
package ie.valvovo.mobile;

import static ie.valvovo.mobile.CategoriesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    SearchEPG act;
    ListView list;

    @Before
    public void setUp() {
        CategoriesTest.signInBasic();
        act = Robolectric.buildActivity(SearchEPG.class).setup().get();
        list = act.findViewById(R.id.listSearch);
    }

    /**
     * Only sets the text: the search runs from the text change itself, so callers must waitFor its
     * results.
     */
    void type(String text) {
        ((EditText) act.findViewById(R.id.editSearch)).setText(text);
    }

    @Test
    public void threeLettersListProgrammesAResultOpensDetailsFewerClear() throws Exception {
        type("patrol");
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        LinearLayout row = (LinearLayout) list.getChildAt(0);
        // "day  begin-end", channel, title; the earliest (7 days back) first
        String dayTime = ((TextView) row.getChildAt(0)).getText().toString();
        // Any weekday name is allowed because the day seven days back depends on the day of the
        // run.
        assertTrue(dayTime, dayTime.matches("[A-Z][a-z]+day  00:00-12:00"));
        assertEquals("Sci-Fi Zone", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("Star Patrol", ((TextView) row.getChildAt(2)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent details = shadowOf(act).getNextStartedActivity();
        assertEquals(ProgrammeDialogActivity.class.getName(), details.getComponent().getClassName());
        Programme prog = (Programme) details.getSerializableExtra("Programme");
        assertEquals("scif", prog.getmCode());
        // The Programme keeps begin and end in one string separated by a space, while the row
        // joins them with a hyphen.
        assertEquals("00:00 12:00", prog.getStartTime());
        assertTrue(details.getSerializableExtra("ChanArray").toString().startsWith("[vn1, vn2"));

        type("pa");
        // Two letters fall below the three-letter minimum, so the old results are cleared rather
        // than kept.
        waitFor(() -> list.getAdapter().getCount() == 0);

        shadowOf(act).clickMenuItem(R.id.menu_browse_cat);
        assertEquals("ie.valvovo.mobile.CategoriesActivity", shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(act).clickMenuItem(R.id.menu_search_exit);
        assertTrue(act.isFinishing());
    }

    @Test
    public void noMatchSaysNothingFound() throws Exception {
        type("xyzzy");
        waitFor(() -> "Nothing Found!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
