package io.github.calnozo.photopho;

/**
 * Resource ids, grouped by type, so source can reference
 * R.string.foo / R.color.bar.
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int screen_off = 2131427447;
    public static int access_denied_body = 2131427331;
    public static int address_wifi = 2131427339;
    public static int server_failed_title = 2131427453;
    public static int code_hint = 2131427357;
    public static int app_name = 2131427343;
    public static int home_headline_highlight = 2131427367;
    public static int address_cable = 2131427336;
    public static int laptops_none = 2131427372;
    public static int server_connected_to = 2131427451;
    public static int notify_sending = 2131427444;
    public static int cable_label = 2131427345;
    public static int step1_desc = 2131427461;
    public static int channel_transfer = 2131427354;
    public static int access_open_settings = 2131427333;
    public static int delete_desc = 2131427361;
    public static int step3_title = 2131427466;
    public static int step4_desc = 2131427467;
    public static int step3_desc = 2131427465;
    public static int home_headline = 2131427366;
    public static int laptops_label = 2131427371;
    public static int cable_body = 2131427344;
    public static int notify_ready = 2131427442;
    public static int laptop_forget = 2131427370;
    public static int delete_unsupported_title = 2131427364;
    public static int access_body = 2131427329;
    public static int step2_desc = 2131427463;
    public static int access_partial_body = 2131427334;
    public static int step4_title = 2131427468;
    public static int server_connected_highlight = 2131427450;
    public static int access_partial_title = 2131427335;
    public static int step_label = 2131427469;
    public static int channel_delete = 2131427353;
    public static int access_choose = 2131427330;
    public static int delete_unsupported_body = 2131427363;
    public static int access_denied_title = 2131427332;
    public static int address_none = 2131427338;
    public static int notify_ready_body = 2131427443;
    public static int notify_delete_body = 2131427441;
    public static int delete_label = 2131427362;
    public static int server_waiting = 2131427454;
    public static int address_label = 2131427337;
    public static int server_connected = 2131427449;
    public static int server_waiting_highlight = 2131427455;
    public static int code_label = 2131427358;
    public static int step2_title = 2131427464;
    public static int access_allow = 2131427328;
    public static int step1_title = 2131427462;
    public static int server_failed_body = 2131427452;
  }

  public static final class color {
    private color() {}
    public static int ink = 2130837510;
    public static int canvas = 2130837508;
    public static int ic_launcher_background = 2130837509;
  }

  public static final class drawable {
    private drawable() {}
    public static int photopho_wordmark = 2130968598;
    public static int ic_launcher_foreground = 2130968582;
    public static int ic_notification = 2130968583;
    public static int photopho_mark = 2130968597;
  }

  public static final class style {
    private style() {}
    public static int Theme_Photopho = 2131492873;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131296256;
  }

  public static final class plurals {
    private plurals() {}
    public static int notify_delete_title = 2131361792;
    public static int notify_sent = 2131361793;
  }

  public static final class font {
    private font() {}
    public static int space_mono_regular = 2131034115;
    public static int anton_regular = 2131034112;
    public static int space_mono_bold = 2131034114;
    public static int plus_jakarta_sans_variable = 2131034113;
  }
}
