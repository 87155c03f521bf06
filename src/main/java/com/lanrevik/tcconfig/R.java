package com.lanrevik.tcconfig;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int purple_200 = 0x7f0503a3;

    public static int purple_500 = 0x7f0503a4;

    public static int purple_700 = 0x7f0503a5;

    public static int teal_200 = 0x7f0503b2;

    public static int teal_700 = 0x7f0503b3;

    public static int white = 0x7f0503b8;

    private color() {}
  }

  public static final class dimen {
    public static int fab_margin = 0x7f060092;

    private dimen() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070093;

    public static int ic_launcher_foreground = 0x7f070094;

    private drawable() {}
  }

  public static final class font {
    public static int vazirmatn_bold = 0x7f080000;

    public static int vazirmatn_medium = 0x7f080001;

    public static int vazirmatn_regular = 0x7f080002;

    private font() {}
  }

  public static final class id {
    public static int FirstFragment = 0x7f090005;

    public static int SecondFragment = 0x7f09000d;

    public static int action_FirstFragment_to_SecondFragment = 0x7f090036;

    public static int action_SecondFragment_to_FirstFragment = 0x7f090037;

    public static int nav_graph = 0x7f090146;

    private id() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_background = 0x7f0e0001;

    public static int ic_launcher_foreground = 0x7f0e0002;

    public static int ic_launcher_monochrome = 0x7f0e0003;

    public static int ic_launcher_round = 0x7f0e0004;

    private mipmap() {}
  }

  public static final class navigation {
    public static int nav_graph = 0x7f0f0000;

    private navigation() {}
  }

  public static final class string {
    public static int accessibility_console_next_command = 0x7f11001b;

    public static int accessibility_console_prev_command = 0x7f11001c;

    public static int adccal_educational_banner = 0x7f11001d;

    public static int adccal_header_action = 0x7f11001e;

    public static int adccal_header_ideal = 0x7f11001f;

    public static int adccal_header_point = 0x7f110020;

    public static int adccal_header_raw_count = 0x7f110021;

    public static int adccal_point_index_format = 0x7f110022;

    public static int app_name = 0x7f110024;

    public static int btn_abort = 0x7f11002c;

    public static int btn_capture = 0x7f11002d;

    public static int btn_change_pin = 0x7f11002e;

    public static int btn_clear_all = 0x7f11002f;

    public static int btn_connect = 0x7f110030;

    public static int btn_console_clear_terminal = 0x7f110031;

    public static int btn_console_send = 0x7f110032;

    public static int btn_disconnect = 0x7f110033;

    public static int btn_lock = 0x7f110034;

    public static int btn_monitor_export_csv = 0x7f110035;

    public static int btn_monitor_start_polling = 0x7f110036;

    public static int btn_monitor_stop_polling = 0x7f110037;

    public static int btn_read_device = 0x7f110038;

    public static int btn_read_table = 0x7f110039;

    public static int btn_refresh = 0x7f11003a;

    public static int btn_save_and_exit = 0x7f11003b;

    public static int btn_save_to_flash = 0x7f11003c;

    public static int btn_set = 0x7f11003d;

    public static int btn_set_and_test = 0x7f11003e;

    public static int btn_set_over_range = 0x7f11003f;

    public static int btn_set_pin = 0x7f110040;

    public static int btn_set_range = 0x7f110041;

    public static int btn_set_type = 0x7f110042;

    public static int btn_set_wire = 0x7f110043;

    public static int btn_unlock = 0x7f110044;

    public static int config_apply_all = 0x7f110052;

    public static int config_auth_change_pin_hint = 0x7f110053;

    public static int config_auth_locked_status = 0x7f110054;

    public static int config_auth_title = 0x7f110055;

    public static int config_auth_unlocked_status = 0x7f110056;

    public static int config_device_status_title = 0x7f110057;

    public static int config_engineering_range_title = 0x7f110058;

    public static int config_label_adc_cal = 0x7f110059;

    public static int config_label_calmode = 0x7f11005a;

    public static int config_label_dac_cal = 0x7f11005b;

    public static int config_label_faults = 0x7f11005c;

    public static int config_label_over_range = 0x7f11005d;

    public static int config_label_range = 0x7f11005e;

    public static int config_label_sensor_type = 0x7f11005f;

    public static int config_label_trim_cal = 0x7f110060;

    public static int config_label_wire_mode = 0x7f110061;

    public static int config_lock_banner = 0x7f110062;

    public static int config_pin_title = 0x7f110063;

    public static int config_range_validation = 0x7f110064;

    public static int config_sensor_properties_title = 0x7f110065;

    public static int config_value_range_format = 0x7f110066;

    public static int config_wire_mode_title = 0x7f110067;

    public static int connection_hardware_interface_title = 0x7f110068;

    public static int connection_no_devices_found = 0x7f110069;

    public static int connection_status_connecting = 0x7f11006a;

    public static int connection_status_offline = 0x7f11006b;

    public static int connection_status_online = 0x7f11006c;

    public static int daccal_header_action = 0x7f11006d;

    public static int daccal_header_count = 0x7f11006e;

    public static int daccal_header_pt = 0x7f11006f;

    public static int daccal_header_target = 0x7f110070;

    public static int daccal_point_index_format = 0x7f110071;

    public static int daccal_target_ma_format = 0x7f110072;

    public static int daccal_warning_banner = 0x7f110073;

    public static int first_fragment_label = 0x7f11007d;

    public static int hint_baud_rate = 0x7f11007f;

    public static int hint_console_at_command = 0x7f110080;

    public static int hint_current_pin = 0x7f110081;

    public static int hint_new_pin = 0x7f110082;

    public static int hint_over_range = 0x7f110083;

    public static int hint_pin = 0x7f110084;

    public static int hint_range_max = 0x7f110085;

    public static int hint_range_min = 0x7f110086;

    public static int hint_sensor_type = 0x7f110087;

    public static int hint_serial_port = 0x7f110088;

    public static int hint_trimcal_measured_placeholder = 0x7f110089;

    public static int hint_trimcal_true_ref_placeholder = 0x7f11008a;

    public static int hint_wire_mode = 0x7f11008b;

    public static int monitor_live_telemetry_title = 0x7f1100f0;

    public static int monitor_log_timestamp_format = 0x7f1100f1;

    public static int nav_drawer_branding_text = 0x7f110136;

    public static int nav_drawer_website = 0x7f110137;

    public static int nav_title_adc_cal = 0x7f11013a;

    public static int nav_title_config = 0x7f11013b;

    public static int nav_title_connection = 0x7f11013c;

    public static int nav_title_console = 0x7f110166;

    public static int nav_title_dac_cal = 0x7f110167;

    public static int nav_title_monitor = 0x7f11013d;

    public static int nav_title_trim_cal = 0x7f110168;

    public static int next = 0x7f11013f;

    public static int previous = 0x7f110146;

    public static int second_fragment_label = 0x7f11014d;

    public static int toast_monitor_export_failed_prefix = 0x7f110159;

    public static int toast_monitor_export_success = 0x7f11015a;

    public static int toast_no_device_selected = 0x7f11015b;

    public static int toast_usb_permission_denied = 0x7f11015c;

    public static int trimcal_educational_banner = 0x7f11015f;

    public static int trimcal_header_action = 0x7f110160;

    public static int trimcal_header_measured = 0x7f110161;

    public static int trimcal_header_point = 0x7f110162;

    public static int trimcal_header_true_ref = 0x7f110163;

    public static int trimcal_point_index_format = 0x7f110164;

    public static int wire_mode_format = 0x7f110165;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_tcconfig = 0x7f120077;

    public static int Theme_tcconfig = 0x7f1202bd;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int device_filter = 0x7f140002;

    private xml() {}
  }
}
