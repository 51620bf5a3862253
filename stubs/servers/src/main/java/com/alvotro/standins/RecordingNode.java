// Stand-in for the recording nodes: each archives on demand the recorded part of the range an AOD request asks
// for (AODRequestProcessor on queue stratus.node.<id>.aod), reporting progress and completion to the master
// (AODRequestManager.setRequestStatus on stratus.master.aod), and counts the one-minute chunks of a range it has not
// recorded (StorageStat on stratus.node.<id>.storagestat), both against the recordings listed in its data file.
package com.alvotro.standins;

import com.facebook.thrift.TException;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.transport.TTransport;
import com.alvotro.skm.aod.iface.AODException;
import com.alvotro.skm.aod.iface.AODRequestManager;
import com.alvotro.skm.aod.iface.AODRequestProcessor;
import com.alvotro.skm.aod.iface.Request;
import com.alvotro.skm.aod.iface.StatusData;
import com.alvotro.skm.fw.thrift.jms.DestinationType;
import com.alvotro.skm.fw.thrift.jms.JMSTransportFactory;
import com.alvotro.skm.storagestat.iface.StorageStat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

class RecordingNode implements AODRequestProcessor.Iface, StorageStat.Iface {
	private static final int BYTES_PER_SECOND = 25000;
	private static final int STEPS = 4;
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	private final int id;
	private final ConnectionFactory connectionFactory;
	/** recorded ranges: objid (-1 = every camera), first and last second */
	private final List<long[]> recordings = new ArrayList<long[]>();
	/** requests taken, by requestid; a canceled one is removed */
	private final Map<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();

	private RecordingNode(int id, ConnectionFactory connectionFactory, List<String[]> data) {
		this.id = id;
		this.connectionFactory = connectionFactory;
		for (String[] f : data)
			if (Integer.parseInt(f[0]) == id)
				recordings.add(new long[] { "*".equals(f[1]) ? -1 : Integer.parseInt(f[1]), Instant.parse(f[2]).getEpochSecond(),
						"-".equals(f[3]) ? Long.MAX_VALUE : Instant.parse(f[3]).getEpochSecond() });
	}

	static void start(ConnectionFactory connectionFactory, int[] ids, String dataFile) throws Exception {
		List<String[]> data = new ArrayList<String[]>();
		try (InputStream in = dataFile == null ? RecordingNode.class.getResourceAsStream("/node-recordings.txt") : new FileInputStream(dataFile);
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;)
				if (!line.startsWith("#") && !line.trim().isEmpty())
					data.add(line.trim().split("\\s+"));
		}
		List<RecordingNode> nodes = new ArrayList<RecordingNode>();
		for (int id : ids)
			nodes.add(new RecordingNode(id, connectionFactory, data));
		new Thread(() -> connect(connectionFactory, nodes), "RecordingNode").start();
	}

	/** subscribes the nodes to their queues, retrying until the JMS broker is up and after the connection is lost */
	private static void connect(ConnectionFactory connectionFactory, List<RecordingNode> nodes) {
		while (true) {
			try {
				Connection connection = connectionFactory.createConnection();
				connection.setExceptionListener(x -> {
					StandIns.log.warning("Recording nodes: JMS connection lost: " + x);
					try {
						connection.close();
					} catch (JMSException e) {
					}
					new Thread(() -> connect(connectionFactory, nodes), "RecordingNode").start();
				});
				connection.start();
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				for (RecordingNode n : nodes) {
					session.createConsumer(session.createQueue("stratus.node." + n.id + ".aod"))
							.setMessageListener(m -> n.serve(m, new AODRequestProcessor.Processor(n)));
					session.createConsumer(session.createQueue("stratus.node." + n.id + ".storagestat"))
							.setMessageListener(m -> n.serve(m, new StorageStat.Processor(n)));
				}
				StandIns.log.info("Recording nodes listening on JMS " + connectionFactory);
				return;
			} catch (JMSException x) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void serve(Message message, TProcessor processor) {
		try {
			processor.process(new TBinaryProtocol(JMSTransportFactory.getInTransport(message)),
					new TBinaryProtocol(JMSTransportFactory.getReplyTransport(connectionFactory, message)));
		} catch (TException e) {
			StandIns.log.warning("Node " + id + ": " + e);
		}
	}

	/** seconds of [from, to) the node recorded for the camera */
	private long recorded(int objid, long from, long to) {
		long seconds = 0;
		for (long[] r : recordings)
			if (r[0] == -1 || r[0] == objid)
				seconds += Math.max(0, Math.min(to, r[2]) - Math.max(from, r[1]));
		return seconds;
	}

	@Override
	public int getMissedChunks(int objid, int startTS, int endTS) {
		int missed = 0;
		for (long t = startTS - Math.floorMod(startTS, 60); t < endTS; t += 60)
			if (recorded(objid, t, t + 60) == 0)
				missed++;
		StandIns.log.info("Node " + id + ": " + missed + " missed chunks of object " + objid + " in " + startTS + ".." + endTS);
		return missed;
	}

	@Override
	public void processRequest(Request request) throws AODException {
		if (request.getEndTs() <= request.getStartTs())
			throw new AODException("Invalid time range of request " + request.getRequestid());
		if (requests.putIfAbsent(request.getRequestid(), request) != null)
			return;
		int total = (int) Math.min(Integer.MAX_VALUE,
				recorded(request.getObjid(), request.getStartTs(), request.getEndTs()) * BYTES_PER_SECOND);
		StandIns.log.info("Node " + id + ": request " + request.getRequestid() + " taken, " + total + " bytes to archive");
		timer.schedule(() -> step(request, total, 1), 1, TimeUnit.SECONDS);
	}

	private void step(Request request, int total, int n) {
		if (requests.get(request.getRequestid()) != request)
			return;
		if (total == 0)
			report(new StatusData(request.getRequestid(), 6, "Nothing recorded in the requested range", 0, 0));
		else
			report(new StatusData(request.getRequestid(), n < STEPS ? 2 : 3, null, total, (int) ((long) total * n / STEPS)));
		if (total > 0 && n < STEPS)
			timer.schedule(() -> step(request, total, n + 1), 1, TimeUnit.SECONDS);
	}

	private void report(StatusData status) {
		TTransport transport = JMSTransportFactory.getReqRespTransport(connectionFactory, DestinationType.QUEUE, "stratus.master.aod");
		try {
			transport.open();
			new AODRequestManager.Client(new TBinaryProtocol(transport)).setRequestStatus(status);
			StandIns.log.info("Node " + id + ": reported " + status);
		} catch (TException e) {
			StandIns.log.warning("Node " + id + ": reporting " + status + " failed: " + e);
		} finally {
			transport.close();
		}
	}

	@Override
	public void cancelRequests(int avatarid) {
		requests.values().removeIf(r -> r.getAvatarid() == avatarid);
		StandIns.log.info("Node " + id + ": requests of avatar " + avatarid + " canceled");
	}
}
