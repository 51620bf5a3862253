/*
 * Answers authorization questions for the user bound to the current thread's SecurityContext, and
 * builds and stores audit entries. Each check reads the thread context first and fails or returns
 * early for the EMPTY and SYSTEM instances. It then runs one SQL query on a fresh connection from
 * the injected DataSource and closes it before returning. setDataSource must be called before any
 * query or audit write; otherwise checks raise a SecurityFault and audit writes log an error.
 */
package com.alvotro.skm.security.service;

import com.alvotro.skm.fw.security.AuditEntry;
import com.alvotro.skm.fw.security.Credential;
import com.alvotro.skm.fw.security.SecurityFault;
import com.alvotro.skm.fw.security.SecurityService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class SecurityServiceImpl implements SecurityService {
	private static final Logger logger = Logger.getLogger(SecurityServiceImpl.class);

	protected DataSource dataSource;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	@Override
	public AuditEntry createEntry(int category, int objid) {
		// Without a thread context this takes EMPTY's user id 0, which the audit row stores as
		// NULL.
		int userid = SecurityContext.get().getUserid();
		return new AuditEntryImpl(category, objid, userid);
	}

	@Override
	public AuditEntry createEntry(int category, int objid, int userid) {
		return new AuditEntryImpl(category, objid, userid);
	}
	
	@Override
	public void submit(AuditEntry entry) {
		// Failures, including entries of another AuditEntry class, are logged and not rethrown, so
		// a failed audit write does not break the caller's operation.
		try {
			((AuditEntryImpl)entry).persist(this.dataSource);
		} catch (ClassCastException e) {
			logger.error("Given AuditEntry is not an instance of AuditEntryImpl");
		} catch (Exception e) {
			logger.error("Failed to create audit record", e);
		}
	}

	@Override
	public int getUserid() throws SecurityFault {
		SecurityContext securityCtx = SecurityContext.get();
		// The test is by identity, so a separately built context for user 0 passes and its id is
		// returned.
		if (securityCtx == SecurityContext.EMPTY)
			throw new SecurityFault("Security Context is not set");
		return securityCtx.getUserid();
	}
	
	@Override
	public boolean checkCredential(int objid, Credential...credentials) throws SecurityFault {
		if (credentials.length==0)
			throw new IllegalArgumentException("No credentials value provided");
		
		SecurityContext securityCtx = SecurityContext.get();
		if (securityCtx == SecurityContext.EMPTY)
			throw new SecurityFault("Security Context is not set");
		
		// The SYSTEM context is granted every credential without a query.
		if (securityCtx == SecurityContext.SYSTEM) return true;
		
		boolean accessGranted = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			if (this.dataSource == null)
				throw new SecurityFault("DataSource is not set");
			conn = this.dataSource.getConnection();
			stmt = conn.prepareStatement("SELECT credentials FROM getObject(?,?)");
			stmt.setInt(1, securityCtx.getUserid());
			stmt.setInt(2, objid);
			ResultSet rset = stmt.executeQuery();
			// Only the first row is read; access is granted when any requested credential's symbol
			// appears anywhere in its credentials text, e.g. text "rw" grants a credential whose
			// symbol is w.
			if (rset.next()) {
				String strCred = rset.getString(1);
				if ((strCred != null)&&(!strCred.isEmpty())) {
					for(Credential credential: credentials) {
						if (strCred.indexOf(credential.getSymbol())>=0) {
							accessGranted = true;
							break;
						}
					}
				}
			}
		} catch (SQLException sqe) {
			// SQL errors become a SecurityFault carrying the cause; close errors below are ignored
			// so they do not replace the result or that fault.
			throw new SecurityFault("Failed to verify user credentail", sqe);
		}
		finally {
			if (stmt != null) {
				try {stmt.close(); } catch(SQLException sqe) { }
			}
			if (conn != null) {
				try {conn.close(); } catch(SQLException sqe) { }
			}
		}
		return accessGranted;
	}

	@Override
	public boolean checkCreateObjCredential(char type, char subtype) throws SecurityFault {
		// Only the object setup credential is tested; type and subtype select which default set,
		// among the sets reachable from the user's roles, must carry it.
		Credential credential = Credential.CREDENTIAL_OBJ_SETUP;

		SecurityContext securityCtx = SecurityContext.get();
		if (securityCtx == SecurityContext.EMPTY)
			throw new SecurityFault("Security Context is not set");

		if (securityCtx == SecurityContext.SYSTEM) return true;

		boolean accessGranted = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			if (this.dataSource == null)
				throw new SecurityFault("DataSource is not set");
			conn = this.dataSource.getConnection();
			stmt = conn.prepareStatement("SELECT (si).credentials FROM (SELECT getSetsFromRole(obj) as si FROM getRoles(?)) q INNER JOIN _obj_otype_subtype t ON (si).obj=t.defaultsetobj WHERE t.otype = ? and t.subtype = ?");
			stmt.setInt(1, securityCtx.getUserid());
			stmt.setString(2, ""+type);
			// The char values are bound as one-character strings.
			stmt.setString(3, ""+subtype);
			ResultSet rset = stmt.executeQuery();
			// Any one matching row is enough; rows with NULL credentials are skipped.
			while (rset.next()) {
				String strCred = rset.getString(1);
				if (strCred != null && strCred.indexOf(credential.getSymbol())>-1) {
					accessGranted = true;
					break;
				}
			}
		} catch (SQLException sqe) {
			throw new SecurityFault("Failed to verify user credentail", sqe);
		}
		finally {
			if (stmt != null) {
				try {stmt.close(); } catch(SQLException sqe) { }
			}
			if (conn != null) {
				try {conn.close(); } catch(SQLException sqe) { }
			}
		}
		return accessGranted;
	}

	@Override
	public boolean isUserInRole(String...roles) throws SecurityFault {
		if (roles.length==0)
			throw new IllegalArgumentException("No roles value provided");

		SecurityContext securityCtx = SecurityContext.get();
		// Unlike the other checks, a missing context yields false rather than a fault.
		if (securityCtx == SecurityContext.EMPTY)
			return false;
		
		// Role names are loaded once per context object and kept in it, so later calls on the same
		// context skip the query; SYSTEM already has its roles and never queries.
		if (securityCtx.roles == null) {
			Connection conn = null;
			PreparedStatement stmt = null;
			try {
				if (this.dataSource == null)
					throw new SecurityFault("DataSource is not set");
				conn = this.dataSource.getConnection();
				// Names are upper-cased, with " ROLE" and then all spaces removed, e.g. "Data
				// Admin Role" becomes "DATAADMIN".
				stmt = conn.prepareStatement("SELECT DISTINCT replace(replace(upper(name),' ROLE',''),' ','') FROM getRoles(?)");
				stmt.setInt(1, securityCtx.getUserid());
				ResultSet rset = stmt.executeQuery();
				List<String> roleList = new Vector<String>(5);
				while (rset.next()) {
					roleList.add(rset.getString(1));
				}
				securityCtx.roles = new String[roleList.size()];
				roleList.toArray(securityCtx.roles);
			} catch (SQLException sqe) {
				throw new SecurityFault("Failed to get user roles", sqe);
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
		// Requested roles are only upper-cased, so they must already be in the stored form, e.g.
		// "dataadmin" matches but "Data Admin" does not.
		for (String role: roles)
			for (String scrole: securityCtx.roles)
				if (role.toUpperCase().equals(scrole))
					return true;
		return false;
	}
	
	/**
	 * Returns the ids of the sets, reached through the user's roles, whose credentials contain the
	 * given symbol, without duplicates and in ascending order, or an empty list if none match.
	 * SYSTEM is not special-cased here and queries as user 0.
	 */
	@Override
	public List<Integer> getSets(Credential credential) throws SecurityFault {
		SecurityContext securityCtx = SecurityContext.get();
		if (securityCtx == SecurityContext.EMPTY)
			throw new SecurityFault("Security Context is not set");

		List<Integer> sets = new Vector<Integer>(5);

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			if (this.dataSource == null)
				throw new SecurityFault("DataSource is not set");
			conn = this.dataSource.getConnection();
			stmt = conn.prepareStatement("SELECT DISTINCT (si).obj FROM (SELECT getSetsFromRole(obj) as si FROM getRoles(?)) s WHERE strpos((si).credentials, ?) > 0 ORDER BY 1");
			stmt.setInt(1, securityCtx.getUserid());
			stmt.setString(2, ""+credential.getSymbol());
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				sets.add(rset.getInt(1));
			}
			// The list is returned from inside try; the finally block still closes the statement
			// and connection first.
			return sets;
		} catch (SQLException sqe) {
			throw new SecurityFault("Failed to verify user credentail", sqe);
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
