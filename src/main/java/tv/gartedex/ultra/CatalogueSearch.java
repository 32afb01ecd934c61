/*
 * Runs a case-insensitive substring search over live channels, movies and series on a background
 * thread, then lists the matches in a dialog with one focusable row per result. Each activity has
 * at most one Request in a weak map; it holds a cancelled flag and the results dialog. Starting a
 * new search, the overlay's close callback or dismissing the results dialog cancels it. The worker
 * checks the flag between entries, and the UI callback checks again that the request is still the
 * current one before building the dialog.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Searches the loaded catalogues in the background and lists the matches in a dialog. */
final class CatalogueSearch {

    /**
     * One thread at most, reclaimed after 15 idle seconds, with room for one waiting task;
     * DiscardOldestPolicy drops the waiting task when a newer query arrives, so only the running
     * search and the latest one remain.
     */
    private static final ExecutorService WORK = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1), runnable -> {
        Thread thread = new Thread(runnable, "RivalCatalogueSearch");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }, new ThreadPoolExecutor.DiscardOldestPolicy());
    private static final Map<Activity, Request> REQUESTS = new WeakHashMap<>();

    private CatalogueSearch() {}

    /**
     * cancelled is volatile because the worker thread reads it while the UI side sets it; dialog
     * starts as an empty reference so cancel can call get() without a null check.
     */
    static final class Request {
        volatile boolean cancelled;
        WeakReference<Dialog> dialog = new WeakReference<>(null);

        private Request() {}
    }

    /** Cancel an activity's associated overlay search before its UI disappears. */
    static void cancel(Activity a) {
        // Removing the request first makes any late UI callback see that it is no longer current
        // and drop its results.
        Request request = REQUESTS.remove(a);
        if (request == null) return;
        request.cancelled = true;
        Dialog dialog = request.dialog.get();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /** Searches every available catalogue without rendering one card per title. */
    static void show(Activity a, List<Model.Entry> tvChannels, List<Model.Entry> movies,
            List<Model.Entry> series, Consumer<Model.Entry> open) {
        // Any earlier search for this activity is cancelled before the new request is registered.
        cancel(a);
        Request request = new Request();
        REQUESTS.put(a, request);
        // Each submitted query runs this callback; the final callback passed here cancels the
        // activity's request.
        SearchOverlay.show(a, "all your content", "", query -> {
            String needle = query.trim().toLowerCase(Locale.ROOT);
            // A blank query starts no work.
            if (needle.isEmpty()) return;
            WORK.execute(() -> {
                if (request.cancelled) return;
                ArrayList<Model.Entry> found = new ArrayList<>();
                // Visibility is captured once per search and applied only to the live channel
                // list, chosen by reference comparison below.
                Predicate<Model.Entry> visible = ChannelVisibility.snapshot(a.getApplicationContext());
                for (List<Model.Entry> source : Arrays.asList(tvChannels, movies, series)) {
                    for (Model.Entry entry : source) {
                        if (request.cancelled) return;
                        if (source == tvChannels && !visible.test(entry)) continue;
                        if (entry.name != null && entry.name.toLowerCase(Locale.ROOT).contains(needle)) {
                            found.add(entry);
                        }
                    }
                }
                a.runOnUiThread(() -> {
                    // Results are dropped if the request was cancelled or replaced, or if the
                    // activity is closing.
                    if (request.cancelled || REQUESTS.get(a) != request) return;
                    if (a.isFinishing() || a.isDestroyed()) return;
                    results(a, query, found, open, request);
                });
            });
        }, () -> cancel(a));
    }

    private static void results(Activity a, String query, List<Model.Entry> items,
            Consumer<Model.Entry> open, Request request) {
        Dialog dialog = new Dialog(a);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(a, 24), Ui.dp(a, 20), Ui.dp(a, 24), Ui.dp(a, 20));
        box.setBackground(SkylineTheme.backdrop());
        box.addView(Ui.text(a, "Search results", 24, SkylineTheme.WHITE, true));
        // The header shows the match count and the raw query as typed, not the trimmed lowercase
        // form used for matching.
        box.addView(Ui.text(a, items.size() + " results for “" + query + "”", 13,
                SkylineTheme.MUTED, false));

        RecyclerView list = new RecyclerView(a);
        list.setLayoutManager(new LinearLayoutManager(a));
        list.setClipToPadding(false);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() { return items.size(); }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int kind) {
                TextView row = Ui.text(a, "", 15, SkylineTheme.WHITE, true);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), 0);
                row.setFocusable(true);
                row.setClickable(true);
                // Each row fills the width at a fixed 64 dp height.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, Ui.dp(a, 64));
                params.bottomMargin = Ui.dp(a, 6);
                row.setLayoutParams(params);
                row.setBackground(SkylineTheme.tile(0xFF193B91, Ui.dp(a, 6)));
                // The row tile colour changes as focus moves, which marks the selected row on
                // remote-driven screens.
                row.setOnFocusChangeListener((v, focused) ->
                        row.setBackground(SkylineTheme.tile(focused ? 0xFF4B829F : 0xFF193B91, Ui.dp(a, 6))));
                return new RecyclerView.ViewHolder(row) {};
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Model.Entry item = items.get(position);
                // Any type other than "live" or "series", including null, is labelled Movie.
                String kind = "live".equals(item.type) ? "Live TV" : "series".equals(item.type) ? "Series" : "Movie";
                ((TextView) holder.itemView).setText(item.name + "\n" + kind);
                // The dialog is dismissed before the entry is opened, which also marks the request
                // as cancelled.
                SearchOverlay.activate(holder.itemView, () -> { dialog.dismiss(); open.accept(item); });
            }
        });
        // Zero height with weight 1 lets the list take the space left between the header and the
        // Close button.
        box.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (items.isEmpty()) {
            box.addView(Ui.text(a, "Try a different title or channel name.", 14,
                    SkylineTheme.MUTED, false));
        }
        TextView close = Ui.button(a, "Close", false);
        box.addView(close);
        SearchOverlay.activate(close, dialog::dismiss);
        // Stored so cancel can dismiss this dialog later.
        request.dialog = new WeakReference<>(dialog);
        // Unregisters only if this request is still current, so a newer search's request is not
        // removed.
        dialog.setOnDismissListener(done -> {
            request.cancelled = true;
            if (REQUESTS.get(a) == request) REQUESTS.remove(a);
        });
        dialog.setContentView(box);
        dialog.show();
        // Sized after show(): the width is the smaller of the screen width minus 24 dp and 760 dp,
        // and the height is 82 percent of the screen.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels
                            - Ui.dp(a, 24), Ui.dp(a, 760)),
                    (int) (a.getResources().getDisplayMetrics().heightPixels * 0.82f));
        }
        // Posted so focus is requested after layout, when the first row exists; with no results
        // focus goes to Close.
        list.post(() -> {
            RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
            if (first != null) first.itemView.requestFocus();
            else close.requestFocus();
        });
    }
}
