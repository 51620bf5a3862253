/*
 * Plays recording node 4010: it listens on that node's "aod" and "storagestat" JMS queues, answers
 * through the Thrift processors, and records each call it receives in calls. Tests submit requests
 * over HTTP as the session user, wait in call for the node to see them, and check the database
 * rows, the notification topic or the master's JMS queue.
 */
package com.alvotro.skm.server;

import static com.alvotro.skm.server.Env.*;
import static org.junit.Assert.*;

import com.alvotro.skm.aod.iface.AODRequestManager;
import com.alvotro.skm.aod.iface.AODRequestProcessor;
import com.alvotro.skm.aod.iface.Request;
import com.alvotro.skm.aod.iface.StatusData;
import com.alvotro.skm.fw.thrift.jms.DestinationType;
import com.alvotro.skm.fw.thrift.jms.JMSTransportFactory;
import com.alvotro.skm.storagestat.iface.StorageStat;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.transport.TTransport;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Archive on demand and storage statistics over HTTP and JMS, with recording node 4010 answering on its queues. */
public class NodeRequestsTest {
	/**
	 * Filled by the JMS listener threads and drained by call. Listener exceptions land here too,
	 * so a failed assertion message shows them.
	 */
	static final List<String> calls = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Seconds since the epoch, so submit asks for the window from ten minutes to one minute ago.
	 */
	static final int now = (int) (System.currentTimeMillis() / 1000);
	static MessageConsumer topic;

	@BeforeClass
	public static void up() throws Exception {
		start();
		Connection c = cf.createConnection();
		c.start();
		serve(c, "aod", new AODRequestProcessor.Processor(new AODRequestProcessor.Iface() {
			public void processRequest(Request r) {
				calls.add("process " + r.getRequestid());
			}
			public void cancelRequests(int avatarid) {
				calls.add("cancel " + avatarid);
			}
		}));
		// The answer is objid + end - start, so objid 4036 with start 10 and end 20 yields 4046,
		// as missedChunks expects.
		serve(c, "storagestat", new StorageStat.Processor((objid, start, end) -> objid + end - start));
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Subscribed here, before any test submits, because a non-durable topic consumer only
		// receives messages published after it subscribes.
		topic = s.createConsumer(s.createTopic("stratus.user.aod.notification"));
	}

	@AfterClass
	public static void down() throws Exception {
		db.createStatement().execute("DELETE FROM av_archive_requests WHERE objid BETWEEN 4000 AND 4999");
	}

	static void serve(Connection c, String queue, TProcessor processor) throws Exception {
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Each reply goes to the destination taken from the incoming message, through a connection
		// from cf.
		s.createConsumer(s.createQueue("stratus.node.4010." + queue)).setMessageListener(m -> {
			try {
				processor.process(new TBinaryProtocol(JMSTransportFactory.getInTransport(m)),
						new TBinaryProtocol(JMSTransportFactory.getReplyTransport(cf, m)));
			} catch (Exception e) {
				calls.add(e.toString());
			}
		});
	}

	static void call(String c) throws Exception {
		// Removes one matching entry per expected call and polls every 100 ms for about ten
		// seconds. Two identical calls therefore need two separate arrivals.
		for (int i = 0; !calls.remove(c); i++) {
			assertTrue("node got no " + c + ": " + calls, i < 100);
			Thread.sleep(100);
		}
	}

	static int submit(int objid) throws Exception {
		String r = get("/aod/submit?objid=" + objid + "&start=" + (now - 600) + "&end=" + (now - 60) + "&isPrivate=false&streamNum=0");
		assertTrue(r, r.startsWith("200 {\"action\":\"submit\",\"error\":\"\",\"requests\":[{\"requestid\":"));
		// Pulls the number out of the first "requestid" field in the response.
		return Integer.parseInt(r.replaceAll(".*\"requestid\":(\\d+).*", "$1"));
	}

	static String row(String cols, int rid) throws Exception {
		return query("SELECT concat_ws(' ', " + cols + ") FROM av_archive_requests WHERE requestid = " + rid);
	}

	@Test
	public void submit() throws Exception {
		int rid = submit(4030);
		// The avatar 4030 comes from that camera's AVATARID, the node 4010 from its node_id, and
		// the user 4001 from the session file.
		assertEquals("QUEUED 4030 4010 4001", row("status, avatarid, nodeid, userid", rid));
	}

	@Test
	public void pauseResumeCancel() throws Exception {
		int rid = submit(4031);
		call("process " + rid);
		// Pausing makes the node receive a cancel for the camera's avatar id, 4031, which the next
		// line waits for.
		assertTrue(get("/aod/pause?requestid=" + rid).contains("\"error\":\"\""));
		call("cancel 4031");
		assertTrue(get("/aod/resume?requestid=" + rid).contains("\"error\":\"\""));
		assertEquals("QUEUED", row("status", rid));
		assertTrue(get("/aod/cancel?requestid=" + rid).contains("\"error\":\"\""));
		assertEquals("CANCELED", row("status", rid));
	}

	@Test
	public void setPriority() throws Exception {
		int rid = submit(4032);
		assertEquals("200 {\"action\":\"setpriority\",\"error\":\"\",\"requests\":null}", get("/aod/setpriority?requestid=" + rid + "&priority=5"));
		assertEquals("5", row("priority", rid));
	}

	@Test
	public void getRequests() throws Exception {
		int rid = submit(4033);
		String r = get("/aod/get?objid=4033&status=queued&status=paused");
		assertTrue(r, r.matches("200 \\{\"action\":\"get\",\"error\":\"\",\"requests\":\\[\\{\"requestid\":" + rid + ",\"objid\":4033,.*\\]\\}"));
	}

	@Test
	public void nodeSide() throws Exception {
		int rid = submit(4034);
		call("process " + rid);
		// Talks to the server's master queue directly as the node would, over a request/response
		// JMS transport.
		TTransport t = JMSTransportFactory.getReqRespTransport(cf, DestinationType.QUEUE, "stratus.master.aod");
		t.open();
		AODRequestManager.Client master = new AODRequestManager.Client(new TBinaryProtocol(t));
		assertTrue(master.getNodeRequests(4010).stream().anyMatch(r -> r.getRequestid() == rid));
		// After this status update, the row must show PROCESSING with the message "copying".
		master.setRequestStatus(new StatusData(rid, 2, "copying", 0, 100));
		t.close();
		assertEquals("PROCESSING copying", row("status, message", rid));
	}

	@Test
	public void dispatchAndNotify() throws Exception {
		int rid = submit(4035);
		call("process " + rid);
		// Skips notifications for other requests and fails only after five seconds pass with no
		// message at all.
		for (Message m; (m = topic.receive(5000)) != null;)
			if (((TextMessage) m).getText().matches(".*\"request\":\\{\"requestid\":" + rid + ",.*\"status\":\"QUEUED\".*"))
				return;
		fail("no notification of " + rid);
	}

	@Test
	public void missedChunks() throws Exception {
		assertEquals("200 {\"error\":\"\",\"missedChunks\":{\"value\":4046}}", get("/storagestat/getMissedChunks?objid=4036&start=10&end=20"));
	}
}
