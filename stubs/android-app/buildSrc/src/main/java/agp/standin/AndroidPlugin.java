/*
 * Stand-in for the Android Gradle plugin (plugin id com.android.application), which no registry
 * here serves. It offers the "android" extension that the IMQA plugin reads by reflection and, per
 * build type, tasks that really build the app: BuildConfig, javac against the Android jar, the
 * merged manifest, dx and "aapt package", tied together by assemble<Variant>.
 */
package agp.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.DefaultTask;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.Copy;
import org.gradle.api.tasks.Exec;
import org.gradle.api.tasks.JavaExec;
import org.gradle.api.tasks.compile.JavaCompile;

public class AndroidPlugin implements Plugin<Project> {
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

    @Override
    public void apply(Project project) {
        AndroidExtension android = project.getExtensions().create("android", AndroidExtension.class, project);
        project.getConfigurations().create("implementation");
        project.getConfigurations().create("androidJar");
        project.getConfigurations().create("dx");
        project.getDependencies().add("androidJar", "com.google.android:android:4.1.1.4");
        project.getDependencies().add("dx", "com.jakewharton.android.repackaged:dalvik-dx:14.0.0_r21");
        createDebugKeystore(project);
        project.afterEvaluate(p -> {
            for (AndroidExtension.BuildType buildType : android.getBuildTypes()) {
                if (android.getProductFlavors().isEmpty()) {
                    createVariant(project, android, buildType, "");
                }
                for (AndroidExtension.ProductFlavor flavor : android.getProductFlavors()) {
                    createVariant(project, android, buildType, flavor.getName());
                }
            }
        });
    }

    private void createVariant(Project project, AndroidExtension android, AndroidExtension.BuildType buildType, String flavorName) {
        String name = flavorName.isEmpty() ? buildType.getName() : flavorName + capitalize(buildType.getName());
        String taskName = capitalize(name);
        File buildDir = project.getBuildDir();
        File manifest = project.file("src/main/AndroidManifest.xml");
        File buildConfigDir = new File(buildDir, "generated/source/buildConfig/" + name);
        File classesDir = new File(buildDir, "intermediates/javac/" + name + "/classes");
        File manifestDir = new File(buildDir, "intermediates/merged_manifests/" + name);
        File dexDir = new File(buildDir, "intermediates/dex/" + name);
        File apk = new File(buildDir, "outputs/apk/" + name + "/" + project.getName() + "-" + name + ".apk");

        Task buildConfig = project.getTasks().create("generate" + taskName + "BuildConfig", DefaultTask.class, task -> {
            task.getInputs().file(manifest);
            task.getOutputs().dir(buildConfigDir);
            task.doLast(t -> writeBuildConfig(android, buildType, flavorName, manifest, buildConfigDir));
        });
        Task mergeManifest = project.getTasks().create("process" + taskName + "Manifest", Copy.class, task -> {
            task.from(manifest);
            task.into(manifestDir);
        });
        JavaCompile javac = project.getTasks().create("compile" + taskName + "JavaWithJavac", JavaCompile.class, task -> {
            task.dependsOn(buildConfig);
            task.source(project.file("src/main/java"), buildConfigDir);
            task.setClasspath(project.getConfigurations().getByName("androidJar"));
            task.setDestinationDir(classesDir);
            task.setSourceCompatibility("1.8");
            task.setTargetCompatibility("1.8");
        });
        Task dex = project.getTasks().create("dex" + taskName, JavaExec.class, task -> {
            task.dependsOn(javac);
            task.getInputs().dir(classesDir);
            task.getOutputs().dir(dexDir);
            task.setClasspath(project.getConfigurations().getByName("dx"));
            task.setMain("com.android.dx.command.Main");
            task.args("--dex", "--min-sdk-version=26", "--output=" + new File(dexDir, "classes.dex"), classesDir);
            task.doFirst(t -> dexDir.mkdirs());
        });
        Task packageApk = project.getTasks().create("package" + taskName, Exec.class, task -> {
            task.dependsOn(dex, mergeManifest);
            task.getInputs().dir(dexDir);
            task.getOutputs().file(apk);
            task.setExecutable(new File(sdkDir(project), "build-tools/" + android.getBuildToolsVersion() + "/aapt"));
            task.args("package", "-f", "-M", new File(manifestDir, "AndroidManifest.xml"), "-I", FRAMEWORK_RES, "-F", apk, dexDir);
            task.doFirst(t -> apk.getParentFile().mkdirs());
        });
        project.getTasks().create("assemble" + taskName, DefaultTask.class, task -> task.dependsOn(packageApk));

        android.getApplicationVariants().add(new AndroidExtension.ApplicationVariant(buildType, flavorName, apk));
    }

    private void writeBuildConfig(AndroidExtension android, AndroidExtension.BuildType buildType, String flavorName, File manifest, File outputDir) {
        try {
            Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
            String packageName = matcher.find() ? matcher.group(1) : "";
            String applicationId = android.getDefaultConfig().getApplicationId() != null ? android.getDefaultConfig().getApplicationId() : packageName;
            File file = new File(outputDir, packageName.replace('.', '/') + "/BuildConfig.java");
            file.getParentFile().mkdirs();
            String source = "/** Automatically generated file. DO NOT MODIFY */\n"
                    + "package " + packageName + ";\n\n"
                    + "public final class BuildConfig {\n"
                    + "  public static final boolean DEBUG = " + buildType.getName().equals("debug") + ";\n"
                    + "  public static final String APPLICATION_ID = \"" + applicationId + "\";\n"
                    + "  public static final String BUILD_TYPE = \"" + buildType.getName() + "\";\n"
                    + "  public static final String FLAVOR = \"" + flavorName + "\";\n"
                    + "  public static final int VERSION_CODE = " + android.getDefaultConfig().getVersionCode() + ";\n"
                    + "  public static final String VERSION_NAME = \"" + android.getDefaultConfig().getVersionName() + "\";\n"
                    + "}\n";
            Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private File sdkDir(Project project) {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(project.getRootProject().file("local.properties"))) {
            properties.load(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return project.getRootProject().file(properties.getProperty("sdk.dir"));
    }

    private void createDebugKeystore(Project project) {
        File keystore = new File(System.getProperty("user.home"), ".android/debug.keystore");
        if (keystore.exists()) {
            return;
        }
        keystore.getParentFile().mkdirs();
        project.exec(spec -> spec.commandLine("keytool", "-genkeypair", "-keystore", keystore.getAbsolutePath(),
                "-storepass", "android", "-alias", "androiddebugkey", "-keypass", "android", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "10000", "-dname", "CN=Android Debug,O=Android,C=US"));
    }

    private static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
