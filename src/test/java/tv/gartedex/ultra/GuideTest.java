package tv.gartedex.ultra;

import static org.junit.Assert.assertEquals;
import static tv.gartedex.ultra.AppDriver.await;
import static tv.gartedex.ultra.AppDriver.tap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class GuideTest {
    /** The TV guide shows the programme on air from the provider's guide data. */
    @Test
    public void guideShowsWhatIsOnNow() throws Exception {
        AppDriver.signedIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        tap("TV Guide");
        await("Homes Under the Hammer");
    }

    /** XMLTV keeps programmes that have not ended, found by channel id or display name. */
    @Test
    public void xmltvKeepsCurrentProgrammesByIdOrName() throws Exception {
        String xml = "<tv><channel id=\"bbcone.uk\"><display-name>BBC One HD</display-name></channel>"
                + "<programme channel=\"bbcone.uk\" start=\"20300101100000 +0000\" stop=\"20300101110000 +0000\"><title>Ended</title></programme>"
                + "<programme channel=\"bbcone.uk\" start=\"20300101110000 +0000\" stop=\"20300101120000 +0000\"><title>Bargain Hunt</title></programme></tv>";
        long now = 1_893_495_600L + 1800; // 2030-01-01 11:30 UTC
        XmlTvSchedule schedule = XmlTvSchedule.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), now);
        List<XmlTvSchedule.Event> byId = schedule.find("bbcone.uk", "");
        assertEquals(1, byId.size());
        assertEquals("Bargain Hunt", byId.get(0).title);
        assertEquals(byId, schedule.find("", "BBC One HD"));
    }
}
