package com.sm.sdk.inapp;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f08002a;
        public static final int activity_vertical_margin=0x7f08002b;
    }
    public static final class drawable {
        public static final int choiluon_bg_white=0x7f020037;
        public static final int choiluon_close=0x7f020038;
        public static final int choiluon_fanpage=0x7f020039;
        public static final int choiluon_giftcode=0x7f02003a;
        public static final int choiluon_lucky=0x7f02003b;
        public static final int choiluon_minigame=0x7f02003c;
        public static final int choiluon_moregame=0x7f02003d;
        public static final int choiluon_share=0x7f02003e;
        public static final int play_icon=0x7f02007c;
    }
    public static final class id {
        public static final int action_settings=0x7f090080;
        public static final int choiluon_close=0x7f09006b;
        public static final int choiluon_fanpage=0x7f090076;
        public static final int choiluon_gift=0x7f090077;
        public static final int choiluon_lucky=0x7f090078;
        public static final int choiluon_minigame=0x7f090074;
        public static final int choiluon_moregames=0x7f090075;
        public static final int choiluon_share=0x7f090073;
        public static final int com_choiluon_close=0x7f09007e;
        public static final int com_choiluon_content=0x7f09007b;
        public static final int com_choiluon_game=0x7f09007d;
        public static final int com_choiluon_headimage=0x7f09007c;
        public static final int com_choiluon_image_notification=0x7f090079;
        public static final int com_choiluon_loading=0x7f09006a;
        public static final int com_choiluon_title=0x7f09007a;
        public static final int com_choiluon_webview=0x7f090069;
    }
    public static final class layout {
        public static final int activity_sm_webview=0x7f030017;
        public static final int com_sm_dialog=0x7f03001b;
        public static final int com_sm_notification=0x7f03001c;
        public static final int com_sm_sdk_floating=0x7f03001d;
    }
    public static final class menu {
        public static final int menu_choi_luon_webview=0x7f0d0000;
    }
    public static final class string {
        public static final int action_settings=0x7f0b0011;
        public static final int app_id_appboost=0x7f0b0013;
        public static final int choiluon_fanpage=0x7f0b0017;
        public static final int choiluon_gift=0x7f0b0018;
        public static final int choiluon_lucky=0x7f0b0019;
        public static final int choiluon_minigame=0x7f0b001a;
        public static final int choiluon_moregame=0x7f0b001b;
        public static final int choiluon_share=0x7f0b001c;
        public static final int ga_trackingId=0x7f0b0052;
        public static final int hello_world=0x7f0b0053;
        public static final int title_activity_choi_luon_webview=0x7f0b0059;
        public static final int username_appboost=0x7f0b005a;
    }
    public static final class style {
        public static final int ChoiLuon_Theme_Dialog=0x7f0c0069;
        public static final int ChoiLuon_ThemeTranslution=0x7f0c006a;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f060006;
        public static final int ga_reportUncaughtExceptions=0x7f060007;
    }
    public static final class color {
        public static final int choiluon_black=0x7f070013;
        public static final int choiluon_white=0x7f070014;
    }
}
