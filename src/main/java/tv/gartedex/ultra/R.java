package tv.gartedex.ultra;

public final class R {
  private R() {}

  public static final class drawable {
    public static int gartedex_launcher_foreground = 0x7f07006b;
    public static int gartedex_icon_background = 0x7f070068;
    public static int gartedex_icon_mark = 0x7f070069;
    public static int gartedex_brand_icon = 0x7f070065;
    public static int gartedex_setup_background = 0x7f07006f;
    public static int gartedex_player_scrim = 0x7f07006c;
    public static int gartedex_control_focus = 0x7f070066;
    public static int ic_gartedex_logo = 0x7f070057;
    public static int tv_banner = 0x7f070072;
    public static int gartedex_tv_banner = 0x7f070070;
    public static int gartedex_launch_art = 0x7f07006a;
    public static int gartedex_premium_banner = 0x7f07006d;
    public static int gartedex_premium_foreground = 0x7f07006e;
    public static int sport_ufc = 0x7f070071;
    public static int gartedex_dialog_surface = 0x7f070067;
    private drawable() {}
  }

  public static final class color {
    public static int launcher_background = 0x7f05000b;
    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    private mipmap() {}
  }

  public static final class layout {
    public static int gartedex_player_controls = 0x7f0b0013;
    public static int gartedex_player_surface = 0x7f0b0014;
    private layout() {}
  }

  public static final class xml {
    public static int update_paths = 0x7f110000;
    private xml() {}
  }

  public static final class id {
    public static int gartedex_player_guide = 0x7f09007e;
    public static int gartedex_player_title = 0x7f09007f;
    private id() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0000;
    public static int RivalDialog = 0x7f0f0021;
    private style() {}
  }
}
