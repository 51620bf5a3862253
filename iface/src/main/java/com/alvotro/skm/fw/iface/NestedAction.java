/*
 * Holds one action addressed to a domain, with a name and string parameters, and serves as the
 * element type of Action's actions list. read decodes domain (1), name (2) and parameters (3, a
 * string map) from a Thrift protocol and flags each in __isset. write emits only non-null fields
 * and ends with STOP, which lets Action.read call read once per list element and stay aligned.
 * equals compares domain, name and parameters in that order, with null matching only null.
 */
package com.alvotro.skm.fw.iface;

import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TMap;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

import java.util.HashMap;
import java.util.Map;

/**
* Action nested in an action, addressed to a domain.
*/
public class NestedAction implements TBase, java.io.Serializable {
  public String domain;
  public String name;
  public Map<String,String> parameters;

  /**
   * Flags record which fields read decoded; write and equals test for null instead.
   */
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean domain = false;
    public boolean name = false;
    public boolean parameters = false;
  }

  public NestedAction() {
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof NestedAction) {
      return this.equals((NestedAction)that);
    }
    return false;
  }

  public boolean equals(NestedAction that) {
    if (that == null) {
      return false;
    }
    // Two instances with domain "d", name "n" and parameters null are equal, but if one has an
    // empty map and the other null, the third block returns false, because empty and null are told
    // apart.
    boolean this_present_domain = true && (this.domain != null);
    boolean that_present_domain = true && (that.domain != null);
    if (this_present_domain || that_present_domain) {
      if (!(this_present_domain && that_present_domain))
        return false;
      if (!(this.domain.equals(that.domain)))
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
      // Reading stops at this struct's own STOP marker, so a caller reading several NestedAction
      // values in a row gets exactly one per call.
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) {
        break;
      }
      switch (field.id)
      {
        case 1:
          if (field.type == TType.STRING) {
            this.domain = iprot.readString();
            this.__isset.domain = true;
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
          if (field.type == TType.MAP) {
            {
              TMap map = iprot.readMapBegin();
              // A negative count ends the read with TException before any map is built.
              if (map.size < 0) {
                throw new TException("Negative map size: " + map.size);
              }
              // Each read of field 3 starts a new map, so a repeated field keeps only the last;
              // duplicate keys keep the last value read.
              this.parameters = new HashMap<String,String>();
              for (int i = 0; i < map.size; ++i)
              {
                String key;
                String val;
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
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    TStruct struct = new TStruct("NestedAction");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    // Null fields are omitted, so an instance with only name set writes field 2 and then STOP, and
    // reading it back leaves domain and parameters null.
    if (this.domain != null) {
      field.name = "domain";
      field.type = TType.STRING;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.domain);
      oprot.writeFieldEnd();
    }
    if (this.name != null) {
      field.name = "name";
      field.type = TType.STRING;
      field.id = 2;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.name);
      oprot.writeFieldEnd();
    }
    if (this.parameters != null) {
      field.name = "parameters";
      field.type = TType.MAP;
      field.id = 3;
      oprot.writeFieldBegin(field);
      {
        // The header gives the entry count before the key-value pairs, which follow in the
        // HashMap's unfixed key order.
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
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // With domain d, name n and parameters {a=1} the result is
    // NestedAction(domain:d,name:n,parameters:{a=1}).
    StringBuilder sb = new StringBuilder("NestedAction(");
    sb.append("domain:");
    sb.append(this.domain);
    sb.append(",");
    sb.append("name:");
    sb.append(this.name);
    sb.append(",");
    sb.append("parameters:");
    sb.append(this.parameters);
    sb.append(")");
    return sb.toString();
  }

}
