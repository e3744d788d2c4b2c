package com.dalteza.yling.constants;

/**
 * Keys and addresses of the app's server and of the reverse-geocoding service.
 */
public class ApiConfig {
    public static final String appKey = "YOUR_APP_KEY";
    public static final String appId = "YOUR_IFLYTEK_APP_ID";

    /** 服务器地址：本机的替代服务器 (stubs/) */
    public static final String BASE_URL = "http://127.0.0.1:8390";

    public static final String USER_ID_URL = BASE_URL + "/api/userid";
    public static final String ROBOT_URL = BASE_URL + "/api/robot";
    public static final String CQA_DATA_URL = BASE_URL + "/api/cqa";
    /** LATLON 由 LocationUtils 替换为 "经度,纬度" */
    public static final String GEO_REGEO_URL = BASE_URL + "/v3/geocode/regeo?key=YOUR_AMAP_WEB_KEY&location=LATLON";
}
