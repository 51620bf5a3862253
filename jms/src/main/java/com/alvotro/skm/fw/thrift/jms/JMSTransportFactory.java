/*
 * Static entry points that build the four JMS transports: request-response, one-way output, a
 * reply to a received message, and reading a received message.
 */
package com.alvotro.skm.fw.thrift.jms;

import com.facebook.thrift.TException;
import com.facebook.thrift.transport.TTransport;

import javax.jms.ConnectionFactory;
import javax.jms.Message;

public class JMSTransportFactory {

	public static TTransport getReqRespTransport(ConnectionFactory connectionFactory,
			DestinationType destinationType, String destination) {
		return new JMSReqRespTransport(connectionFactory, destinationType, destination);
	}

	public static TTransport getOutOnlyTransport(ConnectionFactory connectionFactory,
			DestinationType destinationType, String destination) {
		return new JMSOutOnlyTransport(connectionFactory, destinationType, destination);
	}

	/**
	 * Throws when the original message's correlation id or reply-to cannot be read.
	 */
	public static TTransport getReplyTransport(ConnectionFactory connectionFactory, Message originalMessage) throws TException {
		return new JMSReplyTransport(connectionFactory, originalMessage);
	}

	/**
	 * Throws when the message is not a BytesMessage, is empty, or exceeds the size limit.
	 */
	public static TTransport getInTransport(Message message) throws TException {
		return new JMSInOnlyTransport(message);
	}
}
