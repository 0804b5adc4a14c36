package com.syravia.app;

public class AppData {
    /**
     * Starts false on each process start; nothing shown here sets it.
     */
    public static boolean hasCheckVersion = false;
    public static String IKEID;
}
