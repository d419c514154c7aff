package com.valretro.btc026_woowi;

/** Automatically generated file. DO NOT MODIFY
 * 
 */
public final class R {
        public static final class attr {
    }
        public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
        public static final class drawable {
        public static final int background=0x7f020000;
        public static final int batred=0x7f020001;
        public static final int battdrawable=0x7f020002;
        public static final int battdrawablered=0x7f020003;
        public static final int battery=0x7f020004;
        public static final int batwhite=0x7f020005;
        public static final int bt1=0x7f020006;
        public static final int bt12=0x7f020007;
        public static final int bt2=0x7f020008;
        public static final int bt22=0x7f020009;
        public static final int btconnect=0x7f02000a;
        public static final int btdisconnect=0x7f02000b;
        public static final int btnselecter_1=0x7f02000c;
        public static final int btnselecter_2=0x7f02000d;
        public static final int button_select2=0x7f02000e;
        public static final int button_selector=0x7f02000f;
        public static final int ic_launcher=0x7f020010;
        public static final int kedu_bj=0x7f020011;
        public static final int kedu_bj2x=0x7f020012;
        public static final int yuan_bj=0x7f020013;
        public static final int yuan_bj2x=0x7f020014;
    }
        public static final class id {
        public static final int Framex=0x7f080006;
        public static final int action_settings=0x7f08001f;
        public static final int btnDec=0x7f08000c;
        public static final int btnInc=0x7f08000e;
        public static final int btnScan=0x7f08000d;
        public static final int btnStore1=0x7f080012;
        public static final int btnStore2=0x7f080015;
        public static final int btnStore3=0x7f080018;
        public static final int btnStore4=0x7f08001b;
        public static final int imageView1=0x7f080002;
        public static final int imageView2=0x7f080003;
        public static final int imgBt=0x7f080009;
        public static final int imgbat=0x7f080007;
        public static final int imgbat1=0x7f080008;
        public static final int linear1=0x7f080001;
        public static final int linear2=0x7f08000a;
        public static final int linear2a=0x7f08000b;
        public static final int linear2b=0x7f08000f;
        public static final int linear2b_1=0x7f080010;
        public static final int linear2b_2=0x7f080013;
        public static final int linear2b_3=0x7f080016;
        public static final int linear2b_4=0x7f080019;
        public static final int linear2c=0x7f08001c;
        public static final int linearMain=0x7f080000;
        public static final int textFrequency=0x7f080004;
        public static final int textView1=0x7f08001d;
        public static final int textView2=0x7f08001e;
        public static final int textView3=0x7f080011;
        public static final int textView4=0x7f080014;
        public static final int textView5=0x7f080017;
        public static final int textView6=0x7f08001a;
        public static final int textViewBatt=0x7f080005;
    }
        public static final class layout {
        public static final int activity_main=0x7f030000;
    }
        public static final class menu {
        public static final int main=0x7f070000;
    }
        public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int btn_dec=0x7f050003;
        public static final int btn_inc=0x7f050004;
        public static final int btn_pre1=0x7f050006;
        public static final int btn_pre2=0x7f050007;
        public static final int btn_pre3=0x7f050008;
        public static final int btn_pre4=0x7f050009;
        public static final int btn_scan=0x7f050005;
        public static final int hello_world=0x7f050002;
        public static final int str_info=0x7f05000e;
        public static final int str_pre1=0x7f05000a;
        public static final int str_pre2=0x7f05000b;
        public static final int str_pre3=0x7f05000c;
        public static final int str_pre4=0x7f05000d;
        public static final int str_version=0x7f05000f;
    }
        public static final class style {
        public static final int AppBaseTheme=0x7f060003;
                public static final int AppTheme=0x7f060004;
        public static final int buttonTextStyle=0x7f060001;
        public static final int buttonTextStylex=0x7f060002;
        public static final int myTheme=0x7f060000;
    }
}
