/*
 * Builds the home screen's featured area: a full-screen backdrop behind a hero panel with a title
 * and a details button, a rail of up to five artwork cards, and a timed carousel that cross-fades
 * backdrop images. pool and offer first reduce the movie and series lists to ranked artwork
 * candidates, keeping at most nine per bucket with the highest added value first, and pool caches
 * these per list. append picks the hero, the rail and the slides from those candidates, so that no
 * title appears both on the rail and among the slides. A main-thread Handler drives the carousel,
 * and a generation counter makes it drop image callbacks that arrive late. When WeeklyPicks
 * delivers recommendations, the rail and the slide list are rebuilt in place and keyboard focus is
 * kept.
 */
package tv.gartedex.ultra;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SkyHomeStage {
    /**
     * Cache of at most four candidate pools, oldest first; both places that touch it synchronize
     * on this deque.
     */
    private static final ArrayDeque<Pool> POOLS = new ArrayDeque<>();
    /**
     * Captures a four-digit year in parentheses at the very end of a name, e.g. "Title (2019)"
     * yields 2019.
     */
    private static final Pattern RELEASE_YEAR = Pattern.compile("\\((\\d{4})\\)\\s*$");

    /**
     * Artwork candidates for one source list: wide holds entries with a valid backdrop, covers
     * those with only a valid logo, each kept ranked and capped at nine by offer.
     */
    private static final class Pool {
        final ArrayList<Model.Entry> wide = new ArrayList<>();
        final ArrayList<Model.Entry> covers = new ArrayList<>();
        /**
         * Held weakly so the cache does not keep a catalogue list alive; a cleared reference marks
         * the pool for removal.
         */
        final WeakReference<List<Model.Entry>> source;
        /**
         * Size at build time; the pool is reused only while the same list still has this size.
         */
        final int size;

        Pool(List<Model.Entry> source) {
            this.source = new WeakReference<>(source);
            size = source.size();
        }
    }

    private SkyHomeStage() {
    }

    private static int dp(Activity activity, int value) {
        return Ui.dp(activity, value);
    }

    private static boolean image(String url) {
        return ProviderRepository.validArtwork(url);
    }

    /**
     * Identity key of type and id, so a movie and a series sharing an id stay distinct.
     */
    private static String key(Model.Entry entry) {
        return entry.type + ":" + entry.id;
    }

    /**
     * Strips a leading language tag and its separator, e.g. "EN - Heat" or "UK: Heat" becomes
     * "Heat"; a null name gives an empty string.
     */
    private static String title(Model.Entry entry) {
        return (entry.name == null ? "" : entry.name).replaceFirst("(?i)^\\s*(?:EN|ENG|UK|GB)\\s*[-|:]\\s*", "").trim();
    }

    /**
     * Also strips a leading quality tag and a trailing year, e.g. "EN - 4K - Heat (1995)": title
     * gives "4K - Heat (1995)", the quality step gives "Heat (1995)", and the year step gives
     * "Heat".
     */
    private static String heroTitle(Model.Entry entry) {
        return title(entry)
                .replaceFirst("(?i)^\\s*(?:4K|FHD|UHD|HD)(?:-A\\+)?\\s*[-|:]?\\s*", "")
                .replaceFirst("\\s*\\(\\d{4}\\)\\s*$", "")
                .trim();
    }

    /**
     * Shared text style for the stage: light text in the theme font, at most two lines ending in
     * an ellipsis, size in scaled pixels.
     */
    private static TextView label(Activity activity, String text, int size, boolean bold) {
        final TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xfff1f2f6);
        view.setTypeface(SkylineTheme.font(bold));
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private static GradientDrawable gradient(GradientDrawable.Orientation orientation, int... colors) {
        return new GradientDrawable(orientation, colors);
    }

    static void append(Activity activity, FrameLayout shell, LinearLayout root,
                       List<Model.Entry> movies, List<Model.Entry> series,
                       List<Model.Entry> watching, PremiumScreens.Navigation navigation) {
        // Upper bound on distinct entries kept in stable.
        final int count = 9;
        final ArrayList<Model.Entry> wide = new ArrayList<>();
        final ArrayList<Model.Entry> covers = new ArrayList<>();

        final Set<String> selected = new HashSet<>();
        final List<Model.Entry> all = null;

        // Merges both catalogues into one wide and one covers ranking; a cover entry whose
        // backdrop has since become valid, for example after a carousel lookup stored one, is
        // promoted into wide.
        for (List<Model.Entry> source : Arrays.asList(movies, series)) {
            final Pool pool = pool(source);
            for (Model.Entry entry : pool.wide) {
                offer(wide, entry);
            }
            for (Model.Entry entry : pool.covers) {
                if (image(entry.backdrop)) {
                    offer(wide, entry);
                } else {
                    offer(covers, entry);
                }
            }
        }
        // Keep real art first, then fill.
        final List<Model.Entry> stable = new ArrayList<>();
        for (List<Model.Entry> pool : Arrays.asList(wide, covers)) {
            for (Model.Entry entry : pool) {
                // selected.add fails on a repeated type:id key, so an entry found in both buckets
                // is taken once; with nine wide entries, no cover is used.
                if (stable.size() < count && selected.add(key(entry))) {
                    stable.add(entry);
                }
            }
        }
        // Pixels divided by density give dp, so both screen sizes below are in dp, e.g. 1080 px at
        // density 2 gives 540.
        final int screenHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels
                / activity.getResources().getDisplayMetrics().density);
        final int screenWidth = activity.getResources().getConfiguration().screenWidthDp;
        // With no candidates, only a weighted spacer is added, and no hero, rail or timer is
        // created.
        if (stable.isEmpty()) {
            root.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 82f));
            return;
        }
        // One-element holder, so the lambdas and the carousel can swap the featured entry after
        // append returns.
        final Model.Entry[] currentItem = {stable.get(0)};

        shell.setBackground(gradient(GradientDrawable.Orientation.TL_BR, 0xff07152f, 0xff070b3b));
        final FrameLayout backdrop = new FrameLayout(activity);
        // Index 0 puts the backdrop beneath every view already in shell.
        shell.addView(backdrop, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        backdrop.setClipChildren(true);
        // Two image layers that take turns: the incoming slide fades in on one while the other
        // fades out.
        final ImageView[] arts = {new ImageView(activity), new ImageView(activity)};
        for (ImageView art : arts) {
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setAlpha(0f);
            backdrop.addView(art, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Decode width in pixels, no wider than the display.
        final int heroImageWidth = Math.min(ArtworkMemory.heroWidth(activity),
                activity.getResources().getDisplayMetrics().widthPixels);
        final int heroImageHeight = Math.min(1080, Math.max(360, Math.round(heroImageWidth * 9f / 16f)));
        // Darkens the left side, where the title sits, and fades to transparent toward the right.
        final View art_scrim = new View(activity);
        art_scrim.setBackground(gradient(GradientDrawable.Orientation.LEFT_RIGHT,
                0xb5101935, 0x70101935, 0x18101935, 0x00101935));
        backdrop.addView(art_scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Fades upward from the shell gradient's end colour so the rail reads over the image.
        final View fade = new View(activity);
        fade.setBackground(gradient(GradientDrawable.Orientation.BOTTOM_TOP,
                0xff070b3b, 0xe0070b3b, 0x60070b3b, 0x10070b3b, 0x00070b3b));
        backdrop.addView(fade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        final FrameLayout hero = new FrameLayout(activity);
        hero.setTag("gartedex_home_hero");
        // Zero height with weight 62 makes the hero share root's leftover height by weight with
        // the rail's 23.
        root.addView(hero, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 62f));

        final LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setGravity(Gravity.TOP);
        // Insets scale with the screen but have floors: at 960 x 540 dp the left inset is 48 dp
        // and the top is max(74, 78) = 78 dp.
        copy.setPadding(dp(activity, Math.max(24, screenWidth / 20)),
                dp(activity, Math.max(74, screenHeight * 145 / 1000)),
                dp(activity, 12), 0);
        // The copy column is 46% of the screen width with a 200 dp floor, e.g. 441 dp at 960 dp
        // wide.
        hero.addView(copy, new FrameLayout.LayoutParams(
                dp(activity, Math.max(200, screenWidth * 46 / 100)), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        final TextView kind = label(activity, "series".equals(currentItem[0].type)
                ? "Featured series" : "Featured movie", 12, false);
        copy.addView(kind, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, Math.max(26, screenHeight * 6 / 100))));
        final TextView name = label(activity, heroTitle(currentItem[0]), heroSize(currentItem[0], screenWidth), true);
        name.setMaxLines(2);
        name.setShadowLayer(dp(activity, 2), 0, dp(activity, 1), 0xbb000000);
        // A fixed height of 26% of the screen gives the auto-sizer in fitTitle a bounded box.
        copy.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, screenHeight * 26 / 100)));
        fitTitle(name, currentItem[0], screenWidth);
        final TextView details = label(activity, "View details", 14, false);
        details.setGravity(Gravity.CENTER);
        details.setFocusable(true);
        details.setClickable(true);
        details.setTag("gartedex_home_action");
        details.setId(View.generateViewId());
        details.setTextColor(0xfff1f2f6);
        details.setBackground(SkylineTheme.tile(0x886d777d, dp(activity, 22)));
        final FrameLayout.LayoutParams detailsLp = new FrameLayout.LayoutParams(
                dp(activity, Math.max(96, screenWidth * 87 / 1000)),
                dp(activity, Math.max(38, screenHeight * 70 / 1000)), Gravity.LEFT | Gravity.BOTTOM);
        detailsLp.leftMargin = dp(activity, Math.max(24, screenWidth / 20));
        detailsLp.bottomMargin = dp(activity, Math.max(20, screenHeight * 48 / 1000));
        hero.addView(details, detailsLp);
        // Reads the holder at click time, so the button opens whichever slide is showing.
        details.setOnClickListener(ignored -> navigation.open(currentItem[0]));
        // Shows a lighter tile and the theme's focus frame while the button has focus.
        details.setOnFocusChangeListener((view, focused) -> {
            view.setBackground(SkylineTheme.tile(focused ? 0xbb859197 : 0x886d777d, dp(activity, 22)));
            SkylineTheme.focusFrame(view, focused);
        });

        final LinearLayout rail = new LinearLayout(activity);
        rail.setOrientation(LinearLayout.HORIZONTAL);
        rail.setPadding(0, 0, 0, 0);
        rail.setClipChildren(false);
        // Clamped to 72..220 dp, e.g. 129 dp at 540 dp tall.
        final int posterHeight = Math.max(72, Math.min(220, screenHeight * 24 / 100));
        final HorizontalScrollView railScroll = new HorizontalScrollView(activity);
        railScroll.setTag("gartedex_home_recommendations");
        railScroll.setHorizontalScrollBarEnabled(false);
        // The scroller itself cannot take focus, so D-pad focus lands on the cards.
        railScroll.setFocusable(false);
        railScroll.setClipToPadding(false);
        railScroll.setPadding(dp(activity, Math.max(24, screenWidth / 20)), 0, 0, 0);
        railScroll.addView(rail, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(railScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 23f));
        // Rail picks: up to five distinct titles from stable, excluding the hero's own title.
        List<Model.Entry> picks = new ArrayList<>();
        final Set<String> pickTitles = new HashSet<>();
        pickTitles.add(titleKey(currentItem[0]));
        for (Model.Entry entry : stable) {
            if (picks.size() < 5 && pickTitles.add(titleKey(entry))) picks.add(entry);
        }
        fillRail(activity, rail, picks, navigation, screenWidth, posterHeight,
                Collections.emptySet());

        final TextView dots = label(activity, "", 11, false);
        dots.setGravity(Gravity.CENTER);
        final FrameLayout.LayoutParams dotsLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(activity, 22), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dotsLp.bottomMargin = dp(activity, Math.max(18, screenHeight * 43 / 1000));
        hero.addView(dots, dotsLp);

        final ArrayList<Model.Entry> slides = new ArrayList<>();
        slides.add(currentItem[0]);
        // Starting from the pick titles keeps the slides apart from the rail; with nine distinct
        // titles the rail takes stable[1..5] and the slides are the hero plus stable[6..8], four
        // in all.
        final Set<String> slideTitles = new HashSet<>(pickTitles);
        for (Model.Entry entry : stable) {
            if (slides.size() < 5 && slideTitles.add(titleKey(entry))) slides.add(entry);
        }
        // Initial indicator: a filled dot for the hero, then one hollow dot for each further
        // slide.
        dots.setText("●  " + String.join("  ", Collections.nCopies(Math.max(0, slides.size() - 1), "○")));

        // All carousel steps, timeouts and retries run on the main thread through this handler.
        final Handler timer = new Handler(Looper.getMainLooper());
        // Runnable slideshow state. active is the arts index now showing (-1 for none), cursor is
        // the slides index last requested, and generation is a token: each load captures it, and
        // any callback whose token no longer matches is dropped. loading blocks new advances until
        // the current load ends.
        final class Carousel implements Runnable {
            int active = -1;
            int cursor = -1;
            int generation = 0;
            boolean loading = false;
            boolean attached = false;
            ObjectAnimator motion;

            /**
             * The carousel advances only while the hero is attached, shown, in a visible window
             * and partly on screen, and the activity is alive.
             */
            boolean visible() {
                return attached && hero.isShown() && hero.getWindowVisibility() == View.VISIBLE
                        && !activity.isFinishing() && !activity.isDestroyed()
                        && hero.getGlobalVisibleRect(new Rect());
            }

            void stopMotion() {
                if (motion != null) { motion.cancel(); motion = null; }
            }

            /**
             * Replaces any pending run with one eight seconds out; nothing is posted once
             * detached.
             */
            void schedule() {
                timer.removeCallbacks(this);
                if (attached) timer.postDelayed(this, 8000L);
            }

            @Override public void run() {
                if (!attached) return;
                // While hidden, it polls every second instead of loading images nobody sees.
                if (!visible()) { stopMotion(); timer.postDelayed(this, 1000L); return; }
                move();
                // Waits another interval while a load is in flight, when there are no slides, or
                // when the only slide is already showing.
                if (loading || slides.size() <= 0 || (active >= 0 && slides.size() <= 1)) { schedule(); return; }
                next();
            }

            void next() {
                // Starts at -1, so the first advance loads slides[0], the hero entry; wraps around
                // after the last slide.
                cursor = (cursor + 1) % slides.size();
                final Model.Entry item = slides.get(cursor);
                // Token for this attempt; incrementing generation also invalidates all earlier
                // attempts.
                final int token = ++generation;
                loading = true;
                // Give up on this slide if it has not loaded in time.
                timer.postDelayed(() -> {
                    if (attached && loading && generation == token) failed(token);
                }, 15000L);
                // A valid backdrop loads at once; otherwise HeroMetadata.lookup is asked for one.
                if (image(item.backdrop)) { display(item, item.backdrop, true, token); return; }
                HeroMetadata.lookup(item, url -> hero.post(() -> {
                    if (!attached || generation != token) return;
                    // Stores the found url on the entry, so later loads and pool merges treat it
                    // as wide art; falls back to the logo, then to failure.
                    if (image(url)) { item.backdrop = url; display(item, url, true, token); }
                    else if (image(item.logo)) display(item, item.logo, false, token);
                    else failed(token);
                }));
            }

            /**
             * Ignores stale tokens; otherwise retires this one, so a late image or timeout for it
             * does nothing, and waits a full interval before the next slide.
             */
            void failed(int token) {
                if (generation != token) return;
                generation += 1; loading = false; schedule();
            }

            void move() {
            }

            void display(Model.Entry item, String url, boolean wide, int token) {
                if (!attached || generation != token) return;
                // Picks the layer that is not showing; with nothing showing yet, this is layer 0.
                final int incoming = active == 0 ? 1 : 0;
                final ImageView target = arts[incoming];
                target.animate().cancel();
                target.setAlpha(0f);
                target.setScaleX(1f);
                target.setScaleY(1f);
                // Size follows the backdrop's measured aspect ratio, or 16:9 before layout. E.g. a
                // 1920 x 1080 backdrop with heroImageWidth and ArtworkMemory.heroWidth both 1280
                // gives 1280 x 720.
                final int width = Math.min(heroImageWidth,
                        Math.max(320, backdrop.getWidth()));
                final int height = Math.min(ArtworkMemory.heroWidth(activity) * 9 / 16,
                        Math.max(180, Math.round(width * (backdrop.getHeight() > 0 && backdrop.getWidth() > 0
                                ? backdrop.getHeight() / (float) backdrop.getWidth() : 0.5625f))));
                target.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(activity)
                        .load(wide ? ArtworkQuality.backdrop(url) : ArtworkQuality.poster(url))
                        .override(wide ? width : Math.min(720, width), height)
                        .optionalTransform(wide ? new CenterCrop() : new CenterCrop())
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .dontAnimate()
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException error,
                                                        Object model,
                                                        Target<Drawable> destination,
                                                        boolean first) {
                                // Returning true means the listener has handled the failure, so
                                // the target is not notified; the carousel moves on through
                                // failed.
                                hero.post(() -> failed(token));
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource,
                                                           Object model,
                                                           Target<Drawable> destination,
                                                           DataSource source,
                                                           boolean first) {
                                // Returning true for a stale token stops Glide from putting the
                                // image into the layer.
                                if (!attached || generation != token) return true;
                                hero.post(() -> {
                                    if (!attached || generation != token) return;
                                    // Checks again on the main thread because state may have
                                    // changed since this was queued; a hidden hero counts as a
                                    // failed load.
                                    if (!visible()) { failed(token); return; }
                                    stopMotion();
                                    final int old = active;
                                    active = incoming;
                                    // Re-syncs cursor with slides, which a refresh may have
                                    // rebuilt; if the item is gone, indexOf gives -1 and the next
                                    // advance restarts at 0.
                                    currentItem[0]=item; cursor = slides.indexOf(item);
                                    kind.setText("series".equals(item.type) ? "Featured series" : "Featured movie");
                                    name.setText(heroTitle(item));
                                    fitTitle(name, item, screenWidth);
                                    final StringBuilder marks = new StringBuilder();
                                    for (int index = 0; index < slides.size(); index++) {
                                        marks.append(index == cursor ? "●  " : "○  ");
                                    }
                                    dots.setText(marks.toString());
                                    // The first image fades in quickly; later ones cross-fade with
                                    // the outgoing layer over 350 ms.
                                    target.animate().alpha(1f).setDuration(old < 0 ? 180L : 350L).start();
                                    if (old >= 0) arts[old].animate().alpha(0f).setDuration(350L)
                                            .withEndAction(() -> {
                                                // Frees the outgoing image only if that layer has
                                                // not become active again in the meantime.
                                                if (attached && active != old) Glide.with(activity).clear(arts[old]);
                                            }).start();
                                    // Clearing loading and rescheduling starts the next
                                    // eight-second interval.
                                    loading = false; move(); schedule();
                                });
                                return false;
                            }
                        })
                        .into(target);
            }

            /**
             * Resets to an empty stage with both layers hidden and runs the first step
             * immediately.
             */
            void attach() {
                attached = true; active = -1; cursor = -1;
                for (ImageView art : arts) art.setAlpha(0f);
                timer.removeCallbacks(this); timer.post(this);
            }

            void detach() {
                // Incrementing generation voids pending callbacks, and removing every handler
                // message also drops timeouts and delayed steps.
                attached = false; generation++; loading = false; timer.removeCallbacksAndMessages(null);
                stopMotion();
                for (ImageView art : arts) {
                    art.animate().cancel();
                    Glide.with(art).clear(art);
                }
            }
        }
        final Carousel carousel= new Carousel();
        hero.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View ignored) { carousel.attach(); }
            @Override public void onViewDetachedFromWindow(View ignored) { carousel.detach(); }
        });
        // Covers a hero that is already attached, since the listener only reacts to later attach
        // events.
        if (hero.isAttachedToWindow() && !carousel.attached) carousel.attach();
        // Rebuilds the rail and the slides on the main thread when recommendations arrive; an
        // empty result, a detached hero or a closing activity leaves everything as it is.
        WeeklyPicks.load(movies, series, recommended -> hero.post(() -> {
            if (!hero.isAttachedToWindow() || activity.isDestroyed() || activity.isFinishing()
                    || recommended.isEmpty()) return;
            ArrayList<Model.Entry> refreshedPicks = new ArrayList<>();
            Set<String> refreshedTitles = new HashSet<>();
            refreshedTitles.add(titleKey(currentItem[0]));
            // Recommended entries rank ahead of stable ones, and the hero's title is skipped.
            for (List<Model.Entry> source : Arrays.asList(recommended, stable)) {
                for (Model.Entry entry : source) {
                    if (refreshedPicks.size() < 5 && refreshedTitles.add(titleKey(entry))) {
                        refreshedPicks.add(entry);
                    }
                }
            }
            slides.clear();
            slides.add(currentItem[0]);
            // refreshedTitles already holds the picks, so the slides again avoid every title on
            // the rail.
            for (List<Model.Entry> source : Arrays.asList(recommended, stable)) {
                for (Model.Entry entry : source) {
                    if (slides.size() < 5 && refreshedTitles.add(titleKey(entry))) slides.add(entry);
                }
            }
            // Cursor 0 is the hero at slides[0], so the next advance moves to the first new slide.
            carousel.cursor = 0;
            // An in-flight load belongs to the old slide list, so its token is retired and the
            // flag is cleared.
            if (carousel.loading) {
                carousel.generation++;
                carousel.loading = false;
            }
            Set<String> posterKeys = new HashSet<>();
            // Cards with these keys get the recommendation caption.
            for (Model.Entry entry : recommended) posterKeys.add(key(entry));
            // Remembers which card had focus so rebuilding the rail does not lose D-pad focus.
            View oldFocus = rail.findFocus();
            int focusIndex = oldFocus == null ? -1 : rail.indexOfChild(oldFocus);
            Object oldTag = oldFocus == null ? null : oldFocus.getTag();
            fillRail(activity, rail, refreshedPicks, navigation,
                    screenWidth, posterHeight, posterKeys);
            if (focusIndex >= 0 && rail.getChildCount() > 0) {
                // Prefers the card with the same entry key, else the card at the same position
                // clamped to the new count.
                View replacement = oldTag == null ? null : rail.findViewWithTag(oldTag);
                if (replacement == null) {
                    replacement = rail.getChildAt(Math.min(focusIndex, rail.getChildCount() - 1));
                }
                replacement.requestFocus();
            }
            // Restarts the carousel after 1.5 s so the new slides appear soon.
            if (!carousel.loading) {
                timer.removeCallbacks(carousel);
                timer.postDelayed(carousel, 1500L);
            }
        }));
    }

    /**
     * Rebuilds the rail from up to five entries of source; cards whose key is in posterKeys are
     * captioned as picks, the others as library items.
     */
    private static void fillRail(Activity activity, LinearLayout rail, List<Model.Entry> source,
                                 PremiumScreens.Navigation navigation, int screenWidth,
                                 int posterHeight, Set<String> posterKeys) {
        // Clears Glide requests on the old cards' images before they are removed.
        for (int childIndex = 0; childIndex < rail.getChildCount(); childIndex++) {
            View child = rail.getChildAt(childIndex);
            if (child instanceof FrameLayout &&
                    ((FrameLayout) child).getChildCount() > 0) {
                View art = ((FrameLayout) child).getChildAt(0);
                if (art instanceof ImageView) Glide.with(activity).clear(art);
            }
        }
        rail.removeAllViews();
        // An empty source hides the rail entirely.
        rail.setVisibility(source.isEmpty() ? View.GONE : View.VISIBLE);
        int count = 0;
        for (Model.Entry entry : source) {
            if (count++ >= 5) break;
            final FrameLayout card = new FrameLayout(activity);
            card.setFocusable(true);
            card.setClickable(true);
            // The card takes focus and clicks as one unit; its children cannot take focus.
            card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            card.setBackground(SkylineTheme.tile(0xff131742, dp(activity, 4)));
            card.setClipToOutline(true);
            // Card width is 21.6% of the screen width, e.g. 207 dp at 960 dp; each card after the
            // first gets a left gap of at least 10 dp, e.g. 11 dp at 960 dp.
            final LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    dp(activity, screenWidth * 216 / 1000), LinearLayout.LayoutParams.MATCH_PARENT);
            if (rail.getChildCount() > 0) cardLp.leftMargin = dp(activity, Math.max(10, screenWidth * 12 / 1000));
            rail.addView(card, cardLp);

            final ImageView art = new ImageView(activity);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(art, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Decode size in pixels, capped by ArtworkMemory.railWidth and its 16:9 height.
            final int width = Math.min(ArtworkMemory.railWidth(activity), Math.max(320, dp(activity, screenWidth / 4)));
            final int height = Math.min(ArtworkMemory.railWidth(activity) * 9 / 16, Math.max(180, dp(activity, posterHeight)));
            if (image(entry.backdrop)) {
                loadWide(activity, art, entry.backdrop, width, height);
            } else {
                // Without a backdrop, the logo is shown at once, and the lookup may later replace
                // it with wide art.
                if (image(entry.logo)) Glide.with(activity)
                        .load(ArtworkQuality.poster(entry.logo))
                        .override(width, height).centerCrop().into(art);
                HeroMetadata.lookup(entry, url -> card.post(() -> {
                    // Skips the update when a rebuild has removed the card or the activity is
                    // closing.
                    if (!card.isAttachedToWindow() || activity.isFinishing() ||
                            activity.isDestroyed()) return;
                    if (image(url)) loadWide(activity, art, url, width, height);
                    else if (image(entry.logo)) Glide.with(activity)
                            .load(ArtworkQuality.poster(entry.logo))
                            .override(width, height).centerCrop().into(art);
                }));
            }

            final View fade = new View(activity);
            fade.setBackground(gradient(GradientDrawable.Orientation.BOTTOM_TOP,
                    0xe0070b22, 0x50070b22, 0x00070b22));
            card.addView(fade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            final LinearLayout labelText = new LinearLayout(activity);
            labelText.setOrientation(LinearLayout.VERTICAL);
            labelText.setPadding(dp(activity, 10), 0, dp(activity, 10), dp(activity, 9));
            card.addView(labelText, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            labelText.addView(label(activity, title(entry), Math.max(14, Math.min(18,
                    screenWidth / 70)), false));
            labelText.addView(label(activity, posterKeys.contains(key(entry)) ? "Top pick for you"
                    : "From your library",
                    Math.max(11, Math.min(15, screenWidth / 90)), false));

            // The key tag lets a refresh find the same entry's card to restore focus.
            card.setTag(key(entry));
            card.setContentDescription(title(entry));
            card.setOnClickListener(ignored -> {
                if (false) navigation.resume(entry);
                else navigation.open(entry);
            });
            card.setOnFocusChangeListener((ignored, focused) -> {
                SkylineTheme.focusFrame(card, focused);
            });
            card.setId(View.generateViewId());
            // Links each card and its left neighbour in both directions for D-pad navigation.
            if (rail.getChildCount() > 1) {
                final View previous = rail.getChildAt(rail.getChildCount() - 2);
                previous.setNextFocusRightId(card.getId());
                card.setNextFocusLeftId(previous.getId());
            }
        }
    }

    /**
     * Builds and caches the pools ahead of time, so a later append finds them ready.
     */
    static void prepare(List<Model.Entry> source) { pool(source); }

    // Sorted artwork candidates, cached per source list while that list is alive.
    private static Pool pool(List<Model.Entry> source) {
        // Walks the cache and drops pools whose list has been collected.
        synchronized (POOLS) {
            for (Iterator<Pool> iterator = POOLS.iterator(); iterator.hasNext(); ) {
                final Pool cached = iterator.next();
                final List<Model.Entry> cachedSource = cached.source.get();
                if (cachedSource == null) { iterator.remove(); continue; }
                // Matches on list identity and unchanged size only, not on contents.
                if (cachedSource == source && cached.size == source.size()) return cached;
            }
        }
        // Built outside the lock, so concurrent callers may each build a pool for the same list;
        // the cap below still bounds the cache.
        final Pool created = new Pool(source);
        for (Model.Entry entry : source) {
            // Null entries and entries with no valid backdrop or logo are left out.
            if (entry == null) continue;
            if (image(entry.backdrop)) offer(created.wide, entry);
            else if (image(entry.logo)) offer(created.covers, entry);
        }
        synchronized (POOLS) {
            // Keeps at most four pools by evicting the oldest.
            if (POOLS.size() >= 4) POOLS.removeFirst();
            POOLS.addLast(created);
            return created;
        }
    }

    /**
     * On API 26 and later, auto-sizes between 26 sp and heroSize in 2 sp steps; earlier releases
     * get a fixed size capped at 52.
     */
    private static void fitTitle(TextView text, Model.Entry entry, int screenWidth) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) text.setAutoSizeTextTypeUniformWithConfiguration(
                26, heroSize(entry, screenWidth), 2, 2);
        else text.setTextSize(Math.min(52, heroSize(entry, screenWidth)));
    }

    /**
     * Titles of 14 characters or fewer get large type, screenWidth / 10 clamped to 48..144, e.g.
     * 96 at 960 dp; longer ones get screenWidth / 27 clamped to 28..52, e.g. 35.
     */
    private static int heroSize(Model.Entry entry, int screenWidth) {
        final int length = heroTitle(entry).length();
        return length <= 14 ? Math.max(48, Math.min(144, screenWidth / 10))
                : Math.max(28, Math.min(52, screenWidth / 27));
    }

    /**
     * Case-insensitive display title, used so the same film does not appear twice under different
     * entries.
     */
    private static String titleKey(Model.Entry entry) {
        return heroTitle(entry).toLowerCase(Locale.ROOT);
    }

    /**
     * Release year: the first four characters of year when it has at least four, else a trailing
     * "(dddd)" in the name, else 0; a value that fails to parse also gives 0.
     */
    private static int released(Model.Entry entry) {
        try {
            String value = entry.year == null ? "" : entry.year;
            if (value.length() >= 4) return Integer.parseInt(value.substring(0, 4));
            Matcher match = RELEASE_YEAR.matcher(entry.name == null ? "" : entry.name);
            return match.find() ? Integer.parseInt(match.group(1)) : 0;
        } catch (Exception ignored) { return 0; }
    }

    /**
     * Orders by added, then by release year, where a missing year (0) ranks lowest.
     */
    private static int compare(Model.Entry left, Model.Entry right) {
        int added = Long.compare(left.added, right.added);
        return added != 0 ? added : Integer.compare(released(left), released(right));
    }

    /**
     * Inserts into a list kept in descending compare order and capped at nine. The scan passes
     * every element ranking at or above the candidate, so ties keep earlier arrivals first. E.g.
     * with added values 9..1 and a candidate of 5 (equal years), the scan stops at index 5, the
     * candidate goes there, and the old last entry (1) is dropped; a candidate below all nine is
     * discarded.
     */
    private static void offer(ArrayList<Model.Entry> selected, Model.Entry candidate) {
        int at = 0;
        while (at < selected.size() && compare(selected.get(at), candidate) >= 0) at++;
        if (at < 9) { selected.add(at, candidate); if (selected.size() > 9) selected.remove(9); }
    }

    /**
     * Makes the view fill its card and decodes the backdrop center-cropped at the given pixel
     * size, with no transition.
     */
    private static void loadWide(Activity activity, ImageView view, String url, int width, int height) {
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(activity).load(ArtworkQuality.backdrop(url))
                .override(width, height)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .centerCrop().dontAnimate().into(view);
    }
}
