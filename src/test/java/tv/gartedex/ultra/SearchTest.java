/*
 * Opens CatalogueSearch over fixed live, film and series lists, submits a query through the search
 * field's keyboard action, and checks the result header and which entry a tapped row hands back.
 */
package tv.gartedex.ultra;

import static org.junit.Assert.assertEquals;
import static tv.gartedex.ultra.AppDriver.await;
import static tv.gartedex.ultra.AppDriver.tap;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SearchTest {
    private final List<Model.Entry> live = List.of(new Model.Entry("101", "BBC One HD", "UK | ENTERTAINMENT", "", "https://provider.example/live/1.ts", "live"));
    private final List<Model.Entry> movies = List.of(new Model.Entry("5004", "The Snow Fox", "Family", "", "https://provider.example/movie/5004.mp4", "movie"));
    private final List<Model.Entry> series = List.of(new Model.Entry("7001", "Snowline", "Drama", "", "", "series"));
    /**
     * Entries the search passes to its open callback.
     */
    private final List<Model.Entry> opened = new ArrayList<>();

    private void search(String query) throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CatalogueSearch.show(activity, live, movies, series, opened::add);
        EditText field = AppDriver.field("Search all your content");
        field.setText(query);
        // Submits as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** A typed title finds the movie and series that contain it, and a result opens its entry. */
    @Test
    public void queryListsMatchesAcrossTheCatalogueAndOpensOne() throws Exception {
        search("Snow");
        // The film and series titles contain Snow; the channel's does not.
        await("2 results for “Snow”");
        // A row's text is the title, a line break and its kind, and tap needs the whole text.
        tap("The Snow Fox\nMovie");
        assertEquals(List.of(movies.get(0)), opened);
    }

    /** A query that matches nothing says so with no rows. */
    @Test
    public void unmatchedQueryShowsNoResults() throws Exception {
        search("zzzq");
        // No title contains this query, so the count is zero.
        await("0 results for “zzzq”");
    }
}
