/*
 * Drives the storage management servlet end to end. The sm helper adds the token to every path,
 * and the tests check both the XML replies and the rows that the calls leave behind, read through
 * query(). The tests expect node n4010 to exist with volumes w4010 in the wheels pool and u4010 in
 * the unused pool. set_vol_params and the volume commands each add audit rows under objid 4010,
 * which volumeParams and volumeCommands read back.
 */
package com.alvotro.skm.server;

import static com.alvotro.skm.server.Env.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The storage management service over HTTP (XML) behind the session filter, on node n4010 (object 4010). */
public class StorageManagementTest {

	@BeforeClass
	public static void up() throws Exception {
		start();
	}

	/**
	 * Adds the token as another parameter with & when the path already has a query, and otherwise
	 * starts one with ?; e.g. "node_scan?nid=n4010" becomes "/sm/node_scan?nid=n4010&token=..."
	 * and "get_domain" becomes "/sm/get_domain?token=...".
	 */
	static String sm(String path) throws Exception {
		return get("/sm/" + path + (path.contains("?") ? "&" : "?") + "token=" + TOKEN);
	}

	@Test
	public void domain() throws Exception {
		String r = sm("get_domain");
		assertTrue(r, r.contains("<node nodeid=\"n4010\" name=\"Node T\" cmd=\"IDLE\"><volume pool=\"unused\" id=\"u4010\""));
	}

	@Test
	public void volumeParams() throws Exception {
		assertTrue(sm("get_vol_params?nid=n4010&vid=w4010&pool=wheels").endsWith("<vol_params name=\"vol1\" limit_write=\"80\" target=\"archive\" mount_options=\"rw\"/></vol_params_list>"));
		assertTrue(sm("set_vol_params?nid=n4010&vid=w4010&pool=wheels&name=vol1&limit_write=80&target=archive&mount_options=ro").contains("rows_updated=\"1\""));
		// Only mount_options differs from the stored values (rw to ro), so the category 27 audit
		// row lists just that one @AC change; name, limit_write and target were sent unchanged.
		assertEquals("27 [[\"ChangeParameters\",\"w4010\"],[[\"@AC\",\"mount_options\",\"rw\",\"ro\"]]]", query("SELECT category || ' ' || parameters FROM audit WHERE objid = 4010"));
		// A missing vid gives a 500 whose error element names the parameter in its message
		// attribute.
		assertEquals("500 <?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><error xmlns=\"http://sm_service.example\" message=\"Invalid or missing parameter 'volume id'\"/>",
				sm("get_vol_params?nid=n4010&pool=wheels"));
		// get_vol_param, without the trailing s, is not a known path, so the servlet answers 404.
		assertTrue(sm("get_vol_param?nid=n4010&vid=w4010").startsWith("404 "));
	}

	@Test
	public void volumeCommands() throws Exception {
		assertTrue(sm("vol_wheels_cmd?vid=w4010&cmd=suspend").contains("rows_updated=\"1\""));
		assertTrue(sm("vol_unused_cmd?nid=n4010&vid=u4010&cmd=assign").contains("rows_updated=\"1\""));
		assertEquals("SUSPEND ASSIGN", query("SELECT cst || ' ' || cmd FROM sm_cst, sm_unused WHERE sm_cst.id = 'w4010' AND sm_unused.id = 'u4010'"));
		// Leaving out ChangeParameters rows keeps this check independent of volumeParams, which
		// also audits object 4010.
		assertEquals("[[\"SUSPEND\",\"vol1\"],[[\"@AV\",\"VolumeId\",\"w4010\"],[\"@AV\",\"VolumeStatus\",\"ONLINE\"]]]|[[\"ASSIGN\",\"spare\"],[[\"@AV\",\"VolumeStatus\",\"unused\"]]]",
				query("SELECT parameters FROM audit WHERE objid = 4010 AND parameters NOT LIKE '%ChangeParameters%' ORDER BY id"));
	}

	@Test
	public void nodeScan() throws Exception {
		assertTrue(sm("node_scan?nid=n4010").contains("rows_updated=\"1\""));
		assertEquals("SCAN", query("SELECT cmd FROM sm_nodes WHERE nodeid = 'n4010'"));
	}

	@Test
	public void logs() throws Exception {
		// matches() has to cover the whole reply, so the leading .* absorbs the XML declaration
		// and the outer elements; stime only has to be digits.
		assertTrue(sm("get_node_log_info?nid=n4010").matches(".*<log><line level=\"INFO\" note=\"node up\" stime=\"\\d+\"/></log>"));
		assertTrue(sm("get_vol_log_info?nid=n4010&vid=w4010").matches(".*<log><line level=\"WARN\" note=\"vol full\" stime=\"\\d+\"/></log>"));
	}
}
