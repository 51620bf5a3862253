/*
 * Sends a Thrift reply to the JMSReplyTo destination of a received request, copying that request's
 * correlation id onto the reply so the requester can match it. It reuses the parent's write buffer
 * and replaces only flush. The destination type and name passed to the parent are null and are not
 * used on this path.
 */
package com.alvotro.skm.fw.thrift.jms;

import com.facebook.thrift.transport.TTransportException;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

public class JMSReplyTransport extends JMSOutOnlyTransport {

	private static final Logger logger = Logger.getLogger(JMSReplyTransport.class);

	String jmsCorrelationID;
	Destination replyToDestination;

	protected JMSReplyTransport(ConnectionFactory connectionFactory, Message originalMessage)
			throws TTransportException {
		super(connectionFactory, null, null);
		try {
			this.jmsCorrelationID = originalMessage.getJMSCorrelationID();
			this.replyToDestination = originalMessage.getJMSReplyTo();
		} catch (JMSException e) {
			throw new TTransportException("Error getting message attributes", e);
		}
	}

	@Override
	public void flush() throws TTransportException {
		Connection connection = null;

		try {
			connection = connectionFactory.createConnection();
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

			MessageProducer producer = session.createProducer(null);
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			BytesMessage message = session.createBytesMessage();
			message.setJMSCorrelationID(jmsCorrelationID);
			message.writeBytes(oStream.toByteArray());
			// Unlike the parent, this logs every reply at info level, not only when debug is
			// enabled.
			logger.info(String.format("Sending thrift message: size=%d destination=%s correlationid=%s",
					oStream.size(), replyToDestination.toString(), jmsCorrelationID));
			producer.send(replyToDestination, message);
		} catch (JMSException e) {
			throw new TTransportException("Failed to send message", e);
		} finally {
			// The buffer is cleared after every attempt, so each later flush sends only newly
			// written bytes to the same destination with the same correlation id.
			oStream.reset();
			if (connection != null) {
				try {
					connection.close();
				} catch (JMSException e) {
				}
				connection = null;
			}
		}
	}
}
