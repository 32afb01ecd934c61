/*
 * Runs UpdateManager against the stub: the check callback reports a newer release, then download
 * and install reports progress and ends by starting a view intent for an APK.
 */
package tv.gartedex.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /** The stub's newer release is offered over build 1, downloaded, verified and handed to the installer. */
    @Test
    public void newerReleaseIsDownloadedAndHandedToTheInstaller() throws Exception {
        AppDriver.startStub();
        Application app = RuntimeEnvironment.getApplication();
        // Holders written by the callback and read by the polling loop below.
        AtomicReference<UpdateManager.Update> update = new AtomicReference<>();
        AtomicReference<String> message = new AtomicReference<>();
        UpdateManager.check(app, (found, text) -> { update.set(found); message.set(text); });
        // Polls up to 200 × 50 ms, about 10 s, until a message arrives.
        for (int tries = 0; tries < 200 && message.get() == null; tries++) AppDriver.run(50);
        assertEquals("Northwind Player 1.1 is available.", message.get());
        assertEquals(2, update.get().versionCode);
        List<String> progress = new ArrayList<>();
        UpdateManager.downloadAndInstall(app, update.get(), progress::add);
        for (int tries = 0; tries < 200 && !progress.contains("Starting installer…"); tries++) AppDriver.run(50);
        // Robolectric records started activities instead of launching them; the next one is the
        // installer.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over as a content URI under the app's updates authority, not as a
        // file path.
        assertTrue(install.getData().toString(), install.getData().toString().startsWith("content://tv.gartedex.ultra.updates/"));
    }
}
