/*
 * Instruments the classes of a built APK and repackages it in place. doAction recognises the
 * assemble task for this flavor and build type, strips its actions and registers this object on
 * it; execute then runs action unless BuildOption.stop or instantRun is set. action chooses build
 * and source directories, unzips the APK into imqa_src and lists its manifest with aapt. For each
 * classes dex it runs dex2jar, unpacks the jar, applies LifecycleExecutor and GlobalExecutor,
 * re-jars and converts back with dx. The tree is then zipped beside the APK, and zipaligned and
 * signed into the APK path in the order the chosen signer needs; the helpers read sourceLocation,
 * toolLocation and flavor paths that action sets first.
 */
package io.ralvotro.injector;

import com.googlecode.dex2jar.tools.Dex2jarCmd;

import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.BuildToolUtil;
import io.ralvotro.injector.util.FileUtil;
import io.ralvotro.injector.util.Logger;
import io.ralvotro.injector.util.PathBuilder;
import io.ralvotro.injector.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.taskdefs.condition.Os;
import org.gradle.api.Project;
import org.gradle.api.Task;

public class ApkAction implements org.gradle.api.Action<Task>, Action {
    private String projectName = "";
    private BuildType buildType;
    private Flavor flavor;
    private String buildLocation = "";
    private String sourceLocation = "";
    /**
     * Not assigned in this class; when it is kotlin, doAction registers with doFirst, otherwise
     * with doLast.
     */
    BuildOption.BUILD_LOCATION_TYPE locationType;
    private String toolLocation = "";

    public static Map<String, Boolean> executeTasks = new HashMap<>();

    /**
     * Base names of the dex files found in imqa_src, e.g. classes2.dex gives classes2; action
     * loops over these names.
     */
    public ArrayList<String> classesList = new ArrayList<>();

    private ArrayList<String> activityList = new ArrayList<>();

    /**
     * Set by action and read there for the build-tools location and the JavacAction setup.
     */
    static Project currentProject;


    public ApkAction(BuildType buildType, Flavor flavor) {
        this.buildType = buildType;
        this.flavor = flavor;
    }

    /**
     * Fallback build directory, the absolute path of ./ followed by projectName and build, used
     * only when no other path source applies in action.
     */
    private String getBuildLocation() {

        PathBuilder builder = PathBuilder.getBuilder(new File("./").getAbsolutePath())
                .addPath(projectName)
                .addPath("build");
        return builder.toString();
    }


    @Override
    public void doAction(Task assembleTask) {
        System.out.println("flavorName   ::: ");

        projectName = assembleTask.getProject().getName();

        // find() also matches longer names beginning with the target: if the pattern reads
        // :app:assembleFreeDebug, it matches :app:assembleFreeDebugAndroidTest too, since nothing
        // anchors the end.
        Pattern assemblePattern = Pattern.compile(":" + projectName + ":assemble" + StringUtil.toCapitalize(flavor.flavorName) + StringUtil.toCapitalize(buildType.typeName));

        System.out.println("ApkAction doAction " + assembleTask.toString() + "   :" + projectName + ":assemble" + StringUtil.toCapitalize(flavor.flavorName) + StringUtil.toCapitalize(buildType.typeName));

        // Task.toString has the form task ':path', so removing the task ' prefix leaves the path
        // for matching.
        Matcher assembleMatcher = assemblePattern.matcher(assembleTask.toString().replaceAll("task '", ""));
        if (assembleMatcher.find()) {
            Logger.d("IMQA GJavaAction", "Task Name : " + assembleTask.getName());
            Logger.d("IMQA GJavaAction", "Repackaging : " + BuildOption.apkRepackaging);
            Logger.d("IMQA GJavaAction", "InstantRun : " + BuildOption.instantRun);
            Logger.d("IMQA GJavaAction", "Stop : " + BuildOption.stop);

            // Every existing action of the task is removed, so when the task runs only this
            // object's execute does work.
            assembleTask.getActions().clear();
            if (locationType == BuildOption.BUILD_LOCATION_TYPE.kotlin) {
                assembleTask.doFirst(this);
            } else {
                assembleTask.doLast(this);
            }
        }
    }


    /**
     * Gradle task action entry point; the task passed in supplies the project for action.
     */
    @Override
    public void execute(Task task) {
        System.out.println("apkAction execute");
        // Either flag makes execute a no-op, leaving the APK unchanged.
        if (BuildOption.stop)
            return;

        if (BuildOption.instantRun)
            return;

        Logger.d("IMQA Task", "APK Action");


        action(task.getProject());

    }

    /**
     * Can be called directly with a project, since it sets currentProject and projectName itself
     * rather than relying on doAction.
     */
    public void action(Project project) {
        currentProject = project;
        projectName = project.getName();

        String apkName = projectName + "-" + flavor.flavorName + "-" + buildType.typeName;

        if (buildType.typeName.equals("release")) {
            if (!buildType.isMinify()) {
                apkName = apkName + "-unsigned";
            }
        }
        // Directory choice, first match wins. If the APK file is missing, paths are rewritten from
        // incremental/packageDebug/tmp to apk/debug. Otherwise, if BuildOption.buildLocation is
        // set, the source is its flavor/type subdirectory; otherwise, if flavor outputLocation is
        // set, it is cut at /build/. The last fallback is the project build dir, with the source
        // under ./flavor/type.
        if (!new File(flavor.apkLocation).exists()) {
            flavor.apkLocation = flavor.apkLocation.replace("incremental/packageDebug/tmp/app-debug.apk", "apk/debug/app-debug.apk");
            flavor.apkLocation = flavor.apkLocation.replace("incremental/packageDebug/tmp/app-debug.apk", "apk/debug/app--debug.apk");
            flavor.outputLocation = flavor.outputLocation.replace("incremental/packageDebug/tmp", "apk/debug");
            buildLocation = flavor.outputLocation;
            sourceLocation = PathBuilder.getBuilder(buildLocation).toString();
        } else if (BuildOption.buildLocation != null && !BuildOption.buildLocation.equals("")) {
            buildLocation = BuildOption.buildLocation;
            sourceLocation = PathBuilder.getBuilder(buildLocation).addPath(flavor.flavorName)
                    .addPath(buildType.typeName)
                    .toString();
        } else if (flavor.outputLocation != null && !flavor.outputLocation.equals("")) {
            buildLocation = flavor.outputLocation;
            // E.g. /w/app/build/outputs/apk becomes /w/app; an output location without /build/
            // gives indexOf -1, and substring throws StringIndexOutOfBoundsException.
            buildLocation = buildLocation.substring(0, buildLocation.indexOf("/build/"));

            sourceLocation = PathBuilder.getBuilder(buildLocation)
                    .toString();

        } else {
            buildLocation = getBuildLocation();
            sourceLocation = PathBuilder.getBuilder(new File(".").getAbsolutePath())
                    .addPath(flavor.flavorName)
                    .addPath(buildType.typeName)
                    .toString();
        }

        // Instant-run builds read from the instant-run-apk intermediates instead of the directory
        // picked above.
        if (BuildOption.instantRun) {
            sourceLocation = PathBuilder.getBuilder(buildLocation)
                    .addPath("/intermediates/instant-run-apk/")
                    .addPath(flavor.flavorName)
                    .addPath(buildType.typeName)
                    .toString();
        }

        // Build-tools directory holding aapt, dx, apksigner and zipalign, used by every tool call
        // below.
        toolLocation = BuildToolUtil.getToolLocation(currentProject);


        /* APK ZIP FILE Extract */
        {
            long timer = System.currentTimeMillis();
            // imqa_src holds the unpacked APK; whatever is left in it at the end becomes the new
            // archive.
            File unzipDir = new File(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src/").toString());
            unzipDir.mkdir();
            try {
                FileUtil.decompress(flavor.apkLocation, PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src/").toString());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                // The APK is left as it was.
                return;
            }

            Logger.d("APK UNZIP TIME", System.currentTimeMillis() - timer + " ms");
        }


        long timer = System.currentTimeMillis();

        {
            StringBuilder manifestCommand = new StringBuilder();
            manifestCommand.append(PathBuilder.getBuilder(toolLocation).addPath("/aapt"));
            if (Os.isFamily(Os.FAMILY_WINDOWS)) {
                manifestCommand.append(".exe");
            }
            // Command line for aapt l -a on the original APK, with .exe added on Windows; the same
            // parser instance is passed to both executors for every dex.
            AndroidManifestParser manifestParser = new AndroidManifestParser(new String[] {manifestCommand.toString(), "l", "-a",
                    PathBuilder.getBuilder(flavor.apkLocation).toString()});
            Logger.d("MANIFEST PARSE TIME", System.currentTimeMillis() - timer + " ms");


            /* Dex to Jar */
            {
                timer = System.currentTimeMillis();

                String srcDir = PathBuilder.getBuilder(sourceLocation)
                        .addPath("/imqa_src")
                        .toString();

                File srcDirFile = new File(srcDir);

                // Without an unpacked tree nothing has been changed yet, so stopping here leaves
                // the APK intact.
                if (!srcDirFile.isDirectory()) {
                    Logger.d("Error", "Source \ud30c\uc77c \uc5c6\uc74c");
                    return;
                }

                File[] srcFileList = srcDirFile.listFiles();

                for (File file : srcFileList) {
                    // Any entry whose name contains classes is taken, and split keeps the text
                    // before .dex, e.g. classes2.dex gives classes2; the order follows listFiles,
                    // which is unspecified.
                    if (file.getName().contains("classes")) {
                        classesList.add(file.getName().split("\\.dex")[0]);
                    }
                }

                for (String classesName : classesList) {
                    // One argument an entry, so paths containing spaces stay whole.
                    String[] argsStrArr = {PathBuilder.getBuilder(sourceLocation)
                            .addPath("/imqa_src")
                            .addPath(classesName + ".dex")
                            .toString(),
                            "--force", "-o",
                            PathBuilder.getBuilder(sourceLocation)
                            .addPath(classesName + ".jar")
                            .toString()};


                    // dex2jar writes sourceLocation/<name>.jar, outside imqa_src so the jar is not
                    // zipped back; --force allows an existing jar to be overwritten.
                    new Dex2jarCmd().doMain(argsStrArr);


                    Logger.d("DEX TO JAR TIME", System.currentTimeMillis() - timer + " ms");

                    /* Classes.jar Unzip */
                    {
                        timer = System.currentTimeMillis();
                        File unzipJarDir = new File(PathBuilder.getBuilder(sourceLocation)
                                .addPath("/imqa_src")
                                .addPath(classesName)
                                .toString());
                        unzipJarDir.mkdir();
                        String jarLocation = PathBuilder.getBuilder(sourceLocation).addPath(classesName + ".jar").toString();
                        try {
                            FileUtil.unzipJar(unzipJarDir.getAbsolutePath(), jarLocation);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // This dex stays in the APK as it was.
                            FileUtil.deleteDirectory(unzipJarDir.getAbsolutePath());
                            continue;
                        }
                        Logger.d("UNZIP JAR TIME", System.currentTimeMillis() - timer + " ms");
                    }


                    // Moving the original dex out of imqa_src to <name>_before.dex keeps it out of
                    // the new APK; dx later writes the edited dex under the original name.
                    new File(PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName + ".dex").toString())
                            .renameTo(new File(PathBuilder.getBuilder(sourceLocation).addPath(classesName + "_before.dex").toString()));


                    timer = System.currentTimeMillis();
                    JavacAction javacAction = new JavacAction(currentProject.getName());
                    javacAction.initProperty(currentProject);

                    Logger.d("BuildOptions", "lifecycleInject " + BuildOption.lifecycleInject + "");
                    Logger.d("BuildOptions", "networkInject " + BuildOption.networkInject + "");
                    Logger.d("BuildOptions", "fragmentInject " + BuildOption.fragmentInject + "");

                    Logger.d("IMQA Task", "BCI Execute");
                    // Injection runs inside the loop, over the classes of this dex file only.
                    String classesLocation = PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName).toString();
                    LifecycleExecutor lifecycleExecutor = new LifecycleExecutor(projectName);
                    // Both executors receive this dex's class tree; whatever they leave in
                    // classesLocation is what the jar step packs.
                    lifecycleExecutor.execute(manifestParser, classesLocation);


                    /* Inject Global */
                    GlobalExecutor globalExecutor = new GlobalExecutor();
                    globalExecutor.execute(manifestParser, classesLocation);

                    Logger.d("BuildTool version", BuildOption.buildToolVersion.toString());

                    Logger.d("BCI EXECUTE TIME", System.currentTimeMillis() - timer + " ms");


                    /* Compress Classes.jar */
                    {
                        timer = System.currentTimeMillis();

                        String editedJar = PathBuilder.getBuilder(sourceLocation)
                                .addPath("/imqa_src")
                                .addPath(classesName + "_edited.jar").toString();
                        // -C changes into the class tree first, so entries are stored relative to
                        // it, e.g. a/B.class rather than a full path.
                        String[] jarCompCommand = {"jar", "cvf", editedJar, "-C", classesLocation + "/", "."};

                        try {
                            // An exception is only printed; success is judged below by whether the
                            // jar file exists.
                            FileUtil.execCmd(jarCompCommand);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Without the jar this dex can't be rebuilt, so the APK is left as it was.
                        if (!new File(editedJar).exists()) {
                            Logger.d("Error", "jar failed : " + editedJar);
                            FileUtil.deleteDirectory(classesLocation);
                            return;
                        }

                        Logger.d("JAR COMPRESS TIME", System.currentTimeMillis() - timer + " ms");
                    }

                    /* Jar to dex */
                    {
                        timer = System.currentTimeMillis();
                        // Writes imqa_src/<name>.dex from the edited jar, taking the place of the
                        // dex moved aside earlier.
                        jarToDex(classesName);
                        Logger.d("JAR TO DEX TIME", System.currentTimeMillis() - timer + " ms");
                    }
                    // The unpacked tree, the dex2jar output and the edited jar are removed, so
                    // that only the new dex remains in imqa_src for this name.
                    if (!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation)
                            .addPath("/imqa_src")
                            .addPath(classesName).toString())) {
                        Logger.d("File Delete", "Fail at : " + PathBuilder.getBuilder(sourceLocation)
                                .addPath("/imqa_src")
                                .addPath(classesName).toString());
                    }


                    if (!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation)
                            .addPath(classesName + ".jar").toString())) {
                        Logger.d("File Delete", "Fail at : " + PathBuilder.getBuilder(sourceLocation)
                                .addPath(classesName + ".jar").toString());
                    }
                    if (!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation)
                            .addPath("/imqa_src")
                            .addPath(classesName + "_edited.jar").toString())) {
                        Logger.d("File Delete", "Fail at : " + PathBuilder.getBuilder(sourceLocation)
                                .addPath("/imqa_src")
                                .addPath(classesName + "_edited.jar").toString());
                    }
                }


            }
        }
        // Signature files from the original APK no longer match the edited contents, so META-INF
        // is dropped before repacking and the APK is signed afresh below.
        if (!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation)
                .addPath("/imqa_src/META-INF").toString())) {
            Logger.d("File Delete", "Fail at : " + PathBuilder.getBuilder(sourceLocation)
                    .addPath("/imqa_src/META-INF").toString());
        }


        // The original is kept as .backup, freeing its path for the aligned and signed output.
        new File(flavor.apkLocation).renameTo(new File(flavor.apkLocation + ".backup"));


        /* APK Compress */
        {
            timer = System.currentTimeMillis();


            /* ZIP */
            try {
                // The repacked archive is written beside the APK as .zip; a failure is only
                // printed, and signing still runs.
                FileUtil.compress(PathBuilder.getBuilder(sourceLocation + "/imqa_src").toString(), PathBuilder.getBuilder(flavor.apkLocation + ".zip").toString());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            Logger.d("ZIP COMPRESS TIME", System.currentTimeMillis() - timer + " ms");
        }


        timer = System.currentTimeMillis();

        /* Key signing */
        {
            Logger.d("KeySigning", "signKeyAlias " + buildType.signKeyAlias + "");
            Logger.d("KeySigning", "signKeyPassword " + (buildType.signKeyPassword == null ? "null" : "****"));

            Logger.d("KeySigning", "keyStorePath " + buildType.getKeyStorePath() + "");
            Logger.d("KeySigning", "keyStorePassword " + (buildType.keyStorePassword == null ? "null" : "****"));

            // apksigner is available from build tools 24.0.3
            if (BuildOption.buildToolVersion.majorVersion >= 24 && (BuildOption.buildToolVersion.majorVersion != 24 || BuildOption.buildToolVersion.minorVersion != 0 || Integer.valueOf(BuildOption.buildToolVersion.microVersion) >= 3)) {
                apksigning();
            } else {
                jarsigning();
            }
        }

        Logger.d("KEY SIGNING TIME", System.currentTimeMillis() - timer + " ms");


        Logger.d("APK Inject", "Success");

    }

    private void removeTempFiles() {
        if (!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation)
                .addPath("/imqa_src")
                .toString())) {
            Logger.d("File Delete", "Fail at : " + sourceLocation + "/imqa_src");
        }
        if (!FileUtil.deleteDirectory(flavor.apkLocation + ".backup")) {
            Logger.d("File Delete", "Fail at : " + flavor.apkLocation + ".apk.backup");
        }
        if (!FileUtil.deleteDirectory(flavor.apkLocation + ".zip")) {
            Logger.d("File Delete", "Fail at : " + flavor.apkLocation + ".zip");
        }
        for (String classesName : classesList) {
            if (!FileUtil.deleteDirectory(PathBuilder.getBuilder(sourceLocation)
                    .addPath(classesName + "_before.dex").toString())) {
                Logger.d("File Delete", "Fail at : " + sourceLocation + "/" + classesName + "_before.dex");
            }
        }
    }

    /**
     * Runs dx on imqa_src/<name>_edited.jar with output imqa_src/<name>.dex, using dx.bat on
     * Windows; an IOException is only printed.
     */
    private void jarToDex(String classesName) {
        String command = PathBuilder.getBuilder(toolLocation).addPath("/dx").toString();
        if (Os.isFamily(Os.FAMILY_WINDOWS)) {
            command = command + ".bat";
        }
        String[] jar2Dexcommand = {command, "--dex", "--debug",
                "--output=" + PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName + ".dex").toString(),
                PathBuilder.getBuilder(sourceLocation).addPath("/imqa_src").addPath(classesName + "_edited.jar").toString()};

        try {
            FileUtil.execCmd(jar2Dexcommand);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs the .zip in place with SHA1withRSA and checks it with jarsigner -verify. Only then
     * does it zipalign it to the APK path, because jarsigner signing rewrites the archive and
     * alignment must come after it.
     */
    private void jarsigning() {
        // Keystore, passwords and alias come from buildType; the alias is the last argument, after
        // the file to sign, as jarsigner expects.
        String[] jarsignerProc = {"jarsigner", "-verbose", "-sigalg", "SHA1withRSA", "-digestalg", "SHA1", "-keystore", PathBuilder.getBuilder(buildType.getKeyStorePath()).toString(),
                "-storepass", buildType.keyStorePassword, "-keypass", buildType.signKeyPassword,
                PathBuilder.getBuilder(flavor.apkLocation + ".zip").toString(), buildType.signKeyAlias};


        try {
            String result = FileUtil.execCmd(jarsignerProc);
            Logger.d("Jarsigner", result);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String[] jarsignerVerifyCommand = {"jarsigner", "-verify", PathBuilder.getBuilder(flavor.apkLocation + ".zip").toString()};

        try {

            String result = FileUtil.execCmd(jarsignerVerifyCommand);
            Logger.d("Jarsign verify", result);
        } catch (IOException e) {
            e.printStackTrace();
        }


        zipalign();
    }

    /**
     * Aligns first because apksigner's signature covers the final file layout. It then signs the
     * APK path in place, since --out and the input are the same file, and verifies it.
     */
    private void apksigning() {
        // zipalign the created file
        zipalign();

        String command = PathBuilder.getBuilder(toolLocation).addPath("/apksigner").toString();
        if (Os.isFamily(Os.FAMILY_WINDOWS)) {
            command = command + ".bat";
        }
        String[] apksignerProc = {command, "sign", "--ks", PathBuilder.getBuilder(buildType.getKeyStorePath()).toString(),
                "--ks-key-alias", buildType.signKeyAlias, "--ks-pass", "pass:" + buildType.keyStorePassword,
                "--key-pass", "pass:" + buildType.signKeyPassword, "--out", PathBuilder.getBuilder(flavor.apkLocation).toString(),
                PathBuilder.getBuilder(flavor.apkLocation).toString()};

        try {
            String result = FileUtil.execCmd(apksignerProc);
            Logger.d("Apksigner", result);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Verification runs the same apksigner command on the signed APK; its output is only
        // logged.
        String[] apksignerVerifyCommand = {command, "verify", PathBuilder.getBuilder(flavor.apkLocation).toString()};

        try {
            String result = FileUtil.execCmd(apksignerVerifyCommand);
            Logger.d("Apksign verify", result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the .zip to the APK path with 4-byte alignment, -f allowing the output to be
     * overwritten, then checks the result with -c; failures are only printed.
     */
    private void zipalign() {
        String command = PathBuilder.getBuilder(toolLocation).addPath("/zipalign").toString();
        if (Os.isFamily(Os.FAMILY_WINDOWS)) {
            command = command + ".exe";
        }

        String[] zipalignCommand = {command, "-f", "-v", "4", PathBuilder.getBuilder(flavor.apkLocation + ".zip").toString(),
                PathBuilder.getBuilder(flavor.apkLocation).toString()};

        try {
            String result = FileUtil.execCmd(zipalignCommand);
            Logger.d("Zipalign", result);

        } catch (IOException e) {
            e.printStackTrace();
        }

        String[] zipalignVerifyCommand = {command, "-c", "-v", "4", PathBuilder.getBuilder(flavor.apkLocation).toString()};

        try {
            String result = FileUtil.execCmd(zipalignVerifyCommand);
            Logger.d("Zipalign Verify", result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
