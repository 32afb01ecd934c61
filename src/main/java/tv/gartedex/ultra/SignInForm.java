/*
 * Builds the credential form on a setup screen: SetupScreens.formHost supplies the container, then
 * labelled fields, a show-password toggle, the main action button and a hidden status line are
 * added in that order. connect and status are exposed with no click handler or text attached here.
 * Explicit focus ids, editor actions and key listeners chain the controls so D-pad or keyboard
 * input moves server, user, password, toggle, button. When MobileScreens.enabled is false, fields
 * never raise the system keyboard on focus; TvCredentialKeyboard opens on click or centre/enter
 * instead. prepareWindow sets the resize mode that watchViewport relies on to detect an open
 * keyboard.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Sign-in / service connection form used by the setup screens. */
final class SignInForm {
    /**
     * ARGB colour constants shared by the builders below and by package callers of surface.
     */
    static final int BG = 0xFF101952, PANEL = 0xFF182D86, FIELD = 0xFF193B91;
    static final int ACCENT = 0xFFF2F3F8, WHITE = 0xFFF6F6FA, MUTED = 0xFFBFC5D0;
    /**
     * Package-visible so the owning screen can read the entered values and drive the button and
     * status line.
     */
    final EditText user;
    final EditText password;
    final EditText server;
    final TextView connect;
    final TextView status;

    /**
     * In sign-in mode the server field is still built and pre-filled with savedServer but never
     * added to the form, so its text stays equal to savedServer.
     */
    private SignInForm(Activity a, LinearLayout body, boolean signIn,
            String savedServer, String savedUser, String savedPassword, Runnable onBack) {
        LinearLayout form = SetupScreens.formHost(a, body, signIn ? "Welcome back" : "Connect your service",
                signIn ? "Sign in with your GarteDex membership." : "Use the details supplied by your provider.",
                onBack);
        server = input(a, "Server address", savedServer, false, true);
        user = input(a, "Username", savedUser, false, false);
        password = input(a, "Password", savedPassword, true, false);
        // The server row and its 14dp spacer appear only in connect mode.
        if (!signIn) {
            add(a, form, server, "Server address");
            gap(a, form, 14);
        }
        add(a, form, user, "Username");
        gap(a, form, 14);
        add(a, form, password, "Password");
        TextView show = action(a, "Show password", false);
        show.setContentDescription("Show password");
        LinearLayout.LayoutParams showLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(a, 36));
        showLp.gravity = Gravity.RIGHT;
        form.addView(show, showLp);
        show.setOnClickListener(v -> {
            // The cursor position is saved before swapping the transformation and restored
            // afterwards, clamped to 0..length so a -1 (no selection) becomes 0.
            int selection = password.getSelectionStart();
            // A non-null transformation means the text is masked; e.g. masked: set null, label
            // becomes "Hide password"; unmasked: mask again, label returns to "Show password".
            boolean hidden = password.getTransformationMethod() != null;
            password.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
            password.setSelection(Math.max(0, Math.min(selection, password.length())));
            show.setText(hidden ? "Hide password" : "Show password");
            show.setContentDescription(show.getText());
        });
        gap(a, form, 12);
        connect = action(a, signIn ? "Sign in" : "Connect to service", true);
        connect.setContentDescription(signIn ? "Sign in to GarteDex" : "Connect to service");
        form.addView(connect, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(a, 50)));
        // Starts GONE; the polite live region lets accessibility services announce status text set
        // later without interrupting.
        status = Ui.text(a, "", 13, MUTED, false);
        status.setVisibility(View.GONE);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(0, Ui.dp(a, 12), 0, 0);
        form.addView(status);

        // Explicit ids make D-pad navigation follow the visual order; in sign-in mode user's up
        // target is View.NO_ID, since server is not in the layout.
        server.setNextFocusDownId(user.getId()); server.setNextFocusForwardId(user.getId());
        user.setNextFocusUpId(signIn ? View.NO_ID : server.getId());
        user.setNextFocusDownId(password.getId()); user.setNextFocusForwardId(password.getId());
        password.setNextFocusUpId(user.getId());
        password.setNextFocusDownId(show.getId()); password.setNextFocusForwardId(show.getId());
        show.setNextFocusUpId(password.getId()); show.setNextFocusDownId(connect.getId());
        connect.setNextFocusUpId(show.getId());
        editorNext(a, server, user); editorNext(a, user, password);
        // Done on the password field ends the chain instead of moving to another field.
        password.setImeOptions(flags(EditorInfo.IME_ACTION_DONE));
        password.setOnEditorActionListener((v, id, event) -> {
            if (id != EditorInfo.IME_ACTION_DONE) return false;
            ((InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(password.getWindowToken(), 0);
            // Focus moves to connect, and the rectangle request is posted so it runs after the
            // focus change and any layout from hiding the keyboard, scrolling the button into
            // view.
            connect.requestFocus();
            connect.post(() -> connect.requestRectangleOnScreen(
                new Rect(0, 0, connect.getWidth(), connect.getHeight()), false));
            return true;
        });
        // On TV, give initial focus to the first visible field.
        if (!MobileScreens.enabled(a)) (signIn ? user : server).post(() -> {
            if (form.isAttachedToWindow()) (signIn ? user : server).requestFocus();
        });
    }
    static SignInForm create(Activity a, LinearLayout body, boolean signIn,
            String savedServer, String savedUser, String savedPassword, Runnable onBack) {
        return new SignInForm(a, body, signIn, savedServer, savedUser, savedPassword, onBack);
    }

    /**
     * Rounded fill with the radius given in dp; a fresh drawable each call, so views never share
     * one.
     */
    static GradientDrawable surface(int fill, int radius, Activity a) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(Ui.dp(a, radius));
        return d;
    }

    /**
     * Sets Next on field and, when Next fires, focuses next and opens the keyboard appropriate to
     * the current mode for it.
     */
    private static void editorNext(Activity a, EditText field, EditText next) {
        field.setImeOptions(flags(EditorInfo.IME_ACTION_NEXT));
        field.setOnEditorActionListener((v, id, event) -> {
            if (id != EditorInfo.IME_ACTION_NEXT) return false;
            next.requestFocus(); showKeyboard(a, next); return true;
        });
    }

    private static EditText input(Activity a, String hint, String initial,
            boolean password, boolean web) {
        // A generated id is needed because the focus links and setLabelFor refer to fields by id.
        EditText e = new EditText(a); e.setId(View.generateViewId()); e.setSingleLine(true);
        // Password takes precedence over web: password=true gives TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD | NO_SUGGESTIONS; web alone adds URI instead; neither
        // leaves plain text.
        e.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD
            : web ? InputType.TYPE_TEXT_VARIATION_URI : 0)
            | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        e.setText(initial); e.setHint(hint); e.setContentDescription(hint);
        e.setTextSize(16); e.setTextColor(WHITE); e.setHintTextColor(MUTED);
        e.setPadding(Ui.dp(a, 15), 0, Ui.dp(a, 15), 0);
        e.setMinHeight(Ui.dp(a, 50)); e.setFocusableInTouchMode(true);
        e.setImeOptions(flags(EditorInfo.IME_ACTION_NEXT));
        e.setBackground(fieldBackground(a, false));
        // The background is rebuilt on every focus change, and a focused field is scrolled into
        // view.
        e.setOnFocusChangeListener((v, focused) -> {
            e.setBackground(fieldBackground(a, focused));
            if (focused) keepVisible(e);
        });
        if (!MobileScreens.enabled(a)) {
            // Focusing by D-pad must not pop the system keyboard; the click and key listeners open
            // the custom one instead.
            e.setShowSoftInputOnFocus(false);
            e.setOnClickListener(v -> showKeyboard(a, e));
            e.setOnKeyListener((v, code, event) -> {
                // Centre and both enter keys are consumed on down and up so default handling never
                // runs, but the keyboard opens only on up, once per press.
                if (code != KeyEvent.KEYCODE_DPAD_CENTER
                    && code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) showKeyboard(a, e);
                return true;
            });
        }
        return e;
    }

    private static GradientDrawable fieldBackground(Activity a, boolean focused) {
        // Focused fields get a distinct fill and a 2dp stroke in WHITE, unfocused a 1dp stroke.
        GradientDrawable d = surface(focused ? 0xFF254879 : FIELD, 8, a);
        d.setStroke(Ui.dp(a, focused ? 2 : 1), focused ? WHITE : 0xFF354D8A);
        return d;
    }

    private static void showKeyboard(Activity a, EditText e) {
        // Non-mobile mode hands off entirely to TvCredentialKeyboard; the system IME path below is
        // skipped.
        if (!MobileScreens.enabled(a)) { TvCredentialKeyboard.show(a, e); return; }
        // Soft input on focus is re-enabled first, then showSoftInput is posted so it runs after
        // focus is applied; 180 ms later keepVisible runs again to give the window time to resize.
        e.setShowSoftInputOnFocus(true); e.requestFocus();
        e.post(() -> ((InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE))
            .showSoftInput(e, InputMethodManager.SHOW_IMPLICIT));
        e.postDelayed(() -> keepVisible(e), 180L);
    }

    static void keepVisible(EditText e) {
        // Posted so it uses current measurements; nothing happens if the field has since lost
        // focus or left the window.
        e.post(() -> {
            if (e.isAttachedToWindow() && e.hasFocus()) {
                // The rectangle extends 18 px above and 24 px below the field (pixels, not dp) for
                // margin, and true asks for an immediate scroll.
                e.requestRectangleOnScreen(new Rect(
                    0, -18, e.getWidth(), e.getHeight() + 24), true);
            }
        });
    }

    /** Leaves full screen, resizes the window for the keyboard and keeps it hidden initially. */
    static void prepareWindow(Activity a) {
        // SOFT_INPUT_ADJUST_RESIZE shrinks the content area when a keyboard appears, which is what
        // watchViewport measures; STATE_ALWAYS_HIDDEN keeps the keyboard closed when the window
        // gains focus.
        a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        a.getWindow().setStatusBarColor(BG);
        a.getWindow().setNavigationBarColor(BG);
    }

    /** On TV, hides the first child and tagged decorations while the viewport is shrunk
     *  by a keyboard, and keeps the focused field visible when the height changes. */
    static void watchViewport(Activity a, LinearLayout root, LinearLayout form) {
        // A one-element array so the lambda can update it; it holds the tallest height seen so far
        // and never decreases.
        int[] standardHeight = {0};
        boolean tvKeyboard = !MobileScreens.enabled(a);
        View.OnLayoutChangeListener listener = (view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
            int height = bottom - top;
            // Zero or negative heights come from views not yet laid out and are ignored so they
            // cannot read as an open keyboard.
            if (height <= 0) return;
            standardHeight[0] = Math.max(standardHeight[0], height);
            // Open means below 76% of the tallest height: with a 1080 px maximum the threshold is
            // 820.8, so 700 counts as open and 900 as closed.
            boolean keyboardOpen = standardHeight[0] > 0 && height < standardHeight[0] * 0.76f;
            if (tvKeyboard) {
                if (root.getChildCount() > 0) root.getChildAt(0).setVisibility(keyboardOpen ? View.GONE : View.VISIBLE);
                decorations(root, keyboardOpen);
            }
            // Only a real height change with an EditText focused triggers re-scrolling.
            if (height != oldBottom - oldTop && root.findFocus() instanceof EditText) {
                keepVisible((EditText) root.findFocus());
            }
        };
        root.addOnLayoutChangeListener(listener);
        // The listener is removed when the form detaches so root stops calling a lambda that holds
        // the detached form.
        form.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) { root.removeOnLayoutChangeListener(listener); }
        });
    }
    /**
     * Depth-first search for views tagged "gartedex_login_decoration"; a tagged view is toggled and
     * its children are not visited.
     */
    private static void decorations(View v, boolean hidden) {
        if ("gartedex_login_decoration".equals(v.getTag())) {
            v.setVisibility(hidden ? View.GONE : View.VISIBLE); return;
        }
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) decorations(g.getChildAt(i), hidden);
    }

    /**
     * Adds a label linked to the field, then a 50dp row where the field takes all remaining width
     * by weight 1.
     */
    private static void add(Activity a, LinearLayout form, EditText field, String label) {
        TextView l = Ui.text(a, label, 13, MUTED, true);
        l.setLabelFor(field.getId());
        l.setPadding(0, 0, 0, Ui.dp(a, 7));
        form.addView(l);
        LinearLayout row = Ui.horizontal(a);
        form.addView(row, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(a, 50)));
        row.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (!MobileScreens.enabled(a)) {
            // In non-mobile mode a 98dp "Use phone" button follows the field, with left/right
            // focus linked both ways between them.
            TextView phone = PhoneKeyboard.button(a, field, label);
            phone.setId(View.generateViewId()); phone.setText("Use phone");
            phone.setTextSize(12); phone.setTextColor(ACCENT);
            phone.setBackground(surface(FIELD, 8, a));
            phone.setOnFocusChangeListener((v, focused) -> {
                phone.setBackground(fieldBackground(a, focused));
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(a, 98),
                ViewGroup.LayoutParams.MATCH_PARENT);
            lp.leftMargin = Ui.dp(a, 9);
            row.addView(phone, lp);
            field.setNextFocusRightId(phone.getId());
            phone.setNextFocusLeftId(field.getId());
        }
    }

    /**
     * Primary buttons are filled and larger; secondary ones have colour 0 (transparent) fill until
     * focused, when both switch to a WHITE fill with BG text.
     */
    private static TextView action(Activity a, String text, boolean primary) {
        TextView b = Ui.text(a, text, primary ? 16 : 13, primary ? BG : MUTED, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 12), 0);
        b.setId(View.generateViewId());
        b.setFocusable(true); b.setClickable(true);
        b.setBackground(surface(primary ? ACCENT : 0, 8, a));
        b.setOnFocusChangeListener((v, focused) -> {
            b.setBackground(surface(focused ? WHITE : primary ? ACCENT : 0, 8, a));
            b.setTextColor(focused || primary ? BG : MUTED);
        });
        return b;
    }

    /**
     * An empty 1 px wide view of the given dp height acts as a vertical spacer.
     */
    private static void gap(Activity a, LinearLayout layout, int dp) {
        layout.addView(new View(a), new LinearLayout.LayoutParams(1, Ui.dp(a, dp)));
    }

    /**
     * NO_EXTRACT_UI and NO_FULLSCREEN keep the keyboard from covering the whole screen in
     * landscape; NO_PERSONALIZED_LEARNING asks it not to learn what is typed.
     */
    private static int flags(int action) {
        return action | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
            | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
    }
}
