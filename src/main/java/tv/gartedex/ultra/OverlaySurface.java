/*
 * Creates a new rounded, diagonal two-colour gradient drawable for overlay panels on each call,
 * with its corner radius converted from dp through Ui.dp.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

public final class OverlaySurface {
    private OverlaySurface() { }

    public static GradientDrawable panel(Context context, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {0xF0080D47, 0xE0091054}
        );
        drawable.setCornerRadius(Ui.dp(context, radiusDp));
        return drawable;
    }
}
