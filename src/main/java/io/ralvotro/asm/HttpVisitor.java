/*
 * Replaces every method call in the visited code with NEW, DUP, CHECKCAST and INVOKESPECIAL on
 * injectMethod's class and method, dropping the original call, while other instructions pass
 * through.
 */
package io.ralvotro.asm;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class HttpVisitor extends MethodVisitor {

  private InjectMethod injectMethod;

  protected HttpVisitor(int api, MethodVisitor mv, InjectMethod injectMethod) {
    super(api, mv);
    this.injectMethod = injectMethod;
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    onMethodBody();
  }

  protected void onMethodBody() {
    // NEW and DUP leave two references, INVOKESPECIAL consumes one, and the other remains as the
    // result.
    mv.visitTypeInsn(Opcodes.NEW, injectMethod.className);
    mv.visitInsn(Opcodes.DUP);
    mv.visitTypeInsn(Opcodes.CHECKCAST, injectMethod.className);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, injectMethod.className, injectMethod.methodName,
        injectMethod.desc, false);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    super.visitMaxs(maxStack, maxLocals);
  }
}
