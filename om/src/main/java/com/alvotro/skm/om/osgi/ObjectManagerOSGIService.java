/*
 * Exposes ObjectManagerService by forwarding each call, with its arguments unchanged, to a new
 * OMServiceBean. Create, lookup, update and delete go to the bean's Local variants, while method
 * invocation and the status query call the bean's methods of the same name. Exceptions from the
 * bean pass straight through to the caller.
 */
package com.alvotro.skm.om.osgi;

import com.alvotro.skm.om.api.LookupFilter;
import com.alvotro.skm.om.api.Method;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectManagerService;
import com.alvotro.skm.om.api.ObjectVisitor;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.service.OMServiceBean;

import java.util.List;

/**
 * Object Management service
 */
public class ObjectManagerOSGIService implements ObjectManagerService {

   @Override
   public int createObject(List<Property> properties, List<MethodDesc> methods) throws ServiceException {
      // Returns the bean's int result as given.
      return (new OMServiceBean()).createObjectLocal(properties, methods);
   }

   @Override
   public void goOverObjects(LookupFilter filter, ObjectVisitor visitor) throws ServiceException {
      (new OMServiceBean()).goOverObjectsLocal(filter, visitor);
   }

   /**
    * deletedProperties and deletedMethods are passed on as given, with no null check here.
    */
   @Override
   public void updateObject(int objid, List<Property> properties, List<MethodDesc> methods, String[] deletedProperties, String[] deletedMethods) throws ServiceException {
      (new OMServiceBean()).updateObjectLocal(objid, properties, methods, deletedProperties, deletedMethods);
   }

   @Override
   public void deleteObject(int objid) throws ServiceException {
      (new OMServiceBean()).deleteObjectLocal(objid);
   }

   /**
    * invocationId is handed on to the bean unchanged.
    */
   @Override
   public void invokeMethod(int objid, Method method, int invocationId) throws ServiceException {
      (new OMServiceBean()).invokeMethod(objid, method, invocationId);
   }

   @Override
   public int getServiceStatus() throws ServiceException {
      return (new OMServiceBean()).getServiceStatus();
   }
}
