package com.selvibex.app;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0003;
    public static int ic_launcher_foreground = 0x7f0a0002;
    public static int ic_launcher_background = 0x7f0a0001;
  }

  public static final class drawable {
    private drawable() {}
    public static int splash_logo = 0x7f06002d;
    public static int transparent = 0x7f06002e;
    public static int intro_bg = 0x7f06001d;
    public static int intro_ring = 0x7f06001e;
    public static int ic_stat_notify = 0x7f06001c;
    public static int btn_bg = 0x7f060000;
    public static int splash_bg = 0x7f06002c;
  }

  public static final class color {
    private color() {}
    public static int bg = 0x7f040003;
    public static int text = 0x7f040014;
    public static int muted = 0x7f040011;
    public static int accent = 0x7f040000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0c0001;
    public static int searching = 0x7f0c0028;
    public static int retry = 0x7f0c0027;
    public static int no_connection_text = 0x7f0c0024;
    public static int no_connection_title = 0x7f0c0025;
    public static int connecting = 0x7f0c001c;
    public static int channel_name = 0x7f0c0009;

    public static int project_id = 0x7f0c0026;
    public static int google_api_key = 0x7f0c001f;
    public static int google_app_id = 0x7f0c0020;
    public static int gcm_defaultSenderId = 0x7f0c001e;
    public static int google_crash_reporting_api_key = 0x7f0c0021;
    public static int google_storage_bucket = 0x7f0c0022;
    public static int intro_slogan = 0x7f0c0023;
    public static int update_download = 0x7f0c002a;
    public static int update_later = 0x7f0c002b;
    public static int update_required = 0x7f0c002c;
    public static int update_title = 0x7f0c002d;
  }

  public static final class id {
    private id() {}
    public static int retry = 0x7f070048;
    public static int introTitle = 0x7f07003b;
    public static int introSlogan = 0x7f07003a;
    public static int introRing = 0x7f070039;
    public static int introLogo = 0x7f070038;
    public static int errText = 0x7f07002f;
    public static int errTitle = 0x7f070030;
    public static int progress = 0x7f070045;
    public static int refresh = 0x7f070046;
    public static int root = 0x7f07004b;
    public static int splash = 0x7f07004d;
    public static int splashSpin = 0x7f07004e;
    public static int splashText = 0x7f07004f;
    public static int web = 0x7f070067;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 0x7f090000;
  }

  public static final class style {
    private style() {}
    public static int Theme_Selvibex = 0x7f0d0006;
    public static int Dialog_Selvibex = 0x7f0d0000;
  }

  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 0x7f0f0001;
    public static int backup_rules = 0x7f0f0000;
  }

}
