package com.uc.h5.tianjie;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int check_version=0x7f060000;
        public static final int current_action=0x7f060001;
        public static final int errorTextView=0x7f060002;
        public static final int fullscreen_loading_indicator=0x7f060003;
        public static final int main_info=0x7f060004;
        public static final int update_progress=0x7f060005;
    }
    public static final class layout {
        public static final int check_version=0x7f030000;
        public static final int error=0x7f030001;
        public static final int fullscreen_loading_indicator=0x7f030002;
        public static final int main=0x7f030003;
        public static final int progressbar=0x7f030004;
    }
    public static final class string {
        public static final int apkVersion=0x7f040009;
        public static final int app_name=0x7f040001;
        public static final int check=0x7f040008;
        public static final int down_failed=0x7f04000b;
        public static final int hello=0x7f040000;
        public static final int init_failed=0x7f04000f;
        public static final int loading=0x7f040007;
        public static final int message=0x7f040006;
        public static final int next_remind=0x7f04000d;
        public static final int no=0x7f040005;
        public static final int no_sdcard_message=0x7f040003;
        public static final int title=0x7f040002;
        public static final int update_force_msg=0x7f04000c;
        public static final int update_now=0x7f04000a;
        public static final int updating=0x7f04000e;
        public static final int yes=0x7f040004;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
