package com.sina.util.dnscache;

public final class R {
    public static final class string {
        public static final int action_clear = 0x7f0c001d;
        public static final int action_printf_domain = 0x7f0c001e;
        public static final int action_printf_ip = 0x7f0c001f;
        public static final int action_settings = 0x7f0c0020;
        public static final int hello_world = 0x7f0c003b;
        public static final int host_app_name = 0x7f0c003c;
    }

    public static final class menu {
        public static final int menu_main = 0x7f0a0000;
    }

    public static final class layout {
        public static final int activity_main = 0x7f09001c;
    }

    public static final class id {
        public static final int action_clear = 0x7f07000e;
        public static final int action_printf_domain = 0x7f070018;
        public static final int action_printf_ip = 0x7f070019;
        public static final int action_settings = 0x7f07001a;
        public static final int button = 0x7f070029;
        public static final int editText = 0x7f070049;
        public static final int textView = 0x7f0700ca;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f06005f;
    }
}
