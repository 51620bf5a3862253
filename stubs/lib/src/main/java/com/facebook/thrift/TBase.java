// Stand-in for the pre-Apache Thrift runtime (com.facebook.thrift), which no registry serves.
package com.facebook.thrift;

import com.facebook.thrift.protocol.TProtocol;

public interface TBase {

  public void read(TProtocol iprot) throws TException;

  public void write(TProtocol oprot) throws TException;
}
