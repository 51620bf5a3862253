// Stand-in for the pre-Apache Thrift runtime (com.facebook.thrift), which no registry serves.
// The binary encoding is done by org.apache.thrift's TBinaryProtocol over an adapter of our transport.
package com.facebook.thrift.protocol;

import com.facebook.thrift.TException;
import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;

import java.nio.ByteBuffer;

import org.apache.thrift.TConfiguration;

public class TBinaryProtocol extends TProtocol {

  private interface VoidCall { void run() throws org.apache.thrift.TException; }
  private interface Call<T> { T run() throws org.apache.thrift.TException; }

  /** Apache transport reading and writing through our transport. */
  private static class Adapter extends org.apache.thrift.transport.TTransport {
    private final TTransport t;
    Adapter(TTransport t) { this.t = t; }
    public boolean isOpen() { return t.isOpen(); }
    public void open() throws org.apache.thrift.transport.TTransportException {
      try { t.open(); } catch (TTransportException e) { throw new org.apache.thrift.transport.TTransportException(e); }
    }
    public void close() { t.close(); }
    public int read(byte[] buf, int off, int len) throws org.apache.thrift.transport.TTransportException {
      try { return t.read(buf, off, len); } catch (TTransportException e) { throw new org.apache.thrift.transport.TTransportException(e); }
    }
    public int readAll(byte[] buf, int off, int len) throws org.apache.thrift.transport.TTransportException {
      try { return t.readAll(buf, off, len); } catch (TTransportException e) { throw new org.apache.thrift.transport.TTransportException(e); }
    }
    public void write(byte[] buf, int off, int len) throws org.apache.thrift.transport.TTransportException {
      try { t.write(buf, off, len); } catch (TTransportException e) { throw new org.apache.thrift.transport.TTransportException(e); }
    }
    public void flush() throws org.apache.thrift.transport.TTransportException {
      try { t.flush(); } catch (TTransportException e) { throw new org.apache.thrift.transport.TTransportException(e); }
    }
    /**
     * Always the default configuration, and the size checks do nothing, unlike Apache's socket and
     * stream transports, which check each message against the configuration's maximum message
     * size.
     */
    public TConfiguration getConfiguration() { return TConfiguration.DEFAULT; }
    public void updateKnownMessageSize(long size) { }
    public void checkReadBytesAvailable(long numBytes) { }
  }

  private final org.apache.thrift.protocol.TBinaryProtocol p;

  public TBinaryProtocol(TTransport trans) {
    super(trans);
    p = new org.apache.thrift.protocol.TBinaryProtocol(new Adapter(trans));
  }

  private static TException unwrap(org.apache.thrift.TException e) {
    if (e.getCause() instanceof TException) {
      return (TException) e.getCause();
    }
    return new TException(e.getMessage(), e);
  }

  private void run(VoidCall c) throws TException {
    try { c.run(); } catch (org.apache.thrift.TException e) { throw unwrap(e); }
  }

  private <T> T get(Call<T> c) throws TException {
    try { return c.run(); } catch (org.apache.thrift.TException e) { throw unwrap(e); }
  }

  public void writeMessageBegin(TMessage m) throws TException { run(() -> p.writeMessageBegin(new org.apache.thrift.protocol.TMessage(m.name, m.type, m.seqid))); }
  public void writeMessageEnd() throws TException { run(() -> p.writeMessageEnd()); }
  public void writeStructBegin(TStruct s) throws TException { run(() -> p.writeStructBegin(new org.apache.thrift.protocol.TStruct(s.name))); }
  public void writeStructEnd() throws TException { run(() -> p.writeStructEnd()); }
  public void writeFieldBegin(TField f) throws TException { run(() -> p.writeFieldBegin(new org.apache.thrift.protocol.TField(f.name, f.type, f.id))); }
  public void writeFieldEnd() throws TException { run(() -> p.writeFieldEnd()); }
  public void writeFieldStop() throws TException { run(() -> p.writeFieldStop()); }
  public void writeMapBegin(TMap m) throws TException { run(() -> p.writeMapBegin(new org.apache.thrift.protocol.TMap(m.keyType, m.valueType, m.size))); }
  public void writeMapEnd() throws TException { run(() -> p.writeMapEnd()); }
  public void writeListBegin(TList l) throws TException { run(() -> p.writeListBegin(new org.apache.thrift.protocol.TList(l.elemType, l.size))); }
  public void writeListEnd() throws TException { run(() -> p.writeListEnd()); }
  public void writeSetBegin(TSet s) throws TException { run(() -> p.writeSetBegin(new org.apache.thrift.protocol.TSet(s.elemType, s.size))); }
  public void writeSetEnd() throws TException { run(() -> p.writeSetEnd()); }
  public void writeBool(boolean b) throws TException { run(() -> p.writeBool(b)); }
  public void writeByte(byte b) throws TException { run(() -> p.writeByte(b)); }
  public void writeI16(short i16) throws TException { run(() -> p.writeI16(i16)); }
  public void writeI32(int i32) throws TException { run(() -> p.writeI32(i32)); }
  public void writeDouble(double dub) throws TException { run(() -> p.writeDouble(dub)); }
  public void writeString(String str) throws TException { run(() -> p.writeString(str)); }

  public TMessage readMessageBegin() throws TException {
    org.apache.thrift.protocol.TMessage m = get(() -> p.readMessageBegin());
    return new TMessage(m.name, m.type, m.seqid);
  }
  public void readMessageEnd() throws TException { run(() -> p.readMessageEnd()); }
  public TStruct readStructBegin() throws TException { return new TStruct(get(() -> p.readStructBegin()).name); }
  public void readStructEnd() throws TException { run(() -> p.readStructEnd()); }
  public TField readFieldBegin() throws TException {
    org.apache.thrift.protocol.TField f = get(() -> p.readFieldBegin());
    return new TField(f.name, f.type, f.id);
  }
  public void readFieldEnd() throws TException { run(() -> p.readFieldEnd()); }
  public TMap readMapBegin() throws TException {
    org.apache.thrift.protocol.TMap m = get(() -> p.readMapBegin());
    return new TMap(m.keyType, m.valueType, m.size);
  }
  public void readMapEnd() throws TException { run(() -> p.readMapEnd()); }
  public TList readListBegin() throws TException {
    org.apache.thrift.protocol.TList l = get(() -> p.readListBegin());
    return new TList(l.elemType, l.size);
  }
  public void readListEnd() throws TException { run(() -> p.readListEnd()); }
  public TSet readSetBegin() throws TException {
    org.apache.thrift.protocol.TSet s = get(() -> p.readSetBegin());
    return new TSet(s.elemType, s.size);
  }
  public void readSetEnd() throws TException { run(() -> p.readSetEnd()); }
  public boolean readBool() throws TException { return get(() -> p.readBool()); }
  public byte readByte() throws TException { return get(() -> p.readByte()); }
  public short readI16() throws TException { return get(() -> p.readI16()); }
  public int readI32() throws TException { return get(() -> p.readI32()); }
  public long readI64() throws TException { return get(() -> p.readI64()); }
  public double readDouble() throws TException { return get(() -> p.readDouble()); }
  public String readString() throws TException { return get(() -> p.readString()); }
  public byte[] readBinary() throws TException {
    ByteBuffer buf = get(() -> p.readBinary());
    byte[] bin = new byte[buf.remaining()];
    buf.get(bin);
    return bin;
  }
}
