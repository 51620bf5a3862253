/*
 * Servlet filter counterpart of AuthorizingInterceptor. doFilter takes the session id from its
 * cookie and, if enabled, checks a CSRF token from the request parameters against the session. It
 * then binds a SecurityContext through SecurityContextFactory, runs the rest of the chain, and
 * resets the context afterwards. A request attribute marks the request as validated, so a repeat
 * pass over the same request skips the checks. Failed validation sends 401 or 403 and stops the
 * chain.
 */
package com.alvotro.skm.security.interceptors;

import com.alvotro.skm.fw.security.SecurityFault;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.interceptor.security.AccessDeniedException;
import org.apache.log4j.Logger;

/**
 * Authorizing Filter
 */
public class SessionFilter implements Filter {

    private static final Logger logger = Logger.getLogger(SessionFilter.class);
    /**
     * Request attribute set after successful validation; its presence alone marks the request
     * valid.
     */
    private static final String VALIDATION_ATTR = "_already_validated_";
    
    protected boolean checkCsrfToken = true;
    
    public void init(FilterConfig filterConfig) throws ServletException {
    	// Get any required data from the filter here
    	String checkCsrfTokenStr = filterConfig.getInitParameter("CHECK_CSRFTOKEN");
        // Only "no" or "false", in any case, disable the check; a missing parameter keeps it on.
        if ( checkCsrfTokenStr != null && 
        	 (checkCsrfTokenStr.equalsIgnoreCase("no") || checkCsrfTokenStr.equalsIgnoreCase("false")) ){
            checkCsrfToken = false;
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {

    	Cookie[] cookies = ((HttpServletRequest)request).getCookies();

        String sessionid = null;
        if(cookies != null) {
            // The first session cookie is used; later ones are ignored.
            for(Cookie c : cookies) {
                if(c.getName().equals(Session.SESSION_COOKIE_NAME)) {
                    sessionid = c.getValue();
                    break;
                }
            }
        }
        
        String csrfToken = null;
        boolean isValid = (request.getAttribute(VALIDATION_ATTR) != null);

        if (!isValid) {
            if (checkCsrfToken) {
                Session session = null;
                try {
                    // A SecurityFault while reading the session becomes an AccessDeniedException.
                    session = Session.getSession(sessionid);
                } catch (SecurityFault sf) {
                    logger.error("can't find session");
                    throw new AccessDeniedException("Forbidden");
                }

                request.getParameterNames();

                // Tokens come only from request parameters here: X-token first, then token.
                csrfToken = request.getParameter(Session.NEW_CSRF_TOKEN_PARAM_NAME);
                if (csrfToken == null || csrfToken.isEmpty()) {
                    logger.error("Didn't find " + Session.NEW_CSRF_TOKEN_PARAM_NAME);

                    csrfToken = request.getParameter(Session.CSRF_TOKEN_PARAM_NAME);
                    if (csrfToken== null || csrfToken.isEmpty()) {
                        logger.error("Didn't find " + Session.CSRF_TOKEN_PARAM_NAME);
                        throw new AccessDeniedException("Forbidden");
                    }
                }

                try {
                    session.checkToken(csrfToken);
                } catch (SecurityException se) {
                    logger.error("Didn't validate CSRF token for session");
                    throw new AccessDeniedException("Forbidden");
                }
            } // end checkCsrfToken

            // At this point we have sessionId and CSRF token
            // Validate session and initialize SecurityContext
            try {
                // Checks the session again, including the client address; with CSRF checking off
                // csrfToken is null and no token comparison happens.
                SecurityContextFactory.set(sessionid, request.getRemoteAddr(), csrfToken);
                request.setAttribute(VALIDATION_ATTR, new Boolean(true)); // don't want to validate again
                isValid = true;
            } catch (SecurityException se) {
                ((HttpServletResponse)response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                if (logger.isDebugEnabled()) {
                    logger.warn("Not authorized (401)", se);
                }
            } catch (SecurityFault sf) {
                ((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN);
                if (logger.isDebugEnabled()) {
                    logger.warn("Forbidden (403).", sf);
                }
            }
        } // end !isValid
        // After sendError isValid stays false, so the chain is skipped and the error response
        // stands.
        if(isValid){
            try {
                chain.doFilter(request, response);
            } finally {
                // Clears the context even when downstream processing throws.
                SecurityContextFactory.reset();
            }
        }
    } // doFilter

    public void destroy() {
        // Any resource cleanup gets done here
    }

}
