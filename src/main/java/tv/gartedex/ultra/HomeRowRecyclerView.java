/*
 * A horizontal home row that steers D-pad focus by adapter position instead of by on-screen views.
 * Left and right step one item, and when the target has no view holder yet, the row scrolls there,
 * records it in `pending`, and `focusPending` moves focus on later frames. Up goes to an optional
 * header, and entering picks the child nearest the previous focus horizontally. The `request`
 * counter is bumped by vertical moves, adapter swaps and detach, so stale posted callbacks return
 * at once. Each focused item is scrolled fully into view one frame later.
 */
package tv.gartedex.ultra;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowInsets;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * `reveal_task` drops the pending view if it lost focus or left the row, and retries a frame later
 * while layout is computing. Otherwise it asks for the item's bounds padded 10dp on every side,
 * plus the bottom stable window inset below it.
 */
final class HomeRowRecyclerView extends RecyclerView { private View above; private int pending = NO_POSITION; private int request=0; private View reveal; private final Runnable reveal_task=() -> { View view=reveal; reveal=null; if(view==null||!isAttachedToWindow()||!view.hasFocus()||findContainingItemView(view)==null)return; if(isComputingLayout()){reveal(view);return;} int margin=Ui.dp(getContext(),10); WindowInsets insets=getRootWindowInsets(); int inset=margin+(insets==null?0:insets.getStableInsetBottom()); view.requestRectangleOnScreen(new Rect(-margin,-margin,view.getWidth()+margin,view.getHeight()+inset),true); };
HomeRowRecyclerView(Context ctx) { super(ctx); setPreserveFocusAfterLayout(true); }
/**
 * While shown, this header is what `FOCUS_UP` returns.
 */
void above(View header) { above=header; }
/**
 * Only focusable children count, and screen-x centers are compared: with old centered at 500 and
 * children at 300 and 620, distances 200 and 120 pick the second. With none found, it scrolls to
 * position 0, returns `old` and lets `focusPending` move focus.
 */
View enterFrom(View old) { if(getAdapter()==null||getAdapter().getItemCount()==0||getLayoutManager()==null||!isShown())return old; int[] xy=new int[2]; old.getLocationOnScreen(xy); int previous=xy[0]+old.getWidth()/2, nearest=Integer.MAX_VALUE; View target=null; for(int i=0;i<getChildCount();i++){ View child=getChildAt(i); child.getLocationOnScreen(xy); int distance=Math.abs(xy[0]+child.getWidth()/2-previous); if(child.isFocusable()&&distance<nearest){target=child;nearest=distance;}} if(target!=null){reveal(target);return target;} pending=0; int next=++request; getLayoutManager().scrollToPosition(0); postOnAnimation(() -> focusPending(next,old,0)); return old; }
/**
 * Focus landing on a nested view still reveals its whole item.
 */
@Override public void requestChildFocus(View child, View focused) { super.requestChildFocus(child,focused); View view=findContainingItemView(focused); if(view!=null)reveal(view); }
/**
 * Several calls in one frame collapse into a single reveal of the last view.
 */
private void reveal(View view) { reveal=view; removeCallbacks(reveal_task); postOnAnimation(reveal_task); }
@Override protected void onDetachedFromWindow() { request++; pending=NO_POSITION; reveal=null; removeCallbacks(reveal_task); super.onDetachedFromWindow(); }
@Override public void setAdapter(Adapter adapter) { request++; pending=NO_POSITION; reveal=null; removeCallbacks(reveal_task); super.setAdapter(adapter); }
/**
 * A horizontal step counts from `pending` when set, so pressing right at focused 3 with 4 pending
 * targets 5. At either end it returns `current` so focus stays in the row.
 */
@Override public View focusSearch(View focused, int direction) { if(direction==View.FOCUS_UP||direction==View.FOCUS_DOWN) { request++; pending=NO_POSITION; return direction==View.FOCUS_UP&&above!=null&&above.isShown()?above:super.focusSearch(focused,direction); } if((direction==View.FOCUS_LEFT||direction==View.FOCUS_RIGHT)&&getLayoutManager() instanceof LinearLayoutManager&&((LinearLayoutManager)getLayoutManager()).getOrientation()==LinearLayoutManager.HORIZONTAL) { View current=findContainingItemView(focused); if(current==null||getAdapter()==null)return super.focusSearch(focused,direction); int position=getChildAdapterPosition(current); if(position==NO_POSITION)return current; int source=pending==NO_POSITION?position:pending; int destination=source+(direction==View.FOCUS_RIGHT?1:-1); if(destination<0||destination>=getAdapter().getItemCount())return current; int next=++request; ViewHolder holder=findViewHolderForAdapterPosition(destination); if(holder!=null){pending=NO_POSITION;return holder.itemView;} pending=destination; getLayoutManager().scrollToPosition(destination); postOnAnimation(() -> focusPending(next,current,0)); return current; } return super.focusSearch(focused,direction); }
// Retries for a few frames until the scrolled-to item has a view holder, unless focus has moved elsewhere.
private void focusPending(int next, View old, int attempt) { if(next!=request||!isAttachedToWindow())return; View current=getRootView().findFocus(); if(current!=null&&current!=old&&current!=this&&findContainingItemView(current)==null){pending=NO_POSITION;return;} ViewHolder holder=findViewHolderForAdapterPosition(pending); if(holder!=null){pending=NO_POSITION;holder.itemView.requestFocus();reveal(holder.itemView);return;} if(attempt<5)postOnAnimation(() -> focusPending(next,old,attempt+1)); else pending=NO_POSITION; }
}
