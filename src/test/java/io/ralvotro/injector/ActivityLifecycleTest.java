package io.ralvotro.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.ralvotro.Bytecode;
import io.ralvotro.IMQAPlugin;
import io.ralvotro.SampleApp;
import io.ralvotro.fixture.BuildConfig;
import io.ralvotro.fixture.FixtureActivity;
import io.ralvotro.fixture.FullActivity;
import io.ralvotro.fixture.PlainActivity;
import io.ralvotro.fixture.RelativeActivity;
import io.ralvotro.injector.util.BuildOption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActivityLifecycleTest {
    private static final String ENTER = "INVOKESTATIC io/ralvotro/mpm/lifecycle/ActivityLifecycle.enter";
    private static final String EXIT = "INVOKESTATIC io/ralvotro/mpm/lifecycle/ActivityLifecycle.exit";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void defaults() {
        BuildOption.init();
        BuildOption.packageName = "";
    }

    @Test
    public void assembleAddsTheHooksToEveryActivityOfTheManifestOnce() throws Exception {
        SampleApp sample = SampleApp.defaultBuild();
        assertEquals(sample.output, 0, sample.exitCode);
        // A second build without clean must not add a second pair.
        sample.run("assembleDebug");
        assertEquals(sample.output, 0, sample.exitCode);
        File classes = sample.file("app/build/intermediates/javac/debug/classes/com/example/app");
        for (String[] method : new String[][] {{"MainActivity", "onCreate"}, {"MainActivity", "onResume"}, {"SecondActivity", "onCreate"}}) {
            List<String> code = Bytecode.code(new File(classes, method[0] + ".class"), method[1]);
            assertEquals(code.toString(), Arrays.asList("LDC " + method[1], ENTER), code.subList(0, 2));
            assertEquals(code.toString(), Arrays.asList("LDC " + method[1], EXIT, "RETURN"), code.subList(code.size() - 3, code.size()));
            assertEquals(code.toString(), 1, Bytecode.count(code, ENTER));
        }
    }

    @Test
    public void aClassFolderSpeltTwoWaysIsRewrittenOnce() throws Exception {
        SampleApp sample = SampleApp.copy("");
        sample.run("assembleDebug");
        // BuildLocation finds the folder under project.home and again under "<root>/./app/build".
        Files.write(sample.file("gradle.properties").toPath(), ("project.home=" + sample.file("app/build").getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
        sample.run("assembleDebug");
        assertEquals(sample.output, 0, sample.exitCode);
        File classes = sample.file("app/build/intermediates/javac/debug/classes/com/example/app");
        for (String[] method : new String[][] {{"MainActivity", "onCreate"}, {"MainActivity", "onResume"}, {"SecondActivity", "onCreate"}}) {
            List<String> code = Bytecode.code(new File(classes, method[0] + ".class"), method[1]);
            assertEquals(code.toString(), 1, Bytecode.count(code, ENTER));
            assertEquals(code.toString(), 1, Bytecode.count(code, EXIT));
        }
        assertEquals(1, Bytecode.count(Bytecode.code(new File(classes, "MainActivity.class"), "load"), "INVOKESTATIC io/ralvotro/core/http/ConnectionWrapper.wrap"));
        assertEquals(1, Bytecode.read(new File(classes, "SampleFragment.class")).fields.stream().filter(field -> field.name.equals("__IMQA_FRAGMENT_TX_ID")).count());
    }

    @Test
    public void theCompileClassesLocationIsListed() {
        IMQAPlugin.PROJECT_PATH_JAVA = null;
        BuildType debug = new BuildType();
        debug.typeName = "debug";
        ArrayList<String> locations = new ArrayList<>();
        BuildLocation.addBuildLocation("/p/app/build", BuildOption.BUILD_LOCATION_TYPE.javacCompileClasses, debug, locations, new Flavor());
        assertEquals(Arrays.asList("/p/app/build/intermediates/javac/debug/compileDebugJavaWithJavac/classes"), locations);
    }

    @Test
    public void theThreeNameFormsResolveToTheirClassFiles() throws Exception {
        String[][] forms = {{".RelativeActivity", "RelativeActivity"}, {"PlainActivity", "PlainActivity"}, {"io.ralvotro.fixture.FullActivity", "FullActivity"}};
        File dir = temp.newFolder();
        for (Class<?> activity : new Class<?>[] {RelativeActivity.class, PlainActivity.class, FullActivity.class}) {
            Bytecode.copyClass(activity, dir);
        }
        for (String[] form : forms) {
            new ProjectActivityInjector("app", "io/ralvotro/fixture", form[0], dir.getAbsolutePath()).doInject();
            List<String> code = Bytecode.code(new File(dir, "io/ralvotro/fixture/" + form[1] + ".class"), "onCreate");
            assertEquals(form[0], 1, Bytecode.count(code, ENTER));
        }
    }

    @Test
    public void aLibraryActivityIsRefusedUnlessLibraryActivitiesAreOn() throws Exception {
        try {
            new ProjectActivityInjector("app", "io/ralvotro/fixture", "com.library.LibraryActivity", "");
            fail("library activity accepted");
        } catch (InjectorException e) {
            assertEquals("Library Activity Found Exception", e.getMessage());
        }
        BuildOption.libraryActivityInject = true;
        new ProjectActivityInjector("app", "io/ralvotro/fixture", "com.library.LibraryActivity", "");
    }

    @Test
    public void anExplicitPackageNameWinsOverTheManifestAndBuildConfig() throws Exception {
        File dir = temp.newFolder();
        Bytecode.copyClass(BuildConfig.class, dir);
        File manifest = temp.newFile("AndroidManifest.xml");
        Files.write(manifest.toPath(), "<manifest package=\"com.manifest\"/>".getBytes(StandardCharsets.UTF_8));
        BuildOption.manifestLocation = manifest.getAbsolutePath();

        new AndroidBuildConfig("app", "debug", new Flavor(), dir.getAbsolutePath(), null);
        assertEquals("io.ralvotro.fixture", BuildOption.packageName);
        assertEquals("com.manifest", new AndroidManifestParser("app", "", "debug", "").getPackageName());

        BuildOption.packageName = "com.explicit";
        new AndroidBuildConfig("app", "debug", new Flavor(), dir.getAbsolutePath(), null);
        assertEquals("com.explicit", BuildOption.packageName);
        assertEquals("com.explicit", new AndroidManifestParser("app", "", "debug", BuildOption.packageName).getPackageName());
    }

    @Test
    public void aMethodWithTwoReturnsGetsExitAtBoth() throws Exception {
        File dir = temp.newFolder();
        File classFile = Bytecode.copyClass(FixtureActivity.class, dir);
        new ProjectActivityInjector("app", "io/ralvotro/fixture", "FixtureActivity", dir.getAbsolutePath()).doInject();
        List<String> code = Bytecode.code(classFile, "onCreate");
        assertEquals(code.toString(), 2, Bytecode.count(code, "RETURN"));
        assertEquals(code.toString(), 2, Bytecode.count(code, EXIT));
        Bytecode.verify(classFile);
    }
}
