/*
 * Builds the brand mark as a text view inside a horizontal row, so it needs no image resource.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Built-in GarteDex wordmark. */
public final class RivalBrand {
  private RivalBrand() {}

  public static android.widget.LinearLayout view(Activity activity, boolean compact) {
    android.widget.LinearLayout row = new android.widget.LinearLayout(activity);
    row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
    android.widget.TextView wordmark = new android.widget.TextView(activity);
    wordmark.setText("GarteDex");
    wordmark.setTextColor(0xFFF6F6FA);
    // These sizes are in sp, so compact headers get 19sp and full ones 22sp, and both follow the
    // user's font scale.
    wordmark.setTextSize(compact ? 19f : 22f);
    wordmark.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
    wordmark.setLetterSpacing(-0.01f);
    row.addView(wordmark, new android.widget.LinearLayout.LayoutParams(
        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
    wordmark.setGravity(android.view.Gravity.CENTER_VERTICAL);
    // The description is set on the row, so accessibility services announce the brand for the row
    // as a whole.
    row.setContentDescription("GarteDex");
    return row;
  }

}
