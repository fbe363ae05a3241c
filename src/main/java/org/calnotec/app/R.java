package org.calnotec.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ocp_background = 0x7f030006;

    public static int ocp_primary = 0x7f030007;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f050009;

    public static int ic_launcher_foreground = 0x7f05000a;

    public static int ic_stat_ocp = 0x7f05000b;

    public static int splash_brand_icon = 0x7f05001a;
  }

  public static final class font {
    private font() {}

    public static int playfair_display_italic = 0x7f060000;
  }

  public static final class id {
    private id() {}

    public static int root_container = 0x7f07003a;

    public static int splash_overlay = 0x7f07003b;

    public static int webview = 0x7f070056;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f090000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;

    public static int file_save_cancelled = 0x7f0b0009;

    public static int file_save_error = 0x7f0b000a;

    public static int file_saved = 0x7f0b000b;

    public static int notif_channel_desc = 0x7f0b000c;

    public static int notif_channel_name = 0x7f0b000d;

    public static int share_file = 0x7f0b000e;
  }

  public static final class style {
    private style() {}

    public static int Theme_CalnoTec = 0x7f0c000c;

    public static int Theme_CalnoTec_Main = 0x7f0c000d;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0e0000;

    public static int network_security_config = 0x7f0e0001;
  }
}
