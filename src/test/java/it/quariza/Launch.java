package it.quariza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the stub server in-process, then the app on it, as Robolectric hosts it; prints
 * the screen. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Harness harness = new Harness();
        System.out.println(Harness.screen(Harness.start().get()));
        harness.server.stop();
    }
}
