/*
 * Adapts AuthorizingInterceptor to the CXF JAX-RS RequestHandler contract. Each request runs
 * through a private interceptor instance, and an AccessDeniedException becomes a 403 response
 * instead of propagating. Role settings are forwarded to that interceptor, and setDataSource reads
 * a database attribute that turns its CSRF check on or off.
 */
package com.alvotro.skm.security.interceptors;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.sql.DataSource;
import javax.ws.rs.core.Response;

import org.apache.cxf.interceptor.security.AccessDeniedException;
import org.apache.cxf.jaxrs.ext.RequestHandler;
import org.apache.cxf.jaxrs.model.ClassResourceInfo;
import org.apache.cxf.message.Message;
import org.apache.log4j.Logger;

/**
 * Authorizing RequestHandler for REST interface
 */
public class RSAuthorizationFilter implements RequestHandler {

    private static final Logger logger = Logger.getLogger(RSAuthorizationFilter.class);
    private AuthorizingInterceptor interceptor;

    public RSAuthorizationFilter() {
        interceptor = new AuthorizingInterceptor();
    }

    public Response handleRequest(Message message, ClassResourceInfo resourceClass) {
        try {
            interceptor.handleMessage(message);
            return null; // If the response is null then processing goes on
        } catch (AccessDeniedException ex) {
            if (logger.isDebugEnabled()) {
                // Written only when debug logging is enabled.
                logger.warn("Forbidden (403)", ex);
            }
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

    public void setMethodRolesMap(Map<String, String> map) {
        // Both role setters feed the wrapped interceptor's getExpectedRoles lookup.
        interceptor.setMethodRolesMap(map);
    }

    public void setGlobalRoles(String roles) {
        interceptor.setGlobalRoles(roles);
    }

    public void setSecuredObject(Object securedObject) {
        throw new UnsupportedOperationException("Annotated object filtering is not supported");
    }

    public void setDataSource(DataSource dataSource){
        // Checking stays on if no row is found or the query fails.
        boolean checkCsrfToken = true;
        Statement stmt = null;
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            stmt = conn.createStatement();
            ResultSet rset = stmt.executeQuery("SELECT val FROM _obj_attr where obj=53 AND attr='CHECK_CSRFTOKEN'");
            if (rset.next()){
                // Only "no", in any case, disables the check: "NO" gives false, while "false" or
                // "off" keep it on, unlike SessionFilter's init parameter.
                checkCsrfToken = !"no".equalsIgnoreCase(rset.getString(1));
            }
        } catch (SQLException e) {
            logger.error("Failed to get system attribute CHECK_CSRFTOKEN", e);
        } finally {
            // Closing the statement also closes its ResultSet under JDBC rules.
            if (stmt != null){
                try { stmt.close(); } catch (SQLException e) {}
            }
            if (conn != null){
                try { conn.close(); } catch (SQLException e) {}
            }
        }        
        interceptor.setCheckCsrfToken(checkCsrfToken);
    }
}
