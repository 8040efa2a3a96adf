/*
 * Sits in front of the next class visitor and stacks visitors for each method. When fragment
 * injection is on, the fragment finder's wrapper goes on first, and when listener injection is on,
 * a LambdaEventVisitor goes on after it. The class name, super name and interfaces are recorded in
 * visit, so visitMethod and visitEnd can hand them to the finder.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.util.BuildOption;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Drives the fragment finder over one class and wraps every method for lambda listeners.
 */
public class GlobalClassVisitor extends ClassVisitor {

  private Finder fragmentFinder;
  private String className;
  private String superName;
  private String[] interfaces;

  public GlobalClassVisitor(ClassVisitor cv) {
    super(Opcodes.ASM7, cv);
    // The finder is created only when fragment injection is on at construction, and a null finder
    // skips every finder call below.
    if (BuildOption.fragmentInject) {
      fragmentFinder = new FragmentMakerFinder(this);
    }
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName,
      String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    this.className = name;
    this.superName = superName;
    this.interfaces = interfaces;
    if (fragmentFinder != null) {
      fragmentFinder.init();
    }
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (fragmentFinder != null) {
      mv = fragmentFinder.getVisitor(interfaces, className, superName, access, name, desc, mv);
    }
    if (BuildOption.eventListenerInject) {
      // This wraps last, so ASM hands each instruction to the lambda visitor first, which then
      // passes it on to the finder's wrapper.
      mv = new LambdaEventVisitor(className, access, name, desc, mv);
    }
    return mv;
  }

  @Override
  public void visitEnd() {
    // The finder adds the missing lifecycle methods to the next visitor and ends the class itself.
    if (fragmentFinder != null) {
      fragmentFinder.visitEnd(cv, className, superName, interfaces);
    } else {
      super.visitEnd();
    }
  }
}
