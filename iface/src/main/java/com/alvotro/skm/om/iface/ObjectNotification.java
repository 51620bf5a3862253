/*
 * Carries one-way notifications that a set of objects, keyed by integer id, has changed, over
 * Thrift messaging. On the sending side, Client writes a CALL message named "objectUpdated" whose
 * body is an objectUpdated_args struct holding the map, flushes the transport and returns without
 * reading any reply. On the receiving side, Processor reads the message name, finds a handler in
 * its name-to-handler map, lets objectUpdated_args decode the body, and passes the map to the
 * Iface implementation it was built with. Both sides must agree on field id 1 and the i32-key,
 * struct-value map encoding in objectUpdated_args.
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
public class ObjectNotification {

  // Receiving side implements this to get each decoded map; Processor calls it once per incoming
  // message, and Client implements it by sending.
  public interface Iface {

    public void objectUpdated(Map<Integer,SKMObjectDiff> objects) throws TException;

  }

  public static class Client implements Iface {
    public Client(TProtocol prot)
    {
      // One protocol then serves for both reading and writing.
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

    public TProtocol getInputProtocol()
    {
      return this.iprot_;
    }

    public TProtocol getOutputProtocol()
    {
      return this.oprot_;
    }

    public void objectUpdated(Map<Integer,SKMObjectDiff> objects) throws TException
    {
      send_objectUpdated(objects);
    }

    /**
     * Frames the call as message begin, the args struct, then message end, and flushes so the
     * bytes leave a buffered transport. No reply is read, so the only errors the caller can see
     * are the TExceptions thrown while writing or flushing.
     */
    public void send_objectUpdated(Map<Integer,SKMObjectDiff> objects) throws TException
    {
      oprot_.writeMessageBegin(new TMessage("objectUpdated", TMessageType.CALL, seqid_));
      objectUpdated_args args = new objectUpdated_args();
      args.objects = objects;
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
      // The map key must equal the message name the Client writes, or the call lands in the
      // unknown-method branch of process.
      processMap_.put("objectUpdated", new objectUpdated());
    }

    protected static interface ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException;
    }
    protected final HashMap<String,ProcessFunction> processMap_ = new HashMap<String,ProcessFunction>();

    /**
     * Returns true in both branches. For an unknown name it reads past the body and writes back an
     * EXCEPTION message carrying UNKNOWN_METHOD and the caller's seqid, so the caller can match
     * the error to its call.
     */
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException
    {
      TMessage msg = iprot.readMessageBegin();
      ProcessFunction fn = processMap_.get(msg.name);
      if (fn == null) {
        // Consumes the unread argument struct so that the next message on the stream starts at the
        // right position.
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
     * Decodes the args, ends the input message, then calls the Iface; nothing is written to oprot,
     * which matches a client that never waits for a reply. An exception from the Iface propagates
     * out of Processor.process.
     */
    private class objectUpdated implements ProcessFunction {
      public void process(int seqid, TProtocol iprot, TProtocol oprot) throws TException
      {
        objectUpdated_args args = new objectUpdated_args();
        args.read(iprot);
        iprot.readMessageEnd();
        iface_.objectUpdated(args.objects);
        return;
      }

    }

  }

  public static class objectUpdated_args implements TBase, java.io.Serializable
  {
    /**
     * Field 1 on the wire; when null, write omits it and the receiving Iface is handed null.
     */
    private Map<Integer,SKMObjectDiff> objects;

    /**
     * Raised by read when field 1 arrives; write and equals go by the null check instead of this
     * flag.
     */
    public final Isset __isset = new Isset();
    public static final class Isset implements java.io.Serializable {
      public boolean objects = false;
    }

    @Override
    public boolean equals(Object that) {
      if (that == null) {
        return false;
      }
      if (that instanceof objectUpdated_args) {
        return this.equals((objectUpdated_args)that);
      }
      return false;
    }

    /**
     * Two args are equal when both maps are null, or both are non-null and Map.equals holds; one
     * null and one non-null are unequal.
     */
    public boolean equals(objectUpdated_args that) {
      if (that == null) {
        return false;
      }
      boolean this_present_objects = true && (this.objects != null);
      boolean that_present_objects = true && (that.objects != null);
      if (this_present_objects || that_present_objects) {
        if (!(this_present_objects && that_present_objects))
          return false;
        if (!(this.objects.equals(that.objects)))
          return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      return 0;
    }

    /**
     * Reads fields until STOP, dispatching on id so field order does not matter. Field 1 with MAP
     * type replaces objects with a new HashMap; any other id, or id 1 with another wire type, is
     * skipped so that decoding continues. For a map of size 2 the loop reads an i32 key and then
     * an SKMObjectDiff struct, twice.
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
            if (field.type == TType.MAP) {
              {
                TMap map = iprot.readMapBegin();
                // A negative count from the wire ends the read with a TException before any map is
                // allocated.
                if (map.size < 0) {
                  throw new TException("Negative map size: " + map.size);
                }
                this.objects = new HashMap<Integer,SKMObjectDiff>();
                for (int i = 0; i < map.size; ++i)
                {
                  int key;
                  SKMObjectDiff val;
                  key = iprot.readI32();
                  val = new SKMObjectDiff();
                  val.read(iprot);
                  // A repeated key overwrites the earlier entry, so the map can end with fewer
                  // entries than map.size.
                  this.objects.put(key, val);
                }
                iprot.readMapEnd();
              }
              this.__isset.objects = true;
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
      TStruct struct = new TStruct("objectUpdated_args");
      oprot.writeStructBegin(struct);
      TField field = new TField();
      // A null map is left out entirely, so a reader sees no field 1 and its objects stays as it
      // was.
      if (this.objects != null) {
        field.name = "objects";
        field.type = TType.MAP;
        field.id = 1;
        oprot.writeFieldBegin(field);
        {
          // The header declares key and value types and the entry count that the loop below must
          // match; each value is written through its own write, so every value in the map must be
          // non-null.
          oprot.writeMapBegin(new TMap(TType.I32, TType.STRUCT, this.objects.size()));
          for (int key : this.objects.keySet())
          {
            oprot.writeI32(key);
            this.objects.get(key).write(oprot);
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
      StringBuilder sb = new StringBuilder("objectUpdated_args(");
      sb.append("objects:");
      sb.append(this.objects);
      sb.append(")");
      return sb.toString();
    }

  }

}
