/*
 * Gradle helpers for locating Android build tools and compiled classes. The SDK path comes from
 * sdk.dir in the root project's local.properties, and the build-tools version comes from the
 * android extension via reflection. getToolLocation joins the SDK path with the version stored in
 * BuildOption rather than asking the project, and getBuildLocationFiles collects every .class file
 * below a directory.
 */
package io.ralvotro.injector.util;

import io.ralvotro.injector.format.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.tools.ant.taskdefs.condition.Os;
import org.gradle.api.Project;

public class BuildToolUtil {
    public static String getSdkLocation(Project prj) {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(prj.getRootProject().file("local.properties"))) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String sdkDir = properties.getProperty("sdk.dir");
        // The separator follows the host OS, e.g. sdk.dir=/opt/sdk on Linux gives
        // /opt/sdk/build-tools/.
        if (Os.isFamily(Os.FAMILY_WINDOWS)) {
            sdkDir = sdkDir + "\\" + "build-tools" + "\\";
        } else {
            sdkDir = sdkDir + "/" + "build-tools" + "/";
        }

        return sdkDir;
    }

    public static ArrayList<String> getBuildLocationFiles(String buildLocation) {
        return getAllFileList(new File(buildLocation));
    }

    public static Version getBuildToolVersion(Project prj) {
        Version buildToolVersion = new Version();
        try {
            // Reached by reflection, so any extension object with a public getBuildToolsVersion
            // returning a String works; "30.0.3" becomes major 30, minor 0, micro "3".
            Object androidProps = prj.property("android");
            Class androidPropsClazz = Class.forName(androidProps.getClass().getName());
            Method androidPropsMethod = androidPropsClazz.getMethod("getBuildToolsVersion");
            androidPropsMethod.setAccessible(true);
            String version = (String) androidPropsMethod.invoke(androidProps);
            Logger.d("Build Tool Version", version);
            String[] splitedVersion = version.split("\\.");
            buildToolVersion.majorVersion = Integer.valueOf(splitedVersion[0]);
            buildToolVersion.minorVersion = Integer.valueOf(splitedVersion[1]);
            buildToolVersion.microVersion = splitedVersion[2];
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            throw (e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return buildToolVersion;
    }

    // SDK build-tools 경로에 현재 build tool 버전을 붙인 위치
    public static String getToolLocation(Project prj) {
        String osName = System.getProperty("os.name");
        Logger.d("System OS Name", osName);
        // Reads the version from BuildOption, so that field must be set, e.g. from
        // getBuildToolVersion, before this is called.
        return getSdkLocation(prj) + BuildOption.buildToolVersion.toString();
    }


    /**
     * Recurses into every entry that is not a file; a file is kept when the text after its last
     * dot is "class", e.g. "A$1.class", and a directory that cannot be listed yields nothing.
     */
    private static ArrayList<String> getAllFileList(File root){
        ArrayList<String> list = new ArrayList();
        File[] files = root.listFiles();
        if ( files != null ){
            for( File file : files ) {
                if (file.isFile()) {
                    String[] names = file.getName().split("\\.");
                    if(names.length > 0 && names[names.length -1].equals("class")){
                        list.add(file.getAbsolutePath());
                    }
                }
                else {
                    list.addAll(getAllFileList(file));
                }
            }
        }
        return list;
    }
}
