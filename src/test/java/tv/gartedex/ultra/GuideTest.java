/*
 * Opens the TV guide against the provider stub with a saved account and checks what it shows, then
 * tests XmlTvSchedule.read on inline data. The second test compares the screen with the stub's own
 * XMLTV feed, read over HTTPS through the trust that AppDriver.startStub installs.
 */
package tv.gartedex.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.gartedex.ultra.AppDriver.await;
import static tv.gartedex.ultra.AppDriver.tap;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class GuideTest {
    /** The TV guide shows the programme on air from the provider's guide data, and its clock keeps time. */
    @Test
    public void guideShowsWhatIsOnNow() throws Exception {
        AppDriver.signedIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap("TV Guide");
        await("Homes Under the Hammer");
        View category = activity.getWindow().getDecorView().findViewWithTag("gartedex_tv_active_category");
        // The clock is taken as the third child of the container three levels above the
        // active-category view, so a change to that layout's nesting breaks this lookup.
        TextView clock = (TextView) ((ViewGroup) category.getParent().getParent().getParent()).getChildAt(2);
        clock.setText("");
        // Clearing the text first means the assertion passes only if the clock rewrote it within
        // 31 s of looper time.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue("the clock ticks", clock.length() > 0);
    }

    /** Choosing tomorrow's tab shows tomorrow's programmes, and the guide settles instead of laying out without end. */
    @Test
    public void tomorrowTabShowsTomorrowsProgrammes() throws Exception {
        AppDriver.signedIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap("TV Guide");
        await("Homes Under the Hammer");
        ArrayList<View> tabs = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(tabs, "Guide day: Tomorrow", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tabs.get(0).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs queued main-thread tasks one at a time; still busy after 1000 means the guide keeps
        // scheduling work.
        for (int steps = 0; steps < 1000 && !looper.isIdle(); steps++) looper.runOneTask();
        assertTrue("the guide keeps asking for a new layout", looper.isIdle());
        tabs.clear();
        activity.getWindow().getDecorView().findViewsWithText(tabs, "Tomorrow", View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches views whose text contains the word, ignoring case.
        assertEquals("the day label and the tab read Tomorrow", 2, tabs.size());
        // Tomorrow's start: the start of today in the default time zone, from the current epoch
        // seconds, then the next day.
        long tomorrow = GuideDays.next(GuideDays.start(System.currentTimeMillis() / 1000, TimeZone.getDefault()), TimeZone.getDefault());
        try (InputStream guide = new URL("https://provider.example/xmltv.php?username=demo&password=demo1234").openStream()) {
            // Reading the feed as of tomorrow keeps only programmes not ended by then, and the
            // first of those for this channel must be on screen.
            await(XmlTvSchedule.read(guide, tomorrow).find("bbcone.uk", "").get(0).title);
        }
        await("12:00 AM");
    }

    /** XMLTV keeps programmes that have not ended, found by channel id or display name. */
    @Test
    public void xmltvKeepsCurrentProgrammesByIdOrName() throws Exception {
        String xml = "<tv><channel id=\"bbcone.uk\"><display-name>BBC One HD</display-name></channel>"
                + "<programme channel=\"bbcone.uk\" start=\"20300101100000 +0000\" stop=\"20300101110000 +0000\"><title>Ended</title></programme>"
                + "<programme channel=\"bbcone.uk\" start=\"20300101110000 +0000\" stop=\"20300101120000 +0000\"><title>Bargain Hunt</title></programme></tv>";
        // The first programme ends at 11:00, before now, so only the 11:00 to 12:00 one remains.
        long now = 1_893_495_600L + 1800; // 2030-01-01 11:30 UTC
        XmlTvSchedule schedule = XmlTvSchedule.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), now);
        List<XmlTvSchedule.Event> byId = schedule.find("bbcone.uk", "");
        assertEquals(1, byId.size());
        assertEquals("Bargain Hunt", byId.get(0).title);
        // Looking up by display name alone, with an empty id, returns the same events.
        assertEquals(byId, schedule.find("", "BBC One HD"));
    }
}
