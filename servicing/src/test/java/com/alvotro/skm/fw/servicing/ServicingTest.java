/*
 * Exercises the Thrift client and NotificationListener over MBus against an in-process MBusBroker,
 * created with port 0 and read back with getPort(), which is started once for the class and closed
 * afterwards. Each test opens a Client and writes one Thrift message with send() to a named
 * service, then waits for what comes back. The other side is either a Messenger subscribed to the
 * service's device id that builds the reply by hand, or a NotificationListener callback.
 * clientErrors also checks that open() must come before getProtocol(), and that a reply which
 * never arrives, or never matches, ends in a timeout.
 */
package com.alvotro.skm.fw.servicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;
import com.alvotro.ms.broker.MBusBroker;
import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TMessage;
import com.facebook.thrift.protocol.TMessageType;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.transport.TTransportException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServicingTest {

	private static MBusBroker broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new MBusBroker(0);
		broker.start();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.close();
	}

	/**
	 * The timeout goes to Client; in clientErrors it bounds how long readMessageBegin waits before
	 * failing with TIMED_OUT.
	 */
	private static Client open(int timeout) throws Exception {
		Client client = new Client("localhost", broker.getPort(), timeout);
		client.open();
		return client;
	}

	/**
	 * Writes a header with sequence id 1 and a single i32 argument, then flushes the transport so
	 * the bytes actually go out; the same protocol is returned so the caller can read the reply on
	 * it.
	 */
	private static TProtocol send(Client client, String service, String name, byte type, int arg) throws Exception {
		TProtocol prot = client.getProtocol(service);
		prot.writeMessageBegin(new TMessage(name, type, 1));
		prot.writeI32(arg);
		prot.writeMessageEnd();
		prot.getTransport().flush();
		return prot;
	}

	/** The service answers each request with its own bytes, to the address in its ReplyTo field. */
	@Test
	public void requestReply() throws Exception {
		Messenger service = new Messenger("localhost", broker.getPort(), null);
		// Subscribing to the service device id of test.echo is what routes the client's requests
		// here; subscribe returns true once the broker acknowledges the subscription.
		assertTrue(service.subscribe(service.new Message(16384, 16384, 16384, MBusServiceHelper.getServiceDeviceIPId("test.echo"))));
		new Thread(() -> {
			try {
				Messenger.Message request = service.recv(0);
				// The reply is addressed to the text after "ReplyTo: " in the request body, with
				// spaces turned into underscores, and keeps the request's messageID. Attachment 0,
				// the Thrift bytes, is echoed unchanged, so the client reads back its own "ping"
				// and 7.
				Messenger.Message reply = service.new Message(16384, 16384, 16384, request.messageID,
						request.body.substring("ReplyTo: ".length()).replace(' ', '_'), "");
				reply.addAttachment("", request.getAttachment(0));
				service.send(reply);
			} catch (Exception e) {
			}
		}).start();
		Client client = open(5000);
		TProtocol prot = send(client, "test.echo", "ping", TMessageType.CALL, 7);
		assertEquals("ping", prot.readMessageBegin().name);
		assertEquals(7, prot.readI32());
		client.close();
		service.close();
	}

	@Test
	public void notification() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		NotificationListener listener = new NotificationListener("localhost", broker.getPort());
		// Runs for each notification received, recording its name and argument; the queue lets the
		// test wait up to 5 seconds for it.
		listener.processNotifications("test.n10n", (in, out) -> {
			received.add(in.readMessageBegin().name + " " + in.readI32());
			return true;
		});
		Client client = open(5000);
		send(client, "test.n10n", "changed", TMessageType.ONEWAY, 9);
		assertEquals("changed 9", received.poll(5, TimeUnit.SECONDS));
		client.close();
		listener.close();
		try {
			// Pointed at the port after the broker's, processNotifications is expected to throw
			// IOException instead of listening without a subscription.
			new NotificationListener("localhost", broker.getPort() + 1).processNotifications("test.n10n", (in, out) -> true);
			fail("listening without a subscription");
		} catch (java.io.IOException e) {
		}
	}

	@Test
	public void clientErrors() throws Exception {
		Client client = new Client("localhost", broker.getPort(), 300);
		try {
			client.getProtocol("test.none");
			fail();
		} catch (TException e) {
			assertEquals("Method open() must be invoked prior to getProtocol()", e.getMessage());
		}
		client = open(300);
		try {
			// No service subscribes to test.none, so the read must end with TIMED_OUT after the
			// 300 ms given to the client.
			send(client, "test.none", "lost", TMessageType.CALL, 1).readMessageBegin();
			fail();
		} catch (TTransportException e) {
			assertEquals(TTransportException.TIMED_OUT, e.getType());
		}
		// other messages keep coming to the client's address until its time is up: none is taken for the reply
		Messenger service = new Messenger("localhost", broker.getPort(), null);
		assertTrue(service.subscribe(service.new Message(16384, 16384, 16384, MBusServiceHelper.getServiceDeviceIPId("test.other"))));
		new Thread(() -> {
			try {
				Messenger.Message request = service.recv(0);
				for (int i = 0; i < 20; i++) {
					// These messages reuse the request's messageID and reply address but carry
					// evtType 1 instead of the 16384 used in requestReply. Twenty of them sent 50
					// ms apart span about 1000 ms, well past the 300 ms timeout, so the client
					// keeps receiving them until its time runs out.
					Messenger.Message other = service.new Message(16384, 1, 16384, request.messageID,
							request.body.substring("ReplyTo: ".length()).replace(' ', '_'), "");
					other.addAttachment("", request.getAttachment(0));
					service.send(other);
					Thread.sleep(50);
				}
			} catch (Exception e) {
			}
		}).start();
		try {
			send(client, "test.other", "other", TMessageType.CALL, 2).readMessageBegin();
			fail();
		} catch (TTransportException e) {
			assertEquals(TTransportException.TIMED_OUT, e.getType());
		}
		client.close();
		service.close();
	}
}
