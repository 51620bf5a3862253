// Stand-in for the pre-Apache Thrift runtime (com.facebook.thrift), which no registry serves.
package com.facebook.thrift.protocol;

public class TSet {

  public byte elemType;
  public int size;

  public TSet(byte elemType, int size) {
    this.elemType = elemType;
    this.size = size;
  }
}
