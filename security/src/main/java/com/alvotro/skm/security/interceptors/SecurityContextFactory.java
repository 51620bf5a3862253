package com.alvotro.skm.security.interceptors;

import com.alvotro.skm.fw.security.SecurityFault;
import com.alvotro.skm.security.service.SecurityContext;

/**
 * SecurityContextFactory is a factory for a user specific SecurityContext.
 * It manages an instance of SecurityContext per thread.
 */
public class SecurityContextFactory {

    /**
     * Session validation comes first. If it throws, the current context is left unchanged.
     */
    public static void set(String sessionid, String remoteAddress, String token)
        throws SecurityException, SecurityFault
    {
    	Session session = Session.getSession(sessionid);
        session.validate(remoteAddress, token);
        set(session.getUserid());
    }

    public static void set(int userid){
        SecurityContext.set(new SecurityContext(userid));
    }

    public static void setSystemSecurityContext() {
        // Sets the shared SYSTEM context instead of a per-user one.
        SecurityContext.set(SecurityContext.SYSTEM);
    }

    public static void reset(){
        SecurityContext.reset();
    }
    
}
