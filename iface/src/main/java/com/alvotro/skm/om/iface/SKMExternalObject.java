/*
 * Lets callers invoke methods on remote objects identified by integer ids. Client writes each call
 * onto Thrift protocols, and Processor reads it back and dispatches it to a local Iface
 * implementation. Each call travels as a named message: Client writes the name, a seqid and an
 * argument struct, and Processor looks up the name, rebuilds the argument struct and calls the
 * matching Iface method. Only invokeMethod has a reply, carried by invokeMethod_result, which
 * holds an FwException when the handler threw one. invokeMethodA and dataRequest are sent without
 * reading anything back. Both sides keep this split, since a reply written for a one-way call
 * would sit unread on the connection and misalign the next read.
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
import com.alvotro.skm.fw.iface.FwException;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "all", "unchecked" })
/**
* Methods of external objects, addressed by object id.
*/
public class SKMExternalObject {

  // Contract shared by Client and by the handler a Processor wraps. Only invokeMethod declares
  // FwException; the other two can fail only with TException, and nothing about their outcome goes
  // back over the wire.
  public interface Iface {

    public void invokeMethod(int objid, Method method) throws FwException, TException;

    public void invokeMethodA(int objid, Method method, int invocationId) throws TException;

    public void dataRequest(Map<Integer,Boolean> objids) throws TException;

  }

  // Blocking caller over a pair of protocols. It holds no state beyond them and seqid_, so calls
  // on one Client must not interleave, because recv_invokeMethod reads whatever message comes next
  // from iprot_.
  public static class Client implements Iface {
    /**
     * Uses one protocol for both directions, as for a single two-way transport.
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
     * Sequence id stamped on each outgoing call message; the Processor copies the received id into
     * any reply it writes.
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
     * Two-way call: the request is written and flushed before blocking on the reply, so an
     * FwException thrown by the remote handler is rethrown here.
     */
    public void invokeMethod(int objid, Method method) throws FwException, TException
    {
      send_invokeMethod(objid, method);
      recv_invokeMethod();
    }

    public void send_invokeMethod(int objid, Method method) throws TException
    {
      // The message name must match a key in Processor's processMap_, or the far side answers with
      // an UNKNOWN_METHOD exception message.
      oprot_.writeMessageBegin(new TMessage("invokeMethod", TMessageType.CALL, seqid_));
      invokeMethod_args args = new invokeMethod_args();
      args.objid = objid;
      args.method = method;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      // Flushing pushes the buffered call out to the transport before any reply is awaited.
      oprot_.getTransport().flush();
    }

    public void recv_invokeMethod() throws FwException, TException
    {
      // An EXCEPTION message carries a TApplicationException instead of a result struct, such as
      // the UNKNOWN_METHOD reply from Processor.process. It is read fully, message end included,
      // before being thrown, so the stream stays aligned.
      TMessage msg = iprot_.readMessageBegin();
      if (msg.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(iprot_);
        iprot_.readMessageEnd();
        throw x;
      }
      invokeMethod_result result = new invokeMethod_result();
      result.read(iprot_);
      iprot_.readMessageEnd();
      // The result struct has no return value field, so a result without ex means the call
      // succeeded and the method simply returns.
      if (result.__isset.ex) {
        throw result.ex;
      }
      return;
    }

    /**
     * One-way: only the request is sent and nothing is read back, matching the server side, which
     * writes no reply for this call. Errors in the remote handler therefore never reach this
     * caller.
     */
    public void invokeMethodA(int objid, Method method, int invocationId) throws TException
    {
      send_invokeMethodA(objid, method, invocationId);
    }

    public void send_invokeMethodA(int objid, Method method, int invocationId) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("invokeMethodA", TMessageType.CALL, seqid_));
      invokeMethodA_args args = new invokeMethodA_args();
      args.objid = objid;
      args.method = method;
      args.invocationId = invocationId;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

    /**
     * Also one-way. The map is written as given, so its Boolean values must be non-null (see
     * dataRequest_args.write).
     */
    public void dataRequest(Map<Integer,Boolean> objids) throws TException
    {
      send_dataRequest(objids);
    }

    public void send_dataRequest(Map<Integer,Boolean> objids) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("dataRequest", TMessageType.CALL, seqid_));
      dataRequest_args args = new dataRequest_args();
      args.objids = objids;
      args.write(oprot_);
      oprot_.writeMessageEnd();
      oprot_.getTransport().flush();
    }

  }
  // Server-side dispatcher. Each process call handles one incoming message: it looks up the name
  // in processMap_ and hands the message to the matching ProcessFunction, which calls the wrapped
  // Iface.
  public static class Processor implements TProcessor {
    private Iface iface_;
    public Processor(Iface iface)
    {
      iface_ = iface;
      // Keys are the message names the Client writes; any name missing here is answered with an
      // exception message.
      processMap_.put("invokeMethod", new invokeMethod());
      processMap_.put("invokeMethodA", new invokeMethodA());
      processMap_.put("dataRequest", new dataRequest());
    }

    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    /**
     * Returns true on every path shown, including an unknown name, so a serving loop can keep
     * reading the connection. A TException from reading or from a handler propagates instead.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // The unread argument struct is skipped and the message ended, so the next process call
        // starts at a message boundary.
        TProtocolUtil.skip(iprot, TType.STRUCT);
        iprot.readMessageEnd();
        TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
        // The error reply reuses the request's name and seqid.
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
     * Reads the arguments and ends the input message before calling the handler, then writes a
     * REPLY. An FwException is stored in the result, so Client.recv_invokeMethod rethrows it, and
     * a successful call sends an empty result. Other exceptions leave this method before any reply
     * is written.
     */
    private class invokeMethod implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        invokeMethod_args args = new invokeMethod_args();
        args.read(iprot);
        iprot.readMessageEnd();
        invokeMethod_result result = new invokeMethod_result();
        try {
          iface_.invokeMethod(args.objid, args.method);
        } catch (FwException ex) {
          result.ex = ex;
          result.__isset.ex = true;
        }
        oprot.writeMessageBegin(new TMessage("invokeMethod", TMessageType.REPLY, seqid));
        result.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }

    }

    /**
     * One-way handler: no reply is written, matching Client, which reads none for this call, so
     * seqid and oprot go unused.
     */
    private class invokeMethodA implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        invokeMethodA_args args = new invokeMethodA_args();
        args.read(iprot);
        iprot.readMessageEnd();
        iface_.invokeMethodA(args.objid, args.method, args.invocationId);
        return;
      }

    }

    /**
     * One-way like invokeMethodA: the decoded map goes straight to the handler and nothing is
     * written back.
     */
    private class dataRequest implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        dataRequest_args args = new dataRequest_args();
        args.read(iprot);
        iprot.readMessageEnd();
        iface_.dataRequest(args.objids);
        return;
      }

    }

  }

  // Argument struct for invokeMethod: field 1 is objid (i32) and field 2 is method (struct).
  // __isset records which fields were set or read; for objid only the flag can be cleared, since
  // an int cannot be null.
  public static class invokeMethod_args implements TBase, java.io.Serializable
  {
    private int objid;
    private Method method;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean objid = false;
      public boolean method = false;
    }

    public invokeMethod_args() {
    }

    public invokeMethod_args(
      int objid,
      Method method)
    {
      this();
      this.objid = objid;
      __isset.objid = true;
      this.method = method;
      __isset.method = true;
    }

    public int getObjid() {
      return this.objid;
    }

    public void setObjid(int objid) {
      this.objid = objid;
      __isset.objid = true;
    }

    /**
     * Clears only the flag; the int keeps its value, and write still sends it because write does
     * not consult the flag.
     */
    public void unsetObjid() {
      __isset.objid = false;
    }

    public Method getMethod() {
      return this.method;
    }

    public void setMethod(Method method) {
      this.method = method;
      __isset.method = true;
    }

    public void unsetMethod() {
      this.method = null;
      __isset.method = false;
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

    /**
     * objid is always compared. method counts as equal when it is null on both sides and unequal
     * when it is null on just one; otherwise Method.equals decides.
     */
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
      return true;
    }

    @Override
    public int hashCode() {
      return 0;
    }

    /**
     * Reads fields in any order until STOP. A known id with the wrong wire type and any unknown id
     * are skipped, so fields a peer adds are ignored. A field absent from the input keeps its
     * default (0 or null) and its flag stays false.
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
            if (field.type == TType.STRUCT) {
              // A fresh Method is built each time, replacing any earlier value.
              this.method = new Method();
              this.method.read(iprot);
              this.__isset.method = true;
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
     * objid is always written, whatever its flag. method is written only when non-null, so a null
     * method is omitted from the wire and reads back as null.
     */
    public void write(TProtocol oprot) throws TException {
      TStruct struct = new TStruct("invokeMethod_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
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
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("invokeMethod_args(");
      sb.append("objid:");
      sb.append(this.objid);
      sb.append(",");
      sb.append("method:");
      sb.append(this.method);
      sb.append(")");
      return sb.toString();
    }

  }

  // Reply struct for invokeMethod with one optional field, 1 = ex. There is no return value, so an
  // empty struct means success.
  public static class invokeMethod_result implements TBase, java.io.Serializable
  {
    private FwException ex;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean ex = false;
    }

    public invokeMethod_result() {
    }

    public invokeMethod_result(
      FwException ex)
    {
      this();
      this.ex = ex;
      __isset.ex = true;
    }

    public FwException getEx() {
      return this.ex;
    }

    public void setEx(FwException ex) {
      this.ex = ex;
      __isset.ex = true;
    }

    public void unsetEx() {
      this.ex = null;
      __isset.ex = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof invokeMethod_result) {
        return this.equals((invokeMethod_result)that);
      }
      return false;
    }

    public boolean equals(invokeMethod_result that) {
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

    /**
     * ex becomes set only when field 1 arrives as a struct; any other id or type is skipped.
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
      TStruct struct = new TStruct("invokeMethod_result");
      oprot.writeStructBegin(struct);
      TField field = new TField();

      // Both the flag and a non-null value are required. After setEx(null) the flag is set but
      // nothing is written, and the client reads that as success.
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
      StringBuilder sb = new StringBuilder("invokeMethod_result(");
      sb.append("ex:");
      sb.append(this.ex);
      sb.append(")");
      return sb.toString();
    }

  }

  // Arguments of the one-way call: objid (1), method (2) and invocationId (3). The field ids, not
  // their order, identify values on the wire.
  public static class invokeMethodA_args implements TBase, java.io.Serializable
  {
    private int objid;
    private Method method;
    private int invocationId;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean objid = false;
      public boolean method = false;
      public boolean invocationId = false;
    }

    public invokeMethodA_args() {
    }

    public invokeMethodA_args(
      int objid,
      Method method,
      int invocationId)
    {
      this();
      this.objid = objid;
      __isset.objid = true;
      this.method = method;
      __isset.method = true;
      this.invocationId = invocationId;
      __isset.invocationId = true;
    }

    public int getObjid() {
      return this.objid;
    }

    public void setObjid(int objid) {
      this.objid = objid;
      __isset.objid = true;
    }

    public void unsetObjid() {
      __isset.objid = false;
    }

    public Method getMethod() {
      return this.method;
    }

    public void setMethod(Method method) {
      this.method = method;
      __isset.method = true;
    }

    public void unsetMethod() {
      this.method = null;
      __isset.method = false;
    }

    public int getInvocationId() {
      return this.invocationId;
    }

    public void setInvocationId(int invocationId) {
      this.invocationId = invocationId;
      __isset.invocationId = true;
    }

    /**
     * As with unsetObjid, the int keeps its value and only the flag drops.
     */
    public void unsetInvocationId() {
      __isset.invocationId = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof invokeMethodA_args) {
        return this.equals((invokeMethodA_args)that);
      }
      return false;
    }

    /**
     * Both int fields are always compared. method is compared as in invokeMethod_args, where null
     * equals only null.
     */
    public boolean equals(invokeMethodA_args that) {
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
      boolean this_present_invocationId = true;
      boolean that_present_invocationId = true;
      if (this_present_invocationId || that_present_invocationId) {
        if (!(this_present_invocationId && that_present_invocationId))
          return false;
        if (!(this.invocationId == that.invocationId))
          return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      return 0;
    }

    /**
     * Field 3 follows the same rule as fields 1 and 2: it is accepted only as I32 and otherwise
     * skipped.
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
            if (field.type == TType.STRUCT) {
              this.method = new Method();
              this.method.read(iprot);
              this.__isset.method = true;
            } else {
              TProtocolUtil.skip(iprot, field.type);
            }
            break;
          case 3:
            if (field.type == TType.I32) {
              this.invocationId = iprot.readI32();
              this.__isset.invocationId = true;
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
     * Both ints are always written; method is written only when non-null. For objid 5, no method
     * and invocationId 12, the struct holds field 1 = 5 and field 3 = 12, then STOP.
     */
    public void write(TProtocol oprot) throws TException {
      TStruct struct = new TStruct("invokeMethodA_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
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
      field.name = "invocationId";
      field.type = TType.I32;
      field.id = 3;
      oprot.writeFieldBegin(field);
      oprot.writeI32(this.invocationId);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("invokeMethodA_args(");
      sb.append("objid:");
      sb.append(this.objid);
      sb.append(",");
      sb.append("method:");
      sb.append(this.method);
      sb.append(",");
      sb.append("invocationId:");
      sb.append(this.invocationId);
      sb.append(")");
      return sb.toString();
    }

  }

  // Argument of dataRequest: field 1 is a map from object id to a boolean flag.
  public static class dataRequest_args implements TBase, java.io.Serializable
  {
    private Map<Integer,Boolean> objids;

    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean objids = false;
    }

    public dataRequest_args() {
    }

    public dataRequest_args(
      Map<Integer,Boolean> objids)
    {
      this();
      this.objids = objids;
      __isset.objids = true;
    }

    /**
     * Treats a null map as empty, so callers need no null check.
     */
    public int getObjidsSize() {
      return (this.objids == null) ? 0 : this.objids.size();
    }

    /**
     * Creates the map on first put. A repeated key replaces its value and the size stays the same:
     * put(4,true) then put(4,false) leaves {4=false}, size 1.
     */
    public void putToObjids(int key, boolean val) {
      if(this.objids == null) {
        this.objids = new HashMap<Integer,Boolean>();
      }
      this.objids.put(key, val);
      __isset.objids = true;
    }

    public Map<Integer,Boolean> getObjids() {
      return this.objids;
    }

    /**
     * Stores the given map reference itself, so later changes the caller makes to that map show up
     * in what write sends.
     */
    public void setObjids(Map<Integer,Boolean> objids) {
      this.objids = objids;
      __isset.objids = true;
    }

    public void unsetObjids() {
      this.objids = null;
      __isset.objids = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof dataRequest_args) {
        return this.equals((dataRequest_args)that);
      }
      return false;
    }

    /**
     * Uses Map.equals, which needs the same keys mapped to equal values and ignores order; two
     * null maps count as equal.
     */
    public boolean equals(dataRequest_args that) {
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
                // A negative size from the wire is rejected before anything is allocated. A size
                // of 0 yields an empty but non-null map, with the flag set.
                TMap map = iprot.readMapBegin();
                if (map.size < 0) {
                  throw new TException("Negative map size: " + map.size);
                }
                // A new map replaces any earlier one, so read never merges with existing entries.
                this.objids = new HashMap<Integer,Boolean>();
                for (int i = 0; i < map.size; ++i)
                {
                  int key;
                  boolean val;
                  key = iprot.readI32();
                  val = iprot.readBool();
                  // If the input repeats a key, the last value read wins.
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
      TStruct struct = new TStruct("dataRequest_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // A null map omits field 1 entirely and reads back as null with the flag false, unlike an
      // empty map, which is sent with a count of 0.
      if (this.objids != null) {
        field.name = "objids";
        field.type = TType.MAP;
        field.id = 1;
        oprot.writeFieldBegin(field);
        {
          // The header count comes from size(), so it matches the entries written. For {7=true,
          // 9=false} the map is sent as a header (I32, BOOL, 2), then 7, true, 9, false in keySet
          // order.
          oprot.writeMapBegin(new TMap(TType.I32, TType.BOOL, this.objids.size()));
          for (int key : this.objids.keySet())
          {
            oprot.writeI32(key);
            // get returns a Boolean that is unboxed here, so a null value throws
            // NullPointerException.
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
      StringBuilder sb = new StringBuilder("dataRequest_args(");
      sb.append("objids:");
      sb.append(this.objids);
      sb.append(")");
      return sb.toString();
    }

  }

}
