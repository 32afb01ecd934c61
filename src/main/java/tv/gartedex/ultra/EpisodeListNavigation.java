/*
 * Sets up key and focus listeners on episode rows in a `RecyclerView`. In non-grid lists, a D-pad
 * up or down press moves focus to the neighbouring adapter position through `focusPosition`. If
 * the target row is not laid out yet, `focusPosition` scrolls to it and retries on later animation
 * frames. The focus listener recolours the row and scrolls non-grid lists to it, while
 * `TvGridRecyclerView` keeps its own key handling.
 */
package tv.gartedex.ultra;

import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Up/down D-pad focus movement and focus styling for episode rows. */
final class EpisodeListNavigation {
    private EpisodeListNavigation() { }

    /**
     * `position` and `count` are captured when the row is bound and stay fixed until it is bound
     * again.
     */
    static void bind(RecyclerView list, View row, int position, int count) {
        // Grid lists handle their own D-pad navigation.
        if (list instanceof TvGridRecyclerView) {
            row.setOnKeyListener(null);
        } else {
            row.setOnKeyListener((view, keyCode, event) -> {
                // Only the first press is handled; key-ups and repeats return false and fall
                // through to default handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) return false;
                final int target;
                // At the ends, e.g. down on position count - 1, the key is left unhandled so
                // default focus search takes over.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position < count - 1) target = position + 1;
                else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position > 0) target = position - 1;
                else return false;
                if (!list.isAttachedToWindow()) return false;
                focusPosition(list, target, 0);
                return true;
            });
        }
        row.setOnFocusChangeListener((view, hasFocus) -> {
            // A new background is built on every focus change: lighter colour when focused, darker
            // otherwise, with 7dp corners.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(hasFocus ? 0xff4b829f : 0xff193b91);
            bg.setCornerRadius(Ui.dp(view.getContext(), 7));
            view.setBackground(bg);
            if (hasFocus && list.isAttachedToWindow() && !(list instanceof TvGridRecyclerView)) {
                list.smoothScrollToPosition(position);
            }
        });
    }

    static void focusFirst(RecyclerView list) {
        if (list == null || !list.isAttachedToWindow()) return;
        if (list instanceof TvGridRecyclerView) {
            ((TvGridRecyclerView) list).focusPosition(0);
        } else {
            focusPosition(list, 0, 0);
        }
    }

    /**
     * Tries at most four times: attempt 0 scrolls once, and attempts 1 to 3 run on later frames.
     */
    private static void focusPosition(RecyclerView list, int position, int attempt) {
        if (!list.isAttachedToWindow() || list.getAdapter() == null
                || position < 0 || position >= list.getAdapter().getItemCount()) return;
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A failed `requestFocus` retries as well, not only a row that is not bound.
        if (holder == null || !holder.itemView.requestFocus()) {
            // Row may not be laid out yet: scroll to it once, then retry on the next frames.
            if (attempt == 0) list.scrollToPosition(position);
            if (attempt < 3) list.postOnAnimation(() -> focusPosition(list, position, attempt + 1));
        }
    }
}
