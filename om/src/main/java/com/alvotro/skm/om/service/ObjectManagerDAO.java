/*
 * Runs SQL against the _objs and _obj_attr tables to allocate object ids, load one object or all
 * live objects as property lists, and turn a LookupFilter into a set of object ids. Each query
 * method gets a connection from the ResourceManager data source, runs one plain Statement, and
 * closes both in a finally block through closeConnection, so a failed query still releases the
 * connection. ObjectTO carries an object id and its properties out to the callers.
 */
package com.alvotro.skm.om.service;

import com.alvotro.skm.om.api.LookupFilter;
import com.alvotro.skm.om.api.Property;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Database access for the ObjectManager service
 */
public class ObjectManagerDAO {
	/**
	 * Log output goes to the ObjectManager category, not to one named after this class.
	 */
	private final static Logger logger = Logger.getLogger(ObjectManager.class);

	/**
	 * The statement is closed before its connection, and close errors are swallowed so they cannot
	 * replace an exception already thrown from the try block. Closing the statement also closes
	 * its open ResultSet, which the callers never close themselves.
	 */
	protected static void closeConnection(Connection conn, Statement stmt) {
	    if (stmt!=null)
	    	try {
	    		stmt.close();
	    	} catch (SQLException e){}
	    if (conn!=null)  
	    	try {
	    		conn.close();
	    	} catch (SQLException e){}
	}
	/**
	 * Data transfer object for repository transport
	 */
	public static class ObjectTO {
		/**
		 * Package-visible, so code in this package can read it directly as well as through
		 * getObjid.
		 */
		int objid;
		List<Property> properties;

		public ObjectTO(int objid, List<Property> properties) {
			this.objid = objid;
			this.properties = properties;
		}

		public int getObjid() {
			return objid;
		}

		public List<Property> getProperties() {
			return properties;
		}
	}
	
	/**
	 * Allocates a new object id from the DB sequence
	 * @return new object id
	 * @throws DAOException
	 */
	public static int getNewObjectId() throws DAOException {
		int id = 0;
		DataSource ds = ResourceManager.getInstance().getDataSource();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = ds.getConnection();
			stmt = conn.createStatement();
			// The id comes from a database function, so ids stay unique across all clients of the
			// same database.
			ResultSet rset = stmt.executeQuery("select nextval_seq_obj() as nextval");
			// A query that returns no row gives a DAOException; because it is not an SQLException,
			// the catch below lets it pass unchanged while finally still closes the connection.
			if (!rset.next()) {
				throw new DAOException("Failed to create Id for new object");
			}
			id = rset.getInt("nextval");
		} catch (SQLException e) {
			throw new DAOException("Failed to create Id for new object", e);
		} finally {
			closeConnection(conn,stmt);
		}
		return id;		
	}

	/**
	 * Return specified object with its properties. Property values are retrieved
	 * from correspondent tables. Some properties in _objs table do not have description.
	 * @throws ObjectNotFoundException
	 * @throws DAOException
	 */
	public static ObjectTO getObject(int objid) throws ObjectNotFoundException, DAOException {
		// Each UNION branch yields one property row (name, value, description). Attributes stored
		// as columns of _objs are excluded from the _obj_attr branch so they are not read twice.
		// The third column is null for plain attributes and for NODE_ID, which is why the loop
		// below builds those properties without a description.
		final String query = 
			"SELECT attr, val, null FROM _obj_attr WHERE val is not null AND obj="+objid+
				" AND attr NOT IN ('OBJID','NODE_ID','TYPE','SUBTYPE','NAME','DESC','LOCATION','DELETED','PROTECTED')"+
			"\n UNION SELECT 'NODE_ID', node_id::varchar, null FROM _objs WHERE node_id is not null AND obj="+objid+
			"\n UNION SELECT 'TYPE', otype, 'Type' FROM _objs WHERE obj="+objid+
			"\n UNION SELECT 'SUBTYPE', subtype, 'Subtype' FROM _objs WHERE obj="+objid+
			"\n UNION SELECT 'NAME', COALESCE(name,''), 'Name' FROM _objs WHERE obj="+objid+
			"\n UNION SELECT 'DESC', COALESCE(description,''), 'Description' FROM _objs WHERE obj="+objid+
			"\n UNION SELECT 'LOCATION', COALESCE(location,''), 'Location' FROM _objs WHERE obj="+objid+
			"\n UNION SELECT 'DELETED', deleted::varchar, 'Deleted' FROM _objs WHERE obj="+objid+
			"\n UNION SELECT 'PROTECTED', protected::varchar, 'Protected' FROM _objs WHERE obj="+objid+
			"\n UNION SELECT 'UDID', udid, 'User defined ID' FROM _objs WHERE udid is not null AND obj="+objid;		
		DataSource ds = ResourceManager.getInstance().getDataSource();
		Connection conn = null;
		Statement stmt = null;	
		try {
			logger.debug("SQL="+query);
			conn = ds.getConnection();
			stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(query);
			List<Property> retval = new LinkedList<Property>();
			while (rset.next()) {
				String desc = rset.getString(3);
				// wasNull reflects the getString(3) call just above, so the order of these two
				// calls matters.
				if (rset.wasNull()) // wasNull() refers to the last column read
					retval.add(new Property(rset.getString(1),rset.getString(2)));
				else retval.add(new Property(rset.getString(1),rset.getString(2), desc));
			}
			// The TYPE branch returns a row for any obj present in _objs, so an empty result means
			// no such object exists.
			if (retval.isEmpty()) 
				throw new ObjectNotFoundException("Object id="+objid+" not found");
			else return new ObjectTO(objid,retval);
		} catch (SQLException e) {
			logger.error("SQL="+query);
			throw new DAOException("Failed to retrive properties for object Id="+objid,e);
		} finally {
			closeConnection(conn,stmt);
		}
	}
	
	/**
	 * Loads all not deleted objects with their properties
	 * @return list of objects
	 * @throws DAOException
	 */
	protected static List<ObjectTO> getObjects() throws DAOException {
		// Only type X objects, and type D objects with one of the listed subtypes, are loaded, and
		// deleted ones are skipped. Sorting by node_id puts host objects (null node_id, counted as
		// 0) before their dependants and keeps all rows of one object next to each other, which
		// the grouping loop relies on.
		final String sql = "SELECT o.obj, q.attr, q.val \n"+
				"  FROM (\n"+
				" SELECT obj, attr, val FROM _obj_attr WHERE val is not null " +
				" AND attr NOT IN ('OBJID','NODE_ID','TYPE','SUBTYPE','NAME','DESC','LOCATION','DELETED','PROTECTED')"+
				"\n UNION SELECT obj, 'NODE_ID', node_id::varchar FROM _objs WHERE node_id is not null"+
				"\n UNION SELECT obj, 'TYPE', otype FROM _objs"+
				"\n UNION SELECT obj, 'SUBTYPE', subtype FROM _objs"+
				"\n UNION SELECT obj, 'NAME', COALESCE(name,'') FROM _objs"+
				"\n UNION SELECT obj, 'DESC', COALESCE(description,'') FROM _objs"+
				"\n UNION SELECT obj, 'LOCATION', COALESCE(location,'') FROM _objs"+
				"\n UNION SELECT obj, 'DELETED', deleted::varchar FROM _objs"+
				"\n UNION SELECT obj, 'PROTECTED', protected::varchar FROM _objs"+
				"\n UNION SELECT obj, 'UDID', udid FROM _objs WHERE udid is not null"+
				"\n) q, _objs o\n WHERE q.obj=o.obj \n "+
				"AND (o.otype='X' or o.otype='D' and o.subtype in ('N','C','A','R','S','J','E')) AND o.deleted=0\n"+
				" ORDER BY COALESCE(o.node_id,0), o.obj";
		DataSource ds = ResourceManager.getInstance().getDataSource();
		Connection conn = null;
		Statement stmt = null;		
		try {
			logger.debug("SQL="+sql);
			conn = ds.getConnection();
			stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);
			List<ObjectTO> result = new LinkedList<ObjectTO>();
			List<Property> propertyList = null;
			// Integer.MIN_VALUE serves as the "no object yet" marker, so the first row always
			// opens a new group.
			int objid = Integer.MIN_VALUE;
			while(rset.next()) {
				// A change of obj id closes the previous group. For rows obj 7, 7, 9 this gives
				// ObjectTO(7) with two properties, and ObjectTO(9) is added after the loop ends.
				if(rset.getInt(1)!=objid){
					if (propertyList!=null)
						result.add(new ObjectTO(objid,propertyList));
					propertyList = new LinkedList<Property>();
					objid = rset.getInt(1);
				}
				// The attribute name is also passed as the description.
				propertyList.add(new Property(rset.getString(2), rset.getString(3), rset.getString(2)));
			}
			// Consume last object
			if (propertyList!=null)
				result.add(new ObjectTO(objid,propertyList));
			return result;
		} catch (SQLException e) {
			logger.error("SQL="+sql);
			throw new DAOException("Failed to retrieve object list from database",e);
		}  finally {
			closeConnection(conn,stmt);
		}
	}
	
	/**
	 * Look up object using filtering criteria
	 * @param filter specifies filter criteria
	 * @return list of objid
	 * @throws DAOException
	 */
	public static Set<Integer> find(LookupFilter filter) throws DAOException {
		String sql = getSQL4Filter(filter);
		DataSource ds = ResourceManager.getInstance().getDataSource();
		Connection conn = null;
		Statement stmt = null;	
		try {
			conn = ds.getConnection();
			stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);
			// The set drops duplicate ids, and its iteration order is not tied to the query order.
			HashSet<Integer> retset = new HashSet<Integer>();
			 while (rset.next()) {
				 retset.add(rset.getInt(1));
			 }
			 return retset;
		} catch (SQLException e) {
			logger.error("SQL="+sql);
			throw new DAOException("DB object look up failed", e);
		}  finally {
			closeConnection(conn,stmt);
		}
	}
	
	/**
	 * An object id list overrides every other criterion. Otherwise host ids, type and subtype are
	 * joined with "and". When isHostIncluded is set, the host clause is opened with a parenthesis
	 * and closed by "or obj in (hosts)", so the host objects themselves also match. Example: hosts
	 * {5}, type D, host included gives "( node_id in (5)  and otype='D' or obj in (5)) ".
	 */
	private static String getSQL4Filter(LookupFilter filter) throws DAOException {
		String sql = "";
		Set<Integer> objidList=filter.getObjectList();
		if (objidList!=null) {
			String ids = "";
			for (Integer i: objidList) {
				if (ids.length()>0)
					ids+=", ";
				ids+=i;
			}
			if (ids.length()>0)
				sql+=" obj in ("+ids+") ";
		} else {
			String host = "";
			Set<Integer> hosts = filter.getHostListFilter();
			if (hosts!=null) {
				for (Integer i: hosts) {
					if (host.length()>0)
						host+=", ";	
					host+=i;
				}
				if (host.length()>0) {
					if (filter.isHostIncluded()) 
						sql+="(";
					sql +=" node_id in ("+host+") ";
				}
			}
			LookupFilter.ObjectTypeFilter objtypes = filter.getObjectTypeFilter();
			if (objtypes!=null) {
				if (objtypes.getType().length()>0) {
					if (sql.length()>0)
						sql+=" and";
					// Single quotes are doubled so the type value stays inside its SQL string
					// literal.
					sql+=" otype='"+objtypes.getType().replace("'", "''")+"' ";
				}
				if (objtypes.getSubtype().length()>0) {
					// The host.length() test adds nothing here, because a non-empty host list has
					// already added text to sql.
					if (host.length()>0 || sql.length()>0)
						sql+=" and";
					sql+=" subtype='"+objtypes.getSubtype().replace("'", "''")+"' ";
				}
			}
			if (filter.isHostIncluded())
				sql+="or obj in ("+host+")) ";				
		}
		// An empty object list with no other criteria lands here, as does a filter with only empty
		// values.
		if (sql.length()==0)
			throw new DAOException("No object lookup criteria is set");
		return "select obj from _objs where "+sql+" and deleted=0";
	}	
}
