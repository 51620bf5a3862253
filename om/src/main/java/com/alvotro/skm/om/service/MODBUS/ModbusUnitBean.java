/*
 * Models a MODBUS device whose "health" property drives polling. Creation, activation and deletion
 * all force health to "0", and each health write also stamps UPDATED with the current time in
 * milliseconds. The periodic timeout demotes a stale health of "2" back to "0". Whenever health is
 * "0", the timeout asks the external device over a Thrift connector for fresh data. Dependents
 * learn of health changes on timeout and deletion, and of NODE_ID, TIME_ZONE and TIME_DST changes,
 * through HostObjectHelper.
 */
package com.alvotro.skm.om.service.MODBUS;

import com.alvotro.skm.fw.mbus.resource.ThriftConnector;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.iface.SKMExternalObject;
import com.alvotro.skm.om.service.HostObjectHelper;
import com.alvotro.skm.om.service.ResourceManager;
import com.alvotro.skm.om.service.TimedObject;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ModbusUnitBean extends ObjectBean implements TimedObject {
	public static final String MODBUS_DEVICE_TOPIC = "skm.modbus.";
	
	private static final Logger logger = Logger.getLogger(ModbusUnitBean.class);
	
	ModbusUnitBean() {
	}
	
	@Override
	public void create(List<Property> properties, List<MethodDesc> methods) throws ServiceException {
		super.create(properties, methods);
		setProperty(new Property("health", "0")); //initial state of MODBUS device
	}
	
	@Override
	public void activate() throws ServiceException {
		super.activate();
		setProperty(new Property("health", "0")); //initial state of MODBUS device
	}
	
	@Override
	public void delete() throws ServiceException {
		// Dependents receive the final "0" health before they are deleted and before the base
		// delete runs.
		Property healthProperty = new Property("health", "0");
		setProperty(healthProperty);
		HostObjectHelper.updateDependents(this, healthProperty);
		HostObjectHelper.deleteDependents(this);
		super.delete();
	}
	
    @Override
    public void setProperty(Property property) throws ServiceException {
    	// The nested UPDATED write passes back through this method, but its name is not "health",
    	// so the recursion stops after one level.
    	super.setProperty(property);
    	if (property.getName().equals("health")) {
    		setProperty(new Property("UPDATED", "" + System.currentTimeMillis()));
    	}
    }
    
    @Override
    protected void onUpdateProperty(Property property, String newValue) 
    	throws ServiceException {
    	super.onUpdateProperty(property, newValue);    		
    	String name = property.getName();
    	if (	name.equals("NODE_ID") ||
    			name.equals("TIME_ZONE") ||
    			name.equals("TIME_DST")
    	) {
    		Property namedProperty = new Property(name, newValue);
    		HostObjectHelper.updateDependents(this, namedProperty);
    	}
    }
    
	@Override
	public void timeout(long interval) throws ServiceException {
		 // This is the staleness cutoff: with interval 60000 and a current time of 1,000,000 the
		 // cutoff is 940,000, so an UPDATED of 900,000 counts as stale. A missing UPDATED defaults
		 // to "0" and is therefore always older than the cutoff.
		 long updated = System.currentTimeMillis() - interval;
			//Check health
			if (		Long.parseLong(getPropertyValue("UPDATED","0")) < updated
					&&	"2".equals(getPropertyValue("health"))
			) {
				// The reset also refreshes UPDATED through setProperty, so the unit is not judged
				// stale again until another interval passes.
				Property healthProperty = new Property("health", "0");
				setProperty(healthProperty);
				HostObjectHelper.updateDependents(this, healthProperty);
			}
			// This check runs after the reset above, so a unit just demoted from "2" is polled in
			// the same tick.
			if ("0".equals(getPropertyValue("health"))) {
				//Send data request
				sendDataRequest();				
			}
	}
	
	protected String getTopic() {
		return "skm.modbus";
	}

	protected void sendDataRequest() {
		ThriftConnector connector = null;
		try {
			logger.debug("ModbusUnitBean: sending dataRequest MODBUS objid=" + getObjid());
			connector = ResourceManager.getInstance().getThriftConnectorFactory().getConnector();
			SKMExternalObject.Iface modbusDevice = new SKMExternalObject.Client(connector.getOutProtocol(getTopic()));
			// The request map holds a single entry keyed by this object's id. Failures are only
			// logged, and the connector is closed in finally either way.
			HashMap<Integer, Boolean> obids = new HashMap<Integer, Boolean>(1);
			obids.put(objid, true);
			modbusDevice.dataRequest(obids);
		} catch (Exception e) {
			logger.error("Failed to send data request, MODBUS objid=" + getObjid(), e);
		} finally {
			if (connector != null)
				connector.close();
		}	
	}
}
