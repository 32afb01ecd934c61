/*
 * Builds two right-docked overlay panels on the player's frame: a mini guide listing the channels
 * passed in the launching intent's "miniGuide" extra, and a programme-information panel for the
 * channel whose url matches the intent's "url". Only one panel is attached at a time. `panel`
 * holds it, and `previousFocus` keeps the view that had focus so close() can give focus back.
 * Opening either panel first runs hideController. Picking another channel in the guide runs
 * releaseChannel, starts a new PlayerActivity with the same guide list, records the choice in
 * shared preferences and finishes this activity. schedule() builds the now/next text that both
 * panels show, working in epoch seconds.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/** Side panels for the player's mini TV guide and programme information. */
final class PlayerSidebar {
    private final Activity activity;
    private final FrameLayout frame;
    private final Runnable hideController;
    private final Runnable releaseChannel;
    /**
     * Never null: it is an empty list when the intent carries no guide, so the loops below need no
     * null check.
     */
    private final ArrayList<Bundle> channels;
    /**
     * Non-null exactly while a panel is attached to the frame; visible() and close() depend on
     * this.
     */
    private View panel;
    /**
     * Focus to restore on close; it is cleared after each close so a stale view is not kept.
     */
    private View previousFocus;

    PlayerSidebar(Activity activity, FrameLayout frame, Runnable hideController, Runnable releaseChannel) {
        this.activity = activity;
        this.frame = frame;
        this.hideController = hideController;
        this.releaseChannel = releaseChannel;
        ArrayList<Bundle> supplied = activity.getIntent().getParcelableArrayListExtra("miniGuide");
        channels = supplied == null ? new ArrayList<>() : supplied;
    }

    boolean visible() {
        return panel != null;
    }

    /**
     * Does nothing while any panel is open, so callers switching panels must close() first.
     */
    void showInfo() {
        if (visible()) return;
        previousFocus = activity.getCurrentFocus();
        hideController.run();
        LinearLayout root = Ui.vertical(activity);
        Ui.pad(root, activity, 24, 24);
        root.setBackground(OverlaySurface.panel(activity, 8));
        root.addView(Ui.text(activity, "Programme information", 24, 0xFFF6F6FA, true));
        root.addView(Ui.text(activity, activity.getIntent().getStringExtra("name"), 18, 0xFFF6F6FA, true));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFocusable(false);
        LinearLayout body = Ui.vertical(activity);
        scroll.addView(body);
        // Epoch seconds, the same unit as the programmes' start and end values.
        long now = System.currentTimeMillis() / 1000L;
        for (Bundle channel : channels) {
            // Only the first channel whose url matches the playing url is used; the break at the
            // end of the body stops after it.
            if (!Objects.equals(channel.getString("url"), activity.getIntent().getStringExtra("url"))) continue;
            TextView time = Ui.text(activity, schedule(channel), 16, 0xFFF6F6FA, true);
            Ui.pad(time, activity, 0, 16);
            body.addView(time);
            ArrayList<Bundle> programmes = channel.getParcelableArrayList("programmes");
            // Show the description of the programme airing now, if any
            if (programmes != null) for (Bundle programme : programmes) {
                long start = programme.getLong("start"), end = programme.getLong("end");
                // Half-open window: a programme from 100 to 200 airs at now=100 but not at
                // now=200.
                if (start <= now && end > now) {
                    body.addView(Ui.text(activity, programme.getString("description", ""), 15, 0xFFBFC5D0, false));
                    break;
                }
            }
            break;
        }
        // The body is empty only when no channel matched, because a matched channel always adds
        // its schedule text.
        if (body.getChildCount() == 0) body.addView(Ui.text(activity, "Programme information unavailable", 15, 0xFFBFC5D0, false));
        // Zero height with weight 1 lets the scroll take whatever height the title and close
        // button leave.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView close = Ui.button(activity, "Close information", false);
        close.setOnClickListener(view -> close());
        root.addView(close);
        int width = Math.min(Ui.dp(activity, 400), activity.getResources().getDisplayMetrics().widthPixels);
        // Set before the view is added so visible() already reports true during attachment.
        panel = root;
        frame.addView(root, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        close.requestFocus();
    }

    /**
     * Returns whether a panel was actually removed.
     */
    boolean close() {
        if (panel == null) return false;
        frame.removeView(panel);
        panel = null;
        // The earlier focus is only restored if that view is still in the window.
        if (previousFocus != null && previousFocus.isAttachedToWindow()) previousFocus.requestFocus();
        previousFocus = null;
        return true;
    }

    void show() {
        if (visible()) return;
        previousFocus = activity.getCurrentFocus();
        hideController.run();
        LinearLayout root = Ui.vertical(activity);
        Ui.pad(root, activity, 24, 24);
        root.setBackground(OverlaySurface.panel(activity, 8));
        root.setElevation(Ui.dp(activity, 8));
        root.addView(Ui.text(activity, "Mini TV guide", 24, 0xFFF6F6FA, true));
        TextView hint = Ui.text(activity, "Nearby channels · Back to close", 12, 0xFFBFC5D0, false);
        Ui.pad(hint, activity, 0, 10);
        root.addView(hint);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFocusable(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = Ui.vertical(activity);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        String playing = activity.getIntent().getStringExtra("url");
        View focus = null;
        for (Bundle channel : channels) {
            // Marks the card for the channel now playing; it gets its own colour, a "Watching"
            // prefix and initial focus.
            final boolean current = Objects.equals(playing, channel.getString("url"));
            LinearLayout card = Ui.vertical(activity);
            Ui.pad(card, activity, 14, 12);
            card.setBackground(Ui.shape(current ? 0xFF254879 : 0xFF182D86, 8, activity));
            card.setFocusable(true);
            card.setClickable(true);
            final String name = channel.getString("name", "");
            TextView title = Ui.text(
                    activity, (current ? "Watching · " : "") + ChannelDisplay.clean(name), 16, 0xFFF6F6FA, true);
            title.setMaxLines(2);
            card.addView(title);
            final TextView meta = Ui.text(activity, schedule(channel), 13, 0xFFBFC5D0, false);
            meta.setMaxLines(4);
            card.addView(meta);
            card.setContentDescription(ChannelDisplay.clean(name) + ". " + meta.getText());
            card.setOnFocusChangeListener((view, hasFocus) -> {
                // Focus colour wins; otherwise the card goes back to its current or plain colour.
                card.setBackground(Ui.shape(hasFocus ? 0xFF4B829F : current ? 0xFF254879 : 0xFF182D86, 8, activity));
                SkylineTheme.focusFrame(card, hasFocus);
            });
            card.setOnClickListener(view -> {
                // Choosing the channel already playing just closes the guide instead of restarting
                // playback.
                if (current) { close(); return; }
                String url = channel.getString("url", "");
                if (url.isEmpty()) return;
                Intent intent = new Intent(activity, PlayerActivity.class);
                intent.putExtra("live", true);
                intent.putExtra("url", url);
                intent.putExtra("name", name);
                intent.putExtra("backups", channel.getStringArray("backups"));
                // Passes the same guide list so the next player shows the same channels.
                intent.putParcelableArrayListExtra("miniGuide", channels);
                // The current channel is released before the new activity starts.
                releaseChannel.run();
                activity.startActivity(intent);
                // The preference file name includes DiscoveryState.scope, so the stored last
                // channel is kept separately per scope.
                activity.getSharedPreferences("gartedex_player_ui_" + DiscoveryState.scope(activity), Activity.MODE_PRIVATE).edit()
                        .putString("channelId", channel.getString("id", ""))
                        .putString("channelUrl", url).apply();
                activity.finish();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Ui.dp(activity, 10);
            list.addView(card, params);
            // If several channels share the playing url, the last one wins focus.
            if (current) focus = card;
        }
        if (channels.isEmpty()) {
            list.addView(Ui.text(activity, activity.getIntent().getStringExtra("name"), 18, 0xFFF6F6FA, true));
            list.addView(Ui.text(activity, "Return to TV Guide to browse channels.", 14, 0xFFBFC5D0, false));
        }
        TextView info = Ui.button(activity, "Programme information", false);
        // Closes first because showInfo() returns early while the guide is still visible.
        info.setOnClickListener(view -> { close(); showInfo(); });
        root.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 44)));
        TextView close = Ui.button(activity, "Close guide", false);
        close.setOnClickListener(view -> close());
        root.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 44)));
        int width = Math.min(Ui.dp(activity, 380), activity.getResources().getDisplayMetrics().widthPixels);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        panel = root;
        frame.addView(root, params);
        // Without a current channel, focus goes to the first card, or to the close button when the
        // list has no focusable first child.
        if (focus == null) focus = list.getChildCount() > 0 && list.getChildAt(0).isFocusable()
                ? list.getChildAt(0) : close;
        focus.requestFocus();
        final View target = focus;
        // Posted so it runs after layout, when the card has a real width and height, then scrolls
        // it into view at once.
        target.post(() -> target.requestRectangleOnScreen(new Rect(
                0, 0, target.getWidth(), target.getHeight()), true));
    }

    /**
     * Returns up to two lines such as "Now · 20:00–21:00  Title" and "Next · …", or a fixed
     * fallback message.
     */
    private String schedule(Bundle channel) {
        ArrayList<Bundle> programmes = channel.getParcelableArrayList("programmes");
        if (programmes == null) return "Programme information unavailable";
        long now = System.currentTimeMillis() / 1000L;
        StringBuilder text = new StringBuilder();
        int count = 0;
        // List at most the current and the next programme
        for (Bundle programme : programmes) {
            long start = programme.getLong("start"), end = programme.getLong("end");
            // Skips programmes that have ended, have no start, or end before they start.
            if (end <= now || start <= 0L || end <= start) continue;
            if (count++ > 0) text.append('\n');
            // With now=1000 and programmes 500–900, 900–1200 and 1200–1500, the first is skipped,
            // the second is "Now" and the third is "Next".
            text.append(start <= now ? "Now · " : "Next · ")
                    .append(DateFormat.getTimeFormat(activity).format(new Date(start * 1000L)))
                    .append("\u2013")
                    .append(DateFormat.getTimeFormat(activity).format(new Date(end * 1000L)))
                    .append("  ").append(programme.getString("title", ""));
            if (count == 2) break;
        }
        // The fallback also covers a list where every programme was skipped.
        return text.length() == 0 ? "Programme information unavailable" : text.toString();
    }
}
