/*
 * Describes one parameter by name, required flag, type and lookup table name as a Thrift struct
 * that read and write move over a TProtocol. The four fields use ids 1 to 4. write skips null
 * strings but always sends isRequired, and read sets the matching __isset flag only for fields it
 * decodes with the expected wire type. equals compares values field by field without looking at
 * __isset, and hashCode returns one constant for every instance.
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
* Parameter of an action.
*/
public class ParameterDesc implements TBase, java.io.Serializable {
  public String name;
  /**
   * Field id 2, sent as BOOL on every write, so a flag never assigned goes out as false.
   */
  public boolean isRequired;
  public String type;
  public String lookupTable;

  /**
   * Set only by read; write and equals rely on null checks and values instead.
   */
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean name = false;
    public boolean isRequired = false;
    public boolean type = false;
    public boolean lookupTable = false;
  }

  public ParameterDesc() {
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof ParameterDesc) {
      return this.equals((ParameterDesc)that);
    }
    return false;
  }

  public boolean equals(ParameterDesc that) {
    if (that == null) {
      return false;
    }
    // Both-null counts as a match; a null on only one side makes the objects unequal.
    boolean this_present_name = true && (this.name != null);
    boolean that_present_name = true && (that.name != null);
    if (this_present_name || that_present_name) {
      if (!(this_present_name && that_present_name))
        return false;
      if (!(this.name.equals(that.name)))
        return false;
    }
    // A boolean is always present, so this block reduces to comparing the two flags.
    boolean this_present_isRequired = true;
    boolean that_present_isRequired = true;
    if (this_present_isRequired || that_present_isRequired) {
      if (!(this_present_isRequired && that_present_isRequired))
        return false;
      if (!(this.isRequired == that.isRequired))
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
    boolean this_present_lookupTable = true && (this.lookupTable != null);
    boolean that_present_lookupTable = true && (that.lookupTable != null);
    if (this_present_lookupTable || that_present_lookupTable) {
      if (!(this_present_lookupTable && that_present_lookupTable))
        return false;
      if (!(this.lookupTable.equals(that.lookupTable)))
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // One constant for all instances keeps hashCode consistent with equals whatever the field
    // values.
    return 0;
  }

  /**
   * Loops until a STOP field, dispatching on field id. Unknown ids, and known ids arriving with
   * another wire type, are passed to TProtocolUtil.skip. Fields absent from the input keep
   * whatever value the instance already had.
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
          if (field.type == TType.STRING) {
            this.name = iprot.readString();
            this.__isset.name = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2:
          // Example: if id 2 arrives typed as STRING it is skipped, so isRequired keeps its prior
          // value and its __isset flag is unchanged.
          if (field.type == TType.BOOL) {
            this.isRequired = iprot.readBool();
            this.__isset.isRequired = true;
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
            this.lookupTable = iprot.readString();
            this.__isset.lookupTable = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      // Closes each field, handled or skipped, before the next readFieldBegin.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  public void write(TProtocol oprot) throws TException {
    TStruct struct = new TStruct("ParameterDesc");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    // Fields go out in id order; name, type and lookupTable are left out when null.
    if (this.name != null) {
      field.name = "name";
      field.type = TType.STRING;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.name);
      oprot.writeFieldEnd();
    }
    field.name = "isRequired";
    field.type = TType.BOOL;
    field.id = 2;
    oprot.writeFieldBegin(field);
    oprot.writeBool(this.isRequired);
    oprot.writeFieldEnd();
    if (this.type != null) {
      field.name = "type";
      field.type = TType.STRING;
      field.id = 3;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.type);
      oprot.writeFieldEnd();
    }
    if (this.lookupTable != null) {
      field.name = "lookupTable";
      field.type = TType.STRING;
      field.id = 4;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.lookupTable);
      oprot.writeFieldEnd();
    }
    // Marks the end of the struct so the reader's loop stops.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Prints every field, nulls included; the __isset flags are not part of the text.
    StringBuilder sb = new StringBuilder("ParameterDesc(");
    sb.append("name:");
    sb.append(this.name);
    sb.append(",");
    sb.append("isRequired:");
    sb.append(this.isRequired);
    sb.append(",");
    sb.append("type:");
    sb.append(this.type);
    sb.append(",");
    sb.append("lookupTable:");
    sb.append(this.lookupTable);
    sb.append(")");
    return sb.toString();
  }

}
