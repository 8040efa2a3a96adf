/*
 * Forwards a class to the next visitor while noting its superclass, marking the class as root when
 * that superclass is null or empty, and setting isFind when the class declares a method with the
 * given name and descriptor. Both flags hold their answer only after the class has been visited
 * through.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.util.Logger;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class FindClassVisitor extends ClassVisitor {

  private String superClass = "";
  private boolean isRoot = false;
  private boolean isFind = false;

  private String findName = "";
  private String findDesc = "";

  public FindClassVisitor(ClassVisitor cv, String findName, String findDesc) {
    super(Opcodes.ASM7, cv);
    this.findName = findName;
    this.findDesc = findDesc;

    Logger.d("METHOD > " + findName + ", " + findDesc);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName,
      String[] interfaces) {
    cv.visit(version, access, name, signature, superName, interfaces);
    superClass = superName;
    Logger.d("SUPER NAME : " + superName);

    // ASM reports a null superclass for java/lang/Object, which is what marks a class as root
    // here.
    if ((superClass == null) || superClass.equals("")) {
      Logger.d("SUPER EMPTY");
      isRoot = true;
    }
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    Logger.d("METHOD < " + name + ", " + desc);
    // Name and descriptor must both match, so an overload with other parameters is not found.
    if (name.equals(findName) && desc.equals(findDesc)) {
      Logger.d("METHOD FIND");
      isFind = true;
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  @Override
  public void visitEnd() {
    cv.visitEnd();
  }

  public String getSuperClass() {
    return superClass;
  }

  public boolean isRoot() {
    return isRoot;
  }

  public boolean isFind() {
    return isFind;
  }
}
