/*
 * Drives ProgrammeDialogActivity the way the app opens it, from a row in CategoriesActivity or a
 * result in SearchEPG, by building the dialog from the Intent that screen started. For a channel
 * inside the signed-in basic package, Play must start the player with the programme's details and
 * close the dialog. For a channel outside it, Play must show the upgrade fragment and leave the
 * dialog open until Close. setUp resets static state so each test starts alike.
 */
package ie.valvovo.mobile;

import static ie.valvovo.mobile.CategoriesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import java.text.SimpleDateFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeDialogTest {

    @Before
    public void setUp() {
        // The branch Play takes rests on this package: vn2 is inside it and scif is not.
        CategoriesTest.signInBasic();
        // CategoriesTest.shown is static, so without this reset a value from an earlier test in
        // the same JVM would carry over.
        CategoriesTest.shown = null;
        SearchEPG.mLocation = null; // static: as in a new process, where no SearchEPG ran before
    }

    @Test
    public void playFromCategoriesHandsPlayerTheProgrammeAndPlaysLocally() throws Exception {
        // Drama's first row: vn2 (in the basic package) at 00:00 seven days back
        CategoriesActivity cats = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        RecyclerView rv = cats.findViewById(R.id.recyclerView);
        CategoriesTest.firstRow(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The row click starts the details dialog, and its Intent carries the Programme that the
        // player's extras are checked against below.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Programme prog = (Programme) opened.getSerializableExtra("Programme");

        ProgrammeDialogActivity act = Robolectric.buildActivity(ProgrammeDialogActivity.class, opened).setup().get();
        View play = act.findViewById(R.id.btPlay);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();

        Intent player = shadowOf(act).getNextStartedActivity();
        assertEquals("ie.valvovo.mobile.IboxPlaybackActExo", player.getAction());
        Bundle b = player.getExtras();
        // There are exactly seven extras, so the seven checked below are all that the player
        // receives.
        assertEquals(7, b.size());
        assertEquals("vn2", b.getString("chancode"));
        // The timestamp is the start date as ddMMyyyy followed by the start time as hhmm, so a
        // 00:00 start ends in 0000.
        assertEquals(new SimpleDateFormat("ddMMyyyy").format(prog.getStartDate()) + "0000", b.getString("timestamp"));
        assertEquals("00:00", b.getString("displaytime"));
        assertEquals("Overnight Movies", b.getString("progname"));
        assertEquals("Films through the night", b.getString("progdesc"));
        assertEquals("Valley Two", b.getString("channame"));
        assertEquals(prog.getStartDay(), b.getString("dayname"));
        assertTrue(act.isFinishing());
        // No cast session: the player plays on the device
        assertFalse(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("PlaybackCast", true));
    }

    @Test
    public void channelOutsidePackageOffersUpgradeAndCloseCloses() throws Exception {
        // Star Patrol is on scif, outside the basic package
        SearchEPG search = Robolectric.buildActivity(SearchEPG.class).setup().get();
        ((EditText) search.findViewById(R.id.editSearch)).setText("patrol");
        ListView list = search.findViewById(R.id.listSearch);
        // Results fill the list asynchronously, so the click waits until a row exists.
        waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(search).getNextStartedActivity();

        ProgrammeDialogActivity act = Robolectric.buildActivity(ProgrammeDialogActivity.class, opened).setup().get();
        View play = act.findViewById(R.id.btPlay);
        play.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(act.getFragmentManager().findFragmentByTag("upgrade") instanceof UpgradeOnPlayDialogFragment);
        // Play started nothing, and the dialog stays open under the upgrade fragment.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(act.isFinishing());

        ((ViewGroup) play.getParent()).getChildAt(2).performClick();
        // The child at index 2 of btPlay's parent is the Close control clicked above; it finishes
        // the dialog without starting any activity.
        assertTrue(act.isFinishing());
    }
}
