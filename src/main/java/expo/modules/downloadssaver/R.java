package expo.modules.downloadssaver;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ld_tile_icon = 0x7f080109;

    public static int pcw_bg = 0x7f0801a7;

    public static int pcw_btn_amber = 0x7f0801a8;

    public static int pcw_btn_primary = 0x7f0801a9;

    public static int pcw_btn_refresh = 0x7f0801aa;

    public static int pcw_btn_secondary = 0x7f0801ab;

    public static int pcw_dot = 0x7f0801ac;

    public static int pcw_ic_alert = 0x7f0801ad;

    public static int pcw_ic_clip = 0x7f0801ae;

    public static int pcw_ic_cloud = 0x7f0801af;

    public static int pcw_ic_cup = 0x7f0801b0;

    public static int pcw_ic_cupf = 0x7f0801b1;

    public static int pcw_ic_desk = 0x7f0801b2;

    public static int pcw_ic_deskf = 0x7f0801b3;

    public static int pcw_ic_direct = 0x7f0801b4;

    public static int pcw_ic_flash = 0x7f0801b5;

    public static int pcw_ic_fp = 0x7f0801b6;

    public static int pcw_ic_globe = 0x7f0801b7;

    public static int pcw_ic_lan = 0x7f0801b8;

    public static int pcw_ic_lock = 0x7f0801b9;

    public static int pcw_ic_off = 0x7f0801ba;

    public static int pcw_ic_refresh = 0x7f0801bb;

    public static int pcw_ic_relay = 0x7f0801bc;

    public static int pcw_ic_remote = 0x7f0801bd;

    public static int pcw_ic_wifi = 0x7f0801be;

    public static int pcw_pill_bad = 0x7f0801bf;

    public static int pcw_pill_mut = 0x7f0801c0;

    public static int pcw_pill_ok = 0x7f0801c1;

    public static int pcw_pill_warn = 0x7f0801c2;

    public static int pcw_tile = 0x7f0801c3;

    private drawable() {}
  }

  public static final class id {
    public static int pcw_awake = 0x7f0a01d5;

    public static int pcw_battery = 0x7f0a01d6;

    public static int pcw_body = 0x7f0a01d7;

    public static int pcw_clip = 0x7f0a01d8;

    public static int pcw_clip_icon = 0x7f0a01d9;

    public static int pcw_controls = 0x7f0a01da;

    public static int pcw_display = 0x7f0a01db;

    public static int pcw_foot_left = 0x7f0a01dc;

    public static int pcw_foot_right = 0x7f0a01dd;

    public static int pcw_footer = 0x7f0a01de;

    public static int pcw_gauges = 0x7f0a01df;

    public static int pcw_lock = 0x7f0a01e0;

    public static int pcw_lock_icon = 0x7f0a01e1;

    public static int pcw_lock_label = 0x7f0a01e2;

    public static int pcw_mode = 0x7f0a01e3;

    public static int pcw_msg = 0x7f0a01e4;

    public static int pcw_msg_btn = 0x7f0a01e5;

    public static int pcw_msg_hint = 0x7f0a01e6;

    public static int pcw_msg_icon = 0x7f0a01e7;

    public static int pcw_msg_sub = 0x7f0a01e8;

    public static int pcw_msg_title = 0x7f0a01e9;

    public static int pcw_name = 0x7f0a01ea;

    public static int pcw_path = 0x7f0a01eb;

    public static int pcw_path_row = 0x7f0a01ec;

    public static int pcw_pill = 0x7f0a01ed;

    public static int pcw_refresh = 0x7f0a01ee;

    public static int pcw_refresh_wrap = 0x7f0a01ef;

    public static int pcw_remote = 0x7f0a01f0;

    public static int pcw_remote_icon = 0x7f0a01f1;

    public static int pcw_remote_label = 0x7f0a01f2;

    public static int pcw_root = 0x7f0a01f3;

    public static int pcw_spin = 0x7f0a01f4;

    public static int pcw_stale_dot = 0x7f0a01f5;

    public static int pcw_tile = 0x7f0a01f6;

    public static int pcw_tile_icon = 0x7f0a01f7;

    private id() {}
  }

  public static final class layout {
    public static int pcw_compact = 0x7f0d008a;

    public static int pcw_full = 0x7f0d008b;

    private layout() {}
  }

  public static final class string {
    public static int pcw_description = 0x7f12013a;

    public static int pcw_label = 0x7f12013b;

    private string() {}
  }

  public static final class style {
    public static int WeltaRelIslandTheme = 0x7f130154;

    private style() {}
  }

  public static final class xml {
    public static int pcw_provider = 0x7f150008;

    private xml() {}
  }
}
