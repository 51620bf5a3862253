/*
 * Copies the whole body of a JMS BytesMessage into memory during construction, then serves it
 * through sequential reads. Other message types, empty bodies and oversized bodies are rejected
 * with TTransportException.
 */
package com.alvotro.skm.fw.thrift.jms;

import com.facebook.thrift.transport.TTransportException;

import java.io.ByteArrayInputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;

public class MessageInputStream {

	private static final Logger logger = Logger.getLogger(MessageInputStream.class);

	/**
	 * Upper limit on body length in bytes; a longer body is refused before any buffer is
	 * allocated.
	 */
	private static final int MAX_MESSAGE_SIZE = 0x80000;

	private ByteArrayInputStream iStream;

	public MessageInputStream(Message message) throws TTransportException {
		try {
			BytesMessage bytesMessage = (BytesMessage) message;
			long length = bytesMessage.getBodyLength();
			if (logger.isDebugEnabled())
				logger.debug(String.format("Received thrift message: size=%d correlationid=%s", length,
						message.getJMSCorrelationID()));
			if (length == 0)
				throw new TTransportException("Empty message body");
			if (length > MAX_MESSAGE_SIZE)
				throw new TTransportException("Message body is too big");
			// The cast to int stays in range because length has already been capped at
			// MAX_MESSAGE_SIZE.
			byte[] buffer = new byte[(int) length];
			bytesMessage.readBytes(buffer);
			iStream = new ByteArrayInputStream(buffer);
		} catch (JMSException e) {
			throw new TTransportException("Faild to read JMS message", e);
		} catch (ClassCastException e) {
			throw new TTransportException("Invalid type of response message (BytesMessage expected)");
		}
	}

	public int read(byte[] buf, int off, int len) {
		// Returns -1 once the body is used up, as ByteArrayInputStream does.
		return iStream.read(buf, off, len);
	}
}
