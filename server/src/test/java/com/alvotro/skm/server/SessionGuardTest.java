/*
 * Checks that the REST, SOAP and servlet endpoints each refuse a request that lacks what they
 * require and answer once it is there. REST calls need both SID and the token, given as the third
 * argument to http() or as a token query parameter. SOAP calls accept SID either from soap() or as
 * the password of a WS-Security UsernameToken. On the /sm servlet path, http() with only the token
 * or only SID fails, while get() with the token succeeds.
 */
package com.alvotro.skm.server;

import static com.alvotro.skm.server.Env.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The session guards in front of the REST, SOAP and servlet endpoints. */
public class SessionGuardTest {

	@BeforeClass
	public static void up() throws Exception {
		start();
	}

	@Test
	public void restGuard() throws Exception {
		assertEquals("403 ", http("/aod/get?objid=4030", null, TOKEN, null));
		assertEquals("403 ", http("/storagestat/getMissedChunks?objid=4030", SID, null, null));
		// A wrong token is refused even with a valid SID, so the guard checks the token's value,
		// not only whether it is present.
		assertEquals("403 ", http("/aod/get?objid=4030", SID, "wrong", null));
		assertTrue(http("/aod/get?objid=4030&token=" + TOKEN, SID, null, null).startsWith("200 {\"action\":\"get\",\"error\":\"\""));
	}

	@Test
	public void soapGuard() throws Exception {
		String status = "<ServiceStatusRequest/>", ok = "<serviceStatus>2</serviceStatus>";
		assertTrue(soap(SID, "", status).contains(ok));
		assertTrue(soap(null, "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<wsse:UsernameToken><wsse:Username>SESSID</wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">" + SID + "</wsse:Password>"
				+ "</wsse:UsernameToken></wsse:Security>", status).contains(ok));
		String refused = soap(null, "", status);
		// With neither SID nor a security header, the call must fail with a 500 that carries an
		// InvalidSecurity fault; the reply doubles as the assertion message, so a failure shows
		// what came back.
		assertTrue(refused, refused.startsWith("500 ") && refused.contains("InvalidSecurity"));
	}

	@Test
	public void servletGuard() throws Exception {
		assertTrue(http("/sm/get_domain?token=" + TOKEN, null, null, null).startsWith("500 "));
		assertTrue(http("/sm/get_domain", SID, null, null).startsWith("500 "));
		assertTrue(get("/sm/get_domain?token=" + TOKEN).startsWith("200 "));
	}
}
