package de.prinomex.lib.colorpicker;

public final class ResourceIds {

    public static final class StyleIds {
        public static final int LibTheme_Dialog;
        public static final int TextAppearance_Compat_Notification = 2131492867;
        public static final int TextAppearance_Compat_Notification_Info = 2131492868;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131492870;
        public static final int TextAppearance_Compat_Notification_Time = 2131492873;
        public static final int TextAppearance_Compat_Notification_Title = 2131492875;
        public static final int Widget_Compat_NotificationActionContainer = 2131492878;
        public static final int Widget_Compat_NotificationActionText = 2131492879;

        static {
            LibTheme_Dialog = 2131492866;
        }
    }

    public static final class StringIds {
        public static final int camera_not_found;
        public static final int copied;
        public static final int extract_from_photo = 2131427368;
        public static final int press_color_to_apply;
        public static final int status_bar_notification_info_overflow = 2131427396;

        static {
            camera_not_found = 2131427344;
            copied = 2131427363;
            press_color_to_apply = 2131427385;
        }
    }

    public static final class LayoutIds {
        public static final int dialog_color_picker;
        public static final int extract;
        public static final int notification_action = 2131230726;
        public static final int notification_action_tombstone = 2131230727;
        public static final int notification_template_custom_big = 2131230734;
        public static final int notification_template_icon_group = 2131230735;
        public static final int notification_template_part_chronometer = 2131230739;
        public static final int notification_template_part_time = 2131230740;

        static {
            dialog_color_picker = 2131230721;
            extract = 2131230722;
        }
    }

    public static final class ViewIds {
        public static final int action_container = 2131099652;
        public static final int action_divider = 2131099653;
        public static final int action_image = 2131099654;
        public static final int action_text = 2131099655;
        public static final int actions = 2131099657;
        public static final int async = 2131099669;
        public static final int blocking = 2131099672;
        public static final int chronometer = 2131099675;
        public static final int color_picker_view;
        public static final int copy;
        public static final int forever = 2131099688;
        public static final int fromphoto;
        public static final int grid;
        public static final int hex_val;
        public static final int icon = 2131099693;
        public static final int icon_group = 2131099694;
        public static final int info = 2131099696;
        public static final int italic = 2131099697;
        public static final int item_touch_helper_previous_elevation = 2131099698;
        public static final int line1 = 2131099703;
        public static final int line3 = 2131099704;
        public static final int new_color_panel;
        public static final int normal = 2131099715;
        public static final int notification_background = 2131099716;
        public static final int notification_main_column = 2131099717;
        public static final int notification_main_column_container = 2131099718;
        public static final int old_color_panel;
        public static final int paste;
        public static final int right_icon = 2131099726;
        public static final int right_side = 2131099727;
        public static final int text = 2131099740;
        public static final int text2 = 2131099742;
        public static final int text_hex_wrapper = 2131099747;
        public static final int time = 2131099748;
        public static final int title = 2131099751;

        static {
            color_picker_view = 2131099678;
            copy = 2131099680;
            fromphoto = 2131099689;
            grid = 2131099690;
            hex_val = 2131099692;
            new_color_panel = 2131099712;
            old_color_panel = 2131099721;
            paste = 2131099723;
        }
    }
}
