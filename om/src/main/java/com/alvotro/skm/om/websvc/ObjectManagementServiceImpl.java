/*
 * Exposes the object-management SOAP operations by turning generated request types into calls on
 * OMServiceBean and building generated response types from the results. getObjects folds the
 * request's filter sections into one LookupFilter, then hands the service a visitor that appends
 * one response object per matching bean to the response's own list. modifyObjects runs create,
 * update and delete tasks in that order and writes one receipt per task, so a failing task does
 * not stop the others. The convertType overloads map between the web types and the api types in
 * both directions. Each operation makes its own OMServiceBean, and the static logger is the only
 * state the calls share.
 */
package com.alvotro.skm.om.websvc;

import com.alvotro.skm.om.api.LookupFilter;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.ObjectVisitor;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.service.OMServiceBean;
import com.alvotro.skm.om.websvc.types.CreateObjectReceipt;
import com.alvotro.skm.om.websvc.types.CreateObjectTask;
import com.alvotro.skm.om.websvc.types.DeleteMethodList;
import com.alvotro.skm.om.websvc.types.DeletePropertyList;
import com.alvotro.skm.om.websvc.types.Filter;
import com.alvotro.skm.om.websvc.types.Host;
import com.alvotro.skm.om.websvc.types.InvokeMethodRequest;
import com.alvotro.skm.om.websvc.types.InvokeMethodResponse;
import com.alvotro.skm.om.websvc.types.Method;
import com.alvotro.skm.om.websvc.types.MethodDescList;
import com.alvotro.skm.om.websvc.types.ModifyObjectsRequest;
import com.alvotro.skm.om.websvc.types.ModifyObjectsResponse;
import com.alvotro.skm.om.websvc.types.NameRef;
import com.alvotro.skm.om.websvc.types.ObjectHostFilter;
import com.alvotro.skm.om.websvc.types.ObjectReceipt;
import com.alvotro.skm.om.websvc.types.ObjectRef;
import com.alvotro.skm.om.websvc.types.ObjectRefList;
import com.alvotro.skm.om.websvc.types.ObjectTypeFilter;
import com.alvotro.skm.om.websvc.types.ObjectsRequest;
import com.alvotro.skm.om.websvc.types.ObjectsResponse;
import com.alvotro.skm.om.websvc.types.OutputOptions;
import com.alvotro.skm.om.websvc.types.Parameter;
import com.alvotro.skm.om.websvc.types.ParameterDesc;
import com.alvotro.skm.om.websvc.types.PropertyList;
import com.alvotro.skm.om.websvc.types.ServiceManagementRequest;
import com.alvotro.skm.om.websvc.types.ServiceManagementResponse;
import com.alvotro.skm.om.websvc.types.ServiceStatusRequest;
import com.alvotro.skm.om.websvc.types.ServiceStatusResponse;
import com.alvotro.skm.om.websvc.types.TaskStatus;
import com.alvotro.skm.om.websvc.types.UpdateObjectTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * Binds this class to the ObjectManagementPortType endpoint interface, so the operation names,
 * SOAP actions and message parts come from the annotations on the overriding methods below.
 */
@WebService(serviceName = "ObjectManagementService", targetNamespace = "http://skm.vendor.example/om/websvc", endpointInterface = "com.alvotro.skm.om.websvc.ObjectManagementPortType")
public class ObjectManagementServiceImpl implements ObjectManagementPortType
{

    /**
     * One logger for the whole class; every operation and ServiceException.log call writes through
     * it.
     */
    private static final Logger logger = Logger.getLogger(ObjectManagementServiceImpl.class);

    /**
     * Turns a lookup request into a list of objects; filter-building and lookup errors are
     * rethrown unchecked, so the caller gets a fault instead of a partial list.
     */
    @Override
    @WebResult(name = "ObjectsResponse", targetNamespace = "http://skm.vendor.example/om/websvc/types", partName = "ObjectsResponse")
    @WebMethod(action = "ObjectManagementService#getObjects")
    public ObjectsResponse getObjects(@WebParam(partName = "ObjectsRequest", name = "ObjectsRequest", targetNamespace = "http://skm.vendor.example/om/websvc/types") ObjectsRequest objectsRequest)
    {
        logger.debug("getObjects() - started");

        // process filters section
        LookupFilter filter = new LookupFilter();

        // A request with no filter leaves the LookupFilter empty and passes it to the service
        // unchanged.
        Filter requestFilter = objectsRequest.getFilter();
        if (requestFilter != null)
        {
            try
            {
                ObjectRef objectFilter = requestFilter.getObjectFilter();
                if (objectFilter != null)
                {
                    // The single-object and list filters both feed addObject, so ids from the two
                    // sections are gathered into the same filter.
                    filter.addObject(objectFilter.getObjid());
                }

                ObjectRefList refList = requestFilter.getObjectListFilter();
                if (refList != null)
                {
                    for (ObjectRef objectRef : refList.getObjectRef())
                    {
                        filter.addObject(objectRef.getObjid());
                    }
                }

                ObjectHostFilter hostFilter = requestFilter.getObjectHostFilter();
                if (hostFilter != null)
                {
                    // The include-host flag is set before the host ids are added and applies to
                    // the whole host section.
                    filter.setHostIncluded(hostFilter.isIncludeHost());
                    for (ObjectRef objectRef : hostFilter.getObjectRef())
                    {
                        filter.addHost(objectRef.getObjid());
                    }
                }

                ObjectTypeFilter oTypeFilter = requestFilter.getObjectTypeFilter();
                if (oTypeFilter != null)
                {
                    // Type and subtype are passed as one pair, taken together from the same type
                    // filter.
                    filter.setObjectTypeFilter(oTypeFilter.getType(), oTypeFilter.getSubtype());
                }
            }
            catch (ServiceException e)
            {
                // Any ServiceException from the filter setters aborts the whole request here; no
                // partial filter reaches the service.
                throw new RuntimeException(e);
            }
        }

        // process output options section
        OutputOptions options = objectsRequest.getOutputOptions();
        // With no output options the reply carries properties and methods, but neither host
        // details nor notification data.
        if (options == null)
        {
            options = new OutputOptions();
            options.setHost(false);
            options.setMethods(true);
            options.setProperties(true);
            options.setNotification(false);
        }

        // calling the service
        OMServiceBean service = new OMServiceBean();
        ObjectsResponse response = new ObjectsResponse();
        // The builder writes straight into the list owned by the response, so the objects it adds
        // during the walk are the ones returned.
        ObjectVisitor visitor = new ObjectsResponseBuilder(options, response.getObject());
        try
        {
            // The service calls visitor.visit once per matching bean; the response is filled as a
            // side effect of this call.
            service.goOverObjects(filter, visitor);
        }
        catch (ServiceException e)
        {
            // The error is logged under the operation name before being rethrown, since the
            // unchecked wrapper carries no logging of its own.
            e.log(logger, "getObjects()");
            // TODO: handle exception!!!
            throw new RuntimeException(e);
        }

        logger.debug("getObjects() - completed");
        return response;
    }

    /**
     * Applies batches of create, update and delete tasks and reports each outcome in its own
     * receipt instead of throwing, so the response has one receipt per task in request order
     * within each kind.
     */
    @Override
    @WebResult(name = "ModifyObjectsResponse", targetNamespace = "http://skm.vendor.example/om/websvc/types", partName = "ModifyObjectsResponse")
    @WebMethod(action = "ObjectManagementService#modifyObjects")
    public ModifyObjectsResponse modifyObjects(
            @WebParam(partName = "ModifyObjectsRequest", name = "ModifyObjectsRequest", targetNamespace = "http://skm.vendor.example/om/websvc/types") ModifyObjectsRequest modifyObjectsRequest)
    {

        // A single service instance handles every task in the request.
        OMServiceBean service = new OMServiceBean();
        ModifyObjectsResponse response = new ModifyObjectsResponse();

        // Creates run first, then updates, then deletes, so a delete in the same request acts
        // after any update to that object.
        List<CreateObjectTask> createTasks = modifyObjectsRequest.getCreateObjectTask();
        if (createTasks != null)
        {
            for (CreateObjectTask createTask : createTasks)
            {
                CreateObjectReceipt receipt = new CreateObjectReceipt();
                // The receipt is added before the work runs, so it stays in the response even when
                // the task fails.
                response.getCreateObjectReceipt().add(receipt);

                Integer key = createTask.getKey();
                // A missing key or Integer.MIN_VALUE counts as no key: for key 7 the receipt gets
                // key 7 and the log suffix reads "key=7", while for null or MIN_VALUE both are
                // left out.
                if ((key != null) && (key.intValue() != Integer.MIN_VALUE))
                {
                    receipt.setKey(key);
                }

                try
                {
                    // Missing property and method sections become empty lists; a ServiceException
                    // from method conversion is caught below and fails only this task.
                    int objid = service.createObject(convertType(createTask.getProperties()), convertType(createTask
                            .getMethods()));
                    receipt.setObjid(Integer.valueOf(objid));
                    receipt.setStatus(TaskStatus.OK);
                }
                catch (ServiceException e)
                {
                    receipt.setStatus(TaskStatus.FAILED);
                    // Only the digits of the service error code are kept, so a code such as
                    // "OM-42" is reported as 42.
                    receipt.setErrorCode(Integer.valueOf(e.getErrorCode().replaceAll("\\D", "")));
                    receipt.setMessage(e.getMessage());
                    e.log(logger, "modifyObjects[create]" + ((key != null) && (key.intValue() != Integer.MIN_VALUE) ? "key="+key : ""));
                }
            }
        }

        // Each update receipt echoes the task's objid whatever the outcome, so the client can
        // match receipts to tasks.
        List<UpdateObjectTask> updateTasks = modifyObjectsRequest.getUpdateObjectTask();
        if (updateTasks != null)
        {
            for (UpdateObjectTask updateTask : updateTasks)
            {
                ObjectReceipt receipt = new ObjectReceipt();
                response.getUpdateObjectReceipt().add(receipt);

                receipt.setObjid(updateTask.getObjid());
                try
                {
                    // Deletion lists reach the service as arrays, or as null when a section is
                    // missing or empty; properties and methods to add arrive as possibly empty
                    // lists.
                    service.updateObject(updateTask.getObjid(), convertType(updateTask.getProperties()), convertType(updateTask
                            .getMethods()), convertType(updateTask.getDeleteProperties()), convertType(updateTask.getDeleteMethods()));
                    receipt.setStatus(TaskStatus.OK);
                }
                catch (ServiceException e)
                {
                    receipt.setStatus(TaskStatus.FAILED);
                    receipt.setErrorCode(Integer.valueOf(e.getErrorCode().replaceAll("\\D", "")));
                    receipt.setMessage(e.getMessage());
                    e.log(logger, "modifyObjects[update] objid="+updateTask.getObjid());
                }
            }
        }

        // Delete tasks carry only an object reference, with no properties or methods.
        List<ObjectRef> deletedObjs = modifyObjectsRequest.getDeleteObjectTask();
        if (deletedObjs != null)
        {
            for (ObjectRef deletedObj : deletedObjs)
            {
                ObjectReceipt receipt = new ObjectReceipt();
                response.getDeleteObjectReceipt().add(receipt);

                // The objid is set before the call so a failed receipt still names the object.
                receipt.setObjid(deletedObj.getObjid());

                try
                {
                    service.deleteObject(deletedObj.getObjid());
                    receipt.setStatus(TaskStatus.OK);
                }
                catch (ServiceException e)
                {
                    receipt.setStatus(TaskStatus.FAILED);
                    receipt.setErrorCode(Integer.valueOf(e.getErrorCode().replaceAll("\\D", "")));
                    receipt.setMessage(e.getMessage());
                    e.log(logger, "modifyObjects[delete] objid="+deletedObj.getObjid());
                }

            }
        }

        // The response is returned even when every task failed; per-task status is the only
        // failure signal.
        return response;
    }

    /**
     * Forwards one method call on an object to the service and returns an empty response when it
     * succeeds.
     */
    @Override
    @WebResult(name = "InvokeMethodResponse", targetNamespace = "http://skm.vendor.example/om/websvc/types", partName = "InvokeMethodResponse")
    @WebMethod(action = "ObjectManagementService#invokeMethod")
    public InvokeMethodResponse invokeMethod(
            @WebParam(partName = "InvokeMethodRequest", name = "InvokeMethodRequest", targetNamespace = "http://skm.vendor.example/om/websvc/types") InvokeMethodRequest invokeMethodRequest)
    {
        // A missing invocation id is sent to the service as 0.
        int invocationId = (invokeMethodRequest.getInvocationid() == null ? 0 : invokeMethodRequest.getInvocationid()
                .intValue());

        Method method = invokeMethodRequest.getMethod();
        Map<String, String> serviceParameters = null;
        // No parameters, or an empty list, leaves the map null rather than empty; with repeated
        // names the later value replaces the earlier one in the map.
        List<Parameter> params = method.getParameter();
        if ((params != null) && (!params.isEmpty()))
        {
            serviceParameters = new HashMap<String, String>(params.size());
            for (Parameter p : params)
            {
                serviceParameters.put(p.getName(), p.getValue());
            }
        }

        // The web Method is rebuilt as the api Method with the same name and the name-to-value
        // map.
        com.alvotro.skm.om.api.Method serviceMethod = new com.alvotro.skm.om.api.Method(method.getName(),
                serviceParameters);

        try
        {
            OMServiceBean service = new OMServiceBean();
            service.invokeMethod(invokeMethodRequest.getObjid(), serviceMethod, invocationId);
        }
        catch (ServiceException e)
        {
            e.log(logger, "invokeMethod()");
            // Service failures surface as an unchecked exception, so the client sees a fault
            // instead of a response.
            throw new RuntimeException(e); // TODO: handle exception!!!
        }

        // The response holds no result data; a normal return only means the service call did not
        // throw.
        return new InvokeMethodResponse();
    }

    /**
     * Answers every service-management request with a failure, echoing the requested method name
     * in the message.
     */
    @Override
    @WebResult(name = "ServiceManagementResponse", targetNamespace = "http://skm.vendor.example/om/websvc/types", partName = "ServiceManagementResponse")
    @WebMethod(action = "ObjectManagementService#invokeServiceMethod")
    public ServiceManagementResponse invokeServiceMethod(
            @WebParam(partName = "ServiceManagementRequest", name = "ServiceManagementRequest", targetNamespace = "http://skm.vendor.example/om/websvc/types") ServiceManagementRequest serviceManagementRequest)
    {
        logger.debug("invokeServiceMethod()");

        // no service methods are supported
        ServiceManagementResponse response = new ServiceManagementResponse();
        // The method enum's value() string is what appears in the message, e.g. "Unsupported
        // service method 'x'" for value x.
        String method = serviceManagementRequest.getMethod().value();
        response.setIsSuccessful(false);
        response.setMessage("Unsupported service method '" + method + "'");

        return response;
    }

    /**
     * Reports the service status and, unlike getObjects, returns service failures inside the
     * response.
     */
    @Override
    @WebResult(name = "ServiceStatusResponse", targetNamespace = "http://skm.vendor.example/om/websvc/types", partName = "ServiceStatusResponse")
    @WebMethod(action = "ObjectManagementService#getServiceStatus")
    public ServiceStatusResponse getServiceStatus(
            @WebParam(partName = "ServiceStatusRequest", name = "ServiceStatusRequest", targetNamespace = "http://skm.vendor.example/om/websvc/types") ServiceStatusRequest serviceStatusRequest)
    {
        logger.debug("getServiceStatus()");

        ServiceStatusResponse statusResponse = new ServiceStatusResponse();
        // isSuccessful is set only after the status has been stored, so a throwing
        // getServiceStatus leaves no status in the reply.
        try
        {
            OMServiceBean service = new OMServiceBean();
            statusResponse.setServiceStatus(service.getServiceStatus());
            statusResponse.setIsSuccessful(true);
            logger.debug("getServiceStatus() returned " + statusResponse.getServiceStatus());
        }
        catch (ServiceException e)
        {
            e.log(logger, "getServiceStatus()");
            // The exception message is passed to the client while the full detail goes to the log.
            statusResponse.setIsSuccessful(false);
            statusResponse.setMessage(e.getMessage());
        }

        return statusResponse;
    }

    /**
     * Copies each web property's name, value and display name into an api Property; a missing list
     * or property section yields an empty list rather than null.
     */
    private List<Property> convertType(PropertyList propertyList)
    {
        List<Property> sList = new LinkedList<Property>();

        if (propertyList != null)
        {
            List<com.alvotro.skm.om.websvc.types.Property> properties = propertyList.getProperty();
            if (properties != null)
            {
                for (com.alvotro.skm.om.websvc.types.Property property : properties)
                {
                    sList.add(new Property(property.getName(), property.getValue(), property.getDisplayname()));
                }
            }
        }
        return sList;
    }

    /**
     * Rebuilds each web method description as an api MethodDesc with its parameter array,
     * returning an empty list for a missing section.
     */
    private List<MethodDesc> convertType(MethodDescList methodList) throws ServiceException
    {
        List<MethodDesc> sList = new LinkedList<MethodDesc>();

        if (methodList != null)
        {
            List<com.alvotro.skm.om.websvc.types.MethodDesc> methods = methodList.getMethod();
            if (methods != null)
            {
                for (com.alvotro.skm.om.websvc.types.MethodDesc method : methods)
                {
                    // A method with no parameters gets a null array, not an empty one.
                    MethodDesc.ParameterDesc[] sParameters = null;
                    List<ParameterDesc> parameters = method.getParameter();
                    if (parameters != null && (!parameters.isEmpty()))
                    {
                        sParameters = new MethodDesc.ParameterDesc[parameters.size()];
                        int i = 0;
                        for (ParameterDesc parameter : parameters)
                        {
                            // The array index follows list order, so parameter positions match the
                            // request; the fifth constructor argument is always null here.
                            sParameters[i++] = new MethodDesc.ParameterDesc(parameter.getName(), parameter.getType(), parameter.isIsrequired(), parameter.getDesc(), null);
                        }
                    }
                    sList.add(new MethodDesc(method.getName(), method.getDisplayname(), method.getDesc(), sParameters));
                }
            }
        }

        return sList;
    }

    /**
     * Collects the names from a list of NameRef into an array in list order, e.g. refs "a","b"
     * give {"a","b"}.
     */
    private String[] convertType(List<NameRef> nameRefs)
    {
        if (nameRefs == null || nameRefs.isEmpty())
        {
            // Null is returned for both missing and empty lists, so the service cannot tell them
            // apart.
            return null;
        }

        String[] names = new String[nameRefs.size()];

        int i = 0;
        for (NameRef nameRef : nameRefs)
        {
            names[i++] = nameRef.getName();
        }

        return names;
    }

    /**
     * Unwraps a property deletion list; a missing list and an empty one both give null.
     */
    private String[] convertType(DeletePropertyList list)
    {
        // getPropertie is the generated accessor name and is used as it stands.
        return list == null ? null : convertType(list.getPropertie());
    }

    private String[] convertType(DeleteMethodList list)
    {
        return list == null ? null : convertType(list.getMethod());
    }

    /**
     * Maps an api Property back to the web type for responses; name and value are always copied.
     */
    private com.alvotro.skm.om.websvc.types.Property convertType(Property beanProperty)
    {
        com.alvotro.skm.om.websvc.types.Property property = new com.alvotro.skm.om.websvc.types.Property();

        property.setName(beanProperty.getName());
        property.setValue(beanProperty.getValue());

        // The display name is set only when present, so a null leaves the element unset rather
        // than setting it to null.
        String tmpstr = beanProperty.getDisplayName();
        if (tmpstr != null)
        {
            property.setDisplayname(tmpstr);
        }

        return property;
    }

    /**
     * ObjectVisitor that turns each visited bean into one web Object and appends it to the
     * response list given at construction.
     */
    private class ObjectsResponseBuilder implements ObjectVisitor
    {

        private List<com.alvotro.skm.om.websvc.types.Object> objectList;
        private OutputOptions options;
        /**
         * Null when no property names were requested; the visit then falls back to the properties
         * flag.
         */
        private String[] requestedProperties;

        /**
         * Splits the requested property names once here, so every visit reuses the same array.
         */
        public ObjectsResponseBuilder(OutputOptions options, List<com.alvotro.skm.om.websvc.types.Object> objectList)
        {
            this.options = options;
            this.objectList = objectList;

            String propertyNames = options.getPropertylist();
            if (propertyNames != null)
            {
                // Splits on whitespace: "NAME  LAN_IP" gives {"NAME","LAN_IP"}, and a blank string
                // gives no tokens, which leaves requestedProperties null.
                StringTokenizer tokenizer = new StringTokenizer(propertyNames);
                if (tokenizer.countTokens() > 0)
                {
                    requestedProperties = new String[tokenizer.countTokens()];
                    int i = 0;
                    while (tokenizer.hasMoreTokens())
                    {
                        requestedProperties[i] = tokenizer.nextToken();
                        i++;
                    }
                }
            }
        }

        /**
         * Builds the web Object for one bean, choosing properties, host, methods and notification
         * from the options.
         */
        @Override
        public void visit(ObjectBean bean)
        {
            com.alvotro.skm.om.websvc.types.Object object = new com.alvotro.skm.om.websvc.types.Object();
            object.setObjid(bean.getObjid());
            // The object is added before it is filled in, so it appears in the response even when
            // no optional section applies.
            objectList.add(object);

            // An explicit property list takes precedence over the properties flag; only names the
            // bean actually has are copied, in the order requested.
            if (requestedProperties != null)
            {
                PropertyList propertyList = new PropertyList();
                for (String name : requestedProperties)
                {
                    Property beanProperty = bean.getProperty(name);
                    if (beanProperty != null)
                    {
                        propertyList.getProperty().add(ObjectManagementServiceImpl.this.convertType(beanProperty));
                    }
                }
                // If none of the requested names exist on the bean, the properties element is left
                // out instead of sent empty.
                if (!propertyList.getProperty().isEmpty())
                {
                    object.setProperties(propertyList);
                }
            }
            else if (Boolean.TRUE.equals(options.isProperties()))
            {
                // The flag path copies every property the bean has, and still omits the element
                // when there are none.
                Collection<Property> beanProperties = bean.getProperties().values();
                if (beanProperties != null && beanProperties.size() > 0)
                {
                    PropertyList propertyList = new PropertyList();
                    for (Property beanProperty : beanProperties)
                    {
                        propertyList.getProperty().add(ObjectManagementServiceImpl.this.convertType(beanProperty));
                    }
                    object.setProperties(propertyList);
                }
            }

            // Host details are added only when asked for and the bean has a host object; the
            // host's objid is always set.
            if (Boolean.TRUE.equals(options.isHost()))
            {
                ObjectBean hostBean = bean.getHostObject();
                if (hostBean != null)
                {
                    Host host = new Host();
                    host.setObjid(hostBean.getObjid());

                    // Each port is read only when its address is present; a port value that does
                    // not parse as an int is left unset.
                    String tmpstr = hostBean.getPropertyValue("LAN_IP");
                    if (tmpstr != null)
                    {
                        host.setLanaddress(tmpstr);
                        tmpstr = hostBean.getPropertyValue("LAN_RTSP_PORT");
                        if (tmpstr != null)
                        {
                            try
                            {
                                host.setLanmediaport(Integer.parseInt(tmpstr));
                            }
                            catch (NumberFormatException e)
                            {
                            }
                        }
                    }
                    // The WAN pair is handled independently of the LAN pair, so a host may carry
                    // either, both or neither.
                    tmpstr = hostBean.getPropertyValue("WAN_IP");
                    if (tmpstr != null)
                    {
                        host.setWanaddress(tmpstr);
                        tmpstr = hostBean.getPropertyValue("WAN_RTSP_PORT");
                        if (tmpstr != null)
                        {
                            try
                            {
                                host.setWanmediaport(Integer.parseInt(tmpstr));
                            }
                            catch (NumberFormatException e)
                            {
                            }
                        }
                    }

                    object.setHost(host);
                }
            }

            // Methods are copied with their display name, description and parameters; a bean with
            // no methods gets no methods element.
            if (Boolean.TRUE.equals(options.isMethods()))
            {
                Collection<MethodDesc> beanMethods = bean.getMethods();
                if (beanMethods != null && beanMethods.size() > 0)
                {
                    MethodDescList methodList = new MethodDescList();
                    for (MethodDesc beanMethod : beanMethods)
                    {
                        com.alvotro.skm.om.websvc.types.MethodDesc method = new com.alvotro.skm.om.websvc.types.MethodDesc();

                        method.setName(beanMethod.getName());

                        String tmpstr = beanMethod.getDisplayName();
                        if (tmpstr != null)
                        {
                            method.setDisplayname(tmpstr);
                        }

                        tmpstr = beanMethod.getDescription();
                        if (tmpstr != null)
                        {
                            method.setDesc(tmpstr);
                        }

                        // Each parameter carries name, type, required flag and description; a null
                        // or empty array adds no parameters.
                        MethodDesc.ParameterDesc[] beanParameters = beanMethod.getParameters();
                        if (beanParameters != null && beanParameters.length > 0)
                        {
                            for (int j = 0; j < beanParameters.length; j++)
                            {
                                ParameterDesc parameter = new ParameterDesc();
                                parameter.setName(beanParameters[j].getName());
                                parameter.setType(beanParameters[j].getType());
                                parameter.setIsrequired(beanParameters[j].isRequired());
                                parameter.setDesc(beanParameters[j].getDescription());
                                method.getParameter().add(parameter);
                            }
                        }

                        methodList.getMethod().add(method);
                    }
                    object.setMethods(methodList);
                }
            }

            if (Boolean.TRUE.equals(options.isNotification()))
            {
                bean.getNotificationTopicId();
                // TODO: finish logic!!!
            }
        }
    }

}
