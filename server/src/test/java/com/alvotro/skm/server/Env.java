/*
 * Test fixture shared by all test classes. Its synchronized, guarded start resets and seeds
 * database rows in the 4000-4999 range, writes a logged-in session file, starts an MBus broker on
 * port 10000 and then one SKMServer on free ports. The server is configured through system
 * properties set just before it is constructed. The static helpers then issue HTTP, SOAP, SQL and
 * MBus calls against that single server.
 */
package com.alvotro.skm.server;

import com.alvotro.ms.broker.MBusBroker;
import com.alvotro.skm.fw.servicing.Client;
import com.alvotro.skm.om.iface.ObjectManagementService;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.postgresql.ds.PGSimpleDataSource;

/** The server started once for all tests (free HTTP/JMS ports, MBus broker stand-in on 10000), its DB rows 4000-4999 and a session file. */
class Env {
	/**
	 * SID names the session file and is sent as the session cookie. TOKEN equals the csrf_token
	 * stored in that file and is sent as the X-token header.
	 */
	static final String SID = "skm011test0000000000000000000000000000000001", TOKEN = "abcde";
	/**
	 * Synchronized because Queue adds to it from server threads while tests read it.
	 */
	static final List<String> queued = Collections.synchronizedList(new LinkedList<String>());
	static SKMServer server;
	static int port;
	static Connection db;
	static ActiveMQConnectionFactory cf;

	/** the MethodQueue OSGi service the server registers (-Dskm.om.methodQueue) */
	public static class Queue implements com.alvotro.wormhole.action.api.MethodQueue {
		public void invokeMethod(int objid, com.alvotro.wormhole.action.api.Method method) {
			// Records each invocation as "<objid> <method name>", for example "4012 OPEN".
			queued.add(objid + " " + method.getName());
		}
	}

	/**
	 * The early return makes every test class after the first reuse the running server.
	 */
	static synchronized void start() throws Exception {
		if (server != null)
			return;
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setURL(System.getProperty("skm.db.url", "jdbc:postgresql://localhost:5432/skm?escapeSyntaxCallMode=callIfNoReturn"));
		ds.setUser(System.getProperty("skm.db.user", "skm"));
		ds.setPassword(System.getProperty("skm.db.password", "skm"));
		db = ds.getConnection();
		// Deletes precede inserts, so a rerun starts from the same rows. The seed is node 4010
		// with relay 4012 (method OPEN, command "open") and cameras 4030-4039, whose AVATARID
		// equals their own id. Gateway 4013 holds door 4014, and objects 4010-4039 are linked into
		// set 4003. User 4001 reaches that set through role 4002 with 'SCA'. Wheel w4010 has size
		// 100 and free 40, and object 53 gets both CHECK_ attributes set to 'yes'.
		db.createStatement().execute("DELETE FROM _obj_attr WHERE obj BETWEEN 4000 AND 4999 OR obj IN (SELECT obj FROM _objs WHERE name LIKE 'T011%')"
				+ " OR obj = 53 AND attr IN ('CHECK_CSRFTOKEN', 'CHECK_WSSECURITY');"
				+ "DELETE FROM _links WHERE obj_res BETWEEN 4000 AND 4999; DELETE FROM _objs WHERE obj BETWEEN 4000 AND 4999 OR name LIKE 'T011%';"
				+ "DELETE FROM av_archive_requests WHERE objid BETWEEN 4000 AND 4999; DELETE FROM audit WHERE objid BETWEEN 4000 AND 4999;"
				+ "DELETE FROM sm_nodes WHERE nodeid = 'n4010'; DELETE FROM sm_wheels WHERE id = 'w4010'; DELETE FROM sm_stat WHERE id = 'w4010';"
				+ "DELETE FROM sm_cst WHERE id = 'w4010'; DELETE FROM sm_ost WHERE id = 'w4010'; DELETE FROM sm_unused WHERE nodeid = 'n4010';"
				+ "DELETE FROM sm_dblog WHERE nodeid = 'n4010';"
				+ "INSERT INTO _obj_attr VALUES (53, 'CHECK_CSRFTOKEN', 'yes'), (53, 'CHECK_WSSECURITY', 'yes');"
				+ "INSERT INTO _objs (obj, node_id, otype, subtype, name) VALUES (4002, NULL, 'R', 'R', 'Operator Role'), (4003, NULL, 'S', 'S', 'set'),"
				+ " (4010, NULL, 'D', 'N', 'n4010'), (4012, 4010, 'D', 'R', 'relay'), (4013, NULL, 'X', 'G', 'gateway'), (4014, 4013, 'X', 'D', 'door');"
				+ "INSERT INTO _objs SELECT g, 4010, 'D', 'C', 'cam' || g FROM generate_series(4030, 4039) g;"
				+ "INSERT INTO _obj_attr SELECT g, 'AVATARID', g::varchar FROM generate_series(4030, 4039) g;"
				+ "INSERT INTO _obj_attr VALUES (4012, 'METHOD_1_NAME', 'OPEN'), (4012, 'METHOD_1_CMD', 'open');"
				+ "INSERT INTO _links SELECT obj, 4003, NULL FROM _objs WHERE obj BETWEEN 4010 AND 4039;"
				+ "INSERT INTO _links VALUES (4001, 4002, NULL), (4002, 4003, 'SCA');"
				+ "INSERT INTO sm_nodes (nodeid, name, cmd) VALUES ('n4010', 'Node T', 'IDLE');"
				+ "INSERT INTO sm_wheels VALUES ('w4010', 'n4010', 'vol1', 80, 'archive', 'rw'); INSERT INTO sm_stat (id, size, free) VALUES ('w4010', 100, 40);"
				+ "INSERT INTO sm_cst VALUES ('w4010', 'ONLINE'); INSERT INTO sm_ost VALUES ('w4010', 'ONLINE');"
				+ "INSERT INTO sm_unused (nodeid, id, name, size) VALUES ('n4010', 'u4010', 'spare', 10);"
				+ "INSERT INTO sm_dblog (nodeid, id, level, note) VALUES ('n4010', '', 'INFO', 'node up'), ('n4010', 'w4010', 'WARN', 'vol full')");
		// Writes the session for user 4001 with status LoggedIn and the token TOKEN, where the
		// server's session handling reads sessions by SID.
		Files.write(Paths.get("/var/lib/php/session/sess_" + SID),
				("userid|s:4:\"4001\";status|s:8:\"LoggedIn\";user_ip|s:9:\"127.0.0.1\";csrf_token|s:5:\"" + TOKEN + "\";").getBytes());
		// Retries once a second while port 10000 is still bound and rethrows the BindException
		// after the 61st attempt.
		for (int i = 0;; i++)
			try {
				new MBusBroker(10000).start();
				break;
			} catch (BindException e) {
				if (i == 60)
					throw e;
				Thread.sleep(1000);
			}
		port = freePort();
		String jmsUrl = "tcp://localhost:" + freePort();
		// These are set before new SKMServer, because doStart reads them.
		System.setProperty("skm.http.port", "" + port);
		System.setProperty("skm.jms.url", jmsUrl);
		System.setProperty("skm.om.methodQueue", Queue.class.getName());
		server = new SKMServer();
		server.start();
		// No test stops the server, so it is stopped when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		// Connects to the broker the server embeds on jmsUrl.
		cf = new ActiveMQConnectionFactory(jmsUrl);
	}

	static int freePort() throws IOException {
		// Port 0 makes the OS choose a free port. The socket closes before returning so the server
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** "<status> <body>" of a GET (or a SOAP POST when body is given) as the session's user, or anonymous when sid is null */
	static String http(String path, String sid, String token, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (sid != null)
			c.setRequestProperty("Cookie", "PHPSESSID=" + sid);
		if (token != null)
			c.setRequestProperty("X-token", token);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			c.getOutputStream().write(body.getBytes());
		}
		// Responses of 400 and above are read from the error stream, which may be null, giving for
		// example "404 ".
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes()));
	}

	static String get(String path) throws Exception {
		return http(path, SID, TOKEN, null);
	}

	static String soap(String sid, String header, String body) throws Exception {
		// replaceFirst puts the default namespace into the body's first tag before its closing ">"
		// or "/>", so "<ObjectsRequest><filter>" becomes "<ObjectsRequest xmlns=...><filter>". The
		// header is inserted as given.
		return http("/om", sid, null, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>" + header
				+ "</s:Header><s:Body>" + body.replaceFirst("(/?>)", " xmlns=\"http://skm.vendor.example/om/websvc/types\"$1") + "</s:Body></s:Envelope>");
	}

	static String query(String sql) throws Exception {
		ResultSet rs = db.createStatement().executeQuery(sql);
		StringBuilder sb = new StringBuilder();
		// Joins the first column of every row with "|", so two rows "1" and "2" give "1|2", and no
		// rows give "".
		while (rs.next())
			sb.append(sb.length() > 0 ? "|" : "").append(rs.getString(1));
		return sb.toString();
	}

	/** the OM Thrift service over MBus, as a system client */
	static ObjectManagementService.Client om() throws Exception {
		// Connects directly to the MBus broker on port 10000 without a session, which is why
		// callers treat it as a system client.
		Client client = new Client("localhost", 10000, 5000);
		client.open();
		return new ObjectManagementService.Client(client.getProtocol("skm.om"));
	}
}
