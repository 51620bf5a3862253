// Stand-in for the pre-Apache Thrift runtime (com.facebook.thrift), which no registry serves.
package com.facebook.thrift.protocol;

import com.facebook.thrift.TException;

public class TProtocolUtil {

  public static void skip(TProtocol prot, byte type) throws TException {
    switch (type) {
    case TType.BOOL: prot.readBool(); break;
    case TType.BYTE: prot.readByte(); break;
    case TType.I16: prot.readI16(); break;
    case TType.I32: prot.readI32(); break;
    case TType.I64: prot.readI64(); break;
    case TType.DOUBLE: prot.readDouble(); break;
    case TType.STRING: prot.readBinary(); break;
    case TType.STRUCT:
      prot.readStructBegin();
      for (TField field = prot.readFieldBegin(); field.type != TType.STOP; field = prot.readFieldBegin()) {
        skip(prot, field.type);
        prot.readFieldEnd();
      }
      prot.readStructEnd();
      break;
    case TType.MAP:
      TMap map = prot.readMapBegin();
      for (int i = 0; i < map.size; i++) {
        skip(prot, map.keyType);
        skip(prot, map.valueType);
      }
      prot.readMapEnd();
      break;
    case TType.SET:
      TSet set = prot.readSetBegin();
      for (int i = 0; i < set.size; i++) {
        skip(prot, set.elemType);
      }
      prot.readSetEnd();
      break;
    case TType.LIST:
      TList list = prot.readListBegin();
      for (int i = 0; i < list.size; i++) {
        skip(prot, list.elemType);
      }
      prot.readListEnd();
      break;
    default:
      break;
    }
  }
}
