/*
 * Thrift service through which nodes fetch their archive requests from the master and report
 * status. Client.send_ writes a CALL message with the argument struct and flushes; the matching
 * recv_ blocks until the reply is read. Processor reads the message name, dispatches through
 * processMap_, reads the arguments, calls the Iface and writes a REPLY holding the result struct.
 * In a result, field 0 is the return value and field 1 the declared AODException. A Client pairs
 * each send with a receive on one protocol pair, so it handles one call at a time.
 */
package com.alvotro.skm.aod.iface;

import com.facebook.thrift.TApplicationException;
import com.facebook.thrift.TBase;
import com.facebook.thrift.TException;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TField;
import com.facebook.thrift.protocol.TList;
import com.facebook.thrift.protocol.TMessage;
import com.facebook.thrift.protocol.TMessageType;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.protocol.TProtocolUtil;
import com.facebook.thrift.protocol.TStruct;
import com.facebook.thrift.protocol.TType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({ "all", "unchecked" })
/**
* Master side of archive on demand: nodes fetch their requests and report their status.
*/
public class AODRequestManager {

  // Implemented by Client for remote calls and by whatever service object is handed to Processor.
  public interface Iface {

    public List<Request> getNodeRequests(int nodeid) throws AODException, TException;

    public void setRequestStatus(StatusData statusData) throws TException;

  }

  public static class Client implements Iface {
    public Client(TProtocol prot)
    {
      // Uses one protocol for both directions, as with the request-response JMS transport in
      // AODServiceTest.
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
     * Nothing in this class changes seqid_, so every call goes out with 0, and recv_ reads the
     * next message without comparing its seqid.
     */
    protected int seqid_;

    public List<Request> getNodeRequests(int nodeid) throws AODException, TException
    {
      send_getNodeRequests(nodeid);
      return recv_getNodeRequests();
    }

    public void send_getNodeRequests(int nodeid) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("getNodeRequests", TMessageType.CALL, seqid_));
      getNodeRequests_args args = new getNodeRequests_args();
      args.nodeid = nodeid;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public List<Request> recv_getNodeRequests() throws AODException, TException
    {
      TMessage msg = iprot_.readMessageBegin();
      // An EXCEPTION message carries a processor-level failure such as an unknown method, and is
      // rethrown as TApplicationException.
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      getNodeRequests_result result = new getNodeRequests_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // success is checked first, then ex. An empty list still counts as success because the flag
      // is set once the list field is read. If neither field arrived, MISSING_RESULT is thrown.
      if (result.__isset.success) {
        return result.success;
      }
      if (result.__isset.ex) {
        throw result.ex;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "getNodeRequests failed: unknown result");
    }

    public void setRequestStatus(StatusData statusData) throws TException
    {
      send_setRequestStatus(statusData);
      // Returns only after the reply is read, so the caller waits until the master has processed
      // the status.
      recv_setRequestStatus();
    }

    public void send_setRequestStatus(StatusData statusData) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("setRequestStatus", TMessageType.CALL, seqid_));
      setRequestStatus_args args = new setRequestStatus_args();
      args.statusData = statusData;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    public void recv_setRequestStatus() throws TException
    {
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      // The void result has no fields; reading it only consumes the struct.
      setRequestStatus_result result = new setRequestStatus_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      return;
    }

  }
  public static class Processor implements TProcessor {
    private Iface iface_;
    public Processor(Iface iface)
    {
      iface_ = iface;
      // Keys must match the names Client writes into TMessage.
      processMap_.put("getNodeRequests", new getNodeRequests());
      processMap_.put("setRequestStatus", new setRequestStatus());
    }

    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // The unread argument struct is skipped so the input stream stays aligned. The error reply
        // keeps the caller's seqid, and true is returned as for a handled call.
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

    private class getNodeRequests implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        getNodeRequests_args args = new getNodeRequests_args();
        args.read(iprot);
        // Arguments are fully read before the implementation runs.
        iprot.readMessageEnd();
        getNodeRequests_result result = new getNodeRequests_result();
        try {
          // A declared AODException becomes result field ex. Any other TException leaves process()
          // before a reply is written.
          result.success = iface_.getNodeRequests(args.nodeid);
          // If the implementation returns null, write() omits field 0 and ex is unset, so the
          // client throws MISSING_RESULT.
          result.__isset.success = true;
        } catch (AODException ex) {
          result.ex = ex;
          result.__isset.ex = true;
        }
        oprot.writeMessageBegin(new TMessage("getNodeRequests", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }

    }

    private class setRequestStatus implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        setRequestStatus_args args = new setRequestStatus_args();
        args.read(iprot);
        iprot.readMessageEnd();
        setRequestStatus_result result = new setRequestStatus_result();
        // Any TException thrown here escapes before a reply is written, so the caller gets no
        // answer; AODServiceTest expects a RequestTimeoutException for an unknown status code.
        iface_.setRequestStatus(args.statusData);
        oprot.writeMessageBegin(new TMessage("setRequestStatus", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }

    }

  }

  // One I32 field, id 1. write() sends nodeid even when it was never set, which gives 0.
  public static class getNodeRequests_args implements TBase, java.io.Serializable
  {
    private int nodeid;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean nodeid = false;
    }

    public getNodeRequests_args() {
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
            // A field 1 of any other type is skipped, leaving nodeid at 0 and its isset flag
            // false.
            if (field.type == TType.I32) {
              this.nodeid = iprot.readI32();
              this.__isset.nodeid = true;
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
      TStruct struct = new TStruct("getNodeRequests_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      field.name = "nodeid";
      field.type = TType.I32;
      field.id = 1;
      oprot.writeFieldBegin(field);
      oprot.writeI32(this.nodeid);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  // Holds either the returned list (field 0) or the declared exception (field 1).
  public static class getNodeRequests_result implements TBase, java.io.Serializable
  {
    private List<Request> success;
    private AODException ex;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean success = false;
      public boolean ex = false;
    }

    public getNodeRequests_result() {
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
                // A negative size is rejected before the list is allocated.
                if (list.size < 0) {
                  throw new TException("Negative list size: " + list.size);
                }
                this.success = new ArrayList<Request>(list.size);
                for (int i = 0; i < list.size; ++i)
                {
                  Request elem;
                  elem = new Request();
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
      TStruct struct = new TStruct("getNodeRequests_result");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // Writes at most one field and prefers success, so a result with both set sends only the
      // list.
      if (this.__isset.success && this.success != null) {
        field.name = "success";
        field.type = TType.LIST;
        field.id = 0;
        oprot.writeFieldBegin(field);
        {
          oprot.writeListBegin(new TList(TType.STRUCT, this.success.size()));
          for (Request elem : this.success)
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

  }

  // One struct field, id 1, holding the status report.
  public static class setRequestStatus_args implements TBase, java.io.Serializable
  {
    private StatusData statusData;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean statusData = false;
    }

    public setRequestStatus_args() {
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
              this.statusData = new StatusData();
              this.statusData.read(iprot);
              this.__isset.statusData = true;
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
      TStruct struct = new TStruct("setRequestStatus_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // A null statusData sends an empty struct, and the server then passes null to
      // setRequestStatus.
      if (this.statusData != null) {
        field.name = "statusData";
        field.type = TType.STRUCT;
        field.id = 1;
        oprot.writeFieldBegin(field);
        this.statusData.write(oprot);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  // Empty result for the void call. read() skips any field it finds, and write() sends only STOP.
  public static class setRequestStatus_result implements TBase, java.io.Serializable
  {

    public setRequestStatus_result() {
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
      TStruct struct = new TStruct("setRequestStatus_result");
      oprot.writeStructBegin(struct);
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

}
