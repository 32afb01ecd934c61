/*
 * Builds the live TV guide screen inside a caller-supplied LinearLayout, either by handing off to
 * the timeline guide or by assembling a classic layout: category tabs, a filtered channel list and
 * a detail pane. The only state kept between renders is the static search text; the search dialog
 * sets it and asks the navigation to show the live category again. Focusing a channel row fills
 * the detail pane at once and schedules a guide request through a shared main-thread handler,
 * cancelling any request still pending. The guide callback then fills the row's now/next columns,
 * the progress bar and the schedule text, but only if that channel still has focus.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Classic two-pane live TV guide: channel list on the left, preview and programme information on the right. */
public final class TvLiveGuide {
    /**
     * Static, so the filter survives every re-render and carries across category changes; an empty
     * string means no name filter.
     */
    private static String channelSearch = "";
    private static final int BG=0xFF101952, SURFACE=0xFF193B91, ACCENT=0xFFF2F3F8, DIM=0xFFBFC5D0, WHITE=0xFFF6F6FA, SELECTED=0xFF254879;
    /**
     * Main-looper handler that runs the delayed guide requests, so the callbacks that touch views
     * run on the UI thread.
     */
    private static final Handler HANDLER=new Handler(Looper.getMainLooper());

    private TvLiveGuide() {}
    /**
     * toPixels converts dp through Ui.dp; row centres its children vertically, which the tab strip
     * and list rows depend on.
     */
    private static int toPixels(Activity a,int v){return Ui.dp(a,v);} private static LinearLayout col(Activity a){LinearLayout l=new LinearLayout(a);l.setOrientation(LinearLayout.VERTICAL);return l;} private static LinearLayout row(Activity a){LinearLayout l=new LinearLayout(a);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    private static TextView label(Activity a,String t,int sp,int c,boolean b){TextView v=new TextView(a);v.setText(t);v.setTextSize(sp);v.setTextColor(c);v.setGravity(Gravity.CENTER_VERTICAL);if(b)v.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));return v;}
    /**
     * Rounded rectangle with an 8dp corner radius in colour c, used as the background for tabs,
     * buttons and rows.
     */
    private static GradientDrawable fill(Activity a,int c,boolean focus){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(toPixels(a,8));return d;}

    /**
     * The caller creates and prefills the EditText; the dialog only wraps it in padded layout.
     */
    private static void showSearchDialog(Activity activity,EditText input,String category,PremiumScreens.Navigation navigation,boolean fallbackSearch){LinearLayout search=col(activity);search.setPadding(toPixels(activity,20),toPixels(activity,7),toPixels(activity,20),toPixels(activity,6));
        search.addView(input,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,toPixels(activity,50)));
        // Search stores the trimmed text and Clear empties it; both then ask the navigation to
        // show the same live category so the list is rebuilt with the new filter. Cancel leaves
        // the filter unchanged.
        new AlertDialog.Builder(activity).setTitle("Find a channel").setView(search).setPositiveButton("Search",(d,w)->{channelSearch=input.getText().toString().trim();navigation.category("live",category);})
            .setNeutralButton("Clear",(d,w)->{channelSearch="";navigation.category("live",category);}).setNegativeButton("Cancel",null).create().show(); input.requestFocus();}

    /**
     * Public entry point; it always draws the timeline guide, and the classic layout below is
     * reached through renderClassic or not at all.
     */
    public static void render(Activity activity,LinearLayout li,String category,List<Model.Entry> channels,List<Model.Entry> films,List<Model.Entry> series,PremiumScreens.Navigation nav){
        SkylineTimelineGuide.render(activity,li,category,channels,films,series,nav);
    }

    /**
     * Only channels that ChannelVisibility lets through are used for tabs and the list; the
     * unfiltered list is passed on unchanged if the user switches to the programme grid.
     */
    static void renderClassic(Activity activity,LinearLayout li,String category,List<Model.Entry> channels,List<Model.Entry> films,List<Model.Entry> series,PremiumScreens.Navigation nav){List<Model.Entry> liveChannels=ChannelVisibility.visible(activity,channels);
 // The grid button clears the container before drawing the timeline, so the two layouts never
 // stack. Tab names go into a LinkedHashSet seeded with Favourites and All, so duplicates collapse
 // and a null category becomes "Other"; CategoryOrder then decides the final order.
 LinearLayout header=row(activity);header.setPadding(toPixels(activity,28),toPixels(activity,10),toPixels(activity,28),0);header.addView(label(activity,"TV Guide · Preview",24,WHITE,true),new LinearLayout.LayoutParams(0,toPixels(activity,45),1));TextView grid=label(activity,"Programme grid  ›",12,WHITE,true);grid.setGravity(Gravity.CENTER);grid.setFocusable(true);grid.setClickable(true);grid.setPadding(toPixels(activity,12),0,toPixels(activity,12),0);grid.setBackground(fill(activity,SELECTED,false));header.addView(grid,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,toPixels(activity,35)));grid.setOnClickListener(v->{li.removeAllViews();SkylineTimelineGuide.render(activity,li,category,channels,films,series,nav);});li.addView(header);HorizontalScrollView chipScroll=new HorizontalScrollView(activity);chipScroll.setHorizontalScrollBarEnabled(false);chipScroll.setFocusable(false);LinearLayout upper=row(activity);upper.setPadding(toPixels(activity,26),toPixels(activity,4),toPixels(activity,20),toPixels(activity,4));chipScroll.addView(upper);li.addView(chipScroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,toPixels(activity,50)));LinkedHashSet<String> groups=new LinkedHashSet<>();groups.add("Favourites");groups.add("All");for(Model.Entry x:liveChannels)groups.add(x.category==null?"Other":x.category);TextView selectedTab=null;
 // current marks the tab whose name equals the current category; that tab gets the selected colours, a
 // tag and becomes selectedTab. On losing focus each tab returns to its own selected or normal
 // colour.
 for(String g:CategoryOrder.ordered(groups,"live")){boolean current=g.equals(category);TextView t=label(activity,g,14,current?WHITE:DIM,current);t.setGravity(Gravity.CENTER);t.setPadding(toPixels(activity,14),0,toPixels(activity,14),0);t.setBackground(fill(activity,current?SELECTED:SURFACE,false));t.setFocusable(true);t.setClickable(true);if(current)t.setTag("gartedex_tv_active_category");t.setSingleLine(true);t.setEllipsize(android.text.TextUtils.TruncateAt.END);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,toPixels(activity,35));tp.rightMargin=toPixels(activity,9);upper.addView(t,tp);t.setOnFocusChangeListener((v,f)->{t.setBackground(fill(activity,f?0xFF4B829F:(current?SELECTED:SURFACE),f));t.setTextColor(f||current?WHITE:DIM);});t.setOnClickListener(v->nav.category("live",g));if(current)selectedTab=t;}
 // Posted so the scroll runs after layout, when getLeft is known. The scroll keeps the active tab
 // about 150dp from the left edge; for example, a tab at 100px on a 2x screen gives max(0,
 // 100-300) = 0, so the strip stays at its start.
 if(selectedTab!=null){TextView active=selectedTab;active.post(()->{if(active.isAttachedToWindow())chipScroll.smoothScrollTo(Math.max(0,active.getLeft()-toPixels(activity,150)),0);});}
 // Detail pane width steps by screen width in dp: 1200 gives 288, 900 gives 250, 700 gives 200.
 // The up-next column appears only from 940dp, so a 900dp screen gets a 250dp pane and no up-next
 // column.
 LinearLayout split=row(activity);split.setGravity(Gravity.TOP);split.setPadding(toPixels(activity,25),0,toPixels(activity,25),toPixels(activity,6));li.addView(split,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));int width=activity.getResources().getConfiguration().screenWidthDp;int detailWidth=width>=1100?288:width>=800?250:200;boolean showNextColumn=width>=940;LinearLayout list=col(activity);list.setPadding(toPixels(activity,12),toPixels(activity,9),toPixels(activity,8),0);split.addView(list,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));
 // The search button shows the active query in place of the word Search, so the filter in force is
 // visible without opening the dialog.
 LinearLayout listHead=row(activity);listHead.addView(label(activity,"Channels & programmes",19,WHITE,true),new LinearLayout.LayoutParams(0,toPixels(activity,45),1));TextView searchButton=label(activity,channelSearch.isEmpty()?"⌕  Search":"⌕  "+channelSearch,12,WHITE,true);searchButton.setPadding(toPixels(activity,10),0,toPixels(activity,10),0);searchButton.setBackground(fill(activity,SURFACE,false));searchButton.setGravity(Gravity.CENTER);searchButton.setFocusable(true);searchButton.setClickable(true);listHead.addView(searchButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,toPixels(activity,32)));list.addView(listHead);
 // A channel is kept when it matches the tab (All, same category, Other for none, or a saved
 // favourite on the Favourites tab) and its lower-cased name contains the query; an empty query
 // keeps everything.
 // visible is refilled in place rather than reassigned because the adapter captures this list.
 searchButton.setOnFocusChangeListener((v,f)->searchButton.setBackground(fill(activity,f?0xFF4B829F:SURFACE,f)));searchButton.setOnClickListener(v->{EditText input=new EditText(activity);input.setSingleLine(true);input.setHint("Channel name");input.setText(channelSearch);showSearchDialog(activity,input,category,nav,false);});final List<Model.Entry> visible=new ArrayList<>();String query=channelSearch.toLowerCase(java.util.Locale.ROOT);for(Model.Entry e:liveChannels){if((category.equals("All")||category.equals(e.category==null?"Other":e.category)||(category.equals("Favourites")&&ChannelFavourites.contains(activity,e)))&&(query.isEmpty()||e.name.toLowerCase(java.util.Locale.ROOT).contains(query)))visible.add(e);}List<Model.Entry> numbered=ChannelOrder.ordered(visible);visible.clear();visible.addAll(numbered);
        // The on-now header width (138dp with an up-next column, 154dp without) must match the now
        // column width built in onCreateViewHolder or the headings drift from the rows.
        list.addView(label(activity,visible.size()+" channels",12,DIM,false));LinearLayout channelHead=row(activity);channelHead.setPadding(toPixels(activity,12),toPixels(activity,4),toPixels(activity,12),toPixels(activity,2));channelHead.addView(label(activity,"CHANNEL",10,DIM,true),new LinearLayout.LayoutParams(0,toPixels(activity,22),1));channelHead.addView(label(activity,"ON NOW",10,ACCENT,true),new LinearLayout.LayoutParams(toPixels(activity,showNextColumn?138:154),toPixels(activity,22)));if(showNextColumn)channelHead.addView(label(activity,"UP NEXT",10,DIM,true),new LinearLayout.LayoutParams(toPixels(activity,115),toPixels(activity,22)));list.addView(channelHead);
        // FOCUS_AFTER_DESCENDANTS lets the rows take D-pad focus in place of the RecyclerView
        // itself.
        View headerRule=new View(activity);headerRule.setBackgroundColor(0xFF354D8A);LinearLayout.LayoutParams ruleParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,toPixels(activity,1));ruleParams.topMargin=toPixels(activity,7);list.addView(headerRule,ruleParams);RecyclerView rv=new RecyclerView(activity);rv.setLayoutManager(new LinearLayoutManager(activity));rv.setItemViewCacheSize(3);rv.setClipToPadding(false);rv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);list.addView(rv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // preview is a one-element array so the listeners below can change the channel shown;
        // GuidePreview reads it through the supplier each time it asks.
        LinearLayout detail=col(activity);detail.setPadding(toPixels(activity,14),toPixels(activity,14),toPixels(activity,14),toPixels(activity,11));detail.setBackground(fill(activity,SURFACE,false));split.addView(detail,new LinearLayout.LayoutParams(toPixels(activity,detailWidth),ViewGroup.LayoutParams.MATCH_PARENT));detail.addView(label(activity,"ON THIS CHANNEL",11,ACCENT,true));TextView selected=label(activity,"Select a channel",22,WHITE,true);selected.setMaxLines(3);detail.addView(selected);TextView categoryLabel=label(activity,"",12,DIM,false);detail.addView(categoryLabel);Model.Entry[] preview={null};GuidePreview.attach(activity,detail,()->preview[0]);
        View previewDivider=new View(activity);previewDivider.setBackgroundColor(0xFF354D8A);LinearLayout.LayoutParams previewDividerParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,toPixels(activity,1));previewDividerParams.topMargin=toPixels(activity,13);previewDividerParams.bottomMargin=toPixels(activity,11);detail.addView(previewDivider,previewDividerParams);detail.addView(label(activity,"PROGRAMME INFORMATION",11,ACCENT,true));TextView epg=label(activity,"Choose a channel to see provider programme information.",16,DIM,false);epg.setGravity(Gravity.TOP);epg.setPadding(0,toPixels(activity,9),0,0);detail.addView(epg,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // Copy that can be captured, because selectedTab is assigned inside the tab loop and so
        // cannot be used in a lambda.
        final TextView selectedChip=selectedTab;
        // The bar runs from 0 to 1000 for per-mille resolution and stays hidden until a programme
        // is found airing now. Toggling a favourite while on the Favourites tab re-navigates to
        // that tab when the channel is no longer a favourite, so the list drops it.
        ProgressBar programmeProgress=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);programmeProgress.setMax(1000);programmeProgress.setProgress(0);programmeProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(ACCENT));programmeProgress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(SELECTED));programmeProgress.setVisibility(android.view.View.GONE);LinearLayout.LayoutParams programmeProgressParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,toPixels(activity,4));programmeProgressParams.bottomMargin=toPixels(activity,14);detail.addView(programmeProgress,programmeProgressParams);TextView favouriteAction=label(activity,"☆  Favourite",12,WHITE,true);favouriteAction.setGravity(Gravity.CENTER);favouriteAction.setFocusable(true);favouriteAction.setClickable(true);favouriteAction.setBackground(fill(activity,SELECTED,false));LinearLayout.LayoutParams favouriteParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,toPixels(activity,37));favouriteParams.bottomMargin=toPixels(activity,7);detail.addView(favouriteAction,favouriteParams);favouriteAction.setOnClickListener(v->{if(preview[0]!=null){ChannelFavourites.toggle(activity,preview[0]);favouriteAction.setText(ChannelFavourites.contains(activity,preview[0])?"★  Remove favourite":"☆  Add to favourites");if("Favourites".equals(category)&&!ChannelFavourites.contains(activity,preview[0]))nav.category("live","Favourites");}});TextView open=label(activity,"OK  Watch channel",12,WHITE,true);open.setGravity(Gravity.CENTER);open.setId(View.generateViewId());open.setBackground(fill(activity,SELECTED,false));open.setFocusable(true);open.setClickable(true);
 // focusedEntry and guideTask are single-slot holders shared by every row: the first records which
 // channel owns the pending guide request, the second keeps that request so it can be cancelled.
 open.setOnClickListener(v->{if(preview[0]!=null)nav.open(preview[0]);});open.setOnFocusChangeListener((v,f)->open.setBackground(fill(activity,f?0xFF4B829F:SELECTED,f)));detail.addView(open,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,toPixels(activity,39)));final Model.Entry[] focusedEntry={null};final Runnable[] guideTask={null};rv.setAdapter(new RecyclerView.Adapter<ChannelHolder>(){@Override public int getItemCount(){return visible.size();}
 // Each row gets its own id and points right to the Watch button; FOCUS_BLOCK_DESCENDANTS keeps
 // focus on the row rather than its text views.
 @Override public ChannelHolder onCreateViewHolder(ViewGroup p,int t){LinearLayout r=row(activity);r.setPadding(toPixels(activity,10),toPixels(activity,2),toPixels(activity,10),toPixels(activity,2));r.setFocusable(true);r.setClickable(true);r.setId(View.generateViewId());r.setNextFocusRightId(open.getId());r.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);r.setBackground(fill(activity,SURFACE,false));RecyclerView.LayoutParams rp=new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,toPixels(activity,64));rp.bottomMargin=toPixels(activity,3);r.setLayoutParams(rp);ChannelLogo logo=new ChannelLogo(activity);r.addView(logo,new LinearLayout.LayoutParams(toPixels(activity,65),toPixels(activity,43)));
 LinearLayout text=col(activity);text.setPadding(toPixels(activity,9),0,0,0);r.addView(text,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView name=label(activity,"",15,WHITE,true);name.setSingleLine(true);name.setEllipsize(android.text.TextUtils.TruncateAt.END);text.addView(name);TextView group=label(activity,"",12,DIM,false);group.setSingleLine(true);group.setEllipsize(android.text.TextUtils.TruncateAt.END);text.addView(group);TextView now=label(activity,"Focus to load",12,DIM,false);now.setMaxLines(2);now.setEllipsize(android.text.TextUtils.TruncateAt.END);now.setPadding(toPixels(activity,7),0,toPixels(activity,3),0);r.addView(now,new LinearLayout.LayoutParams(toPixels(activity,showNextColumn?138:154),ViewGroup.LayoutParams.MATCH_PARENT));
        TextView next=label(activity,"",12,DIM,false);if(showNextColumn){next.setMaxLines(2);next.setEllipsize(android.text.TextUtils.TruncateAt.END);next.setPadding(toPixels(activity,6),0,toPixels(activity,2),0);r.addView(next,new LinearLayout.LayoutParams(toPixels(activity,115),ViewGroup.LayoutParams.MATCH_PARENT));}return new ChannelHolder(r,logo,name,group,now,next);}
 // Holders are reused, so now and next are reset on every bind to avoid showing another channel's
 // guide. The first row and the active tab are linked both ways so D-pad up and down move between
 // them.
 @Override public void onBindViewHolder(ChannelHolder h,int position){Model.Entry e=visible.get(position);h.name.setText(ChannelDisplay.clean(e.name));h.group.setText(e.category);h.logo.bind(activity,e);h.now.setText("Focus to load");h.next.setText("");if(position==0&&selectedChip!=null){if(selectedChip.getId()==android.view.View.NO_ID)selectedChip.setId(View.generateViewId());h.item.setNextFocusUpId(selectedChip.getId());selectedChip.setNextFocusDownId(h.item.getId());}
 // Long-press toggles the row's channel and rewrites the detail button label from that channel's
 // new state. On gaining focus the Watch button's left target is set to this row, and the detail
 // pane is filled from the entry before any guide data arrives.
 h.item.setOnClickListener(v->nav.open(e));h.item.setOnLongClickListener(v->{ChannelFavourites.toggle(activity,e);favouriteAction.setText(ChannelFavourites.contains(activity,e)?"★  Remove favourite":"☆  Add to favourites");return true;});h.item.setOnFocusChangeListener((v,f)->{h.item.setBackground(fill(activity,f?SELECTED:SURFACE,f));if(f)open.setNextFocusLeftId(h.item.getId());if(!f)return;focusedEntry[0]=e;selected.setText(e.name);categoryLabel.setText(e.category);preview[0]=e;favouriteAction.setText(ChannelFavourites.contains(activity,e)?"★  Remove favourite":"☆  Add to favourites");epg.setText("Loading provider programme information…");h.now.setText("Loading…");h.next.setText("");programmeProgress.setVisibility(android.view.View.GONE);
                // A new focus cancels the request still waiting, so only a channel that keeps
                // focus for 320ms is fetched. The callback returns early if another channel took
                // focus or the pane is detached. The current programme is the first item with a
                // valid range where start <= now < end.
                if(guideTask[0]!=null)HANDLER.removeCallbacks(guideTask[0]);guideTask[0]=()->nav.guide(e,items->{if(focusedEntry[0]!=e||!epg.isAttachedToWindow())return;if(items==null||items.isEmpty()){epg.setText("No programme information supplied for this channel.");programmeProgress.setVisibility(android.view.View.GONE);int rowPosition=h.getBindingAdapterPosition();if(rowPosition!=android.view.View.NO_ID&&visible.get(rowPosition)==e){h.now.setText("No guide data");h.next.setText("");}return;}long nowSeconds=System.currentTimeMillis()/1000L;ProviderRepository.Programme current=null;for(ProviderRepository.Programme item:items){if(item.start>0&&item.end>item.start&&item.start<=nowSeconds&&nowSeconds<item.end){current=item;break;}}
                    // The holder may have been rebound to another channel while the request ran,
                    // so the row is only written when its bound position still holds this entry; a
                    // holder that is no longer bound reports -1, the same value as View.NO_ID.
                    // With nothing airing, the first item stands in as "now" and the item after it
                    // as "next".
                    int boundPosition=h.getBindingAdapterPosition();if(boundPosition!=android.view.View.NO_ID&&visible.get(boundPosition)==e){ProviderRepository.Programme currentProgramme=current==null?items.get(0):current;h.now.setText(currentProgramme.title);int currentIndex=items.indexOf(currentProgramme);h.next.setText(currentIndex+1<items.size()?items.get(currentIndex+1).title:"");}
                    // Progress is elapsed over length in per-mille, clamped to 0..1000: start
                    // 1000, end 4600, now 1900 gives 900*1000/3600 = 250. The schedule lists at
                    // most four items, with times in the device's time format when start is set,
                    // and only the first item carries its description, cut to 140 characters plus
                    // an ellipsis. With no channels, focus goes to the search button; otherwise
                    // the first row is focused after layout unless the list already holds focus.
                    if(current!=null){long progress=Math.max(0,Math.min(1000,(nowSeconds-current.start)*1000/(current.end-current.start)));programmeProgress.setProgress((int)progress);programmeProgress.setVisibility(android.view.View.VISIBLE);}else programmeProgress.setVisibility(android.view.View.GONE);StringBuilder schedule=new StringBuilder();java.text.DateFormat times=android.text.format.DateFormat.getTimeFormat(activity);for(int k=0;k<Math.min(4,items.size());k++){ProviderRepository.Programme programme=items.get(k);if(k>0)schedule.append("\n\n");if(programme.start>0)schedule.append(times.format(new java.util.Date(programme.start*1000L))).append("  ");schedule.append(programme.title);if(k==0&&programme.description!=null&&!programme.description.isEmpty()){String details=programme.description.length()>140?programme.description.substring(0,140)+"…":programme.description;schedule.append("\n").append(details);}}epg.setText(schedule.toString());});HANDLER.postDelayed(guideTask[0],320);});}@Override public void onViewRecycled(ChannelHolder holder){holder.logo.recycle(activity);super.onViewRecycled(holder);}});if(visible.isEmpty()){epg.setText(category.equals("Favourites")?"No favourites yet. Focus a channel in All and press Add to favourites.":"No matching channels.");searchButton.requestFocus();}else if(!visible.isEmpty())rv.post(()->{if(!rv.isAttachedToWindow()||rv.hasFocus())return;RecyclerView.ViewHolder first=rv.findViewHolderForAdapterPosition(0);if(first!=null)first.itemView.requestFocus();});}
 /**
  * Holds the views built in onCreateViewHolder. next always exists even when it is not added to
  * the row, so bind and the guide callback can set its text without checking the column setting.
  */
 private static final class ChannelHolder extends RecyclerView.ViewHolder{final LinearLayout item;final ChannelLogo logo;final TextView name,group,now,next;ChannelHolder(LinearLayout item,ChannelLogo logo,TextView name,TextView group,TextView now,TextView next){super(item);this.item=item;this.logo=logo;this.name=name;this.group=group;this.now=now;this.next=next;}}
}
