/*
 * Authenticates SOAP calls by one of three paths, chosen per message in handleMessage. A session
 * cookie is validated directly and binds that user's SecurityContext. When the database attribute
 * disables WS-Security, the system context is bound instead. Otherwise standard WSS4J processing
 * runs, and the nested validator treats a UsernameToken named SESSID as carrying a session id.
 * Each path that binds a context also adds SecurityContextResetInterceptor to the chain, and
 * createSecurityContext hands the bound context to the WSS4J base class.
 */
package com.alvotro.skm.security.interceptors;

import com.alvotro.skm.fw.security.SecurityFault;

import java.security.Principal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.security.SecurityContext;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.log4j.Logger;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.message.token.UsernameToken;
import org.apache.ws.security.validate.UsernameTokenValidator;

/**
 * WSAuthorizationFilter
 */
public class WSAuthorizationFilter extends WSS4JInInterceptor {

    private static final Logger logger = Logger.getLogger(WSAuthorizationFilter.class);
    
    /**
     * Username that marks a UsernameToken whose password is a session id.
     */
    protected static String SESSION_USERNAME = "SESSID";

    /**
     * Installed into the WSS4J configuration by computeAction.
     */
    protected SidTokenValidator sidTokenValidator = new SidTokenValidator();
    
    protected SecurityContextResetInterceptor scrInterceptor =
        new SecurityContextResetInterceptor();
    
    /**
     * Set from CHECK_WSSECURITY; when true, calls without a session cookie run under the system
     * context and WSS actions are ignored.
     */
    protected boolean ignoreWSSAction = false;

    public WSAuthorizationFilter() {
        Map<String, Object> properties = getProperties();
        // Defaults to UsernameToken processing unless an action was already configured.
        if (! properties.containsKey(WSHandlerConstants.ACTION)) {
            properties.put(WSHandlerConstants.ACTION, WSHandlerConstants.USERNAME_TOKEN);
        }
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {

        // A session cookie takes precedence over WSS token info

        HttpServletRequest request = (HttpServletRequest)message.get(AbstractHTTPDestination.HTTP_REQUEST);
        String sessionid = null;
        
        if (request != null) {

            Cookie[] cookies = request.getCookies();

            if (cookies != null) {

                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals(Session.SESSION_COOKIE_NAME)) {
                        sessionid = cookie.getValue();
                        // The first session cookie wins.
                        break;
                    }
                }
            } // if( cookies != null)
        } // if ( request != null)

        if (sessionid != null) {

            try {
                // Only existence, status and user id are checked; null address and token skip the
                // IP and CSRF comparisons in Session.validate.
                SecurityContextFactory.set(sessionid, null, null);
                // Set context for current requester.
                message.put(SecurityContext.class, com.alvotro.skm.security.service.SecurityContext.get());
                // Ensure SecurityContext is released when processing is over
                message.getInterceptorChain().add(scrInterceptor);
            } catch (SecurityFault sf) {
                logger.debug("Failed to validate session", sf);
                // Failures such as an unreadable session file become a server fault with status
                // 403.
                Fault fault = new Fault(sf, Fault.FAULT_CODE_SERVER);
                fault.setMessage("Failed to validate session");
                fault.setStatusCode(HttpServletResponse.SC_FORBIDDEN);
                throw fault;
            } catch (SecurityException e) {
                logger.debug("Failed to validate session", e);
                // An invalid or closed session becomes a client fault with status 401.
                Fault fault = new Fault(e, Fault.FAULT_CODE_CLIENT);
                fault.setStatusCode(HttpServletResponse.SC_UNAUTHORIZED);
                throw fault;
            }

        } else if (ignoreWSSAction) {
            // Local security context
            SecurityContextFactory.setSystemSecurityContext();
            // Set context for current requester.
            message.put(SecurityContext.class, com.alvotro.skm.security.service.SecurityContext.get());
            // Ensure SecurityContext is released when processing is over
            message.getInterceptorChain().add(scrInterceptor);
        } else {
            // Assume incoming SOAP call has WSS token info
            super.handleMessage(message);
        }
    }

    @Override
    protected void computeAction(SoapMessage msg, RequestData reqData)
        throws WSSecurityException
    {
        // When WSS actions are ignored no validator is swapped in; otherwise every UsernameToken
        // goes through SidTokenValidator.
        if (!ignoreWSSAction) {
            WSSConfig wssConfig = reqData.getWssConfig();
            if (wssConfig != null) {
                wssConfig.setValidator(WSSecurityEngine.USERNAME_TOKEN, sidTokenValidator);
            }
        }
        super.computeAction(msg, reqData);
    }

    protected SecurityContext createSecurityContext(final Principal p) {
        // Hands the base class the context bound by SidTokenValidator instead of one built from
        // the principal.
        return com.alvotro.skm.security.service.SecurityContext.get(); // returns null if no session is registered for this thread
    }

    /**
     * Inner class so it can reach the outer scrInterceptor and logger.
     */
    class SidTokenValidator extends UsernameTokenValidator {
        @Override
        protected void verifyPlaintextPassword(UsernameToken usernameToken, RequestData data)
            throws WSSecurityException
        {
            String user = usernameToken.getName();
            // Name "SESSID" with a session id as password binds that user; any other name gets the
            // standard plaintext password check.
            if (SESSION_USERNAME.equals(user)) {
                String sessionid = usernameToken.getPassword();
                try {
                    SecurityContextFactory.set(sessionid, null, null);
                    SoapMessage message = (SoapMessage)data.getMsgContext();
                    if (message != null) {
                        // With no message context, no reset interceptor is added.
                        message.getInterceptorChain().add(scrInterceptor);
                    }
                } catch (SecurityException e) {
                    logger.debug("Failed to validate session", e);
                    // A rejected session becomes FAILED_AUTHENTICATION with its reason, while a
                    // SecurityFault below becomes a generic FAILURE.
                    throw new WSSecurityException(WSSecurityException.FAILED_AUTHENTICATION, e.getMessage());
                } catch (SecurityFault sf) {
                    logger.debug("Failed to validate session", sf);
                    throw new WSSecurityException(WSSecurityException.FAILURE);
                }
            } else {
                super.verifyPlaintextPassword(usernameToken, data);
            }
        }  
    }

    public void setDataSource(DataSource dataSource){
        Statement stmt = null;
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.createStatement();
            ResultSet rset = stmt.executeQuery("SELECT val FROM _obj_attr where obj=53 AND attr='CHECK_WSSECURITY'");
            if (rset.next()){
                // Only "no", in any case, turns WSS checking off; a missing row or failed query
                // leaves the setting unchanged and skips setIgnoreActions.
                ignoreWSSAction = "no".equalsIgnoreCase(rset.getString(1));
                super.setIgnoreActions(ignoreWSSAction);
            }
        } catch (SQLException e) {
            Logger logger = Logger.getLogger(RSAuthorizationFilter.class);
            logger.error("Failed to get system attribute CHECK_WSSECURITY", e);
        } finally {
            if (stmt != null){
                // Closing the statement also closes its ResultSet under JDBC rules.
                try { stmt.close(); } catch (SQLException e) {}
            }
            if (conn != null){
                try { conn.close(); } catch (SQLException e) {}
            }
        }        
    }
}
