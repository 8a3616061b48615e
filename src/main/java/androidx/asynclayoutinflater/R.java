package androidx.asynclayoutinflater;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int alpha = 2130968632;
        public static int font = 2130969185;
        public static int fontProviderAuthority = 2130969187;
        public static int fontProviderCerts = 2130969188;
        public static int fontProviderFetchStrategy = 2130969190;
        public static int fontProviderFetchTimeout = 2130969191;
        public static int fontProviderPackage = 2130969192;
        public static int fontProviderQuery = 2130969193;
        public static int fontStyle = 2130969195;
        public static int fontVariationSettings = 2130969196;
        public static int fontWeight = 2130969197;
        public static int ttcIndex = 2130970253;
    }

    public static final class color {
        private color() {}

        public static int notification_action_color_filter = 2131100652;
        public static int notification_icon_bg_color = 2131100653;
        public static int ripple_material_light = 2131100664;
        public static int secondary_text_default_material_light = 2131100666;
    }

    public static final class dimen {
        private dimen() {}

        public static int compat_button_inset_horizontal_material = 2131165274;
        public static int compat_button_inset_vertical_material = 2131165275;
        public static int compat_button_padding_horizontal_material = 2131165276;
        public static int compat_button_padding_vertical_material = 2131165277;
        public static int compat_control_corner_material = 2131165278;
        public static int compat_notification_large_icon_max_height = 2131165279;
        public static int compat_notification_large_icon_max_width = 2131165280;
        public static int notification_action_icon_size = 2131166311;
        public static int notification_action_text_size = 2131166312;
        public static int notification_big_circle_margin = 2131166313;
        public static int notification_content_margin_start = 2131166314;
        public static int notification_large_icon_height = 2131166315;
        public static int notification_large_icon_width = 2131166316;
        public static int notification_main_column_padding_top = 2131166317;
        public static int notification_media_narrow_margin = 2131166318;
        public static int notification_right_icon_size = 2131166319;
        public static int notification_right_side_padding_top = 2131166320;
        public static int notification_small_icon_background_padding = 2131166321;
        public static int notification_small_icon_size_as_large = 2131166322;
        public static int notification_subtext_size = 2131166323;
        public static int notification_top_pad = 2131166324;
        public static int notification_top_pad_large_text = 2131166325;
    }

    public static final class drawable {
        private drawable() {}

        public static int notification_action_background = 2131231332;
        public static int notification_bg = 2131231333;
        public static int notification_bg_low = 2131231334;
        public static int notification_bg_low_normal = 2131231335;
        public static int notification_bg_low_pressed = 2131231336;
        public static int notification_bg_normal = 2131231337;
        public static int notification_bg_normal_pressed = 2131231338;
        public static int notification_icon_background = 2131231339;
        public static int notification_template_icon_bg = 2131231341;
        public static int notification_template_icon_low_bg = 2131231342;
        public static int notification_tile_bg = 2131231343;
        public static int notify_panel_notification_icon_bg = 2131231344;
    }

    public static final class id {
        private id() {}

        public static int action_container = 2131361865;
        public static int action_divider = 2131361867;
        public static int action_image = 2131361868;
        public static int action_text = 2131361874;
        public static int actions = 2131361875;
        public static int async = 2131361899;
        public static int blocking = 2131361920;
        public static int chronometer = 2131361965;
        public static int forever = 2131362133;
        public static int icon = 2131362165;
        public static int icon_group = 2131362166;
        public static int info = 2131362183;
        public static int italic = 2131362229;
        public static int line1 = 2131362248;
        public static int line3 = 2131362249;
        public static int normal = 2131362356;
        public static int notification_background = 2131362362;
        public static int notification_main_column = 2131362363;
        public static int notification_main_column_container = 2131362364;
        public static int right_icon = 2131362443;
        public static int right_side = 2131362444;
        public static int tag_transition_group = 2131362562;
        public static int tag_unhandled_key_event_manager = 2131362563;
        public static int tag_unhandled_key_listeners = 2131362564;
        public static int text = 2131362566;
        public static int text2 = 2131362567;
        public static int time = 2131362587;
        public static int title = 2131362588;
    }

    public static final class integer {
        private integer() {}

        public static int status_bar_notification_info_maxnum = 2131427412;
    }

    public static final class layout {
        private layout() {}

        public static int notification_action = 2131558570;
        public static int notification_action_tombstone = 2131558571;
        public static int notification_template_custom_big = 2131558578;
        public static int notification_template_icon_group = 2131558579;
        public static int notification_template_part_chronometer = 2131558583;
        public static int notification_template_part_time = 2131558584;
    }

    public static final class string {
        private string() {}

        public static int status_bar_notification_info_overflow = 2131952579;
    }

    public static final class style {
        private style() {}

        public static int TextAppearance_Compat_Notification = 2132017771;
        public static int TextAppearance_Compat_Notification_Info = 2132017772;
        public static int TextAppearance_Compat_Notification_Line2 = 2132017774;
        public static int TextAppearance_Compat_Notification_Time = 2132017777;
        public static int TextAppearance_Compat_Notification_Title = 2132017779;
        public static int Widget_Compat_NotificationActionContainer = 2132018254;
        public static int Widget_Compat_NotificationActionText = 2132018255;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130968632, 2130969329 };
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = { 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194 };
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969185, 2130969195, 2130969196, 2130969197, 2130970253 };
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int[] GradientColorItem = { 16843173, 16844052 };
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
    }
}
