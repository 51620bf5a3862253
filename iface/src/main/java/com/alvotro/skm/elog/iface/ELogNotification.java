/*
 * Defines a one-way call, eventNotification, that delivers an Event and gets no reply. Client
 * writes a CALL message containing eventNotification_args and flushes without reading anything
 * back. Processor reads the message, decodes the args and hands the Event to its Iface, writing no
 * response. Unknown method names are still answered with an EXCEPTION message, which this Client
 * never reads.
 */
package com.alvotro.skm.elog.iface;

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
* Notifications of new and changed events.
*/
public class ELogNotification {

  public interface Iface {

    public void eventNotification(Event event) throws TException;

  }

  public static class Client implements Iface {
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

    protected int seqid_;

    /**
     * Returns once the message is flushed, without confirming that the receiver handled the event.
     */
    public void eventNotification(Event event) throws TException
    {
      send_eventNotification(event);
    }

    public void send_eventNotification(Event event) throws TException
    {
      // Tagged as a CALL with seqid_, which nothing in this class changes.
      oprot_.writeMessageBegin(new TMessage("eventNotification", TMessageType.CALL, seqid_));
      eventNotification_args args = new eventNotification_args();
      args.event = event;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

  }
  public static class Processor implements TProcessor {
    private Iface iface_;
    public Processor(Iface iface)
    {
      iface_ = iface;
      processMap_.put("eventNotification", new eventNotification());
    }

    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    /**
     * Returns true for known and unknown names alike; errors surface only as thrown exceptions.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // Skips the unknown call's arguments as one struct to keep the stream aligned, then
        // replies with UNKNOWN_METHOD.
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

    private class eventNotification implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        eventNotification_args args = new eventNotification_args();
        args.read(iprot);
        // The message must be closed before the handler runs, because nothing else in this path
        // ends it.
        iprot.readMessageEnd();
        // Any exception from the handler propagates out of process; in both cases no reply is
        // written.
        iface_.eventNotification(args.event);
        return;
      }

    }

  }

  // Wire struct for the single argument; the event is written as field 1 only when non-null, so a
  // null event arrives as null.
  public static class eventNotification_args implements TBase, java.io.Serializable
  {
    private Event event;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean event = false;
    }

    public eventNotification_args() {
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
              this.event = new Event();
              this.event.read(iprot);
              this.__isset.event = true;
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
      TStruct struct = new TStruct("eventNotification_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      if (this.event != null) {
        field.name = "event";
        field.type = TType.STRUCT;
        field.id = 1;
        oprot.writeFieldBegin(field);
        this.event.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

}
