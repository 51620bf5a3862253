/*
 * Represents an ACS gateway object. It forwards UI method calls and enable/disable ("sync")
 * messages to the gateway over Thrift, on a topic built from its own objid, and tracks its own
 * health on a timer. Property updates drive the side effects: ENABLED sends a sync and switches
 * health on or off, NODE_ID and TIME_ZONE are pushed to dependent objects, and UPDATED resets
 * health and stamps updateTS, which timeout later hands to HealthLogic.onTimer. ACSObjectBean
 * calls getTopic and sendSyncRequest on its host gateway, so hosted objects use these two members
 * as well.
 */
package com.alvotro.skm.om.service.ACS;

import com.alvotro.skm.fw.mbus.resource.ThriftConnector;
import com.alvotro.skm.om.api.Method;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.iface.ACSGService;
import com.alvotro.skm.om.service.HealthLogic;
import com.alvotro.skm.om.service.HostObjectHelper;
import com.alvotro.skm.om.service.ResourceManager;
import com.alvotro.skm.om.service.TimedObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ACSGatawayBean extends ObjectBean implements TimedObject {
	
	/**
	 * Prefix of the message topic; getTopic appends the objid, so objid 42 gives "skm.acsg.42".
	 */
	public static final String ACS_GATEWAY_TOPIC = "skm.acsg.";
	public static final long HEALTH_CHECK_INTERVAL = 60000;
	
	private static final Logger logger = Logger.getLogger(ACSGatawayBean.class);

	/**
	 * The queue has no instance fields; the invocation counter it uses is static and shared by
	 * every MethodQueue.
	 */
	private MethodQueue methodQueue = new MethodQueue();

	// Timestamp of last ACS update 
	private long updateTS = 0;
	
	@Override
	public void create(List<Property> properties, List<MethodDesc> methods)
			throws ServiceException {
		super.create(properties, methods);
		// Defaults are applied after super.create so ENABLED is read from the just-loaded
		// properties.
		setDefaultProperteis();
	}

	@Override
	public void activate()
			throws ServiceException {

		super.activate();
		// Repeated on activation so a reloaded bean gets the same default and HealthLogic
		// initialisation as a new one.
		setDefaultProperteis();
	}

	@Override
	public void delete()
			throws ServiceException {

		// Send syncAgent msg to ACS-G
		sendSyncRequest(objid, false);
		
		// Dependents are removed after the sync message is sent and before this bean itself is
		// deleted.
		HostObjectHelper.deleteDependents(this);
		
		super.delete();
	}

	@Override
	protected void onUpdateProperty(Property property, String newValue)
			throws ServiceException {
		
		super.onUpdateProperty(property, newValue);
		
		String name = property.getName();

		if( name.equals("ENABLED") ) {
			// Only the exact value "Y" counts as enabled; any other value sends sync=false.
			boolean isEnabled = newValue.equals("Y");
			sendSyncRequest(objid, isEnabled);
			HealthLogic.onObjectOnOff(this, isEnabled);
		}
		
		if( name.equals("NODE_ID") || name.equals("TIME_ZONE")) {
			// Dependents receive a fresh Property carrying the new value.
			Property pproperty = new Property(name, newValue);
			HostObjectHelper.updateDependents(this, pproperty);
		}
		
		if( name.equals("UPDATED")) {
			// Reset the health flag acordingly
			HealthLogic.setHealth(this, "Y".equals(getPropertyValue("ENABLED")), HealthLogic.STATE_OK);	
			// Taken after the health reset; timeout passes this value to HealthLogic.onTimer.
			updateTS = System.currentTimeMillis();
		}

		if( name.equals("health")) {
			HealthLogic.onHealthUpdate(this, property.getValue(), newValue, false);
		}
		
	}

	@Override
	public void invokeMethod(Method method, int invocationId)
			throws ServiceException {
		
		// Check regular methods from UI
		MethodDesc methodDesc = methods.get(method.getName());
		// A method not declared in this bean's descriptors is rejected before any connection is
		// opened.
		if( methodDesc == null ) {
			throw new ServiceException("Unknow method " + method.getName());
		}
		
		// Runs before forwarding, so anything checkMethod rejects by throwing never reaches the
		// queue.
		methodDesc.checkMethod(method);
		methodQueue.invokeMethod(objid, method, invocationId, getTopic());
	}

	@Override
	public void methodCompleted(int acsInvocationId, boolean issuccessful,
			String errorCode, String message) {
		methodQueue.methodCompleted(acsInvocationId, issuccessful, errorCode, message);
	}
	
	protected String getTopic() throws ServiceException {
		return ACS_GATEWAY_TOPIC + objid;
	}

	/***
	 * Send message to ACS informing whether Agent should be active or inactive. (syncAgent).
	 * 
	 * Since no further update is need we swallow and report any exceptions occurred.
	 * 
	 * @param objid
	 * @param isSyncRequired
	 */
	protected void sendSyncRequest(int objid, boolean isSyncRequired) {
		ThriftConnector connector = null;
		
		try {
			// The log names this gateway's objid, which can differ from the objid parameter when a
			// hosted ACS object syncs through this gateway.
			logger.info("ACSGAtewayBean: sending sync="+ isSyncRequired + " to ACS objid=" + getObjid());

			connector = ResourceManager.getInstance().getThriftConnectorFactory()
					.getConnector();

			ACSGService.Iface acsgService = new ACSGService.Client(connector
					.getOutProtocol(getTopic()));
			
			// The map holds exactly one entry, the objid parameter mapped to the flag.
			Map<Integer, Boolean> syncMap  = new HashMap<Integer, Boolean>(1);
			syncMap.put(objid, isSyncRequired);
			acsgService.syncObject(syncMap);
		
		}
		catch(Exception e) {
			// Swallow exception...
			logger.error("Failed to send sync request, ACS objid=" + getObjid(), e);
		}
		finally {
			// Closed in finally so the connector is released whether the send succeeded or its
			// exception was swallowed.
			if( connector != null )
				connector.close();
		}

	}
	
	protected void setDefaultProperteis() throws ServiceException {
		
		// Set Default state - enabled
		String enabled  = getPropertyValue("ENABLED");
		// Only a missing value is defaulted; an existing value such as "N" is kept.
		if( enabled == null ) {
			enabled = "Y";
			setProperty(new Property("ENABLED", enabled));
		}

		// HealthLogic is initialised on every call with the current enabled state, even when
		// ENABLED already existed.
		HealthLogic.init(this, enabled.equals("Y"));
	}

	/**
	 * The interval argument is not used; the fixed HEALTH_CHECK_INTERVAL is passed along with
	 * updateTS instead.
	 */
	@Override
	public void timeout(long interval) throws ServiceException {
		// Self health check...
		HealthLogic.onTimer(this, updateTS, HEALTH_CHECK_INTERVAL);
	}
}
