/*
 * Read-only Thrift transport that serves the request bytes from the first attachment of a received
 * message to TBinaryProtocol; writes are ignored.
 */
package com.alvotro.skm.om.mbussvc;

import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;
import com.alvotro.ms.Messenger;

import java.io.ByteArrayInputStream;

public class MBusMessageInTransport extends TTransport {

	private ByteArrayInputStream messageStream = null;
	
	public MBusMessageInTransport(Messenger.Message message) throws TTransportException {
		// A message without attachments fails here, so every instance starts with a stream.
		if ( message.getAttachmentCount() < 1 ) {
			throw new TTransportException("MBusThrift protocol error: missing message attachment");
		}
		messageStream = new ByteArrayInputStream(message.getAttachment(0));
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public void open() throws TTransportException {
		if ( messageStream == null ) {
			throw new TTransportException("MBusThrift protocol error: missing message attachment");
		}
	}

	@Override
	public void close() {
	}

	@Override
	public int read(byte[] buf, int off, int len) throws TTransportException {
		
		if ( messageStream != null ) {
			int read = messageStream.read(buf, off, len);
			// A short read marks the stream exhausted, and later calls return -1 without touching
			// it. For example, asking for 8 bytes with 5 remaining returns 5, then -1.
			if ( read < len ) {
				messageStream = null;
			}
			return read;
		}
		
		return -1 ;
	}

	@Override
	public void write(byte[] buf, int off, int len) {
	}

}
