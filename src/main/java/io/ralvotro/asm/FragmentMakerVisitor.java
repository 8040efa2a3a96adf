package io.ralvotro.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;

/**
 * Body of a lifecycle method added to a fragment that lacks it: the super call, instrumented as a
 * FragmentVisitor is. The caller emits the return and calls endMethod.
 */
public class FragmentMakerVisitor extends FragmentVisitor {

  private String superClass;

  public FragmentMakerVisitor(String className, int access, String name, String superClass,
      String desc, MethodVisitor mv, ClassVisitor cv) {
    super(className, access, name, desc, mv, null);
    this.superClass = superClass;
  }

  @Override
  public void visitCode() {
    super.visitCode();
    loadThis();
    loadArgs();
    visitMethodInsn(INVOKESPECIAL, superClass, getName(), methodDesc, false);
  }
}
