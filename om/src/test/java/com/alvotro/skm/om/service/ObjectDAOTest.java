/*
 * Integration tests for ObjectBeanDAO and ObjectManagerDAO against a PostgreSQL database reached
 * through the skm.db.* system properties, with local defaults. Before each test setUp hands the
 * data source to ResourceManager and rebuilds fixture rows for ids 2000 to 2999. The tests then
 * persist a bean and compare raw table rows, read objects back, and look them up with
 * LookupFilter.
 */
package com.alvotro.skm.om.service;

import static org.junit.Assert.*;

import com.alvotro.skm.om.api.LookupFilter;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.Property;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

public class ObjectDAOTest {
	private PGSimpleDataSource ds = new PGSimpleDataSource();

	@Before
	public void setUp() throws Exception {
		ds.setURL(System.getProperty("skm.db.url", "jdbc:postgresql://localhost:5432/skm?escapeSyntaxCallMode=callIfNoReturn"));
		ds.setUser(System.getProperty("skm.db.user", "skm"));
		ds.setPassword(System.getProperty("skm.db.password", "skm"));
		// ResourceManager gets the same data source that sql and rows use.
		ResourceManager.getInstance().setDataSource(ds);
		// node 2000 hosts camera 2002; 2003 is deleted; 2004 an ACS gateway; subtype D/q links new objects to set 2990
		sql("DELETE FROM _objs WHERE obj BETWEEN 2000 AND 2999", "DELETE FROM _obj_attr WHERE obj BETWEEN 2000 AND 2999",
			"DELETE FROM _links WHERE obj_res BETWEEN 2000 AND 2999",
			"DELETE FROM _obj_otype_subtype WHERE defaultsetobj BETWEEN 2000 AND 2999",
			"INSERT INTO _objs (obj, node_id, otype, subtype, name, deleted, udid) VALUES (2000,NULL,'D','N','node',0,NULL),"
				+ " (2002,2000,'D','C','cam2',0,'U2'), (2003,2000,'D','C','gone',1,NULL), (2004,NULL,'X','G','acsg',0,NULL)",
			"INSERT INTO _obj_attr VALUES (2002,'LAN_IP','10.0.0.2'), (2002,'NAME','stale'), (2002,'EMPTY',NULL)",
			"INSERT INTO _obj_otype_subtype VALUES ('D','q','Qdev test',2990)");
	}

	private void sql(String... stmts) throws Exception {
		try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
			for (String q : stmts)
				s.execute(q);
		}
	}

	/**
	 * Returns the first column of every row as a string, in result order.
	 */
	private List<String> rows(String query) throws Exception {
		List<String> out = new ArrayList<String>();
		try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(query)) {
			while (r.next())
				out.add(r.getString(1));
		}
		return out;
	}

	/**
	 * A TreeMap sorts the printed map by name so it can be compared with a fixed string; a
	 * repeated name keeps its last value.
	 */
	private static Map<String, String> values(List<Property> properties) {
		Map<String, String> m = new TreeMap<String, String>();
		for (Property p : properties)
			m.put(p.getName(), p.getValue());
		return m;
	}

	@Test
	public void persistStoresNewThenUpdatedObject() throws Exception {
		ObjectBean bean = new ObjectBean();
		bean.setObjid(2001);
		// The log is marked new before create, and persist is expected to insert row 2001, which
		// setUp deleted beforehand.
		bean.getChangeLog().setNew();
		bean.create(Arrays.asList(new Property("TYPE", "D"), new Property("SUBTYPE", "q"), new Property("NAME", "relay q"),
				new Property("NODE_ID", "2000"), new Property("DESC", "d"), new Property("LAN_IP", "10.0.0.1"),
				new Property("health", "1")), null);
		new ObjectBeanDAO().persist(bean);
		String objs = "SELECT concat_ws(' ', node_id, otype, subtype, name, description, protected, deleted, udid) FROM _objs WHERE obj=2001";
		String attrs = "SELECT string_agg(attr || '=' || val, ',' ORDER BY attr) FROM _obj_attr WHERE obj=2001";
		// concat_ws skips NULL columns, so the missing udid leaves no trailing field.
		assertEquals("[2000 D q relay q d 0 0]", rows(objs).toString());
		// The stored attributes add OBJID and DEVICETYPE, keep DESC, and leave out health, DELETED
		// and PROTECTED.
		assertEquals("[DESC=d,DEVICETYPE=QDEV,LAN_IP=10.0.0.1,NAME=relay q,NODE_ID=2000,OBJID=2001,SUBTYPE=q,TYPE=D]", rows(attrs).toString());
		// In setUp subtype D/q has default set 2990, and the new object ends up linked to it.
		assertEquals("[2990]", rows("SELECT obj_cons FROM _links WHERE obj_res=2001").toString());

		// The log is cleared so that the second persist writes only the changes made by update.
		bean.getChangeLog().clear();
		bean.update(Arrays.asList(new Property("NAME", "relay r"), new Property("LAN_IP", "10.0.0.9"), new Property("UDID", "u1"),
				new Property("NODE_ID", "2004")), null, new String[] {"DESC"}, null);
		new ObjectBeanDAO().persist(bean);
		// After DESC is deleted, description is NULL and concat_ws drops it, while node_id and
		// udid take their new values.
		assertEquals("[2004 D q relay r 0 0 u1]", rows(objs).toString());
		assertEquals("[DEVICETYPE=QDEV,LAN_IP=10.0.0.9,NAME=relay r,NODE_ID=2004,OBJID=2001,SUBTYPE=q,TYPE=D]", rows(attrs).toString());
		// Reading back yields DELETED, PROTECTED and empty LOCATION and DESC, but no OBJID.
		assertEquals("{DELETED=0, DESC=, DEVICETYPE=QDEV, LAN_IP=10.0.0.9, LOCATION=, NAME=relay r, NODE_ID=2004, PROTECTED=0, SUBTYPE=q, TYPE=D, UDID=u1}",
				values(ObjectManagerDAO.getObject(2001).getProperties()).toString());
	}

	@Test
	public void objectManagerDAOReadsAndFindsObjects() throws Exception {
		List<Property> cam = ObjectManagerDAO.getObject(2002).getProperties();
		// NAME comes from the _objs row rather than the stale attribute, and the NULL EMPTY
		// attribute is not returned.
		assertEquals("{DELETED=0, DESC=, LAN_IP=10.0.0.2, LOCATION=, NAME=cam2, NODE_ID=2000, PROTECTED=0, SUBTYPE=C, TYPE=D, UDID=U2}", values(cam).toString());
		for (Property p : cam)
			if (p.getName().equals("NAME"))
				assertEquals("Name", p.getDisplayName());
			else if (p.getName().equals("LAN_IP"))
				assertNull(p.getDisplayName());
		// An id with no row throws ObjectNotFoundException.
		try {
			ObjectManagerDAO.getObject(2999);
			fail();
		} catch (ObjectNotFoundException e) {
		}

		List<String> loaded = new ArrayList<String>();
		for (ObjectManagerDAO.ObjectTO to : ObjectManagerDAO.getObjects())
			if (to.getObjid() >= 2000 && to.getObjid() <= 2999)
				loaded.add(to.getObjid() + ":" + values(to.getProperties()).get("NAME"));
		// The deleted object 2003 is left out; the order is the one getObjects returns.
		assertEquals("[2000:node, 2004:acsg, 2002:cam2]", loaded.toString());

		LookupFilter byIds = new LookupFilter();
		byIds.addObject(2002);
		byIds.addObject(2003);
		// Looking up by ids skips the deleted 2003.
		assertEquals("[2002]", ObjectManagerDAO.find(byIds).toString());
		LookupFilter byHost = new LookupFilter();
		byHost.addHost(2000);
		byHost.setObjectTypeFilter("D", "C");
		// The host criterion returns hosted D/C objects; with hosts included, host 2000 joins
		// them, compared as a sorted set.
		assertEquals("[2002]", ObjectManagerDAO.find(byHost).toString());
		byHost.setHostIncluded(true);
		assertEquals("[2000, 2002]", new TreeSet<Integer>(ObjectManagerDAO.find(byHost)).toString());
		try {
			ObjectManagerDAO.find(new LookupFilter());
			fail();
		} catch (DAOException e) {
			assertEquals("No object lookup criteria is set", e.getMessage());
		}
	}
}
