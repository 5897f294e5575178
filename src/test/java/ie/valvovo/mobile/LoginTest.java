/*
 * Drives the Login activity under Robolectric against a live HTTPS login service. Each test types
 * an email and password, clicks Login and runs the main looper until the progress bar is no longer
 * VISIBLE. Success is read from the intent Login starts and from the token, channel list and
 * package flag in the default shared preferences. Failures are read from the latest alert dialog,
 * which assertAlert pairs with a check that no screen started and no token was stored. One test
 * replaces the process-wide default SSLContext with one that trusts no certificate, then restores
 * it in a finally block.
 */
package ie.valvovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import java.security.KeyStore;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * JUnit makes a new instance of the class for each test method, so every test gets its own
     * fully set-up Login activity.
     */
    private final Login login = Robolectric.buildActivity(Login.class).setup().get();

    // Types into the form, taps Login and waits for the stand-in's answer (the progress circle hides)
    private void submit(String email, String pwd) throws InterruptedException {
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPwd)).setText(pwd);
        login.findViewById(R.id.btnOK).performClick();
        View busy = login.findViewById(R.id.progressBar1);
        // The reply arrives from a background request, so this polls at most 200 times with 100 ms
        // sleeps (about 20 s), idling the main looper each time so the posted result can hide the
        // bar. When the bar never became VISIBLE, as after a rejected form, the loop does not run
        // at all.
        for (int i = 0; i < 200 && busy.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The title must match exactly, but only the start of the message is compared. The full
     * message is the assertion text, so a failure shows what actually appeared. A failed login
     * must also start no screen and leave no "TokenAC" key.
     */
    private void assertAlert(String title, String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString(), shadowOf(alert).getMessage().toString().startsWith(message));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs().contains("TokenAC"));
    }

    @Test
    public void goodAccountSavesTokenAndPackageAndOpensMainMenu() throws Exception {
        submit("basic@tvapp.example", "basic1234");
        // getNextStartedActivity removes the recorded intent from the queue. Resolving it through
        // the package manager names the activity it reaches, whether the intent is explicit or
        // action-based.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(next, 0).activityInfo.name);
        assertEquals("b3d8e06a4c", prefs().getString("TokenAC", ""));
        assertEquals("vn1,vn2,news,spt1,film,kids,docs,musc", prefs().getString("ChansList", ""));
        // The defaults here are the opposite of the expected values ("" and true), so a key the
        // login did not write fails the check.
        assertFalse(prefs().getBoolean("OnTopPackage", true));
    }

    @Test
    public void topPackageAccountGetsMainMenuWithoutUpgrade() throws Exception {
        submit("full@tvapp.example", "full1234");
        // A default of false means the key must be present and set to true.
        assertTrue(prefs().getBoolean("OnTopPackage", false));
        // MainMenu is built from the very intent Login started, after Login has written the
        // top-package flag it reads.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.btnUpgradeUR).getVisibility());
    }

    @Test
    public void formChecksStopBeforeTheServer() throws Exception {
        EditText email = login.findViewById(R.id.editEmail), pwd = login.findViewById(R.id.editPwd);
        // Three submissions run on one activity, each leaving an error on a field: "a@bc" gets the
        // required-email message, an empty password gets pwd_reqd, and an address without "@" gets
        // email_invalid.
        submit("a@bc", "basic1234");
        assertEquals(login.getString(R.string.email_reqd), email.getError().toString());
        submit("basic@tvapp.example", "");
        assertEquals(login.getString(R.string.pwd_reqd), pwd.getError().toString());
        submit("basic.tvapp.example", "basic1234");
        assertEquals(login.getString(R.string.email_invalid), email.getError().toString());
        // After all three submissions the bar is still GONE, no alert exists and nothing started,
        // which shows no request was sent.
        assertEquals(View.GONE, login.findViewById(R.id.progressBar1).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsFailedAlertAndOkClosesLogin() throws Exception {
        submit("basic@tvapp.example", "basic9999");
        assertAlert("Login Problem", "Your login attempt has failed.");
        // Clicking the positive button and then idling runs the dialog's listener, which must
        // finish Login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void otherCodeShowsItInFailureAlert() throws Exception {
        submit("lapsed@tvapp.example", "lapsed1234");
        // The message starts with the code the service returned ("EXPIRED") followed by the
        // failure text.
        assertAlert("Login Failure", "EXPIRED: Unable to Login");
    }

    // The request really fails: for this test the device trusts no certificate, so the TLS
    // handshake with the (running) stand-in is refused, as when the service cannot be reached.
    @Test
    public void unreachableServerShowsConnectionAlert() throws Exception {
        // The current default context is kept so it can be put back after the submit.
        SSLContext trusting = SSLContext.getDefault();
        KeyStore none = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty keystore, and a TrustManagerFactory built
        // from it accepts no server certificate.
        none.load(null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(none);
        SSLContext untrusting = SSLContext.getInstance("TLS");
        untrusting.init(null, tmf.getTrustManagers(), null);
        // setDefault is JVM-wide, so HTTPS connections that rely on the default context fail the
        // handshake while it is in place.
        SSLContext.setDefault(untrusting);
        try {
            submit("basic@tvapp.example", "basic1234");
        } finally {
            // The default is restored even if submit throws, so later tests in the same JVM are
            // not left with a context that trusts nothing.
            SSLContext.setDefault(trusting);
        }
        assertAlert("Internet Connection Problem", "Something is preventing this app from connecting");
    }
}
