package com.alvotro.skm.fw.mbus.resource;

import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;
import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Container for messages transport over MBus bus.
 * The Messenger object should be created by application with 
 * setting of required parameters (e.g. RetryOptions) before passing
 * to MBusTransport constructor.
 * Request is sent on flush, response is received on first read
 * (reading is blocked until response arrives or timeout expires).
 */
public class MBusTransport extends TTransport {
	public static final int DEFAULT_RESPONSE_TIMEOUT = 5000;

	/** Request stream (used in client mode) */
	protected ByteArrayOutputStream requestStream = new ByteArrayOutputStream();
	/** Reponse stream (used in client mode) */
	protected ByteArrayInputStream responceStream;
	/** Address of MBus */
	protected String deviceIpId;
	protected int responseTimeout = DEFAULT_RESPONSE_TIMEOUT; // in milliseconds
	/** Mbus messenger wrapped by this transport */
	protected Messenger messenger;
	/** Self IpId (used in client mode) */
 	protected String selfDeviceIPId = MBusServiceHelper.getClientDeviceIPId();
	/** Flag indicates that messenger is subscribed to responses on self IpId */
 	protected boolean isSubscribed;

	/**
	 * Constructor of MBusTransport object.
	 * @param messenger Messenger object to be wrapped by this transport 
	 */
	public MBusTransport(Messenger messenger) {
		isSubscribed = false;
		this.messenger = messenger;
	}

	/**
	 * Constructor of MBusTransport object that sets default destination device IPAddr in client mode.
	 * @param messenger Messenger object to be wrapped by this transport 
	 */
	public MBusTransport(Messenger messenger, String deviceIpId) {
		this(messenger);
		this.deviceIpId = deviceIpId;
	}

	/**
	 * Sets destination device IPAddr in client mode.
	 * This setting overrides default.
	 */
	public void setDeviceIpId(String deviceIpId) {
		this.deviceIpId = deviceIpId;
	}
	
	/**
	 * Sets timeout in waiting for response message.
	 */
	public void setResponseTimeout(int responseTimeout) throws TTransportException {
		this.responseTimeout = responseTimeout;
		// Subscribing here makes a subscription failure surface when the timeout is set rather
		// than on the first read.
		if (!isSubscribed)
			subscribe();
	}

	@Override
	public void close() {
		// nothing to do
	}

	@Override
	public boolean isOpen() {
		// Open only means a messenger was supplied; the connection itself is not checked.
		if (messenger != null)
			return true;
		return false;
	}

	@Override
	public void open() {
		reset();
	}

	@Override
	public int read(byte[] buf, int off, int len) throws TTransportException {
		// The response is fetched only once per request. Later reads drain the same buffer until
		// flush() or reset() clears it, and an exhausted buffer makes read return -1.
		if (responceStream == null) {
			// Subscribes to replies on selfDeviceIPId before waiting if setResponseTimeout() was
			// never called, so a reply can reach this messenger.
			if (!isSubscribed)
				subscribe();
			Messenger.Message receivedMessage = null;
			try {
				receivedMessage = messenger.recv(responseTimeout);
			} catch (Exception e) {
				throw new TTransportException(TTransportException.UNKNOWN, "Error receiving message", e);
			}
			// A null from recv after responseTimeout milliseconds counts as a timeout, not an
			// error.
			if (receivedMessage == null)
				throw new TTransportException(TTransportException.TIMED_OUT, "Timeout on receiving message");
			if (receivedMessage.getAttachmentCount() < 1)
				throw new TTransportException(TTransportException.UNKNOWN, "Received message is invalid (attachment is missing)");
			// Only the first attachment carries the Thrift payload; any others are ignored.
			responceStream = new ByteArrayInputStream(receivedMessage.getAttachment(0));
		}
		return responceStream.read(buf, off, len);
	}

	@Override
	public void write(byte[] buf, int off, int len) throws TTransportException {
		requestStream.write(buf, off, len);
	}

	@Override
	public void flush() throws TTransportException {
		try {
			Messenger.Message msg = messenger.new Message(16384, 16384, 16384, deviceIpId);
			// The reply address is sent with underscores turned into spaces, e.g. id "a_b" gives
			// body "ReplyTo: a b".
			msg.body = "ReplyTo: " + selfDeviceIPId.replace('_', ' ');
			msg.addAttachment("", requestStream.toByteArray());
			messenger.send(msg);
		} catch (Exception e) {
			throw new TTransportException(TTransportException.UNKNOWN, "Error sending message", e);
		} finally {
			// The request is cleared even when send fails, so its bytes are never prepended to the
			// next request.
			requestStream.reset();
			// A stale response is dropped, so the next read waits for a new message.
			responceStream = null;
		}
	}

	public void reset() {
		requestStream.reset();
		responceStream = null;
	}

	/**
	 * Prepares Messenger to wait for incoming responses from other side.
	 * @throws TTransportException
	 */
	private void subscribe() throws TTransportException {
		// Subscribes at most once per transport. The flag is set only after success, so a failed
		// attempt is retried on the next call.
		if (!isSubscribed)
			try {
				messenger.subscribe(messenger.new Message(16384, 16384, 16384, selfDeviceIPId));
				isSubscribed = true;
			} catch (Exception e) {
				throw new TTransportException(TTransportException.NOT_OPEN, "Unable to open subscribtion" , e);
			}
	}

}
