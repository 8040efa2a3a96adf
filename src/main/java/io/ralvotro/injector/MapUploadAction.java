/*
 * Hooks a mapping-file upload onto the assemble task of one flavor and build type. doAction checks
 * a task's name against ":<project>:assemble<Flavor><Type>" and, on a match, registers this object
 * as a doLast action. Gradle later calls execute, which skips when BuildOption.stop or instantRun
 * is set and otherwise runs action. action finds mapping.txt under the build directory, loads it
 * into the shared MappingDecoder and posts it to the upload server.
 */
package io.ralvotro.injector;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.MappingUploader;
import io.ralvotro.injector.util.PathBuilder;
import io.ralvotro.injector.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.Project;
import org.gradle.api.Task;

/**
 * Adds a mapping-file upload to the matching assemble task.
 */
public class MapUploadAction implements org.gradle.api.Action<Task>, Action {
    /**
     * Set only by doAction. getBuildLocation reads it, so a call to action before doAction builds
     * the path from an empty project name.
     */
    private String projectName = "";
    private BuildType buildType;
    private Flavor flavor;
    private String mappingLocation = "";

    public MapUploadAction(BuildType buildType, Flavor flavor) {
        this.buildType = buildType;
        this.flavor = flavor;
    }

    private String getBuildLocation() {
        PathBuilder builder = PathBuilder.getBuilder(new File("./").getAbsolutePath())
            .addPath(projectName)
            .addPath("build");
        return builder.toString();
    }
    @Override
    public void doAction(Task assembleTask) {
        projectName = assembleTask.getProject().getName();
        // Built from a string with no quoting and matched with find, so the text only needs to
        // appear somewhere in the task's toString. For example "task ':app:assembleFreeRelease'"
        // matches, and ":app:assembleFreeReleaseX" would match too.
        Pattern assemblePattern = Pattern.compile(":" + projectName + ":assemble" +
                StringUtil.toCapitalize(flavor.flavorName) +
                StringUtil.toCapitalize(buildType.typeName));
        System.out.println("mapUploadAction doAction " + assembleTask.toString() + "   :" + projectName
                + ":assemble" +
                StringUtil.toCapitalize(flavor.flavorName) +
                StringUtil.toCapitalize(buildType.typeName));
        Matcher assembleMatcher = assemblePattern.matcher(assembleTask.toString());
        if(assembleMatcher.find()) {
            // Added after the injection action that JavacAction attached to the same task.
            assembleTask.doLast(this);
        }
    }

    @Override
    public void execute(Task task) {
        if (BuildOption.stop) {
            return;
        }
        if (BuildOption.instantRun) {
            return;
        }
        Logger.d("IMQA Task", "Mapping Upload Action");
        action(task.getProject());
    }

    // mapping upload
    public void action(Project project) {

        // Path order: build directory, the build type's mappingLocation, "r8" when
        // BuildOption.isR8, then flavor name, type name and mapping.txt.
        PathBuilder location = PathBuilder.getBuilder(getBuildLocation())
                .addPath(buildType.mappingLocation);

        if (BuildOption.isR8) {
            location.addPath("r8");
        }

        mappingLocation = location.addPath(flavor.flavorName)
                .addPath(buildType.typeName).addPath("/mapping.txt")
                .toString();
        if(new File(mappingLocation).exists()) {
            // Loading happens before the upload, so later MappingDecoder lookups translate names
            // through this file even when the upload then fails.
            MappingDecoder.getInstance().init(new File(mappingLocation));
            Logger.d("Mapping decoded", MappingDecoder.getInstance().isDecoded() + "");
            if (!mappingLocation.equals("")) {
                try {
                    HashMap<String, String> body = new HashMap<>();
                    body.put("project_key", BuildOption.PROJECT_KEY);
                    body.put("appversion", BuildOption.appVersion);
                    Logger.d("project_key", BuildOption.PROJECT_KEY);
                    Logger.d("appversion", BuildOption.appVersion);
                    // TODO: response code check
                    String response = MappingUploader.postFile(BuildOption.uploadServer + "/api/upload/map", new HashMap<String, String>(), "file_dir", new File(mappingLocation), body);
                    Logger.d("Mapping Upload", response);
                    Logger.d("Mapping Upload", "Done Request");
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.d("Mapping Upload", "Fail");
                }
            }
        } else {
            Logger.d("Mapping Upload", "Fail");
        }
    }
}
