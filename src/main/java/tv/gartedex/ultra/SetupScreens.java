/*
 * Builds the first-run connection-method screen and the sign-in host screen by clearing a
 * caller-supplied root LinearLayout and filling it with views made in code. render and formHost
 * each choose between two layouts: a ten-foot variant when television() matches, otherwise a phone
 * or wider layout sized by phone(). Both variants share the helpers for the top bar, the scrolling
 * page and text labels, and they hand user choices back through the Runnables the caller passes
 * in. formHost returns an empty column for the caller to fill with fields; SignInForm prepares the
 * window before any layout and watches the viewport around that column afterwards.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * First-run and login presentation: onboarding and sign-in screens.
 */
public final class SetupScreens {
    /**
     * Opaque ARGB colours shared by every screen in this class; ACCENT tints accent text and the
     * unfocused method glyphs.
     */
    private static final int BG = 0xFF101952, SURFACE = 0xFF182D86, LINE = 0xFF354D8A;
    private static final int WHITE = 0xFFF6F6FA, MUTED = 0xFFBFC5D0, ACCENT = 0xFFF2F3F8;

    private SetupScreens() { }

    private static int dp(Activity a, int v) { return Ui.dp(a, v); }

    /**
     * True only when the smallest width is under 600dp and the UI mode is not television; for
     * example, a 411dp handset gives true and a tablet whose smallestScreenWidthDp is 800 gives
     * false.
     */
    private static boolean phone(Activity context) {
        Configuration config = context.getResources().getConfiguration();
        return config.smallestScreenWidthDp < 600
                && (config.uiMode & Configuration.UI_MODE_TYPE_MASK)
                != Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * True for the television UI mode, or for any landscape configuration at least 700dp wide. A
     * landscape tablet at 1280dp or a phone turned sideways at 780dp therefore also takes the
     * ten-foot layouts, because render and formHost check this before phone().
     */
    private static boolean television(Activity context) {
        Configuration config = context.getResources().getConfiguration();
        return (config.uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION
                || (config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && config.screenWidthDp >= 700);
    }

    private static LinearLayout col(Activity a) {
        LinearLayout v = new LinearLayout(a);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    /**
     * Relies on LinearLayout's default horizontal orientation; only the vertical centring is set.
     */
    private static LinearLayout row(Activity a) {
        LinearLayout v = new LinearLayout(a);
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    /**
     * The int size goes to setTextSize, so it is read as sp; the typeface comes from SkylineTheme
     * for the bold or regular weight.
     */
    private static TextView label(Activity a, String text, int sp, int color, boolean bold) {
        TextView v = new TextView(a);
        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setTypeface(SkylineTheme.font(bold));
        return v;
    }

    /**
     * Returns a new drawable on each call, so a view can swap its background on focus without
     * sharing state with other views. The fill colour is drawn with a fixed 8dp corner radius.
     */
    private static GradientDrawable background(Activity a, int fill, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(a, 8));
        return d;
    }

    private static GradientDrawable loginBackdrop() { return SkylineTheme.backdrop(); }

    /**
     * Inserts an empty view 1px wide with the given height in dp as a vertical gap.
     */
    private static void space(Activity a, LinearLayout parent, int height) {
        parent.addView(new View(a), new LinearLayout.LayoutParams(1, dp(a, height)));
    }

    /**
     * Builds a fixed-height bar with the brand column weighted to 1, so it takes all spare width
     * and pushes the step label to the right edge, then adds a 1dp rule under the bar. Phones get
     * 20dp side padding and a 58dp bar; other screens get 36dp and 62dp.
     */
    private static void topBar(Activity a, LinearLayout parent, String step, boolean phone) {
        LinearLayout bar = row(a);
        bar.setPadding(dp(a, phone ? 20 : 36), 0, dp(a, phone ? 20 : 36), 0);
        bar.setBackground(SkylineTheme.chrome());
        parent.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, phone ? 58 : 62)));
        LinearLayout brand = col(a); brand.setGravity(Gravity.CENTER_VERTICAL);
        TextView logo = label(a, "GarteDex", phone ? 23 : 24, WHITE, true); logo.setLetterSpacing(-.025f); brand.addView(logo);
        TextView ultra = label(a, "U L T R A", 9, ACCENT, true); ultra.setLetterSpacing(.075f); brand.addView(ultra);
        bar.addView(brand, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        TextView progress = label(a, step, phone ? 10 : 12, MUTED, true);
        progress.setLetterSpacing(.08f); progress.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        bar.addView(progress);
        View rule = new View(a); rule.setBackgroundColor(0xFF171222);
        parent.addView(rule, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 1)));
    }

    /**
     * Adds a ScrollView with zero height and weight 1, so it fills whatever the top bar leaves,
     * then a centred wrapper column and the content column it returns. On wider screens the
     * content width clamps screenWidthDp minus 160 into 320 to 620: a 960dp screen gives 620, a
     * 600dp screen gives 440 and a 400dp screen gives 320.
     */
    private static LinearLayout page(Activity a, LinearLayout parent, boolean phone) {
        ScrollView scroll = new ScrollView(a); scroll.setVerticalScrollBarEnabled(false); scroll.setFillViewport(false);
        parent.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout wrap = col(a); wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.setPadding(dp(a, phone ? 19 : 40), dp(a, phone ? 35 : 22), dp(a, phone ? 19 : 40), dp(a, 28));
        scroll.addView(wrap, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout content = col(a);
        if (phone) wrap.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        else {
            int available = a.getResources().getConfiguration().screenWidthDp;
            wrap.addView(content, new LinearLayout.LayoutParams(dp(a, Math.min(620, Math.max(320, available - 160))), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return content;
    }

    /**
     * The television check runs first and returns, so the rest of this method only builds the
     * phone and wider-screen layout. The three cards always appear in the order member, Xtream,
     * playlist, and each one runs its own Runnable when clicked.
     */
    public static void render(Activity activity, LinearLayout root, Runnable member, Runnable xtream, Runnable playlist) {
        if (television(activity)) { televisionSetup(activity, root, member, xtream, playlist); return; }
        root.removeAllViews(); root.setBackground(loginBackdrop());
        boolean phone = phone(activity); topBar(activity, root, "01 / 02   CONNECT", phone);
        LinearLayout content = page(activity, root, phone);

        TextView eyebrow = label(activity, "GET STARTED", 11, ACCENT, true); eyebrow.setLetterSpacing(.15f); content.addView(eyebrow);
        space(activity, content, 9);
        TextView title = label(activity, "Welcome to GarteDex", phone ? 29 : 35, WHITE, true); title.setMaxLines(2); content.addView(title);
        space(activity, content, 8);
        TextView hint = label(activity, "Choose how you'd like to connect your TV service.", phone ? 14 : 16, MUTED, false); hint.setMaxLines(2); content.addView(hint);
        space(activity, content, phone ? 26 : 22);
        TextView method = label(activity, "CONNECTION METHOD", 11, WHITE, true); method.setLetterSpacing(.08f); content.addView(method);
        space(activity, content, 12);
        MethodCard memberCard = new MethodCard(activity, 0, "GarteDex member", "Sign in with your membership", member, phone);
        MethodCard xtreamCard = new MethodCard(activity, 1, "Xtream Codes API", "Server, username and password", xtream, phone);
        MethodCard playlistCard = new MethodCard(activity, 2, "M3U playlist", "Connect using a playlist URL", playlist, phone);
        for (MethodCard card : new MethodCard[] { memberCard, xtreamCard, playlistCard }) {
            // Each card gets its own LayoutParams because the margin is set on the object that is
            // added.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, phone ? 82 : 73)); lp.bottomMargin = dp(activity, phone ? 11 : 9);
            content.addView(card, lp);
        }
        space(activity, content, phone ? 17 : 16); View rule = new View(activity); rule.setBackgroundColor(0xFF241B2E); content.addView(rule, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 1)));
        space(activity, content, 13); TextView footer = label(activity, phone ? "Your service can be changed later in Settings." : "Use your remote to select a service, then press OK.", phone ? 12 : 13, MUTED, false); footer.setMaxLines(2); content.addView(footer);
        // Posted so it runs after the views are attached, which gives remote or keyboard users a
        // focused starting card; on phones nothing is focused up front.
        if (!phone) memberCard.post(() -> { memberCard.requestFocus(); memberCard.invalidate(); });
    }

    /**
     * Returns the inner form column, which is still empty; the caller adds the fields, and back
     * runs when the return row is clicked.
     */
    public static LinearLayout formHost(Activity activity, LinearLayout root, String title, String intro, Runnable back) {
        // Runs before the television branch, so both layouts get the same window preparation.
        SignInForm.prepareWindow(activity);
        if (television(activity)) return televisionForm(activity, root, title, intro, back);
        root.removeAllViews(); root.setBackground(loginBackdrop());
        boolean phone = phone(activity); topBar(activity, root, "02 / 02   SIGN IN", phone);
        LinearLayout content = page(activity, root, phone);
        if (phone) {
            // The content's parent is the centred wrapper column from page(), not the ScrollView,
            // so on phones this replaces its 19/35/19/28 dp padding with a tighter 19/10/19/24.
            View wrapper = (View) content.getParent();
            wrapper.setPadding(dp(activity, 19), dp(activity, 10), dp(activity, 19), dp(activity, 24));
        }

        TextView returnButton = label(activity, "‹   Connection methods", phone ? 13 : 14, MUTED, true);
        // Made focusable as well as clickable so a D-pad or keyboard can reach the return row.
        returnButton.setFocusable(true); returnButton.setClickable(true); returnButton.setOnClickListener(v -> back.run());
        content.addView(returnButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 36)));
        space(activity, content, phone ? 21 : 17);
        TextView eyebrow = label(activity, "CONNECT YOUR SERVICE", 11, ACCENT, true); eyebrow.setLetterSpacing(.11f); content.addView(eyebrow);
        space(activity, content, 8);
        content.addView(label(activity, title, phone ? 28 : 34, WHITE, true));
        space(activity, content, 6);
        TextView description = label(activity, intro, phone ? 14 : 16, MUTED, false); description.setMaxLines(3); content.addView(description);
        space(activity, content, phone ? 23 : 24);

        LinearLayout form = col(activity);
        form.setPadding(dp(activity, phone ? 15 : 24), dp(activity, phone ? 18 : 21), dp(activity, phone ? 15 : 24), dp(activity, phone ? 18 : 21));
        form.setBackground(background(activity, SURFACE, 12, LINE)); content.addView(form, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Gets both the root and the form, so it can relate the form's position to the whole
        // screen.
        SignInForm.watchViewport(activity, root, form);
        return form;
    }

    private static GradientDrawable tvBackdrop() { return SkylineTheme.backdrop(); }
    private static GradientDrawable tvPanel(Activity a) { return background(a, SURFACE, 16, 0); }
    /**
     * Left-to-right two-colour gradient with 11dp corners, used only as the focused background of
     * ten-foot method cards.
     */
    private static GradientDrawable tvFocus(Activity a) { GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFF254879, 0xFF4B829F }); d.setCornerRadius(dp(a, 11)); return d; }

    /**
     * Builds a wide-screen MethodCard, then sets a new focus listener that replaces the
     * constructor's, so ten-foot cards swap to the gradient and skip the scale animation.
     * Cancelling any running animation and resetting the scale to 1 keeps the card from staying
     * enlarged.
     */
    private static MethodCard tvMethod(Activity activity, int kind, String title, String subtitle, Runnable action) {
        MethodCard card = new MethodCard(activity, kind, title, subtitle, action, false);
        card.setPadding(dp(activity, 19), dp(activity, 5), dp(activity, 18), dp(activity, 5));
        card.setOnFocusChangeListener((view, focused) -> {
            card.setBackground(focused ? tvFocus(activity) : background(activity, SURFACE, 11, 0));
            card.methodIcon.setTint(focused ? WHITE : ACCENT); card.name.setTextColor(WHITE);
            card.subtitle.setTextColor(focused ? WHITE : MUTED); card.chevron.setTextColor(focused ? WHITE : MUTED);
            card.animate().cancel(); card.setScaleX(1f); card.setScaleY(1f);
        });
        card.setBackground(background(activity, SURFACE, 11, 0)); card.methodIcon.setTint(ACCENT); return card;
    }

    /**
     * Clears the root and builds the shared ten-foot frame. The ScrollView uses fillViewport and
     * is not focusable, so the match-parent stage, which has centre gravity, centres content
     * shorter than the screen vertically and never takes D-pad focus itself.
     */
    private static LinearLayout tvCanvas(Activity activity, LinearLayout root, String step) {
        root.removeAllViews(); root.setBackground(tvBackdrop());
        topBar(activity, root, step, false);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); scroll.setFocusable(false);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout stage = col(activity); stage.setGravity(Gravity.CENTER);
        stage.setPadding(dp(activity, 38), dp(activity, 17), dp(activity, 38), dp(activity, 17));
        scroll.addView(stage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); return stage;
    }

    /**
     * Ten-foot first-run provider choice: a centred panel whose cards form a
     * single vertical D-pad path.
     */
    private static void televisionSetup(Activity activity, LinearLayout root, Runnable member, Runnable xtream, Runnable playlist) {
        LinearLayout stage = tvCanvas(activity, root, "01 / 02   CONNECT");
        LinearLayout panel = col(activity);
        int screenWidth = activity.getResources().getConfiguration().screenWidthDp;
        // Clamps screenWidthDp minus 110 into 340 to 700; a 960dp screen gives 700 and a 700dp
        // screen gives 590.
        int cardWidth = Math.min(700, Math.max(340, screenWidth - 110));
        panel.setPadding(dp(activity, 34), dp(activity, 27), dp(activity, 34),
                dp(activity, 25));
        panel.setBackground(tvPanel(activity));
        stage.addView(panel, new LinearLayout.LayoutParams(dp(activity, cardWidth), LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView eyebrow = label(activity, "GET STARTED", 11, ACCENT, true);
        eyebrow.setLetterSpacing(.15f); panel.addView(eyebrow); space(activity, panel, 7);
        TextView title = label(activity, "Welcome to GarteDex", 34, WHITE, true); title.setMaxLines(2); panel.addView(title);
        space(activity, panel, 7); TextView subtitle = label(activity, "Choose how you'd like to connect your TV service.", 15, MUTED, false); subtitle.setMaxLines(2); panel.addView(subtitle);
        space(activity, panel, 22);
        TextView method = label(activity, "CONNECTION METHOD", 11, WHITE, true);
        method.setLetterSpacing(.08f); panel.addView(method); space(activity, panel, 12);
        MethodCard memberCard = tvMethod(activity, 0, "GarteDex member", "Sign in with your membership", member);
        MethodCard xtreamCard = tvMethod(activity, 1, "Xtream Codes API", "Server, username and password", xtream);
        MethodCard playlistCard = tvMethod(activity, 2, "M3U playlist", "Connect using a playlist URL", playlist);
        MethodCard[] cards = { memberCard, xtreamCard, playlistCard };
        for (MethodCard card : cards) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 67));
            // The ids are generated here so the explicit focus links below can refer to each card.
            lp.bottomMargin = dp(activity, 11); panel.addView(card, lp); card.setId(View.generateViewId());
        }
        space(activity, panel, 4);
        panel.addView(label(activity, "Your service can be changed later in Settings.", 12, MUTED, false));
        // Chains the three cards into one up/down path; only the links between neighbours are set,
        // with no up link on the first card and no down link on the last.
        memberCard.setNextFocusDownId(xtreamCard.getId()); xtreamCard.setNextFocusUpId(memberCard.getId());
        xtreamCard.setNextFocusDownId(playlistCard.getId()); playlistCard.setNextFocusUpId(xtreamCard.getId());
        // Posted to run after layout; it skips an activity that is finishing or destroyed and does
        // not take focus if something inside root already has it.
        memberCard.post(() -> { if (!activity.isFinishing() && !activity.isDestroyed() && !root.hasFocus()) memberCard.requestFocus(); });
    }

    /** On wide screens a brand column sits beside the inset panel that hosts the sign-in form. */
    private static LinearLayout televisionForm(Activity activity, LinearLayout root, String title, String intro, Runnable back) {
        LinearLayout stage = tvCanvas(activity, root, "MEMBER SIGN IN");
        LinearLayout layout = row(activity); layout.setGravity(Gravity.CENTER);
        stage.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        int screenWidth = activity.getResources().getConfiguration().screenWidthDp;
        // The brand column is shown only at 1000dp or wider; narrower screens get the panel alone.
        if (screenWidth >= 1000) {
            LinearLayout welcome = col(activity);
            // This column and the heading below carry the same tag string.
            welcome.setTag("gartedex_login_decoration"); welcome.setPadding(0, 0, dp(activity, 48), 0);
            TextView kicker = label(activity, "GARTEDEX ULTRA", 11, ACCENT, true); kicker.setLetterSpacing(.16f); welcome.addView(kicker);
            space(activity, welcome, 18); welcome.addView(label(activity, "Your TV.\nOne place.", 43, WHITE, true));
            space(activity, welcome, 18); welcome.addView(label(activity, "Connect to your authorised TV service.\nChoose a connection method to get started.", 16, MUTED, false));
            layout.addView(welcome, new LinearLayout.LayoutParams(dp(activity, 350), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout panel = col(activity);
        panel.setPadding(dp(activity, 28), dp(activity, 20), dp(activity, 28), dp(activity, 24)); panel.setBackground(tvPanel(activity));
        // The panel width clamps screenWidthDp minus 100 into 320 to 500: a 1280dp screen gives
        // 500 and a 560dp screen gives 460.
        layout.addView(panel, new LinearLayout.LayoutParams(dp(activity, Math.min(500, Math.max(320, screenWidth - 100))), LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView backButton = label(activity, "‹  Back", 13, MUTED, true);
        backButton.setFocusable(true); backButton.setClickable(true); backButton.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        backButton.setOnClickListener(v -> back.run());
        // An unfocused fill of 0 is fully transparent, so the highlight shows only while the back
        // row has focus.
        backButton.setOnFocusChangeListener((view, focused) -> backButton.setBackground(background(activity, focused ? 0xFF254879 : 0, 7, 0)));
        panel.addView(backButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 30)));
        LinearLayout heading = col(activity); heading.setTag("gartedex_login_decoration"); space(activity, heading, 12);
        heading.addView(label(activity, title, 29, WHITE, true)); space(activity, heading, 7);
        TextView description = label(activity, intro, 14, MUTED, false); description.setMaxLines(2); heading.addView(description);
        space(activity, heading, 24); panel.addView(heading);
        LinearLayout form = col(activity);
        panel.addView(form, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        SignInForm.watchViewport(activity, root, form);
        return form;
    }

    /** Canvas-drawn glyph for a connection method. */
    private static class MethodIcon extends View {
        /**
         * Reused across draws; its colour and style are reset at the start of every onDraw.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Selects the glyph: 0 draws a circle above a rounded rectangle, 1 draws two stacked bars
         * with dots, and any other value draws the page outline.
         */
        final int kind;
        private int color = ACCENT;

        MethodIcon(Activity activity, int kind) { super(activity); this.kind = kind; }

        /**
         * Stores the colour and invalidates, so the next draw uses the new tint.
         */
        void setTint(int value) { color = value; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            // Glyph coordinates are written on a 36 by 36 grid and scaled to the view; a 44dp view
            // at density 2 is 88px, giving a scale of about 2.44, which also widens the 2-unit
            // stroke.
            float sx = getWidth() / 36f, sy = getHeight() / 36f;
            // Save and restore keep the scale from affecting anything drawn after this view.
            canvas.save(); canvas.scale(sx, sy);
            paint.setColor(color); paint.setStrokeWidth(2f); paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
            if (kind == 0) {
                canvas.drawCircle(18, 12, 5, paint);
                canvas.drawRoundRect(new RectF(8.5f, 21, 27.5f, 31), 6, 6, paint);
            } else if (kind == 1) {
                canvas.drawRoundRect(new RectF(6, 6, 30, 14), 2, 2, paint);
                canvas.drawRoundRect(new RectF(6, 21, 30, 29), 2, 2, paint);
                // Switches to fill after the outlines so the two dots are solid.
                paint.setStyle(Paint.Style.FILL); canvas.drawCircle(11, 10, 1.5f, paint); canvas.drawCircle(11, 25, 1.5f, paint);
            } else {
                // The outline cuts the top-right corner from (23,5) to (29,11), and the two lines
                // at x 22 and y 12 draw the fold.
                Path document = new Path(); document.moveTo(10, 5); document.lineTo(23, 5); document.lineTo(29, 11); document.lineTo(29, 31); document.lineTo(10, 31); document.close();
                canvas.drawPath(document, paint);
                canvas.drawLine(22, 5, 22, 12, paint); canvas.drawLine(22, 12, 29, 12, paint);
                canvas.drawLine(14, 19, 24, 19, paint); canvas.drawLine(14, 24, 22, 24, paint);
            }
            canvas.restore();
        }
    }

    /** One source choice: glyph, heading, explanation and focus-only state. */
    private static final class MethodCard extends LinearLayout {
        private final Activity activity;
        private final MethodIcon methodIcon;
        private final TextView name;
        private final TextView subtitle;
        private final TextView chevron;

        /**
         * The phone flag selects smaller padding, glyph and text sizes and a different corner
         * value, and it is also captured by the focus listener below.
         */
        MethodCard(Activity a, int kind, String name, String subtitle, Runnable action, boolean phone) {
        super(a);
        activity = a;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(a, phone ? 16 : 17), dp(a, 6), dp(a, phone ? 16 : 17), dp(a, 6));
        setBackground(background(a, SURFACE, phone ? 12 : 10, 0));
        setFocusable(true);
        setClickable(true);
        // Blocks descendant focus so the whole card is a single focus stop; the glyph and text
        // never take focus themselves.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        methodIcon = new MethodIcon(a, kind);
        addView(methodIcon, new LinearLayout.LayoutParams(dp(a, phone ? 35 : 44), dp(a, phone ? 35 : 44)));
        LinearLayout copy = col(a);
        copy.setPadding(dp(a, phone ? 13 : 18), 0, dp(a, 6), 0);
        // A zero width with weight 1 gives the text column all space between glyph and chevron, so
        // long text is cut off with an ellipsis instead of pushing the chevron out.
        addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        this.name = label(a, name, phone ? 17 : 19, WHITE, true);
        this.name.setSingleLine(true);
        this.name.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(this.name);
        this.subtitle = label(a, subtitle, phone ? 12 : 14, MUTED, false);
        this.subtitle.setSingleLine(true);
        this.subtitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(a, 3);
        copy.addView(this.subtitle, subtitleParams);

        chevron = label(a, "›", phone ? 23 : 26, MUTED, false);
        chevron.setGravity(Gravity.CENTER);
        addView(chevron, new LinearLayout.LayoutParams(dp(a, 21), LinearLayout.LayoutParams.MATCH_PARENT));
        // name and subtitle here are the String parameters, which shadow the fields, so the
        // description reads like "M3U playlist. Connect using a playlist URL".
        setContentDescription(name + ". " + subtitle);
        setOnClickListener(view -> action.run());
        setOnFocusChangeListener((view, focused) -> {
            // Builds a new background on each focus change, using the fixed focus blue or SURFACE.
            setBackground(background(this.activity, focused ? 0xFF254879 : SURFACE, phone ? 12 : 10, 0));
            methodIcon.setTint(focused ? WHITE : ACCENT);
            this.name.setTextColor(WHITE); this.subtitle.setTextColor(focused ? WHITE : MUTED);
            chevron.setTextColor(focused ? WHITE : MUTED);
            // Grows the card by 1.2 percent over 160ms on focus and returns it to full size when
            // focus leaves.
            animate().scaleX(focused ? 1.012f : 1f).scaleY(focused ? 1.012f : 1f).setDuration(160).start();
        });
    }
    }
}
