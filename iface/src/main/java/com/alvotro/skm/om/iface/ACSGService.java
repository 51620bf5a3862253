/*
 * Defines a Thrift service with two calls, syncObject and invokeMethod, as an Iface, a Client that
 * sends them and a Processor that receives them. The Client wraps the arguments in syncObject_args
 * or invokeMethod_args, writes a CALL message, flushes and returns without reading any reply. On
 * the receiving side the Processor reads the message name, looks up a handler in processMap_,
 * decodes the same argument struct and passes its fields to the Iface it was built with, also
 * writing no reply. The args classes fix the field ids both sides must agree on: objids as id 1
 * for syncObject, and objid, method and acsInvocationId as ids 1 to 3 for invokeMethod.
 */
package com.alvotro.skm.om.iface;

import com.facebook.thrift.TApplicationException;
import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TMap;
import com.facebook.thrift.protocol.TMessage;
import com.facebook.thrift.protocol.TMessageType;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "all", "unchecked" })
public class ACSGService {

  // Implemented by the Client for sending and by the server-side handler passed to the Processor.
  public interface Iface {

    /**
     * The map is sent as I32 keys with BOOL values.
     */
    public void syncObject(Map<Integer,Boolean> objids) throws TException;

    public void invokeMethod(int objid, Method method, int acsInvocationId) throws TException;

  }

  public static class Client implements Iface {
    /**
     * Uses one protocol for both input and output.
     */
    public Client(TProtocol prot)
    {
      this(prot, prot);
    }

    public Client(TProtocol iprot, TProtocol oprot)
    {
      iprot_ = iprot;
      oprot_ = oprot;
    }

    protected TProtocol iprot_;
    protected TProtocol oprot_;

    /**
     * Written into the header of every CALL message as its sequence id.
     */
    protected int seqid_;

    public TProtocol getInputProtocol()
    {
      return this.iprot_;
    }

    public TProtocol getOutputProtocol()
    {
      return this.oprot_;
    }

    /**
     * Only sends; nothing is read back, so an error raised on the receiving side never reaches
     * this caller.
     */
    public void syncObject(Map<Integer,Boolean> objids) throws TException
    {
      send_syncObject(objids);
    }

    public void send_syncObject(Map<Integer,Boolean> objids) throws TException
    {
      // Message begin, argument struct and message end must come in this order so the receiver can
      // frame the call; the flush pushes the bytes out before the method returns.
      oprot_.writeMessageBegin(new TMessage("syncObject", TMessageType.CALL, seqid_));
      syncObject_args args = new syncObject_args();
      args.objids = objids;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public void invokeMethod(int objid, Method method, int acsInvocationId) throws TException
    {
      send_invokeMethod(objid, method, acsInvocationId);
    }

    public void send_invokeMethod(int objid, Method method, int acsInvocationId) throws TException
    {
      // Same framing as send_syncObject, with the invokeMethod name and its three arguments.
      oprot_.writeMessageBegin(new TMessage("invokeMethod", TMessageType.CALL, seqid_));
      invokeMethod_args args = new invokeMethod_args();
      args.objid = objid;
      args.method = method;
      args.acsInvocationId = acsInvocationId;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

  }
  // Handles one incoming message per process call, passing it to the handler registered under its
  // method name.
  public static class Processor implements TProcessor {
    private Iface iface_;
    public Processor(Iface iface)
    {
      // processMap_ is created by its field initializer before this body runs, so it already
      // exists when the handlers are registered.
      iface_ = iface;
      // These keys must match the names the Client writes into message headers, or the call falls
      // into the unknown-method branch.
      processMap_.put("syncObject", new syncObject());
      processMap_.put("invokeMethod", new invokeMethod());
    }

    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    /**
     * Returns true in both branches, including for unknown method names.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // The unread argument struct is skipped and the message end consumed so the input stays
        // aligned for the next message.
        TProtocolUtil.skip(iprot, TType.STRUCT);
        iprot.readMessageEnd();
        TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
        // The error goes back as an EXCEPTION message carrying the caller's seqid. Example: a call
        // named "foo" gets UNKNOWN_METHOD with the text Invalid method name: 'foo'.
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
        return true;
      }
      fn.process(msg.seqid, iprot, oprot);
      return true;
    }

    private class syncObject implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        syncObject_args args = new syncObject_args();
        // Arguments are fully read and the message closed before the handler runs, so the handler
        // gets a complete argument set.
        args.read(iprot);
        iprot.readMessageEnd();
        // No result or exception message is written, matching the Client, which reads none.
        iface_.syncObject(args.objids);
        return;
      }

    }

    private class invokeMethod implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        invokeMethod_args args = new invokeMethod_args();
        args.read(iprot);
        iprot.readMessageEnd();
        // Fields missing from the input reach the handler as defaults: 0 for both ints and null
        // for method.
        iface_.invokeMethod(args.objid, args.method, args.acsInvocationId);
        return;
      }

    }

  }

  // Wire form of syncObject's single argument, a map under field id 1.
  public static class syncObject_args implements TBase, java.io.Serializable
  {
    /**
     * Private, but the enclosing class's Client and Processor assign and read it directly.
     */
    private Map<Integer,Boolean> objids;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean objids = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof syncObject_args) {
        return this.equals((syncObject_args)that);
      }
      return false;
    }

    public boolean equals(syncObject_args that) {
      if (that == null) {
        return false;
      }
      boolean this_present_objids = true && (this.objids != null);
      boolean that_present_objids = true && (that.objids != null);
      if (this_present_objids || that_present_objids) {
        if (!(this_present_objids && that_present_objids))
          return false;
        if (!(this.objids.equals(that.objids)))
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
                // A negative declared size is rejected before the map is built.
                if (map.size < 0) {
                  throw new TException("Negative map size: " + map.size);
                }
                // A fresh map replaces any earlier one; a repeated key overwrites, so the result
                // can hold fewer entries than map.size. Example: declared size 3 with key 7 sent
                // twice gives 2 entries.
                this.objids = new HashMap<Integer,Boolean>();
                for (int i = 0; i < map.size; ++i)
                {
                  int key;
                  boolean val;
                  key = iprot.readI32();
                  val = iprot.readBool();
                  this.objids.put(key, val);
                }
                iprot.readMapEnd();
              }
              this.__isset.objids = true;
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
      TStruct struct = new TStruct("syncObject_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      if (this.objids != null) {
        field.name = "objids";
        field.type = TType.MAP;
        field.id = 1;
        oprot.writeFieldBegin(field);
        {
          // The declared count comes from size(), and one key and value pair is written per key,
          // in the map's iteration order.
          oprot.writeMapBegin(new TMap(TType.I32, TType.BOOL, this.objids.size()));
          for (int key : this.objids.keySet())
          {
            oprot.writeI32(key);
            oprot.writeBool(this.objids.get(key));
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
      StringBuilder sb = new StringBuilder("syncObject_args(");
      sb.append("objids:");
      sb.append(this.objids);
      sb.append(")");
      return sb.toString();
    }

  }

  // Wire form of invokeMethod's arguments; the nested Method struct is encoded by its own read and
  // write.
  public static class invokeMethod_args implements TBase, java.io.Serializable
  {
    private int objid;
    private Method method;
    private int acsInvocationId;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean objid = false;
      public boolean method = false;
      public boolean acsInvocationId = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof invokeMethod_args) {
        return this.equals((invokeMethod_args)that);
      }
      return false;
    }

    public boolean equals(invokeMethod_args that) {
      if (that == null) {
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
      boolean this_present_method = true && (this.method != null);
      boolean that_present_method = true && (that.method != null);
      if (this_present_method || that_present_method) {
        if (!(this_present_method && that_present_method))
          return false;
        if (!(this.method.equals(that.method)))
          return false;
      }
      // Both int fields are always present, so only their values decide the result.
      boolean this_present_acsInvocationId = true;
      boolean that_present_acsInvocationId = true;
      if (this_present_acsInvocationId || that_present_acsInvocationId) {
        if (!(this_present_acsInvocationId && that_present_acsInvocationId))
          return false;
        if (!(this.acsInvocationId == that.acsInvocationId))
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
        field = iprot.readFieldBegin();
        if (field.type == TType.STOP) {
          break;
        }
        switch (field.id)
        {
          case 1:
            if (field.type == TType.I32) {
              this.objid = iprot.readI32();
              this.__isset.objid = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 2:
            if (field.type == TType.STRUCT) {
              // A new Method replaces any previous one and decodes itself from the same protocol.
              this.method = new Method();
              this.method.read(iprot);
              this.__isset.method = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 3:
            if (field.type == TType.I32) {
              this.acsInvocationId = iprot.readI32();
              this.__isset.acsInvocationId = true;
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
      TStruct struct = new TStruct("invokeMethod_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // objid and acsInvocationId are always written; method is left out when null.
      field.name = "objid";
      field.type = TType.I32;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeI32(this.objid);
      oprot.writeFieldEnd();
      if (this.method != null) {
        field.name = "method";
        field.type = TType.STRUCT;
        field.id = 2;
        oprot.writeFieldBegin(field);
        this.method.write(oprot);
        oprot.writeFieldEnd();
      }
      field.name = "acsInvocationId";
      field.type = TType.I32;
      field.id = 3;
      oprot.writeFieldBegin(field);
      oprot.writeI32(this.acsInvocationId);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    @Override
    public String toString() {
      // The nested method prints through Method's own toString.
      StringBuilder sb = new StringBuilder("invokeMethod_args(");
      sb.append("objid:");
      sb.append(this.objid);
      sb.append(",");
      sb.append("method:");
      sb.append(this.method);
      sb.append(",");
      sb.append("acsInvocationId:");
      sb.append(this.acsInvocationId);
      sb.append(")");
      return sb.toString();
    }

  }

}
