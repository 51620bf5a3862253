/*
 * Write-only Thrift transport that collects a serialized reply in memory and, on flush, sends it
 * as the single attachment of a new M-Bus message addressed to deviceIpId. Each flush borrows a
 * connector from the ResourceManager's ThriftConnectorFactory, uses its Messenger to send, and
 * closes the connector afterwards.
 */
package com.alvotro.skm.om.mbussvc;

import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;
import com.alvotro.ms.Messenger;
import com.alvotro.skm.fw.mbus.resource.ThriftConnector;
import com.alvotro.skm.om.service.ResourceManager;

import java.io.ByteArrayOutputStream;

public class MBusMessageOutTransport extends TTransport {
	
	protected ByteArrayOutputStream requestStream = new ByteArrayOutputStream();

	protected String deviceIpId;
	/**
	 * ID of the request being answered, copied into the header of the outgoing reply message.
	 */
	protected int messageId;
	
	public MBusMessageOutTransport(String deviceIpId, int messageId) {
		this.deviceIpId = deviceIpId;
		this.messageId = messageId;
	}
	
	/**
	 * @return always true
	 */
	@Override
	public boolean isOpen() {
		return true;
	}

	/**
	 * Does nothing
	 */
	@Override
	public void open() throws TTransportException {
	}

	/**
	 * Does nothing
	 */
	@Override
	public void close() {
	}

	/**
	 * read is illegal
	 */
	@Override
	public int read(byte[] buf, int off, int len) throws TTransportException {
		// Reply data only flows outward, so any read attempt fails.
		throw new TTransportException("method \"read\" is not supported");
	}


	/**
	 * Buffers outgoing data; it is sent to M-Bus on flush
	 */
	@Override
	public void write(byte[] buf, int off, int len) {
		requestStream.write(buf, off, len);
	}

	@Override
	public void flush() throws TTransportException {
		// do nothing if there is nothing to send
		if ( (requestStream.size() > 0) && (deviceIpId != null) ) {
			// obtain connector
			// send
			// release connector
			ThriftConnector connector = null;
			// Nothing is sent when the buffer is empty or deviceIpId is null.
			try {
				connector = ResourceManager.getInstance().getThriftConnectorFactory().getConnector();
				Messenger messenger = connector.getMessenger();
				Messenger.Message msg = messenger.new Message(16384, 
						16384, 16384,  messageId, deviceIpId, "");
				msg.addAttachment("", requestStream.toByteArray());
				messenger.send(msg);
			} catch (Exception e) {
				// Failures in getting the connector, building the message or sending it all
				// surface to the Thrift processor as one TTransportException.
				throw new TTransportException(0, "Error sending message", e);
			} finally {
				if ( connector != null ) {
					connector.close();
				}
				// The buffer is cleared whether or not the send succeeded, so a failed reply is
				// discarded and the next flush starts empty.
				requestStream.reset();				
			}
		}
	}	
}
