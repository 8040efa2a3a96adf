/*
 * Wraps every method of the class so that each method call instruction is checked against a table
 * of opcode, owner, name and descriptor entries. When network injection is on and an entry
 * matches, the call is rewritten around the wrapper method stored with that entry. The table is
 * filled through addCheckList before methods are visited and is shared by all of them. Calls that
 * match nothing pass through unchanged.
 */
package io.ralvotro.asm;

import io.ralvotro.injector.MappingDecoder;
import io.ralvotro.injector.util.BuildOption;
import io.ralvotro.injector.util.Logger;

import java.util.HashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

public class GlobalMethodVisitor extends ClassVisitor {

  /**
   * Starts empty, and the map overload of addCheckList swaps in the caller's own map, so later
   * single entries go into that same map.
   */
  private HashMap<CheckList, InjectMethod> checkList = new HashMap<>();
  private String fileName;

  public GlobalMethodVisitor(ClassVisitor cv, String fileName) {
    super(Opcodes.ASM7, cv);
    this.fileName = fileName;
    Logger.d("GlobalMethodVisitor<init>", fileName);
  }

  public GlobalMethodVisitor(ClassVisitor cv) {
    super(Opcodes.ASM7, cv);
  }


  public void addCheckList(HashMap<CheckList, InjectMethod> checkList) {
    this.checkList = checkList;
  }

  public void addCheckList(CheckList checkList, InjectMethod injectMethod) {
    this.checkList.put(checkList, injectMethod);
  }

  public void addCheckList(int opcode, String owner, String name, String desc,
      InjectMethod injectMethod) {
    checkList.put(new CheckList(opcode, owner, name, desc), injectMethod);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    return new CheckListMethodVisitor(access, name, desc, mv);
  }

  class CheckListMethodVisitor extends AdviceAdapter {

    /**
     * The enclosing method's name and descriptor are kept only for the log line.
     */
    private String methodName = "";
    private String methodDescriptor = "";

    protected CheckListMethodVisitor(int access, String name, String desc, MethodVisitor mv) {
      super(Opcodes.ASM7, mv, access, name, desc);
      methodName = name;
      methodDescriptor = desc;
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
      // A true result means inject has already written the replacement, so the original
      // instruction is not forwarded again, and with the option off every call passes through.
      if (BuildOption.networkInject && inject(opcode, owner, name, desc, itf)) {
        return;
      } else {
        super.visitMethodInsn(opcode, owner, name, desc, itf);
      }
    }

    public boolean inject(int opcode, String owner, String name, String desc, boolean itf) {
      boolean isInject = false;
      // Keys are compared field by field rather than looked up, so matching does not depend on how
      // CheckList defines equality, and every matching key is applied.
      for (CheckList item : checkList.keySet()) {
        if ((item.opcode == opcode)
            && (item.owner).equals(owner)
            && (item.name).equals(name)
            && (item.desc).equals(desc)) {

          InjectMethod injectMethod = checkList.get(item);

          if (injectMethod.className.equals("io/ralvotro/core/http/ConnectionWrapper")) {
            // 원래 메소드 호출 -> 결과 형변환 -> 래퍼 메소드 호출
            super.visitMethodInsn(opcode, owner, name, desc, itf);
            // Narrows the returned connection before the wrapper takes it.
            super.visitTypeInsn(CHECKCAST, MappingDecoder.getInstance().findClass("java/net/HttpURLConnection"));
            // The wrapper consumes what the cast left on the stack, and it is invoked with the
            // interface flag false, so it must belong to a class rather than an interface.
            super.visitMethodInsn(injectMethod.opcode, injectMethod.className, injectMethod.methodName, injectMethod.desc, false);

          } else if (injectMethod.className.equals("io/ralvotro/mpm/network/OkHttpConnectionWrapper")) {
            // 원래 메소드 호출 -> 교체된 메소드 호출
            super.visitMethodInsn(opcode, owner, name, desc, itf);
            // The wrapper runs with the original call's result on top of the stack.
            super.visitMethodInsn(injectMethod.opcode, injectMethod.className, injectMethod.methodName, injectMethod.desc, false);
          } else if (injectMethod.className.equals("io/ralvotro/mpm/network/HttpOldClientConnectionWrapper")) {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
            super.visitMethodInsn(injectMethod.opcode, injectMethod.className, injectMethod.methodName, injectMethod.desc, false);
          } else if (injectMethod.className.equals("io/ralvotro/mpm/network/HttpLegacyClientConnectionWrapper")) {
            super.visitMethodInsn(opcode, owner, name, desc, itf);
            super.visitMethodInsn(injectMethod.opcode, injectMethod.className, injectMethod.methodName, injectMethod.desc, false);
          } else if (injectMethod.className.equals("io/ralvotro/mpm/network/VolleyConnectionWrapper")) {
            // 원래 메소드 대신 교체된 메소드만 호출
            super.visitMethodInsn(injectMethod.opcode, injectMethod.className, injectMethod.methodName, injectMethod.desc, false);
          }
          Logger.d("HTTP_INJECT_METHOD",
              injectMethod.className + " / " + injectMethod.methodName + " / "
                  + injectMethod.desc);
          Logger.d("HTTP_INJECT",
              methodName + ", " + methodDescriptor + ", " + owner + ", " + name + ", " + desc);
          // Any match makes visitMethodInsn skip its default forwarding.
          isInject = true;
        }
      }
      return isInject;
    }
  }
}
