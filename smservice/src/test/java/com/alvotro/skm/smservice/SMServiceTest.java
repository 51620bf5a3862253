/*
 * Tests SMService directly against PostgreSQL, with no server in between. setUp points the data
 * source at the skm.db.* system properties and wires SMService to it, with a SecurityServiceImpl
 * as its audit service. It sets user 1001 as the security context and rebuilds the rows for object
 * 1100: node n1100, wheels volumes w1100 and w1101, a volume w1102 on node n1199 that has no node
 * row, one unused volume and three log rows. Results are checked as JAXB XML through xml(), and
 * table and audit contents through query().
 */
package com.alvotro.skm.smservice;

import static org.junit.Assert.*;

import com.alvotro.skm.security.service.SecurityContext;
import com.alvotro.skm.security.service.SecurityServiceImpl;
import com.alvotro.skm.smservice.types.LogEntryList;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.xml.bind.JAXBContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

public class SMServiceTest {
	private PGSimpleDataSource ds = new PGSimpleDataSource();
	private SMService sm = new SMService();

	@Before
	public void setUp() throws Exception {
		// escapeSyntaxCallMode=callIfNoReturn is a PostgreSQL JDBC option that runs {call ...}
		// escapes with no return parameter as CALL rather than SELECT.
		ds.setURL(System.getProperty("skm.db.url", "jdbc:postgresql://localhost:5432/skm?escapeSyntaxCallMode=callIfNoReturn"));
		ds.setUser(System.getProperty("skm.db.user", "skm"));
		ds.setPassword(System.getProperty("skm.db.password", "skm"));
		SecurityServiceImpl security = new SecurityServiceImpl();
		security.setDataSource(ds);
		sm.setDataSource(ds);
		sm.setAuditService(security);
		// The audit rows expect userid 1001, which comes from this context; tearDown resets it so
		// the value does not carry over into other code.
		SecurityContext.set(new SecurityContext(1001));
		// Deletes come before inserts so that reruns do not clash with leftover rows and each test
		// starts from the same data, whatever earlier tests changed. The 'old' log row is dated
		// six hours back in UTC, so the node log is expected to leave it out.
		sql("DELETE FROM _objs WHERE obj = 1100", "DELETE FROM audit WHERE objid = 1100",
			"DELETE FROM sm_nodes WHERE nodeid LIKE 'n11%'", "DELETE FROM sm_wheels WHERE id LIKE 'w11%'",
			"DELETE FROM sm_stat WHERE id LIKE 'w11%'", "DELETE FROM sm_cst WHERE id LIKE 'w11%'",
			"DELETE FROM sm_ost WHERE id LIKE 'w11%'", "DELETE FROM sm_unused WHERE nodeid LIKE 'n11%'",
			"DELETE FROM sm_dblog WHERE nodeid LIKE 'n11%'",
			"INSERT INTO _objs (obj, otype, subtype, name) VALUES (1100, 'D', 'N', 'n1100')",
			"INSERT INTO sm_nodes (nodeid, name, cmd) VALUES ('n1100', 'Node A', 'IDLE')",
			"INSERT INTO sm_wheels VALUES ('w1100', 'n1100', 'vol1', 80, 'archive', 'rw'), ('w1101', 'n1100', 'vol2', NULL, NULL, NULL),"
				+ " ('w1102', 'n1199', 'orphan', NULL, NULL, NULL)",
			"INSERT INTO sm_stat (id, size, free) VALUES ('w1100', 100, 40), ('w1101', 50, 50), ('w1102', 1, 1)",
			"INSERT INTO sm_cst VALUES ('w1100', 'ONLINE'), ('w1101', 'OFFLINE'), ('w1102', 'ONLINE')",
			"INSERT INTO sm_ost VALUES ('w1100', 'ONLINE'), ('w1101', 'OFFLINE'), ('w1102', 'ONLINE')",
			"INSERT INTO sm_unused (nodeid, id, name, size) VALUES ('n1100', 'u1100', 'spare', 10)",
			"INSERT INTO sm_dblog (nodeid, id, level, note) VALUES ('n1100', '', 'INFO', 'node up'), ('n1100', 'w1100', 'WARN', 'vol full')",
			"INSERT INTO sm_dblog (stime, nodeid, id, level, note) VALUES (now() AT TIME ZONE 'UTC' - interval '6 hour', 'n1100', '', 'INFO', 'old')");
	}

	@After
	public void tearDown() {
		SecurityContext.reset();
	}

	/**
	 * Runs the statements in order on one connection; the first failure throws and skips the rest.
	 */
	private void sql(String... stmts) throws Exception {
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			for (String q : stmts)
				s.execute(q);
		}
	}

	/**
	 * Returns the first column of every row joined with '|', or an empty string when there are no
	 * rows; e.g. rows SUSPEND and ONLINE give "SUSPEND|ONLINE".
	 */
	private String query(String q) throws Exception {
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			ResultSet r = s.executeQuery(q);
			StringBuilder sb = new StringBuilder();
			while (r.next())
				sb.append(sb.length() > 0 ? "|" : "").append(r.getString(1));
			return sb.toString();
		}
	}

	/**
	 * Builds a JAXB context from the object's own class, so the output starts with an XML
	 * declaration that callers cut off or match past.
	 */
	private static String xml(Object o) throws Exception {
		StringWriter w = new StringWriter();
		JAXBContext.newInstance(o.getClass()).createMarshaller().marshal(o, w);
		return w.toString();
	}

	/**
	 * Passes only if the call throws with exactly this message. If the call returns, fail() throws
	 * an AssertionError, which is not an Exception, so it escapes the catch and fails the test.
	 */
	private static void refused(String message, Callable<?> call) {
		try {
			call.call();
			fail(message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void domainTree() throws Exception {
		String x = xml(sm.getDomain());
		assertTrue(x, x.matches(".*<domain timestamp=\"[0-9-]+ [0-9:.]+\"><node nodeid=\"n1100\" name=\"Node A\" cmd=\"IDLE\">.*"));
		assertTrue(x, x.contains("<volume pool=\"wheels\" id=\"w1100\" nodeid=\"n1100\" name=\"vol1\" target=\"archive\" mount_options=\"rw\" size=\"100\" free=\"40\""));
		assertTrue(x, x.contains("<volume pool=\"unused\" id=\"u1100\" nodeid=\"n1100\" name=\"spare\" size=\"10\"/>"));
		// w1102 belongs to n1199, which has no sm_nodes row, so that volume must not appear
		// anywhere in the tree.
		assertFalse(x, x.contains("orphan"));
	}

	@Test
	public void volumeParamsReadAndUpdateWithAudit() throws Exception {
		assertEquals("<vol_params name=\"vol1\" limit_write=\"80\" target=\"archive\" mount_options=\"rw\"/></vol_params_list>",
			xml(sm.getVolumeParams("n1100", "w1100", "wheels")).replaceAll(".*<vol_params_list>", ""));
		// An empty limit_write clears the value: the next read has no limit_write attribute, and
		// the audit records the change from 80 to null.
		assertEquals(1, sm.setVolumeParams("n1100", "w1100", "wheels", "vol1b", "", "archive", "ro").getRowsUpdated());
		// The pool is given here as WHEELS, so the lookup must not depend on case.
		assertEquals("<vol_params name=\"vol1b\" target=\"archive\" mount_options=\"ro\"/></vol_params_list>",
			xml(sm.getVolumeParams("n1100", "w1100", "WHEELS")).replaceAll(".*<vol_params_list>", ""));
		// The unused volume had no limit_write, so setting it to 5 is audited as an @AV entry with
		// only the new value, unlike the @AC old/new entries for w1100.
		assertEquals(1, sm.setVolumeParams("n1100", "u1100", "unused", "spare", "5", null, null).getRowsUpdated());
		assertEquals("5", query("SELECT limit_write FROM sm_unused WHERE id = 'u1100'"));
		// Target stayed archive, so it gets no entry; category 27 and userid 1001 come from the
		// context set in setUp.
		assertEquals("27 1001 [[\"ChangeParameters\",\"w1100\"],[[\"@AC\",\"name\",\"vol1\",\"vol1b\"],"
			+ "[\"@AC\",\"limit_write\",\"80\",\"null\"],[\"@AC\",\"mount_options\",\"rw\",\"ro\"]]]"
			+ "|27 1001 [[\"ChangeParameters\",\"u1100\"],[[\"@AV\",\"limit_write\",\"5\"]]]",
			query("SELECT category || ' ' || userid || ' ' || parameters FROM audit WHERE objid = 1100 ORDER BY id"));
		refused("Invalid 'pool' input parameter value", () -> sm.getVolumeParams("n1100", "w1100", "other"));
		refused("Volume or node not found", () -> sm.setVolumeParams("n1100", "w1199", "wheels", "x", null, null, null));
		// A limit_write that is not a number is expected to come back as the database failure
		// message.
		refused("Failed to modify data in DB", () -> sm.setVolumeParams("n1100", "w1100", "wheels", null, "many", null, null));
		refused("Invalid or missing parameter 'volume id'", () -> sm.getVolumeParams("n1100", "", "wheels"));
	}

	@Test
	public void volumeCommands() throws Exception {
		assertEquals(1, sm.wheelsVolumeCommand("w1101", "online").getRowsUpdated());
		assertEquals(1, sm.wheelsVolumeCommand("w1100", "suspend").getRowsUpdated());
		assertEquals(1, sm.unusedVolumeCommand("n1100", "u1100", "assign").getRowsUpdated());
		// The commands are stored upper-cased: online on the OFFLINE w1101 and suspend on the
		// ONLINE w1100 each updated one row.
		assertEquals("SUSPEND|ONLINE", query("SELECT cst FROM sm_cst WHERE id IN ('w1100', 'w1101') ORDER BY id"));
		assertEquals("ASSIGN", query("SELECT cmd FROM sm_unused WHERE id = 'u1100'"));
		assertEquals("[[\"ONLINE\",\"vol2\"],[[\"@AV\",\"VolumeId\",\"w1101\"],[\"@AV\",\"VolumeStatus\",\"OFFLINE\"]]]"
			+ "|[[\"SUSPEND\",\"vol1\"],[[\"@AV\",\"VolumeId\",\"w1100\"],[\"@AV\",\"VolumeStatus\",\"ONLINE\"]]]"
			+ "|[[\"ASSIGN\",\"spare\"],[[\"@AV\",\"VolumeStatus\",\"unused\"]]]",
			query("SELECT parameters FROM audit WHERE objid = 1100 ORDER BY id"));
		// w1100 is SUSPEND by now, so asking for ONLINE fails on its current state.
		refused("Volume state don't match the requirements", () -> sm.wheelsVolumeCommand("w1100", "ONLINE"));
		refused("Volume is already in 'OFFLINE' state.", () -> sm.wheelsVolumeCommand("w1101", "offline"));
		refused("Volume isn't in 'OFFLINE' state.", () -> sm.wheelsVolumeCommand("w1100", "demote"));
		refused("Invalid operation.", () -> sm.wheelsVolumeCommand("w1100", "format"));
		refused("Volume 'w1199' not found", () -> sm.wheelsVolumeCommand("w1199", "offline"));
		refused("Invalid command.", () -> sm.unusedVolumeCommand("n1100", "u1100", "format"));
		refused("Volume or node not found", () -> sm.unusedVolumeCommand("n1100", "u1199", "remove"));
		// Still three audit rows, so none of the refused calls above wrote an audit entry.
		assertEquals("3", query("SELECT count(*) FROM audit WHERE objid = 1100"));
	}

	@Test
	public void nodeScan() throws Exception {
		assertEquals(1, sm.nodeScan("n1100").getRowsUpdated());
		assertEquals("SCAN", query("SELECT cmd FROM sm_nodes WHERE nodeid = 'n1100'"));
		refused("Node 'n1199' not found", () -> sm.nodeScan("n1199"));
	}

	@Test
	public void recentLogs() throws Exception {
		LogEntryList node = sm.getNodeLogInfo("n1100");
		// Only 'node up' is expected: the 'old' row is six hours back, and 'vol full' belongs to
		// volume w1100, not to the node itself.
		assertEquals(1, node.getEntries().size());
		assertEquals("node up", node.getEntries().get(0).getNote());
		// stime is compared with the current time in milliseconds, so it must be epoch
		// milliseconds within a minute of now.
		assertTrue(Math.abs(node.getEntries().get(0).getStime() - System.currentTimeMillis()) < 60000);
		String x = xml(sm.getVolumeLogInfo("n1100", "w1100"));
		// The expected stime comes from a second call, so both calls must report the same value
		// for the same row.
		assertTrue(x, x.endsWith("<log><line level=\"WARN\" note=\"vol full\" stime=\"" + sm.getVolumeLogInfo("n1100", "w1100").getEntries().get(0).getStime() + "\"/></log>"));
	}
}
