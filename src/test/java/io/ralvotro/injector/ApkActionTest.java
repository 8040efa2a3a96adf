package io.ralvotro.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.googlecode.dex2jar.tools.Dex2jarCmd;

import io.ralvotro.Bytecode;
import io.ralvotro.SampleApp;
import io.ralvotro.injector.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.tree.ClassNode;

public class ApkActionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void repackagingRewritesTheBuiltApkWithEachInjectionOnce() throws Exception {
        // In a folder with a space in its name.
        SampleApp sample = SampleApp.copy("ext.IMQARepackaging = true\n", "sample app");
        sample.run("assembleDebug");
        assertEquals(sample.output, 0, sample.exitCode);
        File apk = sample.file("app/build/outputs/apk/debug/app-debug.apk");
        assertTrue(new File(apk.getPath() + ".backup").exists());
        assertEquals(0, new ProcessBuilder("apksigner", "verify", apk.getPath()).start().waitFor());
        assertEquals(0, new ProcessBuilder("zipalign", "-c", "4", apk.getPath()).start().waitFor());

        File dex = temp.newFile("classes.dex");
        try (ZipFile zip = new ZipFile(apk); InputStream in = zip.getInputStream(zip.getEntry("classes.dex"))) {
            Files.copy(in, dex.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File jar = new File(temp.getRoot(), "classes.jar");
        new Dex2jarCmd().doMain(dex.getPath(), "--force", "-o", jar.getPath());
        try (ZipFile classes = new ZipFile(jar)) {
            ClassNode main = read(classes, "com/example/app/MainActivity");
            for (String method : new String[] {"onCreate", "onResume"}) {
                assertEquals(method, 1, Bytecode.count(Bytecode.code(main, method), "INVOKESTATIC io/ralvotro/mpm/lifecycle/ActivityLifecycle.enter"));
            }
            assertEquals(1, Bytecode.count(Bytecode.code(main, "onCreate"), "INVOKESTATIC io/ralvotro/mpm/event/IMQAOnClickListener.newInstance"));
            assertEquals(1, Bytecode.count(Bytecode.code(main, "load"), "INVOKESTATIC io/ralvotro/core/http/ConnectionWrapper.wrap"));
            ClassNode second = read(classes, "com/example/app/SecondActivity");
            assertEquals(1, Bytecode.count(Bytecode.code(second, "onCreate"), "INVOKESTATIC io/ralvotro/mpm/lifecycle/ActivityLifecycle.exit"));
            ClassNode fragment = read(classes, "com/example/app/SampleFragment");
            assertEquals(1, fragment.fields.stream().filter(field -> field.name.equals("__IMQA_FRAGMENT_TX_ID")).count());
            for (String method : new String[] {"onCreateView", "onCreate", "onStart", "onResume"}) {
                assertEquals(method, 1, Bytecode.count(Bytecode.code(fragment, method), "INVOKESTATIC io/ralvotro/mpm/lifecycle/FragmentLifecycle.enter"));
            }
        }
    }

    @Test
    public void repackagingSignsWithTheSigningConfigOfTheBuildType() throws Exception {
        SampleApp sample = SampleApp.copy("ext.IMQARepackaging = true\n"
                + "android {\n"
                + "  signingConfigs { release { storeFile = file('release.jks'); storePassword = 'store-pass'; keyAlias = 'sample'; keyPassword = 'key-pass' } }\n"
                + "  buildTypes { release { signingConfig = signingConfigs.release } }\n"
                + "}\n");
        File keystore = sample.file("app/release.jks");
        assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-storetype", "JKS", "-keystore", keystore.getPath(), "-alias", "sample",
                "-storepass", "store-pass", "-keypass", "key-pass", "-dname", "CN=Sample Release", "-keyalg", "RSA").inheritIO().start().waitFor());
        sample.run("assembleRelease");
        assertEquals(sample.output, 0, sample.exitCode);
        assertTrue(sample.output, sample.output.contains("KeySigning : keyStorePath " + keystore.getAbsolutePath()));
        assertTrue(sample.output, sample.output.contains("APK Inject : Success"));
        Process verify = new ProcessBuilder("apksigner", "verify", "--print-certs", sample.file("app/build/outputs/apk/release/app-release.apk").getPath()).start();
        String certificates = new String(FileUtil.readAll(verify.getInputStream()), StandardCharsets.UTF_8);
        assertEquals(0, verify.waitFor());
        assertTrue(certificates, certificates.contains("certificate DN: CN=Sample Release"));
    }

    @Test
    public void aFailingJarToolLeavesTheApkAsItWas() throws Exception {
        SampleApp sample = SampleApp.copy("ext.IMQARepackaging = true\n");
        File jar = new File(temp.newFolder("bin"), "jar");
        Files.write(jar.toPath(), "#!/bin/sh\nexit 1\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(jar.setExecutable(true));
        sample.environment.put("PATH", jar.getParent() + File.pathSeparator + System.getenv("PATH"));
        sample.run("assembleDebug");
        assertEquals(sample.output, 0, sample.exitCode);
        assertFalse(sample.output, sample.output.contains("APK Inject : Success"));
        File apk = sample.file("app/build/outputs/apk/debug/app-debug.apk");
        assertFalse(new File(apk.getPath() + ".backup").exists());
        try (ZipFile zip = new ZipFile(apk)) {
            assertNotNull(zip.getEntry("classes.dex"));
        }
    }

    @Test
    public void theAaptFormReadsThePackageAndOnlyTheActivities() throws Exception {
        String dump = new File(getClass().getResource("/aapt-dump.txt").toURI()).getPath();
        AndroidManifestParser parser = new AndroidManifestParser(new String[] {"cat", dump});
        assertEquals("com.example.dump", parser.getPackageName());
        assertEquals(Arrays.asList(".MainActivity", "com.example.dump.settings.SettingsActivity"), parser.getActivityList());
    }

    private ClassNode read(ZipFile jar, String name) throws Exception {
        File classFile = temp.newFile();
        try (InputStream in = jar.getInputStream(jar.getEntry(name + ".class"))) {
            Files.copy(in, classFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Bytecode.read(classFile);
    }
}
