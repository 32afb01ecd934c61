/*
 * Replaces a root layout's content with a loading placeholder on the theme backdrop: a label, a
 * 172-tall hero block and a row of four equal tiles. The label view is returned so the caller can
 * change its text later.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class LoadingSkeleton {
    private LoadingSkeleton() {
    }
    private static int dp(Activity activity, int value) { return Ui.dp(activity, value); }

    private static View block(Activity activity, int color, int radius) {
        View v = new View(activity);
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(activity, radius));
        v.setBackground(d);
        return v;
    }

    public static TextView render(Activity activity, LinearLayout root, String label) {
        // Clears whatever root held, so each call starts from an empty root.
        root.removeAllViews();
        root.setBackground(SkylineTheme.backdrop());
        LinearLayout screen = Ui.vertical(activity);
        screen.setPadding(dp(activity,24), dp(activity,23), dp(activity,24), dp(activity,24));
        root.addView(screen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        TextView title = Ui.text(activity, label, 15, 0xFFBFC5D0, false);
        screen.addView(title);
        LinearLayout.LayoutParams hero = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity,172)); hero.topMargin = dp(activity,16); screen.addView(block(activity,0xFF193B91,8), hero);
        LinearLayout row = Ui.horizontal(activity); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(activity,105)); rp.topMargin = dp(activity,18); screen.addView(row, rp);
        // Zero width with weight 1 splits the row evenly. Only tiles after the first get an 11
        // left gap.
        for (int i=0;i<4;i++){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1); if(i>0)lp.leftMargin=dp(activity,11); row.addView(block(activity,0xFF182D86,7),lp); }
        return title;
    }
}
