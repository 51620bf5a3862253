/*
 * JUnit round-trip test that wires the ObjectManagementService, ObjectNotification and ACSGService
 * clients to their Processors through the in-memory Loop transport. The server side is a dynamic
 * proxy from server: it stores each call's arguments in calls under the method name and answers
 * from a map of canned return values or exceptions. The test can then compare the arguments sent
 * with those decoded, check returned structs and their presence flags, and check the fields of a
 * thrown FwException. A single Loop is shared, and client points it at the processor of the
 * service under test.
 */
package com.alvotro.skm.om.iface;

import static org.junit.Assert.*;

import com.facebook.thrift.TException;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;
import com.alvotro.skm.fw.iface.Action;
import com.alvotro.skm.fw.iface.FwException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.Test;

public class OmIfaceTest {

    /** Client side of an in-memory pair: each flush hands the written bytes to the processor and keeps its reply. */
    static class Loop extends TTransport {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]);
        TProcessor server;
        public boolean isOpen() { return true; }
        public void open() { }
        public void close() { }
        public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
        public void write(byte[] b, int off, int len) { out.write(b, off, len); }
        /**
         * Same synchronous hand-off as in other in-memory transports: the written request goes to
         * a fresh peer, server.process handles it, and the peer's reply becomes in.
         */
        public void flush() throws TTransportException {
            if (server == null) return;
            Loop peer = new Loop();
            peer.in = new ByteArrayInputStream(out.toByteArray());
            out.reset();
            try {
                server.process(new TBinaryProtocol(peer), new TBinaryProtocol(peer));
            } catch (TException e) {
                throw new TTransportException(e.getMessage(), e);
            }
            in = new ByteArrayInputStream(peer.out.toByteArray());
        }
    }

    /**
     * Keeps only the latest arguments for each method name; a method with no arguments records
     * null, because Proxy passes a null array in that case.
     */
    Map<String, Object[]> calls = new HashMap<String, Object[]>();
    /**
     * Shared by every client; client reassigns its server, so a client created earlier sends to
     * the most recently assigned processor.
     */
    Loop loop = new Loop();

    /** Iface recording each call's arguments; answers by method name. */
    <T> T server(Class<T> iface, Map<String, Object> answers) {
        return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (p, m, a) -> {
            // A canned FwException is thrown, which lets the test check exception transport; any
            // other answer is returned, and a method with no entry returns null.
            calls.put(m.getName(), a);
            Object r = answers.get(m.getName());
            if (r instanceof FwException) throw (FwException) r;
            return r;
        }));
    }

    TProtocol client(TProcessor processor) {
        loop.server = processor;
        return new TBinaryProtocol(loop);
    }

    @Test
    public void callsArriveIntact() throws Exception {
        SKMObject obj = new SKMObject();
        obj.setObjId(5);
        obj.putToProperties("NAME", "cam");
        obj.setNotificationTopicId(77);
        MethodInfo mi = new MethodInfo();
        mi.setName("PTZ");
        mi.setDisplayname("Pan");
        ParameterInfo pi = new ParameterInfo();
        pi.setName("SPEED");
        pi.setType("int");
        pi.setIsrequired(true);
        mi.addToParameters(pi);
        obj.addToMethods(mi);
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getObjects", Arrays.asList(obj));
        answers.put("startup", new FwException("down", "E7"));
        answers.put("getServiceStatus", 3);
        ObjectManagementService.Client om = new ObjectManagementService.Client(
                client(new ObjectManagementService.Processor(server(ObjectManagementService.Iface.class, answers))));

        Filter filter = new Filter();
        filter.addToObjectListFilter(new ObjectRef(5));
        filter.addToObjectListFilter(new ObjectRef(6));
        OutputOptions options = new OutputOptions();
        options.setIncludeMethods(true);
        options.addToProperties("NAME");
        List<SKMObject> got = om.getObjects(filter, options);
        assertEquals(Arrays.asList(obj), got);
        // Optional-field presence survives the round trip: displayname was set, desc never was.
        assertTrue(got.get(0).getMethods().get(0).__isset.displayname);
        assertFalse(got.get(0).getMethods().get(0).__isset.desc);
        assertEquals(filter, calls.get("getObjects")[0]);
        assertEquals(options, calls.get("getObjects")[1]);
        assertEquals(3, om.getServiceStatus());
        try {
            om.startup(true);
            fail();
        } catch (FwException e) {
            assertEquals("down", e.what);
            assertEquals("E7", e.code);
        }
        assertEquals(true, calls.get("startup")[0]);
        Action action = new Action();
        action.name = "OPEN";
        action.parameters = Collections.singletonMap("OBJID", "5");
        om.submitAction(action);
        assertEquals(action, calls.get("submitAction")[0]);

        om.submitActionA(action);
        assertEquals(action, calls.get("submitActionA")[0]);
        om.methodCompleted(5, 9, false, "E1", "jam");
        // Primitive arguments arrive boxed, in declaration order.
        assertArrayEquals(new Object[] { 5, 9, false, "E1", "jam" }, calls.get("methodCompleted"));
        Map<Integer, Map<String, String>> data = Collections.singletonMap(5, Collections.singletonMap("HEALTH", "ok"));
        om.updateProperties(data);
        assertEquals(data, calls.get("updateProperties")[0]);
        // Every reply byte has been consumed, so no response was left unread.
        assertEquals(0, loop.in.available());

        SKMObjectDiff diff = new SKMObjectDiff();
        diff.putToProperties("STATE", "on");
        // Calling client here repoints the shared loop at the notification processor.
        new ObjectNotification.Client(client(new ObjectNotification.Processor(
                server(ObjectNotification.Iface.class, answers)))).objectUpdated(Collections.singletonMap(5, diff));
        SKMObjectDiff gotDiff = ((Map<Integer, SKMObjectDiff>) calls.get("objectUpdated")[0]).get(5);
        assertEquals(diff, gotDiff);
        // diff.methods was null and therefore never written, so its flag stays false after
        // decoding.
        assertFalse(gotDiff.__isset.methods);

        ACSGService.Client acsg = new ACSGService.Client(client(new ACSGService.Processor(server(ACSGService.Iface.class, answers))));
        acsg.syncObject(Collections.singletonMap(5, true));
        assertEquals(Collections.singletonMap(5, true), calls.get("syncObject")[0]);
        Method method = new Method("UNLOCK", Collections.singletonMap("DOOR", "2"));
        acsg.invokeMethod(5, method, 11);
        assertArrayEquals(new Object[] { 5, method, 11 }, calls.get("invokeMethod"));
        assertEquals(0, loop.in.available());
    }
}
