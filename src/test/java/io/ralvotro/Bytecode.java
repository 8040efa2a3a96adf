/*
 * Test helpers that load a class file into an ASM tree and reduce its methods to short text
 * listings. Tests then check what instrumentation inserted by counting lines. copyClass puts a
 * compiled test class in a folder for the transformers to rewrite, and verify loads the result so
 * the JVM checks it.
 */
package io.ralvotro;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.util.Printer;

/**
 * Reads class files the way javap -c shows them: calls, casts, fields, constants and returns.
 */
public class Bytecode {

    public static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        // With no flags, labels, line numbers and frames are read as well, and they show up as
        // instructions.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    public static ClassNode read(File classFile) throws IOException {
        return read(Files.readAllBytes(classFile.toPath()));
    }

    /** The listing of every method called name, one instruction a line, e.g. "INVOKESTATIC a/B.c". */
    public static List<String> code(ClassNode node, String name) {
        List<String> lines = new ArrayList<>();
        for (MethodNode method : node.methods) {
            if (!method.name.equals(name)) {
                continue;
            }
            for (AbstractInsnNode insn : method.instructions) {
                // Labels, line numbers and frames have a negative opcode and fall through every
                // case below, so they add no line.
                String opcode = insn.getOpcode() < 0 ? "" : Printer.OPCODES[insn.getOpcode()];
                if (insn instanceof MethodInsnNode) {
                    // Only owner and name are kept, so overloads print alike, e.g. "INVOKESTATIC
                    // io/ralvotro/mpm/lifecycle/FragmentLifecycle.enter".
                    lines.add(opcode + " " + ((MethodInsnNode) insn).owner + "." + ((MethodInsnNode) insn).name);
                } else if (insn instanceof InvokeDynamicInsnNode) {
                    lines.add(opcode + " " + ((InvokeDynamicInsnNode) insn).name);
                } else if (insn instanceof TypeInsnNode) {
                    lines.add(opcode + " " + ((TypeInsnNode) insn).desc);
                } else if (insn instanceof FieldInsnNode) {
                    lines.add(opcode + " " + ((FieldInsnNode) insn).name);
                } else if (insn instanceof LdcInsnNode) {
                    // Constants print by value, so a pushed method name shows as "LDC onCreate".
                    lines.add("LDC " + ((LdcInsnNode) insn).cst);
                } else if (insn.getOpcode() >= Opcodes.IRETURN && insn.getOpcode() <= Opcodes.RETURN) {
                    lines.add("RETURN");
                }
            }
        }
        return lines;
    }

    public static List<String> code(File classFile, String name) throws IOException {
        return code(read(classFile), name);
    }

    public static int count(List<String> lines, String line) {
        return Collections.frequency(lines, line);
    }

    /** Copies a class of the test class path into dir, under its package folders. */
    public static File copyClass(Class<?> type, File dir) throws IOException {
        String path = type.getName().replace('.', '/') + ".class";
        File target = new File(dir, path);
        target.getParentFile().mkdirs();
        try (InputStream in = type.getClassLoader().getResourceAsStream(path)) {
            Files.copy(in, target.toPath());
        }
        return target;
    }

    /** Defines and initialises the class, so the JVM's verifier checks it. */
    public static Class<?> verify(File classFile) throws Exception {
        byte[] bytes = Files.readAllBytes(classFile.toPath());
        // A new loader on each call lets the same class name be defined again in every test. Its
        // parent resolves all other types from the test class path.
        ClassLoader loader = new ClassLoader(Bytecode.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(null, bytes, 0, bytes.length);
            }
        }.define().getClassLoader();
        // Passing true makes Class.forName initialise the class, so it is linked and verified and
        // bad bytecode throws here.
        return Class.forName(read(bytes).name.replace('/', '.'), true, loader);
    }
}
