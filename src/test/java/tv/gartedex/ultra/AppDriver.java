/*
 * Drives the app from tests: starts the provider stub process once per JVM, makes HTTPS trust its
 * certificate, seeds a saved account, and finds views by polling every open window. run advances
 * both background threads and the main looper, and await repeats run between searches; tap, field
 * and type all build on await. The stub.started system property and the default TLS context are
 * shared by every test in the JVM.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the provider stub for this test JVM, and the app's windows driven as a user does. */
final class AppDriver {
    private AppDriver() {
    }

    /**
     * Starts stubs/ProviderStub.java once per JVM on 127.0.0.2:443, where the tests' hosts file
     * points the app's hosts, and trusts the certificate it writes.
     */
    static void startStub() throws Exception {
        // Later calls in this JVM skip the launch and reuse the running process; the trust setup
        // below still runs on every call.
        if (System.getProperty("stub.started") == null) {
            // Runs this JVM's own java executable, or java from the path when that cannot be read,
            // with stderr merged into stdout so one reader sees all output.
            Process stub = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                    "stubs/ProviderStub.java", "--bind=127.0.0.2").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("Provider stand-in on")) System.out.println(line);
            // A null line means the output ended before the ready line appeared.
            if (line == null) throw new IllegalStateException("the provider stub did not start");
            // Reads and discards all later output so the process never blocks on a full pipe; as a
            // daemon it does not hold the JVM open.
            Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (IOException ignored) { } });
            drain.setDaemon(true);
            drain.start();
            System.setProperty("stub.started", "true");
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/.cert/truststore.p12")) { trusted.load(in, "changeit".toCharArray()); }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Only this store is given to the factory, so HTTPS then trusts only certificates that
        // chain to its entries.
        factory.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, factory.getTrustManagers(), null);
        SSLContext.setDefault(tls);
        // Setting both defaults also covers plain URL connections, such as the tests' own
        // openStream calls.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** Starts the stub and saves the stub's demo server account, as an earlier sign-in would, so the app opens signed in. */
    static void signedIn() throws Exception {
        startStub();
        // commit writes synchronously, so the activity built next starts with this account.
        RuntimeEnvironment.getApplication().getSharedPreferences("gartedex_account", Context.MODE_PRIVATE).edit().putString("mode", "xtream")
                .putString("server", "https://provider.example").putString("user", "demo").putString("password", "demo1234").commit();
    }

    /** Lets the app's threads and main looper run for the given time. */
    static void run(long ms) throws InterruptedException {
        // Time passes in whole 50 ms steps, rounding up: run(100) is two steps, run(30) is one,
        // run(0) none. Each step sleeps for background threads, then advances the main looper by
        // the same 50 ms.
        for (long left = ms; left > 0; left -= 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits up to 15 s for a shown view whose text is the text. */
    static View await(String text) throws InterruptedException {
        return await(text, false);
    }

    /** With field, only an empty field whose hint is the text counts. */
    private static View await(String text, boolean field) throws InterruptedException {
        // 300 tries of at least 50 ms each give the 15 s limit.
        for (int tries = 0; tries < 300; tries++) {
            List<View> roots = new ArrayList<>();
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            for (String name : windows.getViewRootNames()) roots.add(windows.getRootView(name));
            // Roots are searched from last to first, so a match in a later window wins over one in
            // an earlier window.
            for (int i = roots.size() - 1; i >= 0; i--) {
                View found = find(roots.get(i), text, field);
                if (found != null) return found;
            }
            run(50);
        }
        // On timeout, the error lists every shown non-empty text in all windows, to show what was
        // on screen instead.
        StringBuilder shown = new StringBuilder();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) texts(WindowManagerGlobal.getInstance().getRootView(name), shown);
        throw new AssertionError("nothing on screen shows \"" + text + "\"; it shows:" + shown);
    }

    /**
     * A label often sits inside a clickable row, so the click goes to the nearest clickable
     * ancestor, or to the topmost View if none is clickable.
     */
    static void tap(String text) throws InterruptedException {
        View view = await(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Gives the click's effects two 50 ms steps.
        run(100);
    }

    /**
     * Only empty fields match, so once text is set the same hint no longer finds it; keep the
     * returned view to change it again.
     */
    static EditText field(String hint) throws InterruptedException {
        return (EditText) await(hint, true);
    }

    static void type(String hint, String text) throws InterruptedException {
        field(hint).setText(text);
    }

    private static void texts(View view, StringBuilder shown) {
        if (view == null || !view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) shown.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), shown);
    }

    /**
     * Returns the first match of a depth-first walk, parent before children; a view that is not
     * shown hides its whole subtree. Text must equal the whole label, so "Snow" does not match
     * "The Snow Fox".
     */
    private static View find(View view, String text, boolean field) {
        if (view == null || !view.isShown()) return null;
        if (field ? view instanceof EditText && ((EditText) view).length() == 0 && text.equals(String.valueOf(((EditText) view).getHint()))
                : view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, field);
                if (found != null) return found;
            }
        }
        return null;
    }
}
