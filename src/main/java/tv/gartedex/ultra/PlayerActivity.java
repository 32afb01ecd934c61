/*
 * Plays one live channel or one on-demand movie or episode full screen with Media3 ExoPlayer; the
 * "live" intent extra picks the mode. onCreate reads the intent, builds the view and a player
 * whose buffer and extractor settings depend on the mode, orders the candidate URLs and calls
 * play(). Trouble reported by the player listeners and by two polling watchdogs on the main-thread
 * handler flows into recover(). recover() retries a URL once after a delay, moves to the next live
 * candidate, or gives up and shows an error panel with a retry button; HTTP 429 errors take a
 * separate waiting path. Each restart, stop or release bumps playbackGeneration, so a delayed
 * restart can tell that it is stale. For episodes, a near-end poller offers an up-next countdown
 * and a checkpoint saves watch progress every five seconds, while onStop stops the player and
 * onStart resumes it.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PlayerActivity extends Activity
{
    /**
     * Every runnable and delayed restart is posted to this main-looper handler, so it runs on the
     * UI thread alongside the player callbacks. removeCallbacksAndMessages(null) in onStop,
     * onDestroy and releaseForChannelChange clears all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ExoPlayer player;
    private DefaultHttpDataSource.Factory httpFactory;
    private PlayerView view;
    private FrameLayout frame;
    private LinearLayout errorPanel;
    private TextView statusLine;
    private PlayerSidebar miniGuide;
    /**
     * True for a live channel and false for on-demand. It is read once from the intent, defaulting
     * to true, and it picks the buffer sizes, the watchdog, the recovery path and whether
     * diagnostics are stored.
     */
    private boolean live;
    /**
     * The URL currently being played. play() overwrites it, and each delayed restart compares its
     * own URL against it so the restart drops itself if another URL has taken over.
     */
    private String activeUrl;
    private String[] backups;
    /**
     * Live URLs in the order they will be tried: the intent URL plus accepted backups, reordered
     * by LiveStartupPolicy.order. candidateIndex points at the one in use.
     */
    private final List<String> candidates = new ArrayList<>();
    private int candidateIndex = 0;
    /**
     * Same-URL retries used since the counter was last reset. recover() allows one, so the next
     * failure on that URL ends in the error panel.
     */
    private int triesOnSource = 0;
    /**
     * Counts recover() calls since the last reset, and playback is declared failed once it exceeds
     * MAX_RECOVERY_ATTEMPTS. The live watchdog resets it after a minute of steady playback.
     */
    private int totalRecoveries = 0;
    /**
     * Holds "initial", "retry" or "alternative". It is only used in the "Last source" suffix of
     * the live error message.
     */
    private String recoveryStage = "initial";
    private int bufferingEvents = 0;
    private int automaticSwitches = 0;
    private long startedAtMs = 0L;
    /**
     * elapsedRealtime at which the current buffering spell began, or 0 when no spell is open.
     * totalBufferMs accumulates the closed spells.
     */
    private long bufferStartedAt = 0L;
    private long totalBufferMs = 0L;
    private long bytesLoaded = 0L;
    private long lastNetworkDataAt = 0L;
    private long firstFrameAt = 0L;
    private long attemptStartedAt = 0L;
    /**
     * Bytes from transfer counters that earlier play() calls replaced, so the "receivedBytes"
     * diagnostic covers the session and not only the current attempt.
     */
    private long retiredTransferBytes = 0L;
    /**
     * How long the last live attempt ran before failing without ever reaching READY. It stays -1
     * until that happens and is only reported in diagnostics.
     */
    private long lastFailedStartupMs = -1L;
    private boolean sourceRemembered = false;
    /**
     * A fresh instance is made for each live attempt and passed to the data source factory as its
     * transfer listener. The watchdog and the diagnostics read its byte count and timestamps.
     */
    private volatile LiveTransferProgress transferProgress;
    private int droppedFrames = 0;
    private int networkErrors = 0;
    private int decoderErrors = 0;
    private String latestError = "none";
    /**
     * Set by onStop after it stops the player. The watchdogs, recover() and the delayed restarts
     * all check it, so nothing restarts playback while the activity is in the background.
     */
    private boolean pausedForBackground = false;
    private boolean backgroundPlayWhenReady = true;
    private long backgroundPositionMs = 0L;
    /**
     * For live, the time the current load or buffering spell began. The rebuffer grace period in
     * the live watchdog is measured from it.
     */
    private long loadStarted = 0L;
    /**
     * Time the player first became READY in the current stretch; buffering resets it to 0. It is
     * used to detect a full minute of uninterrupted playback.
     */
    private long readyStarted = 0L;
    /**
     * False until the current attempt reaches READY. It decides whether a live stall is judged by
     * the startup policy or by the rebuffer grace, and it is passed to the on-demand stall policy.
     */
    private boolean playedAtLeastOnce = false;
    private long lastPositionMs = C.TIME_UNSET;
    private long lastProgressAt = 0L;
    /**
     * True while a restart is pending or a 429 wait is running, so further error events don't
     * start a second recovery. It is cleared by play(), on READY, by the retry button, in onStop
     * and on channel change.
     */
    private boolean recoveryScheduled = false;
    /**
     * Incremented by play(), each scheduled restart, the 429 wait, onStop, onDestroy and channel
     * change. A delayed restart captures the value and does nothing if it has changed by the time
     * it runs.
     */
    private int playbackGeneration = 0;
    /**
     * Number of 429 waits so far. The first two waits are honoured, and a third one, or any wait
     * longer than 30 s, goes straight to the error panel. The retry button and playNext reset it.
     */
    private int rateLimitAttempts = 0;
    /**
     * elapsedRealtime before which no retry is allowed. Until it passes, the retry button stays
     * disabled and onStart shows the error panel.
     */
    private long rateLimitUntil = 0L;
    /**
     * Set once playback has been given up; recover(), the watchdogs and the delayed restarts all
     * stop while it is true. play(), configureSources and the retry button clear it.
     */
    private boolean failed = false;
    private TextView retryButton;
    private String failureReason =
        "The current provider stream did not become playable.";
    /**
     * With no reset in between, recover() gives up on its ninth call, because totalRecoveries then
     * becomes 9, which is greater than 8.
     */
    private static final int MAX_RECOVERY_ATTEMPTS = 8;
    /**
     * A live stream that reports READY and playing, but whose position moves no more than 200 ms
     * over this span, is treated as frozen.
     */
    private static final long READY_STALL_MS = 35_000L;
    /**
     * Once the stream has reached READY, a live rebuffer lasting longer than this from loadStarted
     * triggers recovery.
     */
    private static final long REBUFFER_GRACE_MS = 30_000L;

    /**
     * Live-only watchdog that reposts itself every 500 ms. Returning without reposting ends the
     * loop until play(), a buffering or ready state change, or onStart posts it again.
     */
    private final Runnable streamWatchdog = new Runnable() {
        @Override
        public void run() {
            if (player == null || !live || failed || pausedForBackground
                || isFinishing()) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            int state = player.getPlaybackState();
            long position = player.getCurrentPosition();

            if (state == Player.STATE_READY && player.isPlaying()) {
                // advanced is true only when an earlier sample exists and the position moved more
                // than 200 ms. For example, last 10 000 ms and now 10 150 ms counts as not moving,
                // while 10 250 ms counts as advancing.
                boolean advanced = lastPositionMs != C.TIME_UNSET
                    && position > lastPositionMs + 200L;
                // A sample that advances resets the stall clock, and one that does not is compared
                // with READY_STALL_MS. For example, if the position has been stuck since
                // lastProgressAt = T, recovery fires on the first tick after T + 35 s.
                if (lastPositionMs == C.TIME_UNSET
                    || position > lastPositionMs + 200L) {
                    lastPositionMs = position;
                    lastProgressAt = now;
                } else if (lastProgressAt > 0
                    && now - lastProgressAt > READY_STALL_MS) {
                    failureReason = "Live playback stopped advancing.";
                    recover();
                    return;
                }
                // A live source is recorded as playable once per attempt, and only after a first
                // frame from this URL was rendered and the position has actually moved.
                if (!sourceRemembered && firstFrameAt > 0L && advanced) {
                    rememberSource(true);
                    sourceRemembered = true;
                    saveDiagnostics("source_playable");
                }
                // After 60 s in READY with progress, the recovery budget is refilled and
                // readyStarted is moved forward, so a long session can survive more than eight
                // isolated failures.
                if (lastProgressAt > 0 && readyStarted > 0
                    && now - readyStarted >= 60_000L
                    && totalRecoveries > 0) {
                    totalRecoveries = 0;
                    triesOnSource = 0;
                    readyStarted = now;
                }
            } else if (state == Player.STATE_BUFFERING && loadStarted > 0) {
                LiveTransferProgress progress = transferProgress;
                boolean expired = playedAtLeastOnce
                    ? now - loadStarted > REBUFFER_GRACE_MS
                    : LiveStartupPolicy.startupExpired(
                        now,
                        attemptStartedAt,
                        progress == null ? 0L : progress.bytes.get(),
                        progress == null ? 0L : progress.lastByteAt.get(),
                        player.getTotalBufferedDuration());
                if (expired) {
                    failureReason = "The current stream did not deliver "
                        + "playable video in time.";
                    recover();
                    return;
                }
            }
            handler.postDelayed(this, 500L);
        }
    };

    private String watchType = "";
    private String watchId = "";
    private long resumeMs = 0L;
    private boolean resumed = false;
    /**
     * Writes on-demand progress every 5 s. saveProgress returns early for live or failed playback,
     * so in those cases the loop keeps running but stores nothing.
     */
    private final Runnable checkpoint = new Runnable() {
        @Override public void run() {
            saveProgress();
            handler.postDelayed(this, 5_000L);
        }
    };

    /**
     * Stores the position and duration of the current title through WatchHistory, but only when
     * not live, not failed and a watchId was supplied. The episode record is written only once the
     * position reaches 5 s.
     */
    private void saveProgress() {
        if (live || failed) return;
        if (player == null || watchId == null || watchId.isEmpty()) return;
        WatchHistory.save(
            this,
            watchType,
            watchId,
            player.getCurrentPosition(),
            player.getDuration(),
            episodeIndex
        );
        if (player.getCurrentPosition() >= 5_000L) {
            WatchHistory.saveEpisode(
                this,
                watchType,
                watchId,
                episodeIndex,
                episodeKeys
            );
        }
    }

    /**
     * Lists from the intent that are read by the same index: urls holds the episode stream URLs,
     * titles their display names, and episodeKeys is passed to WatchHistory.saveEpisode.
     * episodeIndex, which is -1 for none, indexes into them.
     */
    private ArrayList<String> episodeKeys;
    private LinearLayout nextBox;
    private TextView countdown;

    private ArrayList<String> urls;
    private ArrayList<String> titles;
    private int episodeIndex = -1;
    private boolean showingNext = false;
    /**
     * Set when the viewer keeps watching, either through "Watch credits" or back during the
     * countdown. It suppresses the up-next panel until playNext clears it.
     */
    private boolean manualCredits = false;
    private int countdownRemaining = 5;

    /**
     * Polls every second for on-demand playback that has a next episode, and shows the up-next
     * panel when fewer than 25 s remain. For example, duration 1 800 000 ms at position 1 776 000
     * ms leaves 24 s. It keeps polling until the player is null.
     */
    private final Runnable nearEnd   = new Runnable() { @Override public void run() { if (player == null) return; if (!live && hasNext() && !manualCredits && player.getDuration() > 0 && player.getCurrentPosition() > 0 && player.getDuration() - player.getCurrentPosition() < 25_000 && !showingNext) { showNext(); } handler.postDelayed(this, 1_000L); } };
    /**
     * Once a second it displays the current count and then decrements it. Starting from 5 it shows
     * 5, 4, 3, 2, 1, 0 and calls playNext on the tick that shows 0, about five seconds after the
     * panel opens.
     */
    private final Runnable tick      = new Runnable() { @Override public void run() { if (!showingNext) return; countdown.setText("Playing next episode in " + countdownRemaining + " seconds"); if (countdownRemaining-- <= 0) playNext(); else handler.postDelayed(this, 1_000L); } };

    /**
     * vodBufferAt is the start of the current buffering spell, 0 when not buffering.
     * vodLastAdvance and vodLastPosition hold the last time and position at which the position
     * moved by more than 200 ms in either direction, so seeks also count as movement.
     */
    private long vodBufferAt = 0L;
    private long vodLastAdvance = 0L;
    private long vodLastPosition = C.TIME_UNSET;

    /**
     * On-demand watchdog that checks once a second. ENDED and IDLE end the loop without reposting.
     */
    private final Runnable vodWatchdog = new Runnable() {
        @Override
        public void run() {
            if (player == null || live || failed || pausedForBackground
                || isFinishing() || isDestroyed()) return;
            long now = SystemClock.elapsedRealtime();
            int s = player.getPlaybackState();
            if (s == Player.STATE_ENDED || s == Player.STATE_IDLE) return;

            boolean buffering = s == Player.STATE_BUFFERING;
            if (buffering) {
                if (vodBufferAt == 0L) vodBufferAt = now;
            } else {
                vodBufferAt = 0L;
            }

            long pos = player.getCurrentPosition();
            if (vodLastPosition == C.TIME_UNSET
                || Math.abs(pos - vodLastPosition) > 200L) {
                vodLastAdvance = now;
                vodLastPosition = pos;
            }

            // The stall decision is left to VodPlaybackPolicy. The last argument says whether the
            // player is trying to play (play-when-ready while buffering or playing), so a paused
            // player is passed as false.
            boolean stalled = VodPlaybackPolicy.stalled(
                now,
                vodBufferAt,
                vodLastAdvance,
                playedAtLeastOnce,
                buffering,
                player.getPlayWhenReady() && (buffering || player.isPlaying())
            );
            if (stalled) {
                failureReason = "The provider movie or episode stopped "
                    + "delivering video.";
                recover();
                return;
            }
            handler.postDelayed(this, 1_000L);
        }
    };

    /**
     * Sets up the screen and the player, then starts the first source. Everything after the intent
     * reads runs only if the intent carries a non-empty url.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        live       = getIntent().getBooleanExtra("live", true);
        activeUrl  = getIntent().getStringExtra("url");
        backups    = getIntent().getStringArrayExtra("backups");
        urls       = getIntent().getStringArrayListExtra("episodes");
        titles     = getIntent().getStringArrayListExtra("episodeTitles");
        episodeKeys =
            getIntent().getStringArrayListExtra("episodeKeys");
        episodeIndex = getIntent().getIntExtra("episodeIndex", -1);
        watchType  = getIntent().getStringExtra("watchType");
        watchId    = getIntent().getStringExtra("watchId");
        resumeMs   = getIntent().getLongExtra("resumeMs", 0L);
        // Without a URL there is nothing to play, so the activity closes before any view or player
        // is built.
        if (activeUrl == null || activeUrl.isEmpty()) { finish(); return; }
        startedAtMs = SystemClock.elapsedRealtime();

        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        setContentView(frame);

        // The player surface comes from a layout resource that holds its own title and guide
        // views. It is inflated without attaching and then added at full size.
        view = (PlayerView) getLayoutInflater().inflate(
            R.layout.gartedex_player_surface,
            frame,
            false
        );
        view.setUseController(true);
        view.setControllerAutoShow(false);
        view.setControllerHideOnTouch(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.setKeepScreenOn(true);

        TextView title = view.findViewById(R.id.gartedex_player_title);
        title.setText(getIntent().getStringExtra("name"));
        TextView guide =
            view.findViewById(R.id.gartedex_player_guide);
        // The sidebar gets two callbacks: one that hides the controller, and one that releases
        // this player before a channel change.
        miniGuide = new PlayerSidebar(
            this,
            frame,
            () -> view.hideController(),
            this::releaseForChannelChange
        );
        // The guide button is only visible for live channels. Its colours swap on focus so D-pad
        // navigation shows where focus is.
        guide.setVisibility(live ? View.VISIBLE : View.GONE);
        guide.setOnClickListener(v -> miniGuide.show());
        guide.setOnFocusChangeListener((v, focus) -> {
            guide.setTextColor(focus ? 0xFF101952 : 0xFFF6F6FA);
            guide.setBackground(Ui.shape(
                focus ? 0xFFF2F3F8 : 0xFF182D86,
                8,
                this
            ));
        });

        // On screens where MobileScreens is enabled, the controller is made more compact, with
        // padding around the title and narrower controls.
        if (MobileScreens.enabled(this)) {
            ((View) title.getParent()).setPadding(
                Ui.dp(this, 20),
                Ui.dp(this, 32),
                Ui.dp(this, 20),
                Ui.dp(this, 20)
            );
            for (int id : new int[] {
                androidx.media3.ui.R.id.exo_rew,
                androidx.media3.ui.R.id.exo_ffwd,
                androidx.media3.ui.R.id.exo_subtitle,
                androidx.media3.ui.R.id.exo_settings
            }) {
                View child = view.findViewById(id);
                child.getLayoutParams().width = Ui.dp(this, 32);
            }
            View playPause =
                view.findViewById(
                    androidx.media3.ui.R.id.exo_play_pause
                );
            playPause.getLayoutParams().width =
                Ui.dp(this, 48);
            guide.getLayoutParams().width =
                Ui.dp(this, 84);
        }

        // Status line overlaid at the top left. It shows buffering, switching and waiting messages
        // and is hidden on READY.
        statusLine = Ui.text(
            this,
            "Opening stream…",
            14,
            0xFFF6F6FA,
            true
        );
        statusLine.setBackground(OverlaySurface.panel(this, 8));
        statusLine.setPadding(
            Ui.dp(this, 14),
            Ui.dp(this, 9),
            Ui.dp(this, 14),
            Ui.dp(this, 9)
        );
        FrameLayout.LayoutParams status = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.LEFT
        );
        status.setMargins(
            Ui.dp(this, 25),
            Ui.dp(this, 22),
            0,
            0
        );
        frame.addView(statusLine, status);

        // HTTP settings shared by every attempt: a 10 s connect timeout, a 20 s read timeout, and
        // redirects between http and https are followed.
        httpFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent("GarteDexUltra/0.2.8 (Android TV)")
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true);
        // One extractor factory is reused by every media source. For live it sets the MPEG-TS
        // flags that allow non-IDR keyframes and detect access units.
        extractorsFactory = new DefaultExtractorsFactory();
        if (live) extractorsFactory.setTsExtractorFlags(
            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
        );

        ActivityManager activityManager =
            (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        boolean lowMemory = activityManager != null
            && activityManager.isLowRamDevice();
        // Buffer durations in ms are (min, max, to start playback, to resume after a rebuffer).
        // Live uses 7 and 25 s (4 and 16 s on low-RAM devices), 1.5 s to start and 3 s after a
        // rebuffer; on-demand uses 20 and 60 s with 2.5 s and 5 s. The byte target is 32 MiB, or
        // on low-RAM devices 18 MiB for live and 20 MiB for on-demand, and no back buffer is kept.
        DefaultLoadControl loadControl =
            new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    live ? (lowMemory ? 4_000 : 7_000) : 20_000,
                    live ? (lowMemory ? 16_000 : 25_000) : 60_000,
                    live ? 1_500 : 2_500,
                    live ? 3_000 : 5_000
                )
                .setTargetBufferBytes(
                    (lowMemory ? (live ? 18 : 20) : 32)
                        * 1_048_576
                )
                .setBackBuffer(0, false)
                .build();
        // Decoder fallback lets the player try another decoder when the first fails to initialise.
        // Extension renderers are off for live and preferred for on-demand.
        DefaultRenderersFactory renderers =
            new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(
                    live
                        ? DefaultRenderersFactory
                            .EXTENSION_RENDERER_MODE_OFF
                        : DefaultRenderersFactory
                            .EXTENSION_RENDERER_MODE_PREFER
                );

        player = new ExoPlayer.Builder(this, renderers)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory(null))
            .build();
        // On-demand titles prefer English audio when several tracks exist.
        if (!live) {
            player.setTrackSelectionParameters(
                player.getTrackSelectionParameters()
                    .buildUpon()
                    .setPreferredAudioLanguage("en")
                    .build()
            );
        }
        // The player pauses when audio becomes noisy, for example when headphones are unplugged.
        // Passing true with the audio attributes lets the player manage audio focus.
        player.setHandleAudioBecomingNoisy(true);
        player.setAudioAttributes(
            new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true
        );
        // Collects health data. On-demand audio decoder events go to the "gartedex_audio_health"
        // preferences, while live load, error, dropped-frame and first-frame events feed the
        // counters reported by saveDiagnostics and the health dialog.
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onAudioDecoderInitialized(
                EventTime eventTime,
                String decoderName,
                long initializedTimestampMs,
                long initializationDurationMs
            ) {
                if (!live) {
                    getSharedPreferences("gartedex_audio_health", Context.MODE_PRIVATE)
                        .edit()
                        .putString("decoder", decoderName)
                        .apply();
                }
            }

            @Override
            public void onAudioPositionAdvancing(
                EventTime eventTime,
                long playoutStartSystemTimeMs
            ) {
                if (!live) {
                    getSharedPreferences("gartedex_audio_health", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("outputStarted", true)
                        .apply();
                }
            }

            @Override
            public void onAudioCodecError(
                EventTime eventTime,
                Exception audioCodecError
            ) {
                if (!live) {
                    getSharedPreferences("gartedex_audio_health", Context.MODE_PRIVATE)
                        .edit()
                        .putString(
                            "error",
                            audioCodecError.getClass().getSimpleName()
                        )
                        .apply();
                }
            }

            @Override
            public void onLoadCompleted(
                EventTime eventTime,
                LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData
            ) {
                if (live) {
                    // A negative bytesLoaded is counted as zero, so it can't lower the running
                    // total.
                    bytesLoaded += Math.max(
                        0L,
                        loadEventInfo.bytesLoaded
                    );
                    lastNetworkDataAt = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onLoadError(
                EventTime eventTime,
                LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData,
                IOException error,
                boolean wasCanceled
            ) {
                // Cancelled loads are not counted as network errors.
                if (live && !wasCanceled) networkErrors++;
            }

            @Override
            public void onDroppedVideoFrames(
                EventTime eventTime,
                int droppedFrames,
                long elapsedMs
            ) {
                if (live) PlayerActivity.this.droppedFrames += droppedFrames;
            }

            @Override
            public void onRenderedFirstFrame(
                EventTime eventTime,
                Object output,
                long renderTimeMs
            ) {
                // firstFrameAt is set only when the rendered frame belongs to the media item for
                // activeUrl, so a frame from a previous source does not count toward the current
                // attempt.
                if (!live || eventTime.timeline == null
                    || eventTime.timeline.isEmpty()) return;
                Timeline.Window window = new Timeline.Window();
                eventTime.timeline.getWindow(eventTime.windowIndex, window);
                if (window.mediaItem.localConfiguration != null
                    && activeUrl.equals(
                        window.mediaItem.localConfiguration.uri.toString())) {
                    firstFrameAt = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onVideoCodecError(EventTime eventTime, Exception videoCodecError) {
                if (live) decoderErrors++;
            }
        });
        view.setPlayer(player);
        view.requestFocus();

        player.addListener(new Player.Listener() {
            // For on-demand, records the mime type, language and channel count of each selected
            // audio track in the audio health preferences.
            @Override
            public void onTracksChanged(Tracks tracks) {
                if (live) return;
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
                    for (int i = 0; i < group.length; i++) {
                        if (!group.isTrackSelected(i)) continue;
                        Format format = group.getTrackFormat(i);
                        getSharedPreferences("gartedex_audio_health", Context.MODE_PRIVATE)
                            .edit()
                            .putString("mime", format.sampleMimeType)
                            .putString("language", format.language)
                            .putInt("channels", format.channelCount)
                            .putBoolean("selected", true)
                            .apply();
                    }
                }
            }

            // The error is first put into words for the error panel. A 429 goes to the waiting
            // path without counting as a recovery; any other error records its code name, saves
            // diagnostics and calls recover().
            @Override public void onPlayerError(PlaybackException error) {
                failureReason = explainPlaybackError(error);
                HttpDataSource.InvalidResponseCodeException response =
                    httpResponse(error);
                if (response != null && response.responseCode == 429) {
                    waitForPlaybackSlot(response);
                    return;
                }
                latestError = error.getErrorCodeName();
                saveDiagnostics("player_error");
                recover();
            }

            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    // A buffering spell opens only if none is open, so repeated BUFFERING reports
                    // count as one event.
                    if (bufferStartedAt == 0L) {
                        bufferStartedAt = SystemClock.elapsedRealtime();
                        bufferingEvents++;
                    }
                    readyStarted = 0L;
                    // For live, each buffering state restarts the rebuffer clock and reposts the
                    // watchdog, so its first check comes 1.5 s later.
                    if (live) {
                        loadStarted = SystemClock.elapsedRealtime();
                        handler.removeCallbacks(streamWatchdog);
                        handler.postDelayed(streamWatchdog, 1_500L);
                    }
                    if (statusLine != null) {
                        String sourceText = live
                            ? " • source " + (candidateIndex + 1)
                                + "/" + Math.max(1, candidates.size())
                            : "";
                        statusLine.setText("Buffering" + sourceText + "…");
                        statusLine.setVisibility(View.VISIBLE);
                    }
                }
                // READY closes the buffering spell and clears the pending-recovery flag. It also
                // resets the stall sample to the current position, hides the status line and error
                // panel, and applies the one-time resume seek.
                if (state == Player.STATE_READY) {
                    if (bufferStartedAt > 0L) {
                        totalBufferMs += SystemClock.elapsedRealtime()
                            - bufferStartedAt;
                        bufferStartedAt = 0L;
                    }
                    saveDiagnostics("ready");
                    recoveryScheduled = false;
                    long now = SystemClock.elapsedRealtime();
                    if (readyStarted == 0L) readyStarted = now;
                    playedAtLeastOnce = true;
                    lastProgressAt = now;
                    lastPositionMs = player.getCurrentPosition();
                    handler.removeCallbacks(streamWatchdog);
                    if (live) handler.postDelayed(streamWatchdog, 1_500L);
                    if (statusLine != null) {
                        statusLine.setVisibility(View.GONE);
                    }
                    if (errorPanel != null) {
                        frame.removeView(errorPanel);
                        errorPanel = null;
                    }
                    // resumeMs is applied once per load. recover() and the 429 path set resumed
                    // back to false, so a restarted on-demand title seeks to where it stopped.
                    if (!resumed && resumeMs > 0) {
                        resumed = true;
                        player.seekTo(resumeMs);
                    }
                }
                if (state == Player.STATE_ENDED) {
                    // For live, ENDED is handled as a failure. For episodes it opens the up-next
                    // panel unless the panel is already shown or was refused.
                    if (live) {
                        failureReason =
                            "The live stream ended unexpectedly.";
                        latestError = "live_source_ended";
                        saveDiagnostics("live_ended");
                        recover();
                        return;
                    }
                    if (hasNext() && !showingNext && !manualCredits) {
                        showNext();
                    }
                }
            }
        });

        // The candidates are built before the first play, so the first try uses the best-ordered
        // live source. With no candidates it falls back to activeUrl.
        configureSources();
        play(candidates.isEmpty() ? activeUrl : candidates.get(0));

        handler.postDelayed(nearEnd, 1_000L);
        handler.postDelayed(checkpoint, 5_000L);
    }

    /**
     * Created in onCreate before the first mediaSourceFactory call, and shared by every media
     * source.
     */
    private DefaultExtractorsFactory extractorsFactory;

    private void configureSources() {
        candidates.clear();
        if (activeUrl != null && !activeUrl.isEmpty()) {
            candidates.add(activeUrl);
        }
        if (live && backups != null) {
            for (String backup : backups) {
                if (backup != null
                    && (backup.startsWith("https://")
                        || backup.startsWith("http://"))
                    && PlaybackGatewayPolicy.allows(activeUrl, backup)
                    && !candidates.contains(backup)) {
                    candidates.add(backup);
                }
            }
        }
        if (live) {
            Map<String, ?> remembered =
                getSharedPreferences("gartedex_live_sources", Context.MODE_PRIVATE)
                    .getAll();
            List<String> ordered = LiveStartupPolicy.order(
                candidates,
                remembered,
                System.currentTimeMillis()
            );
            candidates.clear();
            candidates.addAll(ordered);
        }
        candidateIndex = 0;
        triesOnSource = 0;
        totalRecoveries = 0;
        failed = false;
        automaticSwitches = 0;
    }

    /**
     * Builds a media source factory over a DefaultDataSource that uses the shared HTTP settings
     * and extractors. The optional progress listener counts the bytes for one attempt.
     */
    private DefaultMediaSourceFactory mediaSourceFactory(
        LiveTransferProgress progress
    ) {
        DefaultDataSource.Factory dataSourceFactory =
            new DefaultDataSource.Factory(this, httpFactory);
        if (progress != null) {
            dataSourceFactory.setTransferListener(progress);
        }
        return new DefaultMediaSourceFactory(
            dataSourceFactory,
            extractorsFactory
        ).setLoadErrorHandlingPolicy(
            new DefaultLoadErrorHandlingPolicy() {
                // A 429 response returns C.TIME_UNSET, so the loader does not retry and the error
                // reaches onPlayerError, where waitForPlaybackSlot applies its own delay. Other
                // errors keep the default retry timing.
                @Override
                public long getRetryDelayMsFor(
                    LoadErrorHandlingPolicy.LoadErrorInfo error
                ) {
                    HttpDataSource.InvalidResponseCodeException response =
                        httpResponse(error.exception);
                    if (response != null && response.responseCode == 429) {
                        return C.TIME_UNSET;
                    }
                    return super.getRetryDelayMsFor(error);
                }
            }
        );
    }

    /**
     * Records in the "gartedex_live_sources" preferences whether the current live URL worked, using
     * a "good:" or "bad:" prefix on LiveStartupPolicy.key. Before writing, it sorts the existing
     * keys by descending LiveStartupPolicy.value and removes any key beyond the first 510, or any
     * whose value is not fresh within 24 hours.
     */
    private void rememberSource(boolean playable) {
        if (!live || activeUrl == null) return;
        SharedPreferences sources =
            getSharedPreferences("gartedex_live_sources", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sources.edit();
        Map<String, ?> entries = sources.getAll();
        List<String> keys = new ArrayList<>(entries.keySet());
        keys.sort((first, second) -> Long.compare(
            LiveStartupPolicy.value(entries, second),
            LiveStartupPolicy.value(entries, first)
        ));
        long now = System.currentTimeMillis();
        for (int index = 0; index < keys.size(); index++) {
            if (index >= 510 || !LiveStartupPolicy.fresh(
                LiveStartupPolicy.value(entries, keys.get(index)),
                now,
                24L * 60L * 60L * 1_000L
            )) {
                editor.remove(keys.get(index));
            }
        }
        String key = LiveStartupPolicy.key(activeUrl);
        // A success also removes the bad mark for the same key, while a failure leaves any good
        // mark in place.
        editor.putLong((playable ? "good:" : "bad:") + key, now);
        if (playable) editor.remove("bad:" + key);
        editor.apply();
    }

    /**
     * Starts one attempt on url. It resets all per-attempt state, creates a fresh transfer counter
     * for live, sets a new media source and prepares it. The playbackGeneration increment makes
     * any pending delayed restart stale.
     */
    private void play(String url) {
        if (player == null) return;
        // Only on-demand playback stops the current media first when switching to a different URL.
        if (!live && activeUrl != null && !activeUrl.equals(url)) {
            player.stop();
        }
        activeUrl = url;
        // Each on-demand attempt clears the audio health record and stamps it, so the record
        // describes only this attempt.
        if (!live) {
            getSharedPreferences("gartedex_audio_health", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .putLong("updated", System.currentTimeMillis())
                .apply();
        }
        failed = false;
        recoveryScheduled = false;
        playbackGeneration++;
        handler.removeCallbacks(streamWatchdog);
        loadStarted = SystemClock.elapsedRealtime();
        readyStarted = 0L;
        playedAtLeastOnce = false;
        attemptStartedAt = loadStarted;
        sourceRemembered = false;
        // The byte count of the outgoing counter is added to retiredTransferBytes before the
        // counter is replaced.
        if (transferProgress != null) {
            retiredTransferBytes += transferProgress.bytes.get();
        }
        transferProgress = live ? new LiveTransferProgress() : null;
        lastPositionMs = C.TIME_UNSET;
        lastProgressAt = loadStarted;
        firstFrameAt = 0L;
        MediaItem.Builder mediaItem =
            new MediaItem.Builder().setUri(Uri.parse(url));
        // URLs whose path ends in .m3u8, matched case-insensitively, are marked as HLS. For
        // example, ".../index.M3U8?x=1" matches, because the query is not part of the path.
        String path = Uri.parse(url).getPath();
        if (path != null && path.toLowerCase(Locale.ROOT)
            .endsWith(".m3u8")) {
            mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        player.setMediaSource(
            mediaSourceFactory(transferProgress).createMediaSource(
                mediaItem.build()
            )
        );
        player.prepare();
        player.play();
        // On-demand gets its stall watchdog restarted with a fresh baseline, and live gets its own
        // watchdog after 1.5 s.
        if (!live) {
            vodBufferAt = 0L;
            vodLastAdvance = SystemClock.elapsedRealtime();
            vodLastPosition = C.TIME_UNSET;
            handler.removeCallbacks(vodWatchdog);
            handler.postDelayed(vodWatchdog, 1_000L);
        }
        if (live) handler.postDelayed(streamWatchdog, 1_500L);
    }

    /**
     * True only when episode URLs were given, an index is set, and at least one URL follows it.
     * For example, with 3 URLs, index 1 has a next episode and index 2 does not.
     */
    private boolean hasNext() { return urls != null && episodeIndex >= 0 && episodeIndex + 1 < urls.size(); }

    /**
     * Turns an error into text for the viewer. It searches up to six levels of cause for an HTTP
     * status error and words it by status; failing that, it uses the player error code for network
     * and decoder failures, and otherwise it names the code.
     */
    private String explainPlaybackError(PlaybackException error) {
        Throwable cause = error;
        for (int depth = 0; depth < 6 && cause != null; depth++) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                int code =
                    ((HttpDataSource.InvalidResponseCodeException)
                        cause).responseCode;
                if (code == 401 || code == 403) {
                    return "Provider rejected this stream (HTTP "
                        + code + ").";
                }
                if (code == 404) {
                    return "The provider has no stream at this channel "
                        + "address (HTTP 404).";
                }
                if (code == 429) {
                    return "The playback service is busy or all permitted "
                        + "screens are in use (HTTP 429).";
                }
                // Any status of 500 or above gets this text; for example, 503 reads as "server is
                // unavailable", while a 410 falls through to the generic "replied HTTP 410".
                if (code >= 500) {
                    return "Provider stream server is unavailable (HTTP "
                        + code + ").";
                }
                return "Stream server replied HTTP " + code + ".";
            }
            cause = cause.getCause();
        }
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            || error.errorCode == PlaybackException
                .ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            return "The device could not reach the provider stream.";
        }
        if (error.errorCode == PlaybackException
            .ERROR_CODE_DECODER_INIT_FAILED
            || error.errorCode == PlaybackException
                .ERROR_CODE_DECODING_FAILED) {
            return "The device could not decode this channel's video format.";
        }
        return "Media3 playback failed: "
            + error.getErrorCodeName() + '.';
    }

    /**
     * Walks up to eight levels of cause and returns the first HTTP status error, or null. The 429
     * checks in onPlayerError and in the load error policy both rely on it.
     */
    private HttpDataSource.InvalidResponseCodeException httpResponse(
        Throwable error
    ) {
        Throwable cause = error;
        for (int depth = 0; depth < 8 && cause != null; depth++) {
            if (cause instanceof
                HttpDataSource.InvalidResponseCodeException) {
                return (HttpDataSource.InvalidResponseCodeException) cause;
            }
            cause = cause.getCause();
        }
        return null;
    }

    /**
     * Handles HTTP 429 by stopping the player, waiting the delay from PlaybackRetryPolicy
     * (computed from the response headers, the wall clock and earlier attempts) and then replaying
     * the same URL. It replays only on the first two calls and only when the delay is at most 30
     * s; otherwise playback fails.
     */
    private void waitForPlaybackSlot(
        HttpDataSource.InvalidResponseCodeException response
    ) {
        long delay = PlaybackRetryPolicy.delayMs(
            response.headerFields,
            System.currentTimeMillis(),
            rateLimitAttempts
        );
        // rateLimitUntil is set even when no wait is attempted, so the retry button stays disabled
        // for the full delay.
        rateLimitUntil = SystemClock.elapsedRealtime() + delay;
        if (!live) {
            // On-demand keeps the furthest known position, so the replay resumes there.
            resumeMs = Math.max(resumeMs, player.getCurrentPosition());
            resumed = false;
        }
        // Marks a recovery as pending, so errors that arrive during the wait do not also run
        // recover().
        recoveryScheduled = true;
        handler.removeCallbacks(streamWatchdog);
        int generation = ++playbackGeneration;
        player.stop();
        failureReason =
            "The playback service is busy or all permitted screens "
                + "are in use (HTTP 429).";
        // A delay of 12 500 ms shows "Waiting 13 seconds", because the seconds are rounded up.
        if (rateLimitAttempts++ < 2 && delay <= 30_000L) {
            if (statusLine != null) {
                statusLine.setText(
                    "Waiting "
                        + ((delay + 999L) / 1_000L)
                        + " seconds for the playback service…"
                );
                statusLine.setVisibility(View.VISIBLE);
            }
            String requestedUrl = activeUrl;
            handler.postDelayed(() -> {
                // The replay is dropped if playback failed, the activity is closing or in the
                // background, another attempt has started, or the URL has changed.
                if (player == null || failed || isFinishing()
                    || pausedForBackground
                    || generation != playbackGeneration
                    || !requestedUrl.equals(activeUrl)) return;
                play(requestedUrl);
            }, delay);
            return;
        }
        failed = true;
        showPlaybackError();
    }

    /**
     * Keeps the retry button disabled with a countdown until rateLimitUntil, checking again at
     * most once a second. For example, 2 300 ms left shows "Retry in 3s" and checks again after 1
     * 000 ms; at 300 ms left it checks again after 300 ms. The loop stops once the error panel is
     * gone.
     */
    private void updateRetryButton(TextView button) {
        if (player == null || errorPanel == null || isFinishing()) return;
        long remaining = rateLimitUntil - SystemClock.elapsedRealtime();
        button.setEnabled(remaining <= 0);
        button.setText(
            remaining > 0
                ? "Retry in " + ((remaining + 999L) / 1_000L) + "s"
                : "Retry playback"
        );
        if (remaining > 0) {
            handler.postDelayed(
                () -> updateRetryButton(button),
                Math.min(1_000L, remaining)
            );
        }
    }

    /**
     * Central recovery step. It counts the attempt and marks the current live URL as bad, then
     * does one of four things: restarts the on-demand URL once, switches to the next live
     * candidate, retries the last live candidate once, or gives up and shows the error panel. It
     * does nothing while a restart is pending, after failure, or while closing or in the
     * background.
     */
    private void recover() {
        if (player == null
            || failed
            || isFinishing()
            || pausedForBackground
            || recoveryScheduled) {
            return;
        }
        if (!live) {
            handler.removeCallbacks(vodWatchdog);
            // Keeps the furthest non-negative position, so the restarted title resumes there.
            resumeMs = Math.max(resumeMs, Math.max(0L, player.getCurrentPosition()));
            resumed = false;
        }
        recoveryScheduled = true;
        handler.removeCallbacks(streamWatchdog);
        // Time from the start of this live attempt to its failure, recorded only when the attempt
        // never reached READY.
        if (live && !playedAtLeastOnce) {
            lastFailedStartupMs = SystemClock.elapsedRealtime() - attemptStartedAt;
        }
        // rememberSource returns at once for on-demand, so only live URLs get a bad mark.
        rememberSource(false);
        totalRecoveries++;
        if (totalRecoveries > MAX_RECOVERY_ATTEMPTS) {
            failureReason = "Repeated failures on the provider's "
                + "available feeds.";
            failed = true; player.stop(); showPlaybackError(); return;
        }
        // On-demand has a single URL, so it allows one retry after 1.8 s. A further failure ends
        // playback, because triesOnSource for on-demand is reset only by the retry button or a new
        // episode.
        if (!live) {
            if (triesOnSource >= 1) {
                failed = true; player.stop(); showPlaybackError(); return;
            }
            triesOnSource++;
            recoveryStage = "retry";
            if (statusLine != null) { statusLine.setText("Reconnecting to provider…"); statusLine.setVisibility(View.VISIBLE); }
            String requestedUrl = activeUrl;
            // Stop now and restart from the main thread after a short delay.
            int generation = ++playbackGeneration;
            player.stop();
            handler.postDelayed(() -> {
                if (player == null || failed || isFinishing()
                    || pausedForBackground || !recoveryScheduled
                    || generation != playbackGeneration
                    || !requestedUrl.equals(activeUrl)) return;
                play(requestedUrl);
            }, 1_800L);
            return;
        }
        // While untried live candidates remain, the next one is played at once with a fresh retry
        // allowance. For example, with 3 candidates, failures move from source 1 to 2 to 3, then
        // one 1.8 s retry of source 3, then the error panel.
        if (candidateIndex + 1 < candidates.size()) {
            candidateIndex++;
            triesOnSource = 0;
            recoveryStage = "alternative";
            automaticSwitches++;
            saveDiagnostics("switch");
            if (statusLine != null) {
                statusLine.setText(
                    "Switching to source "
                        + (candidateIndex + 1)
                        + '/' + candidates.size() + "…"
                );
                statusLine.setVisibility(View.VISIBLE);
            }
            play(candidates.get(candidateIndex));
            return;
        }
        if (triesOnSource >= 1) {
            failed = true;
            player.stop();
            showPlaybackError();
            return;
        }
        triesOnSource++;
        recoveryStage = "retry";
        if (statusLine != null) {
            statusLine.setText("Reconnecting to provider…");
            statusLine.setVisibility(View.VISIBLE);
        }
        String requestedUrl = activeUrl;
        int generation = ++playbackGeneration;
        player.stop();
        // The delayed retry also checks recoveryScheduled, which onStop and channel change clear.
        handler.postDelayed(
            () -> {
                if (player == null || failed || isFinishing()
                    || pausedForBackground
                    || !recoveryScheduled
                    || generation != playbackGeneration
                    || !requestedUrl.equals(activeUrl)) {
                    return;
                }
                play(requestedUrl);
            },
            1_800L
        );
    }

    /**
     * Live only. Writes a snapshot of the session counters to "gartedex_playback_health", labelled
     * with the stage that triggered it. An open buffering spell is counted up to now, and
     * first-byte and first-frame times are relative to the attempt start, or -1 when not yet seen.
     */
    private void saveDiagnostics(String stage) {
        if (!live) return;
        long buffering = totalBufferMs + (bufferStartedAt > 0
            ? SystemClock.elapsedRealtime() - bufferStartedAt : 0L);
        getSharedPreferences("gartedex_playback_health", Context.MODE_PRIVATE)
            .edit()
            .putLong("updated", System.currentTimeMillis())
            .putString("stage", stage)
            .putString("failure", latestError)
            .putInt("bufferEvents", bufferingEvents)
            .putLong("bufferSeconds", buffering / 1_000L)
            .putInt("sourceIndex", candidateIndex + 1)
            .putInt("sourceCount", Math.max(1, candidates.size()))
            .putInt("sourceSwitches", automaticSwitches)
            .putLong("networkBytes", bytesLoaded)
            .putLong(
                "receivedBytes",
                retiredTransferBytes
                    + (transferProgress == null
                        ? 0L : transferProgress.bytes.get())
            )
            .putLong(
                "attemptFirstByteMs",
                transferProgress == null
                        || transferProgress.firstByteAt.get() == 0L
                    ? -1L
                    : transferProgress.firstByteAt.get()
                        - attemptStartedAt
            )
            .putLong(
                "attemptFirstFrameMs",
                firstFrameAt > 0 ? firstFrameAt - attemptStartedAt : -1L
            )
            .putLong("lastFailedStartupMs", lastFailedStartupMs)
            .putInt("networkErrors", networkErrors)
            .putInt("decoderErrors", decoderErrors)
            .putInt("droppedFrames", droppedFrames)
            .putInt("recoveries", totalRecoveries)
            .apply();
    }

    /**
     * Builds the health dialog that the MENU key opens during live playback, storing a fresh
     * snapshot first. Uptime is at least one second; for example, 135 s shows "2m 15s".
     */
    private void showPlaybackHealth() {
        saveDiagnostics("user_check");
        long uptime = Math.max(
            1L,
            (SystemClock.elapsedRealtime() - startedAtMs) / 1_000L
        );
        long buffering = totalBufferMs + (bufferStartedAt > 0
            ? SystemClock.elapsedRealtime() - bufferStartedAt : 0L);
        long buffered = player != null
            ? Math.max(0L, player.getTotalBufferedDuration() / 1_000L)
            : 0L;
        // Any state other than READY or BUFFERING, including IDLE and ENDED, is shown as
        // "initialising".
        String state = player == null
            ? "closed"
            : player.getPlaybackState() == Player.STATE_READY
                ? "ready"
                : player.getPlaybackState() == Player.STATE_BUFFERING
                    ? "buffering" : "initialising";
        String message = "Session: " + (uptime / 60) + "m "
            + (uptime % 60) + "s\n"
            + "Playback state: " + state + "\n"
            + "Buffered media: " + buffered + " seconds\n"
            + "Buffering events: " + bufferingEvents + "\n"
            + "Buffering time: " + (buffering / 1_000L) + " seconds\n"
            + "Current source: " + (candidateIndex + 1)
            + '/' + Math.max(1, candidates.size()) + "\n"
            + "Automatic switches: " + automaticSwitches + "\n"
            + "Recovery attempts: " + totalRecoveries + "\n"
            + "Data loaded: " + (bytesLoaded / 1024L) + " KiB\n"
            + "Received this attempt: "
                + ((transferProgress == null
                    ? 0L : transferProgress.bytes.get()) / 1024L)
                + " KiB\n"
            + "First byte: " + (transferProgress != null
                && transferProgress.firstByteAt.get() > 0L
                    ? (transferProgress.firstByteAt.get()
                        - attemptStartedAt) + " ms"
                    : "not observed") + "\n"
            + "First picture: " + (firstFrameAt > 0
                ? (firstFrameAt - attemptStartedAt) + " ms"
                : "not observed") + "\n"
            + "Network load errors: " + networkErrors + "\n"
            + "Decoder errors: " + decoderErrors + "\n"
            + "Dropped video frames: " + droppedFrames + "\n"
            + "First video frame: " + (firstFrameAt > 0
                ? "rendered" : "not observed") + "\n"
            + "Last completed network load: " + (lastNetworkDataAt > 0
                ? ((SystemClock.elapsedRealtime()
                    - lastNetworkDataAt) / 1_000L) + "s ago"
                : "not observed") + "\n"
            + "Last playback error: " + latestError + "\n\n"
            + "No login or stream address is included.";
        new AlertDialog.Builder(this)
            .setTitle("GarteDex • Playback health")
            .setMessage(message)
            .setPositiveButton("Close", null)
            .show();
    }

    /**
     * Builds the failure panel only once; later calls just refresh the retry button. For live, the
     * reason gets a suffix naming the last source and stage, for example " Last source 2/3
     * (alternative).".
     */
    private void showPlaybackError() {
        if (live) {
            failureReason += " Last source "
                + (candidateIndex + 1) + '/'
                + Math.max(1, candidates.size())
                + " (" + recoveryStage + ").";
        }
        if (statusLine != null) statusLine.setVisibility(View.GONE);
        if (errorPanel != null) {
            if (retryButton != null) updateRetryButton(retryButton);
            return;
        }
        errorPanel = Ui.vertical(this);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setBackground(OverlaySurface.panel(this, 12));
        errorPanel.setPadding(
            Ui.dp(this, 28),
            Ui.dp(this, 20),
            Ui.dp(this, 28),
            Ui.dp(this, 20)
        );
        FrameLayout.LayoutParams box = new FrameLayout.LayoutParams(
            Ui.dp(this, 380),
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        frame.addView(errorPanel, box);
        TextView heading = Ui.text(
            this,
            "Stream unavailable",
            24,
            0xFFF6F6FA,
            true
        );
        heading.setGravity(Gravity.CENTER);
        errorPanel.addView(heading);
        TextView description = Ui.text(
            this,
            failureReason + " Try again or return to the library.",
            13,
            0xFFBFC5D0,
            false
        );
        description.setGravity(Gravity.CENTER);
        errorPanel.addView(description);
        TextView retry = Ui.button(
            this,
            "Retry playback",
            true
        );
        retryButton = retry;
        LinearLayout.LayoutParams retryLayout =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 49));
        retryLayout.topMargin = Ui.dp(this, 16);
        errorPanel.addView(retry, retryLayout);
        TextView library = Ui.button(
            this,
            "Back to library",
            false
        );
        LinearLayout.LayoutParams libraryLayout =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 49));
        libraryLayout.topMargin = Ui.dp(this, 8);
        errorPanel.addView(library, libraryLayout);
        // Retry does nothing during a rate-limit wait. Otherwise it resets the counters, removes
        // the panel and restarts from the first candidate.
        retry.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() < rateLimitUntil) return;
            rateLimitAttempts = 0;
            candidateIndex = 0;
            triesOnSource = 0;
            totalRecoveries = 0;
            failed = false;
            recoveryScheduled = false;
            if (errorPanel != null) {
                frame.removeView(errorPanel);
                errorPanel = null;
            }
            if (statusLine != null) {
                statusLine.setVisibility(View.VISIBLE);
                statusLine.setText("Retrying stream…");
            }
            play(candidates.isEmpty() ? activeUrl : candidates.get(0));
        });
        library.setOnClickListener(v -> finish());
        // Focus goes to retry only when it is enabled, so during a wait a D-pad press lands on the
        // library button.
        updateRetryButton(retry);
        if (retry.isEnabled()) retry.requestFocus();
        else library.requestFocus();
    }

    /**
     * Shows the up-next panel at the bottom right and starts the countdown. The next title comes
     * from titles when that list is long enough, otherwise "Next episode" is shown.
     */
    private void showNext() {
        if (!hasNext()) return;
        showingNext = true;
        countdownRemaining = 5;
        handler.removeCallbacks(tick);

        nextBox = Ui.vertical(this);
        nextBox.setBackground(OverlaySurface.panel(this, 12));
        Ui.pad(nextBox, this, 24, 20);

        FrameLayout.LayoutParams box = new FrameLayout.LayoutParams(Ui.dp(this, 350), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        box.setMargins(0, 0, Ui.dp(this, 40), Ui.dp(this, 45));
        frame.addView(nextBox, box);

        nextBox.addView(Ui.text(this, "UP NEXT", 14, 0xFFF2F3F8, true));
        final String upNext = titles != null && titles.size() > episodeIndex + 1 ? titles.get(episodeIndex + 1) : "Next episode";
        nextBox.addView(Ui.text(this, upNext, 22, 0xFFF6F6FA, true));
        countdown = Ui.text(this, "Playing next episode in 5 seconds", 13, 0xFFBFC5D0, false);
        nextBox.addView(countdown);

        final TextView playBtn = Ui.button(this, "Play next episode", true);
        final TextView creditBtn = Ui.button(this, "Watch credits", false);
        nextBox.addView(playBtn);
        nextBox.addView(creditBtn);

        playBtn.setOnClickListener(v -> playNext());
        creditBtn.setOnClickListener(v -> { manualCredits = true; dismissNext(); });
        playBtn.requestFocus();

        handler.post(tick);
    }

    /**
     * Hides the panel and stops the countdown. It does not set manualCredits; the callers set it
     * when the viewer opts out.
     */
    private void dismissNext() {
        showingNext = false;
        handler.removeCallbacks(tick);
        if (nextBox != null) { frame.removeView(nextBox); nextBox = null; }
    }

    /**
     * Saves progress for the current episode before the index moves, then loads the next URL from
     * its start. resumed is set true and resumeMs to 0 so no resume seek happens, and the
     * rate-limit and recovery counters start over.
     */
    private void playNext() {
        if (!hasNext()) return;
        saveProgress();
        dismissNext();
        episodeIndex++;
        TextView streamTitle = view.findViewById(R.id.gartedex_player_title);
        streamTitle.setText(
            titles != null
                && titles.size() > episodeIndex
                ? titles.get(episodeIndex) : "Next episode"
        );
        rateLimitAttempts = 0;
        rateLimitUntil = 0L;
        manualCredits = false;
        totalRecoveries = 0;
        triesOnSource = 0;
        resumeMs = 0L;
        resumed = true;
        play(urls.get(episodeIndex));
        // The sources follow the episode now playing, so the retry button replays this one.
        configureSources();
    }

    /**
     * Back closes the guide first, then a visible controller, then the up-next panel (which counts
     * as choosing credits), and only after that finishes the activity.
     */
    @Override public void onBackPressed() {
        if (miniGuide != null && miniGuide.close()) return;
        if (view != null && view.isControllerFullyVisible()
            && errorPanel == null && !showingNext) {
            view.hideController();
            return;
        }
        if (showingNext) { manualCredits = true; dismissNext(); return; }
        finish();
    }

    /**
     * Keys are routed in order. An open guide gets every key except back and escape, which close
     * it. For live, D-pad right opens the guide when the controller is hidden, INFO shows channel
     * info and MENU opens the health dialog. Back and escape go to onBackPressed on release. While
     * a panel is showing, keys go to normal focus handling; otherwise the player view gets the
     * key, and an unhandled center or enter shows the controller.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (miniGuide != null && miniGuide.visible()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    miniGuide.close();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        if (live && errorPanel == null && !showingNext
            && view != null && !view.isControllerFullyVisible()
            && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The action fires on ACTION_UP, while the matching DOWN event is also consumed so no
            // other handler sees it.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                miniGuide.show();
            }
            return true;
        }
        if (live && errorPanel == null && !showingNext
            && event.getKeyCode() == KeyEvent.KEYCODE_INFO) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                miniGuide.showInfo();
            }
            return true;
        }
        if (live && event.getAction() == KeyEvent.ACTION_UP
            && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            showPlaybackHealth();
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
            || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        }
        if (errorPanel != null || showingNext) {
            return super.dispatchKeyEvent(event);
        }
        if (view != null && view.dispatchKeyEvent(event)) {
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN
            && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (view != null) view.showController();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The guide calls this before switching channel. It clears every pending callback, invalidates
     * delayed restarts and releases the player. player then stays null, so later watchdogs,
     * recover() and play() return early.
     */
    private void releaseForChannelChange() {
        handler.removeCallbacksAndMessages(null);
        playbackGeneration++;
        recoveryScheduled = false;
        if (player != null) {
            view.setPlayer(null);
            player.release();
            player = null;
        }
    }

    /**
     * Saves progress and diagnostics, cancels every posted runnable, and stops the player. It
     * records the position and play-when-ready so onStart can restore them, and
     * pausedForBackground blocks restarts meanwhile.
     */
    @Override protected void onStop() {
        saveProgress();
        saveDiagnostics("background");
        handler.removeCallbacksAndMessages(null);
        recoveryScheduled = false;
        playbackGeneration++;
        if (player != null) {
            backgroundPositionMs = player.getCurrentPosition();
            backgroundPlayWhenReady = player.getPlayWhenReady();
            pausedForBackground = true;
            player.stop();
        }
        super.onStop();
    }

    /**
     * Resumes after onStop. If playback had failed or a rate-limit wait is still running, the
     * error panel is shown. Otherwise live starts a new attempt on its current URL, while
     * on-demand re-prepares the same media, seeks back to the saved position and restores
     * play-when-ready.
     */
    @Override protected void onStart() {
        super.onStart();
        if (player != null && pausedForBackground) {
            pausedForBackground = false;
            if (failed || SystemClock.elapsedRealtime() < rateLimitUntil) {
                failed = true;
                showPlaybackError();
            } else {
                if (live) play(activeUrl);
                else player.prepare();
                if (!live) {
                    vodBufferAt = 0L;
                    vodLastAdvance = SystemClock.elapsedRealtime();
                    vodLastPosition = C.TIME_UNSET;
                    handler.removeCallbacks(vodWatchdog);
                    handler.postDelayed(vodWatchdog, 1_000L);
                }
                if (!live && backgroundPositionMs > 0) {
                    player.seekTo(backgroundPositionMs);
                }
                player.setPlayWhenReady(backgroundPlayWhenReady);
                if (live) {
                    loadStarted = SystemClock.elapsedRealtime();
                    handler.removeCallbacks(streamWatchdog);
                    handler.postDelayed(streamWatchdog, 1_500L);
                }
            }
        }
        // The countdown, near-end poller and checkpoint loops are posted again, because onStop
        // removed them.
        if (showingNext) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 1_000L);
        }
        handler.removeCallbacks(nearEnd);
        handler.postDelayed(nearEnd, 1_000L);
        handler.removeCallbacks(checkpoint);
        handler.postDelayed(checkpoint, 5_000L);
    }

    /**
     * Saves progress, cancels all callbacks, invalidates delayed restarts and releases the player
     * after detaching it from the view.
     */
    @Override protected void onDestroy() {
        saveProgress();
        handler.removeCallbacksAndMessages(null);
        playbackGeneration++;
        if (player != null) {
            if (view != null) {
                view.setPlayer(null);
            }
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
