/*
 * Builds the bottom navigation bar for a TV screen and appends it to a given vertical layout. The
 * bar holds a brand label, a scrollable dock of tabs and two icon buttons, and a clock. Sizes are
 * scaled from the screen's width and height in dp. Within the dock, a shared SlidingTabs view
 * draws an animated pill behind whichever child has focus, or behind the selected tab once focus
 * leaves the dock. Custom D-pad handling keeps focus inside the dock sideways and upward, and
 * sends DOWN to the nearest control in the highest visible row of the rest of the screen.
 */
package tv.gartedex.ultra;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class TvBottomNavigation {
    private static final int BG = 0xff101952;
    private static final int MUTED = 0xffbfc5d0;
    private static final int ACTIVE = 0xfff2f3f8;
    private static final int WHITE = 0xfff6f6fa;
    private static final int DOCK = 0xff14243f;
    /**
     * KEYS and NAMES are parallel arrays read by the same index. Each key is passed to nav.select,
     * except "account", which calls nav.account instead.
     */
    private static final String[] KEYS = {"recent", "home", "live", "library", "sport", "account"};
    private static final String[] NAMES = {"Recents", "Home", "TV Guide", "My Library", "Sport", "My Account"};

    private TvBottomNavigation() {}

    private static int dp(Activity a, int d) { return Ui.dp(a, d); }
    /**
     * Builds a solid rounded background; the radius r is given in dp and converted to pixels.
     */
    private static GradientDrawable fill(Activity a, int c, int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(a,r));return d;}

    /**
     * Appends the bar as the last child of root, so root should already hold the screen content
     * above it. The "active" key picks the selected tab, and a null or unknown key leaves no tab
     * selected.
     */
    public static void attach(final Activity a, LinearLayout root, final PremiumScreens.Navigation nav, final String active) {
        android.content.res.Configuration cfg = a.getResources().getConfiguration();
        final int w = cfg.screenWidthDp;
        final DisplayMetrics m = a.getResources().getDisplayMetrics();
        // Screen height in dp, taken from the display metrics because the configuration only
        // supplies the width here.
        final int h = Math.round(m.heightPixels / m.density);
        // For example, a 960dp-wide screen gives max(24, 48) = 48dp of side padding.
        final int hp = Math.max(24, w/20);
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(a, hp), 0, dp(a, hp), 0);
        bar.setBackgroundColor(0x00000000);
        bar.setTag("gartedex_tv_navigation");
        bar.setContentDescription("GarteDex main navigation");
        // The bar is 14% of the screen height but never less than 64dp; a 540dp-high screen gives
        // max(64, 75) = 75dp.
        int barHeight = Math.max(64, h * 14 / 100);
        LinearLayout.LayoutParams rootLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, barHeight));
        rootLp.setMargins(0,0,0,dp(a,2));
        root.addView(bar, rootLp);

        TextView brand = new TextView(a);
        brand.setText("GarteDex");
        // The text size follows the width but is clamped to 24..36; at 960dp, 960/38 = 25.
        brand.setTextSize(Math.max(24, Math.min(36, w/38)));
        brand.setTextColor(WHITE);
        brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The brand, the dock and the clock take fixed shares of the width (12%, 52% and 6%).
        // Three weighted spacers (7 and 13 in the bar, 1 inside the dock) split whatever space is
        // left.
        bar.addView(brand, new LinearLayout.LayoutParams(dp(a,w*12/100), ViewGroup.LayoutParams.WRAP_CONTENT));

        bar.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 7));

        HorizontalScrollView dockScroll = new HorizontalScrollView(a);
        dockScroll.setTag("gartedex_navigation_glass");
        dockScroll.setHorizontalScrollBarEnabled(false);
        dockScroll.setFocusable(false);
        dockScroll.setClipToPadding(false);
        dockScroll.setFillViewport(true);
        bar.addView(dockScroll, new LinearLayout.LayoutParams(dp(a,w*52/100), ViewGroup.LayoutParams.MATCH_PARENT));

        SlidingTabs dock = new SlidingTabs(a);
        dock.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        dock.setBaselineAligned(false);
        dock.setPadding(dp(a,5),0,dp(a,5),0);
        dock.setBackground(fill(a,0x66040b13,28));
        // At 540dp of height this gives max(38, 41) = 41dp.
        int dockHeight = Math.max(38, h * 76 / 1000);
        dockScroll.addView(dock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a,dockHeight), Gravity.CENTER));
        // Keeps the first tab so that, after the loop, its LEFT focus can point back to itself.
        final View[] firstHolder = new View[1];
        View last = null;
        for(int i=0;i<KEYS.length;i++){
            final String id=KEYS[i];
            // "library" also counts as selected when the active key is "movie" or "series".
            // Because the keys are distinct, at most one tab matches.
            final boolean selected=id.equals(active) || ("library".equals(id)&&("movie".equals(active)||"series".equals(active)));
            LinearLayout item=new LinearLayout(a);
            item.setGravity(Gravity.CENTER);
            // The first tab (the clock icon) gets 3dp of padding and the second gets 1.8% of the
            // width. The rest get w/180 clamped to 5..8, so at 960dp that is 17dp and then 5dp.
            int p = i==0 ? 3 : i==1 ? w*18/1000 : Math.max(5, Math.min(8, w/180));
            item.setPadding(dp(a,p),0,dp(a,p),0);
            item.setFocusable(true);
            item.setClickable(true);
            // The tab item itself takes focus, never its label or icon, so focus listeners and key
            // listeners attach to one view per tab.
            item.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            item.setId(View.generateViewId());
            item.setSelected(selected);
            item.setContentDescription(NAMES[i] + (selected ? ", selected" : ""));
            item.setTag(selected ? "gartedex_tv_nav_selected" : "gartedex_tv_nav_tab");
            item.setBackgroundColor(0);
            if(selected) dock.selected=item;
            final TextView label=new TextView(a);
            label.setText(NAMES[i]);
            label.setTextSize(Math.max(14, Math.min(18, w/70)));
            label.setTextColor(WHITE);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Index 0 shows a clock glyph instead of a text label.
            if(i==0){
                Glyph clock=new Glyph(a,0); clock.setTint(WHITE);
                item.addView(clock,new LinearLayout.LayoutParams(dp(a,20),dp(a,20)));
            } else item.addView(label);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(a,Math.max(38,dockHeight)));
            lp.rightMargin=dp(a,1);
            dock.addView(item,lp);
            // Gaining focus moves the pill to this tab. On focus loss, the check is posted because
            // the view receiving focus may not hold it yet. If focus has moved to another dock
            // child, that child's own listener has already moved the pill. The pill returns to the
            // selected tab only when focus has left the dock.
            item.setOnFocusChangeListener((v,f)->{
                if(f) dock.slide(item);
                else dock.post(()->{ if(!dock.hasFocus()) dock.slide(dock.selected); });
                // Scrolls the dock's HorizontalScrollView so the focused tab is fully visible,
                // with no scroll animation.
                if(f) item.requestRectangleOnScreen(new Rect(0,0,item.getWidth(),item.getHeight()),true);
            });
            item.setOnClickListener(v-> {
                if("account".equals(id)){
                    nav.account();
                } else {
                    nav.select(id);
                }
            });
            // The focus request is posted until after attach returns, and it is skipped if the
            // activity is closing or if something in root already holds focus, so it does not
            // steal focus.
            if(selected){
                item.post(()->{
                    if(!a.isFinishing() && !a.isDestroyed() && !root.hasFocus()) {
                        item.requestFocus();
                    }
                });
            }
            // Links neighbours explicitly, so LEFT and RIGHT follow the tab order rather than a
            // geometric search.
            if(last!=null){ last.setNextFocusRightId(item.getId()); item.setNextFocusLeftId(last.getId()); }
            if(i==0) firstHolder[0]=item;
            // UP points to the tab itself, which keeps focus from leaving the bar upward.
            item.setNextFocusUpId(item.getId());
            last=item;
        }
        // Places the pill at the selected tab once the first layout has run. slide ignores views
        // with zero width, and onSizeChanged repeats this after any resize.
        dock.post(()->{ if(!dock.hasFocus()) dock.slide(dock.selected); });
        // A weight-1 spacer takes the dock's leftover width, pushing the two icon buttons to its
        // right end.
        dock.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        // Glyph 5 draws a magnifier and glyph 7 draws a toothed wheel. The second button calls the
        // same nav.account action as the account tab.
        FrameLayout[] utils = new FrameLayout[]{utility(a,5,"Search all channels, movies and series",nav::search), utility(a,7,"Settings",nav::account)};
        for(FrameLayout u:utils){
            dock.addView(u, new LinearLayout.LayoutParams(dp(a,35),dp(a,38)));
            // Continues the LEFT/RIGHT chain from the last tab through both buttons.
            if(last!=null){ last.setNextFocusRightId(u.getId()); u.setNextFocusLeftId(last.getId()); }
            // Keeps utility()'s own focus fill and icon tint beside the pill.
            final View.OnFocusChangeListener fill=u.getOnFocusChangeListener();
            u.setOnFocusChangeListener((v,f)->{
                fill.onFocusChange(v,f);
                if(f) dock.slide(u);
                else dock.post(()->{ if(!dock.hasFocus()) dock.slide(dock.selected); });
            });
            u.setNextFocusUpId(u.getId());
            last=u;
        }
        // Keep focus from leaving the dock sideways at either end.
        if(firstHolder[0]!=null) firstHolder[0].setNextFocusLeftId(firstHolder[0].getId());
        if(last!=null) last.setNextFocusRightId(last.getId());

        bar.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 13));
        TextClock clock=new TextClock(a);
        clock.setFormat24Hour("H.mm"); clock.setFormat12Hour("h.mma");
        clock.setTextColor(WHITE); clock.setTextSize(Math.max(14, Math.min(18, w/70))); clock.setShadowLayer(dp(a,2),0,dp(a,1),0xcc000000); clock.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        bar.addView(clock,new LinearLayout.LayoutParams(dp(a,w*6/100),ViewGroup.LayoutParams.MATCH_PARENT));
        // Only focusable dock children get the DOWN handler, which means the tabs and the two
        // buttons; the spacer does not.
        for(int i=0;i<dock.getChildCount();i++){
            final View target = dock.getChildAt(i);
            if(!target.isFocusable()) continue;
            // DPAD down: use the explicit next-focus target if usable, otherwise the topmost visible control nearest horizontally.
            target.setOnKeyListener((v,k,e)->{
                // Keys other than DOWN return false, so LEFT, RIGHT and UP keep their default
                // handling through the next-focus ids.
                if(k!=KeyEvent.KEYCODE_DPAD_DOWN) return false;
                // The ACTION_UP of a DOWN press is also consumed, so no other view sees a stray
                // key-up.
                if(e.getAction()!=KeyEvent.ACTION_DOWN) return true;
                // When no down target is set, getNextFocusDownId returns View.NO_ID, findViewById
                // returns null, and the handler falls through to the geometric search.
                int authoredDown=v.getNextFocusDownId();
                View authored=root.findViewById(authoredDown);
                if(authored!=null && authored.isShown() && authored.isFocusable() && authored.requestFocus(View.FOCUS_DOWN)) return true;
                List<View> candidates=new ArrayList<>(); List<View> row=new ArrayList<>();
                // Gathers every shown, enabled, focusable view in root, skipping the whole bar
                // subtree.
                collectControls(root,bar,candidates);
                // Keeps only the candidates whose visible top equals the smallest top found;
                // visible tops of 300, 120 and 120 leave the two views at 120.
                Rect visible=new Rect(); int bestTop=Integer.MAX_VALUE;
                for(View c:candidates){
                    if(!c.getGlobalVisibleRect(visible)) continue;
                    if(visible.top<bestTop){bestTop=visible.top;row.clear();}
                    if(visible.top==bestTop) row.add(c);
                }
                // The key is consumed even when nothing qualifies, so focus stays in the dock
                // instead of moving by default search.
                if(row.isEmpty()) return true;
                View nearest=nearest(row,v);
                // Links the target's UP back to the pressing control, so UP returns to the same
                // tab.
                nearest.setNextFocusUpId(v.getId());
                nearest.requestFocus(View.FOCUS_DOWN);
                return true;
            });
        }
    }

    /**
     * Depth-first walk of the tree. A hidden or disabled group prunes all of its children, and a
     * focusable group is added as well as being searched.
     */
    private static void collectControls(View current, View dock, List<View> output){
        if(current==dock || !current.isShown() || !current.isEnabled()) return;
        if(current.isFocusable()) output.add(current);
        if(current instanceof ViewGroup){
            ViewGroup group=(ViewGroup)current;
            for(int i=0;i<group.getChildCount();i++) collectControls(group.getChildAt(i),dock,output);
        }
    }

    /**
     * Returns the view whose visible center X is closest to the anchor's. On a tie the earlier
     * view wins, and the list must not be empty.
     */
    private static View nearest(List<View> views, View anchor){
        Rect anchorRect=new Rect(); anchor.getGlobalVisibleRect(anchorRect); int anchorX=anchorRect.centerX();
        View best=views.get(0); int bestDistance=Integer.MAX_VALUE; Rect r=new Rect();
        for(View view:views){
            view.getGlobalVisibleRect(r);
            int distance=Math.abs(r.centerX()-anchorX);
            if(distance<bestDistance){bestDistance=distance;best=view;}
        }
        return best;
    }

    /**
     * Makes a square icon button with a generated id, so it can join the focus chain.
     */
    private static FrameLayout utility(final Activity a, int glyph, String description, final Runnable action){
        FrameLayout b=new FrameLayout(a);
        b.setFocusable(true); b.setClickable(true); b.setId(View.generateViewId());
        b.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        b.setTag("gartedex_tv_nav_tab");
        b.setContentDescription(description);
        final Glyph icon=new Glyph(a,glyph); icon.setTint(WHITE); b.addView(icon,new FrameLayout.LayoutParams(dp(a,22),dp(a,22),Gravity.CENTER));
        // On focus the button gets a white 5dp rounded fill and a dark icon; losing focus restores
        // a clear background and a white icon.
        b.setOnFocusChangeListener((v,f)->{b.setBackground(fill(a,f?WHITE:0,5));icon.setTint(f?DOCK:WHITE);});
        b.setOnClickListener(v->action.run()); return b;
    }

    /**
     * A LinearLayout that paints one rounded highlight. onDraw runs before the children are drawn,
     * so the pill appears behind the tabs.
     */
    private static final class SlidingTabs extends LinearLayout {
        /**
         * The tab chosen by "active"; it may stay null, in which case slide does nothing.
         */
        View selected;
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF pill=new RectF();
        android.animation.ValueAnimator motion;
        /**
         * False until the first slide. That first move snaps the pill into place, and only later
         * moves animate.
         */
        boolean ready;
        SlidingTabs(Activity activity){
            super(activity);
            setWillNotDraw(false);
        }
        @Override protected void onSizeChanged(int w,int h,int oldw,int oldh){
            super.onSizeChanged(w,h,oldw,oldh);
            // Child bounds change after a resize, so the pill is re-placed after layout. It goes
            // to the focused view when that view is a direct child, and to the selected tab
            // otherwise.
            post(()->{View target=findFocus(); if(target==null || target.getParent()!=this) target=selected; slide(target);});
        }
        void slide(View target){
            if(target==null || target.getWidth()==0) return;
            for(int i=0;i<getChildCount();i++) tint(getChildAt(i),getChildAt(i)==target);
            // Cancelling the running animation and starting from the pill's current rectangle lets
            // a quick second press turn the pill in mid-slide without jumping.
            if(motion!=null) motion.cancel();
            final RectF end=new RectF(target.getLeft(),target.getTop(),target.getRight(),target.getBottom());
            if(!ready){pill.set(end);ready=true;invalidate();return;}
            final RectF start=new RectF(pill);
            motion=android.animation.ValueAnimator.ofFloat(0,1);
            motion.setDuration(180);
            motion.setInterpolator(new DecelerateInterpolator());
            // Each edge is interpolated linearly by the eased fraction p. With start.left 0,
            // end.left 100 and p 0.5, the left edge is at 50.
            motion.addUpdateListener(animation->{float p=(Float)animation.getAnimatedValue(); pill.set(start.left+(end.left-start.left)*p,start.top+(end.top-start.top)*p,start.right+(end.right-start.right)*p,start.bottom+(end.bottom-start.bottom)*p); invalidate();});
            motion.start();
        }
        private void tint(View view,boolean selected){
            if(view instanceof TextView) ((TextView)view).setTextColor(WHITE);
            if(view instanceof Glyph) ((Glyph)view).setTint(WHITE);
            if(view instanceof ViewGroup) for(int i=0;i<((ViewGroup)view).getChildCount();i++) tint(((ViewGroup)view).getChildAt(i),selected);
        }
        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            if(!ready) return;
            // A radius of half the height gives fully round ends.
            float radius=pill.height()/2f;
            paint.setStyle(Paint.Style.FILL); paint.setColor(0x886d777d); canvas.drawRoundRect(pill,radius,radius,paint);
            // The outline is 2dp wide, converted to pixels through the display density.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(getResources().getDisplayMetrics().density*2f); paint.setColor(0xbbe8efed); canvas.drawRoundRect(pill,radius,radius,paint);
        }
        /**
         * Stops any running slide so its listener no longer invalidates a detached view.
         */
        @Override protected void onDetachedFromWindow(){ if(motion!=null) motion.cancel(); super.onDetachedFromWindow(); }
    }

    /**
     * Draws line icons on a 24-unit grid, picked by index and stroked in the tint color. This file
     * uses indices 0, 5 and 7.
     */
    private static final class Glyph extends View {
        private final int index; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); private int tint=MUTED;
        Glyph(Activity a,int index){super(a);this.index=index;setFocusable(false);} void setTint(int c){tint=c;invalidate();}
        private void line(Canvas c,float a,float b,float x,float y){c.drawLine(a,b,x,y,paint);}
        /**
         * Scaling by the view size over 24 lets the coordinates below stay in grid units at any
         * size. The stroke width is also scaled, so 1.8 is in grid units.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c); c.save(); c.scale(getWidth()/24f,getHeight()/24f); paint.setColor(tint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            // Index 7 traces 32 points at steps of pi/16. The radius is 7.3 when i%4 is 0 or 3 and
            // 9.5 otherwise, which gives 8 teeth. The shape is filled, and a dock-colored circle
            // of radius 3.3 is drawn over its center.
            if(index==0){c.drawArc(4,4,20,20,-90,290,false,paint);line(c,12,7,12,12);line(c,12,12,16,14);} else if(index==1){Path p=new Path();p.moveTo(3,11);p.lineTo(12,4);p.lineTo(21,11);p.moveTo(5,10);p.lineTo(5,20);p.lineTo(19,20);p.lineTo(19,10);p.moveTo(10,20);p.lineTo(10,14);p.lineTo(14,14);p.lineTo(14,20);c.drawPath(p,paint);}
            else if(index==2){c.drawRoundRect(3,6,21,19,2.2f,2.2f,paint);line(c,9,3,12,6);line(c,15,3,12,6);line(c,9,21,15,21);}
            else if(index==3){c.drawRoundRect(3,8,21,20,2,2,paint);line(c,3,12,21,12);line(c,6,8,9,12);line(c,12,8,15,12);line(c,18,8,21,12);line(c,4,4,20,4);}
            else if(index==4){c.drawRoundRect(4,3.5f,20,20.5f,2,2,paint);line(c,9,4,9,20);line(c,15,4,15,20);line(c,4,9,20,9);line(c,4,15,20,15);}
            else if(index==5){c.drawCircle(10.5f,10.5f,6.5f,paint);line(c,15.5f,15.5f,21,21);} else if(index==6){c.drawCircle(12,7.5f,4,paint);c.drawArc(4,13,20,27,180,180,false,paint);} else {Path p=new Path();for(int i=0;i<32;i++){double a=i*Math.PI/16;float r=(i%4==0||i%4==3)?7.3f:9.5f;float x=12+(float)Math.cos(a)*r,y=12+(float)Math.sin(a)*r;if(i==0)p.moveTo(x,y);else p.lineTo(x,y);}p.close();paint.setStyle(Paint.Style.FILL);c.drawPath(p,paint);paint.setColor(DOCK);c.drawCircle(12,12,3.3f,paint);} 
            // Undoes the grid scaling so the canvas is left as it was given.
            c.restore(); }
    }
}
