package com.mitavan;

public final class R {
    private R() {}

    public static final class animator {
        public static final int azt_info=2130837504;

        private animator() {}
    }
    public static final class drawable {
        public static final int azt_btn_down=2131230811;
        public static final int azt_btn_down_h=2131230812;
        public static final int azt_btn_down_n=2131230813;
        public static final int azt_btn_left=2131230814;
        public static final int azt_btn_left_h=2131230815;
        public static final int azt_btn_left_n=2131230816;
        public static final int azt_btn_right=2131230817;
        public static final int azt_btn_right_h=2131230818;
        public static final int azt_btn_right_n=2131230819;
        public static final int azt_btn_top=2131230820;
        public static final int azt_btn_top_h=2131230821;
        public static final int azt_btn_top_n=2131230822;
        public static final int azt_busy=2131230823;
        public static final int azt_dl_btn_add=2131230824;
        public static final int azt_dl_btn_cancel=2131230825;
        public static final int azt_dl_btn_del=2131230826;
        public static final int azt_dl_btn_ok=2131230827;
        public static final int azt_dl_finger=2131230828;
        public static final int azt_dl_ok=2131230829;
        public static final int azt_dl_shot=2131230830;
        public static final int azt_dl_sign=2131230831;
        public static final int azt_green_bk=2131230832;
        public static final int azt_green_nomal=2131230833;
        public static final int azt_green_nomal_push=2131230834;
        public static final int azt_loading_1=2131230835;
        public static final int azt_loading_2=2131230836;
        public static final int azt_max=2131230837;
        public static final int azt_min=2131230838;
        public static final int azt_pdflistback=2131230839;
        public static final int azt_qzb=2131230840;
        public static final int azt_return_sele=2131230841;
        public static final int azt_sign_bg=2131230842;
        public static final int azt_sign_bg2=2131230843;
        public static final int azt_signback=2131230844;
        public static final int azt_textentry=2131230845;
        public static final int azt_yellow=2131230846;
        public static final int azt_yellow_back=2131230847;
        public static final int azt_yellow_push=2131230848;
        public static final int back=2131230876;
        public static final int back_sample=2131230877;
        public static final int front=2131230916;
        public static final int front_sample=2131230917;
        public static final int ic_launcher=2131230940;
        public static final int in_hand=2131230968;
        public static final int in_hand_sample=2131230969;
        public static final int logo189=2131231026;

        private drawable() {}
    }
    public static final class id {
        public static final int attion=2131296303;
        public static final int back=2131296306;
        public static final int bt1=2131296313;
        public static final int bt2=2131296314;
        public static final int btn_sure=2131296325;
        public static final int confirm_buttons=2131296350;
        public static final int del=2131296360;
        public static final int docview=2131296373;
        public static final int et=2131296382;
        public static final int finger=2131296389;
        public static final int fjBtn=2131296391;
        public static final int img=2131296408;
        public static final int item_iv=2131296417;
        public static final int iv_back=2131296418;
        public static final int iv_front=2131296419;
        public static final int iv_in_hand=2131296420;
        public static final int list=2131296437;
        public static final int mBottom=2131296456;
        public static final int mButtons=2131296457;
        public static final int mCheck=2131296458;
        public static final int mLastTime=2131296459;
        public static final int mListMenu=2131296460;
        public static final int mLoading=2131296461;
        public static final int mLoadingTxt=2131296462;
        public static final int mLodingtext=2131296463;
        public static final int mMax=2131296464;
        public static final int mMid=2131296465;
        public static final int mMin=2131296466;
        public static final int mNomal=2131296467;
        public static final int mTitle=2131296468;
        public static final int m_TextFinger=2131296469;
        public static final int m_TextShot=2131296470;
        public static final int m_TextSign=2131296471;
        public static final int m_TextUpload=2131296472;
        public static final int mbt22=2131296476;
        public static final int page=2131296496;
        public static final int pdftip=2131296502;
        public static final int pro=2131296509;
        public static final int sep=2131296568;
        public static final int shot=2131296570;
        public static final int sign=2131296574;
        public static final int sign_view=2131296575;
        public static final int title=2131296608;
        public static final int top=2131296614;
        public static final int upload=2131296625;
        public static final int upload2=2131296626;
        public static final int uploadview=2131296627;
        public static final int webview=2131296639;
        public static final int btn=2131296640;

        private id() {}
    }
    public static final class layout {
        public static final int activity_pboss_takepicture=2131427369;
        public static final int azt_buttons_dl=2131427380;
        public static final int azt_item_listview_dl=2131427381;
        public static final int azt_loading=2131427382;
        public static final int azt_outline_entry=2131427383;
        public static final int azt_pdf_buttom=2131427384;
        public static final int azt_pdf_dl=2131427385;
        public static final int azt_pdf_sure=2131427386;
        public static final int azt_pdfitem=2131427387;
        public static final int azt_pdflist=2131427388;
        public static final int azt_popsign=2131427389;
        public static final int azt_print_dialog=2131427390;
        public static final int azt_printlist=2131427391;
        public static final int azt_sign_item=2131427392;
        public static final int azt_signview=2131427393;
        public static final int azt_signviewactivity=2131427394;
        public static final int azt_take_pic_pre_dl=2131427395;
        public static final int azt_textentry=2131427396;
        public static final int azt_top_title_dl=2131427397;
        public static final int main=2131427432;
        public static final int testazt=2131427458;

        private layout() {}
    }
    public static final class string {
        public static final int app_name=2131624013;

        private string() {}
    }
    public static final class style {
        public static final int AppBaseTheme=2131689478;
        public static final int AppTheme=2131689479;

        private style() {}
    }
    public static final class xml {
        public static final int file_paths=2131820545;

        private xml() {}
    }
}
