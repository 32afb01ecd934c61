/*
 * Checks My Library: one test saves the featured film through the screens served by the stub, the
 * other drives SavedTitles directly for order and for titles missing from the catalogue.
 */
package tv.gartedex.ultra;

import static org.junit.Assert.assertEquals;
import static tv.gartedex.ultra.AppDriver.await;
import static tv.gartedex.ultra.AppDriver.tap;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LibraryTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Saving the featured film from its details puts it in My Library. */
    @Test
    public void savedFilmAppearsInMyLibrary() throws Exception {
        AppDriver.signedIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        tap("View details");
        tap("+  My Library");
        // Keys of the saved-titles preferences; one save gives exactly one key.
        List<String> saved = new ArrayList<>(app.getSharedPreferences("gartedex_saved_titles", Context.MODE_PRIVATE).getAll().keySet());
        assertEquals(1, saved.size());
        tap("‹  Back to Movies");
        tap("My Library");
        // The featured film is not fixed here, so the saved key, type and id, is mapped to one of
        // the stub's five film titles and that title is awaited.
        await(Map.of("movie:5001", "The Last Harbour", "movie:5002", "Iron Meridian", "movie:5003", "Paper Lanterns",
                "movie:5004", "The Snow Fox", "movie:5005", "Twelve Rounds in Belfast").get(saved.get(0)));
    }

    /** The list is newest first and leaves out titles the provider no longer lists, which stay saved. */
    @Test
    public void listFollowsTheCurrentCatalogueNewestFirst() throws Exception {
        Model.Entry film = new Model.Entry("5004", "The Snow Fox", "Family", "", "", "movie");
        Model.Entry show = new Model.Entry("7001", "Harbour Lights", "Drama", "", "", "series");
        Model.Entry gone = new Model.Entry("5009", "Withdrawn", "Drama", "", "", "movie");
        SavedTitles.toggle(app, gone);
        SavedTitles.toggle(app, film);
        // The pause separates the two save times, so the series is newer than the film.
        Thread.sleep(5);
        SavedTitles.toggle(app, show);
        // The withdrawn film is in neither current list, so only two come back, newest first.
        assertEquals(List.of(show, film), SavedTitles.list(app, List.of(film), List.of(show)));
        assertEquals(true, SavedTitles.contains(app, gone));
        SavedTitles.toggle(app, film);
        assertEquals(List.of(show), SavedTitles.list(app, List.of(film), List.of(show)));
    }
}
