/*
 * Holds one status report for a request (a request id, a status code, a message and two byte
 * counts) and converts it to and from a Thrift protocol stream. The full constructor marks every
 * field as set in __isset, while read marks only the fields it actually decodes with the expected
 * wire type. write emits the four int fields and emits the message only when it is non-null, so a
 * null message reaches the reader as an absent field and its Isset flag stays false there. equals
 * compares all five values and treats two null messages as equal.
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
* Status of a request reported by a node.
*/
public class StatusData implements TBase, java.io.Serializable {
  /**
   * Wire field 1 (I32); stays 0 until the full constructor or read assigns it.
   */
  private int requestid;
  private int status;
  private String message;
  /**
   * bytesTotal and bytesDownloaded are signed 32-bit ints, so counts above 2,147,483,647 cannot be
   * held.
   */
  private int bytesTotal;
  private int bytesDownloaded;

  /**
   * Records which fields the full constructor or read has assigned; the getters, equals and write
   * ignore it, so an unassigned int field still returns and writes as 0.
   */
  public final Isset __isset = new Isset();
  public static final class Isset implements java.io.Serializable {
    public boolean requestid = false;
    public boolean status = false;
    public boolean message = false;
    public boolean bytesTotal = false;
    public boolean bytesDownloaded = false;
  }

  public StatusData() {
  }

  /**
   * Sets every field and every flag, including message when null is passed, so __isset.message can
   * be true while message is null.
   */
  public StatusData(
    int requestid,
    int status,
    String message,
    int bytesTotal,
    int bytesDownloaded)
  {
    this();
    this.requestid = requestid;
    __isset.requestid = true;
    this.status = status;
    __isset.status = true;
    this.message = message;
    __isset.message = true;
    this.bytesTotal = bytesTotal;
    __isset.bytesTotal = true;
    this.bytesDownloaded = bytesDownloaded;
    __isset.bytesDownloaded = true;
  }

  public int getRequestid() {
    return this.requestid;
  }

  public int getStatus() {
    return this.status;
  }

  public String getMessage() {
    return this.message;
  }

  public int getBytesTotal() {
    return this.bytesTotal;
  }

  public int getBytesDownloaded() {
    return this.bytesDownloaded;
  }

  @Override
  public boolean equals(Object that) {
    if (that == null) {
      return false;
    }
    if (that instanceof StatusData) {
      return this.equals((StatusData)that);
    }
    return false;
  }

  /**
   * For the int fields both presence flags are constant true, so each block reduces to a plain ==
   * test; only message has a real presence check.
   */
  public boolean equals(StatusData that) {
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
    boolean this_present_status = true;
    boolean that_present_status = true;
    if (this_present_status || that_present_status) {
      if (!(this_present_status && that_present_status))
        return false;
      if (!(this.status == that.status))
        return false;
    }
    // Message is present only when non-null: two nulls match, null against "x" returns false, and
    // two non-null values compare with String.equals.
    boolean this_present_message = true && (this.message != null);
    boolean that_present_message = true && (that.message != null);
    if (this_present_message || that_present_message) {
      if (!(this_present_message && that_present_message))
        return false;
      if (!(this.message.equals(that.message)))
        return false;
    }
    boolean this_present_bytesTotal = true;
    boolean that_present_bytesTotal = true;
    if (this_present_bytesTotal || that_present_bytesTotal) {
      if (!(this_present_bytesTotal && that_present_bytesTotal))
        return false;
      if (!(this.bytesTotal == that.bytesTotal))
        return false;
    }
    boolean this_present_bytesDownloaded = true;
    boolean that_present_bytesDownloaded = true;
    if (this_present_bytesDownloaded || that_present_bytesDownloaded) {
      if (!(this_present_bytesDownloaded && that_present_bytesDownloaded))
        return false;
      if (!(this.bytesDownloaded == that.bytesDownloaded))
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
   * Reads fields until the STOP marker and dispatches on the numeric field id; an unknown id, or a
   * known id with an unexpected wire type, is skipped rather than rejected, so that Java field
   * keeps its previous value and flag.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      field = iprot.readFieldBegin();
      // STOP is the only way out of the loop, and readStructEnd must follow it.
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
            this.status = iprot.readI32();
            this.__isset.status = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3:
          if (field.type == TType.STRING) {
            this.message = iprot.readString();
            this.__isset.message = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4:
          if (field.type == TType.I32) {
            this.bytesTotal = iprot.readI32();
            this.__isset.bytesTotal = true;
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5:
          if (field.type == TType.I32) {
            this.bytesDownloaded = iprot.readI32();
            this.__isset.bytesDownloaded = true;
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
   * Field ids 1 to 5 and their wire types must match those accepted in read; changing one on only
   * one side makes the other side skip that field.
   */
  public void write(TProtocol oprot) throws TException {
    TStruct struct = new TStruct("StatusData");
    oprot.writeStructBegin(struct);
    TField field = new TField();
    field.name = "requestid";
    field.type = TType.I32;
    field.id = 1;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.requestid);
    oprot.writeFieldEnd();
    field.name = "status";
    field.type = TType.I32;
    field.id = 2;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.status);
    oprot.writeFieldEnd();
    // A null message is left out instead of written as empty; for example new StatusData(7, 0,
    // null, 100, 40) writes fields 1, 2, 4 and 5 only.
    if (this.message != null) {
      field.name = "message";
      field.type = TType.STRING;
      field.id = 3;
      oprot.writeFieldBegin(field);
      oprot.writeString(this.message);
      oprot.writeFieldEnd();
    }
    field.name = "bytesTotal";
    field.type = TType.I32;
    field.id = 4;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.bytesTotal);
    oprot.writeFieldEnd();
    field.name = "bytesDownloaded";
    field.type = TType.I32;
    field.id = 5;
    oprot.writeFieldBegin(field);
    oprot.writeI32(this.bytesDownloaded);
    oprot.writeFieldEnd();
    // The STOP marker is what ends read's field loop on the other side.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("StatusData(");
    sb.append("requestid:");
    sb.append(this.requestid);
    sb.append(",");
    sb.append("status:");
    sb.append(this.status);
    sb.append(",");
    sb.append("message:");
    // A null message prints as "null".
    sb.append(this.message);
    sb.append(",");
    sb.append("bytesTotal:");
    sb.append(this.bytesTotal);
    sb.append(",");
    sb.append("bytesDownloaded:");
    sb.append(this.bytesDownloaded);
    sb.append(")");
    return sb.toString();
  }

}
