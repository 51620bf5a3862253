package com.alvotro.skm.fw.mbus.resource;

import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.protocol.TProtocol;
import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;

/**
 * Wrapper aggregating Thrift protocol and Messenger.
 * Instances of this class are created by ThriftConnectorPool and are shared
 * between jndi clients that connecting to MService.
 * Each client connecting server by borrowing ThriftConnector object, uses it and returns to the pool.
 * Thrift client gets access to single protocol object by calling getOutProtocol(),
 * or by calling getOutInProtocol() when a response is expected.
 */
public class ThriftConnector {
	private Messenger messenger;
	private MBusTransport transport;
	private TProtocol protocol;
	private ThriftConnectorPool factory;

	/**
	 * Hidden constructor. Called only from PoolableConnectorFactory class object.   
	 */
	ThriftConnector(ThriftConnectorPool factory, String brokerHost, int brokerPort) throws Exception {
		this.factory = factory;
		messenger = new Messenger(brokerHost, brokerPort, null);
		// Retry options are set before the messenger is wrapped, as MBusTransport expects.
		messenger.setRetryOptions(3, 3000);
		transport = new MBusTransport(messenger);
		protocol = new TBinaryProtocol(transport);
	}

	/**
	 * Returns protocol ready to work in out-in mode communication.
	 * Only protocol, no io streams
	 * @param serviceResourceName Service resource name 
	 * representing its respective part of MBus ip Id (using '_' instead of spaces)
	 * @param responseTimeout Timeout on waiting server's response (milliseconds)
	 * @return input/output protocol
	 */
	public TProtocol getOutInProtocol(String serviceResourceName, int responseTimeout) throws TException {
		// The destination is set on every call because the pool hands the same connector to
		// different clients. The timeout setter also subscribes.
		transport.setDeviceIpId(MBusServiceHelper.getServiceDeviceIPId(serviceResourceName));
		transport.setResponseTimeout(responseTimeout);
		return protocol;
	}

	/**
	 * Returns protocol ready to work in out mode communication.
	 * Only protocol, no io streams
	 * @param serviceResourceName Service resource name 
	 * representing its respective part of MBus ip Id (using '_' instead of spaces)
	 * @return output protocol
	 */
	public TProtocol getOutProtocol(String serviceResourceName) throws TException {
		// Keeps whatever response timeout an earlier getOutInProtocol() call set. Every call
		// returns the same protocol instance.
		transport.setDeviceIpId(MBusServiceHelper.getServiceDeviceIPId(serviceResourceName));
		return protocol;
	}
	
	/**
	 * Returns the messenger of this connector.
	 */
	public Messenger getMessenger() throws TException {
		// messenger is null only after destroy().
		if (messenger == null)
			throw new TException("Failed to connect to MBus");
	    return messenger;
	}

	/**
	 * Resets transport and returns this object to the pool.
	 */
	public void close() {
		// Buffered bytes are discarded before returning, so the next borrower starts with empty
		// request and response buffers.
		transport.reset();
		factory.returnToPool(this);
	}

	/**
	 * Called if it is necessary to close this object.
	 * Only factory, when it is closing intself, should call this method.
	 */
	protected void destroy() {
		// After this, getMessenger() throws TException.
		messenger.close();
		messenger = null;
		factory = null;
	}

}
