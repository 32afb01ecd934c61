/*
 * Runs PlayerActivity against stub media and unit-tests VodPlaybackPolicy.stalled. The first test
 * plays a film and reads its resume position from WatchHistory after the activity is destroyed;
 * the second moves from the first episode to a second URL that fails, then checks which item Retry
 * loads.
 */
package tv.gartedex.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PlaybackTest {
    /** A movie from the provider plays, and leaving it midway keeps its position for Continue Watching. */
    @Test
    public void moviePlaysAndLeavingMidwayKeepsItsPosition() throws Exception {
        AppDriver.startStub();
        Context app = RuntimeEnvironment.getApplication();
        // watchType and watchId key the history entry read back after the run.
        Intent intent = new Intent(app, PlayerActivity.class)
                .putExtra("url", "https://provider.example/movie/demo/demo1234/5004.mp4")
                .putExtra("name", "The Snow Fox").putExtra("live", false)
                .putExtra("watchType", "movie").putExtra("watchId", "5004").putExtra("resumeMs", -1L);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        assertEquals("The Snow Fox", ((TextView) player.get().findViewById(R.id.gartedex_player_title)).getText().toString());
        AppDriver.run(4000);
        // The full pause, stop, destroy sequence runs before the position is read, as leaving the
        // player would.
        player.pause().stop().destroy();
        long position = WatchHistory.position(app, "movie", "5004", -1);
        assertTrue("saved position " + position, position >= 15_000L);
    }

    /** After up next, Retry replays the episode that failed, not the one the player opened with. */
    @Test
    public void retryAfterUpNextReplaysTheNextEpisode() throws Exception {
        AppDriver.startStub();
        String first = "https://provider.example/series/demo/demo1234/600111.mp4";
        String missing = "https://provider.example/series/demo/demo1234/600199.mp4";
        // resumeMs is 45 × 60 000 − 20 000 = 2 680 000 ms, 20 s before the 45-minute mark.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("url", first).putExtra("name", "Pilot").putExtra("live", false)
                .putStringArrayListExtra("episodes", new ArrayList<>(List.of(first, missing)))
                .putStringArrayListExtra("episodeTitles", new ArrayList<>(List.of("Pilot", "Low Tide")))
                .putExtra("episodeIndex", 0).putExtra("watchType", "series").putExtra("watchId", "6001")
                .putExtra("resumeMs", 45 * 60_000L - 20_000L);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Up next opens the second URL, and its failure brings up Retry.
        AppDriver.tap("Play next episode");
        AppDriver.tap("Retry playback");
        View view = player.findViewById(R.id.gartedex_player_title);
        while (!(view instanceof PlayerView)) view = (View) view.getParent();
        // The loop above climbs from the title to its PlayerView; the player's current item must
        // be the failed episode, not the first.
        assertEquals(missing, ((PlayerView) view).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** Stalls: only while trying to play; buffering waits longer before the first READY; a frozen position counts too. */
    @Test
    public void stalledFollowsTheWatchdogLimits() {
        // With the sixth argument false nothing stalls, even at 100 000.
        assertFalse(VodPlaybackPolicy.stalled(100_000, 0, 0, true, true, false));
        // With the fourth argument false the limit lies between 40 000 and 46 000, longer than the
        // case below with it true, where 31 000 already stalls.
        assertFalse(VodPlaybackPolicy.stalled(40_000, 0, 0, false, true, true));
        assertTrue(VodPlaybackPolicy.stalled(46_000, 0, 0, false, true, true));
        assertTrue(VodPlaybackPolicy.stalled(31_000, 0, 0, true, true, true));
        // The same 31 000 with a third argument of 20 000: only 11 000 has passed since it, under
        // the limit.
        assertFalse("a seek restarts the clock", VodPlaybackPolicy.stalled(31_000, 0, 20_000, true, true, true));
        // With the fifth argument false the boundary is exact: 35 000 is not stalled and 35 001
        // is, so only time strictly over 35 000 counts.
        assertFalse(VodPlaybackPolicy.stalled(35_000, 0, 0, true, false, true));
        assertTrue(VodPlaybackPolicy.stalled(35_001, 0, 0, true, false, true));
    }
}
