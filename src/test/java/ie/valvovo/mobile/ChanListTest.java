/*
 * Drives the channel list activity under Robolectric: each test seeds the default shared
 * preferences a sign-in would leave, builds the activity, and pumps the main looper until the grid
 * is filled. It then taps cells or menu items and checks the started intent, dialog or toast. The
 * tap helper reads the grid field that open sets, so open must run first in every test.
 */
package ie.valvovo.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Channel list against the stand-in service, signed in as the basic account. */
@RunWith(RobolectricTestRunner.class)
public class ChanListTest {

    /**
     * Both fields are set by open and read by tap and the assertions; they change only when open
     * runs again.
     */
    private IboxChanList act;
    private GridView grid;

    // Starts the list with the prefs a sign-in leaves and waits for the server's channels.
    private void open(String token, String chansList) throws Exception {
        // With a null token nothing is written, so the signed-out tests rely on the prefs holding
        // no TokenAC when the activity starts.
        if (token != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("TokenAC", token).putString("ChansList", chansList).commit();
        }
        act = Robolectric.buildActivity(IboxChanList.class).setup().get();
        grid = act.findViewById(R.id.gridView1);
        // Polls at most 600 times with a 50 ms sleep, about 30 s, and idles the main looper each
        // pass so posted results reach the grid. It stops once the grid has an adapter and at
        // least one laid-out child.
        for (int i = 0; i < 600 && (grid.getAdapter() == null || grid.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private void tap(int position) {
        // Grid children are only the visible cells, so the adapter position is turned into a child
        // index by subtracting the first visible position: position 2 with the first visible at 0
        // is child 2.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, position);
        // Idling runs the work the click posted, so the caller can check the started activity or
        // toast straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsTheServersChannels() throws Exception {
        open(null, null);
        // Twenty-six cells are expected with no token written, so the list does not depend on a
        // signed-in package.
        assertEquals(26, grid.getAdapter().getCount());
        View first = grid.getChildAt(0);
        assertEquals("Valley One", ((TextView) first.findViewById(R.id.gridName)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.gridNow)).getText().length() > 0);
        assertEquals("Newsroom 24", ((TextView) grid.getChildAt(2).findViewById(R.id.gridName)).getText().toString());
    }

    @Test
    public void packageChannelStartsPlayerWithChansWithoutNulls() throws Exception {
        // The package also holds a code the list does not show: its slot must not reach the player.
        open("b3d8e06a4c", "vn1,news,film,gone");
        // The tapped cell is grid position 2, but the player gets position 1 and no gone: position
        // indexes the filtered chans array, not the grid.
        tap(2); // news
        Intent player = shadowOf(act).getNextStartedActivity();
        assertEquals("ie.valvovo.mobile.IboxPlayerActExo", player.getAction());
        assertEquals(1, player.getIntExtra("position", -1));
        assertArrayEquals(new String[] {"vn1", "news", "film"}, player.getStringArrayExtra("chans"));
    }

    // The upgrade only offers the page: the package in the prefs stays as it was
    @Test
    public void channelOutsidePackageShowsUpgradeDialog() throws Exception {
        open("b3d8e06a4c", "vn1,vn2,news,spt1,film,kids,docs,musc");
        tap(4); // spt2
        // No started activity means the tap was turned away instead of opening the player.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(act.getFragmentManager().findFragmentByTag("upgrade") instanceof UpgradeOnPlayDialogFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This channel is not in your package."));
        // The positive button's click only posts its work, so the looper is idled before reading
        // the next started activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(act).getNextStartedActivity();
        assertEquals("ie.valvovo.mobile.WebViewer", web.getAction());
        assertEquals(Configuration.upgradeUrl, web.getStringExtra("theURL"));
        assertEquals("vn1,vn2,news,spt1,film,kids,docs,musc", PreferenceManager
                .getDefaultSharedPreferences(act).getString("ChansList", ""));
    }

    @Test
    public void tapWithoutTokenSaysNotLoggedIn() throws Exception {
        open(null, null);
        // The token was never written, so this tap must end in the toast and start no activity.
        tap(0);
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals("You cannot play this channel, because you are not logged in.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensCategoriesAndSearchAndExitCloses() throws Exception {
        open(null, null);
        // getNextStartedActivity removes the intent it returns, so each menu check sees only the
        // activity started by its own click.
        shadowOf(act).clickMenuItem(R.id.menu_browse_cat);
        assertEquals("ie.valvovo.mobile.CategoriesActivity", shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(act).clickMenuItem(R.id.menu_chanlist_search);
        assertEquals("ie.valvovo.mobile.SearchEPG", shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(act).clickMenuItem(R.id.menu_chanlist_exit);
        assertTrue(act.isFinishing());
    }
}
