/*
 * Exposes up to three relay commands (Open, Close, Pulse) as methods of a MODBUS sensor. Each
 * command is configured by properties with prefixes METHOD1_ to METHOD3_ and suffixes ACTION, NAME
 * and PULSE_TIME. The method list is rebuilt after create and activate. After an update it is
 * rebuilt only when a METHOD-prefixed property was added, changed or removed, and the change log
 * is then given the new list. Invoking a method sends the stored external command to the device
 * over Thrift, on the host unit's topic.
 */
package com.alvotro.skm.om.service.MODBUS;

import com.alvotro.skm.fw.mbus.resource.ThriftConnector;
import com.alvotro.skm.om.api.Method;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.iface.SKMExternalObject;
import com.alvotro.skm.om.service.ResourceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RelayBean extends SensorBean {
	private static final Logger logger = Logger.getLogger(RelayBean.class);

	/**
	 * Pulse length in seconds, used when PULSE_TIME is missing or is not an integer.
	 */
	protected static final int DEFAULT_PULSE_TIME = 5;
	
	/**
	 * Each row holds the method name, the property prefix and the default display name.
	 * constructMethod takes them in the order prefix, name, default.
	 */
	protected static final String[][] relayMethods = {
		{"M1", "METHOD1_", "Open"},
		{"M2", "METHOD2_", "Close"},
		{"M3", "METHOD3_", "Pulse"}
	};
	
	/**
	 * Set by the three property hooks and read at the end of update. It is cleared both before and
	 * after, so it reflects only the current update call.
	 */
	private boolean methodsUpdated = false;

	
	RelayBean() {
	}
	
	@Override
	public void create(List<Property> properties, List<MethodDesc> methods) throws ServiceException {
		super.create(properties, methods);
		completeMethodList();
	}
	
	@Override
	public void activate() throws ServiceException {
		super.activate();
		completeMethodList();
	}
	
	@Override
	public void update(
			List<Property> properties,
			List<MethodDesc> methods,
			String[] deletedProperties,
			String[] deletedMethods) throws ServiceException {

		methodsUpdated = false;//initialize by default
		// The flag is checked only after the base update, so that any METHOD property changes
		// passed to the hooks during it are counted.
		super.update(properties, methods, deletedProperties, deletedMethods);
		if (methodsUpdated) {
			completeMethodList();
			// Reached only when a relay property changed, so unrelated updates do not log a method
			// change.
			changeLog.registerMethodsChange(this.methods.values());
			methodsUpdated = false;//reset flag
		}
	}
    
	/* (non-Javadoc)
	 * @see com.alvotro.skm.om.api.ObjectBean#onAddProperty(com.alvotro.skm.om.api.Property)
	 */
	@Override
	protected void onAddProperty(Property property) {
		if (property.getName().startsWith("METHOD")) {
			methodsUpdated = true;
		}
	}

	/* (non-Javadoc)
	 * @see com.alvotro.skm.om.api.ObjectBean#onUpdateProperty(com.alvotro.skm.om.api.Property, java.lang.String)
	 */
	@Override
	protected void onUpdateProperty(Property property, String newValue) {
		if (property.getName().startsWith("METHOD")) {
			methodsUpdated = true;
		}
	}

	/* (non-Javadoc)
	 * @see com.alvotro.skm.om.api.ObjectBean#onDeleteProperty(com.alvotro.skm.om.api.Property)
	 */
	@Override
	protected void onDeleteProperty(Property property) {
		if (property.getName().startsWith("METHOD")) {
			methodsUpdated = true;
		}
	}

	/* (non-Javadoc)
	 * @see com.alvotro.skm.om.api.ObjectBean#invokeMethod(com.alvotro.skm.om.api.Method, int)
	 */
	@Override
	public void invokeMethod(Method method, int invocationId)
		throws ServiceException {

		// Descriptors are found by method name, such as "M3". An unknown name fails before any
		// connection is opened.
		MethodDesc methodDesc = methods.get(method.getName());
		if (methodDesc == null)
			throw new ServiceException("Unknow method " + method.getName());

		methodDesc.checkMethod(method);

		ThriftConnector connector = null;
		try {
			connector = ResourceManager.getInstance()
					.getThriftConnectorFactory().getConnector();
			SKMExternalObject.Iface modbusDevice = new SKMExternalObject.Client(
					connector.getOutProtocol(getTopic()));
			// Any exception from this block, including one from the UserMethodDesc cast, is logged
			// and rethrown as ServiceException. The connector is still closed.
			modbusDevice.invokeMethodA(this.objid, 
					((UserMethodDesc) methodDesc).targetMethod, 0);
		} catch (Exception e) {
			logger.error(
					"Failed to send method invocation request, MODBUS objid="
							+ getObjid(), e);
			throw new ServiceException("Failed to send method invocation request, MODBUS objid=" + getObjid(), e);
		} finally {
			if (connector != null)
				connector.close();
		}
	}
	
	protected String getTopic() {
		// Requires the host object to be a ModbusUnitBean, so commands go to the same topic as
		// that unit's data requests.
		return ((ModbusUnitBean) 
				getHostObject()).getTopic();
	}

	/**
	 * Rows whose ACTION yields no descriptor are removed, so setting ACTION to "0" withdraws a
	 * method that existed before. Rows that do yield one replace any earlier descriptor of the
	 * same name.
	 */
	private void completeMethodList() throws ServiceException {
		for (int i = 0; i < relayMethods.length; i++) {
			UserMethodDesc method = constructMethod(relayMethods[i][1], relayMethods[i][0], relayMethods[i][2]);
			if (method == null)
				methods.remove(relayMethods[i][0]);//TODO method should cleaned
			else 
				methods.put(method.getName(), method);
		}
	}
	
	private UserMethodDesc constructMethod(String propertyPrefix, String methodName, String defaultDisplayName) throws ServiceException {
		UserMethodDesc umethod = null;
		// ACTION selects the command. "0" or a missing value gives no method; "1" gives raise, "2"
		// fall, "3" pulse-raise and "4" pulse-fall. Any other value is logged and also yields
		// null.
		String action = getPropertyValue(propertyPrefix+"ACTION", "0");
		String displayName = getPropertyValue(propertyPrefix+"NAME");
		// Without a NAME property the row's default label, such as "Pulse", is shown.
		if (displayName == null)
			displayName = defaultDisplayName;
		
		if ("0".equals(action))
			return null;
		else if ("1".equals(action)) {
			umethod = new UserMethodDesc(methodName, displayName,
					"Send \"raise\" command to relay",
					"raise", null);
		} else if ("2".equals(action)) {
			umethod = new UserMethodDesc(methodName, displayName,
					"Send \"fall\" command to relay",
					"fall", null);
		} else if ("3".equals(action)) {
			// Example: METHOD3_ACTION "3" with METHOD3_PULSE_TIME "abc" logs a warning and falls
			// back to "5". The result is a "pulse-raise" command with PULSE-TIME "5", described as
			// 5 sec.
			String pulseTime = getPropertyValue(propertyPrefix + "PULSE_TIME");
			if (pulseTime != null) {
				try {
					// The value is parsed only to validate it; the original string is kept as the
					// parameter value.
					Integer.parseInt(pulseTime);
				} catch (NumberFormatException e) {
					logger.warn("Relay " + objid + ": invalid value of "+ propertyPrefix + "PULSE_TIME attribute");
					pulseTime = Integer.toString(DEFAULT_PULSE_TIME);
				}
			} else
				pulseTime = Integer.toString(DEFAULT_PULSE_TIME);
			Map<String, String> params = new HashMap<String, String>(1);
			params.put("PULSE-TIME", pulseTime);
			umethod = new UserMethodDesc(methodName, displayName,
					"Send \"pulse-raise\" command (" + pulseTime + " sec) to relay",
					"pulse-raise", params);
		} else if ("4".equals(action)) {
			// Same validation and fallback as pulse-raise, but the resulting command is
			// "pulse-fall".
			String pulseTime = getPropertyValue(propertyPrefix + "PULSE_TIME");
			if (pulseTime != null) {
				try {
					Integer.parseInt(pulseTime);
				} catch (NumberFormatException e) {
					logger.warn("Relay " + objid + ": invalid value of "+ propertyPrefix + "PULSE_TIME attribute");
					pulseTime = Integer.toString(DEFAULT_PULSE_TIME);
				}
			} else
				pulseTime = Integer.toString(DEFAULT_PULSE_TIME);
			Map<String, String> params = new HashMap<String, String>(1);
			params.put("PULSE-TIME", pulseTime);
			umethod = new UserMethodDesc(methodName, displayName,
					"Send \"pulse-fall\" command ("+pulseTime+" sec) to relay",
					"pulse-fall", params);
		} else {
			logger.warn("Relay "+objid+": invalid value of "+propertyPrefix+"ACTION attribute");
		}
		return umethod;
	}

    /**
     * Pairs the descriptor shown to callers with the external command, held in targetMethod, that
     * invokeMethod sends. The parameter map is set only when one is given, so raise and fall
     * commands carry no parameters.
     */
    private class UserMethodDesc extends MethodDesc {
    	public com.alvotro.skm.om.iface.Method targetMethod = new com.alvotro.skm.om.iface.Method();
    	
		public UserMethodDesc(String name, String displayName, String description, String targetMethodName, Map<String, String> targetMethodParams) throws ServiceException
		{
			super(name, displayName, description, null);
			targetMethod.setName(targetMethodName);
			if (targetMethodParams != null)
				targetMethod.setParameters(targetMethodParams);
		}    		
    }
}
