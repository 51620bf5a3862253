/*
 * Carries synchronous Thrift calls over JMS. open creates a connection, a session and a consumer
 * on a reply queue with a unique name. write collects the request into a BytesMessage. flush sends
 * it to the target queue or topic with a fresh correlation id and that reply queue. read then
 * waits for the matching reply and serves its bytes. Calls must follow this order, because write
 * needs the session from open and read needs the correlation id set by flush.
 */
package com.alvotro.skm.fw.thrift.jms;

import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;

import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

public class JMSReqRespTransport extends TTransport {

	/**
	 * Milliseconds: how long read waits for a reply, and also the time-to-live given to each
	 * request.
	 */
	public static final int RESPONSE_TIMEOUT = 5000;

	private static final Logger logger = Logger.getLogger(JMSReqRespTransport.class);

	DestinationType destinationType;
	String destinationName;
	ConnectionFactory connectionFactory;
	Connection connection;
	Session session;
	BytesMessage outMessage;
	String jmsCorrelationID;
	Destination replyDestination;
	MessageConsumer replyConsumer;
	MessageInputStream messageIS;

	protected JMSReqRespTransport(ConnectionFactory connectionFactory, DestinationType destinationType,
			String destination) {
		this.connectionFactory = connectionFactory;
		this.destinationType = destinationType;
		this.destinationName = destination;
	}

	@Override
	public void open() throws TTransportException {
		try {
			connection = connectionFactory.createConnection();
			connection.start();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			replyDestination = session.createQueue("JMS_" + UUID.randomUUID().toString());
			replyConsumer = session.createConsumer(replyDestination);
		} catch (JMSException e) {
			// Releases whatever was created before the failure; close skips fields that are still
			// null.
			close();
			throw new TTransportException("Failed to open JMS connection", e);
		}
	}

	@Override
	public boolean isOpen() {
		if (connection != null)
			return true;
		return false;
	}

	@Override
	public void close() {
		if (replyConsumer != null) {
			try {
				replyConsumer.close();
			} catch (JMSException e) {
			}
			replyConsumer = null;
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
			}
			connection = null;
		}
	}

	@Override
	public int read(byte[] buf, int off, int len) throws TTransportException {
		// The reply is fetched only on the first read after a flush; later reads continue through
		// the same buffered reply until the next flush clears it.
		if (messageIS == null) {
			try {
				Message message = null;
				long wait = RESPONSE_TIMEOUT;
				long expirationTs = System.currentTimeMillis() + wait;
				// skip replies whose correlation id does not match the last request
				while (wait > 0) {
					message = replyConsumer.receive(wait);
					// A reply with another correlation id sets wait to the time left before the
					// shared deadline, so stray replies do not stretch the overall limit; a null
					// or matching reply ends the loop. For example, a stray reply at 1200 ms
					// leaves 3800 ms for the next receive.
					wait = (message != null && !jmsCorrelationID.equals(message.getJMSCorrelationID())) ? expirationTs
							- System.currentTimeMillis() : 0;
				}
				if (message != null && !jmsCorrelationID.equals(message.getJMSCorrelationID()))
					message = null; // the time ran out on a reply to another request
				if (message == null) {
					// RequestTimeoutException extends TTransportException, so callers can catch
					// either one.
					throw new RequestTimeoutException("Timeout on receiving response message");
				} else {
					messageIS = new MessageInputStream(message);
				}
			} catch (JMSException e) {
				throw new TTransportException("Failed to receive response message", e);
			}
		}
		return messageIS.read(buf, off, len);
	}

	@Override
	public void write(byte[] buf, int off, int len) throws TTransportException {
		try {
			if (outMessage == null) {
				outMessage = session.createBytesMessage();
			}
			outMessage.writeBytes(buf, off, len);
		} catch (JMSException e) {
			throw new TTransportException("Failed to write JMS message", e);
		}
	}

	@Override
	public void flush() throws TTransportException {
		messageIS = null;
		MessageProducer producer = null;

		try {
			// The id is the current time in milliseconds as decimal text, and read accepts only a
			// reply carrying this value.
			jmsCorrelationID = new Long(System.currentTimeMillis()).toString();
			outMessage.setJMSCorrelationID(jmsCorrelationID);
			outMessage.setJMSReplyTo(replyDestination);
			Destination destination = null;
			if (destinationType == DestinationType.QUEUE) {
				destination = session.createQueue(destinationName);
			} else {
				destination = session.createTopic(destinationName);
			}

			producer = session.createProducer(null);
			if (logger.isDebugEnabled())
				logger.debug(String.format("Sending thrift request: destination=%s correlationId=%s",
						destination.toString(), jmsCorrelationID));
			producer.send(destination, outMessage, DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY,
					RESPONSE_TIMEOUT);
			// Setting outMessage to null makes the next write start a new message.
			outMessage.reset();
			outMessage = null;
		} catch (JMSException e) {
			throw new TTransportException("Failed to send JMS message", e);
		} finally {
			if (producer != null) {
				try {
					producer.close();
				} catch (JMSException e) {
				}
			}
		}
	}
}
