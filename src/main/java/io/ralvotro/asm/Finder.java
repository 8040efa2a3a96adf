/*
 * Contract for a per-class matcher: init resets state, find tests a class against a superclass or
 * interface name, getVisitor may wrap a method, and visitEnd ends the class on the given visitor.
 */
package io.ralvotro.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

public interface Finder {
  public void init();

  public boolean find(String name, String superName, String[] interfaceList);

  public MethodVisitor getVisitor(String[] interfaceList, String className, String superClass,
      int access, String name, String desc,
      MethodVisitor mv);

  void visitEnd(ClassVisitor cv, String className, String superClass,
      String[] interfaceList);

}
