/*
 * Persists the changes recorded in an ObjectBean's change log into the _objs table and the
 * _obj_attr key/value table, all in one transaction. persist opens a connection, turns off
 * auto-commit and hands over to persistImpl. persistImpl uses GenericPersistanceData to decide,
 * for each property, whether the value goes to an _objs column, an attribute row, both or nowhere.
 * It fills a StatementBuilder with _objs column values and registers attribute, link and
 * device-type statements in a StatementPool keyed by small integer ids. The pool runs them in
 * ascending id order, so the _objs insert or update at id 0 runs before the rest.
 */
package com.alvotro.skm.om.service;

import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.ObjectChangeLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class ObjectBeanDAO {
	private static final Logger logger = Logger.getLogger(ObjectBeanDAO.class);
	
	/**
	 * Storage modes read by persistImpl. STORE_IN_BOTH passes both the attribute check and the
	 * _objs column check, so such a property is written to both places.
	 */
	public static final int DO_NOT_STORE = 0;
	public static final int STORE_IN_OBJS = 1;
	public static final int STORE_AS_ATTR = 2;
	public static final int STORE_IN_BOTH = 3;
	
	/**
	 * Persistirajuci podaci o jednom propertiju
	 */
	public static class PPersistenceInfo {
		/**
		 * Holds one of the four storage constants. columnName names the _objs column and is null
		 * for properties that never go to _objs.
		 */
		public int storageType = DO_NOT_STORE;
		public String columnName;
		
		public PPersistenceInfo(int storageType, String columnName) {
			this.storageType = storageType;
			this.columnName = columnName;
		}
	}
	
	/**
	 * Map indicting how to store different properties
	 */
	protected static final Map<String, PPersistenceInfo> GenericPersistanceData = new HashMap<String, PPersistenceInfo>(12);
	static {
		// Keys are matched exactly, so case matters. Any name not listed here falls to
		// STORE_AS_ATTR in getPersistenceData.
		GenericPersistanceData.put("NAME", 			new PPersistenceInfo(STORE_IN_BOTH, "name"));
		GenericPersistanceData.put("NODE_ID", 		new PPersistenceInfo(STORE_IN_BOTH, "node_id"));
		GenericPersistanceData.put("TYPE", 			new PPersistenceInfo(STORE_IN_BOTH, "otype"));
		GenericPersistanceData.put("SUBTYPE", 		new PPersistenceInfo(STORE_IN_BOTH, "subtype"));
		GenericPersistanceData.put("DESC", 			new PPersistenceInfo(STORE_IN_BOTH, "description"));
		GenericPersistanceData.put("LOCATION", 		new PPersistenceInfo(STORE_IN_BOTH, "location"));
		GenericPersistanceData.put("PROTECTED", 	new PPersistenceInfo(STORE_IN_OBJS, "protected"));
		GenericPersistanceData.put("DELETED", 		new PPersistenceInfo(STORE_IN_OBJS, "deleted"));
		GenericPersistanceData.put("UDID", 			new PPersistenceInfo(STORE_IN_OBJS, "udid"));
		GenericPersistanceData.put("ASSOCIATE", 	new PPersistenceInfo(STORE_AS_ATTR, null));
		GenericPersistanceData.put("EVENT_POLICY", 	new PPersistenceInfo(STORE_AS_ATTR, null));
		GenericPersistanceData.put("TIME_ZONE", 	new PPersistenceInfo(STORE_AS_ATTR, null));
		GenericPersistanceData.put("health", 		new PPersistenceInfo(DO_NOT_STORE, null));
		GenericPersistanceData.put("health_desc", 	new PPersistenceInfo(DO_NOT_STORE, null));
		GenericPersistanceData.put("STATE", 		new PPersistenceInfo(DO_NOT_STORE, null));
		GenericPersistanceData.put("UPDATED", 		new PPersistenceInfo(DO_NOT_STORE, null));
	}
	
	/**
	 * Database queries
	 */
	protected static final String[] queries = new String[6];
	static {
		// Index 0 is left empty because pool id 0 holds the _objs statement built at run time. The
		// other indexes match the pool ids used in persistImpl, so each id always maps to the same
		// SQL. Index 1 is a stored-procedure call, which StatementPool detects by its "{ call "
		// prefix.
		queries[1] = "{ call merge_obj_attr(?, ?, ?) }";
		queries[2] = "UPDATE _obj_attr SET val=? WHERE obj=? AND attr=?";
		queries[3] = "DELETE FROM _obj_attr WHERE obj=? AND attr=?";
		// Derives a DEVICETYPE attribute from the first space-separated word of the subtype's
		// name, upper-cased; a subtype named "ip camera" would give "IP".
		queries[4] = "INSERT INTO _obj_attr (obj, attr, val) SELECT o.obj, 'DEVICETYPE', upper(split_part(s.name, ' ', 1)) FROM _obj_otype_subtype s, _objs o WHERE o.obj=? AND o.otype=s.otype AND o.subtype=s.subtype";
		// Links the new object to the default set object configured for its type and subtype; when
		// that default is null no row is inserted.
		queries[5] = "INSERT INTO _links (obj_res, obj_cons) SELECT ?, defaultsetobj FROM _obj_otype_subtype WHERE otype=? AND subtype=? AND defaultsetobj is not null";
	}
	
	/**
	 * Never returns null: an unknown property name yields a fresh STORE_AS_ATTR entry, so any
	 * unlisted property is kept as an attribute row.
	 */
	protected PPersistenceInfo getPersistenceData(String propertyName) {
		PPersistenceInfo ppd = GenericPersistanceData.get(propertyName);
		
		return (ppd == null)? new PPersistenceInfo(STORE_AS_ATTR, null) : ppd;
	}
	
	
	
	/**
	 * Loads object properties
	 * 
	 * @param object
	 * @throws DAOException
	 */
	public void load(ObjectBean object) throws DAOException {
		//TODO: implement
	}
	
	/**
	 * Persist object properties
	 * 
	 * @param object Object for persisting
	 * @throws DAOException
	 */
	public void persist(ObjectBean object) throws DAOException {
		// Prepare connection
		DataSource ds = ResourceManager.getInstance().getDataSource();
		Connection conn = null;
		
		try {
			conn = ds.getConnection();
		
			// Auto-commit is switched off so that all statements run by persistImpl commit or roll
			// back together.
			if (conn.getAutoCommit()) {
				conn.setAutoCommit(false);
			}
		
			// Commits only when persistImpl reports that it registered statements. With an empty
			// change log nothing is written and the connection is simply closed.
			if (persistImpl(conn, object)) {
				conn.commit();
			}
		} catch (Exception e) {
			logger.error("ObjectBeanDAO / EXCEPTION: ", e);
			
			// Any failure, including runtime exceptions such as a non-numeric integer column
			// value, rolls back the whole transaction and is rethrown as DAOException carrying the
			// object id.
			try {
				if (conn != null) {
					conn.rollback();
				}
				
			} catch (SQLException ex) {
				logger.error("Transaction rollback failed: " + ex.getMessage());
			}

			throw new DAOException("Failed to update properties for object ID=" + object.getObjid(), e);
		} finally {
			if (conn != null) {
				try {
					// The connection is closed whether or not the transaction committed; errors
					// from close are ignored.
					conn.close();
				} catch (SQLException e) {}
			}
		}
	}
	
	/**
	 * Persist BL implementation
	 * 
	 * @param conn DB Connection
	 * @param object object for persistance
	 * @return true if any statements were executed
	 * @throws SQLException
	 */
	protected boolean persistImpl(Connection conn, ObjectBean object) throws SQLException {
		PreparedStatement stmt;
		if (object.getChangeLog().isEmpty()) {
			return false;
		}
		
		// Both helpers live only for this call: the pool collects statements and the builder
		// collects _objs column values.
		StatementPool stmtPool = new StatementPool();
		StatementBuilder objStmtBuilder = new StatementBuilder();
		
		try {
			// For a new object every _objs column is taken from the current property values rather
			// than from the change log, which is why the loop below skips _objs columns when isNew
			// is true.
			if (object.getChangeLog().isNew()) {
				objStmtBuilder.addParam("obj", object.getObjid() + "");
				
				// A missing NODE_ID or "0" leaves node_id out of the insert entirely.
				if (object.getPropertyValue("NODE_ID") != null && !object.getPropertyValue("NODE_ID").equals("0")) {
					objStmtBuilder.addParam("node_id", object.getPropertyValue("NODE_ID"));
				}
				
				objStmtBuilder.addParam("otype", object.getPropertyValue("TYPE"));
				objStmtBuilder.addParam("subtype", object.getPropertyValue("SUBTYPE"));
				objStmtBuilder.addParam("name", object.getPropertyValue("NAME"));
				objStmtBuilder.addParam("description", object.getPropertyValue("DESC"));
				objStmtBuilder.addParam("location", object.getPropertyValue("LOCATION"));
				// PROTECTED and DELETED fall back to "0" when absent, which bindParams binds as
				// the integer 0.
				objStmtBuilder.addParam("protected", object.getPropertyValue("PROTECTED", "0"));
				objStmtBuilder.addParam("deleted", object.getPropertyValue("DELETED", "0"));
				objStmtBuilder.addParam("udid", object.getPropertyValue("UDID"));

				// Objects of type "D" also get an OBJID attribute holding their own id. It goes
				// into the same batch (pool id 1) used for new attributes below.
				if ("D".equals(object.getPropertyValue("TYPE", ""))) {
					PreparedStatement insAttrStmt = stmtPool.get(1, conn, queries[1], true);
					insAttrStmt.setInt(1, object.getObjid());
					insAttrStmt.setString(2,"OBJID");
					insAttrStmt.setString(3,object.getObjid() +""); 
					insAttrStmt.addBatch();
					
					// When DEVICETYPE was not supplied it is derived by query 4. That statement is
					// not batched, so execute runs it once.
					if(object.getPropertyValue("DEVICETYPE") == null) {
						insAttrStmt = stmtPool.get(4, conn, queries[4], false);
				    	insAttrStmt.setInt(1, object.getObjid());
					}
				}
				
				// Registered for every new object; rows appear only when the type/subtype pair has
				// a default set object.
				PreparedStatement linkStmt = stmtPool.get(5, conn, queries[5], false);
		    	linkStmt.setInt(1, object.getObjid());
		    	linkStmt.setString(2,object.getPropertyValue("TYPE"));
		    	linkStmt.setString(3,object.getPropertyValue("SUBTYPE"));
			}
			
			
			for (Map.Entry<String, ObjectChangeLog.PropertyChangeData> pcdEntry: object.getChangeLog().getProperties().entrySet()) {
				String propertyName = pcdEntry.getKey();
				PPersistenceInfo ppd = getPersistenceData(propertyName);
				
				if ((ppd != null) && (ppd.storageType != DO_NOT_STORE)) {
					// Store in OBJ_ATTR
					if ((ppd.storageType == STORE_AS_ATTR) || (ppd.storageType == STORE_IN_BOTH)) {
						ObjectChangeLog.PropertyChangeData pcd = pcdEntry.getValue();
						
						logger.info("got attr" + propertyName);
						// A NEW change becomes a merge call, UPDATED an UPDATE of the existing
						// row, and DELETED removes the row. Each kind accumulates in its own
						// batch, so many properties cost one execution per kind. Any other change
						// type adds nothing.
						if (pcd.changeType == ObjectChangeLog.NEW) {
							logger.info("new");
							PreparedStatement insAttrStmt = stmtPool.get(1, conn, queries[1], true);
							insAttrStmt.setInt(1, object.getObjid());
							insAttrStmt.setString(2, propertyName);
							insAttrStmt.setString(3, pcd.value);
							insAttrStmt.addBatch();
							
							
						} else if (pcd.changeType == ObjectChangeLog.UPDATED) {
							logger.info("updated");
							PreparedStatement updAttrStmt = stmtPool.get(2, conn, queries[2], true);
							
							updAttrStmt.setString(1, pcd.value);
							updAttrStmt.setInt(2, object.getObjid());
							updAttrStmt.setString(3, propertyName);

							updAttrStmt.addBatch();
						} else if (pcd.changeType == ObjectChangeLog.DELETED) {
							logger.info("deleted");
							PreparedStatement delAttrStmt = stmtPool.get(3, conn, queries[3], true);
							delAttrStmt.setInt(1, object.getObjid());
							delAttrStmt.setString(2, propertyName);
							delAttrStmt.addBatch();
						}
							
						
					}

					// Store in OBJS
					if (((ppd.storageType == STORE_IN_OBJS) || (ppd.storageType == STORE_IN_BOTH))) {
						// For existing objects only the changed columns are added, so the later
						// UPDATE touches just those columns.
						if (!object.getChangeLog().isNew()) {
							ObjectChangeLog.PropertyChangeData pcd = pcdEntry.getValue();
							logger.info("storing in objs" + ppd.columnName);
							// node_id is written only when the value is usable: a null, "0" or a
							// string starting with a NUL character is skipped. Other columns are
							// always written, and a DELETED change sets the column to null.
							if 	(!ppd.columnName.equals("node_id") || 
								((pcd.value != null) && (pcd.value.equals("0") == false) && (pcd.value.charAt(0) != 0x00)) ) {
								objStmtBuilder.addParam(ppd.columnName, (pcd.changeType == ObjectChangeLog.DELETED)? null: pcd.value);
								logger.info("ok");
							}
						}
					}
				}
			}
			
			if (object.getChangeLog().isNew()) {
				// New objects always produce an INSERT because "obj" is always a parameter. Pool
				// id 0 sorts first, so this row exists before the attribute and link statements
				// run.
				stmt = stmtPool.get(0, conn, objStmtBuilder.getInsert("_objs"), false);
				objStmtBuilder.bindParams(stmt);
			} else if (!stmtPool.isEmpty() || !objStmtBuilder.isEmpty()) {
				stmt = stmtPool.get(0, conn, objStmtBuilder.getUpdate("_objs", "stime=now()","obj=" + object.getObjid()), false);
				objStmtBuilder.bindParams(stmt);
			}
			
			
		} catch (SQLException e) { 
			// Statements prepared so far are closed before the error propagates.
			stmtPool.clear();
			throw e;
		}
		
		// Returns true when at least one statement was registered, including the link statement of
		// any new object.
		return stmtPool.execute();
	}
	
	
	/**
	 * Collects column/value pairs for one _objs statement. params is a HashMap, so column order is
	 * unspecified. getInsert, getUpdate and bindParams iterate the same map, so placeholders and
	 * bound values line up only if no param is added between building the SQL and binding.
	 */
	protected class StatementBuilder {
		Map<String, String> params = new HashMap<String, String>();
		
		public void addParam(String column, String value) {
			// A repeated column overwrites the earlier value.
			params.put(column, value);
		}
		
		public String getUpdate(String table, String extraClause, String whereClause) {
			StringBuilder sql = new StringBuilder("UPDATE ");
			
			sql.append(table);
			sql.append(" SET ");
			
			int count = params.size();
			
			// extraClause goes first, and the separator after it depends on whether params follow.
			// For example, "stime=now()" with params name and otype gives "UPDATE _objs SET
			// stime=now(), name=?, otype=? WHERE obj=7", with column order following the map.
			if ((extraClause != null) && (extraClause.equals("") == false)) {
				sql.append(extraClause);
				if (count > 0) {
					sql.append(", ");
				} else {
					sql.append(" ");
				}
			}
			
			for (Map.Entry<String, String> p: params.entrySet()) {
				String column = p.getKey();

				sql.append(column);
				// The counter marks the last column so that it gets no trailing comma.
				if (--count == 0) {
					sql.append("=? ");
				} else {
					sql.append("=?, ");
				}
			}
			
			if ((whereClause != null) && (whereClause.equals("") == false)) {
				sql.append("WHERE ");
				sql.append(whereClause);
			}

			return sql.toString();
		}
		
		public String getInsert(String table) {
			StringBuilder sql = new StringBuilder("INSERT INTO ");
			StringBuilder paramList = new StringBuilder();
			sql.append(table);
			sql.append(" (");
			
			int count = params.size();
			for (Map.Entry<String, String> p: params.entrySet()) {
				String column = p.getKey();

				sql.append(column);
				// For example, params obj and name give "INSERT INTO _objs (obj,name) VALUES
				// (?,?)", with column order following the map.
				if (--count > 0) {
					sql.append(",");
					paramList.append("?,");
				} else {
					paramList.append("?");
				}
			}
			
			sql.append(") VALUES (");
			sql.append(paramList);
			sql.append(")");

			return sql.toString();
		}
		
		public boolean isEmpty() {
			return params.isEmpty();
		}
		
		public void bindParams(PreparedStatement stmt) throws SQLException {
			int i = 0;
			for (Map.Entry<String, String> p: params.entrySet()) {
				i++;
				String column = p.getKey();
				
				//TODO: Proveriti parsiranje
				if ((column.equals("node_id")) || (column.equals("protected")) || (column.equals("deleted")) || column.equals("obj")) {
					if (p.getValue() == null) {
						stmt.setNull(i, java.sql.Types.INTEGER);
					} else {
						stmt.setInt(i, Integer.parseInt(p.getValue()));
					}
				} else {
					if (p.getValue() == null) {
						stmt.setNull(i, java.sql.Types.VARCHAR);
					} else {
						stmt.setString(i, p.getValue());
					}
				}
			}
		}
		
	}
	
	/**
	 * Holds one prepared statement per id, so repeated get calls add to the same batch. Because of
	 * the TreeMap ordering, execute runs the statements in ascending id order.
	 */
	protected class StatementPool {
		private class StatementHolder {
			String query;
			PreparedStatement stmt;
			boolean isBatch;
			
			public StatementHolder(String query, PreparedStatement stmt, boolean isBatch) {
				this.query = query;
				this.stmt = stmt;
				this.isBatch = isBatch;
			}
			
			private String getQuery() {
				return this.query;
			}
			
			private PreparedStatement getStatement() {
				return this.stmt;
			}
			
			private boolean isBatch() {
				return this.isBatch;
			}
		}
		
		TreeMap<Integer, StatementHolder> stmts = new TreeMap<Integer, StatementHolder>();
		
		/**
		 * If the id is already present, the query argument is ignored and the cached statement is
		 * returned.
		 */
		public PreparedStatement get(int statementId, Connection conn, String query, boolean isBatch) throws SQLException {
			StatementHolder holder = stmts.get(statementId);
	
			if (holder == null) {
				try {
					// Queries in JDBC call escape syntax are prepared with prepareCall, others
					// with prepareStatement.
					if (query.startsWith("{ call ")) {
						holder = new StatementHolder(query, conn.prepareCall(query), isBatch);
					} else {
						holder = new StatementHolder(query, conn.prepareStatement(query), isBatch);
					}
					
					stmts.put(statementId, holder);
				} catch (SQLException e) {
					logger.error("Prepare SQL statement: " + query);
					
					throw e;
				}
			}
		
			return holder.getStatement();
		}
	
		
		/**
		 * Runs each statement once. After the first failure the remaining ones are not executed,
		 * but every statement is still closed and the first exception is then rethrown.
		 */
		public boolean execute() throws SQLException {
			SQLException exception = null;
			
			for (StatementHolder h: stmts.values()) {
				try {
					if (exception == null) {
						if (logger.isDebugEnabled()) {
							logger.debug("Executing statement: " + h.getQuery() + (h.isBatch()? " [batch mode]" : ""));
						}
						
						if (h.isBatch()) {
							h.getStatement().executeBatch();
						} else {
							h.getStatement().execute();
						}
					}
				} catch (SQLException e) {
					// The query is logged here only when debug is off; with debug on it was
					// already logged before execution.
					if (!logger.isDebugEnabled()) {
						logger.error("Query failed: " + h.getQuery() + (h.isBatch() ? " [batch mode]" : ""));
					}
					
					// A batch failure may chain the underlying database error, which is logged
					// separately.
					if (e.getNextException() != null) {
						logger.error("Next error: ", e.getNextException());
					}

					exception = e;
				} finally {
					try {
						h.getStatement().close();
					} catch (SQLException e) {}
				}
			}
			
			if (exception != null) {
				throw exception;
			}
			
			return (stmts.size() > 0);
		}
		
		/**
		 * Closes every statement without executing it and empties the pool; persistImpl calls this
		 * when building fails.
		 */
		public void clear() {
			for (StatementHolder h: stmts.values()) {
				try {
					h.getStatement().close();
				} catch (SQLException e) {}
			}
			
			stmts.clear();
		}

		public boolean isEmpty() {
			return stmts.isEmpty();
		}
	};

	
}
