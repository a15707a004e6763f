package com.hx.scorefix;

public final class R {
    private R() {}

    public static final class color {
        public static int hx_brand_red = 2131034165;

        public static int ic_launcher_background = 2131034166;

        public static int ucrop_color_active_aspect_ratio = 2131034203;
        public static int ucrop_color_active_controls_color = 2131034204;
        public static int ucrop_color_widget_rotate_mid_line = 2131034225;
        public static int ucrop_color_widget_text = 2131034226;

        private color() {}
    }

    public static final class drawable {
        public static int hx_pick_grid = 2131165271;
        public static int hx_pick_single = 2131165272;

        public static int hx_ucrop_btn_done = 2131165273;
        public static int hx_ucrop_btn_reset = 2131165274;

        private drawable() {}
    }

    public static final class id {
        public static int controls_shadow = 2131230793;
        public static int controls_wrapper = 2131230794;

        public static int hx_bottom_bar = 2131230814;
        public static int hx_btn_done = 2131230815;
        public static int hx_btn_reset = 2131230816;

        public static int image_view_logo = 2131230822;
        public static int image_view_state_aspect_ratio = 2131230823;
        public static int image_view_state_rotate = 2131230824;
        public static int image_view_state_scale = 2131230825;

        public static int layout_aspect_ratio = 2131230828;
        public static int layout_rotate_wheel = 2131230829;
        public static int layout_scale_wheel = 2131230830;

        public static int menu_crop = 2131230835;
        public static int menu_loader = 2131230836;

        public static int state_aspect_ratio = 2131230884;
        public static int state_rotate = 2131230885;
        public static int state_scale = 2131230886;

        public static int text_view_crop = 2131230907;
        public static int text_view_rotate = 2131230908;
        public static int text_view_scale = 2131230909;

        public static int toolbar = 2131230914;
        public static int toolbar_title = 2131230915;

        public static int ucrop = 2131230923;
        public static int ucrop_frame = 2131230924;
        public static int ucrop_photobox = 2131230925;

        public static int wrapper_controls = 2131230938;
        public static int wrapper_states = 2131230941;

        private id() {}
    }

    public static final class layout {
        public static int ucrop_activity_photobox = 2131427369;
        public static int ucrop_controls = 2131427371;

        private layout() {}
    }

    public static final class menu {
        public static int ucrop_menu_activity = 2131492864;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class string {
        public static int hx_done = 2131623974;

        public static int hx_reset = 2131623975;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {}
    }
}
