/*
 * Describes an action that can be offered for an event: a name, a display name and an ordered list
 * of ParameterDesc entries, carried over a Thrift protocol. read decodes fields 1 and 2 as strings
 * and field 3 as a list of structs, each handed to ParameterDesc.read, and flags each decoded
 * field in __isset. write emits only non-null fields in id order and hands each list element to
 * ParameterDesc.write, so the two must agree on the element format. equals compares field by
 * field, with null matching only null.
 */
package com.alvotro.skm.fw.iface;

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

/**
* Action that can be taken on an event.
*/
public class ActionDesc implements TBase, java.io.Serializable {
  public String name;
  public String displayname;
  public List<ParameterDesc> parameters;

  /**
   * Flags record which fields read decoded; write and equals test for null instead, so setting a
   * field directly is enough for it to be sent.
   */
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean name = false;
    public boolean displayname = false;
    public boolean parameters = false;
  }

  public ActionDesc() {
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof ActionDesc) {
      return this.equals((ActionDesc)that);
    }
    return false;
  }

  public boolean equals(ActionDesc that) {
    if (that == null) {
      return false;
    }
    // Fields are compared in id order and the first mismatch returns: name "a" against name null
    // gives false before displayname is looked at, while null against null for every field gives
    // true.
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

  @Override
  public int hashCode() {
    return 0;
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
      // Fields are matched by id, not by position; an id outside 1 to 3, or a known id with an
      // unexpected type, is skipped with TProtocolUtil.skip so the stream stays aligned on the
      // next field.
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
            this.displayname = iprot.readString();
            this.__isset.displayname = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3:
          if (field.type == TType.LIST) {
            {
              TList list = iprot.readListBegin();
              // A negative count ends the read with TException before any list is built.
              if (list.size < 0) {
                throw new TException("Negative list size: " + list.size);
              }
              // A repeated field 3 replaces the earlier list instead of adding to it; the capacity
              // comes from the count checked above.
              this.parameters = new ArrayList<ParameterDesc>(list.size);
              for (int i = 0; i < list.size; ++i)
              {
                ParameterDesc elem;
                elem = new ParameterDesc();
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
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    TStruct struct = new TStruct("ActionDesc");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    // Null fields are omitted; with all three null the struct is only STOP, and read then leaves
    // every field null with no flag set.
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
    if (this.parameters != null) {
      field.name = "parameters";
      field.type = TType.LIST;
      field.id = 3;
      oprot.writeFieldBegin(field);
      {
        // Element type STRUCT with the list's current size; the loop below must write exactly that
        // many elements.
        oprot.writeListBegin(new TList(TType.STRUCT, this.parameters.size()));
        for (ParameterDesc elem : this.parameters)
        {
          elem.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // An instance with only name x set prints ActionDesc(name:x,displayname:null,parameters:null);
    // a non-null list prints through each element's toString.
    StringBuilder sb = new StringBuilder("ActionDesc(");
    sb.append("name:");
    sb.append(this.name);
    sb.append(",");
    sb.append("displayname:");
    sb.append(this.displayname);
    sb.append(",");
    sb.append("parameters:");
    sb.append(this.parameters);
    sb.append(")");
    return sb.toString();
  }

}
