package com.evnovia.app;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_background = 0x7f030004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f050006;
    public static int ic_launcher_monochrome = 0x7f050007;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {}
  }

  public static final class string {
    public static int active_backend = 0x7f0b0000;
    public static int active_model_requires_upgrade = 0x7f0b0001;
    public static int app_name = 0x7f0b0003;
    public static int auto_updates = 0x7f0b0005;
    public static int auto_updates_hint = 0x7f0b0006;
    public static int back_to_chat = 0x7f0b0008;
    public static int backend_auto = 0x7f0b0009;
    public static int backend_auto_hint = 0x7f0b000a;
    public static int backend_cpu = 0x7f0b000b;
    public static int backend_cpu_hint = 0x7f0b000c;
    public static int backend_gpu = 0x7f0b000d;
    public static int backend_gpu_hint = 0x7f0b000e;
    public static int backend_title = 0x7f0b000f;
    public static int cancel = 0x7f0b0017;
    public static int chat_history = 0x7f0b0018;
    public static int chat_history_body = 0x7f0b0019;
    public static int chat_mode = 0x7f0b001a;
    public static int chat_plan_limit = 0x7f0b001b;
    public static int choose_another_model = 0x7f0b001c;
    public static int choose_image = 0x7f0b001d;
    public static int clip_creating = 0x7f0b001e;
    public static int clip_from_image = 0x7f0b001f;
    public static int clip_from_image_body = 0x7f0b0020;
    public static int clip_saved = 0x7f0b0021;
    public static int code_mode = 0x7f0b0024;
    public static int code_mode_body = 0x7f0b0025;
    public static int copy = 0x7f0b0026;
    public static int copying_model = 0x7f0b0027;
    public static int creation_tools = 0x7f0b0028;
    public static int creation_tools_body = 0x7f0b0029;
    public static int creative = 0x7f0b002a;
    public static int creativity = 0x7f0b002b;
    public static int delete = 0x7f0b002f;
    public static int done = 0x7f0b0030;
    public static int download_and_start = 0x7f0b0031;
    public static int download_cancel = 0x7f0b0032;
    public static int download_failed = 0x7f0b0033;
    public static int download_model = 0x7f0b0034;
    public static int download_progress = 0x7f0b0035;
    public static int downloading_model = 0x7f0b0036;
    public static int error_generation = 0x7f0b0038;
    public static int error_load_generic = 0x7f0b0039;
    public static int error_no_space = 0x7f0b003a;
    public static int error_open_file = 0x7f0b003b;
    public static int error_title = 0x7f0b003c;
    public static int error_wrong_format = 0x7f0b003d;
    public static int generating = 0x7f0b0047;
    public static int image_pack_device_compatible = 0x7f0b0048;
    public static int image_pack_device_not_compatible = 0x7f0b0049;
    public static int image_pack_manage = 0x7f0b004a;
    public static int in_one_hour = 0x7f0b004b;
    public static int loading_may_take = 0x7f0b0057;
    public static int loading_model = 0x7f0b0058;
    public static int local_image_pack = 0x7f0b0059;
    public static int local_image_pack_body = 0x7f0b005a;
    public static int manual_model = 0x7f0b0094;
    public static int manual_model_requires_pro = 0x7f0b0095;
    public static int message_hint = 0x7f0b0097;
    public static int model_balanced = 0x7f0b0098;
    public static int model_library = 0x7f0b0099;
    public static int model_light = 0x7f0b009a;
    public static int model_quality = 0x7f0b009b;
    public static int model_ram = 0x7f0b009c;
    public static int model_requires_upgrade = 0x7f0b009d;
    public static int model_settings = 0x7f0b009e;
    public static int more = 0x7f0b009f;
    public static int new_chat = 0x7f0b00a1;
    public static int new_reminder = 0x7f0b00a2;
    public static int no_reminders = 0x7f0b00a3;
    public static int no_reminders_hint = 0x7f0b00a4;
    public static int no_saved_chats = 0x7f0b00a5;
    public static int open_code_mode = 0x7f0b00a7;
    public static int pilot = 0x7f0b00a8;
    public static int plans_and_subscription = 0x7f0b00a9;
    public static int precise = 0x7f0b00aa;
    public static int private_settings_save_failed = 0x7f0b00ab;
    public static int recommended_badge = 0x7f0b00ae;
    public static int reminder_channel_description = 0x7f0b00af;
    public static int reminder_example = 0x7f0b00b0;
    public static int reminder_future_error = 0x7f0b00b1;
    public static int reminder_invalid = 0x7f0b00b2;
    public static int reminder_notification_title = 0x7f0b00b3;
    public static int reminder_passed = 0x7f0b00b4;
    public static int reminder_plan_limit = 0x7f0b00b5;
    public static int reminder_saved = 0x7f0b00b6;
    public static int reminder_what = 0x7f0b00b7;
    public static int reminder_when = 0x7f0b00b8;
    public static int reminders = 0x7f0b00b9;
    public static int reminders_body = 0x7f0b00ba;
    public static int remove = 0x7f0b00bb;
    public static int remove_model = 0x7f0b00bc;
    public static int remove_model_body = 0x7f0b00bd;
    public static int remove_model_title = 0x7f0b00be;
    public static int retry = 0x7f0b00bf;
    public static int save_reminder = 0x7f0b00c0;
    public static int send = 0x7f0b00c2;
    public static int settings_note = 0x7f0b00c3;
    public static int settings_title = 0x7f0b00c4;
    public static int subscription_activated = 0x7f0b00ca;
    public static int subscription_verification_failed = 0x7f0b00cb;
    public static int system_prompt = 0x7f0b00cd;
    public static int system_prompt_default = 0x7f0b00ce;
    public static int this_evening = 0x7f0b00d1;
    public static int tomorrow_morning = 0x7f0b00d2;
    public static int using_cpu_fallback = 0x7f0b00d5;
    public static int verifying_model = 0x7f0b00d6;
    public static int waiting_for_network = 0x7f0b00d7;
    public static int web_connect = 0x7f0b00d8;
    public static int web_connect_body = 0x7f0b00d9;
    public static int web_disconnect = 0x7f0b00da;
    public static int web_pairing_approved = 0x7f0b00db;
    public static int web_pairing_connecting = 0x7f0b00dc;
    public static int web_pairing_invalid = 0x7f0b00dd;
    public static int web_public_address = 0x7f0b00de;
    public static int web_public_step = 0x7f0b00df;
    public static int web_remote_connected = 0x7f0b00e0;
    public static int web_remote_connected_direct = 0x7f0b00e1;
    public static int web_remote_connected_relay = 0x7f0b00e2;
    public static int web_remote_connecting = 0x7f0b00e3;
    public static int web_remote_error = 0x7f0b00e4;
    public static int web_remote_waiting = 0x7f0b00e5;
    public static int web_requires_pro = 0x7f0b00e6;
    public static int web_scan_prompt = 0x7f0b00e7;
    public static int web_scan_qr = 0x7f0b00e8;
    public static int web_start_failed = 0x7f0b00e9;

    private string() {}
  }

  public static final class style {
    public static int Theme_EvnoVia = 0x7f0c000a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0e0000;
    public static int data_extraction_rules = 0x7f0e0001;

    private xml() {}
  }
}
