package com.syravia.app;

public class AppConfig {

    public static final String WEB_SERVER = System.getProperty("xshare.web_server", "https://m.picstudio.example");
    /**
     * Every API endpoint hangs off WEB_SERVER, so changing the host moves both.
     */
    public static final String API_SERVER = WEB_SERVER + "/api2";

    /**
     * Uploaded files by their stored name; "@!small" after the name selects the small variant.
     */
    public static final String IMAGE_SERVER = System.getProperty("xshare.image_server", "https://photo.gallery.example");

    public static final String CHECK_VERSION_UPDATE = System.getProperty("xshare.update_url", "https://storage-cdn.picstudio.example/apps/AppUpdate.json");
}
