/*
 * Holds the shared palette, typefaces and size constants for the Skyline screens, plus helpers
 * that build rounded and gradient backgrounds and apply focus feedback. Colors are ARGB ints. The
 * size constants carry no unit conversion, so callers such as SkylineDiscovery convert values with
 * their dp helper before passing a radius to tile.
 */
package tv.gartedex.ultra;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class SkylineTheme {
    public static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    public static final int BACKGROUND = 0xff101952;
    public static final int PANEL = 0xff193b91;
    public static final int CARD = 0xff182d86;
    public static final int CARD_RAISED = 0xff2851a4;
    public static final int DEEP = 0xff182d86;
    public static final int HEADER = 0xff14243f;
    public static final int SELECTED = 0xff254879;
    public static final int TRACK = 0xff354d8a;
    public static final int FOCUS = 0xff4b829f;
    public static final int ACCENT = 0xfff2f3f8;
    public static final int WHITE = 0xfff6f6fa;
    public static final int MUTED = 0xffbfc5d0;
    public static final int DIM = 0xff9299ad;
    public static final int GUIDE_CELL = 0xff203a81;
    public static final int ACCENT_SOFT = 0xffd6d9ea;
    public static final int FOCUS_EDGE = 0xffb8bfc8;
    public static final int PAGE_PHONE = 20;
    public static final int PAGE_TV = 36;
    public static final int TOOLBAR_HEIGHT = 62;
    public static final int POSTER_HEIGHT = 218;
    public static final int POSTER_WIDTH = 132;
    public static final int POSTER_ART_HEIGHT = 193;
    public static final int CARD_RADIUS = 8;
    public static final int CARD_GAP = 14;
    public static final int BUTTON_HEIGHT = 44;
    public static final int MOTION_MS = 130;

    private SkylineTheme() {
    }

    /**
     * Any running animation is cancelled first so rapid focus changes never leave two scale
     * animations competing; a focused view grows to 101.8% over 130 ms and returns to 1 when
     * unfocused.
     */
    public static void focusMotion(View v, boolean on) {
        v.animate().cancel();
        v.animate().scaleX(on ? 1.018f : 1f).scaleY(on ? 1.018f : 1f).setDuration(MOTION_MS).start();
    }

    public static Typeface font(boolean medium) {
        return medium ? MEDIUM : REGULAR;
    }

    /**
     * Each call returns a new drawable, so callers can change or resize it without affecting other
     * views.
     */
    public static GradientDrawable backdrop() {
        return new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {0xff14243f, BACKGROUND, PANEL});
    }

    public static GradientDrawable chrome() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xb314243f, 0x8014243f});
    }

    /**
     * The radius goes straight to setCornerRadius, so it must already be in pixels.
     */
    public static GradientDrawable tile(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Unfocused views lose their foreground and elevation entirely, so the frame replaces any
     * foreground set elsewhere.
     */
    public static void focusFrame(View v, boolean focused) {
        if (!focused) {
            v.setForeground(null);
            v.setElevation(0f);
            return;
        }
        // Border and elevation scale with density. At density 2 the radius is 16px, the stroke 4px
        // and the elevation 8px; at 0.75 the stroke of 1.5 truncates to 1 and is raised to the 2px
        // minimum.
        float density = v.getResources().getDisplayMetrics().density;
        GradientDrawable border = tile(Color.TRANSPARENT, CARD_RADIUS * density);
        border.setStroke(Math.max(2, (int) (2f * density)), WHITE);
        v.setForeground(border);
        v.setElevation(4f * density);
    }
}
