/*
 * The program's start on this machine: Robolectric is the Android host. It launches MainActivity
 * with the app's real classes and drives it from a script of steps, one per line (a file named by
 * -Dsteps, or the steps themselves separated by ';'):
 *   tap TEXT      click the visible view showing TEXT (an empty field's hint, text or content description);
 *                 a field is only focused, as the remote's DPAD does
 *   hold TEXT     long-press it
 *   type TEXT     type into the focused field
 *   key NAME      press a key: DPAD_UP/DOWN/LEFT/RIGHT/CENTER, ENTER, BACK, ...
 *   wait MS       let the app run for MS milliseconds
 *   print         print the texts on screen, top window last, and the latest toast since the last print
 *   shot FILE     save a screenshot PNG of the top window
 *   restart       recreate the activity (a new start of the app)
 *   crash         let an uncaught exception end a background thread, as a fault in the app would
 *   sh COMMAND    run a shell command in the background, the screen's texts in $SCREEN (a phone, say)
 * An activity the app starts (the player) opens on top and BACK / finish() returns below it;
 * other intents (a browser, the package installer) are printed.
 * -Dqualifiers picks the device (default: a 960x540dp television).
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public final class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LooperMode(LooperMode.Mode.PAUSED)
    public static class Session {
        private ActivityController<MainActivity> controller;
        private final List<ActivityController<? extends Activity>> above = new ArrayList<>();

        @Test
        public void run() throws Exception {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w960dp-h540dp-land-television"));
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            String steps = System.getProperty("steps", "wait 1000;print");
            List<String> lines = Files.isRegularFile(Path.of(steps)) ? Files.readAllLines(Path.of(steps)) : Arrays.asList(steps.split(";"));
            run("wait 300");
            for (String line : lines) if (!line.isBlank() && !line.trim().startsWith("#")) run(line.trim());
            closeAll();
        }

        private void closeAll() {
            while (!above.isEmpty()) above.remove(above.size() - 1).pause().stop().destroy();
            controller.pause().stop().destroy();
        }

        /** The activity on top, the one keys and taps reach. */
        private ActivityController<? extends Activity> current() {
            return above.isEmpty() ? controller : above.get(above.size() - 1);
        }

        /** Opens the activities the app started and closes finished ones, as the system would. */
        @SuppressWarnings("unchecked")
        private void follow() throws Exception {
            for (Intent intent; (intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() == null) { System.out.println("  started " + intent); continue; }
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> below = current();
                below.pause();
                above.add(Robolectric.buildActivity(type, intent).setup());
                below.stop();
                System.out.println("  opened " + type.getSimpleName());
            }
            for (int index = above.size() - 1; index >= 0; index--) {
                if (!above.get(index).get().isFinishing()) continue;
                boolean top = index == above.size() - 1;
                ActivityController<? extends Activity> closed = above.remove(index);
                if (top) closed.pause().stop();
                closed.destroy();
                if (!top) continue;
                ActivityController<? extends Activity> below = current();
                below.restart().resume();
                System.out.println("  back to " + below.get().getClass().getSimpleName());
            }
            ShadowLooper.idleMainLooper();
        }

        private void run(String line) throws Exception {
            System.out.println("> " + line);
            String word = line.split(" ", 2)[0], arg = line.length() > word.length() ? line.substring(word.length() + 1) : "";
            switch (word) {
                case "tap":
                case "hold": {
                    List<View> found = new ArrayList<>();
                    find(top(), arg, true, false, found);
                    find(top(), arg, false, false, found);
                    if (found.isEmpty()) find(top(), arg, false, true, found);
                    View view = null;
                    for (View match : found) {
                        while (match != null && !match.isClickable() && !(match instanceof EditText)) match = match.getParent() instanceof View ? (View) match.getParent() : null;
                        if (match != null) { view = match; break; }
                    }
                    if (view == null) { System.out.println("  nothing to tap shows \"" + arg + "\""); break; }
                    view.requestFocus();
                    if (word.equals("hold")) view.performLongClick();
                    else if (!(view instanceof EditText)) view.performClick();
                    break;
                }
                case "type": {
                    View focused = top().findFocus();
                    if (focused instanceof EditText) ((EditText) focused).getText().insert(((EditText) focused).getSelectionStart() < 0 ? 0 : ((EditText) focused).getSelectionStart(), arg);
                    else System.out.println("  no text field has focus");
                    break;
                }
                case "key": {
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase());
                    View root = top();
                    long now = SystemClock.uptimeMillis();
                    root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
                    root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
                    break;
                }
                case "wait":
                    for (long left = Long.parseLong(arg); left > 0; left -= 50) {
                        Thread.sleep(50);
                        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                    }
                    break;
                case "print":
                    for (View root : roots()) {
                        StringBuilder screen = new StringBuilder();
                        texts(root, screen);
                        System.out.print("  [window]\n" + screen);
                    }
                    if (ShadowToast.getLatestToast() != null) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
                    ShadowToast.reset();
                    break;
                case "shot": {
                    View root = top();
                    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    root.draw(new android.graphics.Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream(arg)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
                    System.out.println("  saved " + arg);
                    break;
                }
                case "sh": {
                    StringBuilder screen = new StringBuilder();
                    for (View root : roots()) texts(root, screen);
                    ProcessBuilder shell = new ProcessBuilder("sh", "-c", arg).inheritIO();
                    shell.environment().put("SCREEN", screen.toString());
                    shell.start();
                    break;
                }
                case "crash": {
                    Thread fault = new Thread(() -> { throw new IllegalStateException("crash step"); });
                    fault.start();
                    fault.join();
                    break;
                }
                case "restart":
                    closeAll();
                    controller = Robolectric.buildActivity(MainActivity.class).setup();
                    break;
                default:
                    System.out.println("  unknown step");
            }
            ShadowLooper.idleMainLooper();
            follow();
        }

        private static List<View> roots() {
            List<View> roots = new ArrayList<>();
            WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
            for (String name : windows.getViewRootNames()) {
                View root = windows.getRootView(name);
                if (root != null && root.isShown()) roots.add(root);
            }
            return roots;
        }

        private static View top() {
            List<View> roots = roots();
            return roots.get(roots.size() - 1);
        }

        /**
         * With fields first, an empty field whose hint is the text wins over a label beside it. A part
         * match (the text only contains the words) is tried when nothing shows them whole.
         */
        private static void find(View view, String text, boolean fields, boolean part, List<View> found) {
            if (!view.isShown()) return;
            String shown = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ') : null;
            if (fields) {
                if (view instanceof EditText && ((EditText) view).length() == 0 && text.equals(String.valueOf(((EditText) view).getHint()))) found.add(view);
            } else if (shown != null && (part ? shown.contains(text) : shown.equals(text))
                    || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) found.add(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), text, fields, part, found);
            }
        }

        private static void texts(View view, StringBuilder screen) {
            if (!view.isShown()) return;
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() != null ? "(" + text.getHint() + ")" : "";
                if (!shown.isEmpty()) screen.append("  ").append(view.isFocused() ? "* " : "").append(shown.replace('\n', ' ')).append('\n');
            } else if (view.isFocused() && view.getContentDescription() != null) {
                screen.append("  * ").append(view.getContentDescription()).append('\n');
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), screen);
            }
        }
    }
}
