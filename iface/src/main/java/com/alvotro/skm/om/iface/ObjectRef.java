/*
 * Wraps a single integer object id as a Thrift struct so it can be sent and received. write always
 * emits the id as field 1, and read fills it back in, leaving it unchanged when the field is
 * absent or arrives with another wire type.
 */
package com.alvotro.skm.om.iface;

import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

@SuppressWarnings({ "all", "unchecked" })
public class ObjectRef implements TBase, java.io.Serializable {
  // Defaults to 0 with the no-argument constructor; the __isset flag records whether the other
  // constructor or read set it.
  private int objid;

  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean objid = false;
  }

  public ObjectRef() {
  }

  public ObjectRef(
    int objid)
  {
    this();
    this.objid = objid;
    __isset.objid = true;
  }

  public int getObjid() {
    return this.objid;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof ObjectRef) {
      return this.equals((ObjectRef)that);
    }
    return false;
  }

  // Equality is only objid equality; __isset is not consulted, so a never-set ref equals one
  // explicitly built with 0.
  public boolean equals(ObjectRef that) {
    if (that == null) {
      return false;
    }
    boolean this_present_objid = true;
    boolean that_present_objid = true;
    if (this_present_objid || that_present_objid) {
      if (!(this_present_objid && that_present_objid))
        return false;
      if (!(this.objid == that.objid))
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  // Unknown field ids, and field 1 with a non-I32 type, are skipped rather than failing, so extra
  // fields from a different schema still decode.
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
          if (field.type == TType.I32) {
            this.objid = iprot.readI32();
            this.__isset.objid = true;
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

  // Field 1 is written even when __isset.objid is false, so in that case the receiver reads 0.
  public void write(TProtocol oprot) throws TException {
    TStruct struct = new TStruct("ObjectRef");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    field.name = "objid";
    field.type = TType.I32;
    field.id = 1;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.objid);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ObjectRef(");
    sb.append("objid:");
    sb.append(this.objid);
    sb.append(")");
    return sb.toString();
  }
}
