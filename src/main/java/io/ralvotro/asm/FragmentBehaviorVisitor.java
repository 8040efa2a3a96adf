/*
 * Adds code at every exit of the wrapped method that stores a fresh random UUID string into this
 * object's __IMQA_FRAGMENT_TX_ID field. It does so only the first time a given class, method and
 * descriptor key is seen in the static set.
 */
package io.ralvotro.asm;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class FragmentBehaviorVisitor extends AdviceAdapter {

  protected String className;
  protected String methodName;
  protected String desc;
  protected MethodVisitor mv;
  /**
   * Keys are class#method+desc; CompileAction clears it for each build location.
   */
  public static Set isInject = new HashSet();
  private boolean inject;

  protected FragmentBehaviorVisitor(String className, int access, String name, String desc,
      MethodVisitor mv) {
    super(Opcodes.ASM7, mv, access,
        name, desc);
    this.className = className;
    this.methodName = name;
    this.desc = desc;
    this.mv = mv;
    // Set.add returns false for a key already present, so a repeated visit of the same method
    // leaves it untouched.
    this.inject = isInject.add(className + "#" + name + desc);
  }

  @Override
  protected void onMethodExit(int opcode) {
    // Each constructor is injected once, at every one of its exits.
    if (!inject) {
      return;
    }

    Label label1 = new Label();
    mv.visitLabel(label1);
    // This is pushed before the UUID string because PUTFIELD takes the object and then the value,
    // and the field must already exist on className.
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESTATIC, "java/util/UUID", "randomUUID",
        "()Ljava/util/UUID;", false);
    mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/UUID", "toString",
        "()Ljava/lang/String;", false);
    mv.visitFieldInsn(PUTFIELD, className, "__IMQA_FRAGMENT_TX_ID",
        "Ljava/lang/String;");
    // Prints the class name to standard output during transformation, once for each exit.
    System.out.println(className);
  }
}
