/*
 * Thrift binding for a single remote call, getMissedChunks, which takes an object id and a start
 * and end timestamp and returns an int. Client writes a CALL message holding a
 * getMissedChunks_args struct, flushes the output transport, then blocks while it reads the reply
 * into getMissedChunks_result. Processor is the server side: it reads the next message, looks its
 * name up in processMap_, and runs a handler that calls the Iface implementation and writes a
 * REPLY. The two structs define the wire layout: three I32 argument fields with ids 1 to 3, and an
 * I32 result with id 0.
 */
package com.alvotro.skm.storagestat.iface;

import com.facebook.thrift.TApplicationException;
import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TMessage;
import com.facebook.thrift.protocol.TMessageType;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

import java.util.HashMap;

@SuppressWarnings({ "all", "unchecked" })
/**
* Storage statistics of a node.
*/
public class StorageStat {

  public interface Iface {

    public int getMissedChunks(int objid, int startTS, int endTS) throws TException;

  }

  // Blocking client: each send must be followed by its recv, because recv decodes whatever message
  // comes next on iprot_.
  public static class Client implements Iface {
    public Client(TProtocol prot)
    {
      // The same protocol object serves both directions.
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
     * Written into every CALL header; nothing in this class assigns it, so it stays 0 unless a
     * subclass sets it.
     */
    protected int seqid_;

    public int getMissedChunks(int objid, int startTS, int endTS) throws TException
    {
      send_getMissedChunks(objid, startTS, endTS);
      return recv_getMissedChunks();
    }

    public void send_getMissedChunks(int objid, int startTS, int endTS) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("getMissedChunks", TMessageType.CALL, seqid_));
      getMissedChunks_args args = new getMissedChunks_args();
      args.objid = objid;
      args.startTS = startTS;
      args.endTS = endTS;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      // Flushing pushes the buffered request out; until then the bytes may sit in the transport
      // and the following recv would have nothing to answer.
      oprot_.getTransport().flush();
    }

    public int recv_getMissedChunks() throws TException
    {
      TMessage msg = iprot_.readMessageBegin();
      // A server-side failure arrives as an EXCEPTION message; it is decoded and the message end
      // is consumed before throwing, which leaves the input positioned at the next message.
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      getMissedChunks_result result = new getMissedChunks_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // A reply that lacks field 0 leaves the flag false and surfaces as MISSING_RESULT instead of
      // returning the default 0.
      if (result.__isset.success) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "getMissedChunks failed: unknown result");
    }

  }
  public static class Processor implements TProcessor {
    private Iface iface_;
    public Processor(Iface iface)
    {
      iface_ = iface;
      // The handler is registered under its wire name, which process matches against the incoming
      // message name.
      processMap_.put("getMissedChunks", new getMissedChunks());
    }

    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    /**
     * Handles exactly one incoming message per call and returns true in both branches.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // For an unknown method, the argument struct is skipped so the stream stays aligned, and
        // an UNKNOWN_METHOD exception is sent back under the request's name and seqid.
        TProtocolUtil.skip(iprot, TType.STRUCT);
        iprot.readMessageEnd();
        TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
        return true;
      }
      fn.process(msg.seqid, iprot, oprot);
      return true;
    }

    private class getMissedChunks implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        // Reads the arguments and consumes the message end before calling the implementation; a
        // TException thrown by the implementation propagates out of process before any reply is
        // written.
        getMissedChunks_args args = new getMissedChunks_args();
        args.read(iprot);
        iprot.readMessageEnd();
        getMissedChunks_result result = new getMissedChunks_result();
        result.success = iface_.getMissedChunks(args.objid, args.startTS, args.endTS);
        // Raising the flag is what makes result.write emit field 0; without it the client would
        // report MISSING_RESULT.
        result.__isset.success = true;
        oprot.writeMessageBegin(new TMessage("getMissedChunks", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }

    }

  }

  public static class getMissedChunks_args implements TBase, java.io.Serializable
  {
    private int objid;
    private int startTS;
    private int endTS;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean objid = false;
      public boolean startTS = false;
      public boolean endTS = false;
    }

    public getMissedChunks_args() {
    }

    /**
     * A field of the wrong wire type is skipped, which leaves its value at 0 and its flag false.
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
              this.objid = iprot.readI32();
              this.__isset.objid = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 2:
            if (field.type == TType.I32) {
              this.startTS = iprot.readI32();
              this.__isset.startTS = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 3:
            if (field.type == TType.I32) {
              this.endTS = iprot.readI32();
              this.__isset.endTS = true;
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

    /**
     * All three fields are written whatever their __isset flags say, so an unset argument goes out
     * as 0.
     */
    public void write(TProtocol oprot) throws TException {
      TStruct struct = new TStruct("getMissedChunks_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      field.name = "objid";
      field.type = TType.I32;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeI32(this.objid);
      oprot.writeFieldEnd();
      field.name = "startTS";
      field.type = TType.I32;
      field.id = 2;
      oprot.writeFieldBegin(field);
      oprot.writeI32(this.startTS);
      oprot.writeFieldEnd();
      field.name = "endTS";
      field.type = TType.I32;
      field.id = 3;
      oprot.writeFieldBegin(field);
      oprot.writeI32(this.endTS);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  public static class getMissedChunks_result implements TBase, java.io.Serializable
  {
    private int success;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean success = false;
    }

    public getMissedChunks_result() {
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
          // The return value travels as field id 0, the id Thrift uses for a call's result.
          case 0:
            if (field.type == TType.I32) {
              this.success = iprot.readI32();
              this.__isset.success = true;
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
      TStruct struct = new TStruct("getMissedChunks_result");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // The value is written only when flagged, so an unflagged result encodes as an empty struct.
      if (this.__isset.success) {
        field.name = "success";
        field.type = TType.I32;
        field.id = 0;
        oprot.writeFieldBegin(field);
        oprot.writeI32(this.success);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

}
