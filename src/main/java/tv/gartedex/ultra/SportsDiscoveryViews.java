/*
 * Builds the sports sections of a screen inside a given LinearLayout. These are a fixed row of
 * sport destination cards, on-demand rails fed by SportsCatalogue, and a For you rail of followed
 * teams' fixtures fed by SharedSportsSchedule. Each data-driven rail registers its update callback
 * with its source through observe. That ties the registration to the rail row being attached to a
 * window, so a detached section receives no updates. Rail holds a heading, a status line and a
 * horizontal card list, and its set method decides whether the list or the status message is
 * shown.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class SportsDiscoveryViews {
    private SportsDiscoveryViews() {
    }

    static void onDemand(Activity activity, LinearLayout content,
                         PremiumScreens.Navigation navigation) {
        // The destination row is added even when there is no catalogue; only the on-demand rail
        // depends on the catalogue.
        destinations(activity, content, navigation);
        final SportsCatalogue catalogue = navigation.sportsCatalogue();
        if (catalogue == null) return;
        Rail<Model.Entry> rail = new Rail<>(activity, content, "Sport on demand",
                (card, entry) -> card.bind(entry, false, () -> navigation.open(entry), navigation), true);
        // The same Runnable instance goes to observe and to remove, so removing it from the
        // catalogue's listener set finds it.
        Runnable update = railUpdate(rail, catalogue);
        // Listens to the catalogue only while the rail row is attached.
        observe(rail.row, () -> catalogue.observe(update), () -> catalogue.remove(update));
    }

    static void related(Activity activity, LinearLayout content,
                        PremiumScreens.Navigation navigation, String category,
                        TvGridRecyclerView mainGrid) {
        final SportsCatalogue catalogue = navigation.sportsCatalogue();
        // Without a catalogue nothing at all is added for the related rail.
        if (catalogue == null) return;
        LinearLayout container = Ui.vertical(activity);
        content.addView(container);
        // Hidden until the catalogue holds entries for this category.
        container.setVisibility(View.GONE);
        // f1, ufc and boxing have their own titles; every other category is titled Football.
        String title = "f1".equals(category) ? "F1" : "ufc".equals(category)
                ? "UFC" : "boxing".equals(category) ? "Boxing" : "Football";
        Rail<Model.Entry> rail = new Rail<>(activity, container, title + " on demand",
                (card, entry) -> card.bind(entry, false, () -> navigation.open(entry), navigation));
        mainGrid.downTo(rail.row);
        rail.row.above(mainGrid);
        Runnable update = () -> {
            // A category absent from the map gives an empty list, which hides the whole container,
            // its status line included.
            List<Model.Entry> entries = catalogue.destinations.getOrDefault(category, Collections.emptyList());
            rail.set(entries, "");
            container.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
        };
        observe(rail.row, () -> catalogue.observe(update), () -> catalogue.remove(update));
    }

    private static void destinations(Activity activity, LinearLayout content,
                                      PremiumScreens.Navigation navigation) {
        TextView title = Ui.text(activity, "Browse sports", 20, 0xFFF6F6FA, true);
        title.setPadding(0, Ui.dp(activity, 20), 0, Ui.dp(activity, 12));
        content.addView(title);
        // categories and labels are parallel arrays: index i of one pairs with index i of the
        // other.
        final String[] categories = {"football", "boxing", "tennis", "ufc", "nfl", "f1", "darts",
                "cricket", "golf"};
        final String[] labels = {"Football", "Boxing", "Tennis", "UFC", "NFL", "F1", "Darts",
                "Cricket", "Golf"};
        final boolean compact = MobileScreens.enabled(activity);
        // Width in dp is 224 on compact layouts. Otherwise it is a quarter of the screen width
        // minus 114, with a minimum of 160. For example, a 960 dp screen gives (960 - 114) / 4 =
        // 211 wide and 211 * 9 / 16 = 118 high.
        int width = compact ? 224 : Math.max(160, (activity.getResources()
                .getConfiguration().screenWidthDp - 114) / 4);
        int height = width * 9 / 16;
        HomeRowRecyclerView row = new HomeRowRecyclerView(activity);
        row.setContentDescription("Sports destinations");
        row.setFocusable(false);
        row.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        row.setItemAnimator(null);
        row.setHasFixedSize(true);
        row.setNestedScrollingEnabled(false);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return categories.length;
            }

            @Override
            public long getItemId(int position) {
                // Stable ids come from the category string's hash, so each card keeps its id
                // across rebinds.
                return categories[position].hashCode();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Cards are sized in dp to the computed width and height, with a 14 dp gap on the
                // right.
                LandscapeMediaCard card = new LandscapeMediaCard(activity, width, height);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        Ui.dp(activity, width), Ui.dp(activity, height));
                params.rightMargin = Ui.dp(activity, 14);
                card.setLayoutParams(params);
                return new RecyclerView.ViewHolder(card) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.itemView.setTag("sport-destination:" + categories[position]);
                ((LandscapeMediaCard) holder.itemView).bindDestination(categories[position],
                        labels[position], () -> navigation.select(categories[position]));
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                ((LandscapeMediaCard) holder.itemView).release();
            }
        };
        adapter.setHasStableIds(true);
        row.setAdapter(adapter);
        row.setClipToPadding(false);
        row.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
        // The row height adds 12 dp to cover the 6 dp padding above and below.
        content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(activity, height + 12)));
        row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Rebinds every card on attach, because detaching released them.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Releases each visible card on detach; recycled cards are released in
                // onViewRecycled instead.
                for (int index = 0; index < row.getChildCount(); index++) {
                    if (row.getChildAt(index) instanceof LandscapeMediaCard) {
                        ((LandscapeMediaCard) row.getChildAt(index)).release();
                    }
                }
            }
        });
    }

    private static Runnable railUpdate(Rail<Model.Entry> rail, SportsCatalogue source) {
        return new Runnable() {
            @Override
            public void run() {
                // Reads the loading flag at call time to choose the message, which shows only
                // while entries is empty.
                rail.set(source.entries, source.loading
                        ? "Loading your sports catalogue…"
                        : "No on-demand sports programmes in your available catalogue.");
            }
        };
    }

    static void teams(Activity activity, LinearLayout content,
                      PremiumScreens.Navigation navigation) {
        final SharedSportsSchedule schedule = navigation.sports();
        // Without a schedule, neither the follow button nor the rail is added.
        if (schedule == null) return;
        TextView follow = Ui.button(activity, "Follow teams", false);
        follow.setContentDescription("Follow teams");
        content.addView(follow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dp(activity, 41)));
        final Rail<SportsOnNowPolicy.Event> rail = new Rail<>(activity, content, "For you",
                (card, event) -> {
                    // Times are epoch seconds. An event whose start has passed binds as live and
                    // opens its channel. A future event jumps to the live section and its
                    // channel's category.
                    if (event.start <= System.currentTimeMillis() / 1000L) {
                        card.bindLive(event, System.currentTimeMillis() / 1000L,
                                () -> navigation.open(event.channel));
                    } else {
                        card.bindUpcoming(event, () -> {
                            navigation.select("live");
                            navigation.category("live", event.channel.category);
                        });
                    }
                });
        // The dialog's Done button changes this set in place, and update reads it, so both see the
        // same selection.
        final Set<String> followed = DiscoveryState.followed(activity);
        final Runnable update = () -> {
            SharedSportsSchedule.Snapshot snapshot = schedule.snapshot();
            LinkedHashMap<String, SportsOnNowPolicy.Event> unique = new LinkedHashMap<>();
            for (String team : followed) {
                for (SportsOnNowPolicy.Event event : snapshot.teams
                        .getOrDefault(team, Collections.emptyList())) {
                    // A match between two followed teams appears under both teams, and key plus
                    // start keeps one copy. For example, when following Reds and Blues, their one
                    // fixture is listed once.
                    unique.putIfAbsent(event.key() + ":" + event.start, event);
                }
            }
            List<SportsOnNowPolicy.Event> events = new ArrayList<>(unique.values());
            events.sort((left, right) -> Long.compare(left.start, right.start));
            // Sorted by start, earliest first, and cut to the first 24.
            rail.set(events.size() > 24 ? new ArrayList<>(events.subList(0, 24)) : events,
                    followed.isEmpty()
                            ? "Follow teams to find their live and upcoming fixtures here."
                            : "No fixtures for your teams in the available guide.");
        };
        follow.setOnClickListener(clickedView -> {
            // Case-insensitive order sorts the dialog list; keys that differ only by case collapse
            // into one choice.
            TreeSet<String> choices = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            // Followed teams go in first and are never cut. Schedule teams fill in only until the
            // set reaches 96.
            choices.addAll(followed);
            for (String team : schedule.snapshot().teams.keySet()) {
                if (choices.size() >= 96) break;
                choices.add(team);
            }
            if (choices.isEmpty()) {
                new AlertDialog.Builder(activity).setTitle("Follow teams")
                        .setMessage("Teams become available when named fixtures arrive in your guide.")
                        .setPositiveButton("OK", null).show();
                return;
            }
            // The arrays follow the sorted set's order, so labels and selected line up with teams
            // by index.
            final String[] teams = choices.toArray(new String[0]);
            final String[] labels = new String[teams.length];
            final boolean[] selected = new boolean[teams.length];
            // Edits go to a draft, so Cancel leaves the followed set untouched.
            final Set<String> draft = new HashSet<>(followed);
            for (int index = 0; index < teams.length; index++) {
                labels[index] = SportsDiscoveryPolicy.label(teams[index]);
                selected[index] = draft.contains(teams[index]);
            }
            new AlertDialog.Builder(activity).setTitle("Follow teams")
                    .setMultiChoiceItems(labels, selected, (dialog, which, checked) -> {
                        if (checked) draft.add(teams[which]);
                        else draft.remove(teams[which]);
                    })
                    .setPositiveButton("Done", (dialog, which) -> {
                        // Done replaces the followed set, saves it, and refreshes the rail at once
                        // rather than waiting for the schedule.
                        followed.clear();
                        followed.addAll(draft);
                        DiscoveryState.follow(activity, followed);
                        update.run();
                    }).setNegativeButton("Cancel", null).show();
        });
        observe(rail.row, () -> schedule.observe(update), () -> schedule.remove(update));
    }

    /**
     * Starts on each attach and stops on each detach. The final check covers a view that is
     * already attached, whose attach callback will not fire again until it detaches.
     */
    private static void observe(View view, Runnable start, Runnable stop) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                start.run();
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
                stop.run();
            }
        });
        if (view.isAttachedToWindow()) start.run();
    }

    /**
     * Binds one item to a card; onBindViewHolder calls it.
     */
    interface Binder<T> {
        void bind(LandscapeMediaCard card, T item);
    }

    /**
     * A titled horizontal list of 240 by 135 dp cards, with a status line shown in its place when
     * the list is empty. Items must be Model.Entry or SportsOnNowPolicy.Event, because getItemId
     * casts to one of those two types.
     */
    static final class Rail<T> {
        final List<T> items = new ArrayList<>();
        final TextView status;
        final HomeRowRecyclerView row;
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

        Rail(Activity activity, LinearLayout content, String title, Binder<T> binder) {
            this(activity, content, title, binder, true);
        }

        Rail(Activity activity, LinearLayout content, String title, Binder<T> binder,
             boolean showTitle) {
            TextView heading = Ui.text(activity, title, 20, 0xFFF6F6FA, true);
            heading.setPadding(0, Ui.dp(activity, 20), 0, Ui.dp(activity, 12));
            // With showTitle false the heading is built but never added.
            if (showTitle) content.addView(heading);
            status = Ui.text(activity, "", 14, 0xFFBFC5D0, false);
            content.addView(status);
            row = new HomeRowRecyclerView(activity);
            row.setContentDescription(title);
            row.setFocusable(false);
            row.setPreserveFocusAfterLayout(true);
            row.setLayoutManager(new LinearLayoutManager(
                    activity, LinearLayoutManager.HORIZONTAL, false));
            row.setItemAnimator(null);
            row.setHasFixedSize(true);
            row.setNestedScrollingEnabled(false);
            adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public int getItemCount() {
                    return items.size();
                }

                @Override
                public long getItemId(int position) {
                    T item = items.get(position);
                    String key = item instanceof Model.Entry
                            ? ((Model.Entry) item).type + ":" + ((Model.Entry) item).id
                            : ((SportsOnNowPolicy.Event) item).key() + ":"
                            + ((SportsOnNowPolicy.Event) item).start;
                    // A 64-bit FNV-1a hash over type:id for entries or key:start for events. This
                    // gives stable ids that follow the item rather than its position.
                    long hash = 0xcbf29ce484222325L;
                    for (int index = 0; index < key.length(); index++) {
                        hash = (hash ^ key.charAt(index)) * 0x100000001b3L;
                    }
                    return hash;
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LandscapeMediaCard card = new LandscapeMediaCard(activity, 240, 135);
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                            Ui.dp(activity, 240), Ui.dp(activity, 135));
                    params.rightMargin = Ui.dp(activity, 14);
                    card.setLayoutParams(params);
                    return new RecyclerView.ViewHolder(card) { };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    binder.bind((LandscapeMediaCard) holder.itemView, items.get(position));
                }

                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    ((LandscapeMediaCard) holder.itemView).release();
                }
            };
            adapter.setHasStableIds(true);
            row.setAdapter(adapter);
            row.setClipToPadding(false);
            row.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6));
            // 147 dp is the 135 dp card plus 6 dp of padding above and below.
            content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 147)));
        }

        void set(List<T> next, String empty) {
            // RecyclerView throws if adapter data changes during layout, so the call is retried on
            // a later pass of the message loop.
            if (row.isComputingLayout()) {
                row.post(() -> set(next, empty));
                return;
            }
            // Unchanged contents skip the full rebind, but progress and status below still refresh
            // on every call.
            if (!items.equals(next)) {
                items.clear();
                items.addAll(next);
                adapter.notifyDataSetChanged();
            }
            // Refreshes live progress on the visible cards using the current epoch seconds.
            for (int index = 0; index < row.getChildCount(); index++) {
                if (row.getChildAt(index) instanceof LandscapeMediaCard) {
                    ((LandscapeMediaCard) row.getChildAt(index))
                            .updateLiveProgress(System.currentTimeMillis() / 1000L);
                }
            }
            // The status text is always set but is visible only while the list is empty; the row
            // hides in that case.
            status.setText(empty);
            status.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            row.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
