/*
 * Wraps one JMS message that has already been received as a read-only Thrift transport, serving
 * its body bytes through a MessageInputStream; write and flush throw.
 */
package com.alvotro.skm.fw.thrift.jms;

import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;

import javax.jms.Message;

public class JMSInOnlyTransport extends TTransport {

	MessageInputStream messageIO;

	/**
	 * The body is copied and checked here, so a message that is empty, too big or not a
	 * BytesMessage fails at construction rather than on first read.
	 */
	protected JMSInOnlyTransport(Message message) throws TTransportException {
		messageIO = new MessageInputStream(message);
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
	public int read(byte[] buf, int off, int len) {
		return messageIO.read(buf, off, len);
	}

	@Override
	public void write(byte[] buf, int off, int len) throws TTransportException {
		throw new TTransportException("Method 'write' is not supported");
	}

	@Override
	public void flush() throws TTransportException {
		throw new TTransportException("Method 'flush()' is not supported");
	}

}
