/*
 * Collects audit parameters and tagged details in memory, then writes them as one row of an audit
 * table. Callers add values through addParameter and addDetail. Then persist inserts the category,
 * user, object and a JSON text built from both lists, using a connection taken from the given
 * DataSource.
 */
package com.alvotro.skm.security.service;

import com.alvotro.skm.fw.security.AuditEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

import org.codehaus.jettison.json.JSONArray;

public class AuditEntryImpl extends AuditEntry {
	protected JSONArray parameters = null;
	protected JSONArray details = null;
	
	public AuditEntryImpl(int category, int objid, int userid) {
		super(category, objid, userid);
	}
	
	@Override
	public void addParameter(Object parameter) {
		if (this.parameters==null)
			this.parameters = new JSONArray();
		this.parameters.put(parameter);
	}
	
	@Override
	public void addDetail(String...tags) {
		JSONArray detail = new JSONArray();
		for (String tag: tags)
			detail.put(tag == null? "null" : tag);
		if (details == null)
			this.details = new JSONArray();
		details.put(detail);
	}
	
	protected void persist(DataSource dataSource) throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			if (dataSource == null)
				throw new Exception("DataSource is not set");
			conn = dataSource.getConnection();
			stmt = conn.prepareStatement("INSERT INTO audit (category, userid, objid, parameters) VALUES (?,?,?,?)");
			stmt.setInt(1, this.category);
			// A zero user or object id is stored as SQL NULL instead of 0.
			if (this.userid == 0)
				stmt.setNull(2, Types.INTEGER);
			else
				stmt.setInt(2, this.userid);
			if (this.objid == 0)
				stmt.setNull(3, Types.INTEGER);
			else
				stmt.setInt(3, this.objid);

			String paramJson = null;
			// With no parameters and no details the column gets "[]"; otherwise it gets
			// [parameters, details], e.g. addParameter(5) plus addDetail("a", null) yields
			// [[5],[["a","null"]]], while parameters alone yield [[5]].
			if ((this.parameters == null)&&(this.details==null))
				paramJson = "[]";
			else {
				JSONArray payload = new JSONArray();
				payload.put(this.parameters == null? new JSONArray() : this.parameters);
				if (this.details != null)
					payload.put(this.details);
				paramJson = payload.toString();
			}
			
			if (paramJson == null)
				stmt.setNull(4, Types.VARCHAR);
			else
				stmt.setString(4, paramJson);
			
			stmt.execute();
			// Commits only when the connection is not auto-committing, so the insert is not left
			// pending.
			if (!conn.getAutoCommit())
				conn.commit();
		}
		finally {
			if (stmt != null) {
				try {stmt.close(); } catch(SQLException sqe) { }
			}
			if (conn != null) {
				try {conn.close(); } catch(SQLException sqe) { }
			}
		}
	}
}
