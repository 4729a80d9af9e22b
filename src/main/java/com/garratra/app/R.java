package com.garratra.app;

public final class R {
  public static final class drawable {
    public static final int auth_bg = 0x7f010000;
    public static final int auth_logo = 0x7f010001;
    public static final int foxly_logo = 0x7f010002;
    public static final int ic_launcher_background = 0x7f010003;
    public static final int ic_launcher_foreground = 0x7f010004;
    public static final int ic_launcher_monochrome = 0x7f010005;
    public static final int ic_power = 0x7f010006;
    public static final int ic_servers = 0x7f01000a;
    public static final int ic_tile_fox = 0x7f01000c;
    public static final int ic_tile_fox_amber = 0x7f01000d;
    public static final int ic_swap = 0x7f01000b;
    public static final int ic_power_amber = 0x7f010007;
    public static final int ic_power_green = 0x7f010008;
    public static final int native_splash_background = 0x7f01000e;
    public static final int native_splash_color = 0x7f01000f;
    public static final int screens_bg = 0x7f010010;

    public static final int widget_bg  = 0x7f010014;
    public static final int widget_power_off = 0x7f010017;
    public static final int widget_power_on  = 0x7f010018;
    public static final int widget_preview_small = 0x7f010019;
    public static final int widget_preview_wide  = 0x7f01001a;
    public static final int widget_dot_off = 0x7f010015;
    public static final int widget_dot_on  = 0x7f010016;
    public static final int widget_swap_bg = 0x7f01001b;
    public static final int ic_power_white = 0x7f010009;

    public static final int splash_art = 0x7f010011;
    public static final int splash_icon = 0x7f010012;
    public static final int splash_icon_blank = 0x7f010013;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f040000;
    public static final int ic_launcher_round = 0x7f040001;
  }

  public static final class string {
    public static final int app_name = 0x7f050000;
    public static final int notification_channel_vpn = 0x7f050004;
    public static final int notification_channel_vpn_description = 0x7f050005;
    public static final int notification_action_disconnect = 0x7f050002;
    public static final int notification_action_connect = 0x7f050001;
    public static final int notification_action_unblock = 0x7f050003;
    public static final int shortcut_connect = 0x7f050006;
    public static final int shortcut_connect_long = 0x7f050007;
    public static final int shortcut_disconnect = 0x7f050008;
    public static final int shortcut_disconnect_long = 0x7f050009;
    public static final int shortcut_toggle = 0x7f05000e;
    public static final int shortcut_toggle_long = 0x7f05000f;
    public static final int shortcut_servers = 0x7f05000a;
    public static final int shortcut_servers_long = 0x7f05000b;
    public static final int shortcut_settings = 0x7f05000c;
    public static final int shortcut_settings_long = 0x7f05000d;
    public static final int tile_label = 0x7f050010;

    public static final int widget_description          = 0x7f050012;
    public static final int widget_description_compact  = 0x7f050013;
    public static final int widget_description_large    = 0x7f050014;
    public static final int widget_status_off           = 0x7f05001d;
    public static final int widget_status_busy          = 0x7f050019;
    public static final int widget_status_connecting    = 0x7f05001a;
    public static final int widget_status_disconnecting = 0x7f05001b;
    public static final int widget_status_error         = 0x7f05001c;
    public static final int widget_status_on            = 0x7f05001e;
    public static final int widget_toggle               = 0x7f050020;
    public static final int widget_switch_server        = 0x7f05001f;
    public static final int widget_next_country         = 0x7f050015;
    public static final int widget_server_none          = 0x7f050016;
    public static final int widget_server_prefix        = 0x7f050017;
    public static final int widget_country_none         = 0x7f050011;
    public static final int widget_servers              = 0x7f050018;
  }

  public static final class style {
    public static final int AppTheme = 0x7f060000;
    public static final int SplashTheme = 0x7f060001;
  }

  public static final class layout {
    public static final int activity_splash = 0x7f030000;

    public static final int widget_foxly_icon    = 0x7f030002;
    public static final int widget_foxly_compact = 0x7f030001;
    public static final int widget_foxly_wide    = 0x7f030004;
    public static final int widget_foxly_large   = 0x7f030003;
  }

  public static final class id {
    public static final int splash_art = 0x7f020000;

    public static final int widget_icon_root = 0x7f020003;
    public static final int widget_power     = 0x7f020005;
    public static final int widget_busy      = 0x7f020001;
    public static final int widget_logo      = 0x7f020004;
    public static final int widget_status    = 0x7f020007;
    public static final int widget_country   = 0x7f020002;
    public static final int widget_server    = 0x7f020006;
    public static final int widget_swap      = 0x7f020008;
  }

  public static final class xml {
    public static final int network_security_config = 0x7f070000;
    public static final int shortcuts = 0x7f070001;
    public static final int widget_foxly_icon_info = 0x7f070002;
    public static final int widget_foxly_wide_info = 0x7f070003;
  }
}
