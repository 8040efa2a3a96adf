package io.ralvotro.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.ralvotro.Bytecode;
import io.ralvotro.fixture.ChildFragment;
import io.ralvotro.fixture.FixtureFragment;
import io.ralvotro.fixture.StartFragment;
import io.ralvotro.injector.graphs.FragmentInjectDecision;
import io.ralvotro.injector.graphs.FragmentMethodDecision;
import io.ralvotro.injector.util.BuildOption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class FragmentTransformTest {
    private static final String ENTER = "INVOKESTATIC io/ralvotro/mpm/lifecycle/FragmentLifecycle.enter";
    private static final String EXIT = "INVOKESTATIC io/ralvotro/mpm/lifecycle/FragmentLifecycle.exit";
    private static final String TX_ID = "__IMQA_FRAGMENT_TX_ID";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void newBuild() {
        // As CompileAction does for each build location.
        BuildOption.init();
        FragmentVisitor.isInject = new HashSet<>();
        FragmentBehaviorVisitor.isInject = new HashSet<>();
        FragmentMakerFinder.isInjectFragmentBehavior = new HashSet<>();
    }

    @Test
    public void aFragmentGetsItsTransactionIdAndTrackedLifecycle() throws Exception {
        File classFile = Bytecode.copyClass(FixtureFragment.class, temp.getRoot());
        GlobalTransformer.doTransform(classFile);
        ClassNode node = Bytecode.read(classFile);

        // Two constructors, one field, set by each of them.
        assertEquals(1, node.fields.stream().filter(field -> field.name.equals(TX_ID)).count());
        assertEquals(2, Bytecode.count(Bytecode.code(node, "<init>"), "PUTFIELD " + TX_ID));
        List<String> onCreateView = Bytecode.code(node, "onCreateView");
        assertEquals(Arrays.asList("GETFIELD " + TX_ID, "LDC onCreateView", ENTER, "GETFIELD " + TX_ID, "LDC onCreateView", EXIT, "RETURN"), onCreateView);
        assertEquals(Arrays.asList("GETFIELD " + TX_ID, "LDC onCreate", ENTER, "INVOKESPECIAL android/app/Fragment.onCreate",
                "GETFIELD " + TX_ID, "LDC onCreate", EXIT, "RETURN"), Bytecode.code(node, "onCreate"));
        for (String added : new String[] {"onStart", "onResume"}) {
            assertEquals(Arrays.asList("GETFIELD " + TX_ID, "LDC " + added, ENTER, "INVOKESPECIAL android/app/Fragment." + added,
                    "GETFIELD " + TX_ID, "LDC " + added, EXIT, "RETURN"), Bytecode.code(node, added));
        }
        Bytecode.verify(classFile);
    }

    @Test
    public void onlyDirectAppSubclassesOfAFragmentAreTouched() throws Exception {
        File child = Bytecode.copyClass(ChildFragment.class, temp.getRoot());
        GlobalTransformer.doTransform(child);
        File library = fragmentClass("androidx/fragment/app/LibraryFragment");
        GlobalTransformer.doTransform(library);

        for (File classFile : new File[] {child, library}) {
            String text = new String(Files.readAllBytes(classFile.toPath()), StandardCharsets.ISO_8859_1);
            assertFalse(classFile.getName(), text.contains(TX_ID) || text.contains("FragmentLifecycle"));
        }
    }

    @Test
    public void transformingTheSameFileAgainAddsNothing() throws Exception {
        File classFile = Bytecode.copyClass(FixtureFragment.class, temp.getRoot());
        GlobalTransformer.doTransform(classFile);
        List<String> first = listing(classFile);
        GlobalTransformer.doTransform(classFile);
        assertEquals(first, listing(classFile));
        Bytecode.verify(classFile);
    }

    @Test
    public void anExistingOnStartIsInstrumentedNotAddedAgain() throws Exception {
        File classFile = Bytecode.copyClass(StartFragment.class, temp.getRoot());
        GlobalTransformer.doTransform(classFile);
        ClassNode node = Bytecode.read(classFile);
        assertEquals(1, node.methods.stream().filter(method -> method.name.equals("onStart")).count());
        List<String> onStart = Bytecode.code(node, "onStart");
        assertEquals(onStart.toString(), 1, Bytecode.count(onStart, ENTER));
        assertEquals(onStart.toString(), 1, Bytecode.count(onStart, "INVOKESPECIAL android/app/Fragment.onStart"));
    }

    @Test
    public void aFragmentInTheDefaultPackageIsTransformed() throws Exception {
        File classFile = fragmentClass("DefaultFragment");
        GlobalTransformer.doTransform(classFile);
        assertEquals(1, Bytecode.read(classFile).fields.stream().filter(field -> field.name.equals(TX_ID)).count());
    }

    @Test
    public void theGraphVisitorEndsAClassWithNoSelectedMethod() throws Exception {
        ClassWriter cw = new ClassWriter(0);
        new ClassReader(Files.readAllBytes(fragmentClass("DefaultFragment").toPath())).accept(
                new ExtendsGraphVisitor(cw, new FragmentInjectDecision(), new FragmentMethodDecision(), new HashMap<>()), 0);
        assertEquals("DefaultFragment", Bytecode.read(cw.toByteArray()).name);
    }

    /** A class with only a constructor, extending android/app/Fragment. */
    private File fragmentClass(String name) throws Exception {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "android/app/Fragment", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "android/app/Fragment", "<init>", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        cw.visitEnd();
        File classFile = temp.newFile(name.substring(name.lastIndexOf('/') + 1) + ".class");
        Files.write(classFile.toPath(), cw.toByteArray());
        return classFile;
    }

    private static List<String> listing(File classFile) throws Exception {
        ClassNode node = Bytecode.read(classFile);
        List<String> lines = new ArrayList<>();
        node.fields.forEach(field -> lines.add(field.name));
        for (MethodNode method : node.methods) {
            lines.add(method.name + method.desc);
            lines.addAll(Bytecode.code(node, method.name));
        }
        return lines;
    }
}
