/*
 * Represents an ACS object hosted by a gateway bean. It has no connection of its own, so method
 * calls, sync messages and the topic all go through the host ACSGatawayBean returned by
 * getHostObject. Creation fills in defaults, requires a host, and copies the host's TIME_ZONE when
 * none is set. Health is copied from the host, or set to "0" when there is no host.
 */
package com.alvotro.skm.om.service.ACS;

import com.alvotro.skm.om.api.Method;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;

import java.util.List;

import org.apache.log4j.Logger;

public class ACSObjectBean extends ObjectBean {

	private static final Logger logger = Logger
			.getLogger(ACSObjectBean.class);

	/**
	 * Invocation ids come from MethodQueue's static counter, which is shared with the gateway
	 * beans.
	 */
	private MethodQueue methodQueue = new MethodQueue();

	@Override
	public void create(List<Property> properties, List<MethodDesc> methods)
			throws ServiceException {
		super.create(properties, methods);
		// Runs before the host check, so on a hostless create the defaults, including health "0",
		// are already set when the exception is thrown.
		setDefaultProperteis();
		
		if( hostObject == null ) {
			throw new ServiceException("Property NODE_ID is missing") ;
		}
		// TIME_ZONE is filled only when unset here and present on the host.
		if( getPropertyValue("TIME_ZONE") == null ) {
			Property p = hostObject.getProperty("TIME_ZONE");
			if( p != null )
				setProperty(hostObject.getProperty("TIME_ZONE"));
		}
	}

	@Override
	public void activate()
			throws ServiceException {

		super.activate();
		setDefaultProperteis();
	}


	@Override
	protected void onUpdateProperty(Property property, String newValue)
			throws ServiceException {
		
		super.onUpdateProperty(property, newValue);
		
		if( "ENABLED".equals(property.getName())) {
			// State changes - send sync request to ACS-G
			if( !newValue.equals(property.getValue())) {
				// Only "Y" enables; the message goes out on the host gateway's topic with this
				// object's objid.
				sendSyncRequest(newValue.equals("Y"));
			} 
		}
	}

	@Override
	public void invokeMethod(Method method, int invocationId) throws ServiceException {

		MethodDesc methodDesc = methods.get(method.getName());
		if( methodDesc == null ) {
			throw new ServiceException("Unknow method " + method.getName());
		}
		methodDesc.checkMethod(method);
		// Same flow as the gateway, except that getTopic resolves to the host's topic, so a
		// hostless object fails here with ServiceException.
		methodQueue.invokeMethod(objid, method, invocationId, getTopic());
	}

	@Override
	public void methodCompleted(int acsInvocationId, boolean issuccessful,
			String errorCode, String message) {
		methodQueue.methodCompleted(acsInvocationId, issuccessful, errorCode, message);
	}
	
	protected String getTopic() throws ServiceException {
		ObjectBean acsgBean = getHostObject();
		if( acsgBean == null ) {
			throw new ServiceException("ACS object (objid=" + objid + ") does not have hosted ACS Id assigned");
		}
		// The host must be an ACSGatawayBean; any other host type makes this cast throw
		// ClassCastException.
		return ((ACSGatawayBean)acsgBean).getTopic();
	}

	protected void sendSyncRequest(boolean isSyncRequired) {
		ObjectBean acsgBean = getHostObject();
		// Unlike getTopic, a missing host is only logged, so ENABLED updates on a detached object
		// still succeed.
		if( acsgBean == null ) {
			logger.error("ACS object (objid=" + objid + ") does not have hosted ACS Id assigned");
		}
		else {
			((ACSGatawayBean)acsgBean).sendSyncRequest(objid, isSyncRequired);
		}
	}

	private void setDefaultProperteis() throws ServiceException {
		// Set Default state - enabled
		if( getPropertyValue("ENABLED") == null )
			setProperty(new Property("ENABLED", "Y"));
		
		// Set Default policy
		if( getPropertyValue("EVENT_POLICY") == null )
			setProperty(new Property("EVENT_POLICY", "1"));

		// Set empty associator
		if( getPropertyValue("ASSOCIATE") == null )
			setProperty(new Property("ASSOCIATE", ""));

		// Set initial health
		ObjectBean acsgBean = getHostObject();
		if( acsgBean != null ) {
			// With a host, the host's "health" Property is put straight into the map rather than
			// through setProperty.
			properties.put("health", getHostObject().getProperty("health"));
		}
		else {
			// Detached ACS....
			setProperty(new Property("health", "0"));
		}
	}
}
