package com.alvotro.skm.fw.security;

import com.alvotro.skm.security.service.SecurityContext;

public class LocalSecurityContext {
	
	/*
	 * Create a local 'user' SecurityContext for internal use 
	 */
	public static void startLocalSession(){
		SecurityContext.set(new SecurityContext(21));
	}

	/**
	 * Pair with startLocalSession so that the thread does not keep the local context.
	 */
	public static void endLocalSession(){
		SecurityContext.reset();
	}

}
