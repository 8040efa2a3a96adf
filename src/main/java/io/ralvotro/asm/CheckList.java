package io.ralvotro.asm;

/**
 * A call site to match: invoke opcode, owner, name and descriptor.
 */
public class CheckList {

  public int opcode;
  public String owner;
  public String name;
  public String desc;

  public CheckList(int opcode, String owner, String name, String desc) {
    this.opcode = opcode;
    this.owner = owner;
    this.name = name;
    this.desc = desc;
  }
}
