package com.alvotro.skm.fw.mbus.resource;

/**
 * Pool of thrift connector objects.
 */
public interface ThriftConnectorFactory {

	/** Returns pooled connector object, ready to work.
	 * @return ThriftConnector object with ready for use Messenger
	 */
	public ThriftConnector getConnector() throws Exception;
}
