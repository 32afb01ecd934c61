/*
 * Builds the phone detail screen for a movie or a series inside a caller-supplied root
 * LinearLayout, replacing whatever that root held before. movie and series each start with shell,
 * which adds a header and a scrolling column; hero, details, overview and credits then fill that
 * column in turn. series also adds season chips and an episode list, and both end with similar.
 * similar adds a hidden "More Like This" strip and fills it only after SimilarTitles.find has run
 * on the shared RELATED executor and posted its result back to the UI thread. The back, play and
 * selection callbacks come from the caller and run only on taps.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class MobileDetails {
    /**
     * ARGB colour constants shared by every builder; BG also ends the hero scrim gradient and
     * colours the text of the active season chip.
     */
    private static final int BG = 0xff101952;
    private static final int PANEL = 0xff193b91;
    private static final int WHITE = 0xfff6f6fa;
    private static final int ACCENT = 0xfff2f3f8;
    private static final int DIM = 0xffbfc5d0;
    // Single worker with a one-slot queue; a newer lookup replaces a still-queued one.
    private static final ExecutorService RELATED =
            new ThreadPoolExecutor(
                    1, 1, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(1),
                    new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private MobileDetails() { }

    /**
     * Every size in this file passes through here, so layout numbers are dp rather than raw
     * pixels.
     */
    private static int dp(Activity activity, int value) {
        return Ui.dp(activity, value);
    }

    private static LinearLayout col(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Keeps LinearLayout's default horizontal orientation and centres children vertically.
     */
    private static LinearLayout row(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * setTextSize with a plain number uses sp units; bold switches to the medium sans-serif family
     * rather than a bold style.
     */
    private static TextView text(Activity activity, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /**
     * The prefix check is case-sensitive, so null, blank or other schemes fail, and callers then
     * skip loading artwork.
     */
    private static boolean url(String value) {
        return value != null && (value.startsWith("https://") || value.startsWith("http://"));
    }

    /**
     * Null becomes "" and other values are trimmed; callers test this for emptiness but often
     * display the raw field.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The corner radius is given in dp and converted before it is applied.
     */
    private static GradientDrawable bg(Activity activity, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, radius));
        return drawable;
    }

    /**
     * Inserts a 1px-wide blank view whose height in dp acts as vertical spacing.
     */
    private static void space(Activity activity, LinearLayout parent, int height) {
        parent.addView(new View(activity),
                new LinearLayout.LayoutParams(1, dp(activity, height)));
    }

    /**
     * Clears root first, so each movie or series call replaces the previous screen; it returns the
     * inner column that all later sections are added to.
     */
    private static LinearLayout shell(Activity activity, LinearLayout root, String category,
                                      Runnable back) {
        root.removeAllViews();
        root.setBackground(SkylineTheme.backdrop());

        LinearLayout header = row(activity);
        header.setPadding(dp(activity, 19), dp(activity, 8), dp(activity, 19), dp(activity, 8));
        header.setBackground(SkylineTheme.chrome());
        TextView backView = text(activity, "‹  " + category, 14, WHITE, true);
        backView.setClickable(true);
        backView.setFocusable(true);
        // Zero width with weight 1 lets the back label take all spare width, which pushes the
        // brand text to the right edge.
        header.addView(backView, new LinearLayout.LayoutParams(0, dp(activity, 39), 1f));
        backView.setOnClickListener(view -> back.run());
        TextView brand = text(activity, "GarteDex", 16, WHITE, true);
        header.addView(brand);
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 56)));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 lets the scroll view fill whatever space remains below the
        // 56dp header.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout content = col(activity);
        content.setPadding(0, 0, 0, dp(activity, 30));
        // WRAP_CONTENT height lets the column grow past the screen so the ScrollView can scroll
        // it.
        scroll.addView(content, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        return content;
    }

    /**
     * A backdrop URL is preferred; without one the logo appears as a centred portrait poster; with
     * neither, only the PANEL colour shows. The scrim is added last so it draws over either image.
     */
    private static void hero(Activity activity, LinearLayout content, Model.Entry entry, int height) {
        FrameLayout hero = new FrameLayout(activity);
        hero.setBackgroundColor(PANEL);
        content.addView(hero, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, height)));

        if (url(entry.backdrop)) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            hero.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The backdrop URL first goes through ArtworkQuality.backdrop and is then decoded at
            // 1280x720.
            Glide.with(activity)
                    .load(ArtworkQuality.backdrop(entry.backdrop))
                    .override(1280, 720)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .centerCrop()
                    .into(image);
        } else if (url(entry.logo)) {
            ImageView poster = new ImageView(activity);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int width = dp(activity, 139);
            hero.addView(poster, new FrameLayout.LayoutParams(
                    width, dp(activity, height - 18), Gravity.CENTER));
            PosterArtwork.load(activity, entry.logo)
                    .override(600, 900)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .centerCrop()
                    .into(poster);
        }

        View scrim = new View(activity);
        // The gradient ends in BG, so the bottom of the hero blends into the page background.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x0010132f, 0x0010132f, 0xbd10132f, BG}));
        hero.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds a padded info column holding the title and an optional metadata line, and returns that
     * column so later sections are appended inside the same padding.
     */
    private static LinearLayout details(Activity activity, LinearLayout content, Model.Entry entry) {
        LinearLayout info = col(activity);
        info.setPadding(dp(activity, 19), 0, dp(activity, 19), 0);
        content.addView(info);

        TextView title = text(activity, entry.name, 25, WHITE, true);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);

        // Parts are joined with "  ·  " only between present values, and genre falls back to
        // category. Example: year "2020", blank rating and genre, category "Drama", duration "1h
        // 50m" gives "2020  ·  Drama  ·  1h 50m".
        String meta = "";
        if (!safe(entry.year).isEmpty()) meta += entry.year;
        if (!safe(entry.rating).isEmpty()) meta += (meta.isEmpty() ? "" : "  ·  ") + "★ " + entry.rating;
        if (!safe(entry.genre).isEmpty()) meta += (meta.isEmpty() ? "" : "  ·  ") + entry.genre;
        else if (!safe(entry.category).isEmpty()) meta += (meta.isEmpty() ? "" : "  ·  ") + entry.category;
        if (!safe(entry.duration).isEmpty()) meta += (meta.isEmpty() ? "" : "  ·  ") + entry.duration;
        // When every part is blank, the metadata line is omitted entirely rather than shown empty.
        if (!meta.isEmpty()) {
            TextView metaView = text(activity, meta, 12, DIM, false);
            metaView.setMaxLines(2);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(activity, 8);
            info.addView(metaView, params);
        }
        return info;
    }

    private static void overview(Activity activity, LinearLayout info, Model.Entry entry) {
        space(activity, info, 21);
        info.addView(text(activity, "Overview", 17, WHITE, true));
        space(activity, info, 8);
        // A blank or null description is replaced by the fixed placeholder sentence.
        TextView body = text(activity,
                safe(entry.description).isEmpty() ? "No synopsis has been supplied for this title."
                        : entry.description,
                14, DIM, false);
        // Adds 3dp of extra spacing per line and keeps the multiplier at 1.
        body.setLineSpacing(dp(activity, 3), 1f);
        info.addView(body);
    }

    /**
     * The director line appears only when non-blank; the cast section appears only when at least
     * one non-blank name remains after cleanup.
     */
    private static void credits(Activity activity, LinearLayout info, Model.Entry entry) {
        if (!safe(entry.director).isEmpty()) {
            space(activity, info, 15);
            TextView director = text(activity, "Director  ·  " + entry.director, 13, DIM, false);
            director.setMaxLines(2);
            info.addView(director);
        }

        // Cast may arrive as a JSON-like array string; strip brackets and quotes.
        String castValue = safe(entry.cast).replace("[", "").replace("]", "").replace("\"", "");
        // Example: ["Ann","Bo"] becomes Ann,Bo and splits into the chips "Ann" and "Bo".
        String[] cast = castValue.split(",");
        boolean hasCast = false;
        for (String item : cast) if (!item.trim().isEmpty()) hasCast = true;
        // Blank or separator-only cast returns here, before the "Cast" heading is added.
        if (!hasCast) return;

        space(activity, info, 22);
        info.addView(text(activity, "Cast", 17, WHITE, true));
        space(activity, info, 10);
        HorizontalScrollView castScroll = new HorizontalScrollView(activity);
        castScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout castRow = row(activity);
        castScroll.addView(castRow);
        int count = 0;
        for (String item : cast) {
            String name = item.trim();
            if (name.isEmpty()) continue;
            TextView chip = text(activity, name, 13, WHITE, false);
            chip.setBackground(bg(activity, 0xff182d86, 7));
            chip.setPadding(dp(activity, 14), dp(activity, 11), dp(activity, 14), dp(activity, 11));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 43));
            params.rightMargin = dp(activity, 8);
            castRow.addView(chip, params);
            // The pre-increment means the tenth chip added triggers the break, so at most 10 names
            // are shown.
            if (++count >= 10) break;
        }
        // The row is 48dp tall around 43dp chips, which leaves room for the chip padding.
        info.addView(castScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 48)));
    }

    /**
     * Adds nothing when all or choose is null. Otherwise it adds a hidden header and strip right
     * away, so their position on the page is fixed before the background lookup finishes.
     */
    private static void similar(Activity activity, LinearLayout content, Model.Entry current,
                                List<Model.Entry> all, Consumer<Model.Entry> choose) {
        if (all == null || choose == null) return;

        // Backing list for the adapter; it is changed only inside the UI-thread runnable below.
        java.util.ArrayList<Model.Entry> related = new java.util.ArrayList<>();
        LinearLayout header = row(activity);
        header.setPadding(dp(activity, 19), dp(activity, 16), dp(activity, 19), dp(activity, 10));
        header.addView(text(activity, "More Like This", 18, WHITE, true));
        header.setVisibility(View.GONE);
        content.addView(header);

        RecyclerView strip = new RecyclerView(activity);
        strip.setClipToPadding(false);
        strip.setPadding(dp(activity, 19), 0, dp(activity, 19), 0);
        strip.setLayoutManager(new LinearLayoutManager(
                activity, LinearLayoutManager.HORIZONTAL, false));
        RecyclerView.Adapter<RecyclerView.ViewHolder> similarAdapter =
                new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() { return related.size(); }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                LinearLayout card = col(activity);
                card.setClickable(true);
                card.setFocusable(true);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        dp(activity, 111), dp(activity, 188));
                params.rightMargin = dp(activity, 10);
                card.setLayoutParams(params);
                ImageView poster = new ImageView(activity);
                poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                poster.setBackground(bg(activity, PANEL, 5));
                card.addView(poster,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 157)));
                TextView label = text(activity, "", 12, WHITE, false);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 29)));
                // The poster and label are kept in the tag so binding can reach them without
                // searching; index 0 is the ImageView and index 1 the TextView.
                card.setTag(new Object[]{poster, label});
                return new RecyclerView.ViewHolder(card) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Model.Entry item = related.get(position);
                Object[] views = (Object[]) holder.itemView.getTag();
                ImageView poster = (ImageView) views[0];
                ((TextView) views[1]).setText(item.name);
                // Clearing the old request and drawable stops a recycled card from keeping a
                // previous title's poster when the new item has no logo URL.
                Glide.with(activity).clear(poster);
                poster.setImageDrawable(null);
                if (url(item.logo)) {
                    PosterArtwork.load(activity, item.logo)
                            .override(600, 900)
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .centerCrop()
                            .into(poster);
                }
                // The listener is replaced on every bind so it captures the item now shown in this
                // card.
                holder.itemView.setOnClickListener(view -> choose.accept(item));
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                Object[] views = (Object[]) holder.itemView.getTag();
                // Cancels any pending load for a card leaving the screen.
                Glide.with(activity).clear((ImageView) views[0]);
                super.onViewRecycled(holder);
            }
        };
        strip.setAdapter(similarAdapter);
        // The strip and header stay hidden unless the lookup returns at least one title.
        strip.setVisibility(View.GONE);
        content.addView(strip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 191)));

        // The copied list lets the worker thread read its own list even if the caller later
        // changes all; the entries themselves are still shared.
        java.util.ArrayList<Model.Entry> snapshot = new java.util.ArrayList<>(all);
        // If a newer lookup replaces this task while it is still queued, this task never runs and
        // this screen's strip stays hidden.
        RELATED.execute(() -> {
            java.util.List<Model.Entry> found =
                    SimilarTitles.find(current, snapshot, 18);
            activity.runOnUiThread(() -> {
                // Results are dropped if the activity is closing or if content is detached, for
                // example after a later shell call has rebuilt root; an empty result also leaves
                // everything hidden.
                if (activity.isFinishing() || activity.isDestroyed()
                        || !content.isAttachedToWindow() || found.isEmpty()) return;
                related.addAll(found);
                similarAdapter.notifyDataSetChanged();
                header.setVisibility(View.VISIBLE);
                strip.setVisibility(View.VISIBLE);
            });
        });
    }

    /**
     * Builds the movie screen: hero 234dp tall, a full-width play button between the metadata and
     * the overview, then credits and related titles.
     */
    public static void movie(Activity activity, LinearLayout root, Model.Entry entry,
                             List<Model.Entry> all, Runnable back, Runnable play,
                             Consumer<Model.Entry> choose) {
        LinearLayout content = shell(activity, root, "Movies", back);
        hero(activity, content, entry, 234);
        LinearLayout info = details(activity, content, entry);
        space(activity, info, 17);
        // The label colour matches the cast chip background, set on a WHITE rounded button.
        TextView watch = text(activity, "▶   Play movie", 15, 0xff182d86, true);
        watch.setGravity(Gravity.CENTER);
        watch.setBackground(bg(activity, WHITE, 7));
        watch.setFocusable(true);
        watch.setClickable(true);
        watch.setOnClickListener(view -> play.run());
        info.addView(watch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 48)));
        overview(activity, info, entry);
        credits(activity, info, entry);
        similar(activity, content, entry, all, choose);
    }

    /**
     * Builds the series screen: shorter 198dp hero, no play button, an episodes panel after the
     * credits, then related titles; episodes must be non-null because its size is read directly.
     */
    public static void series(Activity activity, LinearLayout root, Model.Entry entry,
                              List<Model.Episode> episodes, List<Model.Entry> all,
                              Runnable back, PremiumScreens.EpisodeSelect choose,
                              Consumer<Model.Entry> similarChoose) {
        LinearLayout content = shell(activity, root, "Series", back);
        hero(activity, content, entry, 198);
        LinearLayout info = details(activity, content, entry);
        overview(activity, info, entry);
        credits(activity, info, entry);

        space(activity, info, 21);
        LinearLayout episodesPanel = col(activity);
        info.addView(episodesPanel);
        LinearLayout episodeHeader = row(activity);
        episodeHeader.addView(text(activity, "Episodes", 18, WHITE, true),
                new LinearLayout.LayoutParams(0, dp(activity, 35), 1f));
        // The count covers all episodes in every season, not only the selected one.
        episodeHeader.addView(text(activity, episodes.size() + " available", 12, DIM, false));
        episodesPanel.addView(episodeHeader);

        if (episodes.isEmpty()) {
            episodesPanel.addView(text(activity, "Your provider has not supplied any episodes.", 13, DIM, false));
        } else {
            // Season label -> indexes into episodes, in first-seen order.
            LinkedHashMap<String, List<Integer>> seasons = new LinkedHashMap<>();
            // Example: seasons "1","1","2" give {"1":[0,1], "2":[2]}; a null season becomes the
            // key "" and its chip reads "Season ".
            for (int index = 0; index < episodes.size(); index++) {
                String season = safe(episodes.get(index).season);
                if (!seasons.containsKey(season)) seasons.put(season, new ArrayList<>());
                seasons.get(season).add(index);
            }

            HorizontalScrollView seasonScroll = new HorizontalScrollView(activity);
            seasonScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout seasonRow = row(activity);
            seasonScroll.addView(seasonRow);
            seasonScroll.setFocusable(false);
            episodesPanel.addView(seasonScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 51)));

            RecyclerView listing = new RecyclerView(activity);
            listing.setLayoutManager(new LinearLayoutManager(activity));
            listing.setNestedScrollingEnabled(true);
            listing.setClipToPadding(false);
            episodesPanel.addView(listing, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, Math.min(492, Math.max(172, episodes.size() * 86)))));

            // The first season in first-seen order starts selected; the map is non-empty here
            // because episodes is.
            final String[] selectedSeason = new String[]{seasons.keySet().iterator().next()};
            // The one-element array lets the runnable refer to itself, so a chip click can redraw
            // the whole section.
            final Runnable[] renderEpisodes = new Runnable[1];
            // Each run rebuilds every season chip and installs a fresh adapter for the selected
            // season, rather than updating the existing ones.
            renderEpisodes[0] = () -> {
                seasonRow.removeAllViews();
                for (String season : seasons.keySet()) {
                    boolean active = season.equals(selectedSeason[0]);
                    TextView seasonChip = text(activity, "Season " + season, 12,
                            active ? BG : WHITE, active);
                    seasonChip.setGravity(Gravity.CENTER);
                    seasonChip.setFocusable(true);
                    seasonChip.setClickable(true);
                    seasonChip.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);
                    seasonChip.setBackground(bg(activity, active ? ACCENT : PANEL, 6));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 33));
                    params.rightMargin = dp(activity, 8);
                    seasonRow.addView(seasonChip, params);
                    seasonChip.setOnClickListener(view -> {
                        selectedSeason[0] = season;
                        renderEpisodes[0].run();
                        listing.scrollToPosition(0);
                    });
                }

                // Each new adapter captures the index list of the season selected at that moment.
                List<Integer> selectedIndexes = seasons.get(selectedSeason[0]);
                listing.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    @Override public int getItemCount() { return selectedIndexes.size(); }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                        LinearLayout row = col(activity);
                        row.setPadding(dp(activity, 13), dp(activity, 10),
                                dp(activity, 13), dp(activity, 10));
                        row.setBackground(bg(activity, PANEL, 7));
                        row.setFocusable(true);
                        row.setClickable(true);
                        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                                RecyclerView.LayoutParams.MATCH_PARENT, dp(activity, 79));
                        params.bottomMargin = dp(activity, 7);
                        row.setLayoutParams(params);
                        TextView episodeTitle = text(activity, "", 14, WHITE, true);
                        episodeTitle.setMaxLines(2);
                        episodeTitle.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(episodeTitle);
                        TextView meta = text(activity, "", 12, DIM, false);
                        meta.setMaxLines(1);
                        meta.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(meta);
                        row.setTag(new TextView[]{episodeTitle, meta});
                        return new RecyclerView.ViewHolder(row) { };
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        // The position inside the season maps back to the index in the full
                        // episodes list, and that full index is what choose receives.
                        int episodeIndex = selectedIndexes.get(position);
                        Model.Episode episode = episodes.get(episodeIndex);
                        TextView[] views = (TextView[]) holder.itemView.getTag();
                        String number = safe(episode.number);
                        views[0].setText((number.isEmpty() ? "" : number + "  ·  ") + episode.name);
                        views[1].setText(safe(episode.description).isEmpty()
                                ? safe(episode.duration) : episode.description);
                        holder.itemView.setOnClickListener(
                                view -> choose.choose(episodeIndex));
                        // Hands each bound row, with its position and the season's episode count,
                        // to EpisodeListNavigation.bind.
                        EpisodeListNavigation.bind(listing,
                                holder.itemView, position, selectedIndexes.size());
                    }
                });
                // Returns to the top whenever the season's list is installed.
                listing.scrollToPosition(0);
            };
            renderEpisodes[0].run();
        }

        // Called last, so the related-titles strip sits below the episodes panel.
        similar(activity, content, entry, all, similarChoose);
    }
}
