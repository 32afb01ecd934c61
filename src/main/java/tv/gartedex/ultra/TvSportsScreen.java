/*
 * Builds the sport screen as a scrolling column of sections and fills its Coming up rail from
 * programme guides. When the navigation has no shared sports schedule, a local Session drives the
 * rail. It loads the sport channel list on a worker and asks the navigation for each channel's
 * guide one at a time, keeping results in a map. It then reruns a selection on the worker, both on
 * new data and on a timer, to pick the upcoming events. An epoch counter ties every asynchronous
 * reply to the start that issued it, and the section's attach and detach events start and stop the
 * session.
 */
package tv.gartedex.ultra;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TvSportsScreen {
    /**
     * A single worker with room for two waiting tasks; any further submission silently drops the
     * oldest waiting task, so under a burst only the newest work is kept.
     */
    private static final ExecutorService WORK = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2), work -> {
        Thread thread = new Thread(work, "AcmeUpcomingSport");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }, new ThreadPoolExecutor.DiscardOldestPolicy());

    private TvSportsScreen() {
    }

    /**
     * Sections are added in order: the on-now rail, upcoming events, then on-demand content. The
     * shortcuts row is handed to the upcoming section rather than added here.
     */
    static void render(android.app.Activity activity, LinearLayout root, List<Model.Entry> visibleEntries,
            PremiumScreens.Navigation navigation) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFocusable(false);
        scroll.setVerticalScrollBarEnabled(false);
        // MATCH_PARENT width with zero height and weight 1, so the scroll view takes all the
        // height left in root.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout content = Ui.vertical(activity);
        content.setPadding(Ui.dp(activity, 36), Ui.dp(activity, 17),
                Ui.dp(activity, 36), Ui.dp(activity, 26));
        scroll.addView(content);
        content.addView(Ui.text(activity, "Sport", 28, 0xFFF6F6FA, true));
        TextView subtitle = Ui.text(activity, "Live, upcoming and on-demand sport",
                14, 0xFFBFC5D0, false);
        subtitle.setPadding(0, Ui.dp(activity, 9), 0, Ui.dp(activity, 12));
        content.addView(subtitle);
        LinearLayout shortcuts = Ui.horizontal(activity);
        SportsOnNowRail.appendDedicated(activity, content, visibleEntries, navigation);
        upcoming(activity, content, visibleEntries, navigation, shortcuts);
        SportsDiscoveryViews.onDemand(activity, content, navigation);
    }

    /**
     * When the navigation supplies a shared sports schedule, rendering is delegated entirely;
     * otherwise a local rail is built and fed by the Session below.
     */
    private static void upcoming(android.app.Activity activity, LinearLayout content, List<Model.Entry> entries,
            PremiumScreens.Navigation navigation, LinearLayout shortcuts) {
        SharedSportsSchedule shared = navigation.sports();
        if (shared != null) {
            SportsScheduleViews.upcoming(activity, content, navigation, shared, shortcuts);
            return;
        }
        LinearLayout section = Ui.vertical(activity);
        content.addView(section, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = Ui.text(activity, "Coming up", 20, 0xFFF6F6FA, true);
        title.setPadding(0, Ui.dp(activity, 16), 0, Ui.dp(activity, 12));
        section.addView(title);
        TextView empty = Ui.text(activity, "Checking upcoming events…", 14, 0xFFBFC5D0, false);
        section.addView(empty);
        HomeRowRecyclerView rail = new HomeRowRecyclerView(activity);
        rail.setContentDescription("Upcoming sport");
        rail.setFocusable(false);
        rail.setPreserveFocusAfterLayout(true);
        rail.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        rail.setItemAnimator(null);
        rail.setHasFixedSize(true);
        rail.setNestedScrollingEnabled(false);
        section.addView(rail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 151)));
        ArrayList<SportsOnNowPolicy.Event> events = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return events.size();
            }

            @Override
            public long getItemId(int position) {
                SportsOnNowPolicy.Event event = events.get(position);
                // FNV-1a hash of channel, start and title as a stable item id.
                String key = event.channel.id + "\n" + event.start + "\n" + event.title;
                // Each char is XORed in before the multiply, and long overflow wraps as the
                // algorithm expects.
                long hash = 0xcbf29ce484222325L;
                for (int index = 0; index < key.length(); index++) {
                    hash = (hash ^ key.charAt(index)) * 0x100000001b3L;
                }
                return hash;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                LandscapeMediaCard card = new LandscapeMediaCard(activity, 240, 135);
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        Ui.dp(activity, 240), Ui.dp(activity, 135));
                params.rightMargin = Ui.dp(activity, 14);
                card.setLayoutParams(params);
                return new RecyclerView.ViewHolder(card) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                SportsOnNowPolicy.Event event = events.get(position);
                ((LandscapeMediaCard) holder.itemView).bindUpcoming(event, () -> {
                    navigation.select("live");
                    navigation.category("live", event.channel.category);
                });
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                ((LandscapeMediaCard) holder.itemView).release();
            }
        };
        adapter.setHasStableIds(true);
        rail.setAdapter(adapter);

        Handler ui = new Handler(Looper.getMainLooper());
        // Every Session field is read and written only on the main thread; worker tasks just
        // compute, then post their results back through ui.
        class Session implements Runnable {
            /**
             * active gates all work, scheduled and matching coalesce selection passes, dirty
             * records data that arrived after the last pass began, done marks a full pass over the
             * channels, epoch invalidates replies from an earlier start, index is the next channel
             * to fetch and nextFetch is the elapsed-realtime time at which a new pass may begin.
             */
            boolean active;
            boolean scheduled;
            boolean matching;
            boolean dirty;
            boolean done;
            int epoch;
            int index;
            long nextFetch;
            List<Model.Entry> channels = Collections.emptyList();
            /**
             * Latest programmes per channel id, kept across refresh passes and cleared only by
             * start.
             */
            final Map<String, List<ProviderRepository.Programme>> data = new LinkedHashMap<>();
            /**
             * A single Runnable instance, so stop can cancel the pending selection with
             * removeCallbacks.
             */
            final Runnable filter = this::match;

            /**
             * Resets the pass and the data, sets the next refresh a minute out and loads the
             * channel list on WORK; the captured epoch discards that list if stop or another start
             * happened meanwhile.
             */
            void start() {
                active = true;
                int expected = ++epoch;
                index = 0;
                done = false;
                nextFetch = android.os.SystemClock.elapsedRealtime() + 60_000L;
                data.clear();
                WORK.execute(() -> {
                    List<Model.Entry> sportChannels = SportsChannelSelection.channels(
                            ChannelVisibility.visible(activity.getApplicationContext(), entries));
                    ui.post(() -> {
                        if (!active || expected != epoch) {
                            return;
                        }
                        channels = sportChannels;
                        shortcuts.removeAllViews();
                        pump();
                    });
                });
            }

            /**
             * Requests one channel's guide per call and continues from its callback, so requests
             * go out one at a time; posting the next pump stops a guide that answers synchronously
             * from recursing. After the last channel it marks the pass done and either shows the
             * no-channels text or schedules a selection.
             */
            void pump() {
                if (!active || !section.isAttachedToWindow()) return;
                if (index >= channels.size()) {
                    done = true;
                    if (channels.isEmpty()) {
                        empty.setText("No sport channels in your current list.");
                        rail.setVisibility(View.GONE);
                    } else {
                        publish();
                    }
                    return;
                }
                Model.Entry channel = channels.get(index++);
                // expected captures the epoch, so a reply arriving after stop or a restart is
                // ignored and does not advance the pass.
                int expected = epoch;
                navigation.guide(channel, programmes -> {
                    if (!active || expected != epoch) return;
                    // The previous list for the channel and the current time in seconds are passed
                    // to GuideProgrammeSnapshot.update, and its result replaces the entry.
                    data.put(channel.id, GuideProgrammeSnapshot.update(data.get(channel.id),
                            programmes, System.currentTimeMillis() / 1000L));
                    publish();
                    ui.post(this::pump);
                });
            }

            /**
             * Coalesces updates: at most one selection is pending or running, and data arriving
             * meanwhile only sets dirty, which apply turns into another pass. For example, ten
             * guide replies within 180 ms lead to a single match.
             */
            void publish() {
                dirty = true;
                if (scheduled || matching || !active) {
                    return;
                }
                scheduled = true;
                ui.postDelayed(filter, 180L);
            }

            /**
             * Builds candidates on the main thread from at most the first four programmes of each
             * channel, in channel order, so the worker never reads data. The selection then runs
             * on WORK, and its result returns to apply with the epoch captured here.
             */
            void match() {
                scheduled = false;
                if (!active || !section.isAttachedToWindow()) return;
                matching = true;
                dirty = false;
                int expected = epoch;
                ArrayList<SportsEventSelection.Candidate> candidates = new ArrayList<>();
                for (Model.Entry channel : channels) {
                    List<ProviderRepository.Programme> programmes = data.get(channel.id);
                    if (programmes == null) continue;
                    for (int eventIndex = 0; eventIndex < Math.min(4, programmes.size()); eventIndex++) {
                        ProviderRepository.Programme programme = programmes.get(eventIndex);
                        candidates.add(new SportsEventSelection.Candidate(channel, programme.title,
                                programme.description, programme.start, programme.end, programme.icon,
                                programme.live));
                    }
                }
                WORK.execute(() -> {
                    List<SportsOnNowPolicy.Event> selected = UpcomingSportsSelection.select(
                            candidates, System.currentTimeMillis() / 1000L);
                    ui.post(() -> apply(selected, expected));
                });
            }

            /**
             * Discards results from an earlier start or a detached section. RecyclerView does not
             * allow adapter changes while it computes layout, so the update is retried every 16 ms
             * until layout finishes.
             */
            void apply(List<SportsOnNowPolicy.Event> selected, int expected) {
                if (!active || expected != epoch || !section.isAttachedToWindow()) return;
                if (rail.isComputingLayout()) {
                    ui.postDelayed(() -> apply(selected, expected), 16L);
                    return;
                }
                matching = false;
                // Only events starting strictly after now, in seconds, stay, so an event leaves
                // the rail once it begins; with now at 1000, an event starting at 1000 is removed.
                long now = System.currentTimeMillis() / 1000L;
                ArrayList<SportsOnNowPolicy.Event> visible = new ArrayList<>();
                for (SportsOnNowPolicy.Event event : selected) {
                    if (event.start > now) visible.add(event);
                }
                // The adapter is notified only on a real change, meaning a different length or any
                // pair differing in channel object, start, end, title or icon.
                boolean same = visible.size() == events.size();
                for (int index = 0; same && index < visible.size(); index++) {
                    SportsOnNowPolicy.Event left = visible.get(index);
                    SportsOnNowPolicy.Event right = events.get(index);
                    same = left.channel == right.channel && left.start == right.start
                            && left.end == right.end && left.title.equals(right.title)
                            && left.icon.equals(right.icon);
                }
                if (!same) {
                    events.clear();
                    events.addAll(visible);
                    adapter.notifyDataSetChanged();
                }
                rail.setVisibility(events.isEmpty() ? View.GONE : View.VISIBLE);
                empty.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
                // done tells a finished pass with nothing to show apart from one still fetching.
                empty.setText(done ? "No upcoming events supplied in the available guide."
                        : "Checking upcoming events…");
                // Data that arrived during this pass triggers another coalesced selection.
                if (dirty) publish();
            }

            /**
             * Incrementing epoch makes every outstanding guide reply, channel list and selection
             * result a no-op; the pending selection and the periodic tick are cancelled, and
             * clearing the flags lets a later start publish again.
             */
            void stop() {
                active = false;
                epoch++;
                matching = false;
                scheduled = false;
                ui.removeCallbacks(filter);
                ui.removeCallbacks(this);
            }

            /**
             * Periodic tick every 15 seconds: reruns the selection so started events drop out, and
             * once a pass is done and its minute has passed, starts a new pass from the first
             * channel while keeping the collected data.
             */
            @Override
            public void run() {
                if (!active) return;
                publish();
                long now = android.os.SystemClock.elapsedRealtime();
                // nextFetch is 60 s after the last pass began and ticks come 15 s apart, so a
                // refresh usually starts on the fourth or fifth tick after it.
                if (done && now >= nextFetch) {
                    index = 0;
                    done = false;
                    nextFetch = now + 60_000L;
                    pump();
                }
                ui.postDelayed(this, 15_000L);
            }
        }
        Session session = new Session();
        // Attach starts a session and its periodic tick; detach stops it and releases every card
        // still in the rail.
        section.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(android.view.View v) {
                session.start();
                ui.postDelayed(session, 15_000L);
            }

            @Override
            public void onViewDetachedFromWindow(android.view.View v) {
                session.stop();
                for (int index = 0; index < rail.getChildCount(); index++) {
                    if (rail.getChildAt(index) instanceof LandscapeMediaCard) {
                        ((LandscapeMediaCard) rail.getChildAt(index)).release();
                    }
                }
            }
        });
        // The listener only reports later transitions, so a section that is already attached is
        // started here.
        if (section.isAttachedToWindow()) {
            session.start();
            ui.postDelayed(session, 15_000L);
        }
    }
}
