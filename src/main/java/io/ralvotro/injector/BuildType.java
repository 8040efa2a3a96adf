/*
 * Mutable settings for one Android build type: its name, minification, ProGuard files, signing
 * data and flavors. Each field keeps its shown default until a caller overwrites it.
 */
package io.ralvotro.injector;

import java.io.File;
import java.util.ArrayList;

public class BuildType {
    public String typeName;

    public boolean minify = false;
    public ArrayList<File> proguardFiles;

    public String signKeyAlias = "androiddebugkey";
    public String signKeyPassword = "android";
    public File keyStoreFile;
    public String keyStorePassword = "android";

    public ArrayList<Flavor> flavorList = new ArrayList<>();
    public String mappingLocation = "outputs/mapping";

    /**
     * With two or more ProGuard files the second one is returned, with exactly one that file, and
     * with none an empty string. proguardFiles must be assigned before this is called.
     */
    public String getProguardPath() {
        if(proguardFiles.size() > 1) {
            return proguardFiles.get(1).getAbsolutePath();
        }
        else if(proguardFiles.size() == 1) {
            return proguardFiles.get(0).getAbsolutePath();
        }
        else {
            return "";
        }
    }

    public boolean isMinify() {
        return minify;
    }

    public String getKeyStorePath() {
        return keyStoreFile.getAbsolutePath();
    }


}
