/*
 * Integration tests for the transports made by JMSTransportFactory, run against an embedded
 * ActiveMQ broker that is started once for the class. They cover request-reply over a queue,
 * one-way messages, a reply timeout, and rejection of unreadable messages. The helpers write raw
 * Thrift binary values instead of generated structs, so each test controls the exact bytes sent.
 */
package com.alvotro.skm.fw.thrift.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.protocol.TMessage;
import com.facebook.thrift.protocol.TMessageType;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JMSTransportTest {

	private static BrokerService broker;
	private static ConnectionFactory cf;
	private static Connection connection;

	@BeforeClass
	public static void startBroker() throws Exception {
		// Non-persistent and without JMX, so the broker lives only in memory; its name matches the
		// vm URI below.
		broker = new BrokerService();
		broker.setBrokerName("jms");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		// create=false attaches to the broker started above instead of creating another in-VM
		// broker.
		cf = new ActiveMQConnectionFactory("vm://jms?create=false");
		connection = cf.createConnection();
		// Starting the connection is needed for the consumers on its sessions to receive
		// deliveries.
		connection.start();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		connection.close();
		broker.stop();
	}

	/**
	 * Sends a CALL whose body is a bare I32 rather than an argument struct, and returns the
	 * protocol so the caller reads the reply through the same transport.
	 */
	private static TProtocol call(String queue, int arg) throws Exception {
		TTransport transport = JMSTransportFactory.getReqRespTransport(cf, DestinationType.QUEUE, queue);
		transport.open();
		TProtocol prot = new TBinaryProtocol(transport);
		prot.writeMessageBegin(new TMessage("twice", TMessageType.CALL, 1));
		prot.writeI32(arg);
		prot.writeMessageEnd();
		transport.flush();
		return prot;
	}

	/** The responder first answers with a stale correlation id, which the caller skips. */
	@Test
	public void requestReply() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		s.createConsumer(s.createQueue("test.twice")).setMessageListener(request -> {
			try {
				TProtocol in = new TBinaryProtocol(JMSTransportFactory.getInTransport(request));
				TMessage msg = in.readMessageBegin();
				int arg = in.readI32();
				// A message with correlation id "stale" goes to the reply destination first; the
				// caller must pass over it and return the genuine reply that follows.
				BytesMessage stale = s.createBytesMessage();
				stale.setJMSCorrelationID("stale");
				stale.writeBytes(new byte[] { 1 });
				s.createProducer(request.getJMSReplyTo()).send(stale);
				TProtocol out = new TBinaryProtocol(JMSTransportFactory.getReplyTransport(cf, request));
				out.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
				// Worked value: 21 sent, 2 * 21 = 42 expected back.
				out.writeI32(2 * arg);
				out.writeMessageEnd();
				out.getTransport().flush();
			} catch (Exception e) {
				// Wrapped because a MessageListener cannot throw checked exceptions.
				throw new RuntimeException(e);
			}
		});
		TProtocol prot = call("test.twice", 21);
		TMessage reply = prot.readMessageBegin();
		assertEquals("twice", reply.name);
		assertEquals(TMessageType.REPLY, reply.type);
		assertEquals(42, prot.readI32());
		prot.getTransport().close();
		s.close();
	}

	@Test
	public void outOnlyMessagesCarryOwnPayload() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		javax.jms.MessageConsumer consumer = s.createConsumer(s.createQueue("test.oneway"));
		TTransport transport = JMSTransportFactory.getOutOnlyTransport(cf, DestinationType.QUEUE, "test.oneway");
		TProtocol prot = new TBinaryProtocol(transport);
		for (int arg = 1; arg <= 2; arg++) {
			prot.writeMessageBegin(new TMessage("changed", TMessageType.ONEWAY, arg));
			prot.writeI32(arg);
			prot.writeMessageEnd();
			// Each flush must produce a separate JMS message.
			transport.flush();
		}
		for (int arg = 1; arg <= 2; arg++) {
			TProtocol in = new TBinaryProtocol(JMSTransportFactory.getInTransport(consumer.receive(5000)));
			assertEquals(arg, in.readMessageBegin().seqid);
			assertEquals(arg, in.readI32());
			// End of stream right after the int shows that each message carries only its own
			// payload.
			assertEquals(-1, in.getTransport().read(new byte[1], 0, 1));
		}
		s.close();
	}

	@Test(expected = RequestTimeoutException.class)
	public void noReplyTimesOut() throws Exception {
		// Nothing consumes test.nobody, so reading the reply must end in RequestTimeoutException.
		call("test.nobody", 1).readMessageBegin();
	}

	private static void assertUnreadable(Message message, String error) {
		try {
			JMSTransportFactory.getInTransport(message);
			fail(error);
		} catch (Exception e) {
			// The class is compared exactly, so a subclass of TTransportException fails this
			// check.
			assertEquals(TTransportException.class, e.getClass());
			assertEquals(error, e.getMessage());
		}
	}

	@Test
	public void unreadableMessages() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		BytesMessage empty = s.createBytesMessage();
		// reset switches the BytesMessage to read mode while it holds zero bytes.
		empty.reset();
		assertUnreadable(empty, "Empty message body");
		BytesMessage big = s.createBytesMessage();
		// 0x80001 is 524289 bytes.
		big.writeBytes(new byte[0x80001]);
		big.reset();
		assertUnreadable(big, "Message body is too big");
		// A TextMessage is rejected because only BytesMessage is accepted.
		assertUnreadable(s.createTextMessage("x"), "Invalid type of response message (BytesMessage expected)");
		s.close();
	}
}
