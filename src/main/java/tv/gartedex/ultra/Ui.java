/*
 * Shared view helpers for the screens: dp conversion, text views, linear layouts, rounded
 * backgrounds and focusable buttons. Sizes of text are in sp, everything else in dp.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    private Ui() {
    }

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context context, String label, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(SkylineTheme.font(bold));
        return view;
    }

    static LinearLayout vertical(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout horizontal(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /** Same padding on the left and right, and on the top and bottom, in dp. */
    static void pad(View view, Context context, int horizontal, int vertical) {
        view.setPadding(dp(context, horizontal), dp(context, vertical), dp(context, horizontal), dp(context, vertical));
    }

    /** A fresh rounded fill for each caller; the radius is in dp. */
    static GradientDrawable shape(int color, int radius, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    /**
     * A focusable, clickable label. Primary buttons are light with dark text, secondary ones dark
     * with light text; either turns white with dark text while it has the remote's focus.
     */
    static TextView button(Context context, String label, boolean primary) {
        TextView button = text(context, label, 15, primary ? 0xFF14243F : 0xFFF6F6FA, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 41));
        pad(button, context, 18, 9);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(shape(primary ? 0xFFF2F3F8 : 0xFF182D86, 8, context));
        button.setOnFocusChangeListener((view, focused) -> {
            button.setBackground(shape(focused ? 0xFFFFFFFF : primary ? 0xFFF2F3F8 : 0xFF182D86, 8, context));
            button.setTextColor(focused || primary ? 0xFF14243F : 0xFFF6F6FA);
        });
        return button;
    }
}
