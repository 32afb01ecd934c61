/*
 * Plain JUnit tests for the sports selections, with a fixed clock NOW in epoch seconds. The
 * upcoming selection is fed live candidates built relative to NOW; the on-demand split is fed two
 * films told apart only by genre.
 */
package tv.gartedex.ultra;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class SportsTest {
    private static final long NOW = 1_800_000_000L;
    private final Model.Entry main = channel("201", "Sky Sports Main Event HD");
    private final Model.Entry premier = channel("202", "Sky Sports Premier League HD");

    private static Model.Entry channel(String id, String name) {
        return new Model.Entry(id, name, "UK | SPORT", "", "https://provider.example/live/" + id + ".ts", "live");
    }

    private static SportsEventSelection.Candidate live(Model.Entry channel, String title, long start) {
        // Each candidate runs two hours, 7200 s, from its start.
        return new SportsEventSelection.Candidate(channel, title, "Live coverage.", start, start + 7200, "", true);
    }

    /**
     * Labels each event with its start as seconds from NOW, so checks need no absolute times.
     */
    private static List<String> titles(List<SportsOnNowPolicy.Event> events) {
        List<String> titles = new ArrayList<>();
        for (SportsOnNowPolicy.Event event : events) titles.add(event.title + " @" + (event.start - NOW));
        return titles;
    }

    /** Coming up keeps events not yet started, in start order, with one fixture at one time listed once. */
    @Test
    public void upcomingEventsAreLaterOnesInStartOrderWithoutRepeats() {
        // Traced: the first fixture began 600 s ago and is dropped; the one at +3600 comes first;
        // the fixture listed on both channels at +7200 appears once.
        List<SportsEventSelection.Candidate> candidates = List.of(
                live(main, "Premier League: Arsenal v Chelsea", NOW - 600),
                live(main, "Premier League: Liverpool v Everton", NOW + 7200),
                live(premier, "Premier League: Newcastle United v Aston Villa", NOW + 3600),
                live(premier, "Premier League: Liverpool v Everton", NOW + 7200));
        List<String> shown = titles(UpcomingSportsSelection.select(candidates, NOW));
        assertEquals(2, shown.size());
        assertEquals(true, shown.get(0).endsWith("@3600") && shown.get(0).contains("Newcastle"));
        assertEquals(true, shown.get(1).endsWith("@7200") && shown.get(1).contains("Liverpool"));
    }

    /** On demand, an American football title goes to NFL and a soccer one to football. */
    @Test
    public void onDemandPutsAmericanFootballUnderNfl() {
        Model.Entry gridiron = new Model.Entry("7001", "Super Bowl Classics", "EN | SPORT", "", "", "movie");
        // genre is set after construction, as the constructor does not take it.
        gridiron.genre = "American Football";
        Model.Entry soccer = new Model.Entry("7002", "Cup Final Stories", "EN | SPORT", "", "", "movie");
        soccer.genre = "Football";
        // With the second argument empty, the result rests on these two films alone.
        Map<String, List<Model.Entry>> sports = PpvSportsPolicy.onDemand(List.of(gridiron, soccer), List.of());
        // Keys are lower-case sport names, and each list holds only its matching film.
        assertEquals(List.of(gridiron), sports.get("nfl"));
        assertEquals(List.of(soccer), sports.get("football"));
    }
}
