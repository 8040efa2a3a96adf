/*
 * Checks the plugin through real builds and in isolation. Three tests run gradle on copies of the
 * sample app with the probe appended, and match the printed dependencies and the action counts of
 * each task. One calls each action directly after setting BuildOption.stop. One applies the plugin
 * to an empty ProjectBuilder project and expects evaluation to fail.
 */
package io.ralvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.ralvotro.injector.ApkAction;
import io.ralvotro.injector.BuildType;
import io.ralvotro.injector.CompileAction;
import io.ralvotro.injector.Flavor;
import io.ralvotro.injector.MapUploadAction;
import io.ralvotro.injector.util.BuildOption;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Test;

public class IMQAPluginTest {

    @Test
    public void appliedToTheSampleAppItAddsTheSdkAndAttachesToEveryAssembleTask() throws Exception {
        SampleApp sample = SampleApp.defaultBuild();
        // The build output is the assertion message, so a failure shows the gradle log.
        assertEquals(sample.output, 0, sample.exitCode);
        assertTrue(sample.output, sample.output.contains("IMPLEMENTATION [io.ralvotro:imqa-mpm-client:2.27.9, "
                + "io.ralvotro:imqa-crash-client:2.27.5, io.ralvotro:imqa-core:2.27.5]"));
        // The stand-in's assemble tasks have no actions of their own.
        assertTrue(sample.output, sample.output.contains("ACTIONS assembleDebug 2"));
        assertTrue(sample.output, sample.output.contains("ACTIONS assembleRelease 2"));
        assertTrue(sample.output, sample.output.contains("compileAction execute"));
    }

    @Test
    public void eachModuleAttachesOnlyItsOwnBuildTypes() throws Exception {
        // Module app2 gets the same build script, so each module's probe prints its own lines.
        SampleApp sample = SampleApp.copy(SampleApp.PROBE);
        Files.createDirectories(sample.file("app2").toPath());
        Files.copy(sample.file("app/build.gradle").toPath(), sample.file("app2/build.gradle").toPath());
        Files.write(sample.file("settings.gradle").toPath(), "\ninclude ':app2'\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        sample.run("help");
        assertEquals(sample.output, 0, sample.exitCode);
        // Splitting on a line that appears twice gives three pieces, so this asserts that exactly
        // two modules report two actions on assembleDebug.
        assertEquals(sample.output, 3, sample.output.split("ACTIONS assembleDebug 2\n", -1).length);
    }

    @Test
    public void mpmOptionOffLeavesTheMpmClientOut() throws Exception {
        SampleApp sample = SampleApp.copy("ext.IMQAMPM = false\n" + SampleApp.PROBE);
        sample.run("help");
        assertEquals(sample.output, 0, sample.exitCode);
        // Only the MPM client drops out, while the crash client and core stay.
        assertTrue(sample.output, sample.output.contains("IMPLEMENTATION [io.ralvotro:imqa-crash-client:2.27.5, io.ralvotro:imqa-core:2.27.5]"));
    }

    @Test
    public void stopTurnsEveryActionOff() {
        // Options are reset before and after, because this test changes static state that other
        // tests read.
        BuildOption.init();
        BuildOption.stop = true;
        BuildType debug = new BuildType();
        debug.typeName = "debug";
        // Past the stop check each action would need its task.
        new CompileAction(BuildOption.locationType, "app", debug, new Flavor()).execute(null);
        new ApkAction(debug, new Flavor()).execute(null);
        new MapUploadAction(debug, new Flavor()).execute(null);
        BuildOption.init();
    }

    @Test
    public void withoutTheAndroidExtensionTheBuildFails() {
        Project project = ProjectBuilder.builder().build();
        project.getPluginManager().apply("io.ralvotro");
        try {
            ((ProjectInternal) project).evaluate();
            fail("evaluated without an android extension");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // Gradle wraps the failure, so the innermost cause carries the message that should
            // mention android.
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage(), cause.getMessage().contains("android"));
        }
    }
}
