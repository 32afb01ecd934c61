/*
 * Builds the sports hub page for one sport key: a header with navigation buttons and a grid of
 * event cards and on-demand programmes, grouped under full-width section headings. A single
 * mutable row list is shared by the adapter, the "On demand" jump button, the focus filter and the
 * update task. That task rebuilds the rows from the shared schedule and the catalogue and replaces
 * the list only when it differs. It re-runs whenever either source notifies while the grid is
 * attached to a window.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class SportsHubScreen {
    /**
     * True for exactly the nine sport keys this screen can render.
     */
    static boolean isDestination(String destination) {
        return Arrays.asList("football", "boxing", "tennis", "ufc", "nfl", "f1", "darts", "cricket", "golf").contains(destination);
    }

    /**
     * The sport must be non-empty. For keys other than the three acronym codes, the title is built
     * from the first character plus the rest.
     */
    static void render(Activity activity, LinearLayout content, PremiumScreens.Navigation navigation, String sport) {
        // Three short codes are upper-cased whole, for example "f1" gives "F1", while others are
        // capitalised, so "darts" gives "Darts".
        String title = sport.equals("ufc") || sport.equals("nfl") || sport.equals("f1") ? sport.toUpperCase(Locale.ROOT) : sport.substring(0, 1).toUpperCase(Locale.ROOT) + sport.substring(1);
        // Specialist sports (tennis, nfl, darts, cricket, golf) build their cards from live and
        // upcoming events instead of the hub map, and never show the all-PPV button.
        boolean specialist = !Arrays.asList("football", "boxing", "ufc", "f1").contains(sport);
        boolean mobile = MobileScreens.enabled(activity);
        LinearLayout panel = Ui.vertical(activity);
        panel.setPadding(Ui.dp(activity, mobile ? 20 : 36), Ui.dp(activity, 17), Ui.dp(activity, mobile ? 20 : 36), 0);
        content.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(header);
        TextView heading = Ui.text(activity, title, 28, 0xFFF6F6FA, true);
        // On mobile the heading sits above the button row, at panel index 0. Otherwise it takes
        // all spare width, with weight 1, at the row's left.
        if (mobile) panel.addView(heading, 0); else header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView back = Ui.button(activity, "Back to Sport", false); back.setContentDescription("Back to Sport"); header.addView(back);
        back.setOnClickListener(v -> navigation.select("sport"));
        // The button is inserted before the last header child (back), giving heading, all-PPV,
        // back. Math.max keeps the index at 0 when back is the only child on mobile.
        TextView allPpv = Ui.button(activity, "All PPV channels", false); allPpv.setContentDescription("All PPV channels"); LinearLayout.LayoutParams allLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 41)); allLayout.rightMargin = Ui.dp(activity, 10); header.addView(allPpv, Math.max(0, header.getChildCount() - 1), allLayout);
        // On wider layouts this also goes before back, giving heading, all-PPV, on demand, back.
        // It starts hidden until the catalogue supplies programmes.
        TextView demand = Ui.button(activity, "On demand", false); demand.setContentDescription("Jump to " + title + " on demand"); demand.setVisibility(View.GONE); LinearLayout.LayoutParams demandLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 41)); demandLayout.rightMargin = Ui.dp(activity, 10); if (!mobile) header.addView(demand, Math.max(0, header.getChildCount() - 1), demandLayout);
        TextView subtitle = Ui.text(activity, sport.equals("football") ? "Premier League • Championship • more football" : sport.equals("f1") ? "Races, qualifying, practice and F1 on demand" : specialist ? "Available broadcasts and on-demand programmes" : "Live events, upcoming bouts and PPV channels", 14, 0xFFBFC5D0, false); subtitle.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 10)); panel.addView(subtitle);
        // On mobile the jump button gets its own line under the subtitle instead.
        if (mobile) { demandLayout.bottomMargin = Ui.dp(activity, 8); panel.addView(demand, demandLayout); }

        SharedSportsSchedule schedule = navigation.sports();
        SportsCatalogue catalogue = navigation.sportsCatalogue();
        TvGridRecyclerView feeds = new TvGridRecyclerView(activity);
        feeds.useRemoteVerticalNavigation();
        feeds.setContentDescription(title + (sport.equals("football") ? " fixtures" : " PPV channels"));
        feeds.setTag("gartedex_tv_active_category");
        feeds.rememberWithin(schedule, sport); feeds.upTo(back);
        TvPageFocus.gridControls(activity, content, feeds, back, allPpv);
        allPpv.setOnClickListener(v -> allPpv(activity, navigation, schedule));
        feeds.setPreserveFocusAfterLayout(true); feeds.setItemAnimator(null);
        feeds.setClipToPadding(false); feeds.setPadding(0, 0, 0, Ui.dp(activity, 24)); panel.addView(feeds, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Width is in dp, minus both side paddings. For example, 960dp wide and not mobile gives
        // 960 - 72 = 888 and 888 / 254 = 3 columns; at least one column is always used.
        int available = activity.getResources().getConfiguration().screenWidthDp - (mobile ? 20 : 36) * 2;
        int columns = Math.max(1, available / 254); int gap = Ui.dp(activity, 14);
        // Converts to pixels and shares what is left after the (columns - 1) gaps, then makes each
        // thumbnail 16:9 from that width.
        int card = (Ui.dp(activity, available) - gap * (columns - 1)) / columns; int thumbHeight = card * 9 / 16;
        GridLayoutManager layoutManager = new TvGridRecyclerView.FocusLayoutManager(activity, columns); feeds.setLayoutManager(layoutManager);
        // Rows hold three kinds of object: String headings or messages, Card events and Entry
        // programmes. They are replaced only inside the update task.
        final List<Object> rows = new ArrayList<>();
        // Setting the up target is posted, so it copies back's up target after the setup running
        // now has finished.
        demand.setNextFocusDownId(feeds.getId()); feeds.enterOnDown(demand); content.post(() -> demand.setNextFocusUpId(back.getNextFocusUpId()));
        demand.setOnClickListener(v -> {
            // Focuses the first programme row, which is the first item after the event sections.
            for (int i = 0; i < rows.size(); i++) if (rows.get(i) instanceof Model.Entry) { feeds.focusPosition(i); return; }
        });
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() { return rows.size(); }
            // View type 0 is any String row, 1 is an event card, and 2 is a programme.
            @Override public int getItemViewType(int position) { return rows.get(position) instanceof PpvSportsPolicy.Card ? 1 : rows.get(position) instanceof Model.Entry ? 2 : 0; }
            // Key prefixes keep the three row kinds from colliding. Card keys also carry the
            // sport.
            @Override public long getItemId(int position) { Object value = rows.get(position); String key = value instanceof PpvSportsPolicy.Card ? sport + ":" + ((PpvSportsPolicy.Card) value).key
                    : value instanceof Model.Entry ? "vod:" + ((Model.Entry) value).type + ":" + ((Model.Entry) value).id : "heading:" + value;
                // 64-bit FNV-1a hash of the row key gives a stable id
                long hash = 0xcbf29ce484222325L; for (int i = 0; i < key.length(); i++) hash = (hash ^ key.charAt(i)) * 0x100000001b3L; return hash; }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { View child;
                // Cards and programmes share one fixed-size card view with the gap as bottom
                // spacing. Headings are full width and not focusable.
                if (type != 0) { LandscapeMediaCard landscape = new LandscapeMediaCard(activity, 240, 135); RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(card, thumbHeight); layout.bottomMargin = gap; landscape.setLayoutParams(layout); child = landscape; }
                else { TextView heading = Ui.text(activity, "", 20, 0xFFF6F6FA, true); child = heading; heading.setPadding(0, Ui.dp(activity, 14), 0, Ui.dp(activity, 12)); heading.setFocusable(false); heading.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)); }
                return new RecyclerView.ViewHolder(child) {}; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { Object value = rows.get(position);
                if (value instanceof PpvSportsPolicy.Card) { PpvSportsPolicy.Card ppv = (PpvSportsPolicy.Card) value; ((LandscapeMediaCard) holder.itemView).bindHub(ppv, () -> choose(activity, ppv, navigation)); }
                else if (value instanceof Model.Entry) { Model.Entry vod = (Model.Entry) value; ((LandscapeMediaCard) holder.itemView).bind(vod, false, () -> navigation.open(vod), navigation); }
                else { ((TextView) holder.itemView).setText(String.valueOf(value)); } }
            // Releases card resources before the holder is reused.
            @Override public void onViewRecycled(RecyclerView.ViewHolder holder) { if (holder.itemView instanceof LandscapeMediaCard) ((LandscapeMediaCard) holder.itemView).release(); super.onViewRecycled(holder); }
        };
        // Stable ids let the grid keep its views and focus across the full refreshes made by
        // notifyDataSetChanged. The focus filter accepts only card and programme positions inside
        // the current list.
        adapter.setHasStableIds(true); feeds.setAdapter(adapter); feeds.selectable(position -> position >= 0 && position < rows.size() && (rows.get(position) instanceof PpvSportsPolicy.Card || rows.get(position) instanceof Model.Entry));
        // Headings span every column, so each section starts on a fresh row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() { @Override public int getSpanSize(int position) { return adapter.getItemViewType(position) == 0 ? columns : 1; } });
        layoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true); layoutManager.getSpanSizeLookup().setSpanGroupIndexCacheEnabled(true);
        feeds.addItemDecoration(new RecyclerView.ItemDecoration() { @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) { int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION || adapter.getItemViewType(position) == 0) return; int column = layoutManager.getSpanSizeLookup().getSpanIndex(position, columns);
            // Shares the gap evenly across columns. For example, with 3 columns and a 42px gap,
            // column 0 gets left 0 and right 28, column 1 gets 14 and 14, and column 2 gets 28 and
            // 0. Every card loses 28px in total, and neighbours are always 42px apart.
            outRect.left = gap * column / columns; outRect.right = gap - gap * (column + 1) / columns; } });
        // Changing the adapter while RecyclerView computes a layout throws, so the task retries
        // one frame (16 ms) later.
        Runnable update = new Runnable() { @Override public void run() { if (activity.isFinishing() || activity.isDestroyed()) return; if (feeds.isComputingLayout()) { feeds.postDelayed(this, 16); return; }
            List<PpvSportsPolicy.Card> ppv = schedule == null ? Collections.emptyList() : schedule.snapshot().hubs.getOrDefault(sport, Collections.emptyList());
            allPpv.setVisibility(!specialist && schedule != null && !schedule.snapshot().ppvGroups.isEmpty() ? View.VISIBLE : View.GONE);
            // Current events come before upcoming ones. A sport matches when its enum name equals
            // the key, ignoring case.
            if (specialist && schedule != null) { List<PpvSportsPolicy.Card> dynamic = new ArrayList<>(); List<SportsOnNowPolicy.Event> events = new ArrayList<>(schedule.snapshot().current); events.addAll(schedule.snapshot().upcoming);
                // Start is compared in epoch seconds, so an event that has already begun is
                // labelled "On now". The card key joins the event key and its start.
                for (SportsOnNowPolicy.Event event : events) if (event.sport.name().equalsIgnoreCase(sport)) dynamic.add(new PpvSportsPolicy.Card(sport, event.key() + ":" + event.start,
                        event.title, event.start <= System.currentTimeMillis() / 1000 ? "On now" : "Coming up", event.start, event.end, Collections.singletonList(event.channel), event)); ppv = dynamic; }
            // Football always opens with the named league heading. Other sports start with an
            // empty section, so cards whose section is "" get no heading.
            List<Object> updated = new ArrayList<>(); String section = sport.equals("football") ? "Premier League" : ""; if (sport.equals("football")) updated.add(section);
            // A new heading is added each time the section changes. On leaving the league section
            // without having seen any league card, a placeholder line is added first. For example,
            // one card in section "Championship" gives league heading, placeholder,
            // "Championship", card.
            boolean premierLeague = false; for (PpvSportsPolicy.Card card : ppv) { if (!card.section.equals(section)) { if (!premierLeague && "Premier League".equals(section)) updated.add("No named Premier League fixtures supplied.");
                section = card.section; updated.add(section); } if ("Premier League".equals(card.section)) premierLeague = true;
                updated.add(card); }
            // With no cards, football still shows its league heading above this message.
            if (ppv.isEmpty()) updated.add("No " + title.toLowerCase(Locale.ROOT) + " events supplied yet. Your available PPV categories remain in the guide.");
            List<Model.Entry> programmes = catalogue == null ? Collections.emptyList() : catalogue.destinations.getOrDefault(sport, Collections.emptyList());
            // Focus moves to back first, because hiding a focused view would leave nothing
            // focused.
            if (programmes.isEmpty() && demand.hasFocus()) back.requestFocus();
            demand.setVisibility(programmes.isEmpty() ? View.GONE : View.VISIBLE);
            if (!programmes.isEmpty()) { updated.add(title + " on demand"); updated.addAll(programmes); }
            // Compares element by element: cards with same(), strings and entries with equals().
            // An unchanged result returns early, so scroll and focus are left alone.
            boolean same = rows.size() == updated.size(); for (int i = 0; same && i < rows.size(); i++) { Object left = rows.get(i); Object right = updated.get(i);
                same = left instanceof PpvSportsPolicy.Card && right instanceof PpvSportsPolicy.Card ? same((PpvSportsPolicy.Card) left, (PpvSportsPolicy.Card) right) : left.equals(right); }
            if (same) return; rows.clear(); rows.addAll(updated); adapter.notifyDataSetChanged(); } };
        feeds.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // With no schedule the task runs once by hand. Registering with each source makes
            // later changes re-run it.
            @Override public void onViewAttachedToWindow(View view) { if (schedule != null) schedule.observe(update); else update.run(); if (catalogue != null) catalogue.observe(update); }
            // Drops any pending 16 ms retry and both subscriptions, then releases the cards still
            // on screen.
            @Override public void onViewDetachedFromWindow(View view) { feeds.removeCallbacks(update); if (schedule != null) schedule.remove(update); if (catalogue != null) catalogue.remove(update);
                for (int i = 0; i < feeds.getChildCount(); i++) if (feeds.getChildAt(i) instanceof LandscapeMediaCard) ((LandscapeMediaCard) feeds.getChildAt(i)).release(); }
        });
        // Fills the grid right away. If the grid was already attached when it was added, the
        // attach callback never fires for this listener, so both sources are subscribed here.
        update.run(); if (feeds.isAttachedToWindow()) { if (schedule != null) schedule.observe(update); if (catalogue != null) catalogue.observe(update); }
    }

    /**
     * Two cards match when key, title, section, start, end and feed count agree, and each feed at
     * the same index is the same object by reference.
     */
    private static boolean same(PpvSportsPolicy.Card left, PpvSportsPolicy.Card right) {
        if (!(left.key.equals(right.key) && left.title.equals(right.title) && left.section.equals(right.section)
                && left.start == right.start && left.end == right.end && left.feeds.size() == right.feeds.size())) return false;
        for (int i = 0; i < left.feeds.size(); i++) if (left.feeds.get(i) != right.feeds.get(i)) return false;
        return true;
    }

    /**
     * Does nothing without a schedule or PPV groups. A single group opens the live category
     * directly, and several groups open a picker. Both paths switch to "live" before choosing the
     * category.
     */
    private static void allPpv(Activity activity, PremiumScreens.Navigation navigation, SharedSportsSchedule schedule) {
        if (schedule == null) return; List<String> groups = schedule.snapshot().ppvGroups; if (groups.isEmpty()) return;
        if (groups.size() == 1) { navigation.select("live"); navigation.category("live", groups.get(0)); return; }
        new AlertDialog.Builder(activity).setTitle("PPV categories").setItems(groups.toArray(new String[0]), (dialog, index) -> { navigation.select("live"); navigation.category("live", groups.get(index)); }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Offers only feeds that pass the visibility filter, and does nothing if none remain. The
     * picker indexes that same filtered list, so each label opens its own entry.
     */
    private static void choose(Activity activity, PpvSportsPolicy.Card card, PremiumScreens.Navigation navigation) {
        List<Model.Entry> feeds = ChannelVisibility.visible(activity, card.feeds); if (feeds.isEmpty()) return; String[] labels = new String[feeds.size()]; for (int i = 0; i < labels.length; i++) labels[i] = ChannelDisplay.clean(feeds.get(i).name);
        new AlertDialog.Builder(activity).setTitle(card.title + " — choose feed").setItems(labels, (dialog, index) -> navigation.open(feeds.get(index))).setNegativeButton("Cancel", null).create().show();
    }
}
