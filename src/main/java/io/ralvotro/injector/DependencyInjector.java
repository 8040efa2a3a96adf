/*
 * Adds the IMQA SDK libraries to a Gradle project's dependencies. doInject picks which
 * configuration names to inspect from the Gradle version, checks each one for an SDK already
 * declared, then adds every SDK whose BuildOption flag is on and which was not found. The
 * coordinate strings are assembled in the constructor, so doInject relies on an instance built
 * through it.
 */
package io.ralvotro.injector;

import io.ralvotro.IMQAPlugin;
import io.ralvotro.injector.format.Version;
import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

/**
 * Dependency(SDK, library) 삽입 클래스
 */
public class DependencyInjector {

    public static final String CONF_IMQA_SDK = "imqa";
    /**
     * Holds the dependency set of the last configuration inspected.
     */
    DependencySet compileDeps;

    private static final String IMQA_GROUP_NAME = "io.ralvotro";
    private static final String MPM_SDK_NAME = "imqa-mpm-client";
    private static final String CRASH_SDK_NAME = "imqa-crash-client";
    private static final String CORE_SDK_NAME = "imqa-core";

    private String MPM_SDK_INFO_FOR_DEPENDENCY = "";
    private String CRASH_SDK_INFO_FOR_DEPENDENCY = "";
    private String CORE_SDK_INFO_FOR_DEPENDENCY = "";

    /**
     * Each coordinate is group:artifact:version, built from the constants above.
     */
    public DependencyInjector() {

        MPM_SDK_INFO_FOR_DEPENDENCY += (IMQA_GROUP_NAME + ":" + MPM_SDK_NAME + ":" + "2.27.9");

        CRASH_SDK_INFO_FOR_DEPENDENCY += (IMQA_GROUP_NAME + ":" + CRASH_SDK_NAME + ":" + "2.27.5");

        CORE_SDK_INFO_FOR_DEPENDENCY += (IMQA_GROUP_NAME + ":" + CORE_SDK_NAME + ":" + "2.27.5");
    }

    public void doInject(Project project){

        Logger.d("Target Projects", "project : " + project.getName());
        Logger.d("IMQA Options", "imqaMpm : " + BuildOption.imqaMpm);
        Logger.d("IMQA Options", "imqaCrash : " + BuildOption.imqaCrash);
        Logger.d("IMQA Options", "imqaCore : " + BuildOption.imqaCore);

        Set<String> dependencyTypeSet = new HashSet<>();
        dependencyTypeSet.add("compile");

        Version gradleVersion = IMQAPlugin.getGradleVersion(project);
        System.out.println(gradleVersion.majorVersion);

        // add implementation configuration in case of gradle 3.1 or higher
        if(gradleVersion.majorVersion == 3) {
            if(gradleVersion.minorVersion >= 1) {
                dependencyTypeSet.clear();
            }
            dependencyTypeSet.add("implementation");
        }
        if(gradleVersion.majorVersion == 4) {
            dependencyTypeSet.clear();
            dependencyTypeSet.add("implementation");
        }

        if(gradleVersion.majorVersion >= 6) {
            dependencyTypeSet.clear();
            dependencyTypeSet.add("implementation");
        }
        // After the loop this holds the last configuration visited, which is where missing SDKs
        // are added; with two names, the HashSet iteration order decides which one that is.
        String dependencyType = "";

        boolean alreadyImportMpmSDK = false;
        boolean alreadyImportCrashSDK = false;
        boolean alreadyImportCoreSDK = false;


        for (Iterator iterator = dependencyTypeSet.iterator(); iterator.hasNext(); ) {
            dependencyType = String.valueOf(iterator.next());
            Logger.d("Dependency Type", dependencyType);
            // Gradle's getByName throws for a configuration the project does not define, so each
            // chosen name must exist.
            compileDeps = project.getConfigurations().getByName(dependencyType).getDependencies();

            // An SDK counts as already imported only if it is found and its flag is on. With the
            // flag off it is not added below anyway.
            if(DependencyInjector.hasDependency(compileDeps, MPM_SDK_NAME)) {
                if (BuildOption.imqaMpm) {
                    alreadyImportMpmSDK = true;
                    Logger.d("SDK already imported", MPM_SDK_INFO_FOR_DEPENDENCY);
                }
            }
            if(DependencyInjector.hasDependency(compileDeps, CRASH_SDK_NAME)) {
                if (BuildOption.imqaCrash) {
                    alreadyImportCrashSDK = true;
                    Logger.d("SDK already imported", CRASH_SDK_INFO_FOR_DEPENDENCY);
                }
            }
            if(DependencyInjector.hasDependency(compileDeps, CORE_SDK_NAME)) {
                if (BuildOption.imqaCore) {
                    alreadyImportCoreSDK = true;
                    Logger.d("SDK already imported", CORE_SDK_INFO_FOR_DEPENDENCY);
                }
            }
        }

        // An SDK is added only if it is enabled and was not found in any inspected configuration.
        if(!alreadyImportMpmSDK) {
            if(BuildOption.imqaMpm) {
                DependencyInjector.dynamicDependencyInject(project, dependencyType, MPM_SDK_INFO_FOR_DEPENDENCY);
            }
        }
        if(!alreadyImportCrashSDK) {
            if(BuildOption.imqaCrash) {
                DependencyInjector.dynamicDependencyInject(project, dependencyType, CRASH_SDK_INFO_FOR_DEPENDENCY);
            }
        }
        if(!alreadyImportCoreSDK) {
            if(BuildOption.imqaCore) {
                DependencyInjector.dynamicDependencyInject(project, dependencyType, CORE_SDK_INFO_FOR_DEPENDENCY);
            }
        }
    }

    /**
     * True if any dependency in the set has group "io.ralvotro" and the given artifact name.
     */
    private static boolean hasDependency(DependencySet compileDeps, String imqaDependency) {
        boolean imqaDependencyEnabled = false;

        // Scans the whole set without stopping early, and a dependency with a null group is
        // skipped before the name comparison.
        for (Dependency d : compileDeps) {
            if (d.getGroup() != null && d.getGroup().equals("io.ralvotro") && d.getName().equals(imqaDependency)) {
                imqaDependencyEnabled = true;
            }
        }
        return imqaDependencyEnabled;
    }

    /**
     * Creates the dependency from its coordinate string and adds it to the named configuration.
     */
    private static void dynamicDependencyInject(Project project, String conf, String name) {
        project.getConfigurations().getByName(conf).getDependencies().add(
                project.getDependencies().create(name));
        Logger.d("SDK Importing", name);
    }
}
