package io.ralvotro;

import io.ralvotro.injector.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A copy of stubs/android-app, built with the real gradle from inside its root as a user does.
 */
public class SampleApp {
    public static final File ROOT = new File(System.getProperty("project.root"));
    /** Prints what the plugin left in the implementation configuration and on the assemble tasks. */
    public static final String PROBE = "afterEvaluate {\n"
            + "  println 'IMPLEMENTATION ' + configurations.implementation.dependencies.collect { \"$it.group:$it.name:$it.version\" }\n"
            + "  tasks.matching { it.name.startsWith('assemble') }.each { println \"ACTIONS $it.name ${it.actions.size()}\" }\n"
            + "}\n";
    private static SampleApp defaultBuild;

    public final File dir;
    /** Added to the environment of gradle. */
    public final Map<String, String> environment = new HashMap<>();
    public String output;
    public int exitCode;

    private SampleApp(File dir) {
        this.dir = dir;
    }

    /** The sample with its default options and the probe, after one assembleDebug. */
    public static synchronized SampleApp defaultBuild() throws Exception {
        if (defaultBuild == null) {
            defaultBuild = copy(PROBE);
            defaultBuild.run("assembleDebug");
        }
        return defaultBuild;
    }

    public static SampleApp copy(String buildScriptTail) throws IOException {
        return copy(buildScriptTail, "sample");
    }

    /** Copies the sample, in a new folder whose name starts with prefix, beside links to the SDK stand-in and the plugin's repository. */
    public static SampleApp copy(String buildScriptTail, String prefix) throws IOException {
        Path base = Files.createTempDirectory(prefix);
        Path app = base.resolve("stubs/android-app");
        Path source = ROOT.toPath().resolve("stubs/android-app");
        List<Path> files = new ArrayList<>();
        Files.walk(source).forEach(files::add);
        for (Path file : files) {
            String relative = source.relativize(file).toString();
            if (relative.matches("(.*/)?(build|\\.gradle|imqa_src)(/.*)?")) {
                continue;
            }
            if (Files.isDirectory(file)) {
                Files.createDirectories(app.resolve(relative));
            } else {
                Files.copy(file, app.resolve(relative));
            }
        }
        Files.createSymbolicLink(base.resolve("stubs/android-sdk"), ROOT.toPath().resolve("stubs/android-sdk"));
        Files.createDirectories(base.resolve("build"));
        Files.createSymbolicLink(base.resolve("build/repo"), ROOT.toPath().resolve("build/repo"));
        Files.write(app.resolve("app/build.gradle"), ("\n" + buildScriptTail).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        return new SampleApp(app.toFile());
    }

    public String run(String... tasks) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("gradle", "--no-daemon"));
        command.addAll(Arrays.asList(tasks));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        builder.environment().putAll(environment);
        Process process = builder.start();
        output = new String(FileUtil.readAll(process.getInputStream()), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
        return output;
    }

    public File file(String path) {
        return new File(dir, path);
    }
}
