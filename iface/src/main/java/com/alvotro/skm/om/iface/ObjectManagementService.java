/*
 * Defines one RPC service over Thrift protocols with eight operations. It has an Iface listing
 * them, a Client that turns each call into a CALL message, and a Processor that reads a message,
 * dispatches by method name to an Iface implementation and writes the REPLY. Each operation has an
 * _args struct. The five operations that reply also have a _result struct carrying either the
 * return value in field 0 or an FwException in field 1. submitActionA, methodCompleted and
 * updateProperties are one-way: the client only sends, and the processor writes nothing back, so
 * both sides must agree on which calls get replies.
 */
package com.alvotro.skm.om.iface;

import com.facebook.thrift.TApplicationException;
import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TList;
import com.facebook.thrift.protocol.TMap;
import com.facebook.thrift.protocol.TMessage;
import com.facebook.thrift.protocol.TMessageType;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;
import com.alvotro.skm.fw.iface.Action;
import com.alvotro.skm.fw.iface.FwException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "all", "unchecked" })
public class ObjectManagementService {

  // Operations an implementation must provide for Processor to dispatch to. FwException is the
  // only declared service error. The three methods that lack it in their throws clause are exactly
  // the one-way calls.
  public interface Iface {

    public List<SKMObject> getObjects(Filter filter, OutputOptions options) throws FwException, TException;

    public void submitAction(Action action) throws FwException, TException;

    public void submitActionA(Action action) throws TException;

    public void methodCompleted(int targetId, int invocationId, boolean issuccessful, String errcode, String message) throws TException;

    public void updateProperties(Map<Integer,Map<String,String>> data) throws TException;

    public void startup(boolean restart) throws FwException, TException;

    public void shutdown() throws FwException, TException;

    public int getServiceStatus() throws FwException, TException;

  }

  // Client side of the service. Each two-way method writes its request through send_ and then
  // reads the reply through recv_. Calls on one Client must therefore not overlap: a reply picked
  // up by the wrong recv_ would be parsed as the wrong result struct.
  public static class Client implements Iface {
    public Client(TProtocol prot)
    {
      // Uses the same protocol object for both directions, as when one transport carries both
      // requests and replies.
      this(prot, prot);
    }

    /**
     * Requests go out on oprot and replies are read from iprot, so iprot must carry the responses
     * to whatever oprot sends.
     */
    public Client(TProtocol iprot, TProtocol oprot)
    {
      iprot_ = iprot;
      oprot_ = oprot;
    }

    protected TProtocol iprot_;
    protected TProtocol oprot_;

    /**
     * Sequence id stamped on every outgoing CALL message. The recv_ methods do not compare it with
     * the id in the reply.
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
     * Round trip: the request is sent and flushed, then either the object list is returned or the
     * server's FwException is thrown.
     */
    public List<SKMObject> getObjects(Filter filter, OutputOptions options) throws FwException, TException
    {
      send_getObjects(filter, options);
      return recv_getObjects();
    }

    public void send_getObjects(Filter filter, OutputOptions options) throws TException
    {
      // The message name must match a key registered in Processor's map. Otherwise the server
      // answers with an UNKNOWN_METHOD exception message.
      oprot_.writeMessageBegin(new TMessage("getObjects", TMessageType.CALL, seqid_));
      getObjects_args args = new getObjects_args();
      args.filter = filter;
      args.options = options;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      // Flushing pushes the buffered request onto the transport before recv_getObjects starts
      // reading the answer.
      oprot_.getTransport().flush();
    }

    /**
     * There are three outcomes. An EXCEPTION message is decoded as a TApplicationException and
     * thrown. A result with success set returns the list, including an empty one. A result with ex
     * set rethrows the server's FwException. A reply carrying neither field ends in a
     * MISSING_RESULT TApplicationException; this happens, for example, when the server
     * implementation returned a null list, because getObjects_result.write then emits no field.
     */
    public List<SKMObject> recv_getObjects() throws FwException, TException
    {
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        // The message end is consumed before throwing, so the input protocol is left at the start
        // of the next message.
        iprot_.readMessageEnd();
        throw x;
      }
      getObjects_result result = new getObjects_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // success is tested first. The shown Processor writes at most one of the two fields, so this
      // order only matters for a reply from another source that carries both.
      if (result.__isset.success) {
        return result.success;
      }
      if (result.__isset.ex) {
        throw result.ex;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "getObjects failed: unknown result");
    }

    public void submitAction(Action action) throws FwException, TException
    {
      send_submitAction(action);
      recv_submitAction();
    }

    public void send_submitAction(Action action) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("submitAction", TMessageType.CALL, seqid_));
      submitAction_args args = new submitAction_args();
      args.action = action;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    /**
     * Void call: a normal reply is an empty result struct, and the method simply returns. Only a
     * set ex field turns into a thrown FwException.
     */
    public void recv_submitAction() throws FwException, TException
    {
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      submitAction_result result = new submitAction_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (result.__isset.ex) {
        throw result.ex;
      }
      return;
    }

    /**
     * One-way call: only the request is sent and nothing is read back. A failure inside the server
     * implementation never reaches this caller, and any exception here comes from writing the
     * request.
     */
    public void submitActionA(Action action) throws TException
    {
      send_submitActionA(action);
    }

    public void send_submitActionA(Action action) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("submitActionA", TMessageType.CALL, seqid_));
      submitActionA_args args = new submitActionA_args();
      args.action = action;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    /**
     * One-way: the five values are packed into methodCompleted_args and sent with no reply read. A
     * null errcode or message is simply left out of the request.
     */
    public void methodCompleted(int targetId, int invocationId, boolean issuccessful, String errcode, String message) throws TException
    {
      send_methodCompleted(targetId, invocationId, issuccessful, errcode, message);
    }

    public void send_methodCompleted(int targetId, int invocationId, boolean issuccessful, String errcode, String message) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("methodCompleted", TMessageType.CALL, seqid_));
      methodCompleted_args args = new methodCompleted_args();
      args.targetId = targetId;
      args.invocationId = invocationId;
      args.issuccessful = issuccessful;
      args.errcode = errcode;
      args.message = message;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    /**
     * One-way: the nested map is written as it stands. A null map produces an args struct with no
     * fields, which the server reads back as data null.
     */
    public void updateProperties(Map<Integer,Map<String,String>> data) throws TException
    {
      send_updateProperties(data);
    }

    public void send_updateProperties(Map<Integer,Map<String,String>> data) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("updateProperties", TMessageType.CALL, seqid_));
      updateProperties_args args = new updateProperties_args();
      args.data = data;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    /**
     * Same void round trip as submitAction: an FwException raised by the server's startup is
     * rethrown here.
     */
    public void startup(boolean restart) throws FwException, TException
    {
      send_startup(restart);
      recv_startup();
    }

    public void send_startup(boolean restart) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("startup", TMessageType.CALL, seqid_));
      startup_args args = new startup_args();
      args.restart = restart;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public void recv_startup() throws FwException, TException
    {
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      startup_result result = new startup_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (result.__isset.ex) {
        throw result.ex;
      }
      return;
    }

    public void shutdown() throws FwException, TException
    {
      send_shutdown();
      recv_shutdown();
    }

    public void send_shutdown() throws TException
    {
      // Even with no arguments, an empty args struct is written, because the server's handler
      // reads one before calling the implementation.
      oprot_.writeMessageBegin(new TMessage("shutdown", TMessageType.CALL, seqid_));
      shutdown_args args = new shutdown_args();
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public void recv_shutdown() throws FwException, TException
    {
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      shutdown_result result = new shutdown_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (result.__isset.ex) {
        throw result.ex;
      }
      return;
    }

    public int getServiceStatus() throws FwException, TException
    {
      send_getServiceStatus();
      return recv_getServiceStatus();
    }

    public void send_getServiceStatus() throws TException
    {
      oprot_.writeMessageBegin(new TMessage("getServiceStatus", TMessageType.CALL, seqid_));
      getServiceStatus_args args = new getServiceStatus_args();
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    /**
     * The int result travels in field 0. A reply with neither field set ends in MISSING_RESULT
     * rather than returning 0.
     */
    public int recv_getServiceStatus() throws FwException, TException
    {
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      getServiceStatus_result result = new getServiceStatus_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      if (result.__isset.success) {
        return result.success;
      }
      if (result.__isset.ex) {
        throw result.ex;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "getServiceStatus failed: unknown result");
    }

  }
  // Server side of the service. It maps each method name to a handler object built once in the
  // constructor. Each handler decodes its _args, calls the wrapped Iface and, for two-way calls,
  // encodes the _result under the caller's sequence id.
  public static class Processor implements TProcessor {
    private Iface iface_;
    public Processor(Iface iface)
    {
      // These names must equal the names Client writes into each CALL message. Any other name is
      // answered with UNKNOWN_METHOD.
      iface_ = iface;
      processMap_.put("getObjects", new getObjects());
      processMap_.put("submitAction", new submitAction());
      processMap_.put("submitActionA", new submitActionA());
      processMap_.put("methodCompleted", new methodCompleted());
      processMap_.put("updateProperties", new updateProperties());
      processMap_.put("startup", new startup());
      processMap_.put("shutdown", new shutdown());
      processMap_.put("getServiceStatus", new getServiceStatus());
    }

    /**
     * One handler per operation. seqid is the request's sequence id, and the two-way handlers copy
     * it into their REPLY message.
     */
    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }
    /**
     * Filled in the constructor and only read afterwards, by process.
     */
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    /**
     * Reads the message header and hands the rest of the message to the handler registered for its
     * name. Returns true on both paths. An exception escaping a handler, including an unchecked
     * one from the Iface implementation, propagates to the caller of process and no reply is
     * written for it.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // The unknown call's argument struct is skipped unread and its message end consumed, so
        // the input stays aligned on message boundaries before the error reply goes out.
        TProtocolUtil.skip(iprot, TType.STRUCT);
        iprot.readMessageEnd();
        TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
        // The error reply uses the EXCEPTION message type and echoes the request's name and
        // sequence id. Client's recv_ methods turn such a message into a thrown
        // TApplicationException.
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
        return true;
      }
      // The handler reads the remainder of the message and writes its own reply, if it has one.
      fn.process(msg.seqid, iprot, oprot);
      return true;
    }

    private class getObjects implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        getObjects_args args = new getObjects_args();
        // The whole request, args and message end, is consumed before the implementation runs, so
        // a slow or failing call does not leave unread bytes behind.
        args.read(iprot);
        iprot.readMessageEnd();
        getObjects_result result = new getObjects_result();
        // Only FwException becomes part of the reply. Any other exception from getObjects escapes
        // process, and no REPLY is written for this seqid.
        try {
          result.success = iface_.getObjects(args.filter, args.options);
          result.__isset.success = true;
        } catch (FwException ex) {
          result.ex = ex;
          result.__isset.ex = true;
        }
        // The reply carries the request's seqid and the same method name. result.write emits
        // success or ex, never both.
        oprot.writeMessageBegin(new TMessage("getObjects", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }

    }

    private class submitAction implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        submitAction_args args = new submitAction_args();
        args.read(iprot);
        iprot.readMessageEnd();
        submitAction_result result = new submitAction_result();
        try {
          // A normal return leaves result empty, which the client reads as successful completion
          // of a void call.
          iface_.submitAction(args.action);
        } catch (FwException ex) {
          result.ex = ex;
          result.__isset.ex = true;
        }
        oprot.writeMessageBegin(new TMessage("submitAction", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }

    }

    private class submitActionA implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        submitActionA_args args = new submitActionA_args();
        args.read(iprot);
        iprot.readMessageEnd();
        // One-way handler: nothing is written to oprot and seqid is unused. An exception from the
        // implementation propagates out of process.
        iface_.submitActionA(args.action);
        return;
      }

    }

    private class methodCompleted implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        methodCompleted_args args = new methodCompleted_args();
        args.read(iprot);
        iprot.readMessageEnd();
        // Primitive arguments missing from the request arrive as 0 or false, because a fresh args
        // object keeps its field defaults. The __isset flags are not consulted here.
        iface_.methodCompleted(args.targetId, args.invocationId, args.issuccessful, args.errcode, args.message);
        return;
      }

    }

    private class updateProperties implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        updateProperties_args args = new updateProperties_args();
        args.read(iprot);
        iprot.readMessageEnd();
        // data is null when the request carried no field 1, or carried it with a type other than
        // MAP.
        iface_.updateProperties(args.data);
        return;
      }

    }

    private class startup implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        startup_args args = new startup_args();
        args.read(iprot);
        iprot.readMessageEnd();
        startup_result result = new startup_result();
        try {
          // restart is false when the request did not carry field 1.
          iface_.startup(args.restart);
        } catch (FwException ex) {
          result.ex = ex;
          result.__isset.ex = true;
        }
        oprot.writeMessageBegin(new TMessage("startup", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }

    }

    private class shutdown implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        shutdown_args args = new shutdown_args();
        args.read(iprot);
        iprot.readMessageEnd();
        shutdown_result result = new shutdown_result();
        try {
          // Same reply pattern as startup, with only an empty args struct to read first.
          iface_.shutdown();
        } catch (FwException ex) {
          result.ex = ex;
          result.__isset.ex = true;
        }
        oprot.writeMessageBegin(new TMessage("shutdown", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }

    }

    private class getServiceStatus implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        getServiceStatus_args args = new getServiceStatus_args();
        args.read(iprot);
        iprot.readMessageEnd();
        getServiceStatus_result result = new getServiceStatus_result();
        try {
          // Raising the flag makes getServiceStatus_result.write emit field 0 even when the status
          // is 0.
          result.success = iface_.getServiceStatus();
          result.__isset.success = true;
        } catch (FwException ex) {
          result.ex = ex;
          result.__isset.ex = true;
        }
        oprot.writeMessageBegin(new TMessage("getServiceStatus", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }

    }

  }

  // Request struct for getObjects. Field 1 holds the Filter and field 2 the OutputOptions, each as
  // a nested struct. A null argument is left off the wire and reads back as null.
  public static class getObjects_args implements TBase, java.io.Serializable
  {
    private Filter filter;
    private OutputOptions options;

    /**
     * Raised only by read. The Client assigns the fields directly without touching these flags,
     * and write looks only at null-ness.
     */
    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean filter = false;
      public boolean options = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof getObjects_args) {
        return this.equals((getObjects_args)that);
      }
      return false;
    }

    /**
     * Each field must be null on both sides or equal on both. For example, two args with a null
     * filter and equal options are equal.
     */
    public boolean equals(getObjects_args that) {
      if (that == null) {
        return false;
      }
      boolean this_present_filter = true && (this.filter != null);
      boolean that_present_filter = true && (that.filter != null);
      if (this_present_filter || that_present_filter) {
        if (!(this_present_filter && that_present_filter))
          return false;
        if (!(this.filter.equals(that.filter)))
          return false;
      }
      boolean this_present_options = true && (this.options != null);
      boolean that_present_options = true && (that.options != null);
      if (this_present_options || that_present_options) {
        if (!(this_present_options && that_present_options))
          return false;
        if (!(this.options.equals(that.options)))
          return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      return 0;
    }

    /**
     * Each nested struct is created fresh and filled by its own read. Unknown ids and mismatched
     * types are skipped, so a request carrying only field 2 yields a null filter.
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
              this.filter = new Filter();
              this.filter.read(iprot);
              this.__isset.filter = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 2:
            if (field.type == TType.STRUCT) {
              this.options = new OutputOptions();
              this.options.read(iprot);
              this.__isset.options = true;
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
     * Writes only non-null arguments, so getObjects(null, null) sends an empty struct.
     */
    public void write(TProtocol oprot) throws TException {
      TStruct struct = new TStruct("getObjects_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      if (this.filter != null) {
        field.name = "filter";
        field.type = TType.STRUCT;
        field.id = 1;
        oprot.writeFieldBegin(field);
        this.filter.write(oprot);
        oprot.writeFieldEnd();
      }
      if (this.options != null) {
        field.name = "options";
        field.type = TType.STRUCT;
        field.id = 2;
        oprot.writeFieldBegin(field);
        this.options.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("getObjects_args(");
      sb.append("filter:");
      sb.append(this.filter);
      sb.append(",");
      sb.append("options:");
      sb.append(this.options);
      sb.append(")");
      return sb.toString();
    }

  }

  // Reply struct for getObjects: field 0 is the SKMObject list and field 1 the FwException.
  // Processor raises exactly one of the two flags per call.
  public static class getObjects_result implements TBase, java.io.Serializable
  {
    private List<SKMObject> success;
    private FwException ex;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean success = false;
      public boolean ex = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof getObjects_result) {
        return this.equals((getObjects_result)that);
      }
      return false;
    }

    public boolean equals(getObjects_result that) {
      if (that == null) {
        return false;
      }
      boolean this_present_success = true && (this.success != null);
      boolean that_present_success = true && (that.success != null);
      if (this_present_success || that_present_success) {
        if (!(this_present_success && that_present_success))
          return false;
        if (!(this.success.equals(that.success)))
          return false;
      }
      boolean this_present_ex = true && (this.ex != null);
      boolean that_present_ex = true && (that.ex != null);
      if (this_present_ex || that_present_ex) {
        if (!(this_present_ex && that_present_ex))
          return false;
        if (!(this.ex.equals(that.ex)))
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
          case 0:
            if (field.type == TType.LIST) {
              {
                TList list = iprot.readListBegin();
                // A negative element count is rejected. A count of zero gives an empty, non-null
                // list, which recv_getObjects returns as a valid result.
                if (list.size < 0) {
                  throw new TException("Negative list size: " + list.size);
                }
                this.success = new ArrayList<SKMObject>();
                for (int i = 0; i < list.size; ++i)
                {
                  SKMObject elem;
                  elem = new SKMObject();
                  elem.read(iprot);
                  this.success.add(elem);
                }
                iprot.readListEnd();
              }
              this.__isset.success = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 1:
            if (field.type == TType.STRUCT) {
              this.ex = new FwException();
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
      TStruct struct = new TStruct("getObjects_result");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // The if/else chain writes at most one field, and success wins. Because the flag and a
      // non-null value are both required, a result whose success was set to null falls through to
      // ex. If ex is also unset, the struct is written with no fields.
      if (this.__isset.success && this.success != null) {
        field.name = "success";
        field.type = TType.LIST;
        field.id = 0;
        oprot.writeFieldBegin(field);
        {
          oprot.writeListBegin(new TList(TType.STRUCT, this.success.size()));
          for (SKMObject elem : this.success)
          {
            elem.write(oprot);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      } else if (this.__isset.ex && this.ex != null) {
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

    /**
     * Absent values print as null. The list prints through its own toString.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("getObjects_result(");
      sb.append("success:");
      sb.append(this.success);
      sb.append(",");
      sb.append("ex:");
      sb.append(this.ex);
      sb.append(")");
      return sb.toString();
    }

  }

  // Request struct for submitAction: a single Action in field 1.
  public static class submitAction_args implements TBase, java.io.Serializable
  {
    private Action action;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean action = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof submitAction_args) {
        return this.equals((submitAction_args)that);
      }
      return false;
    }

    public boolean equals(submitAction_args that) {
      if (that == null) {
        return false;
      }
      boolean this_present_action = true && (this.action != null);
      boolean that_present_action = true && (that.action != null);
      if (this_present_action || that_present_action) {
        if (!(this_present_action && that_present_action))
          return false;
        if (!(this.action.equals(that.action)))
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
            if (field.type == TType.STRUCT) {
              // A fresh Action is created and filled by its own read. A request without field 1
              // leaves action null, and the implementation receives null.
              this.action = new Action();
              this.action.read(iprot);
              this.__isset.action = true;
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
      TStruct struct = new TStruct("submitAction_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // A null action is left out, so the server reads action as null.
      if (this.action != null) {
        field.name = "action";
        field.type = TType.STRUCT;
        field.id = 1;
        oprot.writeFieldBegin(field);
        this.action.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("submitAction_args(");
      sb.append("action:");
      sb.append(this.action);
      sb.append(")");
      return sb.toString();
    }

  }

  // Reply struct for submitAction. An empty struct means normal completion, and field 1 carries
  // the FwException otherwise.
  public static class submitAction_result implements TBase, java.io.Serializable
  {
    private FwException ex;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean ex = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof submitAction_result) {
        return this.equals((submitAction_result)that);
      }
      return false;
    }

    public boolean equals(submitAction_result that) {
      if (that == null) {
        return false;
      }
      boolean this_present_ex = true && (this.ex != null);
      boolean that_present_ex = true && (that.ex != null);
      if (this_present_ex || that_present_ex) {
        if (!(this_present_ex && that_present_ex))
          return false;
        if (!(this.ex.equals(that.ex)))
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
            if (field.type == TType.STRUCT) {
              // The server's FwException is rebuilt from field 1 here, and recv_submitAction then
              // throws this rebuilt object.
              this.ex = new FwException();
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
      TStruct struct = new TStruct("submitAction_result");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // ex is written only when both the flag and a non-null value are present. Processor sets
      // both together.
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

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("submitAction_result(");
      sb.append("ex:");
      sb.append(this.ex);
      sb.append(")");
      return sb.toString();
    }

  }

  // Request struct for the one-way submitActionA. It has the same layout as submitAction_args,
  // with its own struct name on the wire.
  public static class submitActionA_args implements TBase, java.io.Serializable
  {
    private Action action;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean action = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof submitActionA_args) {
        return this.equals((submitActionA_args)that);
      }
      return false;
    }

    public boolean equals(submitActionA_args that) {
      if (that == null) {
        return false;
      }
      boolean this_present_action = true && (this.action != null);
      boolean that_present_action = true && (that.action != null);
      if (this_present_action || that_present_action) {
        if (!(this_present_action && that_present_action))
          return false;
        if (!(this.action.equals(that.action)))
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
            if (field.type == TType.STRUCT) {
              // Each request gets a fresh Action filled from field 1. A missing or mistyped field
              // leaves action null.
              this.action = new Action();
              this.action.read(iprot);
              this.__isset.action = true;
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
      TStruct struct = new TStruct("submitActionA_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      if (this.action != null) {
        field.name = "action";
        field.type = TType.STRUCT;
        field.id = 1;
        oprot.writeFieldBegin(field);
        this.action.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("submitActionA_args(");
      sb.append("action:");
      sb.append(this.action);
      sb.append(")");
      return sb.toString();
    }

  }

  // Request struct for methodCompleted: three primitive fields with ids 1 to 3, and two strings
  // with ids 4 and 5 that may be absent.
  public static class methodCompleted_args implements TBase, java.io.Serializable
  {
    private int targetId;
    private int invocationId;
    private boolean issuccessful;
    private String errcode;
    private String message;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean targetId = false;
      public boolean invocationId = false;
      public boolean issuccessful = false;
      public boolean errcode = false;
      public boolean message = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof methodCompleted_args) {
        return this.equals((methodCompleted_args)that);
      }
      return false;
    }

    public boolean equals(methodCompleted_args that) {
      if (that == null) {
        return false;
      }
      // Primitive fields count as always present, so they are compared by value regardless of
      // __isset. Only errcode and message use the null rule.
      boolean this_present_targetId = true;
      boolean that_present_targetId = true;
      if (this_present_targetId || that_present_targetId) {
        if (!(this_present_targetId && that_present_targetId))
          return false;
        if (!(this.targetId == that.targetId))
          return false;
      }
      boolean this_present_invocationId = true;
      boolean that_present_invocationId = true;
      if (this_present_invocationId || that_present_invocationId) {
        if (!(this_present_invocationId && that_present_invocationId))
          return false;
        if (!(this.invocationId == that.invocationId))
          return false;
      }
      boolean this_present_issuccessful = true;
      boolean that_present_issuccessful = true;
      if (this_present_issuccessful || that_present_issuccessful) {
        if (!(this_present_issuccessful && that_present_issuccessful))
          return false;
        if (!(this.issuccessful == that.issuccessful))
          return false;
      }
      boolean this_present_errcode = true && (this.errcode != null);
      boolean that_present_errcode = true && (that.errcode != null);
      if (this_present_errcode || that_present_errcode) {
        if (!(this_present_errcode && that_present_errcode))
          return false;
        if (!(this.errcode.equals(that.errcode)))
          return false;
      }
      boolean this_present_message = true && (this.message != null);
      boolean that_present_message = true && (that.message != null);
      if (this_present_message || that_present_message) {
        if (!(this_present_message && that_present_message))
          return false;
        if (!(this.message.equals(that.message)))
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
            // Each id is accepted only with its declared type: I32 for ids 1 and 2, BOOL for 3,
            // STRING for 4 and 5. Anything else is skipped, and the field keeps its previous
            // value.
            if (field.type == TType.I32) {
              this.targetId = iprot.readI32();
              this.__isset.targetId = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 2:
            if (field.type == TType.I32) {
              this.invocationId = iprot.readI32();
              this.__isset.invocationId = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 3:
            if (field.type == TType.BOOL) {
              this.issuccessful = iprot.readBool();
              this.__isset.issuccessful = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 4:
            if (field.type == TType.STRING) {
              this.errcode = iprot.readString();
              this.__isset.errcode = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 5:
            if (field.type == TType.STRING) {
              this.message = iprot.readString();
              this.__isset.message = true;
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
      TStruct struct = new TStruct("methodCompleted_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // The three primitive fields are written unconditionally, so a targetId that was never
      // assigned goes out as 0. The strings are written only when non-null.
      field.name = "targetId";
      field.type = TType.I32;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeI32(this.targetId);
      oprot.writeFieldEnd();
      field.name = "invocationId";
      field.type = TType.I32;
      field.id = 2;
      oprot.writeFieldBegin(field);
      oprot.writeI32(this.invocationId);
      oprot.writeFieldEnd();
      field.name = "issuccessful";
      field.type = TType.BOOL;
      field.id = 3;
      oprot.writeFieldBegin(field);
      oprot.writeBool(this.issuccessful);
      oprot.writeFieldEnd();
      if (this.errcode != null) {
        field.name = "errcode";
        field.type = TType.STRING;
        field.id = 4;
        oprot.writeFieldBegin(field);
        oprot.writeString(this.errcode);
        oprot.writeFieldEnd();
      }
      if (this.message != null) {
        field.name = "message";
        field.type = TType.STRING;
        field.id = 5;
        oprot.writeFieldBegin(field);
        oprot.writeString(this.message);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("methodCompleted_args(");
      sb.append("targetId:");
      sb.append(this.targetId);
      sb.append(",");
      sb.append("invocationId:");
      sb.append(this.invocationId);
      sb.append(",");
      sb.append("issuccessful:");
      sb.append(this.issuccessful);
      sb.append(",");
      sb.append("errcode:");
      sb.append(this.errcode);
      sb.append(",");
      sb.append("message:");
      sb.append(this.message);
      sb.append(")");
      return sb.toString();
    }

  }

  // Request struct for updateProperties: field 1 maps int keys to string-to-string maps.
  public static class updateProperties_args implements TBase, java.io.Serializable
  {
    private Map<Integer,Map<String,String>> data;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean data = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof updateProperties_args) {
        return this.equals((updateProperties_args)that);
      }
      return false;
    }

    public boolean equals(updateProperties_args that) {
      if (that == null) {
        return false;
      }
      boolean this_present_data = true && (this.data != null);
      boolean that_present_data = true && (that.data != null);
      if (this_present_data || that_present_data) {
        if (!(this_present_data && that_present_data))
          return false;
        if (!(this.data.equals(that.data)))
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
                // The outer map arrives as a count, then, for each entry, an I32 key followed by a
                // complete inner map.
                TMap map = iprot.readMapBegin();
                if (map.size < 0) {
                  throw new TException("Negative map size: " + map.size);
                }
                // A fresh HashMap replaces any earlier data. A key that appears twice on the wire
                // keeps only its second inner map. For example, wire content {7: {"a": "1"}}
                // becomes data.get(7).get("a") equal to "1".
                this.data = new HashMap<Integer,Map<String,String>>();
                for (int i = 0; i < map.size; ++i)
                {
                  int key;
                  Map<String,String> val;
                  key = iprot.readI32();
                  {
                    TMap map1 = iprot.readMapBegin();
                    // Each inner count is checked on its own. An empty inner map is stored as an
                    // empty HashMap, not as null.
                    if (map1.size < 0) {
                      throw new TException("Negative map size: " + map1.size);
                    }
                    val = new HashMap<String,String>();
                    for (int i1 = 0; i1 < map1.size; ++i1)
                    {
                      String key1;
                      String val1;
                      key1 = iprot.readString();
                      val1 = iprot.readString();
                      val.put(key1, val1);
                    }
                    iprot.readMapEnd();
                  }
                  this.data.put(key, val);
                }
                iprot.readMapEnd();
              }
              this.__isset.data = true;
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
      TStruct struct = new TStruct("updateProperties_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      if (this.data != null) {
        field.name = "data";
        field.type = TType.MAP;
        field.id = 1;
        oprot.writeFieldBegin(field);
        {
          // The outer header declares I32 keys and MAP values with the current entry count, and
          // each inner header declares STRING keys and values with its own count. read on the
          // other side takes these counts to know how many entries follow.
          oprot.writeMapBegin(new TMap(TType.I32, TType.MAP, this.data.size()));
          // Entries go out in the map's own iteration order. read does not depend on that order.
          for (int key : this.data.keySet())
          {
            oprot.writeI32(key);
            {
              oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.data.get(key).size()));
              for (String key1 : this.data.get(key).keySet())
              {
                oprot.writeString(key1);
                oprot.writeString(this.data.get(key).get(key1));
              }
              oprot.writeMapEnd();
            }
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    /**
     * Map contents print through the map's own toString.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("updateProperties_args(");
      sb.append("data:");
      sb.append(this.data);
      sb.append(")");
      return sb.toString();
    }

  }

  // Request struct for startup: a single boolean restart in field 1.
  public static class startup_args implements TBase, java.io.Serializable
  {
    private boolean restart;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean restart = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof startup_args) {
        return this.equals((startup_args)that);
      }
      return false;
    }

    public boolean equals(startup_args that) {
      if (that == null) {
        return false;
      }
      // restart is a primitive, so it always takes part in the comparison.
      boolean this_present_restart = true;
      boolean that_present_restart = true;
      if (this_present_restart || that_present_restart) {
        if (!(this_present_restart && that_present_restart))
          return false;
        if (!(this.restart == that.restart))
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
            if (field.type == TType.BOOL) {
              this.restart = iprot.readBool();
              this.__isset.restart = true;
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
      TStruct struct = new TStruct("startup_args");
      oprot.writeStructBegin(struct);
      // A boolean cannot be null, so restart is always written, as false when never assigned.
      TField field = new TField();
      field.name = "restart";
      field.type = TType.BOOL;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeBool(this.restart);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("startup_args(");
      sb.append("restart:");
      sb.append(this.restart);
      sb.append(")");
      return sb.toString();
    }

  }

  // Reply struct for startup: empty on normal return, or an FwException in field 1.
  public static class startup_result implements TBase, java.io.Serializable
  {
    private FwException ex;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean ex = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof startup_result) {
        return this.equals((startup_result)that);
      }
      return false;
    }

    public boolean equals(startup_result that) {
      if (that == null) {
        return false;
      }
      boolean this_present_ex = true && (this.ex != null);
      boolean that_present_ex = true && (that.ex != null);
      if (this_present_ex || that_present_ex) {
        if (!(this_present_ex && that_present_ex))
          return false;
        if (!(this.ex.equals(that.ex)))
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
            if (field.type == TType.STRUCT) {
              // The server's FwException is reconstructed here, and recv_startup rethrows it.
              this.ex = new FwException();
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
      TStruct struct = new TStruct("startup_result");
      oprot.writeStructBegin(struct);
      TField field = new TField();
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

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("startup_result(");
      sb.append("ex:");
      sb.append(this.ex);
      sb.append(")");
      return sb.toString();
    }

  }

  // Empty request struct for shutdown. write emits only the STOP marker, and read skips every
  // field it finds.
  public static class shutdown_args implements TBase, java.io.Serializable
  {
    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof shutdown_args) {
        return this.equals((shutdown_args)that);
      }
      return false;
    }

    public boolean equals(shutdown_args that) {
      if (that == null) {
        return false;
      }
      // With no fields to compare, any two non-null instances are equal.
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
          default:
            TProtocolUtil.skip(iprot, field.type);
            break;
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
      TStruct struct = new TStruct("shutdown_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // Only the STOP marker is written, so the struct occupies the minimum the protocol allows.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("shutdown_args(");
      sb.append(")");
      return sb.toString();
    }

  }

  // Reply struct for shutdown, laid out like startup_result.
  public static class shutdown_result implements TBase, java.io.Serializable
  {
    private FwException ex;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean ex = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof shutdown_result) {
        return this.equals((shutdown_result)that);
      }
      return false;
    }

    public boolean equals(shutdown_result that) {
      if (that == null) {
        return false;
      }
      boolean this_present_ex = true && (this.ex != null);
      boolean that_present_ex = true && (that.ex != null);
      if (this_present_ex || that_present_ex) {
        if (!(this_present_ex && that_present_ex))
          return false;
        if (!(this.ex.equals(that.ex)))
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
            if (field.type == TType.STRUCT) {
              // Rebuilt from field 1, and recv_shutdown then throws it.
              this.ex = new FwException();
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
      TStruct struct = new TStruct("shutdown_result");
      oprot.writeStructBegin(struct);
      TField field = new TField();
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

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("shutdown_result(");
      sb.append("ex:");
      sb.append(this.ex);
      sb.append(")");
      return sb.toString();
    }

  }

  // Empty request struct for getServiceStatus, handled the same way as shutdown_args.
  public static class getServiceStatus_args implements TBase, java.io.Serializable
  {
    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof getServiceStatus_args) {
        return this.equals((getServiceStatus_args)that);
      }
      return false;
    }

    public boolean equals(getServiceStatus_args that) {
      if (that == null) {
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
          default:
            TProtocolUtil.skip(iprot, field.type);
            break;
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
      TStruct struct = new TStruct("getServiceStatus_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("getServiceStatus_args(");
      sb.append(")");
      return sb.toString();
    }

  }

  // Reply struct for getServiceStatus: an I32 status in field 0 or an FwException in field 1.
  public static class getServiceStatus_result implements TBase, java.io.Serializable
  {
    private int success;
    private FwException ex;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean success = false;
      public boolean ex = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof getServiceStatus_result) {
        return this.equals((getServiceStatus_result)that);
      }
      return false;
    }

    public boolean equals(getServiceStatus_result that) {
      if (that == null) {
        return false;
      }
      // success is an int, so it always takes part in the comparison, whether or not its flag is
      // raised.
      boolean this_present_success = true;
      boolean that_present_success = true;
      if (this_present_success || that_present_success) {
        if (!(this_present_success && that_present_success))
          return false;
        if (!(this.success == that.success))
          return false;
      }
      boolean this_present_ex = true && (this.ex != null);
      boolean that_present_ex = true && (that.ex != null);
      if (this_present_ex || that_present_ex) {
        if (!(this_present_ex && that_present_ex))
          return false;
        if (!(this.ex.equals(that.ex)))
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
          case 0:
            // The status is accepted only as I32. Any other type is skipped, the flag stays false,
            // and the client then reports MISSING_RESULT unless ex is present.
            if (field.type == TType.I32) {
              this.success = iprot.readI32();
              this.__isset.success = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 1:
            if (field.type == TType.STRUCT) {
              // The server's FwException is rebuilt here, and recv_getServiceStatus throws it.
              this.ex = new FwException();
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
      TStruct struct = new TStruct("getServiceStatus_result");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // Only the flag decides whether field 0 is written, because an int cannot be null. A status
      // of 0 with the flag raised is still sent. With neither flag raised, the struct is empty and
      // the client raises MISSING_RESULT.
      if (this.__isset.success) {
        field.name = "success";
        field.type = TType.I32;
        field.id = 0;
        oprot.writeFieldBegin(field);
        oprot.writeI32(this.success);
        oprot.writeFieldEnd();
      } else if (this.__isset.ex && this.ex != null) {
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

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("getServiceStatus_result(");
      sb.append("success:");
      sb.append(this.success);
      sb.append(",");
      sb.append("ex:");
      sb.append(this.ex);
      sb.append(")");
      return sb.toString();
    }

  }

}
