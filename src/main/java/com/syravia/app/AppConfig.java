package com.syravia.app;

public class AppConfig {

    public static final String WEB_SERVER = "https://m.picstudio.example";
    /**
     * Every API endpoint hangs off WEB_SERVER, so changing the host moves both.
     */
    public static final String API_SERVER = WEB_SERVER + "/api2";

    public static final String CHECK_VERSION_UPDATE = "https://storage-cdn.picstudio.example/apps/AppUpdate.json";
}
