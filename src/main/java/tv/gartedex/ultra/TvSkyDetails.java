/*
 * Builds the film and series details pages in code inside a caller-supplied LinearLayout,
 * replacing whatever it held before. Both public entry points call page for a back bar and a
 * scrolling column, then hero for artwork and title, then add actions, cast lines and a
 * related-titles rail. The rail is filled later: a one-thread worker computes similar titles and
 * posts them back to the UI thread, where they appear only if the activity and page are still
 * alive. D-pad focus is wired by view ids between the back button, the primary action, season
 * tabs, the episode list and the rail.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public final class TvSkyDetails {
    /**
     * Opaque ARGB text colours (alpha FF) for primary, secondary and accent labels.
     */
    private static final int WHITE = 0xFFF6F6FA, MUTED = 0xFFBFC5D0, ACCENT = 0xFFD6D9EA;
    /**
     * One thread with a queue of one and DiscardOldestPolicy: while a search runs, each new
     * submission evicts the queued one, so after quick page changes only the latest pending search
     * still runs. A search that is already running still finishes, and related then ignores its
     * result once its page column has been detached.
     */
    private static final ExecutorService RELATED_WORKER = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    private TvSkyDetails() { }
    /**
     * safe maps null to "" and trims, so callers treat blank or whitespace-only fields as missing.
     * image accepts only http and https URLs; any other value leaves the image view without
     * artwork.
     */
    private static int dp(Activity a, int v){ return Ui.dp(a, v); } private static LinearLayout row(Activity a){LinearLayout r=new LinearLayout(a);r.setGravity(Gravity.CENTER_VERTICAL);return r;} private static LinearLayout col(Activity a){LinearLayout c=new LinearLayout(a);c.setOrientation(LinearLayout.VERTICAL);return c;} private static boolean image(String u){return u!=null&&(u.startsWith("https://")||u.startsWith("http://"));} private static String safe(String s){return s==null?"":s.trim();}
    /**
     * Solid rounded background; the radius is given in dp and converted before use.
     */
    private static android.graphics.drawable.GradientDrawable surface(Activity a,int c,int r){android.graphics.drawable.GradientDrawable d=new android.graphics.drawable.GradientDrawable();d.setColor(c);d.setCornerRadius(dp(a,r));return d;}
    /**
     * The size goes through setTextSize(int), which reads it as sp; the typeface comes from
     * SkylineTheme.font with the bold flag.
     */
    private static TextView label(Activity a,String t,int s,int c,boolean bold){TextView tv=new TextView(a);tv.setText(t);tv.setTextSize(s);tv.setTextColor(c);tv.setGravity(Gravity.CENTER_VERTICAL);tv.setTypeface(SkylineTheme.font(bold));return tv;}
    /**
     * Vertical spacer one pixel wide; only its height in dp matters.
     */
    private static void gap(Activity a,LinearLayout p,int h){p.addView(new View(a),new LinearLayout.LayoutParams(1,dp(a,h)));}
    /**
     * Wraps Ui.button and runs r on each click, so callers pass behaviour as a Runnable.
     */
    private static TextView button(Activity a,String t,boolean primary,Runnable r){TextView tv=Ui.button(a,t,primary);tv.setOnClickListener(v->r.run());return tv;}
    /**
     * Clears home first, so earlier views and their listeners are discarded. The order matters:
     * child 0 of home is the bar and child 0 of the bar is the back button, which linkBackTo and
     * series look up by position. The scroll view gets height 0 with weight 1, so it fills
     * whatever space the 62dp bar leaves. The returned column is where every later section is
     * appended.
     */
    private static LinearLayout page(Activity a,LinearLayout home,Runnable back,String name){home.removeAllViews();home.setBackground(SkylineTheme.backdrop());LinearLayout bar=row(a);bar.setPadding(dp(a,36),0,dp(a,36),0);bar.setBackground(SkylineTheme.chrome());home.addView(bar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,62)));TextView t=button(a,"‹  Back to "+name,false,back);bar.addView(t,new LinearLayout.LayoutParams(dp(a,157),dp(a,44)));View s=new View(a);bar.addView(s,new LinearLayout.LayoutParams(0,1,1));TextView brand=label(a,"GarteDex Ultra",13,WHITE,true);bar.addView(brand);ScrollView sv=new ScrollView(a);sv.setFocusable(false);sv.setVerticalScrollBarEnabled(false);sv.setClipToPadding(false);sv.setFillViewport(false);home.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));LinearLayout c=col(a);c.setPadding(dp(a,36),dp(a,12),dp(a,36),dp(a,28));sv.addView(c,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));return c;}
    /**
     * nextFocus links work by id, so ids are generated for the back button and target when they
     * have none. Down from back goes to the target and up from the target returns to back. Returns
     * silently if home is empty, target is null or the bar has no children.
     */
    private static void linkBackTo(Activity a,LinearLayout home,View target){if(home.getChildCount()==0||target==null)return;View bar=home.getChildAt(0);if(!(bar instanceof ViewGroup)||((ViewGroup)bar).getChildCount()==0)return;View back=((ViewGroup)bar).getChildAt(0);if(back.getId()==View.NO_ID)back.setId(View.generateViewId());if(target.getId()==View.NO_ID)target.setId(View.generateViewId());back.setNextFocusDownId(target.getId());target.setNextFocusUpId(back.getId());}
    /**
     * Adds nothing when the value is null or blank; for example k "Cast" and v " A, B " gives the
     * line "Cast  A, B", capped at two lines.
     */
    private static void infoLine(Activity a,LinearLayout p,String k,String v){if(safe(v).isEmpty())return;TextView t=label(a,k+"  "+safe(v),12,MUTED,false);t.setMaxLines(2);t.setEllipsize(TextUtils.TruncateAt.END);p.addView(t);gap(a,p,5);}
    /**
     * Joins only non-blank fields in the fixed order year, rating, duration, genre; for example
     * year "2020", rating "7.1" and the rest blank give "2020   •   ★ 7.1". Returns "" when all
     * four are blank, and hero then skips the line.
     */
    private static String metadata(Model.Entry item){ArrayList<String>parts=new ArrayList<>();if(!safe(item.year).isEmpty())parts.add(safe(item.year));if(!safe(item.rating).isEmpty())parts.add("★ "+safe(item.rating));if(!safe(item.duration).isEmpty())parts.add(safe(item.duration));if(!safe(item.genre).isEmpty())parts.add(safe(item.genre));return TextUtils.join("   •   ",parts);}
    /**
     * Returns null and adds nothing when all or open is null. The heading and rail start GONE and
     * become visible only once the search returns at least one title. Cards keep their image and
     * title views in a tag array; binding clears any pending Glide request first so a recycled
     * card never shows the previous poster. The worker holds p only weakly, and the UI callback
     * stops if the activity is finishing or destroyed or p is gone or detached, so a stale search
     * never fills a replaced page. data is changed only on the UI thread.
     */
    private static HomeRowRecyclerView related(Activity a,LinearLayout p,Model.Entry item,List<Model.Entry>all,Consumer<Model.Entry>open){if(all==null||open==null)return null;gap(a,p,18);TextView t=label(a,"More Like This",21,WHITE,true);p.addView(t,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,39)));t.setVisibility(View.GONE);HomeRowRecyclerView rail=new HomeRowRecyclerView(a);rail.setFocusable(false);rail.setClipToPadding(false);rail.setNestedScrollingEnabled(false);rail.setHorizontalScrollBarEnabled(false);rail.setLayoutManager(new LinearLayoutManager(a,RecyclerView.HORIZONTAL,false));final List<Model.Entry>data=new ArrayList<>();RecyclerView.Adapter<RecyclerView.ViewHolder>adapter=new RecyclerView.Adapter<RecyclerView.ViewHolder>(){@Override public int getItemCount(){return data.size();}@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int type){LinearLayout card=col(a);card.setFocusable(true);card.setClickable(true);card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);card.setBackground(surface(a,SkylineTheme.CARD,9));RecyclerView.LayoutParams clp=new RecyclerView.LayoutParams(dp(a,132),dp(a,218));clp.rightMargin=dp(a,13);card.setLayoutParams(clp);ImageView c=new ImageView(a);c.setBackground(surface(a,SkylineTheme.PANEL,8));c.setScaleType(ImageView.ScaleType.CENTER_CROP);card.addView(c,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,193)));TextView name=label(a,"",12,WHITE,true);name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.END);name.setPadding(dp(a,5),0,dp(a,5),0);card.addView(name,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,32)));card.setTag(new Object[]{c,name});card.setOnFocusChangeListener((v,f)->{SkylineTheme.focusFrame(card,f);card.setBackground(surface(a,f?SkylineTheme.CARD_RAISED:SkylineTheme.CARD,9));card.animate().cancel();card.animate().scaleX(f?1.025f:1f).scaleY(f?1.025f:1f).setDuration(120).start();});return new RecyclerView.ViewHolder(card){};}@Override public void onBindViewHolder(RecyclerView.ViewHolder h,int i){Model.Entry e=data.get(i);Object[]tag=(Object[])h.itemView.getTag();ImageView c=(ImageView)tag[0];((TextView)tag[1]).setText(e.name);Glide.with(a).clear(c);c.setImageDrawable(null);if(image(e.logo))PosterArtwork.load(a,e.logo).override(600,900).format(DecodeFormat.PREFER_ARGB_8888).centerCrop().into(c);h.itemView.setOnClickListener(v->open.accept(e));}@Override public void onViewRecycled(RecyclerView.ViewHolder h){Object[]tag=(Object[])h.itemView.getTag();Glide.with(a).clear((ImageView)tag[0]);super.onViewRecycled(h);}};rail.setAdapter(adapter);rail.setVisibility(View.GONE);p.addView(rail,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,226)));WeakReference<LinearLayout>ref=new WeakReference<>(p);RELATED_WORKER.execute(()->{List<Model.Entry>similar=SimilarTitles.find(item,all,18);a.runOnUiThread(()->{LinearLayout live=ref.get();if(a.isFinishing()||a.isDestroyed()||live==null||!live.isAttachedToWindow()||similar.isEmpty())return;data.addAll(similar);adapter.notifyDataSetChanged();t.setVisibility(View.VISIBLE);rail.setVisibility(View.VISIBLE);});});return rail;}
    /**
     * Box height is a third of the screen height in dp, clamped to 230..280: a 720dp screen gives
     * 240 and a 1080dp screen gives 360, cut to 280. The backdrop loads only for an http(s) URL,
     * and the gradient scrim is added after it so it draws on top. Returns the text column so
     * callers can append action buttons under the description.
     */
    private static LinearLayout hero(Activity a,LinearLayout p,Model.Entry item,boolean series){FrameLayout box=new FrameLayout(a);box.setBackground(surface(a,SkylineTheme.CARD,13));box.setClipToOutline(true);p.addView(box,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,Math.min(280,Math.max(230,a.getResources().getConfiguration().screenHeightDp/3)))));if(image(item.backdrop)){ImageView art=new ImageView(a);art.setScaleType(ImageView.ScaleType.CENTER_CROP);box.addView(art,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));Glide.with(a).load(ArtworkQuality.backdrop(item.backdrop)).override(1280,720).format(DecodeFormat.PREFER_ARGB_8888).centerCrop().into(art);}View scrim=new View(a);scrim.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,new int[]{SkylineTheme.CARD,0xF0152B92,0x99152B92,0x18152B92}));box.addView(scrim,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));LinearLayout center=row(a);center.setPadding(dp(a,21),dp(a,16),dp(a,20),dp(a,16));box.addView(center,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));ImageView poster=new ImageView(a);poster.setScaleType(ImageView.ScaleType.FIT_CENTER);poster.setBackground(surface(a,SkylineTheme.PANEL,9));center.addView(poster,new LinearLayout.LayoutParams(dp(a,155),LinearLayout.LayoutParams.MATCH_PARENT));if(image(item.logo)){PosterArtwork.load(a,item.logo).override(600,900).format(DecodeFormat.PREFER_ARGB_8888).fitCenter().into(poster);}LinearLayout text=col(a);text.setGravity(Gravity.CENTER_VERTICAL);text.setPadding(dp(a,23),0,0,0);center.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));text.addView(label(a,series?"SERIES":"FILM",11,ACCENT,true));TextView name=label(a,safe(item.name),30,WHITE,true);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);text.addView(name);gap(a,text,7);String meta=metadata(item);if(!meta.isEmpty()){TextView m=label(a,meta,13,WHITE,false);m.setMaxLines(2);m.setEllipsize(TextUtils.TruncateAt.END);text.addView(m);}if(!safe(item.description).isEmpty()){gap(a,text,12);TextView d=label(a,item.description,14,WHITE,false);d.setMaxLines(4);d.setEllipsize(TextUtils.TruncateAt.END);text.addView(d);}return text;}
    /**
     * The first label and description come from SavedTitles.contains; the no-op Runnable passed to
     * button is replaced by the listener set below. After toggle the state is read back from
     * SavedTitles rather than flipped locally, so the label always matches what was stored.
     */
    private static void savedButton(Activity a,LinearLayout actions,Model.Entry item){TextView b=button(a,SavedTitles.contains(a,item)?"✓  Saved":"+  My Library",false,()->{});b.setContentDescription(SavedTitles.contains(a,item)?"Remove from My Library":"Save to My Library");LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(a,170),dp(a,41));lp.leftMargin=dp(a,10);actions.addView(b,lp);b.setOnClickListener(v->{SavedTitles.toggle(a,item);boolean saved=SavedTitles.contains(a,item);b.setText(saved?"✓  Saved":"+  My Library");b.setContentDescription(saved?"Remove from My Library":"Save to My Library");Toast.makeText(a,saved?"Saved to My Library":"Removed from My Library",Toast.LENGTH_SHORT).show();});}
    /**
     * The Play button becomes the back button's down target. Focus is requested after layout
     * through post, and only if nothing inside h already has focus. The cast block appears when
     * either field is non-blank, and infoLine then skips the blank one.
     */
    public static void movie(Activity a,LinearLayout h,Model.Entry item,List<Model.Entry>all,Runnable back,Runnable play,Consumer<Model.Entry>open){LinearLayout p=page(a,h,back,"Movies");LinearLayout t=hero(a,p,item,false);gap(a,t,14);LinearLayout acts=row(a);t.addView(acts);TextView b=button(a,"▶   Play film",true,play);acts.addView(b,new LinearLayout.LayoutParams(dp(a,158),dp(a,41)));savedButton(a,acts,item);linkBackTo(a,h,b);if(!safe(item.cast).isEmpty()||!safe(item.director).isEmpty()){gap(a,p,17);infoLine(a,p,"Cast",item.cast);infoLine(a,p,"Director",item.director);}if(!safe(item.description).isEmpty()){gap(a,p,5);p.addView(label(a,"Story",18,WHITE,true));TextView desc=label(a,item.description,13,MUTED,false);desc.setMaxLines(4);desc.setEllipsize(TextUtils.TruncateAt.END);p.addView(desc);}related(a,p,item,all,open);b.post(()->{if(!a.isFinishing()&&!a.isDestroyed()&&!h.hasFocus())b.requestFocus();});}
    /**
     * eps must not be null. Episodes are grouped by trimmed season in first-seen order, keeping
     * indices into eps so play.choose gets the absolute position: seasons "1","1","2" give
     * {"1":[0,1],"2":[2]}, so Season 2 reads "1 episode" and its tile calls choose(2). season and
     * bind are arrays so tab lambdas can change the season and rerun bind, which rebuilds the tabs
     * and adapter. Tabs consume up and down, sending up to their up target (the back button) and
     * down to the first episode. While loading or empty, the back button takes focus instead.
     */
    public static void series(Activity a,LinearLayout h,Model.Entry item,List<Model.Episode>eps,List<Model.Entry>all,Runnable back,PremiumScreens.EpisodeSelect play,Consumer<Model.Entry>open,boolean loading){LinearLayout p=page(a,h,back,"Series");LinearLayout right=hero(a,p,item,true);LinearLayout actions=row(a);right.addView(actions);savedButton(a,actions,item);if(!safe(item.cast).isEmpty()||!safe(item.director).isEmpty()){gap(a,p,12);infoLine(a,p,"Cast",item.cast);infoLine(a,p,"Director",item.director);}gap(a,p,10);LinearLayout head=row(a);head.addView(label(a,"Episodes",22,WHITE,true),new LinearLayout.LayoutParams(0,dp(a,40),1));TextView status=label(a,loading?"Loading episodes…":(eps.size()+" episodes available"),12,MUTED,false);head.addView(status);p.addView(head);TvGridRecyclerView list=null;if(eps.isEmpty()){p.addView(label(a,loading?"Loading episodes from your service…":"No episodes supplied by the provider.",14,MUTED,false));}else{LinkedHashMap<String,ArrayList<Integer>>seasons=new LinkedHashMap<>();for(int i=0;i<eps.size();i++){String s=safe(eps.get(i).season);if(!seasons.containsKey(s))seasons.put(s,new ArrayList<>());seasons.get(s).add(i);}HorizontalScrollView seasonScroll=new HorizontalScrollView(a);seasonScroll.setHorizontalScrollBarEnabled(false);seasonScroll.setFocusable(false);LinearLayout tabs=row(a);seasonScroll.addView(tabs);p.addView(seasonScroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,48)));TextView seasonLabel=label(a,"",12,MUTED,false);p.addView(seasonLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,27)));TvGridRecyclerView tileList=new TvGridRecyclerView(a);tileList.setTag("gartedex_episode_list");tileList.useRemoteVerticalNavigation();tileList.setNestedScrollingEnabled(true);tileList.setClipToPadding(false);tileList.setLayoutManager(new TvGridRecyclerView.FocusLayoutManager(a,RecyclerView.VERTICAL));p.addView(tileList,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(a,262)));list=tileList;final String[]season={seasons.keySet().iterator().next()};Runnable[]bind=new Runnable[1];bind[0]=()->{tabs.removeAllViews();for(String s:seasons.keySet()){boolean active=s.equals(season[0]);TextView tab=button(a,"Season "+s,active,()->{season[0]=s;bind[0].run();tileList.scrollToPosition(0);});tab.setId(View.generateViewId());if(active)tab.setTag("gartedex_active_season");tab.setOnKeyListener((v,code,event)->{if(code==KeyEvent.KEYCODE_DPAD_UP){if(event.getAction()==KeyEvent.ACTION_DOWN){View nav=h.findViewById(v.getNextFocusUpId());if(nav!=null&&nav.isShown())nav.requestFocus(View.FOCUS_UP);}return true;}if(code==KeyEvent.KEYCODE_DPAD_DOWN){if(event.getAction()==KeyEvent.ACTION_DOWN)EpisodeListNavigation.focusFirst(tileList);return true;}return false;});LinearLayout.LayoutParams tabParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(a,34));tabParams.rightMargin=dp(a,8);tabs.addView(tab,tabParams);}TvPageFocus.horizontalRail(tabs);View active=tabs.findViewWithTag("gartedex_active_season");if(active!=null){tileList.upTo(active);linkBackTo(a,h,active);if(h.getChildCount()>0&&h.getChildAt(0) instanceof ViewGroup&&((ViewGroup)h.getChildAt(0)).getChildCount()>0){View primary=((ViewGroup)h.getChildAt(0)).getChildAt(0);for(int i=0;i<tabs.getChildCount();i++)tabs.getChildAt(i).setNextFocusUpId(primary.getId());}}List<Integer>indices=seasons.get(season[0]);seasonLabel.setText("Season "+season[0]+"  ·  "+indices.size()+(indices.size()==1?" episode":" episodes"));tileList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>(){@Override public int getItemCount(){return indices.size();}@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int type){TextView tile=label(a,"",14,WHITE,true);tile.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);tile.setPadding(dp(a,16),0,dp(a,15),0);tile.setFocusable(true);tile.setClickable(true);tile.setBackground(surface(a,SkylineTheme.PANEL,7));tile.setOnFocusChangeListener((v,f)->tile.setBackground(surface(a,f?SkylineTheme.FOCUS:SkylineTheme.PANEL,7)));RecyclerView.LayoutParams lp=new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,dp(a,51));lp.bottomMargin=dp(a,5);tile.setLayoutParams(lp);return new RecyclerView.ViewHolder(tile){};}@Override public void onBindViewHolder(RecyclerView.ViewHolder holder,int row){int absolute=indices.get(row);Model.Episode episode=eps.get(absolute);TextView tile=(TextView)holder.itemView;String number=safe(episode.number);tile.setText((number.isEmpty()?"":number+"  ·  ")+safe(episode.name));tile.setOnClickListener(v->play.choose(absolute));final View jump=(row==0&&active!=null)?active:null;tile.setNextFocusUpId(jump==null?View.NO_ID:jump.getId());EpisodeListNavigation.bind(tileList,tile,row,indices.size());}});tileList.scrollToPosition(0);if(tileList.getAdapter()!=null&&tileList.getAdapter().getItemCount()>0)tileList.post(()->EpisodeListNavigation.focusFirst(tileList));};bind[0].run();tileList.post(()->{if(!a.isFinishing()&&!a.isDestroyed()&&tileList.isAttachedToWindow()&&!h.hasFocus())EpisodeListNavigation.focusFirst(tileList);});}HomeRowRecyclerView similarRail=related(a,p,item,all,open);if(list!=null&&similarRail!=null){list.downTo(similarRail);similarRail.above(list);}if(loading||eps.isEmpty()){if(h.getChildCount()>0&&h.getChildAt(0) instanceof ViewGroup&&((ViewGroup)h.getChildAt(0)).getChildCount()>0){View primary=((ViewGroup)h.getChildAt(0)).getChildAt(0);primary.post(()->{if(!a.isFinishing()&&!a.isDestroyed()&&!h.hasFocus())primary.requestFocus();});}}}
}
