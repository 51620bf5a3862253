// Stand-in for the pre-Apache Thrift runtime (com.facebook.thrift), which no registry serves.
package com.facebook.thrift.protocol;

public class TStruct {

  public String name;

  public TStruct(String name) {
    this.name = name;
  }
}
