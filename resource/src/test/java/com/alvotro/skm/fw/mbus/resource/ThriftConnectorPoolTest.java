/*
 * Tests ThriftConnectorPool as a JNDI object factory. It runs one end-to-end exchange through an
 * in-process MBusBroker with two connectors borrowed at once, and it checks which References the
 * factory builds a pool from, ignores or rejects.
 */
package com.alvotro.skm.fw.mbus.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;
import com.alvotro.ms.broker.MBusBroker;
import com.facebook.thrift.protocol.TMessage;
import com.facebook.thrift.protocol.TMessageType;
import com.facebook.thrift.protocol.TProtocol;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.junit.Test;

public class ThriftConnectorPoolTest {

	private static final String POOL = ThriftConnectorPool.class.getName();

	/**
	 * addrs alternates address names and values; an odd count would index past the end.
	 */
	private static Reference reference(String className, String... addrs) {
		Reference ref = new Reference(className);
		for (int i = 0; i < addrs.length; i += 2)
			ref.add(new StringRefAddr(addrs[i], addrs[i + 1]));
		return ref;
	}

	/** The service answers each request with its own bytes, to the address in its ReplyTo field, the later one first:
	 *  two connectors of the pool in use at once each get their own answer. */
	@Test
	public void borrowedConnectors() throws Exception {
		MBusBroker broker = new MBusBroker(0);
		broker.start();
		Messenger service = new Messenger("localhost", broker.getPort(), null);
		// The test side subscribes as the service address for test.res, so requests sent to that
		// resource reach service.recv.
		assertTrue(service.subscribe(service.new Message(16384, 16384, 16384, MBusServiceHelper.getServiceDeviceIPId("test.res"))));
		// The pool is configured through reference address entries, with maxActive 2 for the two
		// connectors borrowed below.
		ThriftConnectorPool pool = (ThriftConnectorPool) new ThriftConnectorPool().getObjectInstance(
				reference(POOL, "brokerHost", "localhost", "brokerPort", "" + broker.getPort(), "maxActive", "2"), null, null, null);
		ThriftConnector[] connectors = { pool.getConnector(), pool.getConnector() };
		TProtocol[] prots = new TProtocol[2];
		Messenger.Message[] requests = new Messenger.Message[2];
		// Each connector sends a ping call carrying 5 + i and flushes it, and the service receives
		// that call before the next one is sent.
		for (int i = 0; i < 2; i++) {
			prots[i] = connectors[i].getOutInProtocol("test.res", 5000);
			prots[i].writeMessageBegin(new TMessage("ping", TMessageType.CALL, 1));
			prots[i].writeI32(5 + i);
			prots[i].writeMessageEnd();
			prots[i].getTransport().flush();
			requests[i] = service.recv(5000);
		}
		// Replies go out in reverse order; each one is addressed to the text after ReplyTo: in the
		// request body with spaces turned into underscores, reuses the request's messageID and
		// echoes its first attachment.
		for (int i = 1; i >= 0; i--) {
			Messenger.Message reply = service.new Message(16384, 16384, 16384, requests[i].messageID,
					requests[i].body.substring("ReplyTo: ".length()).replace(' ', '_'), "");
			reply.addAttachment("", requests[i].getAttachment(0));
			service.send(reply);
		}

		for (int i = 0; i < 2; i++) {
			// Each protocol still reads its own 5 or 6, so replies are matched per connector
			// rather than by arrival order.
			assertEquals("ping", prots[i].readMessageBegin().name);
			assertEquals(5 + i, prots[i].readI32());
			connectors[i].close();
		}
		pool.close();
		service.close();
		broker.close();
	}

	private static void assertRejected(Reference ref, String error) {
		try {
			new ThriftConnectorPool().getObjectInstance(ref, null, null, null);
			fail(error);
		} catch (NamingException e) {
			assertEquals(error, e.getMessage());
		}
	}

	@Test
	public void referenceRules() throws Exception {
		// Anything that is not a Reference, or a Reference for another class, yields null rather
		// than an error.
		assertNull(new ThriftConnectorPool().getObjectInstance("brokerHost", null, null, null));
		assertNull(new ThriftConnectorPool().getObjectInstance(reference("other.Factory", "brokerHost", "h", "brokerPort", "1"), null, null, null));
		assertRejected(reference(POOL, "brokerPort", "10000"), "Parameter 'brokerHost' is missing");
		// A missing port, a port above 65535 and a non-numeric port all produce this same message.
		String badPort = "'brokerPort' is missing or its value is out of range 1..65535";
		assertRejected(reference(POOL, "brokerHost", "h"), badPort);
		assertRejected(reference(POOL, "brokerHost", "h", "brokerPort", "65536"), badPort);
		assertRejected(reference(POOL, "brokerHost", "h", "brokerPort", "x"), badPort);
	}
}
