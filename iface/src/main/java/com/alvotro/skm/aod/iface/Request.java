/*
 * Holds the seven integer fields of a single request and converts them to and from the Thrift wire
 * format used by the processRequest call. Values enter either through the full constructor or
 * through read, each of which also raises the matching isset flag, and the getters return the
 * stored values. write always emits all seven fields under ids 1 to 7, while read accepts them in
 * any order and skips ones it does not recognise. equals compares all seven values and ignores the
 * isset flags.
 */
package com.alvotro.skm.aod.iface;

import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

/**
* Archive on demand request sent to a node.
*/
public class Request implements TBase, java.io.Serializable {
  private int requestid;
  private int avatarid;
  private int objid;
  private int startTs;
  private int endTs;
  private int streamNum;
  private int status;

  /**
   * Records which fields came from the constructor or from read; a default-constructed instance
   * has every flag false and every value 0. write and equals do not consult these flags.
   */
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean requestid = false;
    public boolean avatarid = false;
    public boolean objid = false;
    public boolean startTs = false;
    public boolean endTs = false;
    public boolean streamNum = false;
    public boolean status = false;
  }

  public Request() {
  }

  /**
   * Sets all seven values and marks each as present, giving the same flags as an instance read
   * from a stream containing all seven fields.
   */
  public Request(
    int requestid,
    int avatarid,
    int objid,
    int startTs,
    int endTs,
    int streamNum,
    int status)
  {
    this();
    this.requestid = requestid;
    __isset.requestid = true;
    this.avatarid = avatarid;
    __isset.avatarid = true;
    this.objid = objid;
    __isset.objid = true;
    this.startTs = startTs;
    __isset.startTs = true;
    this.endTs = endTs;
    __isset.endTs = true;
    this.streamNum = streamNum;
    __isset.streamNum = true;
    this.status = status;
    __isset.status = true;
  }

  /**
   * Getters return the stored value whether or not the matching isset flag is set, so a field
   * never supplied reads as 0.
   */
  public int getRequestid() {
    return this.requestid;
  }

  public int getAvatarid() {
    return this.avatarid;
  }

  public int getObjid() {
    return this.objid;
  }

  public int getStartTs() {
    return this.startTs;
  }

  public int getEndTs() {
    return this.endTs;
  }

  public int getStreamNum() {
    return this.streamNum;
  }

  public int getStatus() {
    return this.status;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof Request) {
      return this.equals((Request)that);
    }
    return false;
  }

  /**
   * Returns false at the first differing value. Each presence flag is fixed at true, so the
   * either-present check always passes and every one of the seven values is compared; the isset
   * flags play no part, so an unset field equals a field explicitly set to 0.
   */
  public boolean equals(Request that) {
    if (that == null) {
      return false;
    }
    boolean this_present_requestid = true;
    boolean that_present_requestid = true;
    if (this_present_requestid || that_present_requestid) {
      if (!(this_present_requestid && that_present_requestid))
        return false;
      if (!(this.requestid == that.requestid))
        return false;
    }
    boolean this_present_avatarid = true;
    boolean that_present_avatarid = true;
    if (this_present_avatarid || that_present_avatarid) {
      if (!(this_present_avatarid && that_present_avatarid))
        return false;
      if (!(this.avatarid == that.avatarid))
        return false;
    }
    boolean this_present_objid = true;
    boolean that_present_objid = true;
    if (this_present_objid || that_present_objid) {
      if (!(this_present_objid && that_present_objid))
        return false;
      if (!(this.objid == that.objid))
        return false;
    }
    boolean this_present_startTs = true;
    boolean that_present_startTs = true;
    if (this_present_startTs || that_present_startTs) {
      if (!(this_present_startTs && that_present_startTs))
        return false;
      if (!(this.startTs == that.startTs))
        return false;
    }
    boolean this_present_endTs = true;
    boolean that_present_endTs = true;
    if (this_present_endTs || that_present_endTs) {
      if (!(this_present_endTs && that_present_endTs))
        return false;
      if (!(this.endTs == that.endTs))
        return false;
    }
    boolean this_present_streamNum = true;
    boolean that_present_streamNum = true;
    if (this_present_streamNum || that_present_streamNum) {
      if (!(this_present_streamNum && that_present_streamNum))
        return false;
      if (!(this.streamNum == that.streamNum))
        return false;
    }
    boolean this_present_status = true;
    boolean that_present_status = true;
    if (this_present_status || that_present_status) {
      if (!(this_present_status && that_present_status))
        return false;
      if (!(this.status == that.status))
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Fields absent from the stream keep whatever value this instance already held. For example, if
   * field 4 arrives typed as a string rather than I32, it is skipped, startTs stays at its
   * previous value (0 on a fresh instance) and __isset.startTs stays false.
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
            this.requestid = iprot.readI32();
            this.__isset.requestid = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2:
          if (field.type == TType.I32) {
            this.avatarid = iprot.readI32();
            this.__isset.avatarid = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3:
          if (field.type == TType.I32) {
            this.objid = iprot.readI32();
            this.__isset.objid = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4:
          if (field.type == TType.I32) {
            this.startTs = iprot.readI32();
            this.__isset.startTs = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5:
          if (field.type == TType.I32) {
            this.endTs = iprot.readI32();
            this.__isset.endTs = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6:
          if (field.type == TType.I32) {
            this.streamNum = iprot.readI32();
            this.__isset.streamNum = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7:
          if (field.type == TType.I32) {
            this.status = iprot.readI32();
            this.__isset.status = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Unknown ids are skipped whole, so a sender with more fields can still be decoded.
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  /**
   * Every field is written unconditionally, ignoring isset, so a Request from the default
   * constructor goes out with all seven values 0. One TField object is reused and overwritten
   * before each writeFieldBegin.
   */
  public void write(TProtocol oprot) throws TException {
    TStruct struct = new TStruct("Request");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    field.name = "requestid";
    field.type = TType.I32;
    field.id = 1;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.requestid);
    oprot.writeFieldEnd();
    field.name = "avatarid";
    field.type = TType.I32;
    field.id = 2;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.avatarid);
    oprot.writeFieldEnd();
    field.name = "objid";
    field.type = TType.I32;
    field.id = 3;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.objid);
    oprot.writeFieldEnd();
    field.name = "startTs";
    field.type = TType.I32;
    field.id = 4;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.startTs);
    oprot.writeFieldEnd();
    field.name = "endTs";
    field.type = TType.I32;
    field.id = 5;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.endTs);
    oprot.writeFieldEnd();
    field.name = "streamNum";
    field.type = TType.I32;
    field.id = 6;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.streamNum);
    oprot.writeFieldEnd();
    field.name = "status";
    field.type = TType.I32;
    field.id = 7;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.status);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Request(");
    sb.append("requestid:");
    sb.append(this.requestid);
    sb.append(",");
    sb.append("avatarid:");
    sb.append(this.avatarid);
    sb.append(",");
    sb.append("objid:");
    sb.append(this.objid);
    sb.append(",");
    sb.append("startTs:");
    sb.append(this.startTs);
    sb.append(",");
    sb.append("endTs:");
    sb.append(this.endTs);
    sb.append(",");
    sb.append("streamNum:");
    sb.append(this.streamNum);
    sb.append(",");
    sb.append("status:");
    sb.append(this.status);
    sb.append(")");
    return sb.toString();
  }

}
