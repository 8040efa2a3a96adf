/*
 * Watches the call instructions of one method the method decision chose and forwards each of them
 * unchanged. When the method ends, the method is recorded in a fresh InjectClassInfo unless
 * callsSuperMethod was left set, and recording removes its name from the list of methods to
 * create. The names still in that list are then copied into the info's make list, and the info is
 * handed to the owning ExtendsGraphVisitor.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.graphs.DecisionInjectClass;
import io.ralvotro.injector.graphs.DecisionInjectMethod;
import io.ralvotro.injector.graphs.InjectClassInfo;
import io.ralvotro.injector.util.Logger;

import java.util.ArrayList;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class InjectMethodInfoVisitor extends MethodVisitor {

  private String superClassName;
  private InjectClassInfo injectClassInfo;
  private DecisionInjectClass decisionInjectClass;
  private DecisionInjectMethod decisionInjectMethod;
  private ExtendsGraphVisitor ev;
  private ArrayList<String> makeMethods;
  private InjectMethod injectedMethod;
  private boolean callsSuperMethod = false;

  public InjectMethodInfoVisitor(MethodVisitor mv, InjectMethod injectMethod, String superClassName,
      DecisionInjectClass decisionInjectClass, DecisionInjectMethod decisionInjectMethod,
      ExtendsGraphVisitor ev) {
    super(Opcodes.ASM7, mv);
    this.superClassName = superClassName;
    this.injectedMethod = injectMethod;
    this.injectClassInfo = new InjectClassInfo(injectMethod.className);
    this.decisionInjectClass = decisionInjectClass;
    this.decisionInjectMethod = decisionInjectMethod;
    // Kept as the list object that getInjectMethods returns, so the removal in visitEnd acts on
    // that list.
    this.makeMethods = decisionInjectMethod.getInjectMethods();
    callsSuperMethod = false;
    this.ev = ev;
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {

    Logger.d("IMQA SuperClass Name :", superClassName);
    Logger.d("IMQA call Method Owner Name", owner);
    Logger.d("IMQA call Method Name", name);

    InjectMethod calledMethod = new InjectMethod();
    calledMethod.methodName = name;
    calledMethod.className = owner;
    calledMethod.opcode = opcode;
    calledMethod.desc = desc;

    // callsSuperMethod is set when the method calls a selected superclass method, which keeps the
    // method out of the recorded list.
    if (superClassName.equals(owner) && decisionInjectMethod.decideInject(calledMethod)) {
      callsSuperMethod = true;
    }

    // Base classes that count as basic always clear callsSuperMethod, which overrides the check
    // above on every call.
    if (decisionInjectClass.baseIsBasicClass(superClassName)) {
      callsSuperMethod = false;
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override
  public void visitEnd() {
    if (!callsSuperMethod) {
      // InjectMethod does not override equals, so contains finds only this same object.
      if (!injectClassInfo.getMethods().contains(this.injectedMethod)) {
        injectClassInfo.getMethods().add(this.injectedMethod);
        makeMethods.remove(this.injectedMethod.methodName);
      }
    }

    // A name removed above is left out, while every other name from getInjectMethods is added.
    for (String method : makeMethods) {
      injectClassInfo.getMakeMethods().add(method);
    }

    // Each wrapped method overwrites the class visitor's info, so the last one to end wins.
    ev.setInjectClassInfo(injectClassInfo);
  }


  public InjectClassInfo getInjectClassInfo() {
    return this.injectClassInfo;
  }
}
