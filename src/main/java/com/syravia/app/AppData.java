package com.syravia.app;

public class AppData {
    /**
     * Starts false on each process start; the works list sets it after its first update check.
     */
    public static boolean hasCheckVersion = false;
    public static String IKEID;
}
