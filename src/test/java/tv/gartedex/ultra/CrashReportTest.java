package tv.gartedex.ultra;

import static tv.gartedex.ultra.AppDriver.await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Its own sandbox (graphics mode), as the report's handler is installed once per process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class CrashReportTest {
    /** A crash on any thread is recorded and its reference shown on the next start. */
    @Test
    public void crashIsShownOnTheNextStart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        Thread crashing = new Thread(() -> { throw new IllegalStateException("fault"); });
        crashing.start();
        crashing.join();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.run(2400);
        await("GarteDex recovered from an error");
    }
}
