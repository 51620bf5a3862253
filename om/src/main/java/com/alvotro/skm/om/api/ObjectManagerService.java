package com.alvotro.skm.om.api;

import java.util.List;

/**
 * Entry point for object management; every operation reports failure by throwing ServiceException.
 */
public interface ObjectManagerService {

    // Create new object based on given property list and return objid assigned to the object.
    // In case of error exception is thrown and objid is not assigned.
    public int createObject(List<Property> properties, List<MethodDesc> methods)
            throws ServiceException;

    public void goOverObjects(LookupFilter lookupFilter, ObjectVisitor objectVisitor)
            throws ServiceException;

    // Change properties and methods of the specified object.
    public void updateObject(int objid, List<Property> properties, List<MethodDesc> methods,
            String[] deletedProperties, String[] deletedMethods) throws ServiceException;

    public void deleteObject(int objid) throws ServiceException;

    public void invokeMethod(int objid, Method method, int invocationId) throws ServiceException;

    /**
     * Status is a plain int whose values are set by the implementation.
     */
    public int getServiceStatus() throws ServiceException;

}
