package io.ralvotro.injector;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.BuildToolUtil;
import io.ralvotro.injector.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.objectweb.asm.ClassReader;

/**
 * Finds the BuildConfig class that Android generates under the build location and takes the
 * app's code package from it, unless a package name is given or BuildOption already holds one.
 */
public class AndroidBuildConfig {
    private String packageName;

    public AndroidBuildConfig(String projectName, String buildType, Flavor flavor, String buildLocation, String packageName) {
        this.packageName = packageName;
        if (this.packageName == null) {
            for (String file : BuildToolUtil.getBuildLocationFiles(buildLocation)) {
                if (new File(file).getName().equals("BuildConfig.class")) {
                    try {
                        String className = new ClassReader(Files.readAllBytes(new File(file).toPath())).getClassName();
                        this.packageName = className.substring(0, className.lastIndexOf("/")).replace("/", ".");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        if (this.packageName != null && (BuildOption.packageName == null || BuildOption.packageName.equals(""))) {
            BuildOption.packageName = this.packageName;
        }
        Logger.d("BuildConfig package", BuildOption.packageName);
    }
}
