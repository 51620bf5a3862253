/*
 * Holds the current user id and roles per thread, and serves as the CXF security context and as
 * its own principal, whose name is the user id. A thread that has set nothing, or has called
 * reset, sees the shared EMPTY instance.
 */
package com.alvotro.skm.security.service;

import java.security.Principal;

public class SecurityContext implements org.apache.cxf.security.SecurityContext, Principal {
	/**
	 * EMPTY and SYSTEM are told apart by identity in the service; equals compares only the user
	 * id, so both equal each other and any context for user 0.
	 */
	public static final SecurityContext EMPTY = new SecurityContext(0);
	public static final SecurityContext SYSTEM = new SecurityContext(0, new String[]{"SYSTEM"});
	
	private final static ThreadLocal<SecurityContext> threadSecurityContext = 
		new ThreadLocal<SecurityContext>() {
			protected SecurityContext initialValue() {
				return SecurityContext.EMPTY;
			}
	};

	protected int userid = 0;
	/**
	 * Null until the security service loads role names into it on the first role check; SYSTEM
	 * starts with its single role.
	 */
	protected String[] roles = null;

	public SecurityContext(int userid) {
		this.userid = userid;
	}

	protected SecurityContext(int userid, String[] roles) {
		this.userid = userid;
		this.roles = roles;
	}

	public int getUserid() {
		return this.userid;
	}
	
	public static void set(SecurityContext securityContext) {
		SecurityContext.threadSecurityContext.set(securityContext);
	}

	public static SecurityContext get() {
		return SecurityContext.threadSecurityContext.get();
	}
	
	public static void reset() {
		SecurityContext.threadSecurityContext.remove();
	}
		
	
	
	public Principal getUserPrincipal() {
		return this;
	}

	public boolean isUserInRole(String role) {
		return true;
	}


	public String getName() {
		return Integer.toString(this.userid);
	}
	
	public String toString() {
		return  Integer.toString(this.userid);
	}

	public boolean equals(Object another) {
		if (this==another)
			return true;
		if (!(another instanceof SecurityContext))
			return false;
		if (this.userid == ((SecurityContext)another).userid)
			return true;
		return false;
	}

	public int hashCode() {
		return this.userid;
	}
}
