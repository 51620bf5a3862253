/*
 * Carries a named action with string parameters and a list of nested actions, and moves it to and
 * from a Thrift protocol stream. read fills name (field 1), parameters (field 2, a
 * string-to-string map) and actions (field 3, a list of structs each decoded by
 * NestedAction.read), setting the matching __isset flag. write emits only the non-null fields and
 * hands each list element to NestedAction.write. equals treats null on both sides as equal, and
 * toString prints every field, with null shown as null.
 */
package com.alvotro.skm.fw.iface;

import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TList;
import com.facebook.thrift.protocol.TMap;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Action submitted to a service.
*/
public class Action implements TBase, java.io.Serializable {
  public String name;
  public Map<String,String> parameters;
  public List<NestedAction> actions;

  /**
   * Flags record which fields read actually decoded; write and equals test for null instead, so a
   * field assigned directly still appears in the output with its flag false.
   */
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean name = false;
    public boolean parameters = false;
    public boolean actions = false;
  }

  public Action() {
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof Action) {
      return this.equals((Action)that);
    }
    return false;
  }

  public boolean equals(Action that) {
    if (that == null) {
      return false;
    }
    // A field counts as present when non-null: both null passes, exactly one null returns false,
    // and both present falls to the value's own equals. The list comparison goes element by
    // element through NestedAction.equals, so order matters.
    boolean this_present_name = true && (this.name != null);
    boolean that_present_name = true && (that.name != null);
    if (this_present_name || that_present_name) {
      if (!(this_present_name && that_present_name))
        return false;
      if (!(this.name.equals(that.name)))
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
    boolean this_present_actions = true && (this.actions != null);
    boolean that_present_actions = true && (that.actions != null);
    if (this_present_actions || that_present_actions) {
      if (!(this_present_actions && that_present_actions))
        return false;
      if (!(this.actions.equals(that.actions)))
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
          if (field.type == TType.MAP) {
            {
              TMap map = iprot.readMapBegin();
              // A negative count in the map header ends the read with TException before any map is
              // built.
              if (map.size < 0) {
                throw new TException("Negative map size: " + map.size);
              }
              // A fresh map replaces any earlier one, so a repeated field 2 keeps only its last
              // occurrence; within one map a repeated key keeps the last value, so a header size
              // of 3 with one key sent twice yields 2 entries.
              this.parameters = new HashMap<String,String>();
              for (int i = 0; i < map.size; ++i)
              {
                String key;
                String val;
                // Key and then value are read for each of map.size entries, the same order write
                // uses.
                key = iprot.readString();
                val = iprot.readString();
                this.parameters.put(key, val);
              }
              iprot.readMapEnd();
            }
            this.__isset.parameters = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3:
          if (field.type == TType.LIST) {
            {
              TList list = iprot.readListBegin();
              if (list.size < 0) {
                throw new TException("Negative list size: " + list.size);
              }
              // The list is presized from the header count, which has just been checked as
              // non-negative; each element consumes exactly one struct from the stream, up to that
              // struct's STOP.
              this.actions = new ArrayList<NestedAction>(list.size);
              for (int i = 0; i < list.size; ++i)
              {
                NestedAction elem;
                elem = new NestedAction();
                elem.read(iprot);
                this.actions.add(elem);
              }
              iprot.readListEnd();
            }
            this.__isset.actions = true;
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
    TStruct struct = new TStruct("Action");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    // Null fields are left out of the stream, so an Action with only name set writes field 1 and
    // then STOP, and reading that back leaves parameters and actions null.
    if (this.name != null) {
      field.name = "name";
      field.type = TType.STRING;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.name);
      oprot.writeFieldEnd();
    }
    if (this.parameters != null) {
      field.name = "parameters";
      field.type = TType.MAP;
      field.id = 2;
      oprot.writeFieldBegin(field);
      {
        // The header announces the entry count before any entry; entries then follow in the map's
        // own key order, which for a HashMap built by read is not fixed.
        oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.parameters.size()));
        for (String key : this.parameters.keySet())
        {
          oprot.writeString(key);
          oprot.writeString(this.parameters.get(key));
        }
        oprot.writeMapEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.actions != null) {
      field.name = "actions";
      field.type = TType.LIST;
      field.id = 3;
      oprot.writeFieldBegin(field);
      {
        // Element type STRUCT tells a reader that each entry is a nested struct, and the count
        // must match the number of elem.write calls that follow.
        oprot.writeListBegin(new TList(TType.STRUCT, this.actions.size()));
        for (NestedAction elem : this.actions)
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
    StringBuilder sb = new StringBuilder("Action(");
    sb.append("name:");
    sb.append(this.name);
    sb.append(",");
    sb.append("parameters:");
    sb.append(this.parameters);
    sb.append(",");
    sb.append("actions:");
    sb.append(this.actions);
    sb.append(")");
    return sb.toString();
  }

}
