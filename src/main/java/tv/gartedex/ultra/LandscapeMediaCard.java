/*
 * Builds a focusable landscape tile: artwork under a bottom-to-top dark gradient, with a title, a
 * one-line note and a thin progress track at the bottom. Each bind method refills the same views:
 * bind shows a library entry with saved watch progress, bindLive and bindUpcoming a sports event,
 * bindHub and bindFootball a sports card, and bindDestination a sport entry point. Artwork is
 * either wide, filling the card, or a poster at the left with the text shifted right. With a
 * navigation source and no http(s) backdrop, the card asks that source for a landscape image once
 * it is attached, visible and in a focused window; bound and artworkEpoch let late answers be
 * dropped after a rebind, release or detach.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

final class LandscapeMediaCard extends FrameLayout {
    private final Activity activity;
    private final RequestManager images;
    private final ImageView art;
    private final LinearLayout copy;
    private final TextView title;
    private final TextView note;
    private final FrameLayout track;
    private final View fill;
    /**
     * Entry currently shown; async callbacks compare it by identity and give up once the card has
     * been rebound or released.
     */
    private Model.Entry bound;
    /**
     * Set only by bindLive; bindUpcoming, bind and release clear it, which turns
     * updateLiveProgress into a no-op.
     */
    private SportsOnNowPolicy.Event liveEvent;
    private SportsArtwork sportsArtwork;
    /**
     * Backdrop and logo URLs last applied; bind skips reloading when the same entry returns with
     * equal URLs, and a failed wide load falls back to the poster only while its URL is still this
     * backdrop.
     */
    private String boundBackdrop;
    private String boundPoster;
    private boolean progress;
    private final int widthDp;
    private final int heightDp;
    /**
     * Source for fetched landscape artwork; null, as after release or the three-argument bind,
     * disables the lookup.
     */
    private PremiumScreens.Navigation navigation;
    /**
     * Allows at most one lookup until a rebind to another entry, release, detach or window-focus
     * change clears it.
     */
    private boolean metadataRequested;
    /**
     * Bumped on those same events; a lookup callback that captured an older value is ignored.
     */
    private int artworkEpoch;

    LandscapeMediaCard(Activity activity, int widthDp, int heightDp) {
        super(activity);
        this.activity = activity;
        images = Glide.with(activity);
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        // FrameLayout skips onDraw by default, and onDraw here is one of the triggers for the
        // landscape lookup.
        setWillNotDraw(false);
        setFocusable(true);
        setClickable(true);
        // The card takes focus as a whole, so focus never lands on the inner views.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setBackground(SkylineTheme.tile(0xFF182D86, Ui.dp(activity, 8)));
        // Clips children to the rounded tile background so the artwork corners follow it.
        setClipToOutline(true);
        art = new FullBleedArtwork(activity);
        addView(art, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        View shade = new View(activity);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
                0xEB07152F, 0x6207152F, 0x0007152F}));
        addView(shade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setGravity(Gravity.BOTTOM);
        copy.setPadding(Ui.dp(activity, 10), 0, Ui.dp(activity, 10), Ui.dp(activity, 8));
        addView(copy, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        title = new TextView(activity);
        title.setTextColor(0xFFF6F6FA);
        title.setTextSize(MobileScreens.enabled(activity) ? 12 : 14);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(title);
        note = new TextView(activity);
        note.setTextColor(0xFFBFC5D0);
        note.setTextSize(11);
        note.setSingleLine(true);
        note.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(note);
        track = new FrameLayout(activity);
        track.setBackgroundColor(0xFF354D8A);
        LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 3));
        trackParams.topMargin = Ui.dp(activity, 6);
        copy.addView(track, trackParams);
        fill = new View(activity);
        fill.setBackgroundColor(0xFFF2F3F8);
        track.addView(fill, new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));
        setOnFocusChangeListener((view, focused) -> SkylineTheme.focusFrame(this, focused));
    }

    private boolean url(String value) {
        return value != null && (value.startsWith("https://") || value.startsWith("http://"));
    }

    /**
     * Starts with release, so earlier artwork, lookups and navigation are cleared; with navigation
     * null, no landscape lookup runs for the event's channel.
     */
    void bindLive(SportsOnNowPolicy.Event event, long now, Runnable movePast) {
        release();
        bound = event.channel;
        liveEvent = event;
        title.setText(event.title);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        setContentDescription(event.title + ", " + ChannelDisplay.clean(event.channel.name));
        art.setContentDescription("Live sports artwork for " + event.title);
        wide();
        SearchOverlay.activate(this, movePast);
        if (sportsArtwork == null) sportsArtwork = new SportsArtwork();
        sportsArtwork.bind(activity, art, event);
        // Live cards pin the progress track to the bottom edge of the card
        if (track.getParent() == copy) {
            copy.removeView(track);
            FrameLayout.LayoutParams trackParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 3), Gravity.BOTTOM);
            addView(track, trackParams);
        }
        // now is in seconds, the same unit bindUpcoming passes.
        updateLiveProgress(now);
    }

    /**
     * Reuses bindLive for layout and artwork with the current time in seconds, then clears
     * liveEvent so neither updateLiveProgress nor the fill callback that bindLive posted can
     * change the card.
     */
    void bindUpcoming(SportsOnNowPolicy.Event event, Runnable movePast) {
        bindLive(event, System.currentTimeMillis() / 1000L, movePast);
        liveEvent = null;
        // event.start is in seconds, hence the multiply by 1000; the note reads as weekday, locale
        // time and cleaned channel name, such as "Sat 19:30 • " followed by the name.
        note.setText(String.valueOf(DateFormat.format("EEE", event.start * 1000L))
                + " " + DateFormat.getTimeFormat(activity).format(new Date(event.start * 1000L))
                + " • " + ChannelDisplay.clean(event.channel.name));
        track.setVisibility(GONE);
    }

    void bindFootball(FootballFixtures.Match match, Runnable movePast) {
        bindHub(PpvSportsPolicy.Card.football(match), movePast);
    }

    void bindHub(PpvSportsPolicy.Card card, Runnable movePast) {
        release();
        // The first feed becomes the bound entry, so card.feeds must not be empty; get(0) throws
        // on an empty list.
        bound = card.feeds.get(0);
        title.setText(card.title);
        wide();
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        if (sportsArtwork == null) sportsArtwork = new SportsArtwork();
        // A positive start shows weekday and time; without one, football cards say the schedule is
        // unconfirmed and other kinds say a channel is available.
        String fallback = card.start > 0L
                ? String.valueOf(DateFormat.format("EEE", card.start * 1000L)) + " "
                + DateFormat.getTimeFormat(activity).format(new Date(card.start * 1000L))
                : ("football".equals(card.kind) ? "Schedule unconfirmed" : "Available channel");
        boolean ufc = "ufc".equals(card.kind);
        // UFC cards always use UFC sport artwork, with the event icon when an event exists; other
        // kinds use the event's own artwork, or else generic artwork chosen from the kind, with
        // boxing for any unrecognised kind.
        if (ufc)
            sportsArtwork.bindSport(activity, art, SportsOnNowPolicy.Sport.UFC,
                    card.event == null ? "" : card.event.icon);
        else if (card.event != null)
            sportsArtwork.bind(activity, art, card.event);
        else
            sportsArtwork.bindSport(activity, art,
                    "football".equals(card.kind) ? SportsOnNowPolicy.Sport.FOOTBALL
                    : "f1".equals(card.kind) ? SportsOnNowPolicy.Sport.F1
                    : "ufc".equals(card.kind) ? SportsOnNowPolicy.Sport.UFC
                    : SportsOnNowPolicy.Sport.BOXING, "");
        // Feed count with plural, e.g. 1 gives "1 feed" and 3 gives "3 feeds".
        note.setText(fallback + " • " + card.feeds.size() + " feed" + (card.feeds.size() == 1 ? "" : "s"));
        track.setVisibility(GONE);
        art.setContentDescription("Sport artwork for " + card.title);
        // Built from the note just set so the spoken description matches the visible schedule and
        // feed count.
        setContentDescription(card.title + ", " + note.getText());
        SearchOverlay.activate(this, movePast);
    }

    /**
     * After release, bound stays null, so no watch progress or landscape lookup applies here.
     */
    void bindDestination(String sportId, String sportTitle, Runnable movePast) {
        release();
        title.setText(sportTitle);
        wide();
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        note.setText("Broadcasts & on demand");
        track.setVisibility(GONE);
        if (sportsArtwork == null) sportsArtwork = new SportsArtwork();
        // sportId must name a Sport constant in any letter case, such as "f1" for F1; an unknown
        // id makes valueOf throw IllegalArgumentException.
        sportsArtwork.bindSport(activity, art,
                SportsOnNowPolicy.Sport.valueOf(sportId.toUpperCase(Locale.ROOT)), "");
        art.setContentDescription(sportTitle + " destination artwork");
        setContentDescription("Open " + sportTitle);
        SearchOverlay.activate(this, movePast);
    }

    void updateLiveProgress(long now) {
        // Upcoming and non-sports bindings leave liveEvent null, so nothing changes for them.
        if (liveEvent == null) return;
        SportsOnNowPolicy.Event event = liveEvent;
        long left = event.minutesLeft(now);
        // From 60 minutes up the time is shown as hours and minutes, e.g. 135 gives "2h 15m" while
        // 45 gives "45 min".
        String remaining = left >= 60L ? (left / 60L) + "h " + (left % 60L) + "m" : left + " min";
        note.setText("On now • " + remaining + " left");
        track.setVisibility(VISIBLE);
        // Posted so the track has a laid-out width; the identity check drops the update if another
        // event was bound or liveEvent was cleared in the meantime.
        track.post(() -> {
            if (liveEvent != event) return;
            LayoutParams params = (LayoutParams) fill.getLayoutParams();
            // Fill width is the track width scaled by event.progress(now), e.g. 300 px at 0.4
            // gives 120 px.
            params.width = (int) (track.getWidth() * event.progress(now));
            fill.setLayoutParams(params);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Extra trigger once the card draws: a movie or series entry still lacking an http(s)
        // backdrop schedules a lookup, posted so it runs after the draw pass; requestLandscape
        // repeats every check.
        if (!metadataRequested && navigation != null && bound != null && !url(bound.backdrop)
                && ("movie".equals(bound.type) || "series".equals(bound.type)))
            post(this::requestLandscape);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // A focus change voids any pending lookup and reopens the lookup; only regaining focus
        // schedules a new one.
        artworkEpoch++;
        metadataRequested = false;
        if (focused) post(this::requestLandscape);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // First attempt on attach; it returns early unless the window has focus and part of the
        // card is visible.
        requestLandscape();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached card may be reattached or rebound, so pending answers are voided and the
        // lookup reopened.
        artworkEpoch++;
        metadataRequested = false;
        super.onDetachedFromWindow();
    }

    private void requestLandscape() {
        // Needs a bound entry and navigation, no lookup already requested, no http(s) backdrop
        // yet, and an attached card in a focused window.
        if (bound == null || navigation == null || metadataRequested || url(bound.backdrop)
                || !isAttachedToWindow() || !activity.hasWindowFocus()) return;
        Model.Entry requested = bound;
        // Off-screen cards return without setting metadataRequested, so a later draw, bind or
        // focus change can retry.
        if (!getGlobalVisibleRect(new Rect())) return;
        // Set before the call so repeated triggers do not start duplicate lookups; it stays set
        // even when the answer is unusable, until one of the reset events.
        metadataRequested = true;
        int epoch = artworkEpoch;
        navigation.artwork(requested, backdrop -> {
            // The answer is used only for the same entry and epoch, a still-attached card, and an
            // http(s) URL.
            if (bound != requested || epoch != artworkEpoch
                    || !isAttachedToWindow() || !url(backdrop)) return;
            // Recorded as the current backdrop so a failed load of this URL still falls back to
            // the poster in onLoadFailed.
            boundBackdrop = backdrop;
            wide();
            loadArtwork(requested, backdrop, true);
        });
    }

    void bind(Model.Entry entry, boolean watchProgress, Runnable movePast) {
        // No navigation source, so this binding never looks up landscape artwork.
        bind(entry, watchProgress, movePast, null);
    }

    void bind(Model.Entry entry, boolean watchProgress, Runnable movePast,
              PremiumScreens.Navigation metadata) {
        // A different entry voids lookups pending for the previous one; rebinding the same object
        // keeps them.
        if (bound != entry) {
            artworkEpoch++;
            metadataRequested = false;
        }
        navigation = metadata;
        // A card last bound to a sports event drops it and its artwork, so neither live progress
        // nor a late sports image reaches this entry.
        liveEvent = null;
        if (sportsArtwork != null) sportsArtwork.clear(activity);
        // Same object with unchanged URLs keeps the current image instead of clearing and
        // reloading it.
        boolean sameArtwork = bound == entry
                && Objects.equals(boundBackdrop, entry.backdrop)
                && Objects.equals(boundPoster, entry.logo);
        bound = entry;
        boundBackdrop = entry.backdrop;
        boundPoster = entry.logo;
        progress = watchProgress;
        title.setText(entry.name);
        setContentDescription(entry.name);
        art.setContentDescription("Home artwork for " + entry.name);
        SearchOverlay.activate(this, movePast);
        if (!sameArtwork) {
            // Cancels any in-flight request for art so a late image cannot replace the new one.
            images.clear(art);
            art.setImageDrawable(null);
            art.setBackground(null);
            if (url(entry.backdrop)) {
                wide();
                loadArtwork(entry, entry.backdrop, true);
            } else {
                poster(entry);
            }
        }
        post(this::requestLandscape);
        // Saved playback is read from keys built as type:id, e.g. "movie:42.position" and
        // "movie:42.duration"; missing keys read as 0.
        long pos = activity.getSharedPreferences("gartedex_watch_progress", Context.MODE_PRIVATE)
                .getLong(entry.type + ":" + entry.id + ".position", 0L);
        long duration = activity.getSharedPreferences("gartedex_watch_progress", Context.MODE_PRIVATE)
                .getLong(entry.type + ":" + entry.id + ".duration", 0L);
        // Needs watchProgress and a position strictly between 0 and duration, so unstarted or
        // finished titles show no bar.
        boolean resume = progress && duration > 0L && pos > 0L && pos < duration;
        // Values are treated as milliseconds: duration 5,400,000 and position 1,800,000 give "60
        // min left", and under a minute still shows 1; otherwise the note shows the year or
        // nothing.
        note.setText(resume ? Math.max(1L, (duration - pos) / 60000L) + " min left"
                : (entry.year == null ? "" : entry.year));
        track.setVisibility(resume ? VISIBLE : GONE);
        fill.getLayoutParams().width = 0;
        if (resume) track.post(() -> {
            // Skips if the card was rebound before layout ran.
            if (bound != entry) return;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fill.getLayoutParams();
            // Ratio capped at 1, e.g. a 300 px track at one third gives 100 px.
            params.width = (int) (track.getWidth() * Math.min(1d, pos / (double) duration));
            fill.setLayoutParams(params);
        });
    }

    /**
     * Restores the full-bleed layout; poster starts from it and then narrows the image.
     */
    private void wide() {
        ((FullBleedArtwork) art).contain(false);
        art.setVisibility(VISIBLE);
        art.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        art.setScaleType(ImageView.ScaleType.MATRIX);
        copy.setGravity(Gravity.BOTTOM);
        copy.setPadding(Ui.dp(getContext(), 10), 0, Ui.dp(getContext(), 10), Ui.dp(getContext(), 8));
        copy.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 9), Ui.dp(activity, 12), Ui.dp(activity, 10));
    }

    private void poster(Model.Entry entry) {
        wide();
        ((FullBleedArtwork) art).contain(true);
        // Poster width is two thirds of heightDp in integer math, e.g. 150 gives 100, and the text
        // starts 12 past it.
        art.setLayoutParams(new LayoutParams(Ui.dp(activity, heightDp * 2 / 3), LayoutParams.MATCH_PARENT, Gravity.LEFT));
        copy.setPadding(Ui.dp(activity, heightDp * 2 / 3 + 12), Ui.dp(activity, 9), Ui.dp(activity, 12), Ui.dp(activity, 10));
        // Without a logo URL the image is hidden while the text keeps the poster padding.
        art.setVisibility(url(entry.logo) ? VISIBLE : GONE);
        if (url(entry.logo)) loadArtwork(entry, entry.logo, false);
    }

    /**
     * Loads url into art as a backdrop or a poster, decoded at twice Ui.dp of the card size
     * clamped to 320–1280 by 180–720 (e.g. 100 becomes 320), and lets the result's shape correct
     * the layout.
     */
    private void loadArtwork(Model.Entry entry,
                             String url,
                             boolean wide) {
        (wide ? images.load(ArtworkQuality.backdrop(url)) : PosterArtwork.load(images, url))
                .override(Math.min(1280, Math.max(320, Ui.dp(activity, widthDp) * 2)),
                        Math.min(720, Math.max(180, Ui.dp(activity, heightDp) * 2)))
                .format(DecodeFormat.PREFER_ARGB_8888)
                .dontAnimate()
                .fitCenter()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException error, Object model,
                                                Target<Drawable> target, boolean retained) {
                        // Falls back to the poster only for a wide load that still matches the
                        // bound entry and current backdrop; returning false leaves the failure to
                        // Glide's usual handling.
                        if (wide) art.post(() -> {
                            if (bound == entry && Objects.equals(boundBackdrop, url)) poster(entry);
                        });
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable result, Object model, Target<Drawable> target,
                                                   DataSource source, boolean retained) {
                        // Returning true for a stale entry stops Glide from putting the image into
                        // art.
                        if (bound != entry) return true;
                        // A portrait image offered as a backdrop falls back to the poster layout
                        if (wide && result.getIntrinsicWidth() < result.getIntrinsicHeight()) {
                            art.post(() -> {
                                if (bound == entry) poster(entry);
                            });
                            // true keeps the portrait image out of the wide layout while
                            // poster(entry) shows the entry's logo instead.
                            return true;
                        }
                        // A poster at least 1.25 times wider than tall switches to the wide
                        // layout, e.g. 500×400 qualifies but 480×400 does not.
                        if (!wide
                                && result.getIntrinsicWidth() >= result.getIntrinsicHeight() * 1.25f)
                            wide();
                        art.setScaleType(ImageView.ScaleType.MATRIX);
                        art.setBackground(null);
                        return false;
                    }
                })
                .into(art);
    }

    /**
     * Clears binding state, the image load and sports artwork, and voids pending lookups; text and
     * track are left for the next bind to overwrite.
     */
    void release() {
        artworkEpoch++;
        metadataRequested = false;
        navigation = null;
        if (sportsArtwork != null) sportsArtwork.clear(activity);
        liveEvent = null;
        bound = null;
        boundBackdrop = null;
        boundPoster = null;
        images.clear(art);
        art.setImageDrawable(null);
        art.setBackground(null);
    }
}
