/*
 * Plain holder for a method's opcode, owning class, name and descriptor, filled field by field.
 */
package io.ralvotro.asm;

public class InjectMethod {

  public int opcode;
  public String className;
  public String methodName;
  public String desc;
}
