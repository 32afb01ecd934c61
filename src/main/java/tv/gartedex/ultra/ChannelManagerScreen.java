/*
 * Opens a dialog listing every channel with its shown or hidden state. Pressing a row toggles it
 * through ChannelVisibility, and a search box narrows the list by name or category. Each query
 * runs on one low-priority filter thread. A shared token, bumped on each keystroke, each run and
 * on dismiss, lets the worker and its main-thread callback abandon superseded work. The adapter's
 * list, the shown count and the summary change only on the main thread. A visibility revision
 * taken before filtering makes the result be recomputed if visibility changed in the meantime.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Dialog for showing and hiding channels. The search filter runs on a
 * background thread and only the newest query's result is applied.
 */
public final class ChannelManagerScreen {
    private ChannelManagerScreen() {}

    /**
     * Core size 0 with a one-slot queue and DiscardOldestPolicy means at most one filter runs and
     * one waits, and a newer query replaces the waiting one. The idle thread ends after 15
     * seconds.
     */
    private static final ExecutorService FILTER = new ThreadPoolExecutor(
            0, 1, 15L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            task -> {
                Thread thread = new Thread(task, "RivalChannelFilter");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }, new ThreadPoolExecutor.DiscardOldestPolicy());

    private static int dp(Activity a, int v) { return Ui.dp(a, v); }

    private static GradientDrawable bg(Activity a, int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(a, 9));
        return drawable;
    }

    private static TextView text(Activity a, String value, int sp, int color,
                                 boolean semibold) {
        TextView view = new TextView(a);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (semibold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    public static void show(Activity activity, List<Model.Entry> allChannels) {
        // With nothing to manage, a plain message replaces the list.
        if (allChannels == null || allChannels.isEmpty()) {
            new AlertDialog.Builder(activity).setTitle("Manage channels")
                    .setMessage("No channels have loaded yet.")
                    .setPositiveButton("OK", null).show();
            return;
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 17), dp(activity, 12),
                dp(activity, 17), dp(activity, 8));
        root.setBackgroundColor(0xFF101952);

        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setHint("Find a channel or category");
        search.setHintTextColor(0xFFBFC5D0);
        search.setTextColor(0xFFF6F6FA);
        search.setBackground(bg(activity, 0xFF182D86));
        search.setPadding(dp(activity, 13), 0, dp(activity, 13), 0);
        root.addView(search, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 47)));

        TextView summary = text(activity, "", 12, 0xFFBFC5D0, false);
        root.addView(summary, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 35)));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setClipToPadding(false);
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        list.setItemViewCacheSize(5);
        int availableHeight = activity.getResources().getDisplayMetrics().heightPixels
                - dp(activity, 230);
        // Takes the screen height minus 230dp, clamped to 140–390dp. At density 2 on a 1080px
        // screen, 1080 − 460 = 620px. That lies between 280px and 780px, so it is used as is.
        int listHeight = Math.max(dp(activity, 140), Math.min(dp(activity, 390), availableHeight));
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight));

        // Rows the adapter shows. The list is replaced only on the main thread.
        final ArrayList<Model.Entry> filtered = new ArrayList<>();
        // Each filter run takes a new value. A run whose value is no longer current stops or
        // discards its result.
        final AtomicInteger queryToken = new AtomicInteger();
        // Cleared on dismiss, so queued work and posted callbacks end without touching the views.
        final AtomicBoolean open = new AtomicBoolean(true);
        // One-element arrays let the local classes and lambdas below change these values.
        final boolean[] firstUpdate = {true};
        // Counts shown channels across all channels, not only the filtered ones.
        final int[] shown = {0};
        summary.setText("Loading channels…");

        final class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
            final class Holder extends RecyclerView.ViewHolder {
                final LinearLayout row;
                final TextView title;
                final TextView category;
                final TextView state;
                Holder(LinearLayout row, TextView title, TextView category, TextView state) {
                    super(row);
                    this.row = row;
                    this.title = title;
                    this.category = category;
                    this.state = state;
                }
            }

            @Override public int getItemCount() { return filtered.size(); }

            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(activity, 12), dp(activity, 5), dp(activity, 12), dp(activity, 5));
                row.setFocusable(true);
                row.setClickable(true);
                // The row takes D-pad focus as a whole instead of its text views.
                row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                row.setBackground(bg(activity, 0xFF193B91));
                RecyclerView.LayoutParams rowParams = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 66));
                rowParams.bottomMargin = dp(activity, 5);
                row.setLayoutParams(rowParams);

                LinearLayout label = new LinearLayout(activity);
                label.setOrientation(LinearLayout.VERTICAL);
                row.addView(label, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView title = text(activity, "", 15, 0xFFF6F6FA, true);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                label.addView(title);
                TextView category = text(activity, "", 12, 0xFFBFC5D0, false);
                category.setSingleLine(true);
                category.setEllipsize(TextUtils.TruncateAt.END);
                label.addView(category);
                TextView state = text(activity, "", 12, 0xFFF2F3F8, true);
                state.setGravity(Gravity.CENTER);
                row.addView(state, new LinearLayout.LayoutParams(
                        dp(activity, 76), ViewGroup.LayoutParams.MATCH_PARENT));
                return new Holder(row, title, category, state);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                Model.Entry entry = filtered.get(position);
                boolean visible = ChannelVisibility.isVisible(activity, entry);
                holder.title.setText(ChannelDisplay.clean(entry.name));
                holder.category.setText(entry.category == null ? "Other" : entry.category);
                holder.state.setText(visible ? "Shown" : "Hidden");
                holder.state.setTextColor(visible ? 0xFFF2F3F8 : 0xFFBFC5D0);
                holder.row.setContentDescription(entry.name + ", "
                        + (visible ? "shown" : "hidden") + ", press OK to change");
                // Recycled rows may already hold focus, so the background is set from the focus
                // state at bind time as well as on focus changes.
                holder.row.setBackground(bg(activity, holder.row.hasFocus()
                        ? 0xFF254879 : 0xFF193B91));
                holder.row.setOnFocusChangeListener((v, hasFocus) ->
                        holder.row.setBackground(bg(activity, hasFocus
                                ? 0xFF254879 : 0xFF193B91)));
                holder.row.setOnClickListener(v -> {
                    // A click can arrive after the list was replaced or the row rebound. The
                    // position and same-object checks keep it from toggling a different channel.
                    int adapterPosition = holder.getBindingAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION
                            || adapterPosition >= filtered.size()
                            || filtered.get(adapterPosition) != entry) return;
                    boolean wasVisible = ChannelVisibility.isVisible(activity, entry);
                    ChannelVisibility.setVisible(activity, entry, !wasVisible);
                    notifyItemChanged(adapterPosition);
                    // Updates the count without refiltering. The hidden figure is the total minus
                    // shown.
                    shown[0] += wasVisible ? -1 : 1;
                    summary.setText(shown[0] + " shown  ·  " + (allChannels.size() - shown[0]) + " hidden");
                });
            }
        }

        Adapter adapter = new Adapter();
        list.setAdapter(adapter);

        final class Update implements Runnable {
            @Override
            public void run() {
                // Runs on the main thread, where it reads the search box.
                if (!open.get()) return;
                String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                // Taking a new token here makes any filter still running or queued stale.
                int token = queryToken.incrementAndGet();
                FILTER.execute(() -> {
                    if (!open.get() || token != queryToken.get()) return;
                    // Read before the snapshot, so a change made during filtering shows up on the
                    // main thread as a newer revision.
                    long visibilityRevision = ChannelVisibility.revision();
                    Predicate<Model.Entry> visible = ChannelVisibility.snapshot(activity.getApplicationContext());
                    ArrayList<Model.Entry> matches = new ArrayList<>();
                    int visibleCount = 0;
                    // Shown channels are counted over the whole list, while matches follow the
                    // query. An empty query matches every channel.
                    for (Model.Entry entry : allChannels) {
                        if (!open.get() || token != queryToken.get()) return;
                        if (visible.test(entry)) visibleCount++;
                        String name = entry.name == null ? "" : entry.name;
                        String category = entry.category == null ? "" : entry.category;
                        // Substring match on the lower-cased name or category, using the root
                        // locale on both sides so results do not depend on device language.
                        if (!query.isEmpty()
                                && !name.toLowerCase(Locale.ROOT).contains(query)
                                && !category.toLowerCase(Locale.ROOT).contains(query)) {
                            continue;
                        }
                        matches.add(entry);
                    }
                    int finalVisible = visibleCount;
                    // Rechecked on the main thread because the dialog may have closed, or a newer
                    // query started, while this was posted.
                    activity.runOnUiThread(() -> {
                        if (!open.get() || token != queryToken.get()
                                || activity.isFinishing() || activity.isDestroyed()) return;
                        // Visibility changed while filtering: the counts are stale, so filter again.
                        if (visibilityRevision != ChannelVisibility.revision()) {
                            // run() takes a fresh token, so this result is dropped and the new run
                            // replaces it.
                            run();
                            return;
                        }
                        filtered.clear();
                        filtered.addAll(matches);
                        shown[0] = finalVisible;
                        adapter.notifyDataSetChanged();
                        list.scrollToPosition(0);
                        summary.setText(shown[0] + " shown  ·  " + (allChannels.size() - shown[0]) + " hidden");
                        // Only the first result moves focus to the first row, and only for an
                        // empty query on non-mobile layouts. Later results leave focus where it
                        // is.
                        if (firstUpdate[0]) {
                            firstUpdate[0] = false;
                            if (query.isEmpty() && !MobileScreens.enabled(activity)) {
                                // Posted so the row's view holder exists after the layout pass
                                // that notifyDataSetChanged triggers.
                                list.post(() -> {
                                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
                                    if (holder != null) holder.itemView.requestFocus();
                                });
                            }
                        }
                    });
                });
            }
        }
        final Update update = new Update();

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence seq, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence seq, int start, int before, int count) {
                // Bumping the token at once makes an in-flight filter stop at its next check,
                // before the debounced run starts.
                queryToken.incrementAndGet();
                root.removeCallbacks(update);
                // Each keystroke cancels the pending run, so filtering starts 140 ms after typing
                // pauses.
                root.postDelayed(update, 140);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });

        // Starts the first filter before the dialog exists. The summary reads "Loading channels…"
        // until the result arrives.
        update.run();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Manage channels")
                .setView(root)
                .setNeutralButton("Show all", null)
                .setPositiveButton("Done", (d, which) -> { })
                .create();
        dialog.setOnShowListener(shownDialog -> {
            // The listener is set on the button itself after the dialog is shown, so pressing
            // "Show all" opens the confirmation without dismissing this dialog.
            Button showAll = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            showAll.setOnClickListener(v -> new AlertDialog.Builder(activity)
                    .setTitle("Show all channels?")
                    .setMessage("Restore all hidden channels for this service?")
                    .setPositiveButton("Show all", (d, which) -> {
                        ChannelVisibility.showAll(activity);
                        // Refilters so the rows and counts reflect the restored channels.
                        update.run();
                    }).setNegativeButton("Cancel", null).show());
            if (!MobileScreens.enabled(activity)) {
                // Focuses the first row if the filter finished before the dialog showed. Otherwise
                // the holder is null and the first result moves focus instead.
                list.post(() -> {
                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
                    if (holder != null) holder.itemView.requestFocus();
                });
            }
        });
        // Ends running and queued filter work and drops the pending debounced update once the
        // dialog closes.
        dialog.setOnDismissListener(d -> {
            open.set(false);
            queryToken.incrementAndGet();
            root.removeCallbacks(update);
        });
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            // The soft keyboard stays hidden when the dialog opens.
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Width is the screen width minus 28dp, capped at 720dp. Height is the screen height
            // minus 60dp, capped at 650dp.
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 28), dp(activity, 720)),
                    Math.min(activity.getResources().getDisplayMetrics().heightPixels - dp(activity, 60), dp(activity, 650)));
        }
    }
}
