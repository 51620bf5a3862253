/*
 * Describes one parameter by name, type string, required flag and description, and moves it over
 * Thrift as fields 1 to 4. The three strings are optional on the wire: write skips any that are
 * null, while the boolean is always written. read fills only the fields it receives with the
 * expected type, so on a fresh object anything missing stays null or false. equals treats each
 * string as matching when both sides are null or both are equal.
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
public class ParameterInfo implements TBase, java.io.Serializable {
  private String name;
  private String type;
  // Primitive, so it has no null state; false is both the default and what write sends when it was
  // never set.
  private boolean isrequired;
  private String desc;

  // Records which setters or read steps assigned a field; write and equals do not consult these
  // flags and go by null checks and raw values instead.
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean name = false;
    public boolean type = false;
    public boolean isrequired = false;
    public boolean desc = false;
  }

  public String getName() {
    return this.name;
  }

  // Passing null still marks __isset.name true, while write goes by the null check and omits the
  // field.
  public void setName(String name) {
    this.name = name;
    __isset.name = true;
  }

  public String getType() {
    return this.type;
  }

  public void setType(String type) {
    this.type = type;
    __isset.type = true;
  }

  public boolean isIsrequired() {
    return this.isrequired;
  }

  public void setIsrequired(boolean isrequired) {
    this.isrequired = isrequired;
    __isset.isrequired = true;
  }

  public String getDesc() {
    return this.desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
    __isset.desc = true;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof ParameterInfo) {
      return this.equals((ParameterInfo)that);
    }
    return false;
  }

  // Fields are compared in declaration order and the first mismatch returns false; name "x"
  // against null is unequal, and two objects whose strings are all null and whose flags match are
  // equal.
  public boolean equals(ParameterInfo that) {
    if (that == null) {
      return false;
    }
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
    boolean this_present_isrequired = true;
    boolean that_present_isrequired = true;
    if (this_present_isrequired || that_present_isrequired) {
      if (!(this_present_isrequired && that_present_isrequired))
        return false;
      if (!(this.isrequired == that.isrequired))
        return false;
    }
    boolean this_present_desc = true && (this.desc != null);
    boolean that_present_desc = true && (that.desc != null);
    if (this_present_desc || that_present_desc) {
      if (!(this_present_desc && that_present_desc))
        return false;
      if (!(this.desc.equals(that.desc)))
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  // Dispatches by id, 1 name, 2 type, 3 isrequired, 4 desc; a field with an unexpected wire type
  // or an unknown id is skipped and the current value kept.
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
            this.name = iprot.readString();
            this.__isset.name = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2:
          if (field.type == TType.STRING) {
            this.type = iprot.readString();
            this.__isset.type = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3:
          if (field.type == TType.BOOL) {
            this.isrequired = iprot.readBool();
            this.__isset.isrequired = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4:
          if (field.type == TType.STRING) {
            this.desc = iprot.readString();
            this.__isset.desc = true;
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
    TStruct struct = new TStruct("ParameterInfo");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    // Each null string is left out, so a reader keeps whatever value it held for that field.
    if (this.name != null) {
      field.name = "name";
      field.type = TType.STRING;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.name);
      oprot.writeFieldEnd();
    }
    if (this.type != null) {
      field.name = "type";
      field.type = TType.STRING;
      field.id = 2;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.type);
      oprot.writeFieldEnd();
    }
    // Always written, so a reader cannot tell a never-set flag from an explicit false.
    field.name = "isrequired";
    field.type = TType.BOOL;
    field.id = 3;
    oprot.writeFieldBegin(field);
    oprot.writeBool(this.isrequired);
    oprot.writeFieldEnd();
    if (this.desc != null) {
      field.name = "desc";
      field.type = TType.STRING;
      field.id = 4;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.desc);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Null strings print as "null".
    StringBuilder sb = new StringBuilder("ParameterInfo(");
    sb.append("name:");
    sb.append(this.name);
    sb.append(",");
    sb.append("type:");
    sb.append(this.type);
    sb.append(",");
    sb.append("isrequired:");
    sb.append(this.isrequired);
    sb.append(",");
    sb.append("desc:");
    sb.append(this.desc);
    sb.append(")");
    return sb.toString();
  }
}
