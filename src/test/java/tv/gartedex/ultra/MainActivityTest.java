/*
 * Starts MainActivity with no saved account, and with saved accounts that cannot load, and checks
 * that the sign-in choices are on screen each time.
 */
package tv.gartedex.ultra;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MainActivityTest {
    /** A first start shows the setup screen with its three ways to sign in. */
    @Test
    public void firstStartOffersTheSignInChoices() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two of the three choice labels are checked.
        for (String choice : new String[]{"Xtream Codes API", "M3U playlist"}) assertTrue(choice, shows(activity, choice));
    }

    /** A saved playlist or server that no longer loads returns to the choices, not to loading it again without end. */
    @Test
    public void unloadableSavedServiceReturnsToTheChoices() throws Exception {
        AppDriver.startStub();
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("gartedex_account", Context.MODE_PRIVATE);
        // The playlist URL carries a changed password, which the stub is expected to refuse.
        saved.edit().putString("mode", "m3u").putString("m3u", "https://provider.example/get.php?username=demo&password=changed").commit();
        Activity playlist = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the load attempt and its failure handling 3 s.
        AppDriver.run(3000);
        assertTrue("refused playlist", shows(playlist, "M3U playlist"));
        saved.edit().putString("mode", "xtream").putString("server", "provider.example").commit();
        // Checked straight after setup with no run in between, so the choices must already show.
        assertTrue("server without https://", shows(Robolectric.buildActivity(MainActivity.class).setup().get(), "M3U playlist"));
    }

    /**
     * Searches only this activity's decor view, not other windows, matching text that contains the
     * words in any case.
     */
    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
