// Stand-in for the pre-Apache Thrift runtime (com.facebook.thrift), which no registry serves.
package com.facebook.thrift.protocol;

public class TMessage {

  public String name;
  public byte type;
  public int seqid;

  public TMessage(String name, byte type, int seqid) {
    this.name = name;
    this.type = type;
    this.seqid = seqid;
  }
}
