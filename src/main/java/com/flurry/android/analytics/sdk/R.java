package com.flurry.android.analytics.sdk;

public final class R {
    public static final class attr {
        public static final int alpha = 2130772128;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131427328;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131492864;
        public static final int notification_icon_bg_color = 2131492914;
        public static final int notification_material_background_media_default_color = 2131492915;
        public static final int primary_text_default_material_dark = 2131492920;
        public static final int ripple_material_light = 2131492933;
        public static final int secondary_text_default_material_dark = 2131492934;
        public static final int secondary_text_default_material_light = 2131492935;
    }

    public static final class dimen {
        public static final int notification_action_icon_size = 2131296346;
        public static final int notification_action_text_size = 2131296347;
        public static final int notification_big_circle_margin = 2131296348;
        public static final int notification_content_margin_start = 2131296274;
        public static final int notification_large_icon_height = 2131296349;
        public static final int notification_large_icon_width = 2131296350;
        public static final int notification_main_column_padding_top = 2131296275;
        public static final int notification_media_narrow_margin = 2131296276;
        public static final int notification_right_icon_size = 2131296351;
        public static final int notification_right_side_padding_top = 2131296272;
        public static final int notification_small_icon_background_padding = 2131296352;
        public static final int notification_small_icon_size_as_large = 2131296353;
        public static final int notification_subtext_size = 2131296354;
        public static final int notification_top_pad = 2131296355;
        public static final int notification_top_pad_large_text = 2131296356;
    }

    public static final class drawable {
        public static final int notification_action_background = 2130837637;
        public static final int notification_bg = 2130837638;
        public static final int notification_bg_low = 2130837639;
        public static final int notification_bg_low_normal = 2130837640;
        public static final int notification_bg_low_pressed = 2130837641;
        public static final int notification_bg_normal = 2130837642;
        public static final int notification_bg_normal_pressed = 2130837643;
        public static final int notification_icon_background = 2130837644;
        public static final int notification_template_icon_bg = 2130837672;
        public static final int notification_template_icon_low_bg = 2130837673;
        public static final int notification_tile_bg = 2130837645;
        public static final int notify_panel_notification_icon_bg = 2130837646;
    }

    public static final class id {
        public static final int action0 = 2131558555;
        public static final int action_container = 2131558552;
        public static final int action_divider = 2131558559;
        public static final int action_image = 2131558553;
        public static final int action_text = 2131558554;
        public static final int actions = 2131558568;
        public static final int bottom = 2131558435;
        public static final int cancel_action = 2131558556;
        public static final int chronometer = 2131558564;
        public static final int end = 2131558428;
        public static final int end_padder = 2131558574;
        public static final int icon = 2131558445;
        public static final int icon_group = 2131558569;
        public static final int info = 2131558565;
        public static final int line1 = 2131558570;
        public static final int line3 = 2131558572;
        public static final int media_actions = 2131558558;
        public static final int none = 2131558415;
        public static final int normal = 2131558411;
        public static final int notification_background = 2131558566;
        public static final int notification_main_column = 2131558561;
        public static final int notification_main_column_container = 2131558560;
        public static final int right_icon = 2131558567;
        public static final int right_side = 2131558562;
        public static final int status_bar_latest_event_content = 2131558557;
        public static final int text = 2131558573;
        public static final int text2 = 2131558571;
        public static final int time = 2131558563;
        public static final int title = 2131558446;
        public static final int top = 2131558436;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131623938;
        public static final int status_bar_notification_info_maxnum = 2131623939;
    }

    public static final class layout {
        public static final int notification_action = 2130968616;
        public static final int notification_action_tombstone = 2130968617;
        public static final int notification_media_action = 2130968618;
        public static final int notification_media_cancel_action = 2130968619;
        public static final int notification_template_big_media = 2130968620;
        public static final int notification_template_big_media_custom = 2130968621;
        public static final int notification_template_big_media_narrow = 2130968622;
        public static final int notification_template_big_media_narrow_custom = 2130968623;
        public static final int notification_template_custom_big = 2130968624;
        public static final int notification_template_icon_group = 2130968625;
        public static final int notification_template_lines_media = 2130968626;
        public static final int notification_template_media = 2130968627;
        public static final int notification_template_media_custom = 2130968628;
        public static final int notification_template_part_chronometer = 2130968629;
        public static final int notification_template_part_time = 2130968630;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131165204;
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = { 16843173, 16843551, 2130772128 };
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
    }
}
