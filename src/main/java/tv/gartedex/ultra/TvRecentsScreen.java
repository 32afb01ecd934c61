/*
 * Builds the Recents and My Library pages into a given LinearLayout. Both entries load their
 * titles, watch history for one and saved titles for the other, and pass them to a shared page
 * builder. resumeMode changes the empty-state text, whether a card resumes playback or opens the
 * title, and whether a recently used channels shelf is added. Once built, the page asks
 * TvPageFocus to rewire the dock's focus links.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class TvRecentsScreen {
    private TvRecentsScreen() {
    }

    /**
     * Recents page: recent entries from WatchHistory, shown in resume mode.
     */
    static void render(
            Activity activity,
            LinearLayout page,
            List<Model.Entry> movies,
            List<Model.Entry> series,
            PremiumScreens.Navigation navigation
    ) {
        List<Model.Entry> resume = WatchHistory.recent(activity, movies, series);
        page(activity, page, "Recents", "Pick up where you left off", resume, navigation, true);
    }

    /**
     * My Library page: saved entries from SavedTitles, shown in open mode without the channels
     * shelf.
     */
    static void library(
            Activity activity,
            LinearLayout page,
            List<Model.Entry> movies,
            List<Model.Entry> series,
            PremiumScreens.Navigation navigation
    ) {
        List<Model.Entry> save = SavedTitles.list(activity, movies, series);
        page(activity, page, "My Library", "Your saved movies and series", save, navigation, false);
    }

    /**
     * Appends one full-size ScrollView to page and builds everything inside it: title, subtitle,
     * then either an empty-state message with a Browse Movies button or a single shelf of cards.
     */
    private static void page(Activity activity, LinearLayout page, String title,
            String subtitle, List<Model.Entry> titles, PremiumScreens.Navigation navigation,
            boolean resumeMode) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        // The ScrollView itself is not focusable, so D-pad focus lands on the cards and buttons
        // inside it.
        scroll.setFocusable(false);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout content = Ui.vertical(activity);
        content.setPadding(Ui.dp(activity, 36), Ui.dp(activity, 17),
                Ui.dp(activity, 36), Ui.dp(activity, 26));
        scroll.addView(content);
        content.addView(Ui.text(activity, title, 28, 0xFFF6F6FA, true));
        TextView explainer = Ui.text(activity, subtitle, 14, 0xFFBFC5D0, false);
        explainer.setPadding(0, Ui.dp(activity, 9), 0, Ui.dp(activity, 20));
        content.addView(explainer);
        if (titles.isEmpty()) {
            content.addView(Ui.text(activity, resumeMode
                            ? "Your unfinished movies and episodes will appear here."
                            : "Save a movie or series from its details page to find it here.",
                    16, 0xFFBFC5D0, false));
            TextView browse = Ui.button(activity, "Browse Movies", false);
            content.addView(browse);
            // Switches the navigation to the "movie" section, the same key TvPageFocus treats as a
            // catalogue page.
            browse.setOnClickListener(v -> navigation.select("movie"));
        } else {
            shelf(activity, content, titles, navigation, resumeMode);
        }
        // The channels shelf appears only in resume mode, and only when there are recent channels.
        if (resumeMode && !navigation.recentChannels().isEmpty()) {
            TextView heading = Ui.text(activity, "Recently used channels", 20, 0xFFF6F6FA, true);
            heading.setPadding(0, Ui.dp(activity, 20), 0, Ui.dp(activity, 12));
            content.addView(heading);
            LiveLane.recentShelf(activity, content, navigation.recentChannels(), navigation);
        }
        // Rewire the dock's focus links to this page's controls.
        if (page.getParent() instanceof LinearLayout) {
            // wireDock takes this parent as its root and its last child as the rendered page, then
            // defers the wiring to a post on that root.
            TvPageFocus.wireDock(activity, (LinearLayout) page.getParent());
        }
    }

    /**
     * Adds a horizontal row of landscape cards for titles to parent. The row is not focusable, so
     * focus moves between cards, and its fixed 151dp height leaves 16dp below the 135dp cards. The
     * content description labels the row as Continue Watching or Saved titles.
     */
    static void shelf(Activity activity, LinearLayout parent, List<Model.Entry> titles,
            PremiumScreens.Navigation navigation, boolean resumeMode) {
        HomeRowRecyclerView row = new HomeRowRecyclerView(activity);
        row.setContentDescription(resumeMode ? "Continue Watching" : "Saved titles");
        row.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        row.setFocusable(false);
        row.setItemAnimator(null);
        row.setHasFixedSize(true);
        row.setClipToPadding(false);
        row.setNestedScrollingEnabled(false);
        row.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                // The adapter reads the titles list directly, so its count follows that list.
                return titles.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // Each card is 240 by 135, passed raw to the card and converted to dp for its
                // layout size, with a 14dp right margin as the gap between cards.
                LandscapeMediaCard card = new LandscapeMediaCard(activity, 240, 135);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        Ui.dp(activity, 240), Ui.dp(activity, 135));
                params.rightMargin = Ui.dp(activity, 14);
                card.setLayoutParams(params);
                return new RecyclerView.ViewHolder(card) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Model.Entry title = titles.get(position);
                LandscapeMediaCard card = (LandscapeMediaCard) holder.itemView;
                // A click resumes playback in Recents and opens the title in My Library;
                // navigation is also handed to the card.
                card.bind(title, resumeMode, () -> {
                    if (resumeMode) navigation.resume(title);
                    else navigation.open(title);
                }, navigation);
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                ((LandscapeMediaCard) holder.itemView).release();
            }
        });
        parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 151)));
    }
}
