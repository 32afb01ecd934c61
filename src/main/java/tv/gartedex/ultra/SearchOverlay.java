/*
 * Search box over the current screen: one text field that works with a phone keyboard (the
 * search action) and a TV remote (ENTER or the Search button). A submitted query goes to the
 * caller; Clear, or leaving the box with Back, runs the caller's clear action instead.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.function.Consumer;

final class SearchOverlay {
    private SearchOverlay() {
    }

    static void show(Activity a, String hint, String initial, Consumer<String> search, Runnable clear) {
        Dialog dialog = new Dialog(a, R.style.RivalDialog);
        LinearLayout box = Ui.vertical(a);
        Ui.pad(box, a, 24, 20);
        box.setBackground(Ui.shape(0xFF14243F, 10, a));
        box.addView(Ui.text(a, "Search", 22, 0xFFF6F6FA, true));
        EditText field = new EditText(a);
        field.setHint("Search " + hint);
        field.setText(initial == null ? "" : initial);
        field.setSelection(field.getText().length());
        field.setSingleLine(true);
        field.setTextColor(0xFFF6F6FA);
        field.setHintTextColor(0xFFBFC5D0);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        box.addView(field, new LinearLayout.LayoutParams(Ui.dp(a, 420), LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout actions = Ui.horizontal(a);
        TextView go = Ui.button(a, "Search", true), reset = Ui.button(a, "Clear", false);
        actions.addView(go);
        actions.addView(reset);
        box.addView(actions);
        Runnable submit = () -> { dialog.dismiss(); search.accept(field.getText().toString()); };
        field.setOnEditorActionListener((v, action, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (action != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
            if (event == null || event.getAction() == KeyEvent.ACTION_UP) submit.run();
            return true;
        });
        activate(go, submit);
        activate(reset, dialog::cancel);
        dialog.setOnCancelListener(d -> clear.run());
        dialog.setContentView(box);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        field.requestFocus();
    }

    /** Click, DPAD_CENTER and ENTER all reach a focusable, clickable view's click listener. */
    static void activate(View view, Runnable action) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnClickListener(v -> action.run());
    }
}
