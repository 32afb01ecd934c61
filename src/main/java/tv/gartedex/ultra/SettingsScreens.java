/*
 * Rebuilds a Settings screen inside a caller-supplied LinearLayout: a header with a Back control,
 * then a scrolling column of section headings, action rows and preference switch rows, ending with
 * a version line. Every interactive view is wired through activate, for click and confirm-key
 * handling, and through focusStyle, for its focus look. Switch rows read and write booleans in one
 * preferences file. Once the views exist, render links the Back control and each focusable row
 * into a single up/down focus chain. When MobileScreens.enabled is false, it also focuses the
 * first row.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Builds the Settings screen for phones and televisions. */
public final class SettingsScreens {
    /**
     * Colours are packed ARGB ints with opaque alpha; SURFACE is the resting row background that
     * focusStyle restores when a row loses focus.
     */
    private static final int BG = 0xFF101952, SURFACE = 0xFF193B91, WHITE = 0xFFF6F6FA,
            MUTED = 0xFFBFC5D0, ACCENT = 0xFFF2F3F8;

    private SettingsScreens() { }

    /**
     * All sizes in this class pass through this helper, so changing it changes every padding,
     * margin and height built here.
     */
    private static int dp(Activity a, int v) { return Ui.dp(a, v); }

    private static LinearLayout col(Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * The medium flag only selects which SkylineTheme font is applied; titles pass true and
     * secondary lines pass false.
     */
    private static TextView text(Activity a, String s, int sp, int color, boolean medium) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setTypeface(SkylineTheme.font(medium));
        return t;
    }

    private static GradientDrawable bg(Activity a, int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(a, radius));
        return d;
    }

    /**
     * Headings are plain text and not focusable, so the focus chain built at the end of render
     * skips them.
     */
    private static void section(Activity a, LinearLayout parent, String title) {
        TextView t = text(a, title, 12, ACCENT, true);
        t.setLetterSpacing(0.09f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 34));
        p.topMargin = dp(a, 15);
        parent.addView(t, p);
    }

    /**
     * Focusable but not focusable in touch mode, so a tap clicks at once instead of first taking
     * focus, while the D-pad can still land on the view.
     */
    private static void activate(View v, Runnable action) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(false);
        v.setClickable(true);
        v.setOnClickListener(x -> action.run());
        v.setOnKeyListener((x, code, event) -> {
            // Keys other than the three confirm keys return false, so arrow keys still move focus;
            // the confirm keys are consumed on both down and up, so only the explicit performClick
            // below fires.
            if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER
                    && code != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            // The click fires on release only; a press whose key event is canceled, for example by
            // a long-press interruption, is swallowed without running the action.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) x.performClick();
            return true;
        });
    }

    /**
     * Installing this replaces any earlier focus listener; each change builds a fresh drawable,
     * with the highlight colour when focused and SURFACE otherwise.
     */
    private static void focusStyle(Activity a, View v) {
        v.setOnFocusChangeListener((x, focused) -> {
            SkylineTheme.focusFrame(v, focused);
            v.setBackground(bg(a, focused ? 0xFF4B829F : SURFACE, 8));
        });
    }

    private static void row(Activity a, LinearLayout parent, String title, String subtitle,
            Runnable action) {
        LinearLayout r = col(a);
        r.setPadding(dp(a, 15), dp(a, 9), dp(a, 12), dp(a, 9));
        r.setBackground(bg(a, SURFACE, 8));
        focusStyle(a, r);
        activate(r, action);
        // A null subtitle gives just the title, such as "Updates"; otherwise the two are joined,
        // as in "Updates. Check for the latest GarteDex update".
        r.setContentDescription(title + (subtitle == null ? "" : ". " + subtitle));
        r.addView(text(a, title, 15, WHITE, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = text(a, subtitle, 12, MUTED, false);
            s.setMaxLines(2);
            r.addView(s);
        }
        r.setMinimumHeight(dp(a, 66));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(a, 7);
        parent.addView(r, p);
    }

    private static void switchRow(Activity a, LinearLayout parent, String title, String subtitle,
            SharedPreferences prefs, String key, boolean fallback) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(a, 15), dp(a, 8), dp(a, 12), dp(a, 8));
        row.setBackground(bg(a, SURFACE, 8));
        LinearLayout labels = col(a);
        labels.addView(text(a, title, 15, WHITE, true));
        TextView sub = text(a, subtitle, 12, MUTED, false);
        sub.setMaxLines(2);
        labels.addView(sub);
        // Zero width with weight 1 lets the labels take all space the switch does not use, keeping
        // the switch at the right edge.
        row.addView(labels, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Switch toggle = new Switch(a);
        // The initial state is set before the listener is attached, so loading the stored value
        // does not write it back.
        toggle.setChecked(prefs.getBoolean(key, fallback));
        // Every change, including one from the row's activation, is persisted with apply, which
        // writes asynchronously, and refreshes the spoken description.
        toggle.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean(key, checked).apply();
            row.setContentDescription(title + ", " + (checked ? "On" : "Off")
                    + ". " + subtitle);
        });
        /* The whole row is the single D-pad stop. TalkBack also activates
         * this view; the switch remains visible but is not duplicated.  */
        toggle.setFocusable(false);
        toggle.setFocusableInTouchMode(false);
        toggle.setClickable(false);
        toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(toggle);
        focusStyle(a, row);
        // Activating the row flips the switch, which in turn fires the listener above to save the
        // new value.
        activate(row, () -> toggle.setChecked(!toggle.isChecked()));
        // Set here because the listener only runs on later changes; with the switch on, this reads
        // "Compact channel list, On. Show more channels…".
        row.setContentDescription(title + ", " + (toggle.isChecked() ? "On" : "Off")
                + ". " + subtitle);
        row.setMinimumHeight(dp(a, 75));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(a, 7);
        parent.addView(row, p);
    }

    /** Renders the Settings screen into {@code root} without the movie refresh row. */
    public static void render(Activity a, LinearLayout root, int channels, int vod,
                               int series, String playlistName, Runnable back, Runnable refresh,
                               Runnable guide, Runnable sources, Runnable artwork, Runnable clearRecents,
                               Runnable clearFavorites, Runnable updates, Runnable setup) {
        // Passing null for refreshVod leaves out the movie refresh row.
        render(a, root, channels, vod, series, playlistName, back, refresh, guide,
                sources, artwork, clearRecents, clearFavorites, updates, null, setup);
    }

    /** Renders the Settings screen into {@code root}; the movie refresh row
     *  appears only when {@code refreshVod} is not null. */
    public static void render(Activity a, LinearLayout root, int channels, int vod,
                               int series, String playlistName, Runnable back, Runnable refresh,
                               Runnable guide, Runnable sources, Runnable artwork, Runnable clearRecents,
                               Runnable clearFavorites, Runnable updates, Runnable refreshVod,
                               Runnable setup) {
        // Clearing first lets render run again on the same root and rebuild the screen from
        // scratch.
        root.removeAllViews();
        root.setBackground(SkylineTheme.backdrop());
        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The same side padding is reused for the header and the content column so their edges
        // line up.
        int side = MobileScreens.enabled(a) ? 20 : 36;
        header.setPadding(dp(a, side), dp(a, 8), dp(a, side), dp(a, 8));
        header.setBackground(SkylineTheme.chrome());
        TextView backButton = text(a, "‹  Back", 14, WHITE, true);
        activate(backButton, back);
        backButton.setContentDescription("Back to GarteDex");
        focusStyle(a, backButton);
        header.addView(backButton, new LinearLayout.LayoutParams(dp(a, 157), dp(a, 44)));
        // This weighted, empty spacer pushes the app title to the far end of the header.
        header.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1f));
        header.addView(text(a, "GarteDex Ultra", 13, WHITE, true));
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 62)));

        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        /* Focus goes to the rows inside rather than to the scroll view itself. */
        scroll.setFocusable(false);
        scroll.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Height 0 with weight 1 lets the scroll view fill whatever height the 62 dp header
        // leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout content = col(a);
        content.setPadding(dp(a, side), dp(a, 17), dp(a, side), dp(a, 28));
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLp.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(content, contentLp);
        content.addView(text(a, "Account & settings", 28, WHITE, true));
        TextView sub = text(a, "Manage your viewing experience and connected service.", 13, MUTED, false);
        sub.setPadding(0, dp(a, 5), 0, dp(a, 8));
        content.addView(sub);
        // Both switch rows store their keys in this one private preferences file.
        SharedPreferences uiPrefs = a.getSharedPreferences("gartedex_display", Activity.MODE_PRIVATE);
        section(a, content, "Viewing preferences");
        switchRow(a, content, "Provider channel logos",
                "Show channel artwork from your service. Missing artwork uses a channel-name badge.",
                uiPrefs, "provider_logos", true);
        switchRow(a, content, "Compact channel list",
                "Show more channels with smaller rows on your phone.",
                uiPrefs, "compact_channels", true);
        section(a, content, "Your service");
        if (refreshVod != null) row(a, content, "Refresh Movies & Series",
                "Reload the connected provider’s on-demand catalogue", refreshVod);
        row(a, content, "Manage channels",
                "Find channels, hide unwanted entries or restore hidden channels", sources);
        row(a, content, "Refresh channels and library",
                "Reload media from your configured service", refresh);
        row(a, content, "Refresh programme guide",
                "Discard cached EPG information so it reloads next time", guide);
        // With playlistName "Home" and counts 1200, 300 and 40, the subtitle reads "Home  ·  1200
        // channels  ·  300 films  ·  40 series"; the dialog shows the same values on separate
        // lines.
        row(a, content, "Connected service", playlistName + "  ·  " + channels
                + " channels  ·  " + vod + " films  ·  " + series + " series", () ->
                new AlertDialog.Builder(a).setTitle("Connected service")
                        .setMessage(playlistName + "\n" + channels + " channels\n"
                                + vod + " films\n" + series + " series")
                        .setPositiveButton("OK", null).show());
        section(a, content, "Storage");
        row(a, content, "Clear artwork cache", "Free cached thumbnails and download fresh artwork", artwork);
        row(a, content, "Clear Continue Watching", "Reset locally saved playback positions", clearRecents);
        row(a, content, "Clear favourites", "Remove this device's saved favourite channels", clearFavorites);
        section(a, content, "Application");
        row(a, content, "Updates", "Check for the latest GarteDex update", updates);
        row(a, content, "Open source audio notices",
                "Decoder licenses, matching source and rebuild instructions", () -> {
            // The asset is read fully into memory in 8 KB chunks and decoded as UTF-8;
            // try-with-resources closes the stream, and any IOException shows a short message
            // dialog instead.
            try (InputStream input = a.getAssets().open("audio-decoder-notices.txt")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = input.read(chunk)) != -1) output.write(chunk, 0, n);
                // Selectable text lets the user copy notice passages, and the scroll view wrapper
                // keeps long text readable inside the dialog.
                TextView notice = text(a, new String(output.toByteArray(),
                        StandardCharsets.UTF_8), 12, MUTED, false);
                notice.setPadding(dp(a, 18), dp(a, 12), dp(a, 18), dp(a, 12));
                notice.setTextIsSelectable(true);
                ScrollView noticeScroll = new ScrollView(a);
                noticeScroll.addView(notice);
                new AlertDialog.Builder(a).setTitle("Audio decoder notices")
                        .setView(noticeScroll).setPositiveButton("Close", null).show();
            } catch (IOException ex) {
                new AlertDialog.Builder(a).setMessage("Audio notices could not be opened.")
                        .setPositiveButton("Close", null).show();
            }
        });
        row(a, content, "Change connection", "Disconnect and choose another connection method", setup);
        String version = "GarteDex Ultra";
        // Any failure leaves the plain app name; on API 28 and later the long version code is
        // read, on older versions the int field.
        try {
            PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
            version = "GarteDex Ultra  ·  " + pi.versionName + "  ·  build "
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception ignored) { }
        TextView build = text(a, version, 12, MUTED, false);
        build.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 55));
        bp.topMargin = dp(a, 15);
        content.addView(build, bp);

        /* D-pad navigation must cross rows rather than drifting away or
         * jumping over the last actions. */
        ArrayList<View> focusable = new ArrayList<>();
        // Index 0 is the Back control; after it come the direct children of content in screen
        // order that report focusable, which are the rows and switch rows.
        focusable.add(backButton);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.isFocusable()) focusable.add(child);
        }
        // Next-focus links refer to view ids, so each chained view gets a generated id, fresh on
        // every render.
        for (int i = 0; i < focusable.size(); i++) focusable.get(i).setId(View.generateViewId());
        for (int i = 0; i < focusable.size(); i++) {
            View v = focusable.get(i);
            // The first view gets no up link and the last no down link, so at those ends the
            // framework's own focus search applies.
            if (i > 0) v.setNextFocusUpId(focusable.get(i - 1).getId());
            if (i + 1 < focusable.size()) v.setNextFocusDownId(focusable.get(i + 1).getId());
        }
        // Index 1 is the first row under the header; the request is posted so it runs after the
        // new views are laid out, and on mobile no view takes focus.
        if (!MobileScreens.enabled(a) && focusable.size() > 1) {
            focusable.get(1).post(() -> {
                /* Skip the request if the view is no longer attached. */
                if (focusable.get(1).isAttachedToWindow()) focusable.get(1).requestFocus();
            });
        }
    }
}
