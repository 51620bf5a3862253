/*
 * Answers a missed-chunk query in two stages. A JDBC lookup in _objs checks that the object exists
 * and has type DC, and reads its node id. A Thrift StorageStat call then goes over a JMS
 * request-response queue named after that node and returns the count. Both the DataSource and the
 * ConnectionFactory must be injected before any call, and every failure is logged and rethrown.
 */
package com.alvotro.skm.storagestat.impl;

import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.transport.TTransport;
import com.alvotro.skm.fw.thrift.jms.DestinationType;
import com.alvotro.skm.fw.thrift.jms.JMSTransportFactory;
import com.alvotro.skm.fw.thrift.jms.RequestTimeoutException;
import com.alvotro.skm.storagestat.StorageStatService;
import com.alvotro.skm.storagestat.iface.StorageStat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.jms.ConnectionFactory;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Implementation of a service to provide storage statistics
 *
 */
public class StorageStatServiceImpl implements StorageStatService {
    private final static Logger logger = Logger.getLogger(StorageStatServiceImpl.class);
    private ConnectionFactory connectionFactory;
    private DataSource dataSource;
    
    @Override
    public int getMissedChunks(int objid, int startTS, int endTS) throws Exception {
        
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("getCoverage(objid=%d start=%d end=%d)", objid, startTS, endTS));
        }
        
        // Type and subtype are concatenated so one string comparison against DC checks both.
        final String sqlStmt = "SELECT o.otype || o.subtype, o.node_id FROM _objs o WHERE o.obj=?";
        Connection dbConnection = getDBConnection();
        PreparedStatement stmt = null;
        int nodeId = 0;
        
        try {
            stmt = dbConnection.prepareStatement(sqlStmt);
            stmt.setInt(1, objid);
            ResultSet rset = stmt.executeQuery();
            
            // A missing row means an unknown object; the generic catch below logs only its message
            // and rethrows it.
            if (!rset.next()) {
                throw new IllegalArgumentException("Object " + objid + " not found");
            }

            if (!"DC".equals(rset.getString(1))) {
                throw new IllegalArgumentException("Object " + objid + " is not a camera device");
            }
            
            nodeId = rset.getInt(2);
        } catch (SQLException e) {
            // The statement text is logged here only when debug logging is off; the SQLException
            // is kept as the cause.
            if (!logger.isDebugEnabled()) {
                logger.error("getMissedChunks.SQL=" + sqlStmt);
            }
            throw new Exception("Failed to retrieve data from DB", e);
        }
        catch (Exception ex) {
            // logException always rethrows, so any lookup failure leaves the method here and
            // nodeId is never used unset.
            logException(ex, "getCoverage(objid=%d start=%d end=%d)", objid, startTS, endTS);
        }
        finally {
            // Closes the statement and connection on every path, before the remote call starts.
            releaseDBConnection(dbConnection, stmt);
        }
        
        // The braces are regex-escaped for replaceAll; node id 7 gives stratus.node.7.storagestat.
        final String queueName = "stratus.node.{nodeid}.storagestat".replaceAll("\\{nodeid\\}", ""+nodeId);
        final String traceStr = String.format("Sending getMissedChunks(objid=%d,start=%d,end=%d) thrift message to queue %s", objid, startTS, endTS, queueName);
        
        logger.debug(traceStr);

        //send message to node and receive missed chunks info        
        int missedChunks = 0;
        
        TTransport transport = JMSTransportFactory.getReqRespTransport(connectionFactory, DestinationType.QUEUE, queueName);
        try {
            // A transport is created per call and closed in the finally block, even if open or the
            // call fails.
            transport.open();
            
            StorageStat.Client client = new StorageStat.Client(
                    new TBinaryProtocol(transport));
            
            missedChunks = client.getMissedChunks(objid, startTS, endTS);
        } catch (RequestTimeoutException e) {
            logger.error("Timeout on " + traceStr);
            throw new Exception("Timeout on retrieving media information from node");
        } 
        catch (Exception e) {
            logger.error(traceStr + " failed", e);
            throw e;
        } finally {
            transport.close();
        }
            
        return missedChunks;
    }
    
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }
    
    /**
     * Throws rather than returning null when no DataSource was injected.
     */
    private Connection getDBConnection() throws Exception {
        if (dataSource != null) {
            return dataSource.getConnection();
        }

        throw new Exception("DataSource is not set");
    }

    /**
     * Accepts nulls and swallows close errors so cleanup does not replace an exception already
     * being thrown.
     */
    private void releaseDBConnection(Connection conn, Statement stmt) {
        if (stmt != null) {
            try { stmt.close(); } catch(SQLException ex) { /*ignored*/ }
        }
        
        if (conn != null) {
            try { conn.close(); } catch(SQLException ex) { /*ignored*/ }
        }
    }

    /**
     * An IllegalArgumentException is logged as a one-line message without a stack trace, anything
     * else with its stack trace; the exception is then rethrown unchanged.
     */
    private void logException(Exception e, String format, Object ... args) throws Exception {
        if (e instanceof IllegalArgumentException) {
            logger.error( String.format(format, args) + " - " + e.getMessage() );
        }
        else {
            logger.error(String.format(format, args), e);
        }
        throw e;
    }
}
