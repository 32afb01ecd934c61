package tv.gartedex.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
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
        Intent intent = new Intent(app, PlayerActivity.class)
                .putExtra("url", "https://provider.example/movie/demo/demo1234/5004.mp4")
                .putExtra("name", "The Snow Fox").putExtra("live", false)
                .putExtra("watchType", "movie").putExtra("watchId", "5004").putExtra("resumeMs", -1L);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        assertEquals("The Snow Fox", ((TextView) player.get().findViewById(R.id.gartedex_player_title)).getText().toString());
        AppDriver.run(4000);
        player.pause().stop().destroy();
        long position = WatchHistory.position(app, "movie", "5004", -1);
        assertTrue("saved position " + position, position >= 15_000L);
    }

    /** Stalls: only while trying to play; buffering waits longer before the first READY; a frozen position counts too. */
    @Test
    public void stalledFollowsTheWatchdogLimits() {
        assertFalse(VodPlaybackPolicy.stalled(100_000, 0, 0, true, true, false));
        assertFalse(VodPlaybackPolicy.stalled(40_000, 0, 0, false, true, true));
        assertTrue(VodPlaybackPolicy.stalled(46_000, 0, 0, false, true, true));
        assertTrue(VodPlaybackPolicy.stalled(31_000, 0, 0, true, true, true));
        assertFalse("a seek restarts the clock", VodPlaybackPolicy.stalled(31_000, 0, 20_000, true, true, true));
        assertFalse(VodPlaybackPolicy.stalled(35_000, 0, 0, true, false, true));
        assertTrue(VodPlaybackPolicy.stalled(35_001, 0, 0, true, false, true));
    }
}
