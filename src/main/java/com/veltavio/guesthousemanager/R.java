package com.veltavio.guesthousemanager;

/**
 * Android R 클래스
 * 
 * Android 프로젝트의 리소스 ID를 참조하기 위한 자동 생성 클래스
 */
public final class R {
    private R() {}
    
    /**
     * mipmap 리소스 ID 클래스
     * 
     * 앱 아이콘 및 런처 아이콘 리소스 ID 정의
     */
    public static final class mipmap {
        private mipmap() {}
        
        /** 앱 아이콘 리소스 ID */
        public static int ic_launcher = 2131689472;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_oms_notification = 2131230973;
    }
    
    /**
     * string 리소스 ID 클래스
     * 
     * Firebase 및 애플리케이션 문자열 리소스 ID 정의
     */
    public static final class string {
        private string() {}
        
        /** Google API 키 리소스 ID */
        public static int google_api_key = 2131886203;
        /** Google 앱 ID 리소스 ID */
        public static int google_app_id = 2131886204;
        /** GCM 발신자 ID 리소스 ID */
        public static int gcm_defaultSenderId = 2131886202;
        /** Firebase 프로젝트 ID 리소스 ID */
        public static int project_id = 2131886315;
        /** Google Storage 버킷 리소스 ID */
        public static int google_storage_bucket = 2131886206;
        /** Google Crash Reporting API 키 리소스 ID */
        public static int google_crash_reporting_api_key = 2131886205;
    }

    public static final class style {
        private style() {}

        public static int UrgentAlertTheme = 2131952396;
        public static int AppTheme = 2131951627;
    }
}
