// Stand-in for the pre-Apache Thrift runtime (com.facebook.thrift), which no registry serves.
package com.facebook.thrift;

import com.facebook.thrift.protocol.TProtocol;

public interface TProcessor {

  public boolean process(TProtocol in, TProtocol out) throws TException;
}
