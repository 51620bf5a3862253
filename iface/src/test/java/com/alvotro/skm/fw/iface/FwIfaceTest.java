/*
 * JUnit round-trip tests that run the ELog, ELogNotification, AODRequestManager,
 * AODRequestProcessor and StorageStat clients against their Processors in memory, through the Pair
 * transport and TBinaryProtocol. Handlers store what they receive in the shared got field, so each
 * test can compare the value the client sent with what the server side decoded, and can check that
 * declared exceptions cross the wire with their fields intact. The class itself is the Iface
 * implementation for both AOD services.
 */
package com.alvotro.skm.fw.iface;

import static org.junit.Assert.*;

import com.alvotro.skm.aod.iface.AODException;
import com.alvotro.skm.aod.iface.AODRequestManager;
import com.alvotro.skm.aod.iface.AODRequestProcessor;
import com.alvotro.skm.aod.iface.Request;
import com.alvotro.skm.aod.iface.StatusData;
import com.alvotro.skm.elog.iface.ELog;
import com.alvotro.skm.elog.iface.ELogNotification;
import com.alvotro.skm.elog.iface.Event;
import com.alvotro.skm.elog.iface.EventTS;
import com.alvotro.skm.storagestat.iface.StorageStat;
import com.facebook.thrift.TException;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.*;

import org.junit.Test;

public class FwIfaceTest implements AODRequestManager.Iface, AODRequestProcessor.Iface {

    /** In-memory pair: a flush hands the written call to the processor's side and keeps what it writes back. */
    static class Pair extends TTransport {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]);
        TProcessor processor;
        Pair(TProcessor processor) { this.processor = processor; }
        public boolean isOpen() { return true; }
        public void open() {}
        public void close() {}
        public int read(byte[] buf, int off, int len) { return in.read(buf, off, len); }
        public void write(byte[] buf, int off, int len) { out.write(buf, off, len); }
        /**
         * Runs the processor synchronously. The bytes written so far move into a fresh server-side
         * Pair, one process call handles them, and the server's output becomes in for the client's
         * next read. The server Pair has no processor, so the Processor's own flush while replying
         * only leaves bytes in its out.
         */
        public void flush() throws TTransportException {
            if (processor == null) return;
            Pair server = new Pair(null);
            server.in = new ByteArrayInputStream(out.toByteArray());
            // Resetting out keeps this request from being replayed on the next flush.
            out.reset();
            try {
                processor.process(new TBinaryProtocol(server), new TBinaryProtocol(server));
            } catch (TException e) {
                // Wrapped so the processor's failure fits the TTransportException that flush
                // declares.
                throw new TTransportException(e.getMessage(), e);
            }
            in = new ByteArrayInputStream(server.out.toByteArray());
        }
    }

    /**
     * The last value handed to any handler; the tests read it right after a call, which works
     * because flush runs the handler before the call returns.
     */
    Object got;

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a repeated key keeps its last value.
     */
    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void elogSubmitActionAndNotification() throws Exception {
        ELog.Client elog = new ELog.Client(new TBinaryProtocol(new Pair(new ELog.Processor(a -> {
            got = a;
            if (!"create".equals(a.name)) throw new FwException("Unknown action " + a.name, "EL-1");
            ActionResponse r = new ActionResponse();
            // Example: the action sent below has two nested actions, so id becomes "2" and objid
            // is copied as "101".
            r.parameters = map("id", "" + a.actions.size(), "objid", a.parameters.get("objid"));
            return r;
        }))));
        Action action = new Action();
        action.name = "create";
        action.parameters = map("objid", "101", "msg", "hello");
        NestedAction nested = new NestedAction();
        nested.domain = "om";
        nested.name = "ack";
        nested.parameters = map("note", "n");
        action.actions = Arrays.asList(nested, new NestedAction());
        assertEquals(map("id", "2", "objid", "101"), elog.submitAction(action).parameters);
        // The decoded action must equal the one sent, including the nested list whose second entry
        // is an empty NestedAction.
        assertEquals(action, got);
        action.name = "drop";
        try {
            elog.submitAction(action);
            fail();
        } catch (FwException e) {
            assertEquals("Unknown action drop", e.what);
            assertEquals("EL-1", e.code);
        }

        // Sets every Event field, including the nested EventTS, the ObjectInfo list, the tag set
        // and the action descriptions, so that each one is checked by the equality below.
        Event ev = new Event();
        ev.id = 5; ev.objId = 101; ev.sourceId = 4; ev.eventtype = 1; ev.priority = 2; ev.lifespan = 3;
        ev.msg = "m"; ev.state = 7; ev.tags = new HashSet<Integer>(Arrays.asList(1, 9));
        ev.utc = new EventTS();
        ev.utc.from = 10; ev.utc.to = 20; ev.utc.when = 15; ev.utc.updated = 16;
        ev.obj = new ObjectInfo();
        ev.obj.objid = 101; ev.obj.name = "cam"; ev.obj.TimeDST = "1"; ev.obj.TimeZone = -5.5;
        ev.witnesses = Arrays.asList(ev.obj, new ObjectInfo());
        ev.properties = map("USERID", "42");
        ActionDesc desc = new ActionDesc();
        desc.name = "ack";
        ParameterDesc param = new ParameterDesc();
        param.name = "note"; param.isRequired = true; param.type = "string";
        desc.parameters = Arrays.asList(param);
        ev.actions = Arrays.asList(desc);
        Pair pair = new Pair(new ELogNotification.Processor(e -> got = e));
        new ELogNotification.Client(new TBinaryProtocol(pair)).eventNotification(ev);
        assertEquals(ev, got);
        // Checks that the client left no reply bytes unread.
        assertEquals(0, pair.in.available());
    }

    public List<Request> getNodeRequests(int nodeid) throws AODException {
        // Only node 3 is known; any other id lets the test check that AODException crosses the
        // wire.
        if (nodeid != 3) throw new AODException("Unknown node " + nodeid);
        return Arrays.asList(new Request(1, 2, 101, 100, 200, 0, 1), new Request(2, 2, 102, 300, 400, 1, 5));
    }

    public void setRequestStatus(StatusData statusData) { got = statusData; }

    public void processRequest(Request request) throws AODException {
        // A request with status 0 is rejected.
        if (request.getStatus() == 0) throw new AODException("Invalid status");
        got = request;
    }

    public void cancelRequests(int avatarid) { got = avatarid; }

    @Test
    public void aodAndStorageStat() throws Exception {
        AODRequestManager.Client manager = new AODRequestManager.Client(new TBinaryProtocol(new Pair(new AODRequestManager.Processor(this))));
        // Compares the list built by a local call with the list decoded from the wire.
        assertEquals(getNodeRequests(3), manager.getNodeRequests(3));
        try {
            manager.getNodeRequests(4);
            fail();
        } catch (AODException e) {
            assertEquals("Unknown node 4", e.getMessage());
        }
        StatusData status = new StatusData(1, 2, "downloading", 1000, 10);
        manager.setRequestStatus(status);
        assertEquals(status, got);

        AODRequestProcessor.Client processor = new AODRequestProcessor.Client(new TBinaryProtocol(new Pair(new AODRequestProcessor.Processor(this))));
        Request request = new Request(1, 2, 101, 100, 200, 0, 1);
        processor.processRequest(request);
        assertEquals(request, got);
        try {
            // Differs from the accepted request only in its last argument and is expected to fail
            // with "Invalid status".
            processor.processRequest(new Request(1, 2, 101, 100, 200, 0, 0));
            fail();
        } catch (AODException e) {
            assertEquals("Invalid status", e.getMessage());
        }
        processor.cancelRequests(2);
        assertEquals(2, got);

        StorageStat.Client stat = new StorageStat.Client(new TBinaryProtocol(new Pair(new StorageStat.Processor(
            (objid, start, end) -> (end - start) / 60 - objid))));
        // Worked value: (1200 - 600) / 60 - 2 = 10 - 2 = 8.
        assertEquals(8, stat.getMissedChunks(2, 600, 1200));
    }
}
