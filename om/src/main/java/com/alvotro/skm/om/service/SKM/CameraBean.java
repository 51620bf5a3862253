/*
 * Tracks camera health through HealthLogic. The time of each health write is recorded, and
 * ARCHSTATE and health changes are forwarded to HealthLogic before the base update handling. On
 * every timer tick HealthLogic judges the last health write time against a fixed 15 second
 * interval. A flag marks the first health update after create or activate, so HealthLogic can
 * treat that update differently.
 */
package com.alvotro.skm.om.service.SKM;

import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.service.HealthLogic;
import com.alvotro.skm.om.service.TimedObject;

import java.util.List;

//TODO to config !
public class CameraBean extends ObjectBean implements TimedObject {
	public static final long HEALTH_CHECK_INTERVAL = 15000;
	
	protected long healthUpdateTs;
	protected boolean healthDefaultInd;
	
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
	
    @Override
    public void setProperty(Property property) throws ServiceException {
    	if (property.getName().equals("health")) {
    		// The timestamp is taken before the base write, so it is set even when later handling
    		// fails.
    		healthUpdateTs = System.currentTimeMillis();
    	}
    	super.setProperty(property);
    }
    
    @Override
    protected void onUpdateProperty(Property property, String newValue) throws ServiceException {
    	if (property.getName().equals("ARCHSTATE")) {
    		// Any value other than "OFF", in any letter case, counts as on.
    		HealthLogic.onObjectOnOff(this,!newValue.equalsIgnoreCase("OFF"));
    	} else if (property.getName().equals("health")) {  
    		// The property's current value is passed together with newValue, along with whether
    		// this is the first health update since initialisation.
    		HealthLogic.onHealthUpdate(this, property.getValue(), newValue, healthDefaultInd);
    		healthDefaultInd = false;
    	}
		super.onUpdateProperty(property, newValue);
    }
    
	protected void setDefaultProperteis() throws ServiceException {
		// A missing ARCHSTATE is not "OFF", so a camera with no ARCHSTATE starts as on.
		HealthLogic.init(this, !"OFF".equalsIgnoreCase(getPropertyValue("ARCHSTATE")));
		healthDefaultInd = true;//initial state of camera
	}

	
	@Override
	public void timeout(long interval) throws ServiceException {
		// The timer's own interval is ignored; HEALTH_CHECK_INTERVAL is always used.
		HealthLogic.onTimer(this, healthUpdateTs, HEALTH_CHECK_INTERVAL);
	}

}
