/*
 * Drives archive-on-demand requests end to end. setUp seeds objects 3000–3199 and 3500–3599,
 * starts an in-VM ActiveMQ broker with recording listeners for nodes 3100 and 3101, and wires
 * AODServiceImpl into the REST resource. Each test calls the REST methods as user 3500 and then
 * checks three things: the row in av_archive_requests, the JSON notification on the topic, and the
 * Thrift calls the nodes recorded. The tests share the static broker, topic consumer and calls
 * list. Each test submits on its own objid, so their rows and node calls do not collide.
 */
package com.alvotro.skm.aod.ws;

import static org.junit.Assert.*;

import com.alvotro.skm.aod.iface.AODRequestManager;
import com.alvotro.skm.aod.iface.AODRequestProcessor;
import com.alvotro.skm.aod.iface.StatusData;
import com.alvotro.skm.aod.impl.AODServiceImpl;
import com.alvotro.skm.fw.thrift.jms.DestinationType;
import com.alvotro.skm.fw.thrift.jms.JMSTransportFactory;
import com.alvotro.skm.fw.thrift.jms.RequestTimeoutException;
import com.alvotro.skm.security.service.SecurityContext;
import com.alvotro.skm.security.service.SecurityServiceImpl;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.transport.TTransport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** Archive-on-demand requests (submit, pause, resume, cancel, priority, query, node status reports) through the REST resource, AODServiceImpl, the DB and JMS with a test-local node. */
public class AODServiceTest {
	/**
	 * Node listeners append to this list on JMS threads while the test thread removes entries, so
	 * it must be synchronized.
	 */
	static final List<String> calls = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Time in seconds; submit() asks for the window from now - 600 to now - 60.
	 */
	static final int now = (int) (System.currentTimeMillis() / 1000);
	static ActiveMQConnectionFactory cf;
	static Connection conn;
	/**
	 * Created before aod.start(), so every notification is kept here; n10n skips messages that do
	 * not match.
	 */
	static MessageConsumer topic;
	static java.sql.Connection db;
	static AODServiceImpl aod;
	static AODServiceRestImpl rest = new AODServiceRestImpl();

	@BeforeClass
	public static void setUp() throws Exception {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setURL(System.getProperty("skm.db.url", "jdbc:postgresql://localhost:5432/skm?escapeSyntaxCallMode=callIfNoReturn"));
		ds.setUser(System.getProperty("skm.db.user", "skm"));
		ds.setPassword(System.getProperty("skm.db.password", "skm"));
		db = ds.getConnection();
		// Deletes first so that every run starts from the same rows. 3003 has subtype 'R' and 3002
		// has no AVATARID attribute, which gives the two submitErrors cases. 3008 sits on node
		// 3101 and the other devices on 3100. AVATARID equals the objid, so the avatar for 3004 is
		// 3004. User 3500 reaches set 3502 through role 3501 with link 'A', and every device is
		// linked into 3502.
		db.createStatement().execute("DELETE FROM av_archive_requests WHERE objid BETWEEN 3000 AND 3199;"
				+ "DELETE FROM _objs WHERE obj BETWEEN 3000 AND 3199 OR obj BETWEEN 3500 AND 3599;"
				+ "DELETE FROM _obj_attr WHERE obj BETWEEN 3000 AND 3199;"
				+ "DELETE FROM _links WHERE obj_res BETWEEN 3000 AND 3199 OR obj_res BETWEEN 3500 AND 3599;"
				+ "INSERT INTO _objs (obj, node_id, otype, subtype) VALUES (3001,3100,'D','C'),(3002,3100,'D','C'),"
				+ "(3003,3100,'D','R'),(3004,3100,'D','C'),(3005,3100,'D','C'),(3006,3100,'D','C'),(3007,3100,'D','C'),"
				+ "(3008,3101,'D','C'),(3501,0,'R','R'),(3502,0,'S','S');"
				+ "INSERT INTO _obj_attr SELECT obj, 'AVATARID', obj::varchar FROM _objs WHERE otype='D' AND subtype='C'"
				+ " AND obj BETWEEN 3001 AND 3008 AND obj <> 3002;"
				+ "INSERT INTO _links VALUES (3500,3501,NULL),(3501,3502,'A');"
				+ "INSERT INTO _links SELECT obj, 3502, NULL FROM _objs WHERE obj BETWEEN 3001 AND 3008");
		// Non-persistent in-VM broker: it lives inside this JVM and keeps nothing between runs.
		cf = new ActiveMQConnectionFactory("vm://aod?broker.persistent=false&broker.useJmx=false");
		conn = cf.createConnection();
		conn.start();
		node(3100);
		node(3101);
		Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		topic = s.createConsumer(s.createTopic("stratus.user.aod.notification"));
		SecurityServiceImpl security = new SecurityServiceImpl();
		security.setDataSource(ds);
		aod = new AODServiceImpl();
		aod.setDataSource(ds);
		aod.setConnectionFactory(cf);
		// The producer and the consumer side of the service both use the same in-VM broker.
		aod.setConsumerConnectionFactory(cf);
		aod.setSecurityService(security);
		aod.start();
		rest.setAodService(aod);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		aod.stop();
		conn.close();
		db.createStatement().execute("DELETE FROM av_archive_requests WHERE objid BETWEEN 3000 AND 3199");
		db.close();
	}

	@Before
	public void login() {
		// Runs before every test because submitErrors switches the context to user 3510.
		SecurityContext.set(new SecurityContext(3500)); // as the REST filter does for a valid session
	}

	/** A recording node answering processRequest/cancelRequests on stratus.node.<nodeid>.aod. */
	static void node(final int nodeid) throws Exception {
		Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		final AODRequestProcessor.Iface node = new AODRequestProcessor.Iface() {
			public void processRequest(com.alvotro.skm.aod.iface.Request r) {
				calls.add(nodeid + " process " + r.getRequestid());
			}
			public void cancelRequests(int avatarid) {
				calls.add(nodeid + " cancel " + avatarid);
			}
		};
		// Decodes each JMS message as a Thrift call, runs it on the recording node and sends the
		// reply. A TException is recorded in calls, so the expected call never appears and call()
		// fails.
		s.createConsumer(s.createQueue("stratus.node." + nodeid + ".aod")).setMessageListener(m -> {
			try {
				new AODRequestProcessor.Processor(node).process(new TBinaryProtocol(JMSTransportFactory.getInTransport(m)),
						new TBinaryProtocol(JMSTransportFactory.getReplyTransport(cf, m)));
			} catch (TException e) {
				calls.add(e.toString());
			}
		});
	}

	/**
	 * Polls up to 100 times at 100 ms intervals and removes the first matching entry, so a call
	 * sent twice must be awaited twice. If nothing matches, i ends at 101 (the last i++ < 100 test
	 * still increments it), so i <= 100 means the call was found.
	 */
	static void call(String c) throws Exception {
		int i = 0;
		while (!calls.remove(c) && i++ < 100)
			Thread.sleep(100);
		assertTrue("node got no " + c, i <= 100);
	}

	static JsonNode n10n(int rid, String field, String value) throws Exception {
		// Each receive waits up to 5 s, and messages for other requests or values are discarded.
		// The loop ends only on a match or after 5 s with no message.
		for (Message m; (m = topic.receive(5000)) != null;) {
			JsonNode r = new ObjectMapper().readTree(((TextMessage) m).getText()).get("request");
			if (r.get("requestid").asInt() == rid && r.get(field).asText().equals(value))
				return r;
		}
		throw new AssertionError("no notification " + rid + " " + field + "=" + value);
	}

	static String db(String cols, int rid) throws Exception {
		// concat_ws joins the columns with spaces and drops NULLs. The method returns null when no
		// row has that requestid.
		ResultSet rs = db.createStatement().executeQuery(
				"SELECT concat_ws(' ', " + cols + ") FROM av_archive_requests WHERE requestid=" + rid);
		return rs.next() ? rs.getString(1) : null;
	}

	static int submit(int objid) {
		Response r = rest.submitRequest(objid, now - 600, now - 60, false, 0);
		assertEquals("", r.getError());
		// Returns the id of the first request in the response; a non-empty error fails the test
		// first.
		return r.getRequests().get(0).getRequestid();
	}

	static String note(Integer rid) throws Exception {
		// Writes 'db' into the row's message, then reads the request back by id. A note of "db"
		// shows the request was read from the database; null shows a cached copy that did not see
		// the update.
		db.createStatement().execute("UPDATE av_archive_requests SET message='db' WHERE requestid=" + rid);
		return rest.getRequests(new Integer[] { rid }, null, null, null, null, null, null, null, null).getRequests().get(0).getNote();
	}

	@Test
	public void submitRequest() throws Exception {
		int rid = submit(3001);
		// Columns in order: status, avatar, node, user, object.
		assertEquals("QUEUED 3001 3100 3500 3001", db("status, avatarid, nodeid, userid, objid", rid));
		assertEquals(3001, n10n(rid, "status", "QUEUED").get("objid").asInt());
		call("3100 process " + rid);
	}

	@Test
	public void submitErrors() {
		assertEquals("Object 3003 is not a camera device", rest.submitRequest(3003, 1, 2, false, 0).getError());
		assertEquals("Object 3002 is not an AVATAR camera device", rest.submitRequest(3002, 1, 2, false, 0).getError());
		assertEquals("Parameter 'end' is missing", rest.submitRequest(3001, 1, null, false, 0).getError());
		SecurityContext.set(new SecurityContext(3510));
		assertEquals("Operation is not allowed", rest.submitRequest(3001, 1, 2, false, 0).getError());
	}

	@Test
	public void pauseResumeCancel() throws Exception {
		// Pausing makes node 3100 get cancelRequests for avatar 3004. Resuming sends
		// processRequest again. A canceled request gets a completed time and cannot be resumed.
		int rid = submit(3004);
		call("3100 process " + rid);
		assertEquals("", rest.pauseRequest(rid).getError());
		assertEquals("PAUSED", db("status", rid));
		n10n(rid, "status", "PAUSED");
		call("3100 cancel 3004");
		assertEquals("", rest.resumeRequest(rid).getError());
		assertEquals("QUEUED", db("status", rid));
		n10n(rid, "status", "QUEUED");
		call("3100 process " + rid);
		assertEquals("", rest.cancelRequest(rid).getError());
		assertEquals("CANCELED t", db("status, completed_time IS NOT NULL", rid));
		n10n(rid, "status", "CANCELED");
		assertEquals("Unable to resume Archive-on-Demand request", rest.resumeRequest(rid).getError());
	}

	@Test
	public void setPriority() throws Exception {
		int rid = submit(3005);
		call("3100 process " + rid);
		assertEquals("", rest.setRequestPriority(rid, 5).getError());
		assertEquals("QUEUED 5", db("status, priority", rid));
		n10n(rid, "priority", "5");
		call("3100 process " + rid); // the avatar re-checked and sent it again
	}

	@Test
	public void getRequests() throws Exception {
		int rid = submit(3006);
		assertNull(note(rid)); // by ids: the cached request
		// Found by objid, status list and time window, and served from the database, as the "db"
		// note shows.
		Response r = rest.getRequests(null, null, null, 3006, null, new String[] { "queued", "paused" }, now - 60, now + 60, null);
		assertEquals("get 1 db", r.getAction() + " " + r.getRequests().size() + " " + r.getRequests().get(0).getNote());
		assertEquals(0, rest.getRequests(null, null, null, 3006, null, null, null, now - 60, null).getRequests().size());
		assertEquals("Unexpected value of 'status' parameter: bogus",
				rest.getRequests(null, null, null, 3006, null, new String[] { "bogus" }, null, null, null).getError());
	}

	@Test
	public void nodeSide() throws Exception {
		// r8 goes to node 3101 because 3008 is the only seeded device on that node.
		int r7 = submit(3007), r8 = submit(3008);
		call("3100 process " + r7);
		call("3101 process " + r8);
		// Plays the node side: a request-response Thrift client on the master's queue.
		TTransport t = JMSTransportFactory.getReqRespTransport(cf, DestinationType.QUEUE, "stratus.master.aod");
		t.open();
		AODRequestManager.Client master = new AODRequestManager.Client(new TBinaryProtocol(t));
		// Node 3101 has exactly one request, r8.
		List<com.alvotro.skm.aod.iface.Request> l = master.getNodeRequests(3101);
		assertEquals(r8 + " 1", l.get(0).getRequestid() + " " + l.size());
		// The expected row after status code 2 with message "copying" is PROCESSING, size 1000,
		// downloaded 100, and no completed time.
		master.setRequestStatus(new StatusData(r7, 2, "copying", 0, 100));
		assertEquals("PROCESSING copying 1000 100 f", db("status, message, size, downloaded, completed_time IS NOT NULL", r7));
		master.setRequestStatus(new StatusData(r7, 3, "done", 5000, 4000));
		// After status code 3 the row is COMPLETED, downloaded is set equal to size (5000), and
		// the completed time is filled in.
		assertEquals("COMPLETED 5000 5000 t", db("status, size, downloaded, completed_time IS NOT NULL", r7));
		n10n(r7, "status", "COMPLETED");
		try {
			master.setRequestStatus(new StatusData(r7, 9, "bogus", 0, 0)); // not a status: refused, no reply
			fail("unknown status accepted");
		} catch (RequestTimeoutException e) {
		}
		t.close();
		assertEquals("db", note(r7)); // dropped from the cache: read from the DB
	}
}
