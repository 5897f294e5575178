/*
 * Test-run hook (registered with surefire as a JUnit listener): brings the stand-in TV service,
 * TvServer, up once before the first test, so no run needs a hand step.
 */
package ie.valvovo.stubs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        TvServer.start();
    }
}
