/*
 * Holds build settings as mutable static fields shared by the whole plugin run, with defaults set
 * at declaration and reset by init. Any code may read or change them, so the order in which
 * settings are assigned and read matters.
 */
package io.ralvotro.injector.util;

import io.ralvotro.injector.format.Version;

public class BuildOption {
    public static boolean instantRun = false;
    public static boolean stop = false;
    public static boolean lifecycleInject = true;
    public static boolean eventListenerInject = true;
    public static boolean libraryActivityInject = false;
    public static boolean webViewInject = false;
    public static boolean fragmentInject = true;
    public static boolean networkInject = true;
    public static String customBuildType = null;
    public static boolean imqaMpm = true;
    public static boolean imqaCrash = true;
    public static boolean imqaCore = true;
    public static boolean mappingUpload = true;
    public static boolean apkRepackaging = true;
    /**
     * Empty Version objects, so toString gives "0.0.null" until parse or direct assignment fills
     * them.
     */
    public static Version gradleVersion = new Version();
    public static Version buildToolVersion = new Version();
    public static String appVersion = "";
    public static boolean isKt = false;
    public static boolean isR8 = false;
    public static String flavor = "";
    public static String manifestLocation = "";
    public static String buildLocation = "";
    public static String packageName = "";
    public static String universalFolder = "";
    public static String PROJECT_KEY = "";
    public static String uploadServer = "http://upload-server.example";
    /**
     * Kinds of compiled-class output location; classes is the default both at declaration and
     * after init.
     */
    public enum BUILD_LOCATION_TYPE {
        kotlin, javacCompileClasses, javacClasses, classes
    }
    public static BUILD_LOCATION_TYPE locationType = BUILD_LOCATION_TYPE.classes;

    /**
     * Creates new Version objects, so references held to the old ones no longer follow the
     * settings; fields not assigned here, such as isKt and packageName, keep their current values.
     */
    public static void init(){
        instantRun = false;
        stop = false;
        lifecycleInject = true;
        eventListenerInject = true;
        libraryActivityInject = false;
        webViewInject = false;
        fragmentInject = true;
        networkInject = true;
        customBuildType = null;
        imqaMpm = true;
        imqaCrash = true;
        imqaCore = true;
        mappingUpload = true;
        apkRepackaging = false;
        gradleVersion = new Version();
        buildToolVersion = new Version();
        appVersion = "";
        isR8 = false;
        flavor = "";
        manifestLocation = "";
        buildLocation = "";
        PROJECT_KEY = "";
        uploadServer = "http://upload-server.example";
        locationType = BUILD_LOCATION_TYPE.classes;
    }
}
