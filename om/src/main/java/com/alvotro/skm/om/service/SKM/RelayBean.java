/*
 * Builds relay methods from groups of properties named METHOD_<n>_ and sends their invocations to
 * an external relay over Thrift. Each group needs a NAME property. DISPLAYNAME and DESC become the
 * descriptor's texts, and every other suffix becomes a hidden parameter, with CMD naming the
 * external command. The nested reader rebuilds the whole method list after create and activate.
 * After update it rebuilds only when a property hook saw a METHOD_<n>_ property change, and then
 * registers the new list with the change log.
 */
package com.alvotro.skm.om.service.SKM;

import com.alvotro.skm.fw.iface.FwException;
import com.alvotro.skm.fw.mbus.resource.ThriftConnector;
import com.alvotro.skm.om.api.Method;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.iface.SKMExternalObject;
import com.alvotro.skm.om.service.ResourceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RelayBean extends ObjectBean {
	private static final Logger logger = Logger.getLogger(RelayBean.class);
	
	private MethodDescReader mdescReader = new MethodDescReader();   
	
	@Override
	public void create(List<Property> properties, List<MethodDesc> methods) throws ServiceException {
		super.create(properties, methods);
		mdescReader.completeMethods();
	}
	
	@Override
	public void activate() throws ServiceException {
		super.activate();
		mdescReader.completeMethods();
	}
	
	@Override
	public void update(
			List<Property> properties,
			List<MethodDesc> methods,
			String[] deletedProperties,
			String[] deletedMethods) throws ServiceException {
		super.update(properties, methods, deletedProperties, deletedMethods);
		mdescReader.updateMethods();
	}
	
	@Override
	protected void onAddProperty(Property property) {
		mdescReader.onPropertyChange(property);
	}
	
	@Override
	protected void onUpdateProperty(Property property, String newValue) {
		mdescReader.onPropertyChange(property);
	}
	
	@Override
	protected void onDeleteProperty(Property property) {
		mdescReader.onPropertyChange(property);
	}
	
	@Override
	public void invokeMethod(Method method, int invocationId) throws ServiceException {
		MethodDesc methodDesc = methods.get(method.getName());
		if (methodDesc == null) {
			throw new ServiceException("Unknow method " + method.getName());
		}
		methodDesc.checkMethod(method);
		com.alvotro.skm.om.iface.Method externalMethod = new com.alvotro.skm.om.iface.Method();
		// Stored parameters build the external call: CMD becomes its name, and the other
		// parameters that have values become its parameters. For example, METHOD_1_CMD "raise" and
		// METHOD_1_TIME "5" give command "raise" with TIME=5.
		MethodDesc.ParameterDesc[] paramDescs = methodDesc.getParameters();
		if (paramDescs != null) {
			for (int i = 0; i < paramDescs.length; i++) {
				if (paramDescs[i].getName().equals("CMD"))
					externalMethod.setName(paramDescs[i].getValue());
				else if (paramDescs[i].getValue() != null)
					externalMethod.putToParameters(paramDescs[i].getName(), paramDescs[i].getValue());
			}
		}
		//Check descriptor
		if (	externalMethod.getName() == null 
				|| externalMethod.getName().equals("")
		) {							
			// A group without a non-empty CMD cannot be sent, so invocation stops here before any
			// connection is opened.
			throw new ServiceException("TODO");
		}
		// Caller parameters are added after the stored ones, so for a shared key the caller's put
		// comes last.
		if (method.getParameters() != null) {
			for (Map.Entry<String, String> param : method.getParameters().entrySet())
				externalMethod.putToParameters(param.getKey(), param.getValue());
		}
		// Built before sending and used only in the error messages below.
		String methodInfo = new StringBuilder(method.toString())
			.append(" => ")
			.append(externalMethod.toString())
			.append(" objid=")
			.append(getObjid()).toString();
		
		ThriftConnector connector = null;
		try {
			connector = ResourceManager.getInstance().getThriftConnectorFactory().getConnector();
			SKMExternalObject.Iface externalDevice = 
				new SKMExternalObject.Client(connector.getOutProtocol(getTopic()));
			externalDevice.invokeMethod(getObjid(), externalMethod);
		} catch (FwException fe) {
			// The FwException text comes from its what field and is appended to the message rather
			// than chained as a cause.
			throw new ServiceException(methodInfo + " failed. Error sending command to relay:" + fe.what);
		} catch (Exception e) {
			throw new ServiceException(methodInfo + " failed. Error sending command to relay", e);
		} finally {
			if (connector != null)
				connector.close();
		}
	}
	
	protected String getTopic() {
		// Example: a host with objid 42 gives the topic "skm.relay.42".
		return "skm.relay." + getHostObject().getObjid();
	}
	
	public class MethodDescReader {
		/**
		 * Set by onPropertyChange and cleared only by completeMethods.
		 */
		boolean methodDescUpdated = false;
		
		public void completeMethods() throws ServiceException {
			// Clearing first drops methods whose NAME property was deleted, as well as any methods
			// passed into create or update.
			methods.clear();
			methodDescUpdated = false;
			for (String propName : properties.keySet())
			{
				if (		propName.matches("METHOD_\\d+_NAME")
				) {
					// Example: "METHOD_3_NAME" gives the prefix "METHOD_3_".
					String prefix = propName.substring(0, propName.lastIndexOf("NAME"));
					MethodDesc methodDesc = readMethodDesc(prefix);
					if (methodDesc != null)						
						methods.put(methodDesc.getName(), methodDesc);
				}
			}
		}
		
		public boolean onPropertyChange(Property property) { 
			// "METHOD_7_DESC" matches this test; "METHOD_X_NAME" and "METHODS" do not.
			if (		property.getName().startsWith("METHOD_") 
					&&	property.getName().matches("METHOD_\\d+_.*")
			)
			{
				methodDescUpdated = true;
				return true;
			}
			return false;
		}
		
		public void updateMethods() throws ServiceException {
			if (methodDescUpdated) {				
				completeMethods();
				// The change log is told only after a real rebuild.
				changeLog.registerMethodsChange(methods.values());
			}
		}
		
		private MethodDesc readMethodDesc(String prefix) throws ServiceException {
			MethodDesc mDesc = null;
			String name = getPropertyValue(prefix+"NAME");
			if (name != null)
			{
				String displayName = null;
				String description = null;
				Set<MethodDesc.ParameterDesc> parameters = null;
				for (Map.Entry<String, Property> entry : properties.entrySet())
				{
					// The prefix ends in an underscore, so METHOD_1_ does not pick up METHOD_10_
					// properties.
					if (entry.getKey().startsWith(prefix))
					{
						String key = entry.getKey();
						if (key.equals(prefix+"DISPLAYNAME"))
							displayName = entry.getValue().getValue();
						else if (key.equals(prefix+"DESC"))
							description = entry.getValue().getValue();
						else if (!key.equals(prefix+"NAME")) {
							if (parameters == null)
								parameters = new HashSet<MethodDesc.ParameterDesc>();
							// The suffix after the prefix, such as CMD from METHOD_2_CMD, names
							// the parameter. The property's value becomes the parameter's value.
							String pname = key.substring(prefix.length());
							parameters.add(new MethodDesc.ParameterDesc(pname, "Hidden",
									false, pname,
									entry.getValue().getValue()));
						}
					}
				}
				// The descriptor's parameters stay null when the group has no properties other
				// than NAME, DISPLAYNAME and DESC.
				mDesc = new MethodDesc(name, displayName, description,
						parameters == null ? null : parameters.toArray(new MethodDesc.ParameterDesc[]{}));
			}
			return mDesc;
		}
	}
}
