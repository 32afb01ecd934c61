/*
 * Shows a modal on-screen keyboard that types into a given EditText by remote or D-pad instead of
 * the system soft keyboard. show() builds a preview line, a 4×10 grid of character keys and two
 * rows of three control keys. Two shared flags (uppercase, symbols) decide the key labels; the
 * refresh runnable rewrites those labels and rebuilds the focus links whenever a flag changes.
 * Each key writes straight into the target field and then reruns the preview update. When the
 * dialog closes, focus and the caret go back to the field.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds only static members; the private constructor blocks instances.
 */
final class TvCredentialKeyboard {
    private TvCredentialKeyboard() {}

    static void show(Activity activity, EditText target) {
        // A dialog cannot be shown for a finishing or destroyed activity or for a detached view,
        // so the call does nothing in those cases.
        if (activity.isFinishing() || activity.isDestroyed() || !target.isAttachedToWindow()) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        LinearLayout root = Ui.vertical(activity);
        root.setPadding(Ui.dp(activity,16), Ui.dp(activity,12), Ui.dp(activity,16), Ui.dp(activity,12));
        root.setBackground(SkylineTheme.backdrop());
        // String.valueOf turns a missing content description into the text "null", and that text
        // then appears in the title and the preview description.
        String label = String.valueOf(target.getContentDescription());
        root.addView(Ui.text(activity, "Enter " + label.toLowerCase(Locale.ROOT), 18, 0xFFF6F6FA, true));
        // Tests a single bit, so any input type that has the password variation bit set is masked.
        boolean masked = (target.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
        TextView preview = Ui.text(activity, "", 16, 0xFFF6F6FA, false);
        preview.setSingleLine(true);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        preview.setPadding(Ui.dp(activity,8),0,Ui.dp(activity,8),0);
        preview.setBackground(Ui.shape(0xFF193B91,6,activity));
        preview.setContentDescription(label + " entry preview");
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity,40));
        previewParams.topMargin = Ui.dp(activity,7);
        previewParams.bottomMargin = Ui.dp(activity,7);
        root.addView(preview, previewParams);
        // Password fields show one bullet per code point instead of the value
        Runnable updatePreview = () -> {
            String currentValue = target.getText().toString();
            if (masked) {
                StringBuilder hidden = new StringBuilder();
                for (int offset = 0; offset < currentValue.codePointCount(0, currentValue.length()); offset++) {
                    hidden.append('•');
                }
                preview.setText(hidden);
            } else {
                preview.setText(currentValue);
            }
        };
        // Runs once up front so the preview shows any text already in the field.
        updatePreview.run();
        LinearLayout rows = Ui.vertical(activity);
        root.addView(rows);
        // One-element arrays let the click lambdas change these flags, because lambdas can only
        // capture effectively final locals.
        boolean[] uppercase = {false};
        boolean[] symbols = {false};
        // Keys are added row by row, so a key's index is row*10+column; refresh and the focus math
        // depend on that order.
        ArrayList<TextView> characterKeys = new ArrayList<>();
        String[] letterRows = {"1234567890","qwertyuiop","asdfghjkl","zxcvbnm"};
        String[] symbolRows = {"!@#$%^&*()","_+-=[]{};:","'\",.<>/?\\|","`~"};
        for (int row = 0; row < 4; row++) {
            LinearLayout line = Ui.horizontal(activity);
            rows.addView(line,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(activity,34)));
            for (int column = 0; column < 10; column++) {
                TextView value = key(activity, "");
                characterKeys.add(value);
                line.addView(value,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
                value.setOnClickListener(v -> {
                    // The label is read at click time, so one key inserts whatever character the
                    // current mode gives it; hidden keys have empty labels and insert nothing.
                    String keyValue = value.getText().toString();
                    if (!keyValue.isEmpty()) {
                        target.append(keyValue);
                        updatePreview.run();
                    }
                });
            }
        }
        LinearLayout controls = Ui.horizontal(activity);
        LinearLayout controlSecondaryRow = Ui.horizontal(activity);
        root.addView(controls,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(activity,36)));
        root.addView(controlSecondaryRow,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(activity,36)));
        TextView delete = key(activity,"Delete"), space=key(activity,"Space"), pairCase=key(activity,"Uppercase"), pairSymbols=key(activity,"Symbols"), clear=key(activity,"Clear"), done=key(activity,"Done");
        TextView[] controlKeys = {delete, space, pairCase, pairSymbols, clear, done};
        for (int index = 0; index < controlKeys.length; index++) {
            // Delete, Space and Uppercase fill the first control row; Symbols, Clear and Done fill
            // the second.
            LinearLayout parent = index < 3 ? controls : controlSecondaryRow;
            parent.addView(controlKeys[index],new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
        }
        // Relabels the character keys for the current mode and rebuilds D-pad focus links
        Runnable refresh = () -> {
            String[] displayRows = symbols[0] ? symbolRows : letterRows;
            for (int index = 0; index < characterKeys.size(); index++) {
                int keyRow = index / 10;
                int keyColumn = index % 10;
                // Columns past the end of a row's string get an empty label; for example, column 9
                // of "asdfghjkl" is empty, as are columns 2–9 of the last symbol row.
                String character = keyColumn < displayRows[keyRow].length() ? displayRows[keyRow].substring(keyColumn, keyColumn + 1) : "";
                // Case only applies to letters; the flag is kept while symbols are shown and takes
                // effect again on return to letters.
                if (uppercase[0] && !symbols[0]) {
                    character = character.toUpperCase(Locale.ROOT);
                }
                TextView characterKey = characterKeys.get(index);
                characterKey.setText(character);
                characterKey.setContentDescription(character.isEmpty() ? "Unused key" : "Key " + character);
                // INVISIBLE rather than GONE keeps the empty slot's weighted width, so the columns
                // stay lined up between rows.
                characterKey.setVisibility(character.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                characterKey.setFocusable(!character.isEmpty());
            }
            pairCase.setText(uppercase[0] ? "Lowercase" : "Uppercase");
            pairSymbols.setText(symbols[0] ? "Letters" : "Symbols");
            pairCase.setContentDescription(pairCase.getText());
            pairSymbols.setContentDescription(pairSymbols.getText());
            for (int index = 0; index < characterKeys.size(); index++) {
                TextView characterKey = characterKeys.get(index);
                if (!characterKey.isFocusable()) continue;
                int keyRow = index / 10;
                int keyColumn = index % 10;
                int rowStart = keyRow * 10;
                int rowEnd = rowStart + displayRows[keyRow].length() - 1;
                // Left and right moves clamp at the row's first and last used key; in letter mode,
                // rowEnd for the third row is 20+9-1=28.
                characterKey.setNextFocusLeftId(characterKeys.get(Math.max(rowStart, index - 1)).getId());
                characterKey.setNextFocusRightId(characterKeys.get(Math.min(rowEnd, index + 1)).getId());
                // The top row points up to itself; other rows move up to the same column, clamped
                // to the row above's last key, so key 36 ('m') goes up to 26.
                characterKey.setNextFocusUpId(keyRow == 0 ? characterKey.getId() : characterKeys.get((keyRow - 1) * 10 + Math.min(keyColumn, displayRows[keyRow - 1].length() - 1)).getId());
                // The bottom row goes down to control key column/4, capped at 2: in letter mode
                // 'z'–'v' reach Delete and 'b'–'m' reach Space.
                characterKey.setNextFocusDownId((keyRow == 3 ? controlKeys[Math.min(2, keyColumn / 4)] : characterKeys.get((keyRow + 1) * 10 + Math.min(keyColumn, displayRows[keyRow + 1].length() - 1))).getId());
            }
            for (int column = 0; column < 3; column++) {
                // With letters, the upper control keys go up to keys 30, 33 and 36; with symbols,
                // to 30, 31 and 31.
                controlKeys[column].setNextFocusUpId(characterKeys.get(30 + Math.min(displayRows[3].length() - 1, column * 3)).getId());
            }
        };
        refresh.run();
        for (int control = 0; control < controlKeys.length; control++) {
            TextView current = controlKeys[control];
            int logicalRow = control / 3, logicalColumn = control % 3;
            current.setNextFocusLeftId(controlKeys[logicalRow * 3 + Math.max(0, logicalColumn - 1)].getId());
            current.setNextFocusRightId(controlKeys[logicalRow * 3 + Math.min(2, logicalColumn + 1)].getId());
            // Upper control keys go up into the bottom letter row, lower ones go up to the control
            // above, and moving down from the lower row stays in place.
            current.setNextFocusUpId((logicalRow == 0 ? characterKeys.get(30 + Math.min(letterRows[3].length() - 1, logicalColumn * 3)) : controlKeys[logicalColumn]).getId());
            current.setNextFocusDownId(logicalRow == 0 ? controlKeys[control + 3].getId() : current.getId());
        }
        // Runs again because the loop above set control up-links from the letter rows; refresh
        // sets them again from the current mode.
        refresh.run();
        delete.setOnClickListener(v -> {
            int end = target.length();
            if (end > 0) {
                String currentText=target.getText().toString();
                // Removes the whole last code point, so a surrogate pair such as an emoji is
                // deleted in one press and never split.
                target.getText().delete(currentText.offsetByCodePoints(end,-1),end);
            }
            updatePreview.run();
        });
        space.setOnClickListener(v -> {
            target.append(" ");
            updatePreview.run();
        });
        clear.setOnClickListener(v -> {
            target.setText("");
            updatePreview.run();
        });
        pairCase.setOnClickListener(v -> {
            uppercase[0] = !uppercase[0];
            refresh.run();
        });
        pairSymbols.setOnClickListener(v -> {
            symbols[0] = !symbols[0];
            refresh.run();
        });
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(root).create();
        done.setOnClickListener(v -> dialog.dismiss());
        // Runs on every dismissal, whether by Done or by back, and puts the caret at the end of
        // the field.
        dialog.setOnDismissListener(ignored -> {
            target.requestFocus();
            target.setSelection(target.length());
            SignInForm.keepVisible(target);
        });
        dialog.setOnShowListener(ignored -> {
            if (dialog.getWindow()!=null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Width is the screen width minus 32dp, capped at 600dp; height wraps the content.
                dialog.getWindow().setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels-Ui.dp(activity,32),Ui.dp(activity,600)),WindowManager.LayoutParams.WRAP_CONTENT);
            }
            // Starts focus on the first key, the "1" key in letter mode.
            characterKeys.get(0).requestFocus();
        });
        dialog.show();
    }

    /**
     * Each key gets a generated id because the nextFocus links refer to views by id; focus swaps
     * the text and background colours to highlight the key.
     */
    private static TextView key(Activity activity,String value){
        TextView key=Ui.text(activity,value,14,0xFFF6F6FA,true);
        key.setId(View.generateViewId());
        key.setGravity(Gravity.CENTER);
        key.setFocusable(true);
        key.setClickable(true);
        key.setContentDescription(value);
        key.setSingleLine(true);
        key.setBackground(Ui.shape(0xFF193B91,5,activity));
        key.setOnFocusChangeListener((view,focused)->{key.setTextColor(focused?0xFF182D86:0xFFF6F6FA);key.setBackground(Ui.shape(focused?0xFFF6F6FA:0xFF193B91,5,activity));});
        return key;
    }
}
