/*
 * Serves storage-management data over JAX-RS GET requests, reading and updating node, volume and
 * log tables through a JDBC DataSource. Each request opens its own connection with getDBConnection
 * and hands it to releaseDBConnection in a finally block. setDataSource must be called before any
 * request, and setAuditService before any request that changes a volume. The three volume-changing
 * methods build an AuditEntry and submit it only after the update succeeds. Each SQLException is
 * logged with the failing SQL and rethrown wrapped in a plain Exception, and bad input is also
 * reported as a plain Exception.
 */
package com.alvotro.skm.smservice;

import com.alvotro.skm.fw.security.AuditEntry;
import com.alvotro.skm.fw.security.AuditService;
import com.alvotro.skm.smservice.types.Domain;
import com.alvotro.skm.smservice.types.LogEntry;
import com.alvotro.skm.smservice.types.LogEntryList;
import com.alvotro.skm.smservice.types.Node;
import com.alvotro.skm.smservice.types.Result;
import com.alvotro.skm.smservice.types.Volume;
import com.alvotro.skm.smservice.types.VolumeParams;
import com.alvotro.skm.smservice.types.VolumeParamsList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.sql.DataSource;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

@Path("/")
public class SMService {

	/**
	 * Category passed to every AuditService.createEntry call in this class.
	 */
	private static final int AUDIT_SM_CATEGORY = 27;

	private static final Logger logger = Logger.getLogger(SMService.class);

	/**
	 * getDBConnection throws when this is still null.
	 */
	protected DataSource dataSource;
	/**
	 * Only setVolumeParams, wheelsVolumeCommand and unusedVolumeCommand use it; the read methods
	 * and nodeScan never do.
	 */
	protected AuditService audit;

	/**
	 * Builds the whole domain tree in two queries on one statement: first every node, indexed by
	 * nodeid, then the volumes of both pools, each attached to its node.
	 */
	@GET
	@Path("/get_domain")
	@Produces(MediaType.TEXT_XML)
	public Domain getDomain() throws Exception {
		logger.debug("getDomain()");	

		Domain domain = new Domain();
		// SimpleDateFormat is not thread-safe, so a new one is made per call; the timestamp is
		// rendered in UTC with milliseconds.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		df.setTimeZone( TimeZone.getTimeZone("UTC") );
		domain.setTimestamp( df.format( new Date() ) );
		
		String sql = null;
		Statement stmt = null;
		Connection conn = getDBConnection();
		try {
			sql = 
		  "SELECT nodeid,name,cmd,target,stime,cmd_end,alive "+
		  "FROM sm_nodes ORDER BY name";
			stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);
			// Lets the volume pass find each row's Node directly; node order stays the name order
			// of the first query.
			HashMap<String,Node> nodeIndex = new HashMap<String,Node>();
			
			while ( rset.next() ) {
				Node node = new Node();
				node.setNodeId( rset.getString("nodeid") );
				node.setName( rset.getString("name") );
				node.setCmd( rset.getString("cmd") );
				node.setTarget( rset.getString("target") );
				node.setStime( rset.getString("stime") );
				node.setCmdEnd( rset.getString("cmd_end") );
				node.setAlive( rset.getString("alive") );
				domain.getNodes().add(node);
				nodeIndex.put( node.getNodeId(), node );
			}
			
			rset.close();
			
			// The unused branch selects null for used, write, cst and ost and the wheels branch
			// selects null for cmd, so both branches share one column list. UNION ALL takes column
			// names from the first branch, which is why the literal 'unused' is read as pool.
			sql = 
		  "SELECT 'wheels' as pool, w.nodeid, w.id, w.name, w.target, w.mount_options, s.size, s.free, s.limit_write, s.stime, s.used, s.write, sm_cst.cst, sm_ost.ost, null as cmd "+
		  "FROM sm_wheels w, sm_stat s, sm_cst, sm_ost "+
		  "WHERE w.id = s.id and w.id = sm_cst.id and w.id = sm_ost.id "+
		  "UNION ALL "+
		  "SELECT 'unused', nodeid, id, name, target, mount_options, size, free, limit_write, stime, null, null, null, null, cmd "+
		  "FROM sm_unused "+
		  "ORDER BY name";
			// Executing a new query on the same Statement replaces the first ResultSet, which is
			// already closed above.
			rset = stmt.executeQuery(sql);
			while ( rset.next() ) {
				Volume volume = new Volume();
				volume.nodeid = rset.getString("nodeid");
				Node node = nodeIndex.get(volume.nodeid);
				// Volumes whose nodeid matches no row of sm_nodes are left out of the reply.
				if ( node==null ) continue;
				volume.pool = rset.getString("pool");
				volume.id = rset.getString("id");
				volume.name = rset.getString("name");
				volume.target = rset.getString("target");
				volume.mountOptions = rset.getString("mount_options");
				volume.size = rset.getString("size");
				volume.free = rset.getString("free");
				volume.limitWrite = rset.getString("limit_write");
				volume.stime = rset.getString("stime");
				volume.used = rset.getString("used");
				volume.write = rset.getString("write");
				volume.cst = rset.getString("cst");
				volume.ost = rset.getString("ost");
				volume.cmd = rset.getString("cmd");
				node.getVolumes().add( volume );
			}
		}
		catch (SQLException e) {
			logger.error("Failed to retrieve data from DB. SQL="+sql, e);
			throw new Exception("Failed to retrieve data from DB", e);
		}
		finally {
			// Runs on success and failure; closing the statement also closes the open ResultSet.
			releaseDBConnection(conn, stmt);
		}
		
		return domain;
	}
	
	
	/**
	 * Returns the name, write limit, target and mount options of each row in the chosen pool table
	 * that matches both ids. This is usually one row but can be none, which gives an empty list.
	 */
	@GET
	@Path("/get_vol_params")
	@Produces(MediaType.TEXT_XML)
	public VolumeParamsList getVolumeParams(@QueryParam("nid") String nodeid, @QueryParam("vid") String volumeid, 
			@QueryParam("pool") String pool) throws Exception {
		logger.debug( String.format("getVolumeParams(nodeid=%s volumeid=%s pool=%s)", nodeid, volumeid, pool) );
		
		// The ids are checked before any connection is opened.
		if ( nodeid == null || nodeid.isEmpty() )
			throw new Exception("Invalid or missing parameter 'node id'");
		if ( volumeid == null || volumeid.isEmpty() )
			throw new Exception("Invalid or missing parameter 'volume id'");

		VolumeParamsList paramsList = new VolumeParamsList();
		// The table name can only be one of the two values getPoolTableName returns, and both ids
		// are bound as parameters. An invalid pool throws here before a connection is taken.
		String sql = "SELECT name, limit_write, target, mount_options FROM "+getPoolTableName(pool)+" WHERE nodeid=? and id=?";
		Connection conn = getDBConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, nodeid);
			stmt.setString(2, volumeid);
			ResultSet rset = stmt.executeQuery();
			while ( rset.next() ) {
				VolumeParams params = new VolumeParams();
				params.setName( rset.getString("name") );
				// getInt returns 0 for SQL NULL, so wasNull tells a real 0 from a missing limit,
				// and a missing limit becomes a null Integer.
				int lw = rset.getInt("limit_write");
				params.setLimitWrite( rset.wasNull() ? null : new Integer(lw) );
				params.setTarget( rset.getString("target") );
				params.setMountOptions( rset.getString("mount_options") );
				paramsList.getParams().add( params );
			}
		}
		catch (SQLException e) {
			logger.error("Getting data from "+getPoolTableName(pool)+" failed. SQL="+sql, e);
			throw new Exception("Failed to retrieve data from DB", e);
		}
		finally {
			releaseDBConnection(conn, stmt);
		}
		
		return paramsList;
	}

	
	/**
	 * Compares the four submitted values with the stored row, writes only the changed columns in
	 * one UPDATE and records the changes in one audit entry. An empty or missing parameter clears
	 * a stored value, so a caller must resend every value it wants to keep.
	 */
	@GET
	@Path("/set_vol_params")
	@Produces(MediaType.TEXT_XML)
	public Result setVolumeParams(@QueryParam("nid") String nodeid, @QueryParam("vid") String volumeid, 
			@QueryParam("pool") String pool,
			@QueryParam("name") String name, @QueryParam("limit_write") String limit_write, 
			@QueryParam("target") String target, @QueryParam("mount_options") String mount_options) 
			throws Exception {
		logger.debug( String.format("setVolumeParams(nodeid=%s volumeid=%s)", nodeid, volumeid) );
		
		if ( nodeid == null || nodeid.isEmpty() )
			throw new Exception("Invalid or missing parameter 'node id'");
		if ( volumeid == null || volumeid.isEmpty() )
			throw new Exception("Invalid or missing parameter 'volume id'");

		String tableName = getPoolTableName(pool);
		
		Result response = new Result();
		String sql = null;
		PreparedStatement stmt = null;
		Connection conn = getDBConnection();
		try {
			// get current data
			sql = "SELECT o.obj as nodeid, t.name, t.limit_write, t.target, t.mount_options  FROM "+tableName+" t "+
			 "LEFT JOIN _objs o ON t.nodeid = o.name AND o.otype='D' AND o.subtype='N' WHERE t.nodeid=? and t.id=?";
			// The LEFT JOIN keeps the volume row when the node has no matching _objs entry; nodeid
			// then reads as NULL.
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, nodeid);
			stmt.setString(2, volumeid);
			ResultSet rset = stmt.executeQuery();
			// With no matching row nothing is updated or audited.
			if ( ! rset.next() ) {
				throw new Exception("Volume or node not found");
			}

			// create audit & update statements
			int nodeObjId=rset.getInt("nodeid"); if ( rset.wasNull() ) nodeObjId = 0;
			// A node without an _objs row is audited under object id 0.
			AuditEntry ae = this.audit.createEntry( AUDIT_SM_CATEGORY, nodeObjId );
			ae.addParameter("ChangeParameters");
			ae.addParameter(volumeid);
			StatementBuilder stmtBuilder = new StatementBuilder("UPDATE "+tableName+" SET ");
			// The call order fixes the order of SET columns and their bound values. Example:
			// stored name 'a' and limit_write 10, submitted name 'b', limit_write '' and target
			// and options unchanged, gives SET name=? , limit_write=? bound to 'b' and NULL.
			trackParamUpdate("name", rset.getString("name"), name, ae, stmtBuilder, Types.VARCHAR);
			trackParamUpdate("limit_write", rset.getString("limit_write"), limit_write, ae, stmtBuilder, Types.INTEGER);
			trackParamUpdate("target", rset.getString("target"), target, ae, stmtBuilder, Types.VARCHAR);
			trackParamUpdate("mount_options", rset.getString("mount_options"), mount_options, ae, stmtBuilder, Types.VARCHAR);
			// The SELECT statement is closed and nulled before the UPDATE is prepared, so the
			// finally block closes only the statement still open.
			stmt.close(); stmt = null;

			int rowsUpdated = 1; // if nothing to update, consider it updated successfully
			if ( stmtBuilder.hasParameters() ) {
				// Both ids are bound after the SET values, matching the order of the placeholders.
				stmtBuilder.append("WHERE").append(Types.VARCHAR,"nodeid",nodeid).append("AND").append(Types.VARCHAR,"id",volumeid);
				sql = stmtBuilder.toString();
				stmt = stmtBuilder.prepareStatement(conn);
				rowsUpdated = stmt.executeUpdate();
				// Throwing here skips the audit submit below.
				if ( rowsUpdated <= 0 ) {
					throw new Exception("No rows updated.");
				}
			}
			
			// The audit entry is submitted only after the update, if any, succeeded. When nothing
			// changed it is still submitted, holding only its two parameters.
			response.setRowsUpdated( rowsUpdated );
			
			// audit on success
			this.audit.submit(ae);
		}
		catch (SQLException e) {
			logger.error("Updating sm_nodes failed. SQL="+sql, e);
			throw new Exception("Failed to modify data in DB", e);
		}
		finally {
			releaseDBConnection(conn, stmt);
		}
		
		return response;
	}

	
	/**
	 * Checks the requested command against the volume's current ost state and, if the state allows
	 * it, writes the command into sm_cst.cst for that volume, then audits the change.
	 */
	@GET
	@Path("/vol_wheels_cmd")
	@Produces(MediaType.TEXT_XML)
	public Result wheelsVolumeCommand(@QueryParam("vid") String volumeid, @QueryParam("cmd") String cmd) throws Exception {
		logger.debug( String.format("submitVolumeCommand(volumeid=%s cmd=%s)", volumeid, cmd) );
		
		if ( volumeid == null || volumeid.isEmpty() )
			throw new Exception("Invalid or missing parameter 'volume id'");
		if ( cmd == null || cmd.isEmpty() )
			throw new Exception("Invalid or missing parameter 'command'");

		Result response = new Result();
		String sql = null;
		PreparedStatement stmt = null;
		Connection conn = getDBConnection();
		try {
			// The inner join needs the volume in both sm_ost and sm_wheels; the LEFT JOIN to _objs
			// only supplies the audit object id.
			sql = "SELECT o.ost, w.name as volname, s.obj as nodeid FROM sm_ost o INNER JOIN sm_wheels w ON w.id = o.id "+
			      "LEFT JOIN _objs s ON w.nodeid = s.name AND s.otype='D' AND s.subtype='N' "+
				  "WHERE o.id=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, volumeid);
			ResultSet rset = stmt.executeQuery();
			if ( ! rset.next() ) {
				throw new Exception("Volume '"+volumeid+"' not found");
			}

			String v_status = rset.getString("ost");
			String volumeName = rset.getString("volname");
			int nodeId = rset.getInt("nodeid"); if ( rset.wasNull() ) nodeId=0;
			
			stmt.close();
			stmt = null;
			
			// Upper-casing makes the command case-insensitive, and the stored state is compared
			// ignoring case. OFFLINE is refused if the volume is already offline, ONLINE needs
			// OFFLINE or SUSPEND, SUSPEND is refused if already suspended and DEMOTE needs
			// OFFLINE. For example, 'online' with ost 'suspend' passes and writes ONLINE.
			cmd = cmd.toUpperCase();
			if ( cmd.equals("OFFLINE") ) {
				if ( v_status.equalsIgnoreCase("OFFLINE"))
					throw new Exception("Volume is already in 'OFFLINE' state.");
			}
			else if ( cmd.equals("ONLINE") ) {
				if ( !(v_status.equalsIgnoreCase("OFFLINE") || v_status.equalsIgnoreCase("SUSPEND")) )
					throw new Exception("Volume state don't match the requirements");
			}
			else if ( cmd.equals("SUSPEND") ) {
				if ( v_status.equalsIgnoreCase("SUSPEND") )
					throw new Exception("Volume is already in 'SUSPENDED' state");
			}
			else if ( cmd.equals("DEMOTE") ) {
				if ( !v_status.equalsIgnoreCase("OFFLINE") )
					throw new Exception("Volume isn't in 'OFFLINE' state.");
			}
			else {
				throw new Exception("Invalid operation.");
			}
			
			// The upper-cased command itself becomes the new cst value.
			sql = "update sm_cst set cst=? where id=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, cmd);
			stmt.setString(2, volumeid);
			int rows = stmt.executeUpdate();
			// Fewer than one row means sm_cst has no row for this volume.
			if ( rows < 1 ) {
				throw new Exception("No rows updated.");
			}
			
			response.setRowsUpdated(rows);

			// audit
			AuditEntry ae = this.audit.createEntry( AUDIT_SM_CATEGORY, nodeId );
			ae.addParameter(cmd);
			ae.addParameter(volumeName);
			// The audit keeps the volume id and the ost state read before the change.
			ae.addDetail( new String[] {"@AV","VolumeId",volumeid} );
			ae.addDetail( new String[] {"@AV","VolumeStatus",v_status} );
			this.audit.submit(ae);
		}
		catch (SQLException e) {
			logger.error("Updating sm_nodes failed. SQL="+sql, e);
			throw new Exception("Failed to modify data in DB", e);
		}
		finally {
			releaseDBConnection(conn, stmt);
		}
		
		return response;
	}

	
	/**
	 * Stores ASSIGN or REMOVE in sm_unused.cmd for one node and volume pair after checking that
	 * the pair exists, then audits the change.
	 */
	@GET
	@Path("/vol_unused_cmd")
	@Produces(MediaType.TEXT_XML)
	public Result unusedVolumeCommand(@QueryParam("nid") String nodeid, @QueryParam("vid") String volumeid, @QueryParam("cmd") String cmd) throws Exception {
		logger.debug( String.format("submitVolumeCommand(volumeid=%s nodeid=%s cmd=%s)", volumeid, nodeid, cmd) );
		
		if ( nodeid == null || nodeid.isEmpty() )
			throw new Exception("Invalid or missing parameter 'node id'");
		if ( volumeid == null || volumeid.isEmpty() )
			throw new Exception("Invalid or missing parameter 'volume id'");
		if ( cmd == null || cmd.isEmpty() )
			throw new Exception("Invalid or missing parameter 'command'");
			
		// The command is checked before any connection is opened; for example 'assign' is stored
		// as ASSIGN.
		cmd = cmd.toUpperCase();
		if ( !(cmd.equals("ASSIGN") || cmd.equals("REMOVE")) )
			throw new Exception("Invalid command.");

		Result response = new Result();
		String sql = null;
		PreparedStatement stmt = null;
		Connection conn = getDBConnection();
		try {
			sql = "SELECT u.name as volname, s.obj as nodeid FROM sm_unused u "+
			      "LEFT JOIN _objs s ON u.nodeid = s.name AND s.subtype='N' "+
				  "WHERE u.nodeid=? and u.id=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, nodeid);
			stmt.setString(2, volumeid);
			ResultSet rset = stmt.executeQuery();
			if ( ! rset.next() ) {
				throw new Exception("Volume or node not found");
			}

			String volumeName = rset.getString("volname");
			// A missing _objs row gives audit object id 0.
			int nodeObjId = rset.getInt("nodeid"); if ( rset.wasNull() ) nodeObjId=0;
			
			stmt.close();
			stmt = null;
			sql = "update sm_unused set cmd=? where nodeid=? and id=?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, cmd);
			stmt.setString(2, nodeid);
			stmt.setString(3, volumeid);
			int rows = stmt.executeUpdate();
			if ( rows <= 0 ) {
				throw new Exception("No rows updated.");
			}
			
			response.setRowsUpdated(rows);

			// audit
			AuditEntry ae = this.audit.createEntry( AUDIT_SM_CATEGORY, nodeObjId );
			ae.addParameter(cmd);
			ae.addParameter(volumeName);
			ae.addDetail( new String[] {"@AV","VolumeStatus","unused"} );
			this.audit.submit(ae);
		}
		catch (SQLException e) {
			logger.error("Updating sm_unused failed. SQL="+sql, e);
			throw new Exception("Failed to modify data in DB", e);
		}
		finally {
			releaseDBConnection(conn, stmt);
		}
		
		return response;
	}

	
	/**
	 * Requests a scan by setting sm_nodes.cmd to SCAN for the node, with no state check and no
	 * audit entry.
	 */
	@GET
	@Path("/node_scan")
	@Produces(MediaType.TEXT_XML)
	public Result nodeScan(@QueryParam("nid") String nodeid) throws Exception {
		logger.debug( String.format("nodeScan(nodeid=%s)", nodeid) );
		
		if ( nodeid == null || nodeid.isEmpty() )
			throw new Exception("Invalid or missing parameter 'node id'");

		Result response = new Result();
		String sql = "update sm_nodes set cmd='SCAN' where nodeid=?";
		Connection conn = getDBConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, nodeid);
			int rows = stmt.executeUpdate();
			// Zero rows means no sm_nodes row has this nodeid.
			if ( rows < 1 ) {
				throw new Exception("Node '"+nodeid+"' not found");
			}

			response.setRowsUpdated(rows);
		}
		catch (SQLException e) {
			logger.error("Updating sm_nodes failed. SQL="+sql, e);
			throw new Exception("Failed to modify data in DB", e);
		}
		finally {
			releaseDBConnection(conn, stmt);
		}
		
		return response;
	}


	/**
	 * Passes an empty volume id to getSMDBLog, so only log rows whose id is the empty string are
	 * returned.
	 */
	@GET
	@Path("/get_node_log_info")
	@Produces(MediaType.TEXT_XML)
	public LogEntryList getNodeLogInfo(@QueryParam("nid") String nodeid) throws Exception {
		logger.debug( String.format("getNodeLogInfo(nodeid=%s)", nodeid) );
		
		if ( nodeid == null || nodeid.isEmpty() )
			throw new Exception("Invalid or missing parameter 'node id'");

		return getSMDBLog(nodeid,"");
	}
	

	/**
	 * Same as getNodeLogInfo but limited to the log rows of one volume of the node.
	 */
	@GET
	@Path("/get_vol_log_info")
	@Produces(MediaType.TEXT_XML)
	public LogEntryList getVolumeLogInfo(@QueryParam("nid") String nodeid, @QueryParam("vid") String volumeid) throws Exception {
		logger.debug( String.format("getVolumeLogInfo(nodeid=%s volumeid=%s)", nodeid, volumeid) );
		
		if ( nodeid == null || nodeid.isEmpty() )
			throw new Exception("Invalid or missing parameter 'node id'");
		if ( volumeid == null || volumeid.isEmpty() )
			throw new Exception("Invalid or missing parameter 'volume id'");

		return getSMDBLog(nodeid,volumeid);
	}

	
	// Setters for DataSource and AuditService *******************************
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public void setAuditService(AuditService audit) {
		this.audit = audit;
	}

	
	// Protected methods *************************************************************
	
	protected LogEntryList getSMDBLog(String nodeid, String volumeid) throws Exception {
		// Returns the node's or volume's entries from the last five hours, highest rid first.
		LogEntryList logInfo = new LogEntryList();
		// The first column is an unaliased expression, so all three columns are read by position.
		String sql="SELECT stime at time zone 'UTC', level, note FROM sm_dblog "+
		  "WHERE stime >= (now() AT TIME ZONE 'UTC' - interval '5 hour') "+
		  "AND nodeid=? AND id=? ORDER BY rid DESC";
		Connection conn = getDBConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, nodeid);
			stmt.setString(2, volumeid);
			ResultSet rset = stmt.executeQuery();
			while ( rset.next() ) {
				LogEntry r = new LogEntry();
				// getTime gives the timestamp as milliseconds since the epoch.
				r.setStime( rset.getTimestamp(1).getTime() );
				r.setLevel( rset.getString(2) );
				r.setNote( rset.getString(3) );
				logInfo.getEntries().add(r);
			}
		}
		catch (SQLException e) {
			logger.error("Getting data from sm_dblog failed. SQL="+sql, e);
			throw new Exception("Failed to retrieve data from DB", e);
		}
		finally {
			releaseDBConnection(conn, stmt);
		}
		
		return logInfo;
	}
	
	
	/**
	 * Each connection returned here must be passed to releaseDBConnection by the caller.
	 */
	protected Connection getDBConnection() throws Exception {
		if ( dataSource == null ) throw new Exception("DataSource is not set");
		return dataSource.getConnection();
	}
	
	
	/**
	 * Closes the statement before its connection and ignores close errors, so a finally block
	 * never replaces the exception already in flight. Null arguments are skipped, which lets
	 * callers pass a statement that was never created or was already closed and nulled.
	 */
	protected void releaseDBConnection(Connection conn, Statement stmt) {
		if ( stmt != null ) try { stmt.close(); } catch (SQLException e1) {}
		if ( conn != null ) try { conn.close(); } catch (SQLException e2) {}
	}
	
	
    /**
     * Maps pool, ignoring case, to one of two table names; for example 'Wheels' gives sm_wheels,
     * and null or any other value throws.
     */
    protected static String getPoolTableName(String pool) throws Exception {
    	if ( "wheels".equalsIgnoreCase( pool ) )
    		return "sm_wheels";
    	else if ( "unused".equalsIgnoreCase( pool ) )
    		return "sm_unused";
    	throw new Exception("Invalid 'pool' input parameter value");
    }
    

	protected void trackParamUpdate(String name, String oldValue, String newValue, AuditEntry ae, StatementBuilder stmtBuilder, int sqlType)
	throws SQLException {
		if ( oldValue!=null && !oldValue.equals("") ) {
			if ( newValue==null || newValue.equals("") ) {
				if ( stmtBuilder.hasParameters() ) stmtBuilder.append(",");
				stmtBuilder.append(sqlType, name, null);
				ae.addDetail( new String[] {"@AC",name,oldValue,null} );
			}
			else if ( !newValue.equals(oldValue) ) {
				if ( stmtBuilder.hasParameters() ) stmtBuilder.append(",");
				stmtBuilder.append(sqlType, name, newValue);
				ae.addDetail( new String[] {"@AC",name,oldValue,newValue} );
			}
		}
		else if ( newValue!=null && !newValue.equals("") ) {
			if ( stmtBuilder.hasParameters() ) stmtBuilder.append(",");
			stmtBuilder.append(sqlType, name, newValue);
			ae.addDetail( new String[] {"@AV",name,newValue} );
		}
	}
	
	
	/**
	 * Collects SQL text together with the value for each ? placeholder in the same order, then
	 * binds them all in prepareStatement. Each typed append adds one name=? and one parameter.
	 */
	protected class StatementBuilder {
		
		/**
		 * Keeps the java.sql.Types code with the value, so a null value can still be bound with a
		 * type.
		 */
		private class Param {
			int type;
			Object value;
			public Param(int type, Object value) {
				this.type = type; 
				this.value = value;
			}
		}
		
		private StringBuilder sql;
		/**
		 * Created at the first typed append; null means no parameters yet.
		 */
		private List<Param> params;
		
		public StatementBuilder(String text) {
			sql = new StringBuilder( text==null ? "" : text );
		}
		
		/**
		 * Each fragment is preceded by a space, so callers pass bare words; null is ignored.
		 */
		public StatementBuilder append(String text) {
			if (text != null)
				sql.append(' ').append(text);
			return this;
		}
		
		public StatementBuilder append(int sqlType, String name, String value) throws SQLException {
			sql.append(' ').append(name).append("=?");
			if ( params == null )
				params = new Vector<Param>();
			Object o = value;
			// Only INTEGER values are converted, so setObject receives an Integer: '10' becomes 10
			// and 'ten' throws SQLException naming the column. In setVolumeParams this surfaces as
			// a DB failure before any UPDATE runs.
			if ( value!=null && sqlType==Types.INTEGER ) {
				try {
					o = new Integer(value);
				} catch (NumberFormatException e) {
					throw new SQLException("Invalid value for parameter \""+name+"\"");
				}
			}
			params.add( new Param(sqlType, o) );
			return this;
		}
		
		@Override
		public String toString() {
			return sql.toString();
		}

		/**
		 * True once any parameter has been appended, including a null one.
		 */
		public boolean hasParameters() {
			if ( params != null && params.size() > 0 ) return true;
			return false;
		}
		
		/**
		 * Binds the parameters 1-based in append order, using setNull with the recorded type for
		 * null values. If binding fails, the partly built statement is closed before the exception
		 * is rethrown; on success the caller owns the statement and must close it.
		 */
		public PreparedStatement prepareStatement(Connection conn) throws SQLException {
			PreparedStatement stmt=null;
			try {
				stmt = conn.prepareStatement(sql.toString());
				if ( params != null ) {
					int i=1;
					for (Param p : params) {
						if ( p.value == null )
							stmt.setNull(i, p.type);
						else
							stmt.setObject(i, p.value, p.type);
						i++;
					}
				}
			}
			catch (SQLException e) {
				if ( stmt != null )
					try {stmt.close();} catch (SQLException e2) {}
				throw e;
			}
			
			return stmt;
		}
	}

	
}
