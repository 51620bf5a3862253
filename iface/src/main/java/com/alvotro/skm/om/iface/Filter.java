/*
 * Holds an optional list of ObjectRef elements as a Thrift struct with one list field, id 1.
 * Elements enter through addToObjectListFilter or through read, which builds a new list from the
 * wire; write sends the list only when it is non-null. equals compares the lists by value, so
 * element order and ObjectRef's own equals decide the result.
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
public class Filter implements TBase, java.io.Serializable {
  // Stays null until the first add or a read of field 1. Null and empty are different states:
  // write sends an empty list but leaves out a null one.
  private List<ObjectRef> objectListFilter;

  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean objectListFilter = false;
  }

  // Creates the list on first use, so a fresh Filter needs no setup before adding; the flag is
  // marked on every call.
  public void addToObjectListFilter(ObjectRef elem) {
    if(this.objectListFilter == null) {
      this.objectListFilter = new ArrayList<ObjectRef>();
    }
    this.objectListFilter.add(elem);
    __isset.objectListFilter = true;
  }

  // Returns the stored list itself, so changes made through it alter this filter; it is null if
  // nothing was ever added or read.
  public List<ObjectRef> getObjectListFilter() {
    return this.objectListFilter;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof Filter) {
      return this.equals((Filter)that);
    }
    return false;
  }

  public boolean equals(Filter that) {
    if (that == null) {
      return false;
    }
    boolean this_present_objectListFilter = true && (this.objectListFilter != null);
    boolean that_present_objectListFilter = true && (that.objectListFilter != null);
    if (this_present_objectListFilter || that_present_objectListFilter) {
      if (!(this_present_objectListFilter && that_present_objectListFilter))
        return false;
      if (!(this.objectListFilter.equals(that.objectListFilter)))
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // The same value for every instance keeps hashCode consistent with equals.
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
          if (field.type == TType.LIST) {
            {
              TList list = iprot.readListBegin();
              // A negative declared size is rejected before any element is read.
              if (list.size < 0) {
                throw new TException("Negative list size: " + list.size);
              }
              // Replaces any list built by earlier adds or reads; each element decodes itself with
              // ObjectRef.read.
              this.objectListFilter = new ArrayList<ObjectRef>();
              for (int i = 0; i < list.size; ++i)
              {
                ObjectRef elem;
                elem = new ObjectRef();
                elem.read(iprot);
                this.objectListFilter.add(elem);
              }
              iprot.readListEnd();
            }
            this.__isset.objectListFilter = true;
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
    TStruct struct = new TStruct("Filter");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    if (this.objectListFilter != null) {
      field.name = "objectListFilter";
      field.type = TType.LIST;
      field.id = 1;
      oprot.writeFieldBegin(field);
      {
        // Elements go out as STRUCT entries, each through its own write, in list order.
        oprot.writeListBegin(new TList(TType.STRUCT, this.objectListFilter.size()));
        for (ObjectRef elem : this.objectListFilter)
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
    // The list's contents print through the list's own toString.
    StringBuilder sb = new StringBuilder("Filter(");
    sb.append("objectListFilter:");
    sb.append(this.objectListFilter);
    sb.append(")");
    return sb.toString();
  }
}
