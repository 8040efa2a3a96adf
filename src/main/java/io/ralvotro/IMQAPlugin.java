package io.ralvotro;

import io.ralvotro.asm.LambdaEventVisitor;
import io.ralvotro.injector.JavacAction;
import io.ralvotro.injector.format.Version;
import io.ralvotro.injector.util.BuildOption;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * The plugin's start, registered under the id "io.ralvotro". It reads the Android extension once
 * the project is evaluated and wires the injection actions onto the assemble tasks.
 */
public class IMQAPlugin implements Plugin<Project> {
    /**
     * Paths from gradle.properties, null until CompileAction sets them from its IMQABuildOption.
     */
    public static String PROJECT_PATH = null;
    public static String PROJECT_PATH_JAVA = null;
    public static String PROJECT_PATH_KOTLIN = null;
    public static String PROJECT_PATH_MANIFEST = null;
    public static String PROJECT_TASK_NAME = null;
    public static String PROJECT_HOME = null;

    @Override
    public void apply(Project project) {
        // Static options outlive a build in a Gradle daemon, so each apply starts from defaults.
        BuildOption.init();
        LambdaEventVisitor.clearInjectedList();
        project.afterEvaluate(new JavacAction(project.getName()));
    }

    public static Version getGradleVersion(Project project) {
        return new Version().parse(project.getGradle().getGradleVersion());
    }
}
