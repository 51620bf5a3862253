/*
 * Error value that can be thrown, since it extends TException, and also sent over a Thrift
 * protocol with a message string what (field 1) and a code string (field 2). read fills the fields
 * and their flags from the stream, and write emits each non-null field. No equals, hashCode or
 * toString is defined here, so those come from the superclasses.
 */
package com.alvotro.skm.fw.iface;

import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

/**
* Error reported by a service.
*/
public class FwException extends TException implements TBase, java.io.Serializable {
  public String what;
  public String code;

  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean what = false;
    public boolean code = false;
  }

  public FwException() {
  }

  /**
   * Marks both flags true even when an argument is null; write still tests for null, so a null
   * what is left out of the stream even though its flag is set.
   */
  public FwException(
    String what,
    String code)
  {
    this();
    this.what = what;
    __isset.what = true;
    this.code = code;
    __isset.code = true;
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
      // Unknown ids, and known ids with a non-STRING type, are skipped, leaving that field and its
      // flag unchanged.
      switch (field.id)
      {
        case 1:
          if (field.type == TType.STRING) {
            this.what = iprot.readString();
            this.__isset.what = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2:
          if (field.type == TType.STRING) {
            this.code = iprot.readString();
            this.__isset.code = true;
          } else {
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
    TStruct struct = new TStruct("FwException");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    // With both fields null only STOP is written, and reading that back gives a FwException with
    // both fields null and no flags set.
    if (this.what != null) {
      field.name = "what";
      field.type = TType.STRING;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.what);
      oprot.writeFieldEnd();
    }
    if (this.code != null) {
      field.name = "code";
      field.type = TType.STRING;
      field.id = 2;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.code);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
