/*
 * Holds one method's description (a name, a display name, a description text and an ordered list
 * of ParameterInfo entries) and moves it to and from a Thrift protocol stream. write emits each
 * non-null field under the fixed ids 1 to 4, and read accepts them back by id and type, so both
 * ends must keep those ids and types in step. The public __isset flags are raised by the setters
 * and by read, but equals and write test the fields for null, so a field that was set to null
 * counts as absent.
 */
package com.alvotro.skm.om.iface;

import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TList;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "all", "unchecked" })
public class MethodInfo implements TBase, java.io.Serializable {
  private String name;
  private String displayname;
  private String desc;
  private List<ParameterInfo> parameters;

  // Each flag turns true when the matching setter, addToParameters or read stores a value. Nothing
  // in this class resets a flag to false, even a call such as setName(null).
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean name = false;
    public boolean displayname = false;
    public boolean desc = false;
    public boolean parameters = false;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
    __isset.name = true;
  }

  public String getDisplayname() {
    return this.displayname;
  }

  public void setDisplayname(String displayname) {
    this.displayname = displayname;
    __isset.displayname = true;
  }

  public String getDesc() {
    return this.desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
    __isset.desc = true;
  }

  public int getParametersSize() {
    return (this.parameters == null) ? 0 : this.parameters.size();
  }

  // The list is created on the first element, so an object with no added parameters keeps
  // parameters null and write leaves field 4 out entirely. After two calls the list holds both
  // elements in call order.
  public void addToParameters(ParameterInfo elem) {
    if(this.parameters == null) {
      this.parameters = new ArrayList<ParameterInfo>();
    }
    this.parameters.add(elem);
    __isset.parameters = true;
  }

  // Returns the held list itself, not a copy, so changes a caller makes to it show up in later
  // writes and comparisons. Returns null when nothing has been added or read.
  public List<ParameterInfo> getParameters() {
    return this.parameters;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof MethodInfo) {
      return this.equals((MethodInfo)that);
    }
    return false;
  }

  // Two objects match when each field is either null on both sides or equal on both. For example,
  // one with name "x" and one with a null name differ, whatever their __isset flags say.
  // Parameters are compared with List.equals, which depends on element order and on
  // ParameterInfo.equals.
  public boolean equals(MethodInfo that) {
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
    boolean this_present_displayname = true && (this.displayname != null);
    boolean that_present_displayname = true && (that.displayname != null);
    if (this_present_displayname || that_present_displayname) {
      if (!(this_present_displayname && that_present_displayname))
        return false;
      if (!(this.displayname.equals(that.displayname)))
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
    boolean this_present_parameters = true && (this.parameters != null);
    boolean that_present_parameters = true && (that.parameters != null);
    if (this_present_parameters || that_present_parameters) {
      if (!(this_present_parameters && that_present_parameters))
        return false;
      if (!(this.parameters.equals(that.parameters)))
        return false;
    }
    return true;
  }

  // Every instance returns 0, which is consistent with equals but sends all MethodInfo keys to the
  // same hash bucket.
  @Override
  public int hashCode() {
    return 0;
  }

  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    // Reads fields until the STOP marker, so field order on the wire does not matter. An id that
    // arrives twice overwrites the earlier value. Fields absent from the stream keep whatever this
    // object held before read was called.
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
            // An id 1 field with a non-string type is skipped rather than rejected, so name keeps
            // its previous value.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2:
          if (field.type == TType.STRING) {
            this.displayname = iprot.readString();
            this.__isset.displayname = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3:
          if (field.type == TType.STRING) {
            this.desc = iprot.readString();
            this.__isset.desc = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4:
          if (field.type == TType.LIST) {
            {
              TList list = iprot.readListBegin();
              // A negative count is rejected before anything is allocated. A count of zero gives
              // an empty, non-null list and still raises the flag.
              if (list.size < 0) {
                throw new TException("Negative list size: " + list.size);
              }
              // Replaces any previously held list instead of appending to it. Each element is read
              // as a full nested ParameterInfo struct.
              this.parameters = new ArrayList<ParameterInfo>();
              for (int i = 0; i < list.size; ++i)
              {
                ParameterInfo elem;
                elem = new ParameterInfo();
                elem.read(iprot);
                this.parameters.add(elem);
              }
              iprot.readListEnd();
            }
            this.__isset.parameters = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Unknown ids are skipped whole, so a peer that sends extra fields can still be read.
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    TStruct struct = new TStruct("MethodInfo");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    // Only non-null fields are written, each under the id and type that read expects. The single
    // TField is reused for every field header.
    if (this.name != null) {
      field.name = "name";
      field.type = TType.STRING;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.name);
      oprot.writeFieldEnd();
    }
    if (this.displayname != null) {
      field.name = "displayname";
      field.type = TType.STRING;
      field.id = 2;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.displayname);
      oprot.writeFieldEnd();
    }
    if (this.desc != null) {
      field.name = "desc";
      field.type = TType.STRING;
      field.id = 3;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.desc);
      oprot.writeFieldEnd();
    }
    if (this.parameters != null) {
      field.name = "parameters";
      field.type = TType.LIST;
      field.id = 4;
      oprot.writeFieldBegin(field);
      {
        // The list header declares STRUCT elements and the current size, and read on the other end
        // allocates exactly that many ParameterInfo entries.
        oprot.writeListBegin(new TList(TType.STRUCT, this.parameters.size()));
        for (ParameterInfo elem : this.parameters)
        {
          elem.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // The STOP marker ends the struct, and read's loop depends on it to terminate.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Absent fields print as null, and the list prints through List.toString, which uses each
    // element's own toString.
    StringBuilder sb = new StringBuilder("MethodInfo(");
    sb.append("name:");
    sb.append(this.name);
    sb.append(",");
    sb.append("displayname:");
    sb.append(this.displayname);
    sb.append(",");
    sb.append("desc:");
    sb.append(this.desc);
    sb.append(",");
    sb.append("parameters:");
    sb.append(this.parameters);
    sb.append(")");
    return sb.toString();
  }
}
