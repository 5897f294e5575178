package ie.valvovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(next, 0).activityInfo.name;
    }

    @Test
    public void startWithoutTokenOpensUnregMenu() {
        assertEquals(UnregMenu.class.getName(), screenAfterStart());
    }
}
