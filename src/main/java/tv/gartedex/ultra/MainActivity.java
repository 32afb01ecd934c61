/*
 * Runs the app's whole browsing shell on one activity: account setup, catalogue loading, library
 * pages, detail pages, settings and player launch. Blocking work goes to two executors, and
 * results come back on the main thread through executeJob, which drops them once accountEpoch has
 * changed or the activity is finishing. The field xtream holds the current provider, and most
 * callbacks compare their captured origin with it before touching state. The fields screen,
 * category and the showing flags decide what renderLibrary draws. Until live channels or the movie
 * and series catalogue arrive, the first home render is held back.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.gartedex.ultra.Model.Entry;
import tv.gartedex.ultra.Model.Episode;

/**
 * Content is built in code under a single vertical root. Every page redraw replaces root's
 * children, which lets the hierarchy listener set up in init release artwork.
 */
public final class MainActivity extends Activity {
    private static final String MEMBER_SERVER = "https://stream.service.example";
    /**
     * The three-thread pool handles sign-in, live channel loads, episodes, movie details, recents
     * and cache clearing. Catalogue work uses the single-thread executor below, so the movie fetch
     * and then the series fetch run strictly one after another. That thread runs at priority 4,
     * just under Thread.NORM_PRIORITY.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    private final ExecutorService catalogueWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CatalogueWorker");
        thread.setPriority(4);
        return thread;
    });
    /**
     * Every executor result is posted through this handler. onDestroy clears all of its callbacks,
     * including the periodic library refresh.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout root; private TextView status;
    private SportsCatalogue sportsCatalogue = new SportsCatalogue(); private SharedSportsSchedule sportsSchedule;
    /**
     * These lists are swapped for new instances and never edited here. restoreRecentChannels
     * relies on that when it checks `live==source` by identity to spot a live list replaced
     * mid-load.
     */
    private List<Entry> recentChannels = Collections.emptyList();
    private List<Entry> live = Collections.emptyList(), movies = Collections.emptyList(), series = Collections.emptyList();
    private ProviderRepository xtream;
    /**
     * An empty mode means no account is chosen, and onBackPressed then returns to setup. category
     * resets to "All" whenever screen changes.
     */
    private String mode = "", screen = "home", category = "All";
    /**
     * showLibrary pushes the previous screen only when the screen actually changes. Back pops it,
     * and disconnectProvider clears it.
     */
    private final java.util.ArrayDeque<String> navigationHistory = new java.util.ArrayDeque<>();
    private boolean showingEpisodes = false; private Entry currentSeries = null;
    private boolean showingMovieDetails = false; private Entry selectedMovie = null;
    /**
     * While signInWindow is true, applyImmersive shows the system bars instead of the immersive
     * layout.
     */
    private String playlistUrl = ""; private boolean showingSetup = false, showingSettings = false, signInWindow = false;
    /**
     * This holds the elapsedRealtime milliseconds when the last catalogue load began. Zero means
     * no attempt yet, which lets refreshStaleCatalogue load right away.
     */
    private long catalogueAttemptAt = 0;
    /**
     * accountEpoch only increases in disconnectProvider, so any job already queued for the old
     * account is ignored. catalogueEpoch increases on every catalogue load and on disconnect, so
     * only the newest load may write movies and series.
     */
    private int accountEpoch, catalogueEpoch;
    /**
     * catalogueLoading names the provider whose catalogue load is still running, which blocks a
     * second load for it. authenticatedProvider is set only after authentication succeeds.
     * artworkOwner is the provider whose artwork page is open.
     */
    private ProviderRepository catalogueLoading, authenticatedProvider, artworkOwner;
    private GuideSnapshotCache guideSnapshots; private String guideSnapshotScope = "";
    private TvScheduleSource startupSchedule;
    /**
     * These flags control the first home render. initialHomePending is set by loadAll, and
     * prepareInitialHome clears all three flags once live or catalogue data is ready.
     */
    private boolean foreground, initialHomePending, initialLiveReady, initialCatalogueReady, catalogueUiDirty;
    /**
     * Reschedules itself every 600_000 ms (ten minutes) only while foreground is true. onStop
     * removes it, and onStart queues it again.
     */
    private final Runnable libraryRefresh = new Runnable() { @Override public void run() { if (foreground) { refreshStaleCatalogue(); ui.postDelayed(this, 600_000); } } };

    /**
     * Loads only when setup is closed, the current provider has authenticated and no load for it
     * is running. A load also needs either no earlier attempt or more than ten minutes since the
     * last one. Passing render true and force false means a fresh cache on disk can skip the
     * network entirely.
     */
    private void refreshStaleCatalogue() {
        if (!showingSetup && xtream != null && xtream == authenticatedProvider && catalogueLoading != xtream
                && (catalogueAttemptAt == 0 || SystemClock.elapsedRealtime() - catalogueAttemptAt > 600_000)) {
            loadCatalogAsync(true, false);
        }
    }
    /**
     * Returns null for a null repository. The snapshot cache is rebuilt whenever the provider's
     * schedule scope string changes, so guide data from one scope is never read under another.
     */
    private GuideSnapshotCache guideSnapshots(ProviderRepository repository) {
        if (repository == null) { return null; }
        String scope = repository.scheduleScope();
        if (guideSnapshots == null || !scope.equals(guideSnapshotScope)) {
            guideSnapshotScope = scope;
            guideSnapshots = new GuideSnapshotCache(getApplicationContext(), scope);
        }
        return guideSnapshots;
    }
    /**
     * When a fetch returns null, the merge rule keeps the value already cached. Keys take the form
     * "type:id", as built by the artwork callback in renderLibrary.
     */
    private final GuideRequestCache<String> artworkMetadata = new GuideRequestCache<>(ui::post, SystemClock::elapsedRealtime, (existing, incoming) -> incoming == null ? existing : incoming, 1, 24, 900_000, 60_000);
    /**
     * New programme lists are merged into existing ones through GuideProgrammeSnapshot.update,
     * with the current time given in epoch seconds.
     */
    private final GuideRequestCache<ProviderRepository.Programme> guides = new GuideRequestCache<>(ui::post, SystemClock::elapsedRealtime, (existing, incoming) -> GuideProgrammeSnapshot.update(existing, incoming, System.currentTimeMillis() / 1000L));
    /**
     * The page token comes from the latest artworkMetadata.beginPage. The artwork callback passes
     * it to get, which ties each request to the page that asked for it.
     */
    private int artworkPage;

    /**
     * Order matters here. The crash reporter is installed before any other work, and init must
     * create root before showSetup draws into it.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); TvCrashReport.install(this); TvCrashReport.showPrevious(this); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        applyImmersive(); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); init(); showSetup(); checkUpdatesOncePerDay();
    }
    private void applyImmersive() {
        if (signInWindow) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
    /**
     * Regaining focus starts a new artwork page for the current provider. Losing focus retires the
     * page, and a provider that has since been replaced does not get a new page.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused); if (focused) {
            applyImmersive();
            if (artworkOwner != null && artworkOwner == xtream) { artworkPage = artworkMetadata.beginPage(artworkOwner, artworkOwner::landscapeArtwork); }
        } else artworkMetadata.retirePage();
    }
    @Override protected void onStart() {
        // Removing the callback before posting means repeated onStart calls never stack two
        // refresh loops. The sports schedule runs only when a sport page is on screen.
        super.onStart(); foreground = true; ui.removeCallbacks(libraryRefresh); ui.postDelayed(libraryRefresh, 600_000);
        if (sportsSchedule != null) { sportsSchedule.setActive(sportPageVisible()); }
    }
    @Override protected void onStop() { foreground = false; ui.removeCallbacks(libraryRefresh); if (sportsSchedule != null) { sportsSchedule.setActive(false); } super.onStop(); }

    @Override protected void onResume() {
        // A catalogue that arrived while the activity was in the background was only marked dirty
        // by redrawCatalogue, so it is drawn now.
        super.onResume(); applyImmersive(); refreshStaleCatalogue(); if (catalogueUiDirty) { redrawCatalogue(); }
        // The player writes the last opened channel into preferences scoped by
        // DiscoveryState.scope. The entry is read once and then removed.
        android.content.SharedPreferences player = getSharedPreferences("gartedex_player_ui_" + DiscoveryState.scope(this), MODE_PRIVATE);
        String openedId = player.getString("channelId", null), openedUrl = player.getString("channelUrl", "");
        if (openedId == null) { return; }
        // The keys are removed before the lookup, so the entry is used up even when no channel
        // matches. A channel that left the live list is dropped without effect.
        player.edit().remove("channelId").remove("channelUrl").apply();
        for (Entry channel : live) {
            // A match needs both the id and the URL to be equal. The matched channel is then moved
            // to the front of the recents list.
            if (openedId.equals(channel.id) && openedUrl.equals(channel.url)) { rememberChannel(channel); return; }
        }
    }

    /**
     * The soft input mode is set again to adjust-resize each time, before immersive flags are
     * applied for the new state.
     */
    private void setSignInWindow(boolean active) {
        signInWindow = active;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        applyImmersive();
    }
    /**
     * After 220 ms, which gives the keyboard time to resize the window, this finds the nearest
     * ScrollView ancestor and maps the input's bounds into it. It then scrolls so the input's
     * bottom plus 26 dp sits at the panel's bottom edge. For example, with bottom 700 px, margin
     * 52 px and height 500 px it scrolls to 252, and the scroll is clamped at 0.
     */
    private void keepLoginInputVisible(EditText input) {
        if (!signInWindow) { return; }
        input.postDelayed(() -> {
            // The field may have lost focus or left the window during the delay, and in that case
            // no scroll happens.
            if (!input.isAttachedToWindow() || !input.hasFocus()) { return; }
            android.view.ViewParent at = input.getParent();
            while (at != null && !(at instanceof android.widget.ScrollView)) { at = at.getParent(); }
            if (at instanceof android.widget.ScrollView) {
                android.widget.ScrollView panel = (android.widget.ScrollView) at;
                android.graphics.Rect area = new android.graphics.Rect();
                input.getDrawingRect(area);
                panel.offsetDescendantRectToMyCoords(input, area);
                panel.smoothScrollTo(0, Math.max(0, area.bottom + Ui.dp(this, 26) - panel.getHeight()));
            }
        }, 220);
    }
    /**
     * This store holds mode, server, user, password and the M3U URL. disconnectProvider clears it,
     * and that is what makes showSetup show the chooser again.
     */
    private SharedPreferences prefs() { return getSharedPreferences("gartedex_account", MODE_PRIVATE); }
    /**
     * Removing any child of root releases artwork for that whole subtree. Every reset or page
     * redraw therefore frees image memory held by the old views.
     */
    private void init() { worker.execute(() -> LegacyVodCleanup.run(getApplicationContext())); root=Ui.vertical(this); root.setBackgroundColor(0xFF101952); root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
        @Override public void onChildViewAdded(View parent, View child) {}
        @Override public void onChildViewRemoved(View parent, View child) { ArtworkMemory.releaseTree(MainActivity.this, child); }
    }); setContentView(root); }
    private void reset() { root.removeAllViews(); }
    /**
     * Adds a bar with a brand label weighted to fill the space and the title after it, followed by
     * a 1 dp divider line.
     */
    private void header(String title) {
        LinearLayout bar=Ui.horizontal(this); Ui.pad(bar,this,32,17);
        bar.addView(Ui.text(this,"Northwind Player",23,0xFFF6F6FA,true),new LinearLayout.LayoutParams(0,Ui.dp(this,50),1));
        bar.addView(Ui.text(this,title,13,0xFFBFC5D0,false)); root.addView(bar);
        View line=new View(this); line.setBackgroundColor(0xFF182D86); root.addView(line,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,1)));
    }
    private TextView hint(String text) { TextView label=Ui.text(this,text,14,0xFFBFC5D0,false); Ui.pad(label,this,10,11); return label; }
    /**
     * D-pad centre or Enter on key-down clicks the field and asks for the soft keyboard, consuming
     * the event; other keys and key-up fall through. On sign-in screens, gaining focus also
     * redraws the outline and scrolls the field into view.
     */
    private EditText field(String placeholder,String value,boolean concealed) { EditText input=new EditText(this); input.setSingleLine(true); input.setInputType(concealed?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); input.setText(value); input.setTextColor(0xFFF6F6FA); input.setHintTextColor(0xFF9299AD); input.setHint(placeholder); input.setTextSize(15); input.setPadding(Ui.dp(this,15),0,Ui.dp(this,14),0); input.setMinHeight(Ui.dp(this,51)); input.setSelectAllOnFocus(false); input.setFocusable(true); input.setFocusableInTouchMode(true); input.setBackground(outlinedField(false)); input.setOnFocusChangeListener((v, focused) -> { input.setBackground(outlinedField(focused)); if (focused) keepLoginInputVisible(input); }); input.setOnKeyListener((v, keyCode, event) -> { if (event.getAction()!=KeyEvent.ACTION_DOWN) return false; if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER || keyCode==KeyEvent.KEYCODE_ENTER) { input.performClick(); ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(input,InputMethodManager.SHOW_IMPLICIT); return true; } return false; }); return input; }
    /**
     * The outline stroke is 2 dp and lighter when the field is focused, and 1 dp otherwise.
     */
    private android.graphics.drawable.GradientDrawable outlinedField(boolean focused) { android.graphics.drawable.GradientDrawable drawable=Ui.shape(0xFF193B91,8,this); drawable.setStroke(Ui.dp(this,focused?2:1), focused?0xFFB8BFC8:0xFF354D8A); return drawable; }
    private TextView inputLabel(String label) { TextView view=Ui.text(this,label,12,0xFFBFC5D0,true); view.setPadding(Ui.dp(this,2),0,0,Ui.dp(this,6)); return view; }
    /**
     * On mobile the field alone fills the width at 52 dp. On TV it shares a row with a 112 dp
     * phone-keyboard button, and generated view ids link D-pad left and right focus between the
     * two.
     */
    private void addLoginInput(LinearLayout form, EditText input, String prompt) {
        if (MobileScreens.enabled(this)) {
            form.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)));
            return;
        }
        LinearLayout row = Ui.horizontal(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        form.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 53)));
        row.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        TextView phone = PhoneKeyboard.button(this, input, prompt);
        phone.setText("▦  PHONE"); phone.setTextSize(12); phone.setTextColor(0xFFD6D9EA);
        phone.setBackground(Ui.shape(0xFF182D86,7,this));
        LinearLayout.LayoutParams action = new LinearLayout.LayoutParams(Ui.dp(this, 112), Ui.dp(this, 46)); action.leftMargin = Ui.dp(this, 9);
        row.addView(phone, action);
        input.setId(View.generateViewId()); phone.setId(View.generateViewId());
        input.setNextFocusRightId(phone.getId()); phone.setNextFocusLeftId(input.getId());
    }
    private void formSpacer(LinearLayout form,int height) { form.addView(new android.view.View(this),new LinearLayout.LayoutParams(1,Ui.dp(this,height))); }

    /**
     * A saved mode of "xtream", "panel", "member" or "m3u" skips the chooser. "panel" and "member"
     * are both loaded as "xtream". Any other value, including empty, clears mode and marks the
     * setup screen as showing.
     */
    private void showSetup()
    {
        CatalogueSearch.cancel(this);
        setSignInWindow(false);
        String saved=prefs().getString("mode",""); if (!saved.isEmpty() && ("xtream".equals(saved)||"panel".equals(saved)||"member".equals(saved)||"m3u".equals(saved))) { loadSaved(("panel".equals(saved)||"member".equals(saved))?"xtream":saved); return; } mode=""; showingSetup=true;
        SetupScreens.render(this,root,()->showCredentials("panel"),()->showCredentials("xtream"),this::showM3u);
    }
    private TextView compactConnectButton(String label) {
        TextView connect=Ui.text(this,label,15,0xFF14243F,true); connect.setGravity(Gravity.CENTER);
        connect.setBackground(Ui.shape(0xFFF2F3F8,8,this)); connect.setFocusable(true); connect.setClickable(true);
        connect.setOnFocusChangeListener((v,f)->connect.setBackground(Ui.shape(f?0xFFF6F6FA:0xFFF2F3F8,8,this))); return connect;
    }
    /**
     * The status label stays hidden until showConnectionStatus first writes a message to it.
     */
    private TextView connectionStatus(LinearLayout form) { TextView status=Ui.text(this,"",12,0xFFBFC5D0,false); status.setPadding(Ui.dp(this,4),Ui.dp(this,5),Ui.dp(this,4),0); status.setVisibility(View.GONE); form.addView(status); return status; }
    /**
     * Does nothing when status is null, which is the state disconnectProvider leaves.
     */
    private void showConnectionStatus(String message) { if (status==null) { return; } status.setText(message); status.setVisibility(View.VISIBLE); }
    /**
     * Saved credentials pre-fill the form, and status is pointed at this form's label. On success
     * each callback first checks that the connect button is still attached, since the user may
     * have left the form. It then stores the account and calls loadAll(true), which skips the
     * second authentication because the worker already authenticated.
     */
    private void showCredentials(String m){setSignInWindow(true);showingSetup=false;SharedPreferences saved=prefs();boolean panel="panel".equals(m); SignInForm form=SignInForm.create(this,root,panel,MEMBER_SERVER,saved.getString("user",""),saved.getString("password",""),this::showSetup); EditText server=form.server,user=form.user,password=form.password; if(!panel)server.setText(saved.getString("server","")); TextView connect=form.connect; status=form.status;
        // The panel branch takes a numeric user of exactly six digits and limits both fields to
        // six characters. An empty password falls back to the user value, so user 123456 with a
        // blank password signs in as 123456/123456. The other branch needs an https URI with a
        // host and no user-info part, and all error text goes through safe to mask credentials.
        if(panel){ user.setInputType(InputType.TYPE_CLASS_NUMBER); password.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD); user.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); user.setText(saved.getString("user","")); password.setText(saved.getString("password","")); connect.setOnClickListener(e-> { String u=user.getText().toString().trim(), p=password.getText().toString().trim(); if(!u.matches("[0-9]{6}")){showConnectionStatus("Enter a six-digit username."); return;} String real=p.isEmpty()?u:p; connect.setEnabled(false); showConnectionStatus("Signing in to Northwind…"); onWorker(()->{ProviderRepository x=new ProviderRepository(MEMBER_SERVER,u,real); x.authenticate(); return x;},x->{ if(!connect.isAttachedToWindow()) return; xtream=x; mode="xtream"; prefs().edit().putString("mode","xtream").putString("server",MEMBER_SERVER).putString("user",u).putString("password",real).apply(); loadAll(true);},err->{ if(!connect.isAttachedToWindow()) return; connect.setEnabled(true); showConnectionStatus("Member sign-in failed: "+safe(err));}); }); if (!MobileScreens.enabled(this)) user.post(() -> user.requestFocus()); } else connect.setOnClickListener(e->{String s=panel?MEMBER_SERVER:server.getText().toString().trim(),u=user.getText().toString().trim(),p=password.getText().toString(); if(s.isEmpty()||u.isEmpty()||p.isEmpty()){showConnectionStatus(panel?"Enter your Northwind username and password.":"Enter your server, username and password.");return;} Uri endpoint=Uri.parse(s); if(!"https".equalsIgnoreCase(endpoint.getScheme())||endpoint.getHost()==null||endpoint.getUserInfo()!=null){showConnectionStatus("Enter a secure HTTPS provider address."); return;} showConnectionStatus("Connecting to your provider…"); connect.setEnabled(false); onWorker(()->{ProviderRepository x=new ProviderRepository(s,u,p);x.authenticate();return x;},x->{ if(!connect.isAttachedToWindow()) return; xtream=x;mode=m;prefs().edit().putString("mode",m).putString("server",s).putString("user",u).putString("password",p).apply();loadAll(true);},err->{ if(!connect.isAttachedToWindow()) return; connect.setEnabled(true); showConnectionStatus("Connection failed: "+safe(err)); });});
        // On TV, the server field gets focus after layout.
        if(!panel){if (!MobileScreens.enabled(this)) { EditText focus=panel?user:server; focus.post(() -> focus.requestFocus()); }}}
    /**
     * Builds the playlist form, pre-filled with the saved URL, and points status at its label.
     */
    private void showM3u(){setSignInWindow(true);showingSetup=false; LinearLayout form=SetupScreens.formHost(this,root,"M3U playlist","Load channels from your provider's playlist URL.",this::showSetup); EditText url=field("Playlist URL (https://)",prefs().getString("m3u",""),false); url.setImeOptions(EditorInfo.IME_ACTION_DONE); form.addView(inputLabel("Playlist URL")); addLoginInput(form,url,"playlist URL"); formSpacer(form,19); TextView connect=compactConnectButton("Load playlist"); form.addView(connect,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,51))); status=connectionStatus(form);
        connect.setOnClickListener(e->{String u=url.getText().toString().trim(); if(!u.startsWith("https://")){showConnectionStatus("Enter a valid HTTPS playlist URL."); return;} showConnectionStatus("Loading your playlist…"); connect.setEnabled(false); onWorker(()->{List<Entry> items=ProviderRepository.loadM3uUrl(u); BrowseCatalogue.prepare(items,"live"); return items;},items->{live=items;movies=Collections.emptyList();series=Collections.emptyList();mode="m3u";playlistUrl=u;prefs().edit().putString("mode","m3u").putString("m3u",u).apply();resetDiscovery();sportsCatalogue.update(movies,series,false);restoreRecentChannels(items);showLibrary("home");},err->{connect.setEnabled(true);showConnectionStatus("Playlist error: "+safe(err));});});
        if (!MobileScreens.enabled(this)) url.post(() -> url.requestFocus());}

    /**
     * For M3U, the saved playlist is fetched again and any failure returns to setup. For other
     * modes, a provider is built from the saved server and credentials, and loadAll authenticates
     * it before loading. Returning to setup forgets the saved mode, so showSetup shows the choices
     * instead of loading it again; the saved addresses still fill the forms.
     */
    private void loadSaved(String m){setSignInWindow(false);showingSetup=false;mode=m;status=LoadingSkeleton.render(this,root,"Loading your service…"); if(m.equals("m3u")){playlistUrl=prefs().getString("m3u","");onWorker(()->{List<Entry> items=ProviderRepository.loadM3uUrl(playlistUrl);BrowseCatalogue.prepare(items,"live");return items;},items->{live=items;resetDiscovery();sportsCatalogue.update(Collections.emptyList(),Collections.emptyList(),false);restoreRecentChannels(items);showLibrary("home");},err->{prefs().edit().remove("mode").apply();showSetup();});return;} try{xtream=new ProviderRepository(prefs().getString("server",""),prefs().getString("user",""),prefs().getString("password",""));loadAll();}catch(Exception e){prefs().edit().remove("mode").apply();showSetup();}}

    private void clearInitialHome() { initialHomePending = false; initialLiveReady = false; initialCatalogueReady = false; }
    /**
     * Decides whether the shared sports schedule should be active. That holds only with no overlay
     * open and a sport screen or sport destination showing. On mobile, the home screen also
     * counts.
     */
    private boolean sportPageVisible() {
        return !showingSetup && !showingSettings && !showingEpisodes && !showingMovieDetails &&
                ("sport".equals(screen) || SportsHubScreen.isDestination(screen) || ("home".equals(screen) && MobileScreens.enabled(this)));
    }
    /**
     * Since && binds tighter than ||, this returns early unless the origin is current, a first
     * home is pending and at least one of live or catalogue is ready. Once it clears the flags it
     * renders only if home is still showing in the foreground; otherwise the next navigation draws
     * normally.
     */
    private void prepareInitialHome(ProviderRepository origin) {
        if (origin != xtream || !initialHomePending || !initialLiveReady && !initialCatalogueReady) { return; }
        clearInitialHome();
        if (foreground && !showingSettings && !showingEpisodes && !showingMovieDetails && "home".equals(screen)
                && !isFinishing() && !isDestroyed()) { renderLibrary(); }
    }
    /**
     * Closes and replaces the sports catalogue and closes the schedule, so the next sports request
     * builds a fresh schedule for the new channel list.
     */
    private void resetDiscovery() { clearInitialHome(); sportsCatalogue.close(); sportsCatalogue=new SportsCatalogue(); recentChannels=Collections.emptyList(); if (sportsSchedule!=null) { sportsSchedule.close(); sportsSchedule=null; } }
    /**
     * Visible recents are computed off the main thread. The result is applied only if live is
     * still the same list instance, and it is redrawn only when the recent screen is showing with
     * no overlay.
     */
    private void restoreRecentChannels(List<Entry> source) { recentChannels=Collections.emptyList(); onWorker(()->DiscoveryState.recent(getApplicationContext(), ChannelVisibility.visible(getApplicationContext(),source)), remembered-> { if (live==source) { recentChannels=remembered; if ("recent".equals(screen)&&!showingSettings&&!showingMovieDetails&&!showingEpisodes) { renderLibrary(); } } },error->{}); }

    /** Authenticates when needed, then loads live channels and the movie and series catalogue in parallel. */
    private void loadAll(){loadAll(false);} private void loadAll(boolean authenticate){ProviderRepository origin=xtream;authenticatedProvider=null;resetDiscovery();guides.clear();status=LoadingSkeleton.render(this,root,"Checking your service…");onWorker(()->{if(!authenticate)origin.authenticate();return true;},ready->{if(origin!=xtream||isFinishing()||isDestroyed())return; authenticatedProvider=origin; setSignInWindow(false); showingSetup=false; live=Collections.emptyList();movies=Collections.emptyList();series=Collections.emptyList();initialHomePending=true;showingSettings=false;showLibrary("home");status=LoadingSkeleton.render(this,root,"Loading Live TV, Movies and Series…");loadCatalogAsync(false);final GuideSnapshotCache snapshots=guideSnapshots(origin);onWorker(()->{snapshots.warm();List<Entry> loaded=origin.load("live");BrowseCatalogue.prepare(loaded,"live"); LiveLane.prepare(getApplicationContext(),loaded); return loaded;},loaded->{ if(origin!=xtream) return; boolean wasInitial=initialHomePending; live=loaded; initialLiveReady=true; prepareInitialHome(origin); if(!wasInitial&&"home".equals(screen)) redrawCatalogue(); restoreRecentChannels(loaded); if(!loaded.isEmpty()){ if(startupSchedule==null){ startupSchedule=new TvScheduleSource(getApplicationContext()); startupSchedule.beginPage(); } startupSchedule.get(loaded.get(0),epg->{}); } if(!"home".equals(screen)&&!showingSettings&&!showingEpisodes&&!showingMovieDetails&&(screen.equals("live")||screen.equals("sport")||SportsHubScreen.isDestination(screen))) renderLibrary(); },err->{ if(origin!=xtream) return; initialLiveReady=true; prepareInitialHome(origin); toast("Unable to load channels: "+safe(err)); });},err->{ if(origin!=xtream) return; status.setText("Unable to load provider: "+safe(err)); TextView edit=Ui.button(this,"Edit account",false); root.addView(edit); edit.setOnClickListener(e->showCredentials(mode)); });}
    /**
     * With no argument, render and force are both true; with one argument, force equals render.
     * The cache is keyed by scope and saved credentials. Cached listings fill only empty lists. If
     * not forced and both listings are cached and fresh, the job returns null and skips the
     * network. Otherwise movies are fetched and cached, and then series load; a movie failure
     * still moves on to series.
     */
    private void loadCatalogAsync(){loadCatalogAsync(true);} private void loadCatalogAsync(boolean render){loadCatalogAsync(render,render);} private void loadCatalogAsync(boolean render,boolean force){ProviderRepository origin=xtream;if(origin==null||catalogueLoading==origin)return;catalogueLoading=origin;catalogueAttemptAt=SystemClock.elapsedRealtime();int epoch=++catalogueEpoch;CatalogueCache cache=new CatalogueCache(new java.io.File(getCacheDir(),"provider-vod-v1"),origin.scheduleScope(),prefs().getString("user",""),prefs().getString("password",""));List<Entry>currentMovies=movies,currentSeries=series;onCatalogueWorker(()->{List<Entry>cachedMovies=currentMovies.isEmpty()?cache.readListing("movie"):currentMovies;List<Entry>cachedSeries=currentSeries.isEmpty()?cache.readListing("series"):currentSeries;prepareVod(cachedMovies,"movie");prepareVod(cachedSeries,"series");ui.post(()->{if(epoch!=catalogueEpoch||origin!=xtream||isFinishing()||isDestroyed())return;if(movies.isEmpty())movies=cachedMovies;if(series.isEmpty())series=cachedSeries;if(!cachedMovies.isEmpty()||!cachedSeries.isEmpty()){initialCatalogueReady=true;prepareInitialHome(origin);}if(render&&currentMovies.isEmpty()&&currentSeries.isEmpty()&&!initialHomePending)redrawCatalogue();});if(!force&&!cachedMovies.isEmpty()&&!cachedSeries.isEmpty()&&cache.fresh("movie")&&cache.fresh("series"))return null;List<Entry>fetched=origin.load("movie");prepareVod(fetched,"movie");cache.write("movie",fetched);return fetched;},fetched->{if(epoch!=catalogueEpoch||origin!=xtream)return;if(fetched==null){catalogueLoading=null;sportsCatalogue.update(movies,series,false);if(initialHomePending){initialCatalogueReady=true;prepareInitialHome(origin);}else if(currentMovies.isEmpty()||currentSeries.isEmpty())redrawCatalogue();return;}boolean wasInitial=initialHomePending;movies=fetched;initialCatalogueReady=true;prepareInitialHome(origin);if(!wasInitial&&!render)redrawCatalogue();loadProviderSeries(origin,cache,epoch,render);},e->{if(epoch!=catalogueEpoch||origin!=xtream)return;toast("Movies: "+safe(e));loadProviderSeries(origin,cache,epoch,render);});}
    /**
     * prepareVod filters the list in place by ProviderVodPolicy before preparing it.
     * finishProviderCatalogue clears the in-flight marker and updates the sports catalogue. It
     * redraws only when home was not pending, because a pending home renders through
     * prepareInitialHome instead.
     */
    private static void prepareVod(List<Entry>items,String type){items.removeIf(item->!ProviderVodPolicy.include(item.category,item.name));BrowseCatalogue.prepare(items,type);SkyHomeStage.prepare(items);} private void loadProviderSeries(ProviderRepository origin,CatalogueCache cache,int epoch,boolean render){onCatalogueWorker(()->{List<Entry>fetched=origin.load("series");prepareVod(fetched,"series");cache.write("series",fetched);return fetched;},fetched->{if(epoch!=catalogueEpoch||origin!=xtream)return;series=fetched;finishProviderCatalogue(origin,epoch,render);},e->{if(epoch!=catalogueEpoch||origin!=xtream)return;toast("Series: "+safe(e));finishProviderCatalogue(origin,epoch,render);});} private void finishProviderCatalogue(ProviderRepository origin,int epoch,boolean render){if(epoch!=catalogueEpoch||origin!=xtream)return;catalogueLoading=null;sportsCatalogue.update(movies,series,false);initialCatalogueReady=true;boolean wasInitial=initialHomePending;prepareInitialHome(origin);if(!wasInitial)redrawCatalogue();}

    /**
     * Always marks the catalogue dirty. The redraw is put off on the live screen, while
     * TvPageFocus reports catalogue browsing, in the background or behind an overlay. onResume or
     * the next renderLibrary clears the flag.
     */
    private void redrawCatalogue() { catalogueUiDirty = true; if ("live".equals(screen) || TvPageFocus.browsingCatalogue(root) || !foreground || showingSetup || showingSettings || showingEpisodes || showingMovieDetails) { return; } catalogueUiDirty = false; renderLibrary(); }
    /**
     * Choosing sport while inside a sport destination returns to the sport hub instead of pushing
     * another history entry.
     */
    private void openNavigationSection(String section) { CatalogueSearch.cancel(this); MobileScreens.resetPosition(this,section); if (SportsHubScreen.isDestination(screen) && "sport".equals(section)) { returnFromSportDestination(); return; } refreshStaleCatalogue(); showLibrary(section); TvPageFocus.openAtTop(this,root,section); }
    /**
     * A call for the current screen only closes detail overlays and redraws. A real change resets
     * category, and entering live preselects the first channel category whose upper-cased name
     * contains the given text.
     */
    private void showLibrary(String nextScreen){boolean changed=!nextScreen.equals(screen); if(changed){navigationHistory.push(screen);screen=nextScreen;}showingEpisodes=false;currentSeries=null;showingMovieDetails=false; if(changed)category="All";if(changed&&"live".equals(nextScreen))for(Entry item:live)if(item.category!=null&&item.category.toUpperCase(Locale.ROOT).contains("UK | ENTERTAINMENT")){category=item.category;break;} renderLibrary();}
    /**
     * Home stays on its loading skeleton while the first render is pending. Each render opens new
     * artwork and guide pages for the current provider. Artwork answers "" for items that are not
     * movies or series, or for a stale provider; otherwise it fetches once with a six-hour
     * lifetime and caches the result on item.backdrop. Guide lifetimes are two minutes for
     * sport-eligible channels and ten otherwise, and a stored snapshot can make done run twice.
     */
    private void renderLibrary(){catalogueUiDirty=false; if(initialHomePending&&"home".equals(screen))return;setSignInWindow(false);showingSettings=false;showingEpisodes=false;showingMovieDetails=false; if(sportsSchedule!=null)sportsSchedule.setActive(foreground&&sportPageVisible());final ProviderRepository guideSource=xtream;artworkOwner=guideSource;artworkPage=artworkMetadata.beginPage(guideSource,guideSource==null?null:guideSource::landscapeArtwork);final int guidePage=guides.beginPage(guideSource,guideSource==null?null:guideSource::shortEpg); PremiumScreens.render(this,root,screen,category,live,movies,series,new PremiumScreens.Navigation(){public SportsCatalogue sportsCatalogue(){return sportsCatalogue;}public List<Entry> recentChannels(){return ChannelVisibility.visible(MainActivity.this,recentChannels);}public SharedSportsSchedule sports(){if(guideSource!=null&&guideSource==xtream&&sportsSchedule==null&&!live.isEmpty())sportsSchedule=new SharedSportsSchedule(MainActivity.this,guideSource,live);if(sportsSchedule!=null)sportsSchedule.setActive(foreground&&sportPageVisible());return sportsSchedule;}public void select(String id){openNavigationSection(id);}public void refresh(){if(xtream!=null){toast("Refreshing provider movies and series…");loadCatalogAsync(true);}}public void open(Entry item){MainActivity.this.open(item);}public void resume(Entry item){MainActivity.this.open(item,true);} public void category(String section,String value){if(!screen.equals(section))return;MobileScreens.resetPosition(MainActivity.this,section);category=value;renderLibrary();TvPageFocus.openAtTop(MainActivity.this,root,section);} public void artwork(Entry item,java.util.function.Consumer<String> done){if(item==null||guideSource==null||guideSource!=xtream||(!"movie".equals(item.type)&&!"series".equals(item.type))){done.accept("");return;}if(ProviderRepository.validArtwork(item.backdrop)){done.accept(item.backdrop);return;}artworkMetadata.get(artworkPage,item.type+":"+item.id,21_600_000,values->{String artwork=values.isEmpty()?"":values.get(0);if(!artwork.isEmpty())item.backdrop=artwork;done.accept(artwork);});} public void guide(Entry channel,java.util.function.Consumer<List<ProviderRepository.Programme>> done){ if(channel==null||xtream==null||!"live".equals(channel.type)){done.accept(Collections.emptyList());return;} ProviderRepository origin=xtream; long lifetime=SportsChannelSelection.eligible(channel)?120_000:600_000; GuideSnapshotCache snapshots=guideSnapshots(origin); List<ProviderRepository.Programme> stored=snapshots==null?Collections.emptyList():snapshots.get(channel.id,System.currentTimeMillis()); if(!stored.isEmpty()){ done.accept(stored); guides.seedStale(channel.id,stored,lifetime); } guides.get(guidePage,channel.id,lifetime,programmes->{ if(snapshots!=null) snapshots.put(channel.id,programmes,System.currentTimeMillis()); done.accept(programmes); }); } public void search(){CatalogueSearch.show(MainActivity.this,live,movies,series,MainActivity.this::open);} public void account(){showSettings();}});TvPageFocus.wireDock(this,root);} 
    /**
     * The reload callback calls loadSaved only for "xtream" or "m3u" modes. The clear actions
     * empty the guide caches, artwork memory and disk, watch progress or favourites, and the last
     * two ask for confirmation first.
     */
    private void showSettings(){CatalogueSearch.cancel(this);showingSettings=true;if(sportsSchedule!=null)sportsSchedule.setActive(false);SettingsScreens.render(this,root,live.size(),movies.size(),series.size(),mode.equals("m3u")?"M3U playlist":(mode.equals("member")?"Northwind membership":"Xtream Codes"),()->{renderLibrary();TvPageFocus.openAtTop(MainActivity.this,root,screen);},()->{showingSettings=false; if("xtream".equals(mode)||"m3u".equals(mode))loadSaved(mode); else renderLibrary();},()->{guides.clear(); if(guideSnapshots!=null)guideSnapshots.clear(); toast("Programme guide cache cleared");},()->ChannelManagerScreen.show(this,live),()->{artworkMetadata.clear(); Glide.get(this).clearMemory(); toast("Clearing artwork cache…"); worker.execute(()->{Glide.get(this).clearDiskCache();ui.post(()->toast("Artwork cache cleared"));});},()->new android.app.AlertDialog.Builder(this).setTitle("Clear Continue Watching?").setMessage("Your saved playback positions will be removed from this device.").setPositiveButton("Clear",(dialog,which)->{getSharedPreferences("gartedex_watch_progress",MODE_PRIVATE).edit().clear().apply();toast("Watch history cleared");}).setNegativeButton("Cancel",null).show(),()->new android.app.AlertDialog.Builder(this).setTitle("Clear favourites?").setMessage("Remove all favourite channels saved on this device?").setPositiveButton("Clear",(dialog,which)->{getSharedPreferences("gartedex_channel_favourites",MODE_PRIVATE).edit().clear().apply();toast("Favourites cleared");}).setNegativeButton("Cancel",null).show(),()->checkForUpdates(true),()->{toast("Refreshing provider Movies and Series…");loadCatalogAsync(true);},this::disconnectProvider);}
    /**
     * Raising both epochs makes every in-flight job and catalogue callback for the old account a
     * no-op. Clearing the account preferences before showSetup ensures the chooser appears instead
     * of a saved login.
     */
    private void disconnectProvider(){accountEpoch++;catalogueEpoch++;catalogueUiDirty=false;prefs().edit().clear().apply();xtream=null;authenticatedProvider=null;playlistUrl="";catalogueLoading=null;catalogueAttemptAt=0;resetDiscovery(); guides.beginPage(null,null);artworkPage=artworkMetadata.beginPage(null,null);artworkOwner=null;live=Collections.emptyList();movies=Collections.emptyList();series=Collections.emptyList();navigationHistory.clear();screen="home";category="All";showingSettings=false;showingEpisodes=false;showingMovieDetails=false;currentSeries=null;selectedMovie=null;status=null;showSetup();}
    private void toast(String text){Toast.makeText(this,text,Toast.LENGTH_SHORT).show();}
    /**
     * For series, the provider call depends on resume. Results are dropped if the provider or the
     * open series has changed. A resumed series plays its saved episode, or shows the list with a
     * notice when the index is negative. Movies play at once on resume; otherwise details show
     * straight away and are redrawn with fuller data when it arrives. Live channels are remembered
     * before launch.
     */
    private void open(Entry item){open(item,false);} private void open(Entry item,boolean resume){CatalogueSearch.cancel(this); if(item==null)return; if("series".equals(item.type)){showingEpisodes=true;currentSeries=item;showingMovieDetails=false;selectedMovie=null;ProviderRepository origin=xtream;if(origin==null){showingEpisodes=false;currentSeries=null;toast("This service does not provide an episode browser");return;} if(MobileScreens.enabled(this)){reset();header("EPISODES");status=hint("Loading "+item.name+"…");root.addView(status);}else PremiumScreens.seriesDetails(this,root,item,Collections.emptyList(),series,this::returnFromEpisodes,index->{},this::open,true); onWorker(()->resume?origin.episodes(item):origin.browseEpisodes(item),episodes->{if(origin!=xtream||!showingEpisodes||currentSeries!=item)return; if(resume){int saved=WatchHistory.resumeEpisode(this,item.id,episodes);if(saved>=0){playEpisodes(episodes,saved);renderLibrary();return;}toast("The saved episode is unavailable. Choose an episode to continue.");} if(MobileScreens.enabled(this))MobileDetails.series(this,root,item,episodes,series,this::returnFromEpisodes,index->playEpisodes(episodes,index),this::open);else PremiumScreens.seriesDetails(this,root,item,episodes,series,this::returnFromEpisodes,index->playEpisodes(episodes,index),this::open);},err->{if(origin!=xtream||!showingEpisodes||currentSeries!=item)return;if(!MobileScreens.enabled(this)){PremiumScreens.seriesDetails(this,root,item,Collections.emptyList(),series,this::returnFromEpisodes,index->{},this::open,false);toast("Unable to load episodes from this service");return;}if(status!=null)status.setText("Episode loading failed: "+safe(err));});return;} if("movie".equals(item.type)){ if(resume){launchPlayer(item);return;} showingEpisodes=false;currentSeries=null;showingMovieDetails=true;selectedMovie=item; Runnable back=()->{showingMovieDetails=false;selectedMovie=null;renderLibrary();TvPageFocus.restoreCatalogue(this,root,screen);}; if(MobileScreens.enabled(this))MobileDetails.movie(this,root,item,movies,back,()->launchPlayer(item),this::open);else PremiumScreens.movieDetails(this,root,item,movies,back,()->launchPlayer(item),this::open); ProviderRepository origin=xtream;if(origin!=null)onWorker(()->origin.movieDetails(item),details->{if(origin!=xtream||!showingMovieDetails||selectedMovie!=item)return; if(MobileScreens.enabled(this))MobileDetails.movie(this,root,details,movies,back,()->launchPlayer(details),this::open);else PremiumScreens.movieDetails(this,root,details,movies,back,()->launchPlayer(details),this::open);},err->{}); return;} if("live".equals(item.type)) rememberChannel(item); launchPlayer(item);}
    /**
     * Removes any entry with the same DiscoveryState key, puts the channel first and caps the list
     * at 24. A full list of 24 plus a new channel drops its last entry.
     */
    private void rememberChannel(Entry item) { DiscoveryState.used(this,item); ArrayList<Entry> next=new ArrayList<>(recentChannels); String key=DiscoveryState.channel(item); next.removeIf(channel -> DiscoveryState.channel(channel).equals(key)); next.add(0,item); if(next.size()>24)next.remove(next.size()-1); recentChannels=next; }
    /**
     * A null name gives an empty identity, which availableBackups treats as too short to match.
     */
    private static String backupIdentity(String value) { if(value==null)return ""; return LiveBackupIdentity.of(ChannelDisplay.clean(value)); }
    /**
     * Matches backup markers as whole words after UK-locale lowercasing, such as "bkp" or "feed 3"
     * (digits 2 to 9).
     */
    private static boolean markedBackup(String name){return name!=null&&name.toLowerCase(Locale.UK).matches(".*\\b(backup|bkp|bkup|source ?[2-9]|feed ?[2-9])\\b.*");}
    private String[] availableBackups(Entry sample){ return availableBackups(sample,live); }
    /**
     * Each pass skips candidates whose backup mark equals (pass==0), so pass 0 takes marked
     * backups and pass 1 takes unmarked ones. Siblings need the same category, the same identity
     * longer than three characters, and a different http URL. At most three are taken, then the
     * item's own backups are added until five. The LinkedHashSet removes duplicates and keeps this
     * order.
     */
    private String[] availableBackups(Entry sample,List<Entry> source){LinkedHashSet<String>urls=new LinkedHashSet<>(); if("live".equals(sample.type)&&sample.category!=null){String normalized=backupIdentity(sample.name);if(normalized.length()>3)for(int pass=0;pass<2&&urls.size()<3;pass++)for(Entry candidate:source){if(candidate==sample||!sample.category.equals(candidate.category)||pass==0!=markedBackup(candidate.name)||!normalized.equals(backupIdentity(candidate.name))||candidate.url==null||!candidate.url.startsWith("http")||candidate.url.equals(sample.url))continue;urls.add(candidate.url);if(urls.size()>=3)break;}}for(String url:sample.backups)if(url!=null&&url.startsWith("http")&&!url.equals(sample.url)&&urls.size()<5)urls.add(url);return urls.toArray(new String[0]);}
    /**
     * Items with no URL are refused only in "member" mode.
     */
    private void launchPlayer(Entry item) {
        if ("member".equals(mode) && (item.url == null || item.url.isEmpty())) { toast("Member playback is not configured."); return; }
        // A live launch sends up to 30 channels starting ten before the item, so an item at index
        // 4 gives channels 0 to 29. An item missing from live, where indexOf is -1, is added ahead
        // of the window. Backups are grouped by backupKey, only for categories in the window.
        // Other items send watch type, id and a saved resume position that defaults to -1.
        Intent intent=new Intent(this,PlayerActivity.class);intent.putExtra("url",item.url);intent.putExtra("name",item.name);intent.putExtra("live",item.type.equals("live")); if(!item.type.equals("live"))intent.putExtra("backups",availableBackups(item)); if(item.type.equals("live")){ArrayList<Bundle>miniGuide=new ArrayList<>();int anchor=Math.max(0,live.indexOf(item)-10);List<Entry>window=live.subList(anchor,Math.min(live.size(),anchor+30));HashMap<String,List<Entry>>liveBackupsByKey=new HashMap<>();HashSet<String>categories=new HashSet<>();liveBackupsByKey.put(backupKey(item),new ArrayList<>());categories.add(item.category);for(Entry channel:window){liveBackupsByKey.put(backupKey(channel),new ArrayList<>());categories.add(channel.category);}for(Entry channel:live){if(!categories.contains(channel.category))continue;List<Entry>matches=liveBackupsByKey.get(backupKey(channel));if(matches!=null)matches.add(channel);}intent.putExtra("backups",availableBackups(item,liveBackupsByKey.get(backupKey(item))));if(!window.contains(item))miniGuide.add(playerChannel(item,liveBackupsByKey.get(backupKey(item))));for(Entry channel:window)if(miniGuide.size()<30)miniGuide.add(playerChannel(channel,liveBackupsByKey.get(backupKey(channel))));intent.putParcelableArrayListExtra("miniGuide",miniGuide);} if(!item.type.equals("live")){intent.putExtra("watchType",item.type);intent.putExtra("watchId",item.id);intent.putExtra("resumeMs",WatchHistory.position(this,item.type,item.id,-1));}startActivity(intent);}
    /**
     * A newline joins category and identity, so channels with the same name in different
     * categories never share a key.
     */
    private static String backupKey(Entry channel){return channel.category+'\n'+backupIdentity(channel.name);}
    /**
     * Uses only programmes already cached in guides.peek, without fetching. Titles are cut to 180
     * characters and descriptions to 600, which bounds the size of the intent extras.
     */
    private Bundle playerChannel(Entry channel,List<Entry>backups) { Bundle bundle=new Bundle(); bundle.putString("id",channel.id); bundle.putString("name",channel.name); bundle.putString("url",channel.url); bundle.putStringArray("backups",availableBackups(channel,backups)); ArrayList<Bundle> programmes=new ArrayList<>(); for(ProviderRepository.Programme programme:guides.peek(channel.id)) { Bundle data=new Bundle(); data.putString("title",(programme.title==null?"":programme.title).substring(0,Math.min(180,(programme.title==null?"":programme.title).length()))); data.putString("description",(programme.description==null?"":programme.description).substring(0,Math.min(600,(programme.description==null?"":programme.description).length()))); data.putLong("start",programme.start); data.putLong("end",programme.end); programmes.add(data); } bundle.putParcelableArrayList("programmes",programmes); return bundle; }

    /** Checks for updates at most once per day. */
    private void checkUpdatesOncePerDay() { long now=System.currentTimeMillis(), last=getSharedPreferences("gartedex_updates",MODE_PRIVATE).getLong("last_check",0); if(last>0&&now-last<86_400_000L)return; checkForUpdates(false); }
    /**
     * Only the package name listed here runs the in-app update check. For any other package, an
     * explicit check shows a dialog that links to a download page, and an automatic check simply
     * returns.
     */
    private void checkForUpdates(boolean visible) { if(!"tv.gartedex.ultra.standalone.debug".equals(getPackageName())){ if(visible) new android.app.AlertDialog.Builder(this).setTitle("Install Northwind Player").setMessage("You are using a test build. Install the signed Northwind Player app from your official download page, then sign in with your existing Northwind membership. It installs separately; your test app stays available until you remove it.").setPositiveButton("Open download page",(d,w)->{ try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://service.example/downloads/")));}catch(Exception ignored){new android.app.AlertDialog.Builder(this).setTitle("Northwind Player download").setMessage("https://service.example/downloads/").setPositiveButton("OK",null).show();} }).setNegativeButton("Later",null).show(); return; } AlertDialog progress=visible?new AlertDialog.Builder(this).setTitle("Northwind Player").setMessage("Checking for updates…").setCancelable(true).create():null; if(progress!=null)progress.show();
        // The last-check time is saved unless the message begins with "Update check unavailable",
        // so a failed check does not hold off the next one. Download progress text goes into the
        // second dialog through setMessage.
        UpdateManager.check(this,(update,message)->{ if(!message.startsWith("Update check unavailable"))getSharedPreferences("gartedex_updates",MODE_PRIVATE).edit().putLong("last_check",System.currentTimeMillis()).apply(); if(progress!=null&&progress.isShowing())progress.dismiss(); if(update==null){ if(visible)new AlertDialog.Builder(this).setTitle("Northwind Player updates").setMessage(message).setPositiveButton("OK",null).show(); return; } new AlertDialog.Builder(this).setTitle("Northwind Player "+update.versionName+" (build "+update.versionCode+") available").setMessage(update.notes.isEmpty()?"A new verified version is ready to install.":update.notes).setPositiveButton("Download update",(d,w)->{ AlertDialog download=new AlertDialog.Builder(this).setTitle("Northwind Player update").setMessage("Preparing…").setPositiveButton("Close",null).create(); download.show(); UpdateManager.downloadAndInstall(this,update,download::setMessage); }).setNegativeButton("Later",null).show(); }); }

    /**
     * Clears the episode state before redrawing, because renderLibrary does not touch
     * currentSeries.
     */
    private void returnFromEpisodes(){showingEpisodes=false;currentSeries=null;renderLibrary();TvPageFocus.restoreCatalogue(this,root,screen);}

    /**
     * If "sport" is on top of the history it is popped, so going back from the hub does not land
     * on the sport screen again. Focus then returns to the tile of the page just left.
     */
    private void returnFromSportDestination() {
        String childPage=screen;
        if(!navigationHistory.isEmpty()&&"sport".equals(navigationHistory.peek()))
            navigationHistory.pop();
        screen="sport";
        category="All";
        renderLibrary();
        TvPageFocus.returnToSportTile(this,root,childPage);
    }

    /**
     * Checks run in priority order: settings, no account, episodes, movie details, sport
     * destination, TV focus back to the navigation dock, history, then home. The activity finishes
     * only from home with empty history.
     */
    @Override public void onBackPressed(){CatalogueSearch.cancel(this);if(showingSettings){renderLibrary();TvPageFocus.openAtTop(this,root,screen);return;}if(mode.isEmpty()&&!showingSetup){showSetup();return;}if(showingEpisodes){returnFromEpisodes();return;}if(showingMovieDetails){showingMovieDetails=false;renderLibrary();TvPageFocus.restoreCatalogue(this,root,screen);return;}if(SportsHubScreen.isDestination(screen)){returnFromSportDestination();return;}if(!MobileScreens.enabled(this)&&TvPageFocus.returnToNavigation(root))return;if(!navigationHistory.isEmpty()){screen=navigationHistory.pop();category="All";renderLibrary();TvPageFocus.openAtTop(this,root,screen);}else if(!"home".equals(screen)){screen="home";category="All";renderLibrary();TvPageFocus.openAtTop(this,root,screen);}else super.onBackPressed();}

    /**
     * Sends parallel lists of URLs, titles and watch keys, with index pointing at the chosen
     * episode. A resume position is looked up only when a series is open.
     */
    private void playEpisodes(List<Episode>episodes,int index){Intent intent=new Intent(this,PlayerActivity.class);intent.putExtra("url",episodes.get(index).url);intent.putExtra("name",episodes.get(index).name);intent.putExtra("live",false);ArrayList<String>urls=new ArrayList<>();ArrayList<String>names=new ArrayList<>();ArrayList<String>keys=new ArrayList<>();for(Episode episode:episodes){urls.add(episode.url);names.add(episode.name);keys.add(WatchHistory.episodeKey(episode));}intent.putStringArrayListExtra("episodeKeys",keys);intent.putStringArrayListExtra("episodes",urls);intent.putStringArrayListExtra("episodeTitles",names);intent.putExtra("episodeIndex",index);if(currentSeries!=null){intent.putExtra("watchType","series");intent.putExtra("watchId",currentSeries.id);intent.putExtra("resumeMs",WatchHistory.position(this,"series",currentSeries.id,index,WatchHistory.episodeKey(episodes.get(index))));}startActivity(intent);}

    /**
     * Job may throw checked exceptions, and executeJob sends these to Failure on the main thread.
     */
    private interface Job<T>{T run() throws Exception;} private interface Okay<T>{void done(T result);} private interface Failure{void fail(Exception error);}
    private <T> void onCatalogueWorker(Job<T> job,Okay<T> success,Failure failure){executeJob(catalogueWorker,job,success,failure);}
    private <T> void onWorker(Job<T> job,Okay<T> success,Failure failure){executeJob(worker,job,success,failure);}
    /**
     * Captures accountEpoch when the job is queued. Success and failure are both posted to the
     * main thread and dropped if the account changed or the activity is finishing or destroyed.
     */
    private <T> void executeJob(java.util.concurrent.Executor executor,Job<T> job,Okay<T> success,Failure failure){int epoch=accountEpoch;executor.execute(()->{try{T result=job.run();ui.post(()->{if(epoch!=accountEpoch||isFinishing()||isDestroyed())return;success.done(result);});}catch(Exception error){ui.post(()->{if(epoch!=accountEpoch||isFinishing()||isDestroyed())return;failure.fail(error);});}});}
    private String safe(Exception error){String value=error.getMessage();if(value==null)return "Unknown error";return value.replaceAll("(?i)(password|username)=[^&\\s]+","$1=***").replaceAll("(?i)/(live|movie|series)/[^/]+/[^/]+/","/$1/***/***/");}
    private void addGap(LinearLayout page){View gap=new View(this);page.addView(gap,new LinearLayout.LayoutParams(1,Ui.dp(this,5)));}
    /**
     * Pending handler work is removed before the caches and schedules are closed. shutdownNow
     * interrupts running jobs, and any late results are also dropped because isDestroyed is
     * checked in executeJob.
     */
    @Override protected void onDestroy() { clearInitialHome(); CatalogueSearch.cancel(this); ui.removeCallbacksAndMessages(null); sportsCatalogue.close(); if(sportsSchedule!=null)sportsSchedule.close(); artworkMetadata.close(); guides.close(); if(startupSchedule!=null)startupSchedule.close(); catalogueWorker.shutdownNow(); worker.shutdownNow(); ArtworkMemory.releaseTree(this,root); super.onDestroy(); }
}
