package com.obbenex.mssj.uc;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int newsbg=0x7f020001;
        public static final int progress=0x7f020002;
        public static final int progressbg=0x7f020003;
        public static final int updatebg=0x7f020004;
    }
    public static final class string {
        public static final int androidupdate_btnexitgame=0x7f03000c;
        public static final int androidupdate_btnupdate=0x7f03000b;
        public static final int androidupdate_needupdate=0x7f030009;
        public static final int androidupdate_notwifi=0x7f03000a;
        public static final int androidupdateerror_cannotopenfile=0x7f030004;
        public static final int androidupdateerror_default=0x7f030008;
        public static final int androidupdateerror_fileexception=0x7f030003;
        public static final int androidupdateerror_notcomplete=0x7f030001;
        public static final int androidupdateerror_removeerror=0x7f030007;
        public static final int androidupdateerror_unziperror=0x7f030005;
        public static final int androidupdateerror_unzipioerror=0x7f030006;
        public static final int androidupdateerror_urlexception=0x7f030002;
        public static final int androidupdatestate_allprogress=0x7f030018;
        public static final int androidupdatestate_curprogress=0x7f030017;
        public static final int androidupdatestate_curversion=0x7f030015;
        public static final int androidupdatestate_downloadingapk=0x7f030010;
        public static final int androidupdatestate_downloadingpackage=0x7f030011;
        public static final int androidupdatestate_downloadingversion=0x7f03000d;
        public static final int androidupdatestate_downloadingziplist=0x7f03000f;
        public static final int androidupdatestate_extractingfirst=0x7f030013;
        public static final int androidupdatestate_extractingprocessed=0x7f030014;
        public static final int androidupdatestate_extractingzip=0x7f030012;
        public static final int androidupdatestate_newversion=0x7f030016;
        public static final int androidupdatestate_removeoldversion=0x7f03000e;
        public static final int app_name=0x7f030000;
    }
}
