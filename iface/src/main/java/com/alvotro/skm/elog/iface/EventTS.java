/*
 * Holds four integer timestamps of an event and moves them to and from a Thrift protocol stream.
 * read fills the fields from tagged fields 1 to 4 and records in __isset which ones arrived, while
 * write always emits all four whatever __isset says. equals compares the four values directly, and
 * toString prints them in field order. Only read writes the __isset flags, and neither equals nor
 * write consults them.
 */
package com.alvotro.skm.elog.iface;

import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

/**
* Timestamps of an event, UTC seconds.
*/
public class EventTS implements TBase, java.io.Serializable {
  public int from;
  public int to;
  public int when;
  public int updated;

  /**
   * Presence flags, one per field; read sets a flag only when its field arrives with type I32, so
   * a fresh instance reports none set while its ints already hold 0.
   */
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean from = false;
    public boolean to = false;
    public boolean when = false;
    public boolean updated = false;
  }

  public EventTS() {
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof EventTS) {
      return this.equals((EventTS)that);
    }
    return false;
  }

  /**
   * Every presence variable is fixed at true because int fields cannot be null, so each block
   * reduces to comparing the two values; instances that agree on from, to and when but have
   * updated 1 and 2 return false only at the last block.
   */
  public boolean equals(EventTS that) {
    if (that == null) {
      return false;
    }
    boolean this_present_from = true;
    boolean that_present_from = true;
    if (this_present_from || that_present_from) {
      if (!(this_present_from && that_present_from))
        return false;
      if (!(this.from == that.from))
        return false;
    }
    boolean this_present_to = true;
    boolean that_present_to = true;
    if (this_present_to || that_present_to) {
      if (!(this_present_to && that_present_to))
        return false;
      if (!(this.to == that.to))
        return false;
    }
    boolean this_present_when = true;
    boolean that_present_when = true;
    if (this_present_when || that_present_when) {
      if (!(this_present_when && that_present_when))
        return false;
      if (!(this.when == that.when))
        return false;
    }
    boolean this_present_updated = true;
    boolean that_present_updated = true;
    if (this_present_updated || that_present_updated) {
      if (!(this_present_updated && that_present_updated))
        return false;
      if (!(this.updated == that.updated))
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    // Loops over tagged fields until the STOP marker; fields may come in any order, and a field
    // absent from the stream keeps whatever value the object already held.
    while (true)
    {
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) {
        break;
      }
      switch (field.id)
      {
        case 1:
          // A matching id that carries a type other than I32 is skipped, leaving both the value
          // and its flag untouched; the same holds for the three cases below.
          if (field.type == TType.I32) {
            this.from = iprot.readI32();
            this.__isset.from = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2:
          if (field.type == TType.I32) {
            this.to = iprot.readI32();
            this.__isset.to = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3:
          if (field.type == TType.I32) {
            this.when = iprot.readI32();
            this.__isset.when = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4:
          if (field.type == TType.I32) {
            this.updated = iprot.readI32();
            this.__isset.updated = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Unknown ids are skipped, so streams carrying extra fields still read without error.
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    TStruct struct = new TStruct("EventTS");
    oprot.writeStructBegin(struct);
    // One TField object is reused for all four headers; name, type and id are overwritten before
    // each writeFieldBegin.
    TField field = new TField();
    field.name = "from";
    field.type = TType.I32;
    field.id = 1;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.from);
    oprot.writeFieldEnd();
    field.name = "to";
    field.type = TType.I32;
    field.id = 2;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.to);
    oprot.writeFieldEnd();
    field.name = "when";
    field.type = TType.I32;
    field.id = 3;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.when);
    oprot.writeFieldEnd();
    field.name = "updated";
    field.type = TType.I32;
    field.id = 4;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.updated);
    oprot.writeFieldEnd();
    // The STOP marker ends the field list, and read relies on it to leave its loop.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // With from 1, to 2, when 3 and updated 4 the result is EventTS(from:1,to:2,when:3,updated:4).
    StringBuilder sb = new StringBuilder("EventTS(");
    sb.append("from:");
    sb.append(this.from);
    sb.append(",");
    sb.append("to:");
    sb.append(this.to);
    sb.append(",");
    sb.append("when:");
    sb.append(this.when);
    sb.append(",");
    sb.append("updated:");
    sb.append(this.updated);
    sb.append(")");
    return sb.toString();
  }

}
