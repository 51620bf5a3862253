/*
 * Exercises the object management bundle through each of its entry points: MBus Thrift calls, the
 * SOAP endpoint as the session user, the OSGi service registry, and notifications over both MBus
 * and JMS. deviceCommands plays the devices on MBus, recording the Thrift calls the server sends
 * them and replying only as the relay controller. connectorPool checks the server's own MBus pool.
 * Most checks poll through await, since the effects arrive asynchronously.
 */
package com.alvotro.skm.server;

import static com.alvotro.skm.server.Env.*;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;

import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;
import com.alvotro.skm.fw.iface.Action;
import com.alvotro.skm.fw.mbus.resource.ThriftConnector;
import com.alvotro.skm.fw.servicing.NotificationListener;
import com.alvotro.skm.om.iface.ACSGService;
import com.alvotro.skm.om.iface.Filter;
import com.alvotro.skm.om.iface.ObjectManagementService;
import com.alvotro.skm.om.iface.ObjectNotification;
import com.alvotro.skm.om.iface.ObjectRef;
import com.alvotro.skm.om.iface.OutputOptions;
import com.alvotro.skm.om.iface.SKMExternalObject;
import com.alvotro.skm.fw.servicing.TByteArrayInputTransport;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.transport.TTransport;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/** The OM bundle over MBus, SOAP, JMS and the OSGi registry, its commands to devices, and the MBus connector pool. */
public class ObjectManagementTest {

	@BeforeClass
	public static void up() throws Exception {
		start();
	}

	/**
	 * Calls actual every 100 ms, up to 300 times (about thirty seconds), and asserts on the last
	 * value it got.
	 */
	static void await(String expected, Callable<String> actual) throws Exception {
		String value = null;
		for (int i = 0; i < 300 && !expected.equals(value = actual.call()); i++)
			Thread.sleep(100);
		assertEquals(expected, value);
	}

	static String objids(String filter) throws Exception {
		// Sends an ObjectsRequest with the given filter and collects every objid element in the
		// response.
		Matcher m = Pattern.compile("<objid>(\\d+)</objid>").matcher(soap(SID, "", "<ObjectsRequest><filter>" + filter + "</filter></ObjectsRequest>"));
		// The sorted set drops duplicates and orders the ids as strings, so ids 4013 and 4010 come
		// back as "4010 4013".
		TreeSet<String> ids = new TreeSet<String>();
		while (m.find())
			ids.add(m.group(1));
		return String.join(" ", ids);
	}

	static Filter filter(int objid) {
		Filter f = new Filter();
		f.addToObjectListFilter(new ObjectRef(objid));
		return f;
	}

	@Test
	public void mbusService() throws Exception {
		ObjectManagementService.Client om = om();
		// The same status value is expected over MBus here, over OSGi in osgiService and through
		// the pool in connectorPool.
		assertEquals(2, om.getServiceStatus());
		om.updateProperties(singletonMap(4012, singletonMap("LABEL", "mbus")));
		OutputOptions options = new OutputOptions();
		options.addToProperties("LABEL");
		await("mbus", () -> om.getObjects(filter(4012), options).get(0).getProperties().get("LABEL"));
		// Only checks that reporting a completed method on door 4014 does not throw.
		om.methodCompleted(4014, 1, true, "", "done");
	}

	@Test
	public void soapService() throws Exception {
		assertEquals("4012", objids("<objectFilter><objid>4012</objid></objectFilter>"));
		assertEquals("4010 4013", objids("<objectListFilter><objectRef><objid>4010</objid></objectRef><objectRef><objid>4013</objid></objectRef></objectListFilter>"));
		// With includeHost true, the host filter returns gateway 4013 along with its child door
		// 4014.
		assertEquals("4013 4014", objids("<objectHostFilter><includeHost>true</includeHost><objectRef><objid>4013</objid></objectRef></objectHostFilter>"));
		assertEquals("4014", objids("<objectTypeFilter><type>X</type><subtype>D</subtype></objectTypeFilter>"));
		// One request creates a camera, updates 4037, updates 4999 (which the fixture deletes and
		// never recreates) and deletes 4038. The receipts come back in that order.
		String r = soap(SID, "", "<ModifyObjectsRequest><createObjectTask><key>1</key><properties><property><name>TYPE</name><value>D</value></property>"
				+ "<property><name>SUBTYPE</name><value>C</value></property><property><name>NAME</name><value>T011cam</value></property>"
				+ "<property><name>NODE_ID</name><value>4010</value></property></properties></createObjectTask>"
				+ "<updateObjectTask><objid>4037</objid><properties><property><name>LOCATION</name><value>hall</value></property></properties></updateObjectTask>"
				+ "<updateObjectTask><objid>4999</objid></updateObjectTask><deleteObjectTask><objid>4038</objid></deleteObjectTask></ModifyObjectsRequest>");
		String created = query("SELECT obj FROM _objs WHERE name = 'T011cam' AND node_id = 4010");
		assertTrue(r, r.contains("<createObjectReceipt><objid>" + created + "</objid><status>OK</status><key>1</key></createObjectReceipt>"
				+ "<updateObjectReceipt><objid>4037</objid><status>OK</status></updateObjectReceipt><updateObjectReceipt><objid>4999</objid><status>FAILED</status>"));
		assertTrue(r, r.endsWith("<deleteObjectReceipt><objid>4038</objid><status>OK</status></deleteObjectReceipt></ModifyObjectsResponse></soap:Body></soap:Envelope>"));
		// The deleted object keeps its row with deleted set to 1.
		assertEquals("hall 1", query("SELECT (SELECT location FROM _objs WHERE obj = 4037) || ' ' || (SELECT deleted FROM _objs WHERE obj = 4038)"));
		assertTrue(soap(SID, "", "<ServiceManagementRequest><method>startup</method></ServiceManagementRequest>").contains("Unsupported service method"));
	}

	@Test
	public void osgiService() throws Exception {
		BundleContext context = server.framework.getBundleContext();
		Object service = context.getService(context.getServiceReference("com.alvotro.skm.om.api.ObjectManagerService"));
		assertEquals(2, service.getClass().getMethod("getServiceStatus").invoke(service));
	}

	@Test
	public void notifications() throws Exception {
		List<String> mbus = Collections.synchronizedList(new LinkedList<String>());
		NotificationListener listener = new NotificationListener("localhost", 10000);
		// Records each MBus notification batch as a string so its contents can be searched for the
		// new value.
		listener.processNotifications("skm.om.notifications", new ObjectNotification.Processor(objects -> mbus.add(objects.toString())));
		Connection c = cf.createConnection();
		c.start();
		MessageConsumer jms = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new org.apache.activemq.command.ActiveMQTopic("skm.om.notifications"));
		ObjectManagementService.Client om = om();
		OutputOptions options = new OutputOptions();
		options.setIncludeNotificationsInfo(true);
		assertEquals(1, om.getObjects(filter(4010), options).get(0).getNotificationTopicId());
		// A unique value keeps notifications left over from earlier runs or tests from matching.
		String value = "n" + System.nanoTime();
		om.updateProperties(singletonMap(4010, singletonMap("LABEL", value)));
		String json = "{\"ObjectNotification\":{\"4010\":{\"property\":{\"LABEL\":\"" + value + "\"}}}}";
		// Each poll receives the next message, so older messages on the topic are consumed until
		// the expected JSON appears.
		await(json, () -> ((TextMessage) jms.receive(5000)).getText());
		await("true", () -> "" + mbus.toString().contains(value));
		listener.close();
		c.close();
	}

	@Test
	public void healthTimeout() throws Exception {
		om().updateProperties(singletonMap(4039, singletonMap("health", "2")));
		// Waits for the category 29 audit row of camera 4039 whose parameters end with
		// Unknown"]]], taking the smallest if there are several.
		await("[[\"Unknown\"],[[\"@AC\",\"health\",\"OK\",\"Unknown\"]]]", () -> query("SELECT min(parameters) FROM audit WHERE objid = 4039 AND category = 29 AND parameters LIKE '%Unknown\"]]]'"));
	}

	/** serves a request to a device as its Thrift server does, adding each call to got as "<device> <method> <args>"; the relay controller answers */
	static void answer(Messenger bus, Messenger.Message request, Set<String> got) throws Exception {
		boolean relay = request.getDevID().contains("relay");
		// The proxy implements the relay or the ACSG Thrift interface, records every call and
		// returns null.
		Object device = Proxy.newProxyInstance(Env.class.getClassLoader(), new Class<?>[] { relay ? SKMExternalObject.Iface.class : ACSGService.Iface.class },
				(proxy, method, args) -> {
					got.add((relay ? "relay " : "acsg ") + method.getName() + " " + Arrays.toString(args));
					return null;
				});
		TByteArrayInputTransport in = new TByteArrayInputTransport();
		in.setBytes(request.getAttachment(0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		(relay ? new SKMExternalObject.Processor((SKMExternalObject.Iface) device) : new ACSGService.Processor((ACSGService.Iface) device))
				.process(new TBinaryProtocol(in), new TBinaryProtocol(new TTransport() {
			public boolean isOpen() { return true; }
			public void open() {}
			public void close() {}
			public int read(byte[] buf, int off, int len) { return 0; }
			public void write(byte[] buf, int off, int len) { out.write(buf, off, len); }
		}));
		if (!relay)
			return;
		// The reply reuses the request's message ID and takes its target from the request body
		// after the first nine characters, with spaces replaced by underscores.
		Messenger.Message reply = bus.new Message(16384, 16384, 16384, request.messageID, request.body.substring(9).replace(' ', '_'), "");
		reply.addAttachment("", out.toByteArray());
		bus.send(reply);
	}

	@Test
	public void deviceCommands() throws Exception {
		// Subscribes as the relay service of node 4010 and the ACSG service of gateway 4013. The
		// thread below answers until ten seconds pass without a message.
		Messenger devices = new Messenger("localhost", 10000, null);
		for (String service : new String[] { "skm.relay.4010", "skm.acsg.4013" })
			assertTrue(devices.subscribe(devices.new Message(16384, 16384, 16384, MBusServiceHelper.getServiceDeviceIPId(service))));
		Set<String> got = new ConcurrentSkipListSet<String>();
		new Thread(() -> {
			try {
				for (Messenger.Message m; (m = devices.recv(10000)) != null;)
					answer(devices, m, got);
			} catch (Exception e) {
				got.add(e.toString());
			}
		}).start();
		// Gives door 4014 an UNLOCK method first, so the invocation below can target it.
		assertTrue(soap(SID, "", "<ModifyObjectsRequest><updateObjectTask><objid>4014</objid><methods><method><name>UNLOCK</name><parameter><name>MODE</name>"
				+ "<type>string</type><isrequired>false</isrequired></parameter></method></methods></updateObjectTask></ModifyObjectsRequest>").contains("<status>OK</status>"));
		for (String invoke : new String[] { "4012</objid><invocationid>7</invocationid><method><name>OPEN", "4014</objid><method><name>UNLOCK" })
			assertTrue(soap(SID, "", "<InvokeMethodRequest><objid>" + invoke + "</name></method></InvokeMethodRequest>").contains("<InvokeMethodResponse"));
		// The door's UNLOCK reaches the ACSG of its gateway and the relay's OPEN sends its command
		// "open". Because got is sorted, the acsg entry always comes before the relay entry.
		await("true", () -> "" + (got.size() == 2 && got.toString().matches("\\[acsg invokeMethod .*UNLOCK.*, relay invokeMethod .*open.*\\]")));
		for (String[] sync : new String[][] { { "4014", "N" }, { "4014", "Y" }, { "4013", "N" }, { "4013", "Y" } }) {
			assertTrue(soap(SID, "", "<ModifyObjectsRequest><updateObjectTask><objid>" + sync[0] + "</objid><properties><property><name>ENABLED</name><value>"
					+ sync[1] + "</value></property></properties></updateObjectTask></ModifyObjectsRequest>").contains("<status>OK</status>"));
			// Each ENABLED change on the door or the gateway must produce an ACSG syncObject call
			// mapping the objid to true for "Y" and false for "N".
			await("true", () -> "" + got.contains("acsg syncObject [{" + sync[0] + "=" + sync[1].equals("Y") + "}]"));
		}
		Action action = new Action();
		action.name = "OPEN";
		action.parameters = singletonMap("OBJID", "4012");
		om().submitAction(action);
		// An action submitted over MBus carries no session, so its audit row has a null userid.
		assertEquals("[[\"OPEN\"]]", query("SELECT parameters FROM audit WHERE objid = 4012 AND category = 15 AND userid IS NULL"));
		devices.close();
		// Both invocations also went through the MethodQueue service that Env registered.
		assertTrue(queued.toString(), queued.contains("4012 OPEN") && queued.contains("4014 UNLOCK"));
	}

	@Test
	public void connectorPool() throws Exception {
		// Borrows a connector from the server's own pool and returns it with close.
		ThriftConnector connector = server.thriftConnectorPool.getConnector();
		assertEquals(2, new ObjectManagementService.Client(connector.getOutInProtocol("skm.om", 5000)).getServiceStatus());
		connector.close();
	}
}
