package com.alvotro.skm.elog.client.applet;

import static org.junit.Assert.*;

import com.alvotro.skm.elog.client.EventCacheManager;
import com.alvotro.skm.elog.client.applet.host.AppletHost;
import com.alvotro.skm.elog.iface.ELog;
import com.alvotro.skm.fw.iface.Action;
import com.alvotro.skm.fw.servicing.Client;
import com.alvotro.skm.om.iface.ObjectManagementService;
import com.alvotro.skm.server.SKMServer;
import com.alvotro.standins.StandIns;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.postgresql.ds.PGSimpleDataSource;

/** The applet in the example host against the SKM server and the stand-ins (MBus broker on 10000), objects 5000-5999. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class eLogClientAppletTest {
	/**
	 * Session id that is written to the session file and passed to the applet as SESSION.
	 */
	static final String SID = "skm003test00000000000000000000000000000000001";
	static final Logger standIns = Logger.getLogger("com.alvotro.standins");
	static final StringBuffer logged = new StringBuffer();
	/**
	 * Receives every byte written to standard output once setUp replaces System.out.
	 */
	static final ByteArrayOutputStream scripts = new ByteArrayOutputStream();
	static SKMServer server;
	static Client mbus;
	static eLogClientApplet applet;

	@BeforeClass
	public static void start() throws Exception {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setURL(System.getProperty("skm.db.url", "jdbc:postgresql://localhost:5432/skm?escapeSyntaxCallMode=callIfNoReturn"));
		ds.setUser(System.getProperty("skm.db.user", "skm"));
		ds.setPassword(System.getProperty("skm.db.password", "skm"));
		try (Connection db = ds.getConnection()) {
			// Deletes first so that every run starts from the same rows. Relay 5001 on node 5000
			// has method 1, named open, with command raise. User 5900 reaches set 5902 through
			// role 5901 with link 'SC', and the node and relay are both in that set.
			db.createStatement().execute("DELETE FROM _obj_attr WHERE obj BETWEEN 5000 AND 5999; DELETE FROM _links WHERE obj_res BETWEEN 5000 AND 5999;"
					+ "DELETE FROM _objs WHERE obj BETWEEN 5000 AND 5999; DELETE FROM audit WHERE objid BETWEEN 5000 AND 5999;"
					+ "INSERT INTO _objs (obj, node_id, otype, subtype, name) VALUES (5000, NULL, 'D', 'N', 'node5000'), (5001, 5000, 'D', 'R', 'relay5001'),"
					+ " (5901, NULL, 'R', 'R', 'role5901'), (5902, NULL, 'S', 'S', 'set5902');"
					+ "INSERT INTO _obj_attr VALUES (5001, 'METHOD_1_NAME', 'open'), (5001, 'METHOD_1_CMD', 'raise');"
					+ "INSERT INTO _links VALUES (5000, 5902, NULL), (5001, 5902, NULL), (5900, 5901, NULL), (5901, 5902, 'SC')");
		}
		Files.write(Paths.get("/var/lib/php/session/sess_" + SID), "userid|s:4:\"5900\";status|s:8:\"LoggedIn\";".getBytes());
		// Free ports keep runs apart. The event log port also becomes the applet's code base.
		int eventLogPort = freePort();
		System.setProperty("skm.eventlog.port", "" + eventLogPort);
		System.setProperty("skm.http.port", "" + freePort());
		System.setProperty("skm.jms.url", "tcp://localhost:" + freePort());
		System.setProperty("skm.relay.nodes", "5000");
		standIns.addHandler(new Handler() {
			public void publish(LogRecord r) {
				logged.append(r.getMessage()).append('\n');
			}
			public void flush() {
			}
			public void close() {
			}
		});
		Thread t = new Thread(() -> {
			try {
				StandIns.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		until("Stand-ins started", logged::toString);
		server = new SKMServer();
		server.start();
		mbus = new Client("localhost");
		mbus.open();
		PrintStream stdout = System.out;
		// Each byte goes both to scripts and to the original stdout; autoflush is on.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				scripts.write(b);
				stdout.write(b);
			}
		}, true));
		applet = new AppletHost(new URL("http://localhost:" + eventLogPort + "/"), SID).start();
	}

	@AfterClass
	public static void stop() {
		applet.destroy();
		server.stop();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			// Port 0 asks the OS for any free port, and the socket is closed again on return.
			return s.getLocalPort();
		}
	}

	/** polls call for up to 15 s until its result contains part */
	static String until(String part, Callable<String> call) throws Exception {
		// Returns the last result and uses it as the failure message; 150 polls of 100 ms.
		String s = call.call();
		for (int i = 0; i < 150 && !s.contains(part); i++) {
			Thread.sleep(100);
			s = call.call();
		}
		assertTrue(s, s.contains(part));
		return s;
	}

	static void create(String msg) throws Exception {
		Action a = new Action();
		a.name = "create";
		a.parameters = new HashMap<String, String>();
		a.parameters.put("objid", "5001");
		a.parameters.put("msg", msg);
		// Creates the event through the MBus eventlog service, bypassing the applet.
		new ELog.Client(mbus.getProtocol("skm.eventlog")).submitAction(a);
	}

	@Test
	public void step1_initCallsOnAppletReady() throws Exception {
		until("onAppletReady(0,0)", scripts::toString);
		// Ready is reported before any filter is set, and the cache waits in PAUSE.
		assertEquals(EventCacheManager.STATE_PAUSE, applet.getStatus());
	}

	@Test
	public void step2_events() throws Exception {
		create("first event");
		// Object 5001, page size 20. The first getEvents returns a complete set; after sync, only
		// new events come, marked CompleteSet false; reload() sends the complete set again.
		assertTrue(applet.setEventFilter(0, true, -1, 0, "5001", null, 0, 0, 0, 20));
		String s = until("first event", () -> applet.getEvents(false));
		assertTrue(s, s.contains("\"CompleteSet\":true"));
		until("" + EventCacheManager.STATE_SYNC, () -> "" + applet.getStatus());
		create("second event");
		s = until("second event", () -> applet.getEvents(false));
		assertTrue(s, s.contains("\"CompleteSet\":false") && !s.contains("first event"));
		applet.reload();
		s = until("\"CompleteSet\":true", () -> applet.getEvents(false));
		assertTrue(s, s.contains("first event") && s.contains("second event"));
		// The witness is the event's own object 5001, and the event comes back with an empty
		// witnesses array.
		applet.submitAction("{\"name\":\"create\",\"parameters\":{\"objid\":\"5001\",\"msg\":\"own witness event\",\"witnesses\":\"5001\"}}");
		org.json.JSONArray events = new org.json.JSONObject(until("own witness event", () -> applet.getEvents(false))).getJSONArray("Events");
		for (int i = 0; i < events.length(); i++)
			if (events.getJSONObject(i).getString("msg").equals("own witness event"))
				assertEquals(0, events.getJSONObject(i).getJSONArray("witnesses").length());
	}

	@Test
	public void step3_submitAction() throws Exception {
		String s = applet.submitAction("{\"name\":\"create\",\"parameters\":{\"objid\":\"5001\",\"msg\":\"submitted action\"}}");
		assertTrue(s, s.matches("\\{\"response\":\\[\\{.*\"id\".*}]}"));
		// An unknown action gets a STATUS/MSG error pair instead of an id.
		assertEquals("{\"response\":[{\"name\":\"STATUS\", \"value\":\"ERROR\"},{\"name\":\"MSG\", \"value\":\"Unknown action frobnicate\"}]}",
				applet.submitAction("{\"name\":\"frobnicate\"}"));
	}

	@Test
	public void step4_getObjects() throws Exception {
		// Asks for methods and only the NAME property; the relay's method open must be listed.
		String s = applet.getObjects("{\"objids\":[5000,5001],\"methods\":true,\"properties\":[\"NAME\"]}");
		assertTrue(s, s.contains("relay5001") && s.contains("node5000") && s.contains("\"open\"") && s.contains("\"status\":\"OK\""));
		assertEquals("{\"status\":\"ERROR\",\"message\":\"getObjects(): no objid is provided\"}", applet.getObjects("{\"objids\":[]}"));
	}

	@Test
	public void step5_monitoredObjects() throws Exception {
		assertTrue(applet.addMonitoredObject(5001).contains("relay5001"));
		// Adding an object moves the receiver to UPDATED, and getChanges() returns it to STANDBY.
		until("" + ObjectReceiver.STATE_UPDATED, () -> "" + applet.getObjectReceiverStatus());
		assertTrue(applet.getChanges().contains("relay5001"));
		assertEquals(ObjectReceiver.STATE_STANDBY, applet.getObjectReceiverStatus());
		scripts.reset();
		// A property change on 5001 made through the OM service must reach the page as
		// onObjectChange(3) with the new value.
		new ObjectManagementService.Client(mbus.getProtocol("skm.om")).updateProperties(Collections.singletonMap(5001, Collections.singletonMap("X", "changed")));
		until("onObjectChange(3)", scripts::toString);
		String s = applet.getChanges();
		assertTrue(s, s.contains("\"objid\":5001") && s.contains("\"changed\""));
		applet.removeMonitoredObject(5001);
		applet.removeAllMonitoredObjects();
		assertEquals(ObjectReceiver.STATE_STANDBY, applet.getObjectReceiverStatus());
	}

	@Test
	public void step6_invokeObjectMethod() throws Exception {
		applet.addMonitoredObject(5001);
		assertEquals("{\"status\":\"OK\"}", applet.invokeObjectMethod(5001, "open", 5900, "tester"));
		until("raise on relay 5001", logged::toString);
		until("\"STATE\"", applet::getChanges);
		until("Method 'open' invoked by tester[5900]", () -> applet.getEvents(false));
	}
}
