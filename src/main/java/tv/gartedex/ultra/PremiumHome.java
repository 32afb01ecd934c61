/*
 * Clears a Home container, paints a fixed dark diagonal gradient, and hands it to the phone or TV
 * Home layout with the same channels, films, series and navigation.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import java.util.List;

/** Chooses the mobile Cinema Home or the TV cinematic Home. */
public final class PremiumHome {
  private PremiumHome() {}

  /**
   * A phone needs a smallest width under 600dp and a non-television UI mode, so a narrow TV-mode
   * device still gets the TV layout.
   */
  private static boolean phone(Activity activity) {
    Configuration config = activity.getResources().getConfiguration();
    return config.smallestScreenWidthDp < 600
        && (config.uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION;
  }

  public static void render(Activity activity, LinearLayout container, List<Model.Entry> channels, List<Model.Entry> films, List<Model.Entry> series, PremiumScreens.Navigation navigation) {
    container.removeAllViews();
    container.setBackground(new android.graphics.drawable.GradientDrawable(
        android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
        new int[] { 0xFF07101B, 0xFF0B1423, 0xFF11151D }));
    if (phone(activity)) MobileCinemaHome.render(activity, container, channels, films, series, navigation);
    else TvCinematicHome.render(activity, container, channels, films, series, navigation);
  }
}
