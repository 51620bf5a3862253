/*
 * Carries two remote calls, processRequest and cancelRequests, between a caller and a node over
 * Thrift protocols. Client writes a CALL message holding an args struct, flushes, then blocks
 * reading the reply. Processor reads the message name, dispatches to a per-method handler that
 * decodes the args, calls the Iface implementation and writes a REPLY holding a result struct. The
 * args and result classes define the wire layout both sides share, matched on read by field id
 * rather than name. Only AODException from processRequest crosses the wire as a declared error; an
 * unknown method name comes back as a TApplicationException.
 */
package com.alvotro.skm.aod.iface;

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
* Node side of archive on demand.
*/
public class AODRequestProcessor {

  // Contract a node implements to serve calls; Processor forwards each decoded call to it, and
  // Client implements it too, so callers can use either side through the same type.
  public interface Iface {

    public void processRequest(Request request) throws AODException, TException;

    public void cancelRequests(int avatarid) throws TException;

  }

  public static class Client implements Iface {
    /**
     * Uses one protocol for both directions, for a single duplex transport.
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
     * Sent as the sequence id in the header of each outgoing call; the recv methods do not compare
     * it against the reply.
     */
    protected int seqid_;

    /**
     * Blocks until the node replies. recv reads whatever message arrives next without checking its
     * name or sequence id, so on one Client each send must be followed by its own recv before
     * another call is sent.
     */
    public void processRequest(Request request) throws AODException, TException
    {
      send_processRequest(request);
      recv_processRequest();
    }

    public void send_processRequest(Request request) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("processRequest", TMessageType.CALL, seqid_));
      processRequest_args args = new processRequest_args();
      args.request = request;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      // Flushing pushes the buffered call to the node; without it the following read could wait
      // for a reply to a call that was never sent.
      oprot_.getTransport().flush();
    }

    public void recv_processRequest() throws AODException, TException
    {
      TMessage msg = iprot_.readMessageBegin();
      // An EXCEPTION message carries a TApplicationException instead of a result struct, for
      // example when the node does not know the method name; the message end is read before
      // throwing so the input is left past this message.
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      processRequest_result result = new processRequest_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // The node sends ex only when its handler threw AODException; an empty result struct means
      // the call succeeded.
      if (result.__isset.ex) {
        throw result.ex;
      }
      return;
    }

    public void cancelRequests(int avatarid) throws TException
    {
      send_cancelRequests(avatarid);
      recv_cancelRequests();
    }

    public void send_cancelRequests(int avatarid) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("cancelRequests", TMessageType.CALL, seqid_));
      cancelRequests_args args = new cancelRequests_args();
      args.avatarid = avatarid;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public void recv_cancelRequests() throws TException
    {
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      // The result struct has no fields, but it is still read so the input stays aligned and the
      // call returns only after the node has replied.
      cancelRequests_result result = new cancelRequests_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      return;
    }

  }
  // Serves one message per process call, reading from the input protocol and writing the reply to
  // the output protocol; handlers are registered by method name in the constructor.
  public static class Processor implements TProcessor {
    private Iface iface_;
    public Processor(Iface iface)
    {
      iface_ = iface;
      processMap_.put("processRequest", new processRequest());
      processMap_.put("cancelRequests", new cancelRequests());
    }

    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    /**
     * Returns true on both paths; a TException from reading, writing or a handler propagates to
     * the caller instead.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // The args of an unknown call are skipped as one struct so the input is positioned at the
        // next message, then an UNKNOWN_METHOD exception is sent back under the caller's sequence
        // id.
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

    /**
     * Decodes a Request, hands it to the Iface and replies. Only AODException is caught and
     * returned in the result; any other exception leaves process without a reply being written. If
     * the caller sent no request field, args.request stays null and that null is passed on.
     */
    private class processRequest implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        processRequest_args args = new processRequest_args();
        args.read(iprot);
        iprot.readMessageEnd();
        processRequest_result result = new processRequest_result();
        try {
          iface_.processRequest(args.request);
        } catch (AODException ex) {
          result.ex = ex;
          result.__isset.ex = true;
        }
        oprot.writeMessageBegin(new TMessage("processRequest", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }

    }

    /**
     * Decodes the avatarid value and calls the Iface; the reply is an empty result struct that
     * only signals completion.
     */
    private class cancelRequests implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        cancelRequests_args args = new cancelRequests_args();
        args.read(iprot);
        iprot.readMessageEnd();
        cancelRequests_result result = new cancelRequests_result();
        iface_.cancelRequests(args.avatarid);
        oprot.writeMessageBegin(new TMessage("cancelRequests", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }

    }

  }

  // Wire struct for the processRequest call's single argument, a Request under field id 1.
  public static class processRequest_args implements TBase, java.io.Serializable
  {
    private Request request;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean request = false;
    }

    public processRequest_args() {
    }

    /**
     * Reads fields until STOP. Field 1 is taken only when its type is STRUCT; a mismatched type or
     * any other id is skipped, so extra fields from a peer with a wider layout do not break
     * decoding.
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
            if (field.type == TType.STRUCT) {
              this.request = new Request();
              this.request.read(iprot);
              this.__isset.request = true;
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
      TStruct struct = new TStruct("processRequest_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // A null request is left out entirely; the reader then sees only STOP and leaves request
      // null with its isset flag false.
      if (this.request != null) {
        field.name = "request";
        field.type = TType.STRUCT;
        field.id = 1;
        oprot.writeFieldBegin(field);
        this.request.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  // Wire struct for processRequest's outcome: empty on success, or field 1 holding the
  // AODException the handler threw.
  public static class processRequest_result implements TBase, java.io.Serializable
  {
    private AODException ex;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean ex = false;
    }

    public processRequest_result() {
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
            if (field.type == TType.STRUCT) {
              this.ex = new AODException();
              this.ex.read(iprot);
              this.__isset.ex = true;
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
      TStruct struct = new TStruct("processRequest_result");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // The flag records that an exception was thrown, and the null test stops a set flag with no
      // value from reaching ex.write.
      if (this.__isset.ex && this.ex != null) {
        field.name = "ex";
        field.type = TType.STRUCT;
        field.id = 1;
        oprot.writeFieldBegin(field);
        this.ex.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  // Wire struct for the single i32 argument of cancelRequests under field id 1.
  public static class cancelRequests_args implements TBase, java.io.Serializable
  {
    private int avatarid;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean avatarid = false;
    }

    public cancelRequests_args() {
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
              this.avatarid = iprot.readI32();
              this.__isset.avatarid = true;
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
     * avatarid is always written, even when its isset flag is false, so an unset value goes out as
     * 0.
     */
    public void write(TProtocol oprot) throws TException {
      TStruct struct = new TStruct("cancelRequests_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      field.name = "avatarid";
      field.type = TType.I32;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeI32(this.avatarid);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  // Result of cancelRequests, which returns nothing; it has no fields of its own, and read
  // discards any a peer sends.
  public static class cancelRequests_result implements TBase, java.io.Serializable
  {

    public cancelRequests_result() {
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
          default:
            TProtocolUtil.skip(iprot, field.type);
            break;
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
      TStruct struct = new TStruct("cancelRequests_result");
      oprot.writeStructBegin(struct);
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

}
