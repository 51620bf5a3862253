// Stand-in for the pre-Apache Thrift runtime (com.facebook.thrift), which no registry serves.
package com.facebook.thrift.protocol;

public class TField {

  public String name;
  public byte type;
  public short id;

  public TField() {
  }

  public TField(String name, byte type, short id) {
    this.name = name;
    this.type = type;
    this.id = id;
  }
}
