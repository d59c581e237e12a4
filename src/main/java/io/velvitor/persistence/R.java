package io.velvitor.persistence;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099767;
        public static final int notification_icon_bg_color = 2131099768;
        public static final int ripple_material_light = 2131099780;
        public static final int secondary_text_default_material_light = 2131099787;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165271;
        public static final int compat_button_inset_vertical_material = 2131165272;
        public static final int compat_button_padding_horizontal_material = 2131165273;
        public static final int compat_button_padding_vertical_material = 2131165274;
        public static final int compat_control_corner_material = 2131165275;
        public static final int notification_action_icon_size = 2131165366;
        public static final int notification_action_text_size = 2131165367;
        public static final int notification_big_circle_margin = 2131165368;
        public static final int notification_content_margin_start = 2131165369;
        public static final int notification_large_icon_height = 2131165370;
        public static final int notification_large_icon_width = 2131165371;
        public static final int notification_main_column_padding_top = 2131165372;
        public static final int notification_media_narrow_margin = 2131165373;
        public static final int notification_right_icon_size = 2131165374;
        public static final int notification_right_side_padding_top = 2131165375;
        public static final int notification_small_icon_background_padding = 2131165376;
        public static final int notification_small_icon_size_as_large = 2131165377;
        public static final int notification_subtext_size = 2131165378;
        public static final int notification_top_pad = 2131165379;
        public static final int notification_top_pad_large_text = 2131165380;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131230917;
        public static final int notification_bg = 2131230918;
        public static final int notification_bg_low = 2131230919;
        public static final int notification_bg_low_normal = 2131230920;
        public static final int notification_bg_low_pressed = 2131230921;
        public static final int notification_bg_normal = 2131230922;
        public static final int notification_bg_normal_pressed = 2131230923;
        public static final int notification_icon_background = 2131230924;
        public static final int notification_template_icon_bg = 2131230925;
        public static final int notification_template_icon_low_bg = 2131230926;
        public static final int notification_tile_bg = 2131230927;
        public static final int notify_panel_notification_icon_bg = 2131230928;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131361832;
        public static final int action_divider = 2131361835;
        public static final int action_image = 2131361837;
        public static final int action_text = 2131361849;
        public static final int actions = 2131361850;
        public static final int async = 2131361881;
        public static final int blocking = 2131361889;
        public static final int chronometer = 2131361938;
        public static final int forever = 2131362019;
        public static final int icon = 2131362042;
        public static final int icon_group = 2131362044;
        public static final int info = 2131362058;
        public static final int italic = 2131362060;
        public static final int line1 = 2131362075;
        public static final int line3 = 2131362076;
        public static final int normal = 2131362122;
        public static final int notification_background = 2131362123;
        public static final int notification_main_column = 2131362124;
        public static final int notification_main_column_container = 2131362125;
        public static final int right_icon = 2131362190;
        public static final int right_side = 2131362191;
        public static final int text = 2131362281;
        public static final int text2 = 2131362282;
        public static final int time = 2131362322;
        public static final int title = 2131362323;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427338;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131492994;
        public static final int notification_action_tombstone = 2131492995;
        public static final int notification_template_custom_big = 2131493002;
        public static final int notification_template_icon_group = 2131493003;
        public static final int notification_template_part_chronometer = 2131493007;
        public static final int notification_template_part_time = 2131493008;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131820965;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886433;
        public static final int TextAppearance_Compat_Notification_Info = 2131886434;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886436;
        public static final int TextAppearance_Compat_Notification_Time = 2131886439;
        public static final int TextAppearance_Compat_Notification_Title = 2131886441;
        public static final int Widget_Compat_NotificationActionContainer = 2131886569;
        public static final int Widget_Compat_NotificationActionText = 2131886570;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130968838, 2130968839, 2130968840, 2130968841, 2130968842, 2130968843};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130968836, 2130968844, 2130968845};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        private styleable() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {
        }
    }

    public static final class attr {
        public static final int font = 2130968836;
        public static final int fontProviderAuthority = 2130968838;
        public static final int fontProviderCerts = 2130968839;
        public static final int fontProviderFetchStrategy = 2130968840;
        public static final int fontProviderFetchTimeout = 2130968841;
        public static final int fontProviderPackage = 2130968842;
        public static final int fontProviderQuery = 2130968843;
        public static final int fontStyle = 2130968844;
        public static final int fontWeight = 2130968845;

        private attr() {
        }
    }
}
