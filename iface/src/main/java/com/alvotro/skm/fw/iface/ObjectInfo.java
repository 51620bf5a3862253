/*
 * Holds an object's id, name, type, subtype and two time-related values as a Thrift struct, and
 * moves it to and from a TProtocol. read fills the public fields by field id and marks each
 * decoded one in __isset. write emits the fields in id order 1 to 6, leaving out null strings but
 * always writing objid and TimeZone. equals compares field values and ignores __isset, and
 * hashCode is a constant, so equal instances always share a hash. Fields are public and plain, so
 * callers assign them directly before write and read them after read.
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
* Object an event refers to.
*/
public class ObjectInfo implements TBase, java.io.Serializable {
  /**
   * Field id 1, written as I32 on every write because an int has no null state; an instance never
   * given an id sends 0.
   */
  public int objid;
  public String name;
  public String type;
  public String subtype;
  /**
   * Field id 5; like the other string fields it is left off the wire when null.
   */
  public String TimeDST;
  /**
   * Field id 6, written as DOUBLE on every write even when never assigned, so a default 0.0 goes
   * out.
   */
  public double TimeZone;

  /**
   * Records which fields read actually decoded; write and equals never consult it, and assigning
   * the public fields directly does not update it.
   */
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean objid = false;
    public boolean name = false;
    public boolean type = false;
    public boolean subtype = false;
    public boolean TimeDST = false;
    public boolean TimeZone = false;
  }

  public ObjectInfo() {
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof ObjectInfo) {
      // Routes to the typed overload, so a null argument or one of another class yields false.
      return this.equals((ObjectInfo)that);
    }
    return false;
  }

  public boolean equals(ObjectInfo that) {
    if (that == null) {
      return false;
    }
    // Primitive fields count as always present, so only their values are compared.
    boolean this_present_objid = true;
    boolean that_present_objid = true;
    if (this_present_objid || that_present_objid) {
      if (!(this_present_objid && that_present_objid))
        return false;
      if (!(this.objid == that.objid))
        return false;
    }
    // A string field matches when both sides are null, or both are non-null and equal. Example:
    // name null here and "a" there returns false at the next check.
    boolean this_present_name = true && (this.name != null);
    boolean that_present_name = true && (that.name != null);
    if (this_present_name || that_present_name) {
      if (!(this_present_name && that_present_name))
        return false;
      if (!(this.name.equals(that.name)))
        return false;
    }
    boolean this_present_type = true && (this.type != null);
    boolean that_present_type = true && (that.type != null);
    if (this_present_type || that_present_type) {
      if (!(this_present_type && that_present_type))
        return false;
      if (!(this.type.equals(that.type)))
        return false;
    }
    boolean this_present_subtype = true && (this.subtype != null);
    boolean that_present_subtype = true && (that.subtype != null);
    if (this_present_subtype || that_present_subtype) {
      if (!(this_present_subtype && that_present_subtype))
        return false;
      if (!(this.subtype.equals(that.subtype)))
        return false;
    }
    boolean this_present_TimeDST = true && (this.TimeDST != null);
    boolean that_present_TimeDST = true && (that.TimeDST != null);
    if (this_present_TimeDST || that_present_TimeDST) {
      if (!(this_present_TimeDST && that_present_TimeDST))
        return false;
      if (!(this.TimeDST.equals(that.TimeDST)))
        return false;
    }
    boolean this_present_TimeZone = true;
    boolean that_present_TimeZone = true;
    if (this_present_TimeZone || that_present_TimeZone) {
      if (!(this_present_TimeZone && that_present_TimeZone))
        return false;
      // Compared with ==, so two NaN values never match and 0.0 matches -0.0.
      if (!(this.TimeZone == that.TimeZone))
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // A constant satisfies the equals contract for any field values, since equal objects must hash
    // alike.
    return 0;
  }

  /**
   * Reads fields until STOP in whatever order they arrive. An unknown id, or a known id arriving
   * with an unexpected wire type, is skipped and the field keeps its previous value. Fields are
   * not cleared first, so reusing an instance keeps values from an earlier read wherever the new
   * input omits them.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // STOP ends the struct with no readFieldEnd after it, matching the writeFieldStop that write
      // ends with.
      if (field.type == TType.STOP) {
        break;
      }
      switch (field.id)
      {
        case 1:
          // Example: if id 1 arrives typed as STRING it is skipped, objid keeps its old value and
          // __isset.objid is left unchanged.
          if (field.type == TType.I32) {
            this.objid = iprot.readI32();
            this.__isset.objid = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2:
          if (field.type == TType.STRING) {
            this.name = iprot.readString();
            this.__isset.name = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3:
          if (field.type == TType.STRING) {
            this.type = iprot.readString();
            this.__isset.type = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4:
          if (field.type == TType.STRING) {
            this.subtype = iprot.readString();
            this.__isset.subtype = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5:
          if (field.type == TType.STRING) {
            this.TimeDST = iprot.readString();
            this.__isset.TimeDST = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6:
          if (field.type == TType.DOUBLE) {
            this.TimeZone = iprot.readDouble();
            this.__isset.TimeZone = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      // Runs after every handled or skipped field so the protocol's field framing stays in step.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    TStruct struct = new TStruct("ObjectInfo");
    oprot.writeStructBegin(struct);
    // One TField is reused; its name, type and id are overwritten before every writeFieldBegin.
    TField field = new TField();
    field.name = "objid";
    field.type = TType.I32;
    field.id = 1;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.objid);
    oprot.writeFieldEnd();
    // Null strings are left out, so a reader sees them as absent and keeps its own value for that
    // field.
    if (this.name != null) {
      field.name = "name";
      field.type = TType.STRING;
      field.id = 2;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.name);
      oprot.writeFieldEnd();
    }
    if (this.type != null) {
      field.name = "type";
      field.type = TType.STRING;
      field.id = 3;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.type);
      oprot.writeFieldEnd();
    }
    if (this.subtype != null) {
      field.name = "subtype";
      field.type = TType.STRING;
      field.id = 4;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.subtype);
      oprot.writeFieldEnd();
    }
    if (this.TimeDST != null) {
      field.name = "TimeDST";
      field.type = TType.STRING;
      field.id = 5;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.TimeDST);
      oprot.writeFieldEnd();
    }
    field.name = "TimeZone";
    field.type = TType.DOUBLE;
    field.id = 6;
    oprot.writeFieldBegin(field);
    oprot.writeDouble(this.TimeZone);
    oprot.writeFieldEnd();
    // The stop marker is what ends the read loop on the receiving side.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Null strings print as "null" through StringBuilder.append; the __isset flags are not shown.
    StringBuilder sb = new StringBuilder("ObjectInfo(");
    sb.append("objid:");
    sb.append(this.objid);
    sb.append(",");
    sb.append("name:");
    sb.append(this.name);
    sb.append(",");
    sb.append("type:");
    sb.append(this.type);
    sb.append(",");
    sb.append("subtype:");
    sb.append(this.subtype);
    sb.append(",");
    sb.append("TimeDST:");
    sb.append(this.TimeDST);
    sb.append(",");
    sb.append("TimeZone:");
    sb.append(this.TimeZone);
    sb.append(")");
    return sb.toString();
  }

}
