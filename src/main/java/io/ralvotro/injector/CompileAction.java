/*
 * Gradle task action that runs bytecode injection over a variant's compiled class folders. The
 * constructor copies any non-empty IMQABuildOption paths into IMQAPlugin's static fields and
 * throws for paths that do not exist. doAction then attaches this action to matching tasks, before
 * the task for Kotlin and after it otherwise. When the task runs, execute gathers candidate
 * folders through BuildLocation, builds a manifest parser once, and runs LifecycleExecutor then
 * GlobalExecutor on each distinct folder. State is shared process-wide through IMQAPlugin fields,
 * BuildOption flags and the static set of processed folders.
 */
package io.ralvotro.injector;

import io.ralvotro.IMQAPlugin;
import io.ralvotro.asm.FragmentBehaviorVisitor;
import io.ralvotro.asm.FragmentMakerFinder;
import io.ralvotro.asm.FragmentVisitor;
import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.PathBuilder;
import io.ralvotro.injector.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.Task;

public class CompileAction implements org.gradle.api.Action<Task>, Action {
    ArrayList<String> buildLocationList = new ArrayList<>();
    String projectName;
    BuildOption.BUILD_LOCATION_TYPE locationType;
    /**
     * Holds the normalised paths of folders already injected. It is static, so all instances share
     * it, and each constructor call replaces it with an empty set.
     */
    private static Set<String> buildLocationChecker;

    private BuildType buildType;
    private Flavor flavor;
    AndroidManifestParser manifestParser;

    public CompileAction(BuildOption.BUILD_LOCATION_TYPE location, String projectName, BuildType buildType, Flavor flavor) {
        this(location, projectName, buildType, flavor, new EmptyIMQAOption());
    }
    public CompileAction(BuildOption.BUILD_LOCATION_TYPE locationType, String projectName, BuildType buildType, Flavor flavor, IMQABuildOption imqaBuildOption) {
        this.projectName = projectName;
        this.buildType = buildType;
        this.flavor = flavor;
        this.locationType = locationType;

        // Because of this reset, a folder injected under an earlier CompileAction is processed
        // again once a new instance is created.
        buildLocationChecker = new HashSet<>();

        // Each option overrides its IMQAPlugin field only when the option object is not empty and
        // the getter returns non-null; otherwise the earlier static value stays.
        if(!imqaBuildOption.isEmpty() && imqaBuildOption.getProjectHomePath() != null) {
            IMQAPlugin.PROJECT_PATH = imqaBuildOption.getProjectHomePath();
        }

        if(!imqaBuildOption.isEmpty() && imqaBuildOption.getJavaBuildPath() != null) {
            IMQAPlugin.PROJECT_PATH_JAVA = imqaBuildOption.getJavaBuildPath();
        }

        if(!imqaBuildOption.isEmpty() && imqaBuildOption.getKotlinBuildPath() != null) {
            IMQAPlugin.PROJECT_PATH_KOTLIN = imqaBuildOption.getKotlinBuildPath();
        }
        if(!imqaBuildOption.isEmpty() && imqaBuildOption.getAndroidManifestPath() != null) {
            IMQAPlugin.PROJECT_PATH_MANIFEST = imqaBuildOption.getAndroidManifestPath();
        }

        if(!imqaBuildOption.isEmpty() && imqaBuildOption.getGradleActionName() != null) {
            IMQAPlugin.PROJECT_TASK_NAME = imqaBuildOption.getGradleActionName();
        }

        // invalid build location path check
        List<String> pathList = new ArrayList<>();
        // Null entries are skipped, so only configured paths are checked. The Kotlin path is
        // checked only for the kotlin location type, and a missing path throws
        // IMQAPathNotFoundException from the constructor.
        pathList.add(IMQAPlugin.PROJECT_PATH);
        pathList.add(IMQAPlugin.PROJECT_PATH_JAVA);
        pathList.add(IMQAPlugin.PROJECT_PATH_MANIFEST);
        if(locationType.equals(BuildOption.BUILD_LOCATION_TYPE.kotlin)) {
            pathList.add(IMQAPlugin.PROJECT_PATH_KOTLIN);
        }

        for(String path : pathList) {
            if(path != null && !(new File(path)).exists()) {
                throw new IMQAPathNotFoundException(path);
            }
        }
    }

    @Override
    public void doAction(Task compileTask) {

        // Without a configured task name, the task's string form is searched for this project's
        // assemble task of this flavor and type, or for any of its bundle tasks. find matches
        // anywhere in the string, so longer task names containing the pattern also match.
        if(IMQAPlugin.PROJECT_TASK_NAME == null) {
            Pattern assemblePattern = Pattern.compile(":" + projectName + ":assemble" + StringUtil.toCapitalize(flavor.flavorName) + StringUtil.toCapitalize(buildType.typeName));
            Pattern bundlePattern =  Pattern.compile(":" + projectName + ":bundle");

            Matcher assembleMatcher = assemblePattern.matcher(compileTask.toString());
            Matcher bundleMatcher =  bundlePattern.matcher(compileTask.toString());

            if(assembleMatcher.find() || bundleMatcher.find()) {
                if(locationType == BuildOption.BUILD_LOCATION_TYPE.kotlin) {
                    // Kotlin injection runs before the task's own work, and every other type runs
                    // after it.
                    compileTask.doFirst(this);
                } else {
                    compileTask.doLast(this);
                }
            }
        }
        else {
            // A configured task name is used directly as a regular expression.
            Pattern taskNamePattern = Pattern.compile(IMQAPlugin.PROJECT_TASK_NAME);
            Matcher taskNameMatcher = taskNamePattern.matcher(compileTask.toString());
            if(taskNameMatcher.find()) {
                if(locationType == BuildOption.BUILD_LOCATION_TYPE.kotlin) {
                    compileTask.doFirst(this);
                } else {
                    compileTask.doLast(this);
                }
            }
        }
    }


    private static String getBuildLocation(String projectName) {
        // The path is relative to the Gradle process's working directory: the project folder, then
        // build.
        PathBuilder buildLocationBuilder = PathBuilder.getBuilder((new File("./")).getAbsolutePath())
                .addPath(projectName)
                .addPath("build");
        return buildLocationBuilder.toString();
    }

    private static String getProjectLocation(String projectName) {
        PathBuilder buildLocationBuilder = PathBuilder.getBuilder((new File("./")).getAbsolutePath())
                .addPath(projectName);
        return buildLocationBuilder.toString();
    }

    @Override
    public void execute(Task task) {
        System.out.println("compileAction execute");
        // When the stop flag is set, the whole injection is skipped.
        if(BuildOption.stop == true) {
            return;
        }
        Logger.d("IMQA Task","Compile Action : ["+locationType+"]");

        // Locations are gathered once per instance, and later runs reuse the list.
        if(buildLocationList.size() == 0) {
            BuildLocation.addBuildLocation(getBuildLocation(projectName), locationType, buildType, buildLocationList, flavor);
            if ((BuildOption.instantRun)) {
                BuildLocation.addInstantBuildLocation(getBuildLocation(projectName), buildType, buildLocationList, flavor);
            }
        }

        for(String buildLocation : buildLocationList) {
            // findBuildConfig never returns null, so it is called only for the first location and
            // the loop ends on the next pass.
            if(manifestParser != null) {
                break;
            }
            manifestParser = findBuildConfig(projectName, buildType.typeName, flavor, buildLocation);
        }

        Logger.d("IMQA Task", "BCI Execute");
        for(String buildLocation : buildLocationList) {
            // The same folder may be spelt twice (a trailing slash, a "./"), so it is keyed by its
            // normalised path.
            String locationKey = new File(buildLocation).toPath().normalize().toString();
            if(!buildLocationChecker.contains(locationKey)) {
                // The fragment visitors' static sets are emptied for each folder, so they only
                // track classes within one folder.
                FragmentBehaviorVisitor.isInject = new HashSet<>();
                FragmentMakerFinder.isInjectFragmentBehavior = new HashSet<>();
                FragmentVisitor.isInject = new HashSet<>();

                Logger.d("IMQA Task", "execute excututor : ["+buildLocation+"]");
                (new LifecycleExecutor(projectName)).execute(manifestParser, buildLocation);
                (new GlobalExecutor()).execute(manifestParser, buildLocation);
                // A folder is marked only after both executors return, so an exception from either
                // leaves it unmarked.
                buildLocationChecker.add(locationKey);
            }else {
                Logger.d("IMQA Task", "execute duple canceled... : ["+buildLocation+"]");
            }
        }
        Logger.d("BuildTool version", BuildOption.buildToolVersion.toString());
    }

    private AndroidManifestParser findBuildConfig(String projectName, String buildType, Flavor flavor, String buildLocation) {

        // The AndroidBuildConfig instance is not kept; only its construction runs. The parser is
        // built from BuildOption.packageName, not from the location.
        new AndroidBuildConfig(projectName, buildType, flavor, buildLocation, null);
        return new AndroidManifestParser(projectName, flavor.flavorName, buildType, BuildOption.packageName);
    }
}
