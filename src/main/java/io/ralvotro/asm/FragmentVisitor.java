package io.ralvotro.asm;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Reports a fragment lifecycle method to FragmentLifecycle at entry and before every return, with
 * the transaction id that the constructor sets.
 */
public class FragmentVisitor extends AdviceAdapter {

  /**
   * Keys are class#method; a method already instrumented is left as it is.
   */
  public static Set isInject = new HashSet();

  protected String className;
  protected String methodName;
  private boolean inject;

  public FragmentVisitor(String className, int access, String name, String desc, MethodVisitor mv,
      GlobalClassVisitor cv) {
    super(Opcodes.ASM7, mv, access, name, desc);
    this.className = className;
    this.methodName = name;
    this.inject = isInject.add(className + "#" + name);
  }

  @Override
  protected void onMethodEnter() {
    if (inject) {
      callLifecycle("enter");
    }
  }

  @Override
  protected void onMethodExit(int opcode) {
    if (inject && opcode != ATHROW) {
      callLifecycle("exit");
    }
  }

  private void callLifecycle(String hook) {
    mv.visitVarInsn(ALOAD, 0);
    mv.visitFieldInsn(GETFIELD, className, "__IMQA_FRAGMENT_TX_ID", "Ljava/lang/String;");
    mv.visitVarInsn(ALOAD, 0);
    mv.visitLdcInsn(methodName);
    mv.visitMethodInsn(INVOKESTATIC, "io/ralvotro/mpm/lifecycle/FragmentLifecycle", hook,
        "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V", false);
  }
}
