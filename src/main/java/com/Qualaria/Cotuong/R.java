package com.Qualaria.Cotuong;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int close=0x7f020001;
        public static final int facebook_icon=0x7f020002;
        public static final int ibexit=0x7f020003;
        public static final int ic_action_search=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int push_toast=0x7f020006;
        public static final int webview_bar=0x7f020007;
        public static final int z_game_logo=0x7f020008;
    }
    public static final class id {
        public static final int iv_icon=0x7f070000;
        public static final int menu_settings=0x7f070002;
        public static final int tv_name=0x7f070001;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int crop_selector=0x7f030001;
    }
    public static final class menu {
        public static final int activity_main=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int menu_settings=0x7f040002;
        public static final int title_activity_main=0x7f040003;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
