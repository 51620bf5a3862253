/*
 * Tests Session against PHP-style session files under /var/lib/php/session. It covers reading
 * userid, status, user_ip and csrf_token, the token and address checks, and the errors for invalid
 * or closed sessions. It also checks that RSAuthorizationFilter still refuses a request when its
 * data source is unreachable.
 */
package com.alvotro.skm.security.interceptors;

import static org.junit.Assert.*;

import com.alvotro.skm.fw.security.SecurityFault;
import com.alvotro.skm.security.service.SecurityContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.transport.http.AbstractHTTPDestination;

import org.junit.After;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

public class SessionTest {
	private static final String SID = "skmtest1000abcdefghijklmnopqrstuvwxyz0123";
	private static final File FILE = new File("/var/lib/php/session/sess_" + SID);

	/**
	 * Writes the file named after SID and loads it; tearDown deletes the file after each test.
	 */
	private static Session write(String content) throws Exception {
		Files.write(FILE.toPath(), content.getBytes());
		return Session.getSession(SID);
	}

	@After
	public void tearDown() {
		FILE.delete();
		SecurityContextFactory.reset();
	}

	@Test
	public void sessionFileSetsSecurityContext() throws Exception {
		// Each entry is name|s:length:"value"; in PHP serialize form, where the length counts the
		// value's bytes.
		write("userid|s:4:\"1001\";status|s:8:\"LoggedIn\";user_ip|s:9:\"127.0.0.1\";csrf_token|s:5:\"abcde\";");
		// A matching address and token make user 1001 the current SecurityContext.
		SecurityContextFactory.set(SID, "127.0.0.1", "abcde");
		assertEquals(1001, SecurityContext.get().getUserid());
	}

	@Test
	public void tokenAndAddressChecks() throws Exception {
		Session s = write("userid|s:4:\"1001\";status|s:8:\"LoggedIn\";user_ip|s:8:\"10.0.0.7\";csrf_token|s:5:\"abcde\";");
		s.checkToken("abcde");
		// validate accepts a null address and token, and also a matching address.
		s.validate(null, null);
		s.validate("10.0.0.7", null);
		// Each row must be refused with SecurityException: a null or wrong token to checkToken, a
		// wrong address, or a wrong token to validate.
		String[][] refused = { {"checkToken", null}, {"checkToken", "abcdf"}, {"10.0.0.8", null}, {null, "abcdf"} };
		for (String[] r : refused) {
			try {
				if ("checkToken".equals(r[0]))
					s.checkToken(r[1]);
				else
					s.validate(r[0], r[1]);
				fail(r[0] + " " + r[1]);
			} catch (SecurityException e) {
			}
		}
	}

	@Test
	public void invalidSessions() throws Exception {
		// Each case gives an id, the file content (null means no file) and the expected message;
		// only the missing status and missing userid cases throw SecurityFault, the rest throw
		// SecurityException.
		String[][] cases = {
			{"short", null, "Invalid session ID"},
			{SID, null, "Invalid session ID"},
			{SID, "", "Session closed"},
			{SID, "userid|s:4:\"1001\";status|s:9:\"LoggedOut\";", "Session closed"},
			{SID, "userid|s:4:\"1001\";", "Failed to retrive session status [" + SID + "]"},
			{SID, "status|s:8:\"LoggedIn\";", "Failed to retrive session userid [" + SID + "]"} };
		for (String[] c : cases) {
			FILE.delete();
			if (c[1] != null)
				Files.write(FILE.toPath(), c[1].getBytes());
			try {
				Session.getSession(c[0]);
				fail(c[2]);
			} catch (SecurityException | SecurityFault e) {
				assertEquals(c[2], e.getMessage());
				assertEquals(c[2].startsWith("Failed"), e instanceof SecurityFault);
			}
		}
	}

	@Test
	public void csrfCheckStaysOnWhenSystemAttributeCannotBeRead() throws Exception {
		write("userid|s:4:\"1001\";status|s:8:\"LoggedIn\";user_ip|s:9:\"127.0.0.1\";csrf_token|s:5:\"abcde\";");
		PGSimpleDataSource unreachable = new PGSimpleDataSource();
		unreachable.setURL("jdbc:postgresql://localhost:1/skm");
		RSAuthorizationFilter filter = new RSAuthorizationFilter();
		filter.setDataSource(unreachable);
		MessageImpl message = new MessageImpl();
		// The stub request carries only the session cookie and the remote address; every other
		// method returns null.
		message.put(AbstractHTTPDestination.HTTP_REQUEST, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getCookies") ? new Cookie[] { new Cookie(Session.SESSION_COOKIE_NAME, SID) }
						: method.getName().equals("getRemoteAddr") ? "127.0.0.1" : null));
		// With no token in the request and the database unreachable, the filter still answers 403.
		assertEquals(403, filter.handleRequest(message, null).getStatus());
	}
}
