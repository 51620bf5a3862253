/*
 * Base MODBUS unit bean. After create and activate it requires a host object, copies the host's
 * TIME_ZONE when none is set, and starts health at "0" if health is absent.
 */
package com.alvotro.skm.om.service.MODBUS;

import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;

import java.util.List;

public class SensorBean extends ObjectBean {

	SensorBean() {
	}
	
	@Override
	public void create(List<Property> properties, List<MethodDesc> methods) throws ServiceException {
		super.create(properties, methods);
		setDefaultProperteis();
	}
	
	@Override
	public void activate() throws ServiceException {
		super.activate();
		setDefaultProperteis();
	}

	private void setDefaultProperteis() throws ServiceException {
		// A missing host stops creation or activation with ServiceException before any default is
		// written.
		if (hostObject == null) {
			throw new ServiceException("Parent MODBUS device not set (property NODE_ID is missing?)");
		}
		
		if (getPropertyValue("TIME_ZONE") == null)
			setProperty(hostObject.getProperty("TIME_ZONE")); // build on parent's value
		if (getPropertyValue("health") == null) 
			setProperty(new Property("health", "0"));//initial health state of mobus unit
	}
}
