package io.ralvotro.asm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Rewrites one class file in place: GlobalClassVisitor (fragments, listeners) in front of
 * GlobalMethodVisitor (network call sites).
 */
public class GlobalTransformer {

  private static HashMap<CheckList, InjectMethod> globalCheck = new HashMap<>();

  public static void setGlobalCheck(HashMap<CheckList, InjectMethod> checkList) {
    globalCheck = checkList;
  }

  public static void doTransform(File classFile) {
    try {
      ClassReader cr = new ClassReader(Files.readAllBytes(classFile.toPath()));
      ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
      GlobalMethodVisitor methodVisitor = new GlobalMethodVisitor(cw, classFile.getName());
      methodVisitor.addCheckList(globalCheck);
      // The AdviceAdapter-based visitors only accept expanded frames.
      cr.accept(new GlobalClassVisitor(methodVisitor), ClassReader.EXPAND_FRAMES);
      Files.write(classFile.toPath(), cw.toByteArray());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
