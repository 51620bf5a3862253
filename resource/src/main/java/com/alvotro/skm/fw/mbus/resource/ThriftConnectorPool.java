/*
 * Hands out pooled ThriftConnector objects from a commons-pool GenericObjectPool and doubles as a
 * JNDI ObjectFactory that configures the pool from a Reference. getObjectInstance copies broker
 * host, port and pool limits into this instance and returns it. getConnector borrows a connector,
 * ThriftConnector.close hands it back through returnToPool, and destroyObject tears it down when
 * the pool discards it.
 */
package com.alvotro.skm.fw.mbus.resource;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Implementation of pool of thrift connector objects.
 */
public class ThriftConnectorPool implements ThriftConnectorFactory, ObjectFactory {
	/** Poolable factory */
	private class PoolableConnectorFactory extends BasePoolableObjectFactory {

		/**
		 * Creates connector object.
		 */
		public Object makeObject() throws Exception {
			// Host and port are read at creation time, so changing them affects only connectors
			// made afterwards.
			return new ThriftConnector(ThriftConnectorPool.this, brokerHost, brokerPort);
		}

		/**
		 * Closes connector.
		 */
		public void destroyObject(Object obj) {
			ThriftConnector conn = (ThriftConnector) obj;
			conn.destroy();
		}
	}

	protected static final String DEFAULT_BROKER_HOST = "s_master";
	protected static final int DEFAULT_BROKER_PORT = 10000;

	private String brokerHost = DEFAULT_BROKER_HOST;
	private int brokerPort = DEFAULT_BROKER_PORT;
	
	/**
	 * Allows at most 8 active connectors; a borrower blocks up to 2000 ms when all are in use.
	 */
	private GenericObjectPool connectorPool = new GenericObjectPool(new PoolableConnectorFactory(), 8,
			GenericObjectPool.WHEN_EXHAUSTED_BLOCK, 2000);

	
	/**
	 * Returns pooled connector object, ready to work.
	 * @return ThriftConnector object with ready for use protocol data
	 */
	public ThriftConnector getConnector() throws Exception {
		return (ThriftConnector) connectorPool.borrowObject();
	}

	protected void returnToPool(ThriftConnector connector) {
		try {
			connectorPool.returnObject(connector);
		} catch (Exception e) {
		}
	}

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws NamingException {
		ThriftConnectorPool factory = null;
		if (obj instanceof Reference) {
			Reference ref = (Reference) obj;
			// A Reference naming another class leaves factory null, so null is returned.
			if (ref.getClassName().equals(this.getClass().getName())) {
				RefAddr ra = ref.get("brokerHost");
				if (ra == null || ra.getContent() == null)
					throw new NamingException("Parameter 'brokerHost' is missing");
				brokerHost = (String) ra.getContent();
				// Integer.MIN_VALUE lies outside 1..65535, so it marks a missing, unparsable or
				// out-of-range port.
				brokerPort = getIntParameter("brokerPort", ref, 1, 65535, Integer.MIN_VALUE);
				if (brokerPort == Integer.MIN_VALUE)
					throw new NamingException("'brokerPort' is missing or its value is out of range 1..65535");
				// Bad values fall back to the default, e.g. maxActive "200" is above 100 and
				// yields 8.
				connectorPool.setMaxActive(getIntParameter("maxActive", ref, 1, 100, 8));
				connectorPool.setMaxIdle(getIntParameter("maxIdle", ref, 1, 100, 8));
				// A "0" is below the minimum of 1, but the default is also 0, so the result
				// matches.
				connectorPool.setMinIdle(getIntParameter("minIdle", ref, 1, 100, 0));
				factory = this;
			}
		}
		return factory;
	}

	public void setBrokerHost(String brokerHost) {
		this.brokerHost = brokerHost;
	}

	public void setBrokerPort(int brokerPort) {
		this.brokerPort = brokerPort;
	}
	
	public void setMaxActive(int maxActive) {
		connectorPool.setMaxActive(maxActive);
	}
	
	public void setMaxIdle(int maxIdle) {
		connectorPool.setMaxIdle(maxIdle);
	}

	public void close() throws Exception {
		connectorPool.close();
	}

	/**
	 * Returns defaultValue when the address is absent, its content is not an integer string, or
	 * the value lies outside minValue..maxValue.
	 */
	private int getIntParameter(String name, Reference ref, int minValue, int maxValue, int defaultValue) {
		int value = 0;
		boolean useDefault = true;
		RefAddr ra = ref.get(name);
		if (ra != null && ra.getContent() != null) {
			try {
				value = Integer.parseInt((String) ra.getContent());
				if (value >= minValue && value <= maxValue)
					useDefault = false;
			} catch (NumberFormatException e) {
			}
		}
		return useDefault ? defaultValue : value;
	}

}
