/*
 * Holds three boolean switches and an optional set of property names that select what goes into an
 * output, and moves them over Thrift as field ids 1 to 4. Setters and addToProperties raise the
 * matching __isset flag, and read raises it when a field arrives with the expected type. write
 * always emits the three booleans but emits the set only when it is non-null, so a receiver can
 * tell a null set from an empty one. equals compares all four values and ignores the __isset
 * flags.
 */
package com.alvotro.skm.om.iface;

import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TSet;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({ "all", "unchecked" })
public class OutputOptions implements TBase, java.io.Serializable {
  // Booleans default to false, and because write always sends them, a never-set value looks the
  // same on the wire as an explicit false; only __isset shows whether a setter or read assigned
  // one.
  private boolean includeProperties;
  private boolean includeMethods;
  private boolean includeNotificationsInfo;
  // Null until addToProperties or read creates it; as a HashSet it drops duplicates, so adding "a"
  // twice leaves one element.
  private Set<String> properties;

  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean includeProperties = false;
    public boolean includeMethods = false;
    public boolean includeNotificationsInfo = false;
    public boolean properties = false;
  }

  public boolean isIncludeProperties() {
    return this.includeProperties;
  }

  public void setIncludeProperties(boolean includeProperties) {
    this.includeProperties = includeProperties;
    __isset.includeProperties = true;
  }

  public boolean isIncludeMethods() {
    return this.includeMethods;
  }

  public void setIncludeMethods(boolean includeMethods) {
    this.includeMethods = includeMethods;
    __isset.includeMethods = true;
  }

  public boolean isIncludeNotificationsInfo() {
    return this.includeNotificationsInfo;
  }

  public void setIncludeNotificationsInfo(boolean includeNotificationsInfo) {
    this.includeNotificationsInfo = includeNotificationsInfo;
    __isset.includeNotificationsInfo = true;
  }

  // Creates the set on the first add, so getProperties returns null, not an empty set, until then.
  public void addToProperties(String elem) {
    if(this.properties == null) {
      this.properties = new HashSet<String>();
    }
    this.properties.add(elem);
    __isset.properties = true;
  }

  // Returns the field itself, so changes made through it change what write later sends and what
  // equals compares.
  public Set<String> getProperties() {
    return this.properties;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof OutputOptions) {
      return this.equals((OutputOptions)that);
    }
    return false;
  }

  // The booleans are compared directly without looking at __isset. The set is checked for presence
  // first: two nulls are equal, null against an empty set is unequal, otherwise Set.equals
  // decides.
  public boolean equals(OutputOptions that) {
    if (that == null) {
      return false;
    }
    boolean this_present_includeProperties = true;
    boolean that_present_includeProperties = true;
    if (this_present_includeProperties || that_present_includeProperties) {
      if (!(this_present_includeProperties && that_present_includeProperties))
        return false;
      if (!(this.includeProperties == that.includeProperties))
        return false;
    }
    boolean this_present_includeMethods = true;
    boolean that_present_includeMethods = true;
    if (this_present_includeMethods || that_present_includeMethods) {
      if (!(this_present_includeMethods && that_present_includeMethods))
        return false;
      if (!(this.includeMethods == that.includeMethods))
        return false;
    }
    boolean this_present_includeNotificationsInfo = true;
    boolean that_present_includeNotificationsInfo = true;
    if (this_present_includeNotificationsInfo || that_present_includeNotificationsInfo) {
      if (!(this_present_includeNotificationsInfo && that_present_includeNotificationsInfo))
        return false;
      if (!(this.includeNotificationsInfo == that.includeNotificationsInfo))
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
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  // Each case accepts its field only with the expected wire type (BOOL for ids 1 to 3, SET for 4);
  // mismatches and unknown ids are skipped and leave the current value untouched. Fields may
  // arrive in any order because dispatch is by id.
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
          if (field.type == TType.BOOL) {
            this.includeProperties = iprot.readBool();
            this.__isset.includeProperties = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2:
          if (field.type == TType.BOOL) {
            this.includeMethods = iprot.readBool();
            this.__isset.includeMethods = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3:
          if (field.type == TType.BOOL) {
            this.includeNotificationsInfo = iprot.readBool();
            this.__isset.includeNotificationsInfo = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4:
          if (field.type == TType.SET) {
            {
              TSet set = iprot.readSetBegin();
              // A negative count ends the read with a TException before the set is allocated.
              if (set.size < 0) {
                throw new TException("Negative set size: " + set.size);
              }
              // A received set replaces any existing one rather than merging into it; a wire count
              // of 3 carrying "a", "a", "b" yields a set of 2 elements.
              this.properties = new HashSet<String>();
              for (int i = 0; i < set.size; ++i)
              {
                String elem;
                elem = iprot.readString();
                this.properties.add(elem);
              }
              iprot.readSetEnd();
            }
            this.__isset.properties = true;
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
    TStruct struct = new TStruct("OutputOptions");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    field.name = "includeProperties";
    field.type = TType.BOOL;
    field.id = 1;
    oprot.writeFieldBegin(field);
    oprot.writeBool(this.includeProperties);
    oprot.writeFieldEnd();
    field.name = "includeMethods";
    field.type = TType.BOOL;
    field.id = 2;
    oprot.writeFieldBegin(field);
    oprot.writeBool(this.includeMethods);
    oprot.writeFieldEnd();
    field.name = "includeNotificationsInfo";
    field.type = TType.BOOL;
    field.id = 3;
    oprot.writeFieldBegin(field);
    oprot.writeBool(this.includeNotificationsInfo);
    oprot.writeFieldEnd();
    // With a null set, field 4 is left out, so a reader's properties stays as it was, which is
    // null on a fresh object.
    if (this.properties != null) {
      field.name = "properties";
      field.type = TType.SET;
      field.id = 4;
      oprot.writeFieldBegin(field);
      {
        // The header carries the element type and the count, which must equal the number of
        // strings the loop writes.
        oprot.writeSetBegin(new TSet(TType.STRING, this.properties.size()));
        for (String elem : this.properties)
        {
          oprot.writeString(elem);
        }
        oprot.writeSetEnd();
      }
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("OutputOptions(");
    sb.append("includeProperties:");
    sb.append(this.includeProperties);
    sb.append(",");
    sb.append("includeMethods:");
    sb.append(this.includeMethods);
    sb.append(",");
    sb.append("includeNotificationsInfo:");
    sb.append(this.includeNotificationsInfo);
    sb.append(",");
    sb.append("properties:");
    sb.append(this.properties);
    sb.append(")");
    return sb.toString();
  }
}
