/*
 * Stores and reads archive-on-demand request rows in av_archive_requests through a DataSource that
 * setDataSource must supply before any database call. A new request is checked against _objs and
 * its AVATARID attribute, given ids from that same query, then inserted. Updates rewrite the
 * mutable columns by requestid. Every read builds SQL text, using the inner WhereClauseBuilder for
 * filters, and passes through getRequestsImpl, which maps each row to a Request. Times are bound
 * and read in GMT/UTC: start and end times are held in seconds, while created and completed times
 * are held in milliseconds.
 */
package com.alvotro.skm.aod.impl;

import com.alvotro.skm.aod.Request;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Encapsulates requests related data access operations
 */
class RequestDAO {
	// === Class Members ====================================================
	private static final Logger logger = Logger.getLogger( RequestDAO.class );
	
	// === Members ===========================================================
	private DataSource dataSource;

	// === Methods ===========================================================
    /**
     * persist new AOD request in DB
     * 
     * @param  request new AOD request with valid values for <i>objid<i>, <i>startTs<i>, <i>endTs<i>,
     * <i>userid<i> (could be null), <i>status<i> and <i>isPrivate<i>
     */
    void persistNewRequest( Request request ) throws Exception {
        String sqlStmt = null;
        PreparedStatement stmt = null;
        // The connection is obtained outside the try, so a missing DataSource or a connect failure
        // reaches the caller directly and is not wrapped as "Failed to create new request".
        Connection dbConnection = getDBConnection();
        
        try {
        	// check configuration and get avatarid and requestid
        	// note, the order of columns is important! In code below we use columnIndex
        	sqlStmt = "SELECT o.otype || o.subtype, o.node_id, CAST(NULLIF(a.val,'') AS numeric), nextval_av_seq_requestid() " +
        			" FROM _objs o " +
        			" LEFT JOIN _obj_attr a ON a.obj=o.obj AND a.attr='AVATARID' " +
        			" WHERE o.obj=?";
        	// The result columns are read by index: 1 is the type code (otype followed by
        	// subtype), 2 is the node, 3 is the avatar id, and 4 is the new request id.
        	stmt = dbConnection.prepareStatement( sqlStmt );
        	stmt.setInt( 1, request.getObjid() );
        	ResultSet rset = stmt.executeQuery();
        	if ( !rset.next() ) {
        		throw new InvalidArgumentException( "Object " + request.getObjid() + " not found" );
        	}
            
        	// Only objects whose otype and subtype together spell "DC" pass this check; a type of
        	// "D" with subtype "C" is accepted.
        	if ( !"DC".equals( rset.getString( 1 ) ) ) {
        		throw new InvalidArgumentException( "Object " + request.getObjid() + " is not a camera device" );        		
        	}
        	
        	// getInt returns 0 for SQL NULL, so wasNull is the real test. The value is NULL when
        	// the LEFT JOIN finds no AVATARID attribute, or when NULLIF turns an empty value into
        	// NULL. The 0 is stored on the request before the exception is thrown.
        	request.setAvatarid( rset.getInt( 3 ) );
        	if ( rset.wasNull() ) {
        		throw new InvalidArgumentException( "Object " + request.getObjid() + " is not an AVATAR camera device" );        		
        	}
        	
        	// The id comes from nextval_av_seq_requestid(), called in the same select, so it is
        	// taken before the insert runs.
        	request.setRequestid( rset.getInt( 4 ) );
        	request.setNodeid( rset.getInt( 2 ) );
        	// createdTs is in epoch milliseconds; getTimeInMillis does not depend on the
        	// calendar's zone.
        	request.setCreatedTs( Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() );

        	// insert new row in DB
            stmt.close();
            sqlStmt = "INSERT INTO av_archive_requests (requestid, avatarid, nodeid, userid, objid, start_time, end_time, " + 
            		"created_time, status, is_private, stream_num) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            stmt = dbConnection.prepareStatement( sqlStmt );
            stmt.setInt( 1, request.getRequestid() );
            stmt.setInt( 2, request.getAvatarid() );
            stmt.setInt( 3, request.getNodeid() );
            if ( request.getUserid() == null ) {
                stmt.setNull( 4, Types.INTEGER );            	
            } else {
                stmt.setInt( 4, request.getUserid() );            	
            }
            stmt.setInt( 5, request.getObjid() );
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Start and end are held in seconds. The long literal forces long arithmetic, so
            // 1700000000 becomes 1700000000000 ms without int overflow. The GMT calendar makes the
            // driver bind the value as UTC wall-clock time.
            stmt.setTimestamp( 6, new Timestamp(request.getStartTs() * 1000l), calendar);
            stmt.setTimestamp( 7, new Timestamp(request.getEndTs() * 1000l), calendar);
            // createdTs is already in milliseconds, so it is not scaled like start and end.
            stmt.setTimestamp( 8, new Timestamp(request.getCreatedTs()), calendar);
            // The status is stored by its enum constant name, which getRequestsImpl turns back
            // into the enum with valueOf.
            stmt.setString( 9, request.getStatus().name() );
            stmt.setBoolean( 10, request.isPrivate() );
            stmt.setInt( 11, request.getStreamNum() );
            stmt.executeUpdate();
        } catch (SQLException e) {
        	// sqlStmt holds whichever statement was running, so the log shows the select or the
        	// insert that failed; the SQLException is kept as the cause.
        	logger.error( "persistNewRequest.SQL=" + sqlStmt );
            throw new Exception( "Failed to create new request", e );
        } finally {
            releaseDBConnection( dbConnection, stmt );
        }
    }
    
    /**
     * persists updated request state information in DB
     * 
     * @param request AOD request to persist
     */
    void persistUpdatedRequest( Request request ) throws Exception {
    	// set completion timestamp for terminal state
        if ( request.getCompletedTs() == null && request.getStatus().isFinal() ) {
        	// The stamp is set only while completedTs is null, so the time from the first persist
        	// in a final status is kept on later updates. It is set on the object before the
        	// write, so it stays set even if the update fails.
        	request.setCompletedTs( Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() );
        }
        
        PreparedStatement stmt = null;
        Connection dbConnection = getDBConnection();
        // avatarid, nodeid, objid, userid, start_time, end_time and created_time are not touched
        // and keep their inserted values. priority is written here although the insert leaves it
        // to the table's default.
        String sqlStmt = "UPDATE av_archive_requests" +
        		" SET status=?, message=?, size=?, downloaded=?, completed_time=?, stream_num=?, is_private=?, priority=? WHERE requestid=?";
        try {
            stmt = dbConnection.prepareStatement( sqlStmt );
            stmt.setString( 1, request.getStatus().name() );
            // Nullable values are bound with setNull and an explicit SQL type; calling setInt on a
            // null Integer would fail when unboxing.
            if ( request.getNote() == null ) {
            	stmt.setNull( 2, Types.VARCHAR );
            } else {
            	stmt.setString( 2, request.getNote() );            	
            }
            
            Integer size = request.getSize();
            if ( size == null ) {
            	stmt.setNull( 3, Types.INTEGER );            	
            } else {
            	stmt.setInt( 3, size );
            }
            
            Integer downloaded = request.getDownloaded();
            if ( downloaded == null ) {
            	stmt.setNull( 4, Types.INTEGER );
            } else {
            	stmt.setInt( 4, downloaded );
            }
            
            if ( request.getCompletedTs() == null ) {
            	stmt.setNull( 5, Types.TIMESTAMP );            
            } else {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                stmt.setTimestamp( 5, new Timestamp( request.getCompletedTs() ), calendar );            	
            }
            stmt.setInt( 6, request.getStreamNum() ); 
            stmt.setBoolean( 7, request.isPrivate() );
            stmt.setInt( 8, request.getPriority() );

            stmt.setInt( 9, request.getRequestid() );
            // The update count is not checked, so an unknown requestid updates zero rows and no
            // error is raised.
            stmt.executeUpdate();            
        } catch (SQLException e) {
        	logger.error( "persistUpdatedRequest.SQL=" + sqlStmt );
            throw new Exception( "Failed to update AOD request in DB", e );            
        } finally {
            releaseDBConnection( dbConnection, stmt );
        }
    }
    
    /**
     * retrieves requests of specified user(s) and matching selection criteria
     * 
     * @param requestids [optional] requestids
     * @param nodeid [optional] node that serves the requests
     * @param avatarid [optional] avatarid of requests
     * @param objid [optional] videodevice that requests were submitted for
     * @param userid [optional] user's identifier
     * @param statusSet [optional] status set
     * @param createdFrom [optional] lowest value for request's creation ts
     * @param createdTo [optional] highest value for request's creation ts
     * @param isPrivate [optional] value for isPrivate boolean attribute
     * @return Requests if found, not-null List object (could be empty if nothing found)
     */
    List<Request> getRequests( int[] requestids, Integer nodeid, Integer avatarid, 
    		                   Integer objid, Integer userid, EnumSet<Request.Status> statusSet,
    		                   Integer createdFrom, Integer createdTo, Boolean isPrivate ) throws Exception {
    	
    	// Each non-null filter adds one condition joined with AND. With no filters there is no
    	// WHERE clause and every row is returned.
    	WhereClauseBuilder whereBuilder = new WhereClauseBuilder();
    	if ( requestids != null ) {
    		// A null or empty array adds nothing. One id gives "requestid=5", and several give
    		// "requestid IN (5,7)".
    		whereBuilder.append( "requestid", requestids );
    	}
    	if ( userid != null ) {
    		// The left part carries the operator and the value is appended unquoted, giving for
    		// example "userid=12".
    		whereBuilder.append( "userid=", userid.intValue() );
    	}
    	if ( nodeid != null ) {
    		whereBuilder.append( "nodeid=", nodeid.intValue() );
    	}
    	if ( avatarid != null ) {
    		whereBuilder.append( "avatarid=", avatarid.intValue() );
    	}
    	if ( objid != null ) {
    		whereBuilder.append( "objid=", objid.intValue() );
    	}
    	if ( createdFrom != null ) {
    		// Seconds are turned into milliseconds and formatted as a GMT literal. Both bounds are
    		// inclusive.
    		whereBuilder.appendTs( "created_time>=", createdFrom.intValue() * 1000l );
    	}
    	if ( createdTo != null ) {
    		whereBuilder.appendTs( "created_time<=", createdTo.intValue() * 1000l );
    	}
    	if ( isPrivate != null ) {
    		// The boolean filter is written as the quoted literal '1' or '0'.
    		whereBuilder.append( "is_private=", isPrivate ? "'1'" : "'0'" );
    	}
		// This call is made even when no status filter is given, because the builder ignores a
		// null or empty set.
		whereBuilder.append( "status", statusSet );
        // The column order must match the 16 indexes read in getRequestsImpl; the same list is
        // repeated in the single-request queries below.
        String sqlStmt = "SELECT requestid, avatarid, nodeid, objid, start_time at time zone 'UTC'," +
                " end_time at time zone 'UTC', created_time at time zone 'UTC', userid, priority, status, " +
                "message, size, downloaded, completed_time at time zone 'UTC', is_private, stream_num " +
		        " FROM av_archive_requests" + whereBuilder.toString() + " ORDER BY requestid";
		// Rows come back sorted by requestid. On a SQL error the list may be partial or empty
		// rather than an exception being thrown.
		return getRequestsImpl( sqlStmt );    
    }

    /**
     * retrieves the single request with specified requestid
     * 
     * @param requestid
     * @return Request if found, null otherwise
     */
    Request getRequest(int requestid) throws Exception {
        // requestid is an int, so it is concatenated into the SQL as a plain number.
        String sqlStmt = "SELECT requestid, avatarid, nodeid, objid, start_time at time zone 'UTC'," +
                " end_time at time zone 'UTC', created_time at time zone 'UTC', userid, priority, status, " +
                "message, size, downloaded, completed_time at time zone 'UTC', is_private, stream_num " +
		        " FROM av_archive_requests WHERE requestid=" + requestid;
		List<Request> requests = getRequestsImpl(sqlStmt);
		return requests != null && !requests.isEmpty() ? requests.get(0) : null;
    }

    /**
     * retrieves the single current request (if any) for the specified AVATAR camera
     * 
     * @param avatarid id of avatar camera
     * @return current Request if found, null otherwise
     */
    Request getCurrentRequest(int avatarid) throws Exception {
        // Picks the QUEUED or PROCESSING request with the smallest requestid for this camera.
        String sqlStmt = "SELECT requestid, avatarid, nodeid, objid, start_time at time zone 'UTC'," +
            " end_time at time zone 'UTC', created_time at time zone 'UTC', userid, priority, status, " +
            "message, size, downloaded, completed_time at time zone 'UTC', is_private, stream_num " +
	        " FROM av_archive_requests WHERE avatarid=" + avatarid +
	        " AND status IN ('QUEUED', 'PROCESSING')" +
	        " ORDER BY requestid LIMIT 1";
		List<Request> requests = getRequestsImpl(sqlStmt);
	    return requests != null && !requests.isEmpty() ? requests.get(0) : null;
    }

    /**
     * retrieves current requests (oldest queued or processing request per AVATAR camera,
     * limited to the first one by requestid)
     * 
     * @return not-null List of current requests (empty if nothing found)
     */
    List<Request> getCurrentRequests() throws Exception {
        // The inner query takes the smallest QUEUED or PROCESSING requestid per avatarid. The
        // outer LIMIT 1 then keeps only the lowest of those, so the list holds at most one
        // request.
        String sqlStmt = "SELECT requestid, avatarid, nodeid, objid, start_time at time zone 'UTC'," +
            " end_time at time zone 'UTC', created_time at time zone 'UTC', userid, priority, status, " +
            "message, size, downloaded, completed_time at time zone 'UTC', is_private, stream_num " +
	        " FROM av_archive_requests WHERE requestid IN (" +
			 "SELECT min(requestid) FROM av_archive_requests WHERE status IN ('QUEUED', 'PROCESSING') GROUP BY avatarid" +
			") ORDER BY requestid LIMIT 1";
		return getRequestsImpl(sqlStmt);
    }

    // === Internal Methods ==================================================
    private List<Request> getRequestsImpl( String sqlStmt ) throws Exception {
		// The guard skips building the log string when debug logging is off; the catch block below
		// relies on this to avoid logging the SQL twice.
		if ( logger.isDebugEnabled() ) {
			logger.debug( "getRequestsImpl.SQL=" + sqlStmt );
		}
		// Rows are added in result order. The list is returned even when the query fails partway.
		List<Request> requests = new LinkedList<Request>();
    	Connection dbConnection = getDBConnection();
    	Statement stmt = null;
    	
    	try {
        	stmt = dbConnection.createStatement();
  		    ResultSet rset = stmt.executeQuery( sqlStmt );
  		    while (rset.next()) {
  		    	Request request = new Request();
  		    	request.setRequestid( rset.getInt( 1 ) );
  		    	request.setAvatarid( rset.getInt( 2 ) );
  		    	request.setNodeid( rset.getInt( 3 ) );
  		    	request.setObjid( rset.getInt( 4 ) );
	  		    // The stored milliseconds are cut to whole seconds, so 1700000000123 ms becomes
	  		    // 1700000000.
	  		    request.setStartTs( (int) (rset.getTimestamp(5).getTime() / 1000l) );
	  		    request.setEndTs( (int) (rset.getTimestamp(6).getTime() / 1000l) );
	  		    // created_time keeps full milliseconds, matching how persistNewRequest sets
	  		    // createdTs.
	  		    request.setCreatedTs( rset.getTimestamp(7).getTime() );
	  		    // getInt returns 0 for SQL NULL, so a request inserted with a null userid reads
	  		    // back as 0.
	  		    request.setUserid( rset.getInt( 8 ) );
	  		    request.setPriority( rset.getInt( 9 ) );
	  		    try {
	  		    	// An unknown status name makes valueOf throw. It is rethrown as a plain
	  		    	// Exception, which the SQLException catch does not swallow, so the whole call
	  		    	// fails; the finally block still releases the connection.
	  		    	request.setStatus(Request.Status.valueOf(rset.getString( 10 )) );
	  		    } catch (IllegalArgumentException e ) {
	 	        	throw new Exception( "Failed to retrieve data from DB: invalid request status" +
	 	        	        " (requestid=" + request.getRequestid() + ")" );
	  		    }
	  		    // A NULL size or downloaded value arrives as 0 through getInt.
	  		    request.setProgressAttr( rset.getString( 11 ), rset.getInt( 12 ), rset.getInt( 13 ) );
	  		    // completed_time is nullable, and completedTs is left unset when it is NULL.
	  		    Timestamp ts = rset.getTimestamp(14);
	  		    if ( ts != null ) {
	  		    	request.setCompletedTs( ts.getTime() );
	  		    }
	  		    request.setPrivate( rset.getBoolean( 15 ) );
	  		    request.setStreamNum( rset.getInt( 16 ) );
	  		    requests.add( request );
  		    }
        } catch (SQLException e) {
        	// the statement was already logged at debug level
        	if ( !logger.isDebugEnabled() ) {
				// The SQL is logged here only when debug logging has not already shown it.
				logger.error( "getRequests.SQL=" + sqlStmt );        		
        	}
        	// don't throw exception, just log it... at least some of returned data could be valid
        	logger.error("Failed to retrieve data from DB: " + e );
        } finally {
            releaseDBConnection( dbConnection, stmt );
		}
    	// Requests mapped before a SQL error are returned to the caller.
    	return requests;
    }

    /**
     * Fails with a plain Exception if setDataSource has not been called. Each call asks the
     * DataSource for a new connection.
     */
    private Connection getDBConnection() throws Exception {
    	if ( dataSource == null ) {
    		throw new Exception( "DataSource is not set" );
    	}
        return dataSource.getConnection();
    }

    /**
     * Close errors are ignored so they cannot hide an exception from the try block. The statement
     * is closed before its connection.
     */
    private void releaseDBConnection( Connection conn, Statement stmt ) {
    	if ( stmt != null ) {
    		try {
    			stmt.close();
    		} catch( SQLException e ) {}
    	}
        if (conn != null) {
            try {
                conn.close();
            } catch( SQLException e ) {}
        }
    }

	/**
	 * Must be called before any persist or get method, or getDBConnection throws.
	 */
	void setDataSource(DataSource dataSource) {
	    this.dataSource = dataSource;
	}

    // === Internal Classes ==================================================
    class WhereClauseBuilder {
        /**
         * Conditions build up here separated by " AND "; the first one added gets no prefix.
         */
        StringBuilder whereClause = new StringBuilder();
        /**
         * The calendar is created lazily once and reused across appendTs calls.
         */
        Calendar calendar = null;

    	/**
    	 * The value is appended unquoted, so leftPart must end with the operator.
    	 */
    	public void append(String leftPart, int value) {
            if ( whereClause.length() > 0 ) {
            	whereClause.append(" AND ");
            }
            whereClause.append(leftPart).append(value);
    	}

    	/**
    	 * The value is appended as given, so the caller supplies any quotes.
    	 */
    	public void append(String leftPart, String value) {
            if ( whereClause.length() > 0 ) {
            	whereClause.append(" AND ");
            }
            whereClause.append(leftPart).append(value);
    	}

    	/**
    	 * A null or empty set adds nothing, not even " AND ". One element gives status='QUEUED'.
    	 * Several give an IN list of quoted names in enum declaration order, which is EnumSet's
    	 * iteration order.
    	 */
    	public void append(String columnName, EnumSet<? extends Enum<?>> eset) {
    		if ( eset == null || eset.isEmpty() ) {
    			return;
    		}
    		
            if ( whereClause.length() > 0 ) {
            	whereClause.append(" AND ");
            }
            if ( eset.size() == 1 ) {
           		whereClause.append(columnName).append("='").append(eset.iterator().next().name()).append('\'');            	
            } else {
        		// commaFlag puts a comma before every element except the first.
        		boolean commaFlag = false;
        		whereClause.append(columnName).append(" IN (");
            	for (Enum<?> e : eset) {
            		if ( commaFlag ) {
            			whereClause.append(',');
            		} else {
            			commaFlag = true;
            		}
					whereClause.append('\'').append(e.name()).append('\'');
				}
            	whereClause.append(')');
            }
    	}

    	public void appendTs(String leftPart, long value) {
            if ( whereClause.length() > 0 ) {
            	whereClause.append(" AND ");
            }
            if (calendar == null) {
            	calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));       		
            }
            calendar.setTimeInMillis(value);
            // %tF and %tT render the date as yyyy-mm-dd and the time as HH:MM:SS in the calendar's
            // GMT zone. Milliseconds are dropped, so 1500 and 1000 ms give the same literal.
            whereClause.append(leftPart).append(String.format("'%1$tF %1$tT'", calendar)); 		
    	}

    	public void append(String columnName, int[] values) {
    		if ( values == null || values.length == 0 ) {
    			return;
    		}
    		
            if ( whereClause.length() > 0 ) {
            	whereClause.append(" AND ");
            }
			// A single value uses equality and returns early, so no IN list is built.
			if (values.length == 1) {
			    whereClause.append(columnName).append('=').append(values[0]);
			    return;
			}
    		
    		boolean commaFlag = false;
    		whereClause.append(columnName).append(" IN (");
        	for (int value : values) {
        		if ( commaFlag ) {
        			whereClause.append(',');
        		} else {
        			commaFlag = true;
        		}
				whereClause.append(value);
			}
        	whereClause.append(')');
    	}

		@Override
    	public String toString() {
    		// The leading space lets the result be appended straight after the table name; the
    		// result is empty when no condition was added.
    		return whereClause.length() > 0 ? " WHERE " + whereClause.toString() : "";
    	}
    }
}
