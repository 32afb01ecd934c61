package tv.gartedex.ultra;

import static tv.gartedex.ultra.AppDriver.await;
import static tv.gartedex.ultra.AppDriver.tap;
import static tv.gartedex.ultra.AppDriver.type;

import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SignInTest {
    @Before
    public void provider() throws Exception {
        AppDriver.startStub();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A member number signs in to the panel; home and settings show the provider's catalogue. */
    @Test
    public void memberSignInReachesHomeWithTheCatalogue() throws Exception {
        tap("GarteDex member");
        type("Username", "123456");
        tap("Sign in");
        await("Featured movie");
        tap("My Account");
        await("Xtream Codes  ·  11 channels  ·  5 films  ·  2 series");
    }

    /** The server form refuses empty fields and plain http before connecting, then the panel's refusal. */
    @Test
    public void serverFormRefusesMissingInsecureAndInactiveAccounts() throws Exception {
        tap("Xtream Codes API");
        tap("Connect to service");
        await("Enter your server, username and password.");
        EditText server = (EditText) AppDriver.field("Server address");
        server.setText("http://provider.example");
        type("Username", "lapsed");
        type("Password", "lapsed1234");
        tap("Connect to service");
        await("Enter a secure HTTPS provider address.");
        server.setText("https://provider.example");
        tap("Connect to service");
        await("Connection failed: Account is not active");
    }

    /** An https M3U playlist signs in, and its groups list in the TV guide. */
    @Test
    public void playlistSignInListsItsChannels() throws Exception {
        tap("M3U playlist");
        type("Playlist URL (https://)", "https://provider.example/get.php?username=demo&password=demo1234&type=m3u_plus&output=ts");
        tap("Load playlist");
        tap("TV Guide");
        await("UK | SPORTS");
    }
}
