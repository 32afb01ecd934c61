/*
 * Adds a fixed-height preview frame and a toggle button to the rail, then runs a muted ExoPlayer
 * preview of whichever entry `preferredEntry` supplies at click time. The `player` and `activeUrl`
 * arrays hold the one live player across the click handler, the error listener and the `stop`
 * routine. Clicking again on the same URL stops the preview, while another URL replaces it.
 * Detaching the frame from its window releases the player.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.ActivityManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.function.Supplier;

public final class GuidePreview {
    private GuidePreview() {
    }

    /**
     * The host frame is added before the toggle, so the toggle sits below the preview in the rail.
     */
    public static void attach(Activity activity, LinearLayout rail, Supplier<Model.Entry> preferredEntry) {
        FrameLayout host = new FrameLayout(activity);
        host.setBackground(Ui.shape(0xFF14243F, 8, activity));
        LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 126));
        hostParams.bottomMargin = Ui.dp(activity, 11);
        rail.addView(host, hostParams);

        PlayerView playerView = new PlayerView(activity);
        playerView.setUseController(false);
        // The player view stays invisible until playback starts, so the status text shows through.
        playerView.setVisibility(View.INVISIBLE);
        host.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView status = Ui.text(activity, "Channel preview off", 13, 0xFFBFC5D0, false);
        status.setGravity(Gravity.CENTER);
        host.addView(status, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView toggle = Ui.text(activity, "Preview selected channel", 13, 0xFFF6F6FA, true);
        toggle.setGravity(Gravity.CENTER);
        toggle.setFocusable(true);
        toggle.setClickable(true);
        toggle.setBackground(Ui.shape(0xFF182D86, 6, activity));
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 40));
        toggleParams.bottomMargin = Ui.dp(activity, 12);
        rail.addView(toggle, toggleParams);

        // One-element arrays let the lambdas below swap the player and URL, since captured locals
        // must be effectively final.
        final ExoPlayer[] player = new ExoPlayer[1];
        final String[] activeUrl = new String[1];
        // Can run when no player exists; it still clears the URL and hides the view. The view is
        // unbound before release so it never holds a released player.
        Runnable stop = () -> {
            if (player[0] != null) {
                playerView.setPlayer(null);
                player[0].release();
                player[0] = null;
            }
            activeUrl[0] = null;
            playerView.setVisibility(View.INVISIBLE);
        };
        toggle.setOnClickListener(view -> {
            ActivityManager activityManager =
                    (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
            if (activityManager != null && activityManager.isLowRamDevice()) {
                status.setText("Preview is disabled on this low-memory device. Press OK on a channel to watch.");
                status.setVisibility(View.VISIBLE);
                return;
            }
            Model.Entry entry = preferredEntry.get();
            if (entry == null || entry.url == null || !valid(entry.url)) {
                status.setText("Select a playable channel first.");
                status.setVisibility(View.VISIBLE);
                return;
            }
            // The same URL while playing acts as an off switch; a different URL falls through and
            // restarts on the new one.
            if (player[0] != null && entry.url.equals(activeUrl[0])) {
                stop.run();
                status.setVisibility(View.VISIBLE);
                status.setText("Preview stopped");
                toggle.setText("Preview selected channel");
                return;
            }
            // Releasing any earlier player first keeps at most one player alive.
            stop.run();
            // Keeps the buffer small: 1.5 to 5 s buffered, playback starts after 0.5 s (0.75 s
            // after a rebuffer), a 4 MiB byte target and no back buffer.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(1500, 5000, 500, 750)
                    .setTargetBufferBytes(4 * 1024 * 1024)
                    .setBackBuffer(0, false)
                    .build();
            final ExoPlayer created = new ExoPlayer.Builder(activity).setLoadControl(loadControl).build();
            player[0] = created;
            activeUrl[0] = entry.url;
            created.setVolume(0f);
            playerView.setPlayer(created);
            playerView.setVisibility(View.VISIBLE);
            status.setVisibility(View.GONE);
            toggle.setText("Stop preview");
            created.setMediaItem(MediaItem.fromUri(Uri.parse(entry.url)));
            created.prepare();
            created.play();
            created.addListener(new Player.Listener() {
                @Override public void onPlayerError(PlaybackException error) {
                    // Errors from a player that has since been replaced are ignored, so they
                    // cannot tear down the newer preview.
                    if (player[0] != created) return;
                    stop.run();
                    status.setText("Preview unavailable from provider");
                    status.setVisibility(View.VISIBLE);
                    toggle.setText("Preview selected channel");
                }
            });
        });
        host.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
            }

            @Override public void onViewDetachedFromWindow(View view) {
                stop.run();
            }
        });
    }

    private static boolean valid(String value) {
        return value.startsWith("https://") || value.startsWith("http://");
    }
}
