/*
 * Authorizes CXF service calls by session cookie, optional CSRF token and method roles.
 * handleMessage reads the session id from its cookie and, if enabled, loads the session and
 * compares a request token with the one stored in it. It then has SecurityContextFactory validate
 * the session against the client address and bind a SecurityContext. Last, it asks the inherited
 * role check whether the user holds a role configured for the target method. Every rejection
 * surfaces as AccessDeniedException, except a SecurityFault during session binding, which becomes
 * a Fault.
 */
package com.alvotro.skm.security.interceptors;

import com.alvotro.skm.fw.security.SecurityFault;
import com.alvotro.skm.security.service.SecurityContext;

import java.lang.reflect.Method;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.security.AccessDeniedException;
import org.apache.cxf.interceptor.security.SimpleAuthorizingInterceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.log4j.Logger;

/**
 * Authorization policy that verifies the current user
 * has the roles required to invoke the service/operation as
 * defined by the targetMethod
 */
public class AuthorizingInterceptor extends SimpleAuthorizingInterceptor {
    
    private static final Logger logger = Logger.getLogger(AuthorizingInterceptor.class);
    /**
     * When true (the default), a request token must match the session's stored csrf value;
     * RSAuthorizationFilter can switch it off through setCheckCsrfToken.
     */
    protected boolean checkCsrfToken = true;
    /**
     * Appended to each authorized message's chain so the bound SecurityContext is cleared after
     * invocation; it holds no state, so one instance serves all messages.
     */
    protected SecurityContextResetInterceptor scrInterceptor =
                new SecurityContextResetInterceptor();
    
    public AuthorizingInterceptor(){
    	
    }

    public void handleMessage(Message message) throws Fault {

        HttpServletRequest request = (HttpServletRequest)message.get(AbstractHTTPDestination.HTTP_REQUEST);
        
        String sessionid = null;
        
        if (request != null) {
        	
            Cookie[] cookies = request.getCookies();

            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    // If the session cookie appears more than once, the last value wins, because
                    // the loop does not break.
                    if (cookie.getName().equals(Session.SESSION_COOKIE_NAME)){
                        sessionid = cookie.getValue();
                    } else if (cookie.getName().equals(Session.CSRF_TOKEN_COOKIE_NAME)){
                        String token = cookie.getValue();
                    }
                }
            } // if( cookies != null)
        } // if ( request != null)

        String csrfToken = null;

        if (checkCsrfToken) {
            Session session = null;
            try {
                // A missing, malformed or closed session and an unreadable session file all end in
                // the same "Forbidden" denial.
                session = Session.getSession(sessionid);
            } catch (SecurityFault | SecurityException sf) {
                logger.error("can't find session");
                throw new AccessDeniedException("Forbidden");
            }

            String requestParams = "";
            
            logger.info("Got request with: " + requestParams);
            // Token sources are tried in order: the X-token header, then the token header, then
            // the token request parameter; the first non-empty one is used.
            csrfToken = request.getHeader(Session.NEW_CSRF_TOKEN_PARAM_NAME);
            if ( csrfToken == null || csrfToken.isEmpty()) {
                logger.error("Didn't find " + Session.NEW_CSRF_TOKEN_PARAM_NAME);
                csrfToken = request.getHeader(Session.CSRF_TOKEN_PARAM_NAME);
                if (csrfToken== null || csrfToken.isEmpty()) {
                    logger.error("Didn't find token in header");
                    csrfToken = request.getParameter(Session.CSRF_TOKEN_PARAM_NAME);
                    if (csrfToken== null || csrfToken.isEmpty()) {
                        logger.error("Didn't find token in params");
                        throw new AccessDeniedException("Forbidden");
                    }
                }
            }

            try {
                // checkToken throws when the token differs from the session's stored value,
                // including when the session stores none.
                session.checkToken(csrfToken);
            } catch (SecurityException se) {
                logger.error("Didn't validate CSRF token for session");
                throw new AccessDeniedException("Forbidden");
            }
        } // end of checkCsrfToken

        // At this point we have sessionId and CSRF token
        // Validate session and initialize SecurityContext
        try {
            // Reads the session again and also checks the remote address; when CSRF checking is
            // off csrfToken is still null, so Session.validate skips the token comparison.
            SecurityContextFactory.set(sessionid, request.getRemoteAddr(), csrfToken);
            // Ensure SecurityContext is released when processing is over
            message.getInterceptorChain().add(scrInterceptor);
        } catch (SecurityException se) {
            throw new AccessDeniedException("Unauthorized");
        } catch (SecurityFault sf) {
            Logger.getLogger(getClass()).error("Session validation failure", sf);
            throw new Fault(sf);
        }


        // getTargetMethod and getExpectedRoles are inherited; roles come from the method roles map
        // or the global roles set on this interceptor.
        Method method = getTargetMethod(message);

        List<String> expectedRoles = getExpectedRoles(method);
        // A method with no configured roles is refused rather than left open.
        if (expectedRoles.isEmpty()) {
            Logger.getLogger(getClass()).error("Invocation of non-protected method: " + method.getName());
            throw new AccessDeniedException("Role access method is not set: Unauthorized");
        }

        SecurityContext securityContext = SecurityContext.get();
        // Exposes the bound context under CXF's SecurityContext key, so it must be of that type
        // for this put to compile.
        message.put(org.apache.cxf.security.SecurityContext.class, securityContext);
        
        // check if current user has one of the expected roles.
        // method is provided in case this method is to be called from
        // authorize(SecurityContext sc) by any superclasses
        if (authorize(securityContext, method)) {
            return;
        }
        
        // Reached when authorize finds none of the expected roles for the current user.
        throw new AccessDeniedException("Unauthorized");
    }

    public void setCheckCsrfToken(boolean checkCsrfToken) {
        this.checkCsrfToken = checkCsrfToken;
    }
}
