/*
 * Checks that favourites and hidden channels are stored per signed-in account, switching accounts
 * between calls by rewriting the saved account preferences.
 */
package tv.gartedex.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Two live entries in the same group, differing in id, name and stream.
     */
    private final Model.Entry bbc = new Model.Entry("101", "BBC One HD", "UK | ENTERTAINMENT", "", "https://provider.example/live/101.ts", "live");
    private final Model.Entry itv = new Model.Entry("102", "ITV1 HD", "UK | ENTERTAINMENT", "", "https://provider.example/live/102.ts", "live");

    /**
     * commit is synchronous, so the very next call already sees the new user.
     */
    private void account(String user) {
        app.getSharedPreferences("gartedex_account", Context.MODE_PRIVATE).edit()
                .putString("mode", "xtream").putString("server", "https://provider.example").putString("user", user).commit();
    }

    /** Favourites toggle on and off and belong to the signed-in account. */
    @Test
    public void favouritesToggleAndStayWithTheirAccount() {
        account("demo");
        ChannelFavourites.toggle(app, itv);
        assertEquals(List.of(itv), ChannelFavourites.filter(app, List.of(bbc, itv)));
        // The other user sees none of demo's favourites.
        account("other");
        assertFalse(ChannelFavourites.contains(app, itv));
        account("demo");
        // A second toggle under demo removes it, showing that demo's favourite survived the switch
        // and that toggle works both ways.
        ChannelFavourites.toggle(app, itv);
        assertTrue(ChannelFavourites.filter(app, List.of(bbc, itv)).isEmpty());
    }

    /** A hidden channel leaves the lists and search snapshot until shown again or all are restored. */
    @Test
    public void hiddenChannelsLeaveTheListsUntilShown() {
        account("demo");
        ChannelVisibility.setVisible(app, bbc, false);
        assertEquals(List.of(itv), ChannelVisibility.visible(app, List.of(bbc, itv)));
        // snapshot returns a predicate that is false for hidden entries.
        assertFalse(ChannelVisibility.snapshot(app).test(bbc));
        ChannelVisibility.showAll(app);
        assertTrue(ChannelVisibility.isVisible(app, bbc));
    }
}
