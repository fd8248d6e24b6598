package com.parse;

public final class R {
  public static final class attr {
    public static final int font = 2130903233;
    public static final int fontProviderAuthority = 2130903235;
    public static final int fontProviderCerts = 2130903236;
    public static final int fontProviderFetchStrategy = 2130903237;
    public static final int fontProviderFetchTimeout = 2130903238;
    public static final int fontProviderPackage = 2130903239;
    public static final int fontProviderQuery = 2130903240;
    public static final int fontStyle = 2130903241;
    public static final int fontWeight = 2130903242;
  }
  public static final class bool {
    public static final int abc_action_bar_embed_tabs = 2130968576;
  }
  public static final class color {
    public static final int notification_action_color_filter = 2131034330;
    public static final int notification_icon_bg_color = 2131034331;
    public static final int ripple_material_light = 2131034345;
    public static final int secondary_text_default_material_light = 2131034348;
  }
  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131099797;
    public static final int compat_button_inset_vertical_material = 2131099798;
    public static final int compat_button_padding_horizontal_material = 2131099799;
    public static final int compat_button_padding_vertical_material = 2131099800;
    public static final int compat_control_corner_material = 2131099801;
    public static final int notification_action_icon_size = 2131099906;
    public static final int notification_action_text_size = 2131099907;
    public static final int notification_big_circle_margin = 2131099908;
    public static final int notification_content_margin_start = 2131099909;
    public static final int notification_large_icon_height = 2131099910;
    public static final int notification_large_icon_width = 2131099911;
    public static final int notification_main_column_padding_top = 2131099912;
    public static final int notification_media_narrow_margin = 2131099913;
    public static final int notification_right_icon_size = 2131099914;
    public static final int notification_right_side_padding_top = 2131099915;
    public static final int notification_small_icon_background_padding = 2131099916;
    public static final int notification_small_icon_size_as_large = 2131099917;
    public static final int notification_subtext_size = 2131099918;
    public static final int notification_top_pad = 2131099919;
    public static final int notification_top_pad_large_text = 2131099920;
  }
  public static final class drawable {
    public static final int notification_action_background = 2131165785;
    public static final int notification_bg = 2131165786;
    public static final int notification_bg_low = 2131165787;
    public static final int notification_bg_low_normal = 2131165788;
    public static final int notification_bg_low_pressed = 2131165789;
    public static final int notification_bg_normal = 2131165790;
    public static final int notification_bg_normal_pressed = 2131165791;
    public static final int notification_icon_background = 2131165792;
    public static final int notification_template_icon_bg = 2131165793;
    public static final int notification_template_icon_low_bg = 2131165794;
    public static final int notification_tile_bg = 2131165795;
    public static final int notify_panel_notification_icon_bg = 2131165796;
  }
  public static final class id {
    public static final int action_container = 2131230758;
    public static final int action_divider = 2131230760;
    public static final int action_image = 2131230764;
    public static final int action_text = 2131230771;
    public static final int actions = 2131230774;
    public static final int async = 2131230788;
    public static final int blocking = 2131230793;
    public static final int chronometer = 2131230962;
    public static final int forever = 2131231107;
    public static final int icon = 2131231119;
    public static final int icon_group = 2131231120;
    public static final int info = 2131231397;
    public static final int italic = 2131231399;
    public static final int line1 = 2131231409;
    public static final int line3 = 2131231410;
    public static final int normal = 2131231533;
    public static final int notification_background = 2131231534;
    public static final int notification_main_column = 2131231535;
    public static final int notification_main_column_container = 2131231536;
    public static final int right_icon = 2131231683;
    public static final int right_side = 2131231684;
    public static final int tag_transition_group = 2131231752;
    public static final int text = 2131231754;
    public static final int text2 = 2131231755;
    public static final int time = 2131232051;
    public static final int title = 2131232052;
  }
  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131296267;
  }
  public static final class layout {
    public static final int notification_action = 2131361968;
    public static final int notification_action_tombstone = 2131361969;
    public static final int notification_template_custom_big = 2131361976;
    public static final int notification_template_icon_group = 2131361977;
    public static final int notification_template_part_chronometer = 2131361981;
    public static final int notification_template_part_time = 2131361982;
  }
  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131559172;
  }
  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131624269;
    public static final int TextAppearance_Compat_Notification_Info = 2131624270;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131624272;
    public static final int TextAppearance_Compat_Notification_Time = 2131624275;
    public static final int TextAppearance_Compat_Notification_Title = 2131624277;
    public static final int Widget_Compat_NotificationActionContainer = 2131624396;
    public static final int Widget_Compat_NotificationActionText = 2131624397;
  }
  public static final class styleable {
    public static final int[] FontFamily = { 2130903235, 2130903236, 2130903237, 2130903238, 2130903239, 2130903240 };
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130903233, 2130903241, 2130903242 };
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_font = 3;
    public static final int FontFamilyFont_fontStyle = 4;
    public static final int FontFamilyFont_fontWeight = 5;
  }
}
