/*
 * Integration tests for SecurityServiceImpl on PostgreSQL. They cover credentials derived from the
 * role links of user 1001 and the audit rows written by submit. They also check refusal when no
 * SecurityContext is set, and the system context that is granted without any database lookup.
 */
package com.alvotro.skm.security.service;

import static org.junit.Assert.*;

import com.alvotro.skm.fw.security.AuditEntry;
import com.alvotro.skm.fw.security.Credential;
import com.alvotro.skm.fw.security.SecurityFault;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

public class SecurityServiceImplTest {
	private PGSimpleDataSource ds = new PGSimpleDataSource();
	private SecurityServiceImpl service = new SecurityServiceImpl();

	@Before
	public void setUp() throws Exception {
		// Connection settings come from the skm.db.* system properties, falling back to local
		// defaults.
		ds.setURL(System.getProperty("skm.db.url", "jdbc:postgresql://localhost:5432/skm?escapeSyntaxCallMode=callIfNoReturn"));
		ds.setUser(System.getProperty("skm.db.user", "skm"));
		ds.setPassword(System.getProperty("skm.db.password", "skm"));
		service.setDataSource(ds);
		// user 1001 in role 1002, which grants SC on set 1003 and v on set 1004; camera 1005 is in both sets
		sql("DELETE FROM _objs WHERE obj BETWEEN 1000 AND 1999",
			"DELETE FROM _links WHERE obj_res BETWEEN 1000 AND 1999",
			"DELETE FROM _obj_otype_subtype WHERE defaultsetobj BETWEEN 1000 AND 1999",
			"DELETE FROM audit WHERE objid BETWEEN 1000 AND 1999",
			"INSERT INTO _objs (obj, otype, subtype, name) VALUES (1001,'U','U','op'), (1002,'R','R','Shift Operator Role'),"
				+ " (1003,'S','S','cameras'), (1004,'S','S','viewers'), (1005,'D','C','cam'), (1006,'D','C','other')",
			"INSERT INTO _links VALUES (1001,1002,NULL), (1002,1003,'SC'), (1002,1004,'v'), (1005,1003,NULL), (1005,1004,NULL)",
			"INSERT INTO _obj_otype_subtype VALUES ('Y','k','Test k',1003), ('Y','m','Test m',1004)");
		// Every test runs as user 1001 unless it replaces or resets the context; tearDown resets
		// it.
		SecurityContext.set(new SecurityContext(1001));
	}

	@After
	public void tearDown() {
		SecurityContext.reset();
	}

	private void sql(String... stmts) throws Exception {
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			for (String q : stmts)
				s.execute(q);
		}
	}

	@Test
	public void credentialsComeFromRoleSetsHoldingTheObject() throws Exception {
		assertEquals(1001, service.getUserid());
		// Object 1005 sits in sets 1003 and 1004, so OBJ_CONTROL and the ACCESS_ARCHIVE with
		// ELOG_QUERY pair are granted while ACCESS_LIVE is not; 1006 is in neither set and gets
		// nothing.
		assertTrue(service.checkCredential(1005, Credential.CREDENTIAL_OBJ_CONTROL));
		assertTrue(service.checkCredential(1005, Credential.CREDENTIAL_ACCESS_ARCHIVE, Credential.CREDENTIAL_ELOG_QUERY));
		assertFalse(service.checkCredential(1005, Credential.CREDENTIAL_ACCESS_LIVE));
		assertFalse(service.checkCredential(1006, Credential.CREDENTIAL_OBJ_SETUP));
		// getSets returns the sets where a credential holds: OBJ_SETUP on 1003 through the SC
		// link, and ELOG_QUERY on 1004 through the v link.
		assertEquals(Arrays.asList(1003), service.getSets(Credential.CREDENTIAL_OBJ_SETUP));
		assertEquals(Arrays.asList(1004), service.getSets(Credential.CREDENTIAL_ELOG_QUERY));
		assertTrue(service.getSets(Credential.CREDENTIAL_ACCESS_LIVE).isEmpty());
		// Y/k defaults to set 1003, where OBJ_SETUP holds, and is allowed; Y/m defaults to 1004
		// and is refused.
		assertTrue(service.checkCreateObjCredential('Y', 'k'));
		assertFalse(service.checkCreateObjCredential('Y', 'm'));
		// One matching role among several names is enough; admin alone does not match.
		assertTrue(service.isUserInRole("admin", "shiftoperator"));
		assertFalse(service.isUserInRole("admin"));
	}

	@Test
	public void submitWritesAuditRowWithJsonParameters() throws Exception {
		// Category 27 on object 1005, with two parameters and one attribute-change detail.
		AuditEntry ae = service.createEntry(27, 1005);
		ae.addParameter("Move");
		ae.addParameter(5);
		ae.addDetail(AuditEntry.DETAIL_ATTR_CHANGED, "name", "a", null);
		service.submit(ae);
		service.submit(service.createEntry(28, 1006, 0));
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			ResultSet r = s.executeQuery("SELECT category, userid, objid, parameters FROM audit WHERE objid BETWEEN 1000 AND 1999 ORDER BY id");
			assertTrue(r.next());
			// The parameters column holds a JSON array of the parameter list and the detail list,
			// with the null new value stored as the string null.
			assertEquals("27 1001 1005 [[\"Move\",5],[[\"@AC\",\"name\",\"a\",\"null\"]]]",
				r.getInt(1) + " " + r.getInt(2) + " " + r.getInt(3) + " " + r.getString(4));
			assertTrue(r.next());
			assertEquals(28, r.getInt(1));
			// The entry created with a third argument of 0 stores a NULL userid and an empty
			// parameter array.
			assertNull(r.getObject(2));
			assertEquals("[]", r.getString(4));
			assertFalse(r.next());
		}
	}

	@Test
	public void emptyContextIsRefused() throws Exception {
		SecurityContext.reset();
		// Without a context isUserInRole just answers false, while each of the four calls below
		// throws SecurityFault.
		assertFalse(service.isUserInRole("admin"));
		for (int i = 0; i < 4; i++) {
			try {
				if (i == 0) service.getUserid();
				if (i == 1) service.checkCredential(1005, Credential.CREDENTIAL_OBJ_CONTROL);
				if (i == 2) service.checkCreateObjCredential('Y', 'k');
				if (i == 3) service.getSets(Credential.CREDENTIAL_OBJ_CONTROL);
				fail("call " + i);
			} catch (SecurityFault e) {
				assertEquals("Security Context is not set", e.getMessage());
			}
		}
	}

	@Test
	public void systemContextIsGrantedWithoutLookup() throws Exception {
		SecurityContext.set(SecurityContext.SYSTEM);
		// A null data source shows that the SYSTEM context is granted without a database lookup.
		service.setDataSource(null);
		assertTrue(service.checkCredential(1006, Credential.CREDENTIAL_OBJ_SETUP));
		assertTrue(service.checkCreateObjCredential('Y', 'm'));
		assertTrue(service.isUserInRole("system"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void checkCredentialNeedsCredentials() throws Exception {
		// Calling with no credential at all throws IllegalArgumentException.
		service.checkCredential(1005);
	}
}
