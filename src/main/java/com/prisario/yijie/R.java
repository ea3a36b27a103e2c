package com.prisario.yijie;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int msp_demo_title=0x7f020001;
        public static final int msp_demo_title_bg=0x7f020002;
        public static final int msp_icon=0x7f020003;
        public static final int mt_icon=0x7f020004;
    }
    public static final class id {
        public static final int check=0x7f050003;
        public static final int fragment=0x7f050004;
        public static final int pay=0x7f050002;
        public static final int product_price=0x7f050001;
        public static final int product_subject=0x7f050000;
    }
    public static final class layout {
        public static final int pay_external=0x7f030000;
        public static final int pay_main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
