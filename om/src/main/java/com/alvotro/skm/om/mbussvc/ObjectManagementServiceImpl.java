/*
 * Serves the object management Thrift interface as both the TProcessor that MBusThriftWork runs
 * and the handler that the generated Processor dispatches to. process decodes one request and
 * calls one of the methods here. Each handler creates a fresh OMServiceBean and forwards the call.
 * getObjects, submitAction, startup, shutdown and getServiceStatus convert a ServiceException into
 * an FwException for the caller, while submitActionA and methodCompleted only log it. getObjects
 * uses the inner visitor to turn each visited ObjectBean into an SKMObject shaped by the
 * OutputOptions.
 */
package com.alvotro.skm.om.mbussvc;

import com.facebook.thrift.TException;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TProtocol;
import com.alvotro.skm.fw.iface.Action;
import com.alvotro.skm.fw.iface.FwException;
import com.alvotro.skm.om.api.LookupFilter;
import com.alvotro.skm.om.api.Method;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.ObjectVisitor;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.iface.Filter;
import com.alvotro.skm.om.iface.MethodInfo;
import com.alvotro.skm.om.iface.ObjectManagementService;
import com.alvotro.skm.om.iface.ObjectRef;
import com.alvotro.skm.om.iface.OutputOptions;
import com.alvotro.skm.om.iface.ParameterInfo;
import com.alvotro.skm.om.iface.SKMObject;
import com.alvotro.skm.om.service.OMServiceBean;
import com.alvotro.skm.om.service.ObjectNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ObjectManagementServiceImpl implements TProcessor, ObjectManagementService.Iface {
    private static final Logger logger = Logger.getLogger(ObjectManagementServiceImpl.class);

    /**
     * Generated dispatcher bound to this instance; it reads the call name and arguments from iprot
     * and writes any reply to oprot.
     */
    ObjectManagementService.Processor processor = null;
    
    public ObjectManagementServiceImpl() {
    	processor = new ObjectManagementService.Processor(this);
    }
    
    @Override
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
		return processor.process(iprot, oprot);
	}
	/**
	 * Only the object references of the filter are used: each objid is copied into a LookupFilter,
	 * and the bean collects every matching object through the visitor.
	 */
	@Override
	public List<SKMObject> getObjects(Filter filter, OutputOptions options) throws FwException {
		logger.debug("getObjects() - started");
		
		try {
			LookupFilter svcFilter = new LookupFilter();
			for (ObjectRef oRef: filter.getObjectListFilter()) {
				svcFilter.addObject(oRef.getObjid());
			}

			OMServiceBean service = new OMServiceBean();
			ObjectsResponseBuilder builder = new ObjectsResponseBuilder(options);
			
			service.goOverObjects(svcFilter, builder);
			
			logger.debug("getObjects() - completed");
			return builder.getObjects();
		} catch (ServiceException s) {
			s.log(logger, "getObjects()");
			// The service error is logged first, then rethrown with the same message and error
			// code so the Thrift client receives it.
			throw new FwException(s.getMessage(), s.getErrorCode());
		}
	}
	
	@Override
	public void submitAction(Action action) throws FwException {
		logger.debug("submitAction() - started");
		
		try {
			submitActionImpl(action);
		} catch (ServiceException e) {
			e.log(logger, "submitAction");
			throw new FwException(e.getMessage(), e.getErrorCode());
		}
		logger.debug("submitAction() - completed");
	}
	
	/**
	 * Same work as submitAction, but a ServiceException is only logged and the caller gets no
	 * error.
	 */
	@Override
	public void submitActionA(Action action) {
		logger.debug("submitActionA() - started");
		
		try {
			submitActionImpl(action);
		} catch (ServiceException e) {
			e.log(logger, "submitActionA");
		}
		logger.debug("submitActionA() - completed");
	}

	/**
	 * Splits the action parameters into OBJID, INVOCATIONID and the method's own parameters, with
	 * key matching that ignores case. For example, {objid=42, InvocationId=7, level=3} invokes the
	 * method on object 42 with invocation 7 and the parameters {LEVEL=3}. If two keys differ only
	 * by case, the one iterated last wins.
	 */
	protected void submitActionImpl(Action action) throws ServiceException {
		String objidStr = null, invocationIdStr = null;
    	Map<String, String> parameters = new HashMap<String, String>();
    	
		if ( (action.parameters != null) && !action.parameters.isEmpty() ) {
			for (Map.Entry<String, String> entry: action.parameters.entrySet()) {
				if ( entry.getKey().equalsIgnoreCase("OBJID") ) {
					objidStr = entry.getValue();
				} else if ( entry.getKey().equalsIgnoreCase("INVOCATIONID") ) {
					invocationIdStr = entry.getValue();
				} else {
					// pass all other properties as parameters to the target method
					parameters.put(entry.getKey().toUpperCase(), entry.getValue());
				}
			}			
		}
		
		int invocationId = 0;
		
		// OBJID is mandatory and must parse as an int; otherwise a ServiceException is thrown
		// before any method is invoked.
		if ( (objidStr == null) || objidStr.equals("") ) {
			throw new ServiceException("Missing action parameter OBJID");
		}
		
		int objid = 0;
		try {
			objid = Integer.parseInt(objidStr);
		} catch(NumberFormatException nfe) {
			throw new ServiceException("Invalid action parameter OBJID \""+objidStr+"\"]", nfe);
		}
		try {
			// Integer.parseInt throws NumberFormatException for both null and non-numeric text, so
			// a missing or malformed INVOCATIONID quietly becomes 0.
			invocationId = Integer.parseInt(invocationIdStr);
		} catch(NumberFormatException nfe) {
			// If no invocationId passed, 0 will be assumed
		}
		
		Method method = new Method(action.name, parameters);
				
		OMServiceBean service = new OMServiceBean();
		service.invokeMethod(objid, method, invocationId);
	}
	
	/**
	 * Forwards a completion report to the service bean; errors are logged and never reach the
	 * caller.
	 */
	@Override
	public void methodCompleted(int targetId, int invocationId, boolean issuccessful, String errcode, String message) {
		logger.debug("methodCompleted - started");

		try {
			OMServiceBean service = new OMServiceBean();
			service.methodCompleted(targetId, invocationId, issuccessful, errcode, message);
		} catch (ServiceException e) {
			e.log(logger, "methodCompleted");
		}
		logger.debug("methodCompleted - completed");
	}

	/**
	 * Each object is updated on its own, so one failure does not stop the others. Entries with a
	 * null or empty property map are skipped.
	 */
	@Override
	public void updateProperties(Map<Integer, Map<String, String>> data) {
		logger.debug("updateProperties - started");

		OMServiceBean service = new OMServiceBean();
		for (Map.Entry<Integer, Map<String, String>> record: data.entrySet()) {
			int objid = record.getKey();
			
			try {
				Map<String, String> mproperties = record.getValue(); 
				if ( (mproperties == null) || mproperties.isEmpty() ) continue;
				List<Property> properties = new ArrayList<Property>(mproperties.size());
				for (Map.Entry<String, String> precord: mproperties.entrySet()) {
					properties.add(new Property(precord.getKey(), precord.getValue()));
				}
				
				// Only the properties argument is supplied; the three trailing arguments are
				// passed as null.
				service.updateObject(objid, properties, null, null, null);
				
			} catch (ObjectNotFoundException n) {
				n.warn(logger, "updateProperties: objid="+objid);
			} catch (ServiceException e) {
				e.log(logger, "updateProperties: objid="+objid);
			}
		}
		logger.debug("updateProperties - completed");
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void startup(boolean restart) throws FwException {
    	// startup, shutdown and getServiceStatus below follow the same pattern: delegate to a new
    	// bean and convert a ServiceException into an FwException.
    	try {
    		logger.debug("startup() - started");
    		OMServiceBean service = new OMServiceBean();
    		service.startup(restart);
    		logger.debug("startup() - completed");
    	} catch (ServiceException e) {
			e.log(logger, "startup()");
			throw new FwException(e.getMessage(), e.getErrorCode());
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() throws FwException {
    	try {
    		logger.debug("shutdown() - started");
    		OMServiceBean service = new OMServiceBean();
    		service.shutdown();
    		logger.debug("shutdown() - completed");
    	} catch (ServiceException e) {
			e.log(logger, "shutdown()");
			throw new FwException(e.getMessage(), e.getErrorCode());
    	}
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public int getServiceStatus() throws FwException {
    	try {
    		logger.debug("getServiceStatus() - started");
    		OMServiceBean service = new OMServiceBean();
    		int status = service.getServiceStatus();
    		logger.debug("getServiceStatus() returned "+status);
    		return status;
    	} catch (ServiceException e) {
			e.log(logger, "getServiceStatus()");
			throw new FwException(e.getMessage(), e.getErrorCode());
    	}
	}
	
	/**
	 * Adapts service objects to thrift response objects
	 */
    private class ObjectsResponseBuilder implements ObjectVisitor {
		private OutputOptions options;
		/**
		 * Results accumulate in the order the service visits the beans.
		 */
		private List<SKMObject> objects = new LinkedList<SKMObject>();
		
		public ObjectsResponseBuilder(OutputOptions options) {
			this.options = options;
		}
		
		public List<SKMObject> getObjects() {
			return objects;
		}

		@Override
		public void visit(ObjectBean bean) {
			SKMObject object = new SKMObject();
			object.setObjId(bean.getObjid());
			// The object is added to the result list before it is filled, so it appears even when
			// no options apply.
			objects.add(object);
			
			Set<String> propertySet = options.getProperties();

			// An explicit, non-empty property list takes precedence over isIncludeProperties.
			// Names the bean lacks are skipped rather than sent as empty values.
			if ( (propertySet != null) && !propertySet.isEmpty() ) {
				for (String propertyName: propertySet) {
					Property property = bean.getProperty(propertyName); 
					if ( property != null ) {
						object.putToProperties(propertyName, property.getValue());
					}
				}
			} else if ( options.isIncludeProperties() ) {
				for (Property property: bean.getProperties().values()) {
					object.putToProperties(property.getName(), property.getValue());
				}
			}

			// Display name and description are set only when non-null. Parameters are copied in
			// array order with name, type, required flag and description.
			if ( options.isIncludeMethods() ) {
					Collection<MethodDesc> beanMethods = bean.getMethods(); 
					if ( (beanMethods != null) && (beanMethods.size() > 0) ) {
						String tmpstr = null;
						for (MethodDesc beanMethod: beanMethods) {
							MethodInfo method = new MethodInfo();
							object.addToMethods(method);
							method.setName(beanMethod.getName());
							
							// set DISPLAYNAME and DESCRIPTION
							tmpstr = beanMethod.getDisplayName();
							if ( tmpstr != null ) {
								method.setDisplayname(tmpstr);
							}
							tmpstr = beanMethod.getDescription();
							if ( tmpstr != null ) {
								method.setDesc(tmpstr);
							}
							
							// set PARAMETERS
							MethodDesc.ParameterDesc[] beanParameters = beanMethod.getParameters();
							if ( (beanParameters != null) && (beanParameters.length > 0) ) {
								for (int j = 0; j < beanParameters.length; j++) {
									ParameterInfo parameter = new ParameterInfo();
									parameter.setName(beanParameters[j].getName());
									parameter.setType(beanParameters[j].getType());
									parameter.setIsrequired(beanParameters[j].isRequired());
									parameter.setDesc(beanParameters[j].getDescription());
									method.addToParameters(parameter);
								}
							}
						}
					}
			}
			
			// The notification topic ID is copied only when the options ask for notification info.
			if ( options.isIncludeNotificationsInfo() ) {
				object.setNotificationTopicId(bean.getNotificationTopicId());
			}
		}
    }
}
