/*
 * Thrift-serialised exception with one optional string field, id 1, named message. read() loops
 * over fields until STOP, takes field 1 only when it has STRING type and skips everything else.
 * write() emits the field only when it is non-null. __isset tracks whether the message was set by
 * the constructor or read from the wire.
 */
package com.alvotro.skm.aod.iface;

import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

/**
* Error reported by the archive on demand services.
*/
public class AODException extends TException implements TBase, java.io.Serializable {
  private String message;

  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean message = false;
  }

  public AODException() {
  }

  public AODException(
    String message)
  {
    this();
    this.message = message;
    __isset.message = true;
  }

  /**
   * The constructor passes nothing to the superclass, so this override is what makes the Thrift
   * field the exception's message.
   */
  public String getMessage() {
    return this.message;
  }

  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) {
        break;
      }
      switch (field.id)
      {
        case 1:
          if (field.type == TType.STRING) {
            this.message = iprot.readString();
            this.__isset.message = true;
          } else {
            // A field 1 of the wrong type is skipped and message stays unset.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    TStruct struct = new TStruct("AODException");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    // A null message writes an empty struct, and the reader then leaves message null.
    if (this.message != null) {
      field.name = "message";
      field.type = TType.STRING;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.message);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
