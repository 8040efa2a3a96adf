/*
 * Passes a class to the next visitor unchanged while remembering its name and superclass. It wraps
 * a method in an InjectMethodInfoVisitor only when the method decision accepts it and the shared
 * map flags the class as injected. Each wrapper builds class info and hands it back through
 * setInjectClassInfo, and visitEnd takes it from the last wrapper again, so getInjectClassInfo is
 * meaningful only after the whole class has been visited. Methods must arrive after visit, because
 * they read the names it stores.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.graphs.DecisionInjectClass;
import io.ralvotro.injector.graphs.DecisionInjectMethod;
import io.ralvotro.injector.graphs.InjectClassInfo;
import io.ralvotro.injector.util.Logger;

import java.util.HashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ExtendsGraphVisitor extends ClassVisitor {

  private String superName = "";
  private String className = "";

  private InjectClassInfo injectClassInfo;

  private DecisionInjectClass decisionInjectClass;
  private DecisionInjectMethod decisionInjectMethod;
  private InjectMethodInfoVisitor injectMethodVisitor;
  private HashMap<String, Boolean> isInjectedClass;

  public ExtendsGraphVisitor(ClassVisitor cv, DecisionInjectClass decisionInjectClass,
      DecisionInjectMethod decisionInjectMethod, HashMap<String, Boolean> isInjectedClass) {
    super(Opcodes.ASM7, cv);
    this.decisionInjectClass = decisionInjectClass;
    this.decisionInjectMethod = decisionInjectMethod;
    this.isInjectedClass = isInjectedClass;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName,
      String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
    this.superName = superName;
    this.className = name;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    // The next visitor's method is created first, so a wrapped method still reaches it through the
    // returned wrapper.
    MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
    Logger.d("IMQA Method Desc", desc);
    Logger.d("IMQA Method Name", name);
    InjectMethod injectMethod = new InjectMethod();
    injectMethod.methodName = name;
    injectMethod.className = className;
    injectMethod.desc = desc;
    // Short-circuit evaluation means the map lookup runs only after decideInject accepts the
    // method, and it unboxes the flag stored for the current class.
    if (decisionInjectMethod.decideInject(injectMethod) && isInjectedClass.get(className).booleanValue()) {
      // Replaced for every accepted method, so visitEnd sees only the last one.
      injectMethodVisitor = new InjectMethodInfoVisitor(mv, injectMethod, superName, decisionInjectClass, decisionInjectMethod, this);
      return injectMethodVisitor;
    } else {
      return mv;
    }
  }

  @Override
  public void visitEnd() {
    // A class in which no method passed the injection check keeps no class info.
    if (injectMethodVisitor != null) {
      injectClassInfo = injectMethodVisitor.getInjectClassInfo();
    }
    super.visitEnd();
  }

  public String getSuperName() {
    return superName;
  }

  public String getClassName() {
    return className;
  }

  public void setInjectClassInfo(InjectClassInfo injectClassInfo) {
    this.injectClassInfo = injectClassInfo;
  }

  public InjectClassInfo getInjectClassInfo() {
    return injectClassInfo;
  }

  public HashMap<String, Boolean> getIsInjectedClass() {
    return this.isInjectedClass;
  }
}
