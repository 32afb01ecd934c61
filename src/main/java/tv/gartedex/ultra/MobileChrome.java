/*
 * Builds a mobile top bar and a bottom tab bar into a vertical root layout, sending taps to a
 * PremiumScreens.Navigation. header and navigation each append to root, so the order of calls sets
 * where each bar appears. Tab icons are drawn by Icon as strokes on a 24-unit grid scaled to the
 * view.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

public final class MobileChrome {
    private static final int BASE = 0xFF14243F;
    private static final int WHITE = 0xFFF6F6FA;
    private static final int DIM = 0xFFBFC5D0;
    private static final int ACCENT = 0xFFF2F3F8;
    private MobileChrome() {
    }

    private static int dp(Activity activity, int value) { return Ui.dp(activity, value); }

    /**
     * Bold text uses the sans-serif-medium family rather than a bold style.
     */
    private static TextView text(Activity activity, String value, int sp, int color, boolean bold) {
        TextView v = new TextView(activity); v.setText(value); v.setTextSize(sp); v.setTextColor(color); v.setGravity(Gravity.CENTER_VERTICAL); if (bold) v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return v;
    }

    public static void header(Activity activity, LinearLayout root, PremiumScreens.Navigation nav) {
        LinearLayout h = new LinearLayout(activity); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL); h.setBackground(SkylineTheme.chrome()); h.setPadding(dp(activity,18), dp(activity,6), dp(activity,15), dp(activity,6)); root.addView(h,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(activity,59)));
        LinearLayout wordmark = new LinearLayout(activity);
        wordmark.setOrientation(LinearLayout.VERTICAL);
        wordmark.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(activity, "GarteDex", 23, WHITE, true);
        title.setLetterSpacing(-.025f);
        wordmark.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 27)));
        TextView signature = text(activity, "U L T R A", 9, ACCENT, true);
        signature.setLetterSpacing(.14f);
        wordmark.addView(signature, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 17)));
        // With weight 1 and zero width, the wordmark takes all the width left by the fixed 94
        // clock, 35 search and 64 account views, which pushes those three to the right.
        h.addView(wordmark, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
        LinearLayout clock = new LinearLayout(activity);
        clock.setOrientation(LinearLayout.VERTICAL);
        clock.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        TextClock time = new TextClock(activity);
        // Both formats are identical, so the time shows in 24-hour form whatever the device's
        // 12/24 setting.
        time.setFormat24Hour("HH:mm");
        time.setFormat12Hour("HH:mm");
        time.setTextSize(16);
        time.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        time.setTextColor(WHITE);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        clock.addView(time);
        TextClock date = new TextClock(activity);
        // Shows a short weekday, the day number and a short month, with the same pattern in both
        // modes.
        date.setFormat24Hour("EEE d MMM");
        date.setFormat12Hour("EEE d MMM");
        date.setTextSize(10);
        date.setTextColor(DIM);
        date.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        clock.addView(date);
        h.addView(clock, new LinearLayout.LayoutParams(dp(activity,94),LinearLayout.LayoutParams.MATCH_PARENT));
        // Search and account are made focusable as well as clickable, so key navigation can reach
        // them, not only touch.
        TextView search = text(activity, "\u2315", 25, WHITE, false); search.setGravity(Gravity.CENTER); search.setContentDescription("Search all channels, movies and series"); search.setFocusable(true); search.setClickable(true); h.addView(search,new LinearLayout.LayoutParams(dp(activity,35),dp(activity,40))); search.setOnClickListener(v->nav.search());
        TextView avatar = text(activity, "Account", 12, WHITE, false); avatar.setGravity(Gravity.CENTER); avatar.setFocusable(true); avatar.setClickable(true); avatar.setContentDescription("Account and settings"); GradientDrawable bb=new GradientDrawable(); bb.setColor(0xFF182D86); bb.setCornerRadius(dp(activity,8)); avatar.setBackground(bb); LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(dp(activity,64),dp(activity,35)); ap.leftMargin=dp(activity,13); h.addView(avatar,ap); avatar.setOnClickListener(v->nav.account());
    }

    /**
     * current must equal one of the tab ids for that tab to show as active. Any other value leaves
     * all four inactive.
     */
    public static void navigation(Activity activity, LinearLayout root, String current, PremiumScreens.Navigation nav) {
        LinearLayout bar = new LinearLayout(activity); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(BASE); bar.setPadding(dp(activity,9),0,dp(activity,9),0); root.addView(bar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(activity,65)));
        // ids and labels are parallel arrays, and the same index picks the Icon kind drawn for
        // each tab.
        String[] ids={"home","live","movie","series"}; String[] labels={"Home","Live TV","Movies","Series"};
        // Each tab stacks a 32 x 2 marker, the icon and the label. Inactive tabs keep a
        // transparent marker so all tabs line up. id is a per-iteration local, so each click
        // handler selects its own tab.
        for(int i=0;i<4;i++){ String id=ids[i]; boolean active=current.equals(id); LinearLayout tab=new LinearLayout(activity); tab.setOrientation(LinearLayout.VERTICAL); tab.setGravity(Gravity.CENTER); tab.setFocusable(true); tab.setClickable(true); tab.setContentDescription(labels[i]); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1); lp.leftMargin=dp(activity,2); lp.rightMargin=dp(activity,2); bar.addView(tab,lp); View focus=new View(activity); focus.setBackgroundColor(active?ACCENT:Color.TRANSPARENT); LinearLayout.LayoutParams flp=new LinearLayout.LayoutParams(dp(activity,32),dp(activity,2)); flp.bottomMargin=dp(activity,6); tab.addView(focus,flp); tab.addView(new Icon(activity,i,active?WHITE:DIM),new LinearLayout.LayoutParams(dp(activity,23),dp(activity,23))); TextView label=text(activity, labels[i], 11, active?WHITE:DIM, active); label.setGravity(Gravity.CENTER); LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(activity,23)); llp.topMargin=dp(activity,2); tab.addView(label,llp); tab.setOnClickListener(v->nav.select(id)); }
    }

    /**
     * Draws one of four outline icons. Kinds 0, 1 and 2 have their own shapes, and any other kind
     * falls through to the last one.
     */
    private static final class Icon extends View {
        private final int kind, color; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        Icon(Context c, int k, int color){super(c); kind=k; this.color=color; setLayerType(View.LAYER_TYPE_SOFTWARE,null);} 
        /**
         * Coordinates are on a 24 x 24 grid scaled to the view. For example, a 46 px view scales
         * by 46 / 24 ≈ 1.92, which also widens the 1.65 stroke, and restore undoes the scale. Kind
         * 0 is a roof over a box with two door lines. Kind 1 is a rounded screen with a stand and
         * a V of lines on top. Kind 2 is a box with a slanted-stripe band under a separate top
         * line. The rest get a square cut by two vertical lines and one horizontal line.
         */
        @Override protected void onDraw(Canvas canvas){ super.onDraw(canvas); float sx=getWidth()/24f, sy=getHeight()/24f; canvas.save(); canvas.scale(sx,sy); paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.65f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); if(kind==0){ Path p=new Path(); p.moveTo(3,11); p.lineTo(12,3.5f); p.lineTo(21,11); canvas.drawPath(p,paint); canvas.drawRoundRect(new RectF(5.2f,10,18.8f,21),1.5f,1.5f,paint); canvas.drawLine(10,21,10,15,paint); canvas.drawLine(14,15,14,21,paint);} else if(kind==1){ canvas.drawRoundRect(new RectF(3,6,21,18),2,2,paint); canvas.drawLine(9,21,15,21,paint); canvas.drawLine(12,18,12,21,paint); canvas.drawLine(9,3,12,6,paint); canvas.drawLine(15,3,12,6,paint);} else if(kind==2){ canvas.drawRoundRect(new RectF(3,7,21,20),1.5f,1.5f,paint); canvas.drawLine(3,11,21,11,paint); canvas.drawLine(6,7,9,11,paint); canvas.drawLine(12,7,15,11,paint); canvas.drawLine(18,7,21,11,paint); canvas.drawLine(4,4,20,4,paint);} else { canvas.drawRoundRect(new RectF(4,4,20,20),2,2,paint); canvas.drawLine(9,4,9,20,paint); canvas.drawLine(15,4,15,20,paint); canvas.drawLine(4,9,20,9,paint);} canvas.restore(); }
    }
}
