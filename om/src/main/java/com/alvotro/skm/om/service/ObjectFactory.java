/*
 * Creates the concrete ObjectBean subclass for an object type and picks the DAO that persists it.
 * The type comes from ObjectType.getObjectType over the property list. Camera, relay and ACS types
 * get dedicated beans, and any other type gets a plain ObjectBean. setType records the type so
 * that getDAO can later choose ACSObjectBeanDAO for the five ACS types and the base ObjectBeanDAO
 * for the rest.
 */
package com.alvotro.skm.om.service;

import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.ObjectType;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.UnknowObjectTypeException;
import com.alvotro.skm.om.service.ACS.ACSGatawayBean;
import com.alvotro.skm.om.service.ACS.ACSObjectBean;
import com.alvotro.skm.om.service.ACS.ACSObjectBeanDAO;
import com.alvotro.skm.om.service.SKM.CameraBean;
import com.alvotro.skm.om.service.SKM.RelayBean;

import java.util.List;

public class ObjectFactory {
    static ObjectBean createObjectInstance(List<Property> properties) throws UnknowObjectTypeException {
        return createObjectInstance(ObjectType.getObjectType(properties));
    }
    
    private static ObjectBean createObjectInstance(ObjectType type) {
        ObjectBean object = null;
        
        // Types without a case leave object null and fall back to ObjectBean below.
        switch (type) {
            case CAMERA:
                object = new CameraBean();
                break;
            case RELAY:
                object = new RelayBean();
                break;
            case ACS_GATEWAY:
                object = new ACSGatawayBean();
                break;
            case ACS_SENSOR:
            case ACS_DOOR:
            case ACS_PERIMETER:
            case ACS_AREA:
                object = new ACSObjectBean();
                break;
        }
        
        if (object == null) {
            object = new ObjectBean();
        }
        
        object.setType(type);

        return object;
    }
    
    /**
     * ACS_GATEWAY uses the ACS DAO even though its bean class differs from the other ACS types. A
     * new DAO is created on every call.
     */
    static ObjectBeanDAO getDAO(ObjectBean object) throws DAOException {
        ObjectBeanDAO dao = null;
        
        switch (object.getType()) {
            case ACS_GATEWAY:
            case ACS_SENSOR:
            case ACS_DOOR:
            case ACS_PERIMETER:
            case ACS_AREA:
                dao = new ACSObjectBeanDAO();
                break;
            default:
                dao = new ObjectBeanDAO();
        }
        
        return dao;
    }
    
}
