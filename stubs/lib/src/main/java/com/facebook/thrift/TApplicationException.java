// Stand-in for the pre-Apache Thrift runtime (com.facebook.thrift), which no registry serves.
package com.facebook.thrift;

import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

public class TApplicationException extends TException {

  private static final long serialVersionUID = 1L;

  public static final int UNKNOWN = 0;
  public static final int UNKNOWN_METHOD = 1;
  /**
   * Thrift's runtime also defines codes 2 to 4 (INVALID_MESSAGE_TYPE, WRONG_METHOD_NAME,
   * BAD_SEQUENCE_ID) and a getType accessor; this stub keeps only codes 0, 1 and 5 and exposes no
   * getter.
   */
  public static final int MISSING_RESULT = 5;

  protected int type_ = UNKNOWN;

  public TApplicationException(int type, String message) {
    super(message);
    type_ = type;
  }

  public static TApplicationException read(TProtocol iprot) throws TException {
    String message = null;
    int type = UNKNOWN;
    iprot.readStructBegin();
    for (TField field = iprot.readFieldBegin(); field.type != TType.STOP; field = iprot.readFieldBegin()) {
      if (field.id == 1 && field.type == TType.STRING) {
        message = iprot.readString();
      } else if (field.id == 2 && field.type == TType.I32) {
        type = iprot.readI32();
      } else {
        TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
    return new TApplicationException(type, message);
  }

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(new TStruct("TApplicationException"));
    if (getMessage() != null) {
      oprot.writeFieldBegin(new TField("message", TType.STRING, (short)1));
      oprot.writeString(getMessage());
      oprot.writeFieldEnd();
    }
    oprot.writeFieldBegin(new TField("type", TType.I32, (short)2));
    oprot.writeI32(type_);
    oprot.writeFieldEnd();
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }
}
