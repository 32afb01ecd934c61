/*
 * Runs two sports policies over vod and series lists on one background thread and hands the
 * results to listeners on the main looper. A generation number taken in update drops any result
 * that a later update or close has superseded. This class replaces the three public fields only
 * inside that posted step, and it replaces them together.
 */
package tv.gartedex.ultra;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class SportsCatalogue {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread and a one-slot queue. A newer update evicts the job still waiting, so a burst of
     * updates runs at most the current job plus the latest one.
     */
    private final ExecutorService work = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
            task -> {
                Thread thread = new Thread(task, "RivalSportsCatalogue");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            },
            new ThreadPoolExecutor.DiscardOldestPolicy());
    private final Set<Runnable> listeners = new LinkedHashSet<>();
    private int generation;

    Map<String, List<Model.Entry>> destinations = Collections.emptyMap();
    List<Model.Entry> entries = Collections.emptyList();
    boolean loading = true;

    void observe(Runnable listener) {
        listeners.add(listener);
        // Runs at once so a new observer renders the current values without waiting for the next
        // update.
        listener.run();
    }

    void remove(Runnable listener) {
        listeners.remove(listener);
    }

    void update(List<Model.Entry> vod, List<Model.Entry> series, boolean catalogueLoading) {
        int current = ++generation;
        work.execute(() -> {
            List<Model.Entry> discovered = SportsDiscoveryPolicy.onDemand(vod, series);
            Map<String, List<Model.Entry>> routed = PpvSportsPolicy.onDemand(vod, series);
            ui.post(() -> {
                // Drops stale results. For example, the result of update 1 that arrives after
                // update 2 has set generation to 2 is ignored.
                if (current != generation) return;
                entries = discovered;
                destinations = routed;
                loading = catalogueLoading;
                // Iterates over a copy so a listener may remove itself while it is being notified.
                for (Runnable listener : new ArrayList<>(listeners)) {
                    listener.run();
                }
            });
        });
    }

    void close() {
        generation++;
        listeners.clear();
        work.shutdownNow();
    }
}
