/*
 * Sends Thrift output as one-way JMS messages. write buffers bytes in memory. Each flush opens a
 * new connection, sends the buffered bytes as one non-persistent BytesMessage to the named queue
 * or topic, and then closes the connection. No connection is kept between flushes, so open and
 * close do nothing and isOpen reports true.
 */
package com.alvotro.skm.fw.thrift.jms;

import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;

import java.io.ByteArrayOutputStream;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

public class JMSOutOnlyTransport extends TTransport {

	private static final Logger logger = Logger.getLogger(JMSOutOnlyTransport.class);

	/**
	 * Holds the bytes written since the last flush; flush empties it whether or not the send
	 * succeeds, so bytes from a failed send are not carried into the next message.
	 */
	ByteArrayOutputStream oStream = new ByteArrayOutputStream();
	DestinationType destinationType;
	String destinationName;
	ConnectionFactory connectionFactory;

	protected JMSOutOnlyTransport(ConnectionFactory connectionFactory, DestinationType destinationType,
			String destination) {
		this.connectionFactory = connectionFactory;
		this.destinationType = destinationType;
		this.destinationName = destination;
	}

	@Override
	public void open() {
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public void close() {
	}

	@Override
	public int read(byte[] buf, int off, int len) throws TTransportException {
		throw new TTransportException("Method read is not supported");
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		oStream.write(buf, off, len);
	}

	@Override
	public void flush() throws TTransportException {
		Connection connection = null;

		try {
			connection = connectionFactory.createConnection();
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = null;
			// Any value other than QUEUE, including null, sends to a topic.
			if (destinationType == DestinationType.QUEUE) {
				destination = session.createQueue(destinationName);
			} else {
				destination = session.createTopic(destinationName);
			}

			// A producer with no bound destination takes its destination on each send call.
			MessageProducer producer = session.createProducer(null);
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			BytesMessage message = session.createBytesMessage();
			message.writeBytes(oStream.toByteArray());
			if (logger.isDebugEnabled())
				logger.debug(String.format("Sending thrift message: size=%d destination=%s", oStream.size(),
						destination.toString()));
			producer.send(destination, message);
		} catch (JMSException e) {
			throw new TTransportException("Failed to send message", e);
		} finally {
			oStream.reset();
			if (connection != null) {
				try {
					// Close errors are swallowed so they cannot replace the send result or the
					// exception already thrown.
					connection.close();
				} catch (JMSException e) {
				}
				connection = null;
			}
		}
	}
}
