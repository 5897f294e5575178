/*
 * Starts SplashStart with and without a saved TokenAC preference and checks which screen it opens
 * next and that it finishes itself. With a token, it must also initialise the shared ImageLoader.
 */
package ie.valvovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

    private String screenAfterStart() {
        SplashStart splash = Robolectric.buildActivity(SplashStart.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing()); // Back does not return to it
        // Resolving through the package manager gives the class name whether the Intent names a
        // component or only an action.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(next, 0).activityInfo.name;
    }

    @Test
    public void startWithoutTokenOpensUnregMenu() {
        assertEquals(UnregMenu.class.getName(), screenAfterStart());
    }

    @Test
    public void startWithTokenOpensMainMenuAndInitsImageLoader() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("TokenAC", "b3d8e06a4c").commit();
        // ImageLoader is a process-wide singleton; destroying it first makes the isInited check
        // below prove that SplashStart initialised it.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        assertEquals(MainMenu.class.getName(), screenAfterStart());
        assertTrue(ImageLoader.getInstance().isInited());
    }
}
