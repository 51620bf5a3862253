/*
 * Carries one event-log entry (numeric ids and attributes, two texts, tags, a timestamp, an object
 * and its witnesses, string properties and action descriptors) and serializes it to and from a
 * Thrift protocol. Fields are public and set directly; read assigns each field it decodes with the
 * expected type and sets the matching Isset flag. write emits every primitive field and emits each
 * reference field only when it is non-null. Nested EventTS, ObjectInfo and ActionDesc values use
 * their own read and write, so one pass over the stream decodes the whole tree. equals compares
 * all fifteen fields, and a null reference field matches only another null.
 */
package com.alvotro.skm.elog.iface;

import com.alvotro.skm.fw.iface.ActionDesc;
import com.alvotro.skm.fw.iface.ObjectInfo;
import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TList;
import com.facebook.thrift.protocol.TMap;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TSet;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Event of the event log.
*/
public class Event implements TBase, java.io.Serializable {
  /**
   * Callers assign these public fields directly without touching __isset, so the flags only
   * reflect what read has decoded.
   */
  public int id;
  public int objId;
  /**
   * Wire type I16, like state; a peer sending either as I32 would have the field skipped on read.
   */
  public short sourceId;
  public int eventtype;
  public int priority;
  public int lifespan;
  public String msg;
  public String note;
  public short state;
  /**
   * Field 10, a set of I32 values; it is written in the Set's own iteration order.
   */
  public Set<Integer> tags;
  /**
   * Fields 11 and 12 are single nested structs decoded by their own read methods.
   */
  public EventTS utc;
  public ObjectInfo obj;
  public List<ObjectInfo> witnesses;
  /**
   * Field 14; on the wire each entry is a key string followed by its value string.
   */
  public Map<String,String> properties;
  public List<ActionDesc> actions;

  /**
   * Only read sets these flags; assigning a public field leaves its flag false, and write never
   * consults them.
   */
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean id = false;
    public boolean objId = false;
    public boolean sourceId = false;
    public boolean eventtype = false;
    public boolean priority = false;
    public boolean lifespan = false;
    public boolean msg = false;
    public boolean note = false;
    public boolean state = false;
    public boolean tags = false;
    public boolean utc = false;
    public boolean obj = false;
    public boolean witnesses = false;
    public boolean properties = false;
    public boolean actions = false;
  }

  public Event() {
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof Event) {
      return this.equals((Event)that);
    }
    return false;
  }

  /**
   * Primitive fields compare with ==, and reference fields count as present only when non-null and
   * then compare with their own equals, so collections compare by contents: sets {1, 2} and {2, 1}
   * are equal, while two witness lists in different orders are not.
   */
  public boolean equals(Event that) {
    if (that == null) {
      return false;
    }
    boolean this_present_id = true;
    boolean that_present_id = true;
    if (this_present_id || that_present_id) {
      if (!(this_present_id && that_present_id))
        return false;
      if (!(this.id == that.id))
        return false;
    }
    boolean this_present_objId = true;
    boolean that_present_objId = true;
    if (this_present_objId || that_present_objId) {
      if (!(this_present_objId && that_present_objId))
        return false;
      if (!(this.objId == that.objId))
        return false;
    }
    boolean this_present_sourceId = true;
    boolean that_present_sourceId = true;
    if (this_present_sourceId || that_present_sourceId) {
      if (!(this_present_sourceId && that_present_sourceId))
        return false;
      if (!(this.sourceId == that.sourceId))
        return false;
    }
    boolean this_present_eventtype = true;
    boolean that_present_eventtype = true;
    if (this_present_eventtype || that_present_eventtype) {
      if (!(this_present_eventtype && that_present_eventtype))
        return false;
      if (!(this.eventtype == that.eventtype))
        return false;
    }
    boolean this_present_priority = true;
    boolean that_present_priority = true;
    if (this_present_priority || that_present_priority) {
      if (!(this_present_priority && that_present_priority))
        return false;
      if (!(this.priority == that.priority))
        return false;
    }
    boolean this_present_lifespan = true;
    boolean that_present_lifespan = true;
    if (this_present_lifespan || that_present_lifespan) {
      if (!(this_present_lifespan && that_present_lifespan))
        return false;
      if (!(this.lifespan == that.lifespan))
        return false;
    }
    boolean this_present_msg = true && (this.msg != null);
    boolean that_present_msg = true && (that.msg != null);
    if (this_present_msg || that_present_msg) {
      if (!(this_present_msg && that_present_msg))
        return false;
      if (!(this.msg.equals(that.msg)))
        return false;
    }
    boolean this_present_note = true && (this.note != null);
    boolean that_present_note = true && (that.note != null);
    if (this_present_note || that_present_note) {
      if (!(this_present_note && that_present_note))
        return false;
      if (!(this.note.equals(that.note)))
        return false;
    }
    boolean this_present_state = true;
    boolean that_present_state = true;
    if (this_present_state || that_present_state) {
      if (!(this_present_state && that_present_state))
        return false;
      if (!(this.state == that.state))
        return false;
    }
    boolean this_present_tags = true && (this.tags != null);
    boolean that_present_tags = true && (that.tags != null);
    if (this_present_tags || that_present_tags) {
      if (!(this_present_tags && that_present_tags))
        return false;
      if (!(this.tags.equals(that.tags)))
        return false;
    }
    boolean this_present_utc = true && (this.utc != null);
    boolean that_present_utc = true && (that.utc != null);
    if (this_present_utc || that_present_utc) {
      if (!(this_present_utc && that_present_utc))
        return false;
      if (!(this.utc.equals(that.utc)))
        return false;
    }
    boolean this_present_obj = true && (this.obj != null);
    boolean that_present_obj = true && (that.obj != null);
    if (this_present_obj || that_present_obj) {
      if (!(this_present_obj && that_present_obj))
        return false;
      if (!(this.obj.equals(that.obj)))
        return false;
    }
    boolean this_present_witnesses = true && (this.witnesses != null);
    boolean that_present_witnesses = true && (that.witnesses != null);
    if (this_present_witnesses || that_present_witnesses) {
      if (!(this_present_witnesses && that_present_witnesses))
        return false;
      if (!(this.witnesses.equals(that.witnesses)))
        return false;
    }
    boolean this_present_properties = true && (this.properties != null);
    boolean that_present_properties = true && (that.properties != null);
    if (this_present_properties || that_present_properties) {
      if (!(this_present_properties && that_present_properties))
        return false;
      if (!(this.properties.equals(that.properties)))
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
    // Every instance returns 0, which keeps hashCode consistent with equals whatever the field
    // values.
    return 0;
  }

  /**
   * Loops over fields until STOP, decoding ids 1 to 15; any other id, or a known id with an
   * unexpected wire type, is skipped rather than rejected, and that field keeps its previous value
   * and flag.
   */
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
            this.id = iprot.readI32();
            this.__isset.id = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2:
          if (field.type == TType.I32) {
            this.objId = iprot.readI32();
            this.__isset.objId = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3:
          if (field.type == TType.I16) {
            this.sourceId = iprot.readI16();
            this.__isset.sourceId = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4:
          if (field.type == TType.I32) {
            this.eventtype = iprot.readI32();
            this.__isset.eventtype = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5:
          if (field.type == TType.I32) {
            this.priority = iprot.readI32();
            this.__isset.priority = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6:
          if (field.type == TType.I32) {
            this.lifespan = iprot.readI32();
            this.__isset.lifespan = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7:
          if (field.type == TType.STRING) {
            this.msg = iprot.readString();
            this.__isset.msg = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8:
          if (field.type == TType.STRING) {
            this.note = iprot.readString();
            this.__isset.note = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9:
          if (field.type == TType.I16) {
            this.state = iprot.readI16();
            this.__isset.state = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10:
          if (field.type == TType.SET) {
            {
              TSet set = iprot.readSetBegin();
              // A negative element count from the stream is rejected with TException before
              // anything is allocated; a count of zero gives an empty set.
              if (set.size < 0) {
                throw new TException("Negative set size: " + set.size);
              }
              // The set is presized to the declared count, and duplicate elements collapse: a
              // header of 3 followed by 5, 5, 7 yields {5, 7}.
              this.tags = new HashSet<Integer>(set.size);
              for (int i = 0; i < set.size; ++i)
              {
                int elem;
                elem = iprot.readI32();
                this.tags.add(elem);
              }
              iprot.readSetEnd();
            }
            this.__isset.tags = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11:
          if (field.type == TType.STRUCT) {
            // A fresh EventTS replaces any earlier value; its read consumes the nested struct up
            // to that struct's own STOP.
            this.utc = new EventTS();
            this.utc.read(iprot);
            this.__isset.utc = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12:
          if (field.type == TType.STRUCT) {
            this.obj = new ObjectInfo();
            this.obj.read(iprot);
            this.__isset.obj = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13:
          if (field.type == TType.LIST) {
            {
              TList list = iprot.readListBegin();
              if (list.size < 0) {
                throw new TException("Negative list size: " + list.size);
              }
              // Each witness is a fresh ObjectInfo filled by its own read, kept in wire order.
              this.witnesses = new ArrayList<ObjectInfo>(list.size);
              for (int i = 0; i < list.size; ++i)
              {
                ObjectInfo elem;
                elem = new ObjectInfo();
                elem.read(iprot);
                this.witnesses.add(elem);
              }
              iprot.readListEnd();
            }
            this.__isset.witnesses = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 14:
          if (field.type == TType.MAP) {
            {
              TMap map = iprot.readMapBegin();
              if (map.size < 0) {
                throw new TException("Negative map size: " + map.size);
              }
              // A repeated key overwrites the earlier entry: entries ("a","1") then ("a","2")
              // leave a mapped to "2".
              this.properties = new HashMap<String,String>();
              for (int i = 0; i < map.size; ++i)
              {
                String key;
                String val;
                key = iprot.readString();
                val = iprot.readString();
                this.properties.put(key, val);
              }
              iprot.readMapEnd();
            }
            this.__isset.properties = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 15:
          if (field.type == TType.LIST) {
            {
              // Same size check and element handling as witnesses, with ActionDesc elements.
              TList list = iprot.readListBegin();
              if (list.size < 0) {
                throw new TException("Negative list size: " + list.size);
              }
              this.actions = new ArrayList<ActionDesc>(list.size);
              for (int i = 0; i < list.size; ++i)
              {
                ActionDesc elem;
                elem = new ActionDesc();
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
      // Runs after every field, skipped ones included, to keep the protocol's field framing
      // balanced.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  /**
   * Ids and wire types here mirror read; changing one side alone makes the other side skip the
   * field.
   */
  public void write(TProtocol oprot) throws TException {
    TStruct struct = new TStruct("Event");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    field.name = "id";
    field.type = TType.I32;
    field.id = 1;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.id);
    oprot.writeFieldEnd();
    field.name = "objId";
    field.type = TType.I32;
    field.id = 2;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.objId);
    oprot.writeFieldEnd();
    field.name = "sourceId";
    field.type = TType.I16;
    field.id = 3;
    oprot.writeFieldBegin(field);
    oprot.writeI16(this.sourceId);
    oprot.writeFieldEnd();
    field.name = "eventtype";
    field.type = TType.I32;
    field.id = 4;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.eventtype);
    oprot.writeFieldEnd();
    field.name = "priority";
    field.type = TType.I32;
    field.id = 5;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.priority);
    oprot.writeFieldEnd();
    field.name = "lifespan";
    field.type = TType.I32;
    field.id = 6;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.lifespan);
    oprot.writeFieldEnd();
    // A null msg or note is left out, so the reader sees it as absent and leaves it null.
    if (this.msg != null) {
      field.name = "msg";
      field.type = TType.STRING;
      field.id = 7;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.msg);
      oprot.writeFieldEnd();
    }
    if (this.note != null) {
      field.name = "note";
      field.type = TType.STRING;
      field.id = 8;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.note);
      oprot.writeFieldEnd();
    }
    field.name = "state";
    field.type = TType.I16;
    field.id = 9;
    oprot.writeFieldBegin(field);
    oprot.writeI16(this.state);
    oprot.writeFieldEnd();
    if (this.tags != null) {
      field.name = "tags";
      field.type = TType.SET;
      field.id = 10;
      oprot.writeFieldBegin(field);
      {
        // The header count comes from size() before the loop, so the set must not change while it
        // is being written or the count and the elements written would differ.
        oprot.writeSetBegin(new TSet(TType.I32, this.tags.size()));
        // Each Integer is unboxed, so a null element throws NullPointerException here.
        for (int elem : this.tags)
        {
          oprot.writeI32(elem);
        }
        oprot.writeSetEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.utc != null) {
      field.name = "utc";
      field.type = TType.STRUCT;
      field.id = 11;
      oprot.writeFieldBegin(field);
      this.utc.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.obj != null) {
      field.name = "obj";
      field.type = TType.STRUCT;
      field.id = 12;
      oprot.writeFieldBegin(field);
      this.obj.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.witnesses != null) {
      field.name = "witnesses";
      field.type = TType.LIST;
      field.id = 13;
      oprot.writeFieldBegin(field);
      {
        // Each witness is written as a nested struct, in list order.
        oprot.writeListBegin(new TList(TType.STRUCT, this.witnesses.size()));
        for (ObjectInfo elem : this.witnesses)
        {
          elem.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.properties != null) {
      field.name = "properties";
      field.type = TType.MAP;
      field.id = 14;
      oprot.writeFieldBegin(field);
      {
        oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.properties.size()));
        // Each entry writes the key and then its value, the order read expects.
        for (String key : this.properties.keySet())
        {
          oprot.writeString(key);
          oprot.writeString(this.properties.get(key));
        }
        oprot.writeMapEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.actions != null) {
      field.name = "actions";
      field.type = TType.LIST;
      field.id = 15;
      oprot.writeFieldBegin(field);
      {
        oprot.writeListBegin(new TList(TType.STRUCT, this.actions.size()));
        for (ActionDesc elem : this.actions)
        {
          elem.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // STOP ends the struct, which lets read's field loop finish.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Collections and nested structs print through their own toString, and null references print
    // as "null".
    StringBuilder sb = new StringBuilder("Event(");
    sb.append("id:");
    sb.append(this.id);
    sb.append(",");
    sb.append("objId:");
    sb.append(this.objId);
    sb.append(",");
    sb.append("sourceId:");
    sb.append(this.sourceId);
    sb.append(",");
    sb.append("eventtype:");
    sb.append(this.eventtype);
    sb.append(",");
    sb.append("priority:");
    sb.append(this.priority);
    sb.append(",");
    sb.append("lifespan:");
    sb.append(this.lifespan);
    sb.append(",");
    sb.append("msg:");
    sb.append(this.msg);
    sb.append(",");
    sb.append("note:");
    sb.append(this.note);
    sb.append(",");
    sb.append("state:");
    sb.append(this.state);
    sb.append(",");
    sb.append("tags:");
    sb.append(this.tags);
    sb.append(",");
    sb.append("utc:");
    sb.append(this.utc);
    sb.append(",");
    sb.append("obj:");
    sb.append(this.obj);
    sb.append(",");
    sb.append("witnesses:");
    sb.append(this.witnesses);
    sb.append(",");
    sb.append("properties:");
    sb.append(this.properties);
    sb.append(",");
    sb.append("actions:");
    sb.append(this.actions);
    sb.append(")");
    return sb.toString();
  }

}
