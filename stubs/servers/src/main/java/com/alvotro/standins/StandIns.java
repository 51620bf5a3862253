// Starts the stand-ins for the servers and devices outside this project (see README): the MBus broker, the
// EventLog server, the recording nodes, the relay controllers of the nodes and the ACS gateways.
package com.alvotro.standins;

import com.alvotro.ms.broker.MBusBroker;
import com.alvotro.skm.fw.servicing.Client;

import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.activemq.ActiveMQConnectionFactory;

public class StandIns {
	static final Logger log = Logger.getLogger("com.alvotro.standins");
	static final String MBUS_HOST = System.getProperty("skm.mbus.host", "localhost");
	static final int MBUS_PORT = Integer.getInteger("skm.mbus.port", 10000);

	public static void main(String[] args) throws Exception {
		new MBusBroker(MBUS_PORT).start();
		new EventLogServer(Integer.getInteger("skm.eventlog.port", 8090));
		String nodes = System.getProperty("skm.node.ids", "1");
		RecordingNode.start(new ActiveMQConnectionFactory(System.getProperty("skm.jms.url", "tcp://localhost:61616")),
				ids(nodes), System.getProperty("skm.node.data"));
		for (int id : ids(System.getProperty("skm.relay.nodes", nodes)))
			new RelayController(id);
		for (int id : ids(System.getProperty("skm.acsg.ids", "2")))
			new AcsGateway(id);
		log.info("Stand-ins started: MBus broker on port " + MBUS_PORT);
		Thread.currentThread().join();
	}

	static int[] ids(String list) {
		return Arrays.stream(list.trim().split("[,\\s]+")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
	}

	/** an MBus Thrift client of the system (no session) */
	static Client client() throws Exception {
		Client client = new Client(MBUS_HOST, MBUS_PORT, 5000);
		client.open();
		return client;
	}
}
