/*
 * Drives D-pad focus through a RecyclerView grid, choosing each move by adapter position rather
 * than by on-screen geometry. `positions()` builds a cached `GridFocusPolicy.Index` from the span
 * lookup and the `selectable` predicate. `focusSearch` asks it for the next position while keeping
 * a preferred column across vertical moves. When the target is not laid out yet, `queue` scrolls
 * to it and `complete` retries on later frames, and the shared `serial` counter cancels stale
 * retries. `requestChildFocus` records a `Bookmark`, kept per owner and category, so focus can
 * come back to the last item; `reveal` scrolls the focused item clear of the edges one frame
 * later.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical grid whose top edge hands focus to an anchor view above it and
 * which scrolls the focused item vertically into view while moving.
 */
final class TvGridRecyclerView extends RecyclerView {
    /**
     * Bookmarks keyed first by owner page, then by category; weak keys let an owner's entries go
     * once the owner is no longer strongly reachable.
     */
    private static final java.util.Map<Object, java.util.Map<String, Bookmark>> MEMORY =
        new java.util.WeakHashMap<>();
    /**
     * Cached index, rebuilt by `positions()` whenever it is null or the item count or span count
     * differs from the two cached values below.
     */
    private GridFocusPolicy.Index index;
    private int cachedCount = -1;
    private int cachedColumns = -1;
    /**
     * Adapter position waiting to be laid out before it can take focus; NO_POSITION means none.
     */
    private int pending = NO_POSITION;
    /**
     * Column to aim for on vertical moves; -1 means it is taken from the current item on the next
     * search.
     */
    private int preferred = -1;
    /**
     * Bumped on every focus change or reset; posted callbacks capture it and do nothing if it has
     * moved on.
     */
    private int serial;
    /**
     * True while a focus change comes from a vertical move, so that `requestChildFocus` keeps
     * `preferred` instead of replacing it with the landing column.
     */
    private boolean vertical;
    private View upAnchor;
    private HomeRowRecyclerView downAnchor;
    private View pendingReveal;
    private boolean remoteVertical;
    /**
     * Every position is selectable until a predicate is supplied.
     */
    private java.util.function.IntPredicate selectable = position -> true;
    private Bookmark bookmark = new Bookmark();

    private Object owner;

    /**
     * Any adapter change, of any kind, drops the cached index and cancels a pending move.
     */
    private final RecyclerView.AdapterDataObserver changes = new RecyclerView.AdapterDataObserver() {
        @Override public void onChanged() { invalidateIndex(); }
        @Override public void onItemRangeChanged(int start, int count) { invalidateIndex(); }
        @Override public void onItemRangeInserted(int start, int count) { invalidateIndex(); }
        @Override public void onItemRangeRemoved(int start, int count) { invalidateIndex(); }
        @Override public void onItemRangeMoved(int from, int to, int count) { invalidateIndex(); }
    };
    /**
     * Bottom padding captured on the first reveal pass; overlay space is always added to this
     * base, never to an already enlarged padding.
     */
    private int baseBottomPadding = -1;
    private final Runnable revealFocus = () -> {
        View child = pendingReveal;
        pendingReveal = null;
        // The reveal is dropped if the view detached, or if focus left the child or the child is
        // no longer an item of this grid.
        if (child == null || !isAttachedToWindow() || !child.hasFocus()
            || findContainingItemView(child) == null) return;
        // Padding and scroll changes are not made mid-layout; the reveal is reposted instead.
        if (isComputingLayout()) {
            reveal(child);
            return;
        }
        android.graphics.Rect window = new android.graphics.Rect();
        getWindowVisibleDisplayFrame(window);
        int[] grid = new int[2];
        getLocationOnScreen(grid);
        if (baseBottomPadding < 0) baseBottomPadding = getPaddingBottom();
        int bottom = window.bottom;
        View root = getRootView();
        android.view.WindowInsets insets = getRootWindowInsets();
        // With the navigation-hide flag set, the visible frame may reach under the navigation bar,
        // so the bottom is clamped to the root's bottom minus the stable inset.
        if (insets != null && (root.getSystemUiVisibility()
            & android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) {
            int[] rootLocation = new int[2];
            root.getLocationOnScreen(rootLocation);
            bottom = Math.min(bottom, rootLocation[1] + root.getHeight()
                - insets.getStableInsetBottom());
        }
        // Example: grid top at 100 with height 1000 ends at 1100; a usable bottom of 1040 gives an
        // overlay of 60, so padding becomes base + 60.
        int bottomOverlay = Math.max(0, grid[1] + getHeight() - bottom);
        int bottomPadding = baseBottomPadding + bottomOverlay;
        // Changing padding relayouts the children, so positions are re-measured on a later frame
        // rather than from the stale layout.
        if (getPaddingBottom() != bottomPadding) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomPadding);
            reveal(child);
            return;
        }
        // A 10dp margin inside the padding; a negative delta scrolls up when the child is above
        // the top limit, a positive one scrolls down when it is below the bottom limit.
        int safety = Ui.dp(getContext(), 10);
        int top = getPaddingTop() + safety;
        int safeBottom = getHeight() - getPaddingBottom() - safety;
        int delta = 0;
        if (child.getTop() < top) delta = child.getTop() - top;
        else if (child.getBottom() > safeBottom) delta = child.getBottom() - safeBottom;
        if (delta != 0) scrollBy(0, delta);
    };

    void useRemoteVerticalNavigation() {
        remoteVertical = true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (!remoteVertical || !hasFocus()
            || (key != KeyEvent.KEYCODE_DPAD_DOWN && key != KeyEvent.KEYCODE_DPAD_UP))
            return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_UP) return true;
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        int direction = key == KeyEvent.KEYCODE_DPAD_DOWN
            ? View.FOCUS_DOWN : View.FOCUS_UP;
        View focused = findFocus();
        View child = focused == null ? null : findContainingItemView(focused);
        // A null child means the RecyclerView itself holds focus, so the saved position is
        // restored instead of searching from an item.
        if (child == null || child.isFocusable()) {
            GridFocusPolicy.Index grid = positions();
            if (child != null) {
                // Goes through the overridden `focusSearch` below, so grid rules and anchors
                // apply.
                View next = focusSearch(focused, direction);
                if (next != null && next != focused) next.requestFocus(direction);
                return true;
            }
            if (direction == View.FOCUS_UP && upAnchor != null) {
                upAnchor.requestFocus(direction);
                return true;
            }
            if (grid != null && grid.first() >= 0) focusPosition(savedPosition(grid));
            return true;
        }
        // Focus sits inside a non-focusable item, so an up press follows that view's next-focus-up
        // id when it resolves to a shown view that accepts focus.
        View next = focused == null ? null
            : getRootView().findViewById(focused.getNextFocusUpId());
        if (direction == View.FOCUS_UP && next != null && next != focused
            && next.isShown() && next.requestFocus(direction)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Makes D-pad down on `control` follow its next-focus-down target, falling back to this grid
     * when that target is missing, is this grid, is hidden or refuses focus; the key is consumed
     * either way.
     */
    void enterOnDown(View control) {
        if (!remoteVertical) return;
        control.setOnKeyListener((host, key, event) -> {
            if (key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                View next = getRootView().findViewById(control.getNextFocusDownId());
                if (next == null || next == this || !next.isShown()
                    || !next.requestFocus(View.FOCUS_DOWN))
                    requestFocus(View.FOCUS_DOWN);
            }
            return true;
        });
    }

    TvGridRecyclerView(Context context) {
        super(context);
        // With no item animator, holders appear at once after a scroll, so `complete` can usually
        // finish on the first frame.
        setFocusable(true);
        setPreserveFocusAfterLayout(true);
        setItemAnimator(null);
    }

    void downTo(HomeRowRecyclerView grid) {
        downAnchor = grid;
    }

    /**
     * A null page keeps the current bookmark; `preferred` is then reloaded from that bookmark's
     * column either way.
     */
    void rememberWithin(Object page, String category) {
        owner = page;
        if (page != null)
            bookmark = MEMORY.computeIfAbsent(page, ignored -> new java.util.HashMap<>())
                .computeIfAbsent(category, ignored -> new Bookmark());
        preferred = bookmark.column;
    }

    void resetToStart() {
        // Bumping `serial` makes any queued `complete` or `restoreAnchor` callback return.
        serial++;
        pending = NO_POSITION;
        bookmark.id = RecyclerView.NO_ID;
        bookmark.position = 0;
        bookmark.column = 0;
        preferred = 0;
        if (getLayoutManager() != null) getLayoutManager().scrollToPosition(0);
    }

    void selectable(java.util.function.IntPredicate predicate) {
        selectable = predicate;
        invalidateIndex();
    }

    void upTo(View control) {
        upAnchor = control;
        // Ids are generated when missing so that `setNextFocusDownId` has a real id to point at.
        if (control.getId() == View.NO_ID) control.setId(View.generateViewId());
        if (getId() == View.NO_ID) setId(View.generateViewId());
        control.setNextFocusDownId(getId());
    }

    private void invalidateIndex() {
        serial++;
        pending = NO_POSITION;
        index = null;
        cachedCount = -1;
        // If the grid itself is focused with no focused child, for example after its child was
        // removed, focus is requested again on the next frame to land on a saved position.
        if (hasFocus() && getFocusedChild() == null) postOnAnimation(() -> {
            if (hasFocus() && getFocusedChild() == null) requestFocus(View.FOCUS_DOWN);
        });
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = getAdapter();
        if (old != null && changes != null) old.unregisterAdapterDataObserver(changes);
        super.setAdapter(adapter);
        if (adapter != null && changes != null) adapter.registerAdapterDataObserver(changes);
        invalidateIndex();
    }

    private GridFocusPolicy.Index positions() {
        if (!(getLayoutManager() instanceof GridLayoutManager) || getAdapter() == null) return null;
        GridLayoutManager manager = (GridLayoutManager) getLayoutManager();
        int count = getAdapter().getItemCount();
        int columns = manager.getSpanCount();
        // The span-size lookup is read through the lambda, so a changed lookup with the same count
        // and span count keeps the old index.
        if (index == null || count != cachedCount || columns != cachedColumns) {
            index = new GridFocusPolicy.Index(count, columns,
                position -> manager.getSpanSizeLookup().getSpanSize(position), selectable);
            cachedCount = count;
            cachedColumns = columns;
        }
        return index;
    }

    /**
     * Order of preference: the selectable position with the bookmarked stable id, then the
     * bookmarked position if it is in range and selectable, then `grid.first()`; for example, an
     * id found at 7 wins over a stored position 3.
     */
    private int savedPosition(GridFocusPolicy.Index grid) {
        if (getAdapter().hasStableIds() && bookmark.id != RecyclerView.NO_ID) {
            for (int position = 0; position < grid.row.length; position++)
                if (grid.selectable[position]
                    && getAdapter().getItemId(position) == bookmark.id) return position;
        }
        if (bookmark.position >= 0 && bookmark.position < grid.row.length
            && grid.selectable[bookmark.position]) return bookmark.position;
        return grid.first();
    }

    @Override
    public boolean requestFocus(int direction, android.graphics.Rect previous) {
        GridFocusPolicy.Index grid = positions();
        if (grid == null) return super.requestFocus(direction, previous);
        int position = savedPosition(grid);
        if (position < 0) return super.requestFocus(direction, previous);
        // The bookmarked column is clamped to the current span count; for example, column 5 with 4
        // columns gives 3.
        preferred = Math.max(0, Math.min(grid.columns - 1, bookmark.column));
        vertical = true;
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder != null && holder.itemView.requestFocus(direction, previous)) {
            reveal(holder.itemView);
            return true;
        }
        int previousMode = getDescendantFocusability();
        // Blocking descendants makes `super` focus the RecyclerView itself rather than whatever
        // child is visible; the old mode is restored before queueing the real target.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        boolean requested = super.requestFocus(direction, previous);
        setDescendantFocusability(previousMode);
        if (requested) queue(position, this);
        return requested;
    }

    @Override
    public View focusSearch(View from, int direction) {
        // Direction is encoded as -1 up, 1 down, -2 left, 2 right, and 0 for anything else, which
        // falls back to the default search.
        int step = direction == View.FOCUS_UP ? -1 : direction == View.FOCUS_DOWN ? 1
            : direction == View.FOCUS_LEFT ? -2 : direction == View.FOCUS_RIGHT ? 2 : 0;
        GridFocusPolicy.Index grid = positions();
        View child = findContainingItemView(from);
        if (step == 0 || grid == null || child == null) return super.focusSearch(from, direction);
        if (!child.isFocusable()) return super.focusSearch(from, direction);
        // While a move is pending, repeated presses advance from the queued target, not from the
        // still-focused old child.
        int current = pending != NO_POSITION ? pending : getChildAdapterPosition(child);
        if (current < 0 || current >= grid.row.length) return child;
        if (preferred < 0) preferred = grid.column[current];
        int next = grid.next(current, step, preferred);
        // A negative result sends focus out through `upAnchor`; if the anchor is detached, the
        // grid scrolls to the top and retries on later frames while the current child keeps focus.
        if (next < 0) {
            pending = NO_POSITION;
            int token = ++serial;
            vertical = false;
            if (upAnchor == null) return super.focusSearch(from, direction);
            if (upAnchor.isAttachedToWindow()) return upAnchor;
            getLayoutManager().scrollToPosition(0);
            postOnAnimation(() -> restoreAnchor(token, child, 0));
            return child;
        }
        // No movement: a down press hands off to a shown `downAnchor`, otherwise focus stays put.
        if (next == current) {
            if (step == 1 && downAnchor != null && downAnchor.isShown())
                return downAnchor.enterFrom(child);
            return child;
        }
        vertical = step == -1 || step == 1;
        // Horizontal moves reset the preferred column to where they land, while vertical moves
        // keep it, so passing through a short row returns to the original column.
        if (!vertical) preferred = grid.column[next];
        serial++;
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(next);
        if (holder != null) {
            pending = NO_POSITION;
            if (holder.itemView.isFocusable()) return holder.itemView;
            // A non-focusable item may expose an inner view tagged as the active category to take
            // focus instead.
            View category = holder.itemView.findViewWithTag("gartedex_tv_active_category");
            if (category != null && category.isFocusable() && category.isShown())
                return category;
            return super.focusSearch(from, direction);
        }
        // The target is not laid out, so focus stays on the current child while the grid scrolls
        // and `complete` finishes the move.
        queue(next, child);
        return child;
    }

    /**
     * Retries with the same token, up to eight more frames, and stops if the token changed or
     * focus went somewhere outside this grid.
     */
    private void restoreAnchor(int token, View expected, int attempt) {
        if (token != serial || !isAttachedToWindow()) return;
        View focused = getRootView().findFocus();
        if (focused != null && focused != expected && focused != this
            && findContainingItemView(focused) == null) return;
        if (upAnchor != null && upAnchor.isAttachedToWindow() && upAnchor.isShown()
            && upAnchor.requestFocus(View.FOCUS_UP)) {
            upAnchor.requestRectangleOnScreen(new android.graphics.Rect(0, 0,
                upAnchor.getWidth(), upAnchor.getHeight()), true);
            return;
        }
        if (attempt < 8) postOnAnimation(() -> restoreAnchor(token, expected, attempt + 1));
    }

    /**
     * The new token supersedes earlier callbacks; `expected` is the view allowed to hold focus
     * while waiting.
     */
    private void queue(int position, View expected) {
        pending = position;
        int token = ++serial;
        getLayoutManager().scrollToPosition(position);
        postOnAnimation(() -> complete(token, expected, 0));
    }

    /**
     * Returns false for positions out of range or not selectable; otherwise focuses the item
     * directly or focuses the grid and queues the position.
     */
    boolean focusPosition(int requested) {
        GridFocusPolicy.Index grid = positions();
        if (grid == null || requested < 0 || requested >= grid.row.length
            || !grid.selectable[requested]) return false;
        preferred = grid.column[requested];
        vertical = true;
        serial++;
        pending = NO_POSITION;
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(requested);
        if (holder != null) {
            boolean tookFocus = holder.itemView.requestFocus();
            if (tookFocus) reveal(holder.itemView);
            return tookFocus;
        }
        int previousMode = getDescendantFocusability();
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        boolean tookFocus = super.requestFocus(View.FOCUS_DOWN, null);
        setDescendantFocusability(previousMode);
        if (!tookFocus) return false;
        queue(requested, this);
        return true;
    }

    /**
     * Abandons the move if focus went elsewhere outside this grid; otherwise waits up to eight
     * more frames for the holder, then clears `pending`.
     */
    private void complete(int token, View expected, int attempt) {
        if (token != serial || !isAttachedToWindow()) return;
        View focused = getRootView().findFocus();
        if (focused != null && focused != expected && focused != this
            && findContainingItemView(focused) == null) {
            pending = NO_POSITION;
            return;
        }
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(pending);
        if (holder != null) {
            pending = NO_POSITION;
            vertical = true;
            holder.itemView.requestFocus();
            reveal(holder.itemView);
            return;
        }
        if (attempt < 8) {
            postOnAnimation(() -> complete(token, expected, attempt + 1));
            return;
        }
        pending = NO_POSITION;
    }

    @Override
    public void requestChildFocus(View child, View target) {
        super.requestChildFocus(child, target);
        // Records the bookmark only for focusable items at selectable positions, including a
        // stable id when the adapter has them.
        View item = findContainingItemView(target);
        GridFocusPolicy.Index grid = positions();
        if (item != null && grid != null && item.isFocusable()) {
            int position = getChildAdapterPosition(item);
            if (position >= 0 && position < grid.row.length && grid.selectable[position]) {
                // Keeps the column from a vertical move, then resets `vertical` so the next
                // non-vertical focus change updates the column.
                if (!vertical || preferred < 0) preferred = grid.column[position];
                vertical = false;
                bookmark.position = position;
                bookmark.column = preferred;
                bookmark.id = getAdapter().hasStableIds()
                    ? getAdapter().getItemId(position) : RecyclerView.NO_ID;
                reveal(item);
            }
        }
    }

    /** Defers scrolling the focused item into view to the next animation frame. */
    private void reveal(View child) {
        // Removing and reposting merges several reveals in one frame into a single pass for the
        // latest child.
        pendingReveal = child;
        removeCallbacks(revealFocus);
        postOnAnimation(revealFocus);
    }

    /**
     * Re-reveals the focused item after size or window focus changes, since the visible area may
     * have shifted.
     */
    private void revealCurrent() {
        View focused = findFocus();
        View child = focused == null ? null : findContainingItemView(focused);
        if (child != null && child.isFocusable()) reveal(child);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width != oldWidth || height != oldHeight) revealCurrent();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) revealCurrent();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bumping `serial` here makes any posted retry callbacks return once they run after
        // detachment.
        serial++;
        pending = NO_POSITION;
        pendingReveal = null;
        removeCallbacks(revealFocus);
        super.onDetachedFromWindow();
    }

    /**
     * Always brings a child rectangle on screen immediately, without animating.
     */
    static final class FocusLayoutManager extends GridLayoutManager {
        FocusLayoutManager(Context context, int columns) {
            super(context, columns);
        }

        @Override
        public boolean requestChildRectangleOnScreen(RecyclerView parent, View child,
            android.graphics.Rect rectangle, boolean immediate, boolean focused) {
            return super.requestChildRectangleOnScreen(parent, child, rectangle, true, focused);
        }
    }

    /**
     * Last focused position, column and stable id for one owner and category; an id of `NO_ID`
     * falls back to the position.
     */
    private static final class Bookmark {
        int position;
        int column;
        long id = RecyclerView.NO_ID;
    }
}
