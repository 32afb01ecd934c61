/*
 * Sets up D-pad focus for TV pages held in a root LinearLayout whose last child is the page on
 * screen. Each public entry captures that page, posts its work to the root, and drops the work if
 * the activity is finishing or destroyed or the page has since been replaced; some entries retry
 * on later animation frames. Views are found by tag, type or content description through
 * depth-first searches. Links use view ids, generated where missing, so that navigation tabs point
 * down to a page target and that target points back up to the selected tab.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

final class TvPageFocus {
    private TvPageFocus() {
    }

    /**
     * Returns the last child of root as the rendered page, or null when root is empty; callers
     * capture it before posting so the posted work can tell whether the page was swapped in the
     * meantime.
     */
    private static View page(LinearLayout root) {
        return root.getChildCount() == 0 ? null : root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * True only while expected is still a direct child of root and root is attached; a null
     * expected (root was empty at capture) always fails, so the posted work then does nothing.
     */
    private static boolean current(LinearLayout root, View expected) {
        return expected != null && expected.getParent() == root && root.isAttachedToWindow();
    }

    /**
     * Chains the focusable children of row left and right in child order, skipping non-focusable
     * ones; each end points to itself so sideways presses stop at the rail's edge. Example with
     * cards A, B, C: A goes left to A and right to B, B goes A and C, C goes B and C.
     */
    static void horizontalRail(ViewGroup row) {
        ArrayList<View> cards = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.isFocusable()) {
                // Next-focus links refer to ids, so a card without one gets a generated id;
                // existing ids are kept.
                if (child.getId() == View.NO_ID) {
                    child.setId(View.generateViewId());
                }
                cards.add(child);
            }
        }
        for (int i = 0; i < cards.size(); i++) {
            View card = cards.get(i);
            card.setNextFocusLeftId(cards.get(Math.max(0, i - 1)).getId());
            card.setNextFocusRightId(cards.get(Math.min(cards.size() - 1, i + 1)).getId());
        }
    }

    /**
     * On TV, movie and series pages put focus straight into the catalogue grid; mobile layouts and
     * any other hint, including null (the equals is called on the literal), go through openAtTop
     * instead.
     */
    static void restoreCatalogue(Activity activity, LinearLayout root, String kindHint) {
        if (MobileScreens.enabled(activity) || (!"movie".equals(kindHint) && !"series".equals(kindHint))) {
            openAtTop(activity, root, kindHint);
            return;
        }
        View rendered = page(root);
        root.post(new Runnable() {
            private int attempts;
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed() || !current(root, rendered)) {
                    return;
                }
                TvGridRecyclerView grid = findGrid(root);
                // Tries a downward focus request, then a touch-mode one; if the grid is missing or
                // both refuse, it reposts on the next animation frame. attempts is incremented
                // before the test, so the runnable runs at most eight times in total.
                if (grid == null || (!grid.requestFocus(View.FOCUS_DOWN) && !grid.requestFocusFromTouch())) {
                    if (++attempts < 8) root.postOnAnimation(this);
                }
            }
        });
    }

    /**
     * Depth-first in child order, checking view itself first; returns the first TvGridRecyclerView
     * found or null.
     */
    private static TvGridRecyclerView findGrid(View view) {
        if (view instanceof TvGridRecyclerView) return (TvGridRecyclerView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TvGridRecyclerView grid = findGrid(group.getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }

    /**
     * True if any RecyclerView tagged as the catalogue or guide grid in this subtree is scrolling,
     * holds focus itself, or has focus inside one of its focusable item views. openAtTop uses this
     * to avoid pulling focus away from a user who is already browsing.
     */
    static boolean browsingCatalogue(View view) {
        if (view instanceof RecyclerView
                && ("gartedex_catalogue_grid".equals(view.getTag())
                || "gartedex_guide_grid".equals(view.getTag()))) {
            RecyclerView grid = (RecyclerView) view;
            // && binds tighter than ||, so the third clause needs a non-null focused view whose
            // containing item view exists and is focusable.
            if (grid.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                    || grid.findFocus() == grid
                    || grid.findFocus() != null && grid.findContainingItemView(grid.findFocus()) != null
                    && grid.findContainingItemView(grid.findFocus()).isFocusable()) {
                return true;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (browsingCatalogue(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Focuses the tile tagged with this destination once the page is laid out. If the tile is
     * absent, hidden or refuses focus, the sports row is scrolled to the matching item so the tile
     * can be bound, and the check runs again next frame, at most eight runs in total.
     */
    static void returnToSportTile(Activity activity, LinearLayout root, String destination) {
        if (MobileScreens.enabled(activity)) return;
        View rendered = page(root);
        root.post(new Runnable() {
            private int attempts;
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed() || !current(root, rendered)) return;
                View tile = root.findViewWithTag("sport-destination:" + destination);
                if (tile == null || !tile.isShown() || !tile.requestFocus() && !tile.requestFocusFromTouch()) {
                    RecyclerView row = findSportsRow(root);
                    if (row != null && row.getAdapter() != null && row.getLayoutManager() != null) {
                        for (int i = 0; i < row.getAdapter().getItemCount(); i++) {
                            // Matches only when the adapter's item id equals destination's
                            // hashCode widened to long; the first match wins.
                            if (row.getAdapter().getItemId(i) == destination.hashCode()) {
                                row.getLayoutManager().scrollToPosition(i);
                                break;
                            }
                        }
                    }
                    if (++attempts < 8) {
                        root.postOnAnimation(this);
                    }
                }
            }
        });
    }

    /**
     * Returns the first RecyclerView whose content description reads exactly "Sports
     * destinations"; a null description is compared as an empty string and so never matches.
     */
    private static RecyclerView findSportsRow(View view) {
        if (view instanceof RecyclerView && "Sports destinations"
                .contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView row = findSportsRow(group.getChildAt(i));
                if (row != null) return row;
            }
        }
        return null;
    }


    /**
     * After layout, points the sort and filter buttons up to the selected tab found under root's
     * first child, points filter down to the grid, and registers both buttons with the grid's
     * enterOnDown. Then every tab is wired down to the grid. It returns early if the page was
     * replaced, the grid is detached or no tab is selected.
     */
    static void gridControls(Activity activity, LinearLayout root, TvGridRecyclerView grid, View sortButton, View filterButton) {
        View rendered = page(root);
        root.post(() -> {
            if (!current(root, rendered) || !grid.isAttachedToWindow()) return;
            View tab = findSelectedTab(root.getChildAt(0));
            if (tab == null) return;
            if (tab.getId() == View.NO_ID) tab.setId(View.generateViewId());
            sortButton.setNextFocusUpId(tab.getId());
            filterButton.setNextFocusUpId(tab.getId());
            filterButton.setNextFocusDownId(grid.getId());
            grid.enterOnDown(sortButton);
            grid.enterOnDown(filterButton);
            wireNavigation(root.getChildAt(0), grid);
        });
    }

    static void openAtTop(Activity activity, LinearLayout root, String kindHint) {
        if (MobileScreens.enabled(activity)) return;
        // The scroll reset runs at once, before the post, and is skipped for sports destinations
        // so their scroll position stays.
        if (root.getChildCount() > 0 && !SportsHubScreen.isDestination(kindHint)) {
            resetVerticalPosition(root.getChildAt(root.getChildCount() - 1));
        }
        View rendered = page(root);
        // Picks a target in order: active category, first visible focusable view, first card of a
        // horizontal list. It links the navigation to that target, then focuses it.
        root.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed() || !current(root, rendered)) return;
            View navigation = findNavigation(root);
            if (navigation == null) return;
            // Checked before wiring so that a user scrolling or focused in a catalogue grid keeps
            // focus; the links are still rewired.
            boolean returningToBrowse = browsingCatalogue(rendered);
            View category = findActiveCategory(rendered);
            if (category == null) category = firstFocusable(rendered);
            if (category == null) category = firstArtworkCard(rendered);
            if (category == null) return;
            if (category.getId() == View.NO_ID) {
                category.setId(View.generateViewId());
            }
            wireNavigation(navigation, category);
            if (!returningToBrowse) {
                if (!category.requestFocus()) category.requestFocusFromTouch();
                // Asks the ancestors, such as an enclosing ScrollView, to bring the whole target
                // on screen; false allows a smooth scroll.
                category.requestRectangleOnScreen(new Rect(0, 0, category.getWidth(), category.getHeight()), false);
            }
        });
    }

    /**
     * Uses the same target choice as openAtTop but only rewires the links; it never moves focus or
     * scrolls.
     */
    static void wireDock(Activity activity, LinearLayout root) {
        if (MobileScreens.enabled(activity) || root.getChildCount() < 1) return;
        View rendered = page(root);
        root.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed() || !current(root, rendered)) return;
            View navigation = findNavigation(root);
            if (navigation == null) return;
            View category = findActiveCategory(rendered);
            if (category == null) category = firstFocusable(rendered);
            if (category == null) category = firstArtworkCard(rendered);
            if (category == null) return;
            if (category.getId() == View.NO_ID) {
                category.setId(View.generateViewId());
            }
            wireNavigation(navigation, category);
        });
    }

    /**
     * Runs synchronously. It returns false when root is empty, no navigation exists, the
     * navigation already has focus, no tab is selected, or that tab refuses focus.
     */
    static boolean returnToNavigation(LinearLayout root) {
        if (root.getChildCount() < 1) return false;
        View navigation = findNavigation(root);
        if (navigation == null || navigation.hasFocus()) return false;
        View selected = findSelectedTab(navigation);
        return selected != null && selected.requestFocus();
    }

    /**
     * Nothing is linked unless a selected tab exists. If the target is the active category chip,
     * every focusable sibling in its row also points up to that tab, so up works from any chip.
     */
    private static void wireNavigation(View navigation, View category) {
        View tab = findSelectedTab(navigation);
        if (tab != null) {
            assignDownToAllTabs(navigation, category);
            category.setNextFocusUpId(tab.getId());
            if ("gartedex_tv_active_category".equals(category.getTag()) && category.getParent() instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) category.getParent();
                for (int i = 0; i < row.getChildCount(); i++) {
                    if (row.getChildAt(i).isFocusable()) row.getChildAt(i).setNextFocusUpId(tab.getId());
                }
            }
        }
    }

    /**
     * Recurses through the whole subtree, including the children of matched tabs. Focusable tabs,
     * selected or not, point down to target; when target is a TvGridRecyclerView, each such tab is
     * also registered with its enterOnDown.
     */
    private static void assignDownToAllTabs(View view, View target) {
        Object tag = view.getTag();
        if (("gartedex_tv_nav_selected".equals(tag) || "gartedex_tv_nav_tab".equals(tag))
                && view.isFocusable()) {
            view.setNextFocusDownId(target.getId());
            if (target instanceof TvGridRecyclerView) ((TvGridRecyclerView) target).enterOnDown(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) assignDownToAllTabs(group.getChildAt(i), target);
        }
    }

    /**
     * Depth-first, with view itself checked first; returns the first view tagged as the
     * navigation, or null.
     */
    private static View findNavigation(View view) {
        if ("gartedex_tv_navigation".equals(view.getTag())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findNavigation(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first; returns the first view tagged as the selected tab, or null.
     */
    private static View findSelectedTab(View view) {
        if ("gartedex_tv_nav_selected".equals(view.getTag())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findSelectedTab(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Walks the entire subtree: ScrollViews scroll to the top, and RecyclerViews with a vertical
     * LinearLayoutManager (GridLayoutManager included, as it extends it) go back to position 0.
     * Horizontal rows keep their position.
     */
    private static void resetVerticalPosition(View view) {
        if (view instanceof ScrollView) ((ScrollView) view).scrollTo(0, 0);
        if (view instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) view;
            RecyclerView.LayoutManager layout = recycler.getLayoutManager();
            if (layout instanceof LinearLayoutManager
                    && ((LinearLayoutManager) layout).getOrientation() == RecyclerView.VERTICAL) {
                if (recycler instanceof TvGridRecyclerView) {
                    ((TvGridRecyclerView) recycler).resetToStart();
                } else {
                    recycler.scrollToPosition(0);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) resetVerticalPosition(group.getChildAt(i));
        }
    }

    /**
     * A view carrying the active-category tag is returned only if it is focusable; otherwise the
     * search goes on into its children.
     */
    private static View findActiveCategory(View view) {
        if ("gartedex_tv_active_category".equals(view.getTag()) && view.isFocusable()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findActiveCategory(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Only the item at adapter position 0 of a horizontal linear list counts, and only if it
     * currently has a bound view holder and is focusable. Vertical lists are not used themselves
     * but are searched into.
     */
    private static View firstArtworkCard(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) view;
            RecyclerView.LayoutManager layout = recycler.getLayoutManager();
            if (layout instanceof LinearLayoutManager
                    && ((LinearLayoutManager) layout).getOrientation() == RecyclerView.HORIZONTAL) {
                RecyclerView.ViewHolder first = recycler.findViewHolderForAdapterPosition(0);
                if (first != null && first.itemView.isFocusable()) return first.itemView;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = firstArtworkCard(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Pre-order search. Only the view's own visibility is tested, not its ancestors'; a
     * non-focusable group's children are searched whatever the group's visibility.
     */
    private static View firstFocusable(View view) {
        if (view.isFocusable() && view.getVisibility() == View.VISIBLE) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = firstFocusable(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
