/*
 * Defines a request/response call, submitAction, that sends an Action and gets back an
 * ActionResponse or a FwException. Client writes a CALL message holding submitAction_args,
 * flushes, then blocks reading the reply into submitAction_result. Processor, on the serving side,
 * reads the message name, looks up a handler in processMap_, runs it against the Iface
 * implementation it was given and writes a REPLY. Both sides share the args and result structs as
 * the wire format, so their field ids (1 for action; 0 for success and 1 for ex) must agree.
 */
package com.alvotro.skm.elog.iface;

import com.alvotro.skm.fw.iface.Action;
import com.alvotro.skm.fw.iface.ActionResponse;
import com.alvotro.skm.fw.iface.FwException;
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
* Event log service.
*/
public class ELog {

  public interface Iface {

    public ActionResponse submitAction(Action action) throws FwException, TException;

  }

  // Each call is a send followed by a blocking receive on the same protocol pair, so calls on one
  // Client must not overlap.
  public static class Client implements Iface {
    /**
     * Uses one protocol for both directions, which suits a duplex transport.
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
     * Sent as the sequence id of every call; nothing in this class changes it.
     */
    protected int seqid_;

    /**
     * If sending throws, the receive never runs.
     */
    public ActionResponse submitAction(Action action) throws FwException, TException
    {
      send_submitAction(action);
      return recv_submitAction();
    }

    public void send_submitAction(Action action) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("submitAction", TMessageType.CALL, seqid_));
      submitAction_args args = new submitAction_args();
      args.action = action;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      // The flush pushes the buffered call onto the transport; without it the server may never see
      // the request and the receive would block.
      oprot_.getTransport().flush();
    }

    public ActionResponse recv_submitAction() throws FwException, TException
    {
      TMessage msg = iprot_.readMessageBegin();
      // Server-side failures such as an unknown method name arrive as an EXCEPTION message; the
      // message is finished before the decoded TApplicationException is thrown.
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      submitAction_result result = new submitAction_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // success is checked before ex; if neither flag is set the reply carried no result and
      // MISSING_RESULT is thrown.
      if (result.__isset.success) {
        return result.success;
      }
      if (result.__isset.ex) {
        throw result.ex;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "submitAction failed: unknown result");
    }

  }
  // Dispatches each incoming call by method name to the handler registered in the constructor.
  public static class Processor implements TProcessor {
    private Iface iface_;
    public Processor(Iface iface)
    {
      iface_ = iface;
      processMap_.put("submitAction", new submitAction());
    }

    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    /**
     * Returns true even for an unknown name; transport errors and handler exceptions other than
     * FwException propagate to the caller.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // The unread arguments are skipped as one struct so the input stays aligned for the next
        // message before the error reply is written.
        TProtocolUtil.skip(iprot, TType.STRUCT);
        iprot.readMessageEnd();
        TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
        // Echoes the caller's seqid so the client can pair the error with its call.
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
        return true;
      }
      fn.process(msg.seqid, iprot, oprot);
      return true;
    }

    private class submitAction implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        submitAction_args args = new submitAction_args();
        // Arguments are read and the message is closed before the handler runs; if action was
        // absent on the wire the handler receives null.
        args.read(iprot);
        iprot.readMessageEnd();
        submitAction_result result = new submitAction_result();
        try {
          result.success = iface_.submitAction(args.action);
          result.__isset.success = true;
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

  }

  // Holds the single call argument, written as field 1 only when non-null.
  public static class submitAction_args implements TBase, java.io.Serializable
  {
    private Action action;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean action = false;
    }

    public submitAction_args() {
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

  }

  // Reply struct: field 0 holds the return value and field 1 the declared exception, and at most
  // one is written.
  public static class submitAction_result implements TBase, java.io.Serializable
  {
    private ActionResponse success;
    private FwException ex;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean success = false;
      public boolean ex = false;
    }

    public submitAction_result() {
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
            if (field.type == TType.STRUCT) {
              this.success = new ActionResponse();
              this.success.read(iprot);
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
      TStruct struct = new TStruct("submitAction_result");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // success wins if both flags are set; a flag set with a null value writes neither, giving an
      // empty result that the client reports as MISSING_RESULT.
      if (this.__isset.success && this.success != null) {
        field.name = "success";
        field.type = TType.STRUCT;
        field.id = 0;
        oprot.writeFieldBegin(field);
        this.success.write(oprot);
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

  }

}
