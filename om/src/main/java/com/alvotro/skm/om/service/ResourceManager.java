/*
 * Holds the process-wide shared resources, namely a JDBC DataSource, the Thrift connector factory,
 * the security service and a JMS ConnectionFactory, in one lazily created singleton. Each resource
 * must be injected through its setter before use. Every getter throws when its resource is unset,
 * so a missing wiring step surfaces at first use rather than as a null.
 */
package com.alvotro.skm.om.service;

import com.alvotro.skm.fw.mbus.resource.ThriftConnectorFactory;
import com.alvotro.skm.fw.security.SecurityService;

import javax.jms.ConnectionFactory;
import javax.sql.DataSource;

public class ResourceManager  {
	
	private static ResourceManager instance;
	
	private DataSource dataSource;
	private ThriftConnectorFactory thriftConnectorFactory;
	private SecurityService securityService;
	private ConnectionFactory connectionFactory;
	
	/**
	 * Protected so subclasses can be created, but getInstance builds a plain ResourceManager.
	 */
	protected ResourceManager() {
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized ResourceManager getInstance() {
		if (instance == null) {
			instance = new ResourceManager();
		}
		return instance;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Unset resources fail with different exception types: DAOException here, plain Exception for
	 * the Thrift factory, and NullPointerException for the security service and the connection
	 * factory.
	 */
	public DataSource getDataSource() throws DAOException {
		if (dataSource == null) {
			throw new DAOException("DataSource is not set");
		}
		return dataSource;
	}
	
	public void setThriftConnectorFactory(ThriftConnectorFactory tcf) {
		this.thriftConnectorFactory = tcf;
	}

	public ThriftConnectorFactory getThriftConnectorFactory() throws Exception {
		if (thriftConnectorFactory == null) {
			throw new Exception("ThriftConnectorFactory is not set");
		}
		return thriftConnectorFactory;
	}
	
	public void setSecurityService(SecurityService securityService) {
		this.securityService = securityService;
	}

	public SecurityService getSecurityService() throws NullPointerException  {
		if (securityService == null) {
			throw new NullPointerException("SecurityService is not set");
		}
		return securityService;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	
	public ConnectionFactory getConnectionFactory() {
		if(connectionFactory == null) {
			throw new NullPointerException("ConnectionFactory is not set");
		}
		return connectionFactory;
	}
}
