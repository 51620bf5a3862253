/*
 * A Thrift struct holding an optional string-to-string property map and an optional list of
 * MethodInfo entries, each with a public presence flag in __isset. The put and add helpers create
 * their collection on first use and raise the flag. read fills the fields from a protocol, and
 * write emits only the non-null ones, handing list elements to MethodInfo.read and
 * MethodInfo.write. equals compares the presence and contents of the two collections but not the
 * __isset flags, so two diffs built in different ways still match when their collections are
 * equal.
 */
package com.alvotro.skm.om.iface;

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

@SuppressWarnings({ "all", "unchecked" })
public class SKMObjectDiff implements TBase, java.io.Serializable {
  private Map<String,String> properties;
  private List<MethodInfo> methods;

  // Presence flags raised by the mutators and by read; write and equals decide presence by whether
  // a field is null, not by these flags.
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean properties = false;
    public boolean methods = false;
  }

  // A null map counts as size 0 instead of failing.
  public int getPropertiesSize() {
    return (this.properties == null) ? 0 : this.properties.size();
  }

  // Creates the map lazily on the first put; putting a key that already exists replaces its
  // earlier value.
  public void putToProperties(String key, String val) {
    if(this.properties == null) {
      this.properties = new HashMap<String,String>();
    }
    this.properties.put(key, val);
    __isset.properties = true;
  }

  // Returns the live map, which stays null until the first put or a read that finds field 1.
  public Map<String,String> getProperties() {
    return this.properties;
  }

  public int getMethodsSize() {
    return (this.methods == null) ? 0 : this.methods.size();
  }

  public void addToMethods(MethodInfo elem) {
    if(this.methods == null) {
      this.methods = new ArrayList<MethodInfo>();
    }
    this.methods.add(elem);
    __isset.methods = true;
  }

  public List<MethodInfo> getMethods() {
    return this.methods;
  }

  // Clearing both the list and its flag makes write leave out field 2 and makes equals treat
  // methods as absent.
  public void unsetMethods() {
    this.methods = null;
    __isset.methods = false;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof SKMObjectDiff) {
      return this.equals((SKMObjectDiff)that);
    }
    return false;
  }

  public boolean equals(SKMObjectDiff that) {
    if (that == null) {
      return false;
    }
    // A field counts as present only when it is non-null, so an empty HashMap and a null map
    // compare unequal, while two null maps compare equal.
    boolean this_present_properties = true && (this.properties != null);
    boolean that_present_properties = true && (that.properties != null);
    if (this_present_properties || that_present_properties) {
      if (!(this_present_properties && that_present_properties))
        return false;
      if (!(this.properties.equals(that.properties)))
        return false;
    }
    boolean this_present_methods = true && (this.methods != null);
    boolean that_present_methods = true && (that.methods != null);
    if (this_present_methods || that_present_methods) {
      if (!(this_present_methods && that_present_methods))
        return false;
      if (!(this.methods.equals(that.methods)))
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Every instance hashes to 0, which keeps hashCode consistent with equals whatever the fields
    // hold.
    return 0;
  }

  // Reads fields until the STOP marker; a known id with the wrong wire type, and any unknown id,
  // is skipped rather than rejected. A field missing from the stream keeps its current value.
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
          if (field.type == TType.MAP) {
            {
              TMap map = iprot.readMapBegin();
              // A negative size from the stream is rejected before anything is allocated.
              if (map.size < 0) {
                throw new TException("Negative map size: " + map.size);
              }
              // Replaces any existing map instead of merging into it; if a key repeats in the
              // stream, its last value wins.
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
        case 2:
          if (field.type == TType.LIST) {
            {
              TList list = iprot.readListBegin();
              if (list.size < 0) {
                throw new TException("Negative list size: " + list.size);
              }
              // Each element decodes itself through MethodInfo.read, in stream order, from the
              // same protocol.
              this.methods = new ArrayList<MethodInfo>();
              for (int i = 0; i < list.size; ++i)
              {
                MethodInfo elem;
                elem = new MethodInfo();
                elem.read(iprot);
                this.methods.add(elem);
              }
              iprot.readListEnd();
            }
            this.__isset.methods = true;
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
    TStruct struct = new TStruct("SKMObjectDiff");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    // A null field is left out entirely, so a reader leaves that field unset and its flag false.
    if (this.properties != null) {
      field.name = "properties";
      field.type = TType.MAP;
      field.id = 1;
      oprot.writeFieldBegin(field);
      {
        // The header carries the entry count before the entries; entries follow HashMap key order,
        // so equal maps may produce different byte sequences.
        oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.properties.size()));
        for (String key : this.properties.keySet())
        {
          oprot.writeString(key);
          oprot.writeString(this.properties.get(key));
        }
        oprot.writeMapEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.methods != null) {
      field.name = "methods";
      field.type = TType.LIST;
      field.id = 2;
      oprot.writeFieldBegin(field);
      {
        oprot.writeListBegin(new TList(TType.STRUCT, this.methods.size()));
        for (MethodInfo elem : this.methods)
        {
          elem.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // The STOP marker ends the struct and is what read's loop waits for.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SKMObjectDiff(");
    sb.append("properties:");
    sb.append(this.properties);
    sb.append(",");
    sb.append("methods:");
    sb.append(this.methods);
    sb.append(")");
    return sb.toString();
  }
}
