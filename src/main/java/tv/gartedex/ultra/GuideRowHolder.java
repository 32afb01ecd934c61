/*
 * Holds one guide row's views for the adapter in SkylineTimelineGuide: the focusable line, logo,
 * number and the strip where programme cells go. cells is a pool reused across paints, usedCells
 * counts those in use, and bound is the channel or null.
 */
package tv.gartedex.ultra;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** One guide row rendered as explicit channel cell plus timeline rail. */
class GuideRowHolder extends RecyclerView.ViewHolder {
    final LinearLayout line;
    final SkylineTimelineGuide.GuideLogo logo;
    final TextView number;
    final FrameLayout strip;
    final java.util.ArrayList<TextView> cells = new java.util.ArrayList<>();
    int usedCells; Model.Entry bound;
    /** One remote Long-OK per press. */
    boolean longOkHandled;
    GuideRowHolder(LinearLayout line, SkylineTimelineGuide.GuideLogo logo, TextView number, FrameLayout strip) {
        super(line); this.line = line; this.logo = logo; this.number = number; this.strip = strip;
    }
}
