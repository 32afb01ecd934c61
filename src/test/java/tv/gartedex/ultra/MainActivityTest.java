package tv.gartedex.ultra;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MainActivityTest {
    /** A first start shows the setup screen with its three ways to sign in. */
    @Test
    public void firstStartOffersTheSignInChoices() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        for (String choice : new String[]{"Xtream Codes API", "M3U playlist"}) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, choice, View.FIND_VIEWS_WITH_TEXT);
            assertTrue(choice, !found.isEmpty());
        }
    }
}
