/*
 * Exercises the menu screens under Robolectric: UnregMenu, MainMenu, AcctMenu and WebViewer. Tests
 * seed the default shared preferences with the keys a basic-account login writes, build a screen,
 * click a button and idle the main looper. They then resolve the started intent to an activity
 * class. For web pages, page() also fetches the URL over the network and requires HTTP 200. The
 * Resume tests store a catch-up position and pause Robolectric's choreographer, so the button's
 * repeating animation advances only when the looper clock moves.
 */
package ie.valvovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /**
     * This is the channel list of the basic account; it is checked again after the upgrade dialog
     * to show that nothing changed.
     */
    private static final String BASIC = "vn1,vn2,news,spt1,film,kids,docs,musc";

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    // Signed in as Login leaves it for the basic account
    private void signIn() {
        // commit writes synchronously, so the values are in place before the screen under test is
        // built and reads them.
        prefs.edit().putString("TokenAC", "b3d8e06a4c").putString("ChansList", BASIC)
                .putBoolean("OnTopPackage", false).commit();
    }

    private Intent click(Activity screen, View button) {
        // Idling runs whatever the click posted. Taking the next started intent also removes it,
        // so each click is checked against its own result. The result is null when nothing was
        // started.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private Intent click(Activity screen, int id) {
        return click(screen, screen.findViewById(id));
    }

    private static String screen(Intent intent) {
        // Resolving through the package manager maps action-only intents to their manifest
        // activity. When no activity matches, resolveActivity gives null and the field access
        // throws.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    // The intent opens WebViewer on a page that the stand-in serves (200); returns the page
    private static String page(Intent intent, String url) throws Exception {
        assertEquals(WebViewer.class.getName(), screen(intent));
        assertEquals(url, intent.getStringExtra("theURL"));
        // Besides checking where the intent leads, this opens a real connection to the URL, fails
        // unless the status is 200, and returns the whole body decoded as UTF-8.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void unregMenuOpensLoginSampleAndPages() throws Exception {
        UnregMenu menu = Robolectric.buildActivity(UnregMenu.class).setup().get();
        // UnregMenu needs no preferences, so this test does not sign in.
        assertEquals(Login.class.getName(), screen(click(menu, R.id.btnLoginUN)));
        assertEquals(FreeSample.class.getName(), screen(click(menu, R.id.btnFreeSampleUN)));
        page(click(menu, R.id.btnSignUpUN), Configuration.signupUrl);
        page(click(menu, R.id.btnLostPwdUN), Configuration.lostPwdUrl);
        page(click(menu, R.id.btnHelpUN), Configuration.unregHelpUrl);
    }

    @Test
    public void mainMenuOpensEachScreen() throws Exception {
        signIn();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // All clicks use one menu instance; because click() removes each intent, every assertion
        // sees only its own button's result.
        assertEquals(SearchEPG.class.getName(), screen(click(menu, R.id.btSearchUR)));
        assertEquals(CategoriesActivity.class.getName(), screen(click(menu, R.id.btnCategoriesUR)));
        assertEquals(EpgGrid.class.getName(), screen(click(menu, R.id.btnChanGuideUR)));
        assertEquals(IboxChanList.class.getName(), screen(click(menu, R.id.btnChanListUR)));
        // With no "FaveChanList" stored the Favourites button opens FavesEdit; once the key lists
        // channels, the same button opens Favourites.
        assertEquals(FavesEdit.class.getName(), screen(click(menu, R.id.btnFavouritesUR)));
        prefs.edit().putString("FaveChanList", "vn1,news").commit();
        assertEquals(Favourites.class.getName(), screen(click(menu, R.id.btnFavouritesUR)));
        assertEquals(AcctMenu.class.getName(), screen(click(menu, R.id.btnMyAccountUR)));
        page(click(menu, R.id.btnHelpUR), "https://www.tvapp.example/mock/AndHelpMainV04.htm");
    }

    // Upgrade only offers the page: the package in the prefs stays as it was
    @Test
    public void upgradeDialogOffersUpgradePageAndGrantsNothing() throws Exception {
        signIn();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Upgrade is VISIBLE for the basic account, whose OnTopPackage is false.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnUpgradeUR).getVisibility());
        // Upgrade starts no activity, so click() returns null; it shows a dialog instead.
        assertEquals(null, click(menu, R.id.btnUpgradeUR));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Upgrade your package to watch more channels.", shadowOf(dialog).getMessage().toString());
        // The dialog's positive button is the one that opens WebViewer on
        // Configuration.upgradeUrl.
        page(click(menu, dialog.getButton(AlertDialog.BUTTON_POSITIVE)), Configuration.upgradeUrl);
        assertEquals(BASIC, prefs.getString("ChansList", ""));
        assertFalse(prefs.getBoolean("OnTopPackage", true));
    }

    // Resume shows for a catch-up left within the week (yesterday), not for one left 8 days ago.
    // Its endless pulse would run forever in Robolectric's auto-advancing frames: frames wait for the clock.
    @Test
    public void resumeReopensTheStoredCatchUp() {
        // This is set before any MainMenu is built here, so the Resume animation never runs ahead
        // of the looper clock.
        ShadowChoreographer.setPaused(true);
        signIn();
        SimpleDateFormat stamp = new SimpleDateFormat("ddMMyyyyHHmm");
        Calendar left = Calendar.getInstance();
        // Eight days back is outside the week, so the first menu hides Resume.
        left.add(Calendar.DAY_OF_MONTH, -8);
        prefs.edit().putString("TimeStamp", stamp.format(left.getTime())).putString("ChanCode", "film")
                .putString("ProgName", "Night Film").commit();
        View resume = Robolectric.buildActivity(MainMenu.class).setup().get().findViewById(R.id.btnResume);
        assertEquals(View.GONE, resume.getVisibility());

        // Adding 7 days moves the stamp to one day back, so the second menu shows Resume and
        // labels the day "Yesterday".
        left.add(Calendar.DAY_OF_MONTH, 7);
        prefs.edit().putString("TimeStamp", stamp.format(left.getTime())).commit();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnResume).getVisibility());
        Intent play = click(menu, R.id.btnResume);
        assertEquals(IboxPlaybackActExo.class.getName(), screen(play));
        assertEquals("film", play.getStringExtra("chancode"));
        // The timestamp extra is the stored TimeStamp string passed on unchanged.
        assertEquals(stamp.format(left.getTime()), play.getStringExtra("timestamp"));
        assertEquals("Night Film", play.getStringExtra("progname"));
        assertEquals("Yesterday", play.getStringExtra("dayname"));
        assertEquals("Resuming last playback...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acctMenuOpensTokenPagesAndSignsOut() throws Exception {
        signIn();
        AcctMenu menu = Robolectric.buildActivity(AcctMenu.class).setup().get();
        String root = "https://www.tvservice.example/mock/";
        // Each account page URL carries the stored TokenAC value as its token query parameter; two
        // of the pages must name the account holder.
        assertTrue(page(click(menu, R.id.btnAcctStatus), root + "AndAcctStatus.aspx?token=b3d8e06a4c").contains("Brian Basic"));
        page(click(menu, R.id.btnAcctHist), root + "AndAcctHistory.aspx?token=b3d8e06a4c");
        assertTrue(page(click(menu, R.id.btnAcctBank), root + "AndChangeBank.aspx?token=b3d8e06a4c").contains("Brian Basic"));

        // Sign out opens UnregMenu, removes "TokenAC", shows a toast and finishes AcctMenu.
        assertEquals(UnregMenu.class.getName(), screen(click(menu, R.id.btnAcctSignOut)));
        assertFalse(prefs.contains("TokenAC"));
        assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void webViewerLoadsTheURL() {
        // The intent uses only the action string; the shadow WebView records the last URL loaded,
        // which must be the "theURL" extra.
        Intent intent = new Intent("ie.valvovo.mobile.WebViewer").putExtra("theURL", Configuration.mainHelpUrl);
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class, intent).setup().get();
        WebView web = viewer.findViewById(R.id.webView1);
        assertEquals(Configuration.mainHelpUrl, shadowOf(web).getLastLoadedUrl());
    }

    // The Resume pulse ends with the menu: once it is destroyed, the button's alpha no longer changes.
    @Test
    public void resumePulseStopsWhenTheMenuIsDestroyed() {
        ShadowChoreographer.setPaused(true);
        signIn();
        // One hour before now is within the week, so the menu is built with Resume shown and
        // pulsing.
        prefs.edit().putString("TimeStamp", new SimpleDateFormat("ddMMyyyyHHmm")
                .format(new java.util.Date(System.currentTimeMillis() - 3600000L))).commit();
        org.robolectric.android.controller.ActivityController<MainMenu> menu =
                Robolectric.buildActivity(MainMenu.class).setup();
        View resume = menu.get().findViewById(R.id.btnResume);
        // Full teardown: pause, stop, destroy.
        menu.pause().stop().destroy();
        // 1.5 s of frames, 50 ms apart (a paused choreographer draws one frame per clock step)
        Runnable frames = () -> { for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); };
        frames.run(); // the fade under way ends
        float alpha = resume.getAlpha();
        frames.run();
        // A delta of 0 means any change in alpha after destroy fails the test.
        assertEquals(alpha, resume.getAlpha(), 0f);
    }
}
