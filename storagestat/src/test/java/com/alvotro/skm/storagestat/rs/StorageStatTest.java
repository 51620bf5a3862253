/*
 * Runs the missed-chunks query through StorageStatServiceRestImpl and StorageStatServiceImpl,
 * against the database and an in-VM ActiveMQ broker, with a fake node answering on a JMS queue.
 * setUp stores three objects in _objs, starts the JMS connection and its listener, and then wires
 * the service to the same data source and connection factory. 3201 is subtype C on node 3102,
 * which has a listener. 3202 is subtype R on the same node, and 3203 is subtype C on node 3103,
 * which has none.
 */
package com.alvotro.skm.storagestat.rs;

import static org.junit.Assert.*;

import com.alvotro.skm.fw.thrift.jms.JMSTransportFactory;
import com.alvotro.skm.storagestat.iface.StorageStat;
import com.alvotro.skm.storagestat.impl.StorageStatServiceImpl;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TBinaryProtocol;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** Missed chunks asked through the REST resource, StorageStatServiceImpl, the DB and a test-local node over JMS. */
public class StorageStatTest {
	static Connection conn;
	static StorageStatServiceRestImpl rest = new StorageStatServiceRestImpl();

	@BeforeClass
	public static void setUp() throws Exception {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setURL(System.getProperty("skm.db.url", "jdbc:postgresql://localhost:5432/skm?escapeSyntaxCallMode=callIfNoReturn"));
		ds.setUser(System.getProperty("skm.db.user", "skm"));
		ds.setPassword(System.getProperty("skm.db.password", "skm"));
		try (java.sql.Connection db = ds.getConnection()) {
			// Both statements go in one execute call; clearing 3200–3299 first lets reruns insert
			// again and guarantees that 3299 is absent.
			db.createStatement().execute("DELETE FROM _objs WHERE obj BETWEEN 3200 AND 3299;"
					+ "INSERT INTO _objs (obj, node_id, otype, subtype) VALUES (3201,3102,'D','C'),(3202,3102,'D','R'),(3203,3103,'D','C')");
		}
		final ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://ss?broker.persistent=false&broker.useJmx=false");
		conn = cf.createConnection();
		conn.start();
		Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The fake node returns endTS - startTS, so a request for 100..160 yields 60.
		final StorageStat.Processor node = new StorageStat.Processor(new StorageStat.Iface() {
			public int getMissedChunks(int objid, int startTS, int endTS) {
				return endTS - startTS;
			}
		});
		// Only requests sent to node 3102's queue are answered; each message is processed as a
		// Thrift call, and the result goes back through the reply transport built from the
		// message.
		s.createConsumer(s.createQueue("stratus.node.3102.storagestat")).setMessageListener(m -> {
			try {
				node.process(new TBinaryProtocol(JMSTransportFactory.getInTransport(m)),
						new TBinaryProtocol(JMSTransportFactory.getReplyTransport(cf, m)));
			} catch (TException e) {
			}
		});
		StorageStatServiceImpl service = new StorageStatServiceImpl();
		service.setDataSource(ds);
		service.setConnectionFactory(cf);
		rest.setStorageStatService(service);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		conn.close();
	}

	@Test
	public void getMissedChunks() {
		Response r = rest.getCoverage(3201, 100, 160);
		// The error must be empty, so the joined string is a space followed by 60.
		assertEquals(" 60", r.getError() + " " + r.getMissedChunks().getValue());
	}

	@Test
	public void errors() {
		assertEquals("Object 3299 not found", rest.getCoverage(3299, 1, 2).getError());
		assertEquals("Object 3202 is not a camera device", rest.getCoverage(3202, 1, 2).getError());
		assertEquals("Parameter 'objid' is missing", rest.getCoverage(null, 1, 2).getError());
		assertEquals("Parameter 'start' is missing", rest.getCoverage(3201, null, 2).getError());
		assertEquals("Parameter 'end' is missing", rest.getCoverage(3201, 1, null).getError());
		// Node 3103 has no consumer, so the request goes unanswered and the service reports this
		// timeout.
		assertEquals("Timeout on retrieving media information from node", rest.getCoverage(3203, 1, 2).getError());
	}
}
