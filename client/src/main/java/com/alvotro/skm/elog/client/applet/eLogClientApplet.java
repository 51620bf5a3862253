/*
 * Connects JavaScript in a browser page to the event-log and object-monitoring services, and
 * returns every answer as a JSON string. init opens two Client connections: one carries the
 * "skm.eventlog" protocol used for actions, and the other feeds an ObjectReceiver that caches
 * monitored objects. It also starts an EventCacheManager that fills the shared EventCache, and a
 * thread that delivers JavaScript callbacks queued through eLogAppletContext.invokeCallback. The
 * public methods above the "end of applet JS interface" marker are meant to be called from page
 * script. Each one catches its own errors and turns them into a status JSON. destroy stops the
 * workers and connections that init started.
 */
package com.alvotro.skm.elog.client.applet;

import com.alvotro.skm.elog.client.EventCache;
import com.alvotro.skm.elog.client.EventCacheManager;
import com.alvotro.skm.elog.client.EventFilter;
import com.alvotro.skm.elog.iface.ELog;
import com.alvotro.skm.elog.iface.Event;
import com.alvotro.skm.fw.iface.Action;
import com.alvotro.skm.fw.iface.ActionDesc;
import com.alvotro.skm.fw.iface.ActionResponse;
import com.alvotro.skm.fw.iface.FwException;
import com.alvotro.skm.fw.iface.NestedAction;
import com.alvotro.skm.fw.iface.ObjectInfo;
import com.alvotro.skm.fw.iface.ParameterDesc;
import com.alvotro.skm.fw.servicing.Client;
import com.alvotro.skm.om.iface.Filter;
import com.alvotro.skm.om.iface.MethodInfo;
import com.alvotro.skm.om.iface.ObjectRef;
import com.alvotro.skm.om.iface.OutputOptions;
import com.alvotro.skm.om.iface.ParameterInfo;
import com.alvotro.skm.om.iface.SKMObject;

import java.applet.Applet;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class eLogClientApplet extends Applet implements eLogAppletContext {
	private static final long serialVersionUID = 1L;
	/**
	 * A single named logger shared by all instances. The static block gives it its own console
	 * handler, and init sets its level.
	 */
	private static final Logger log = Logger.getLogger("com.alvotro.skm.elog.client");
	/**
	 * Carries event-log actions through elogClient. objectClient is a separate connection used
	 * only by the ObjectReceiver.
	 */
	private Client client;
	private Client objectClient;
	/**
	 * Stays null if opening client fails in init, so later submitAction and invokeObjectMethod
	 * calls raise inside their try blocks and return error JSON.
	 */
	private ELog.Client elogClient;

	private EventCache eventCache;
	private EventCacheManager eventCacheManager;
	/**
	 * Reused for every getEvents call. Its events array is rebuilt at the start of each call.
	 */
	private EventCacheJSONVisitor eventCacheVisitor = new EventCacheJSONVisitor();

	private ObjectReceiver objectReceiver;
	/**
	 * Shared by all getChanges calls and emptied at the start of each one, so a result holds only
	 * the changes scraped during that call.
	 */
	private DiffCollector diffCollector = new DiffCollector();
	private CallbackInvocationThread callbackThread = new CallbackInvocationThread();

	/**
	 * Set only when the browser window can be obtained. While it is null, every JavaScript
	 * callback is skipped silently.
	 */
	private JSObject jsObject = null;

	private boolean isDevEnvironment = false;

	static {
		// Formats records as time, level, short class name, method and message, for example
		// "14:03:07.125 INFO [eLogClientApplet:init] Initialized.". Thrown exceptions add their
		// message and stack trace.
		Handler handler = new StreamHandler(System.out, new Formatter() {
			@Override
			public String format(LogRecord record) {
				String className = record.getSourceClassName();
				// Keeps only the simple class name, so "com.alvotro.skm.elog.client.EventCache" is
				// printed as "EventCache".
				int pos = record.getSourceClassName().lastIndexOf('.');
				if (pos != -1) {
					className = className.substring(pos + 1);
				}

				Throwable t = record.getThrown();
				if (t == null) {
					return String.format("%1$tH:%1$tM:%1$tS.%1$tL %2$s [%3$s:%4$s] %5$s\n", record.getMillis(), record.getLevel(), className,
							record.getSourceMethodName(), record.getMessage());
				}

				String thrownMsg = t.getMessage();
				if (thrownMsg == null) {
					// Some exceptions have no message, so the class name is shown in its place.
					thrownMsg = t.getClass().getName();
				}

				StringBuilder thrownDetails = new StringBuilder();
				// Socket exceptions print only their message, which keeps repeated connection
				// failures to one line each.
				boolean skipStackTrace = (t instanceof SocketException);

				if (!skipStackTrace) {
					StackTraceElement[] elements = t.getStackTrace();
					if (elements != null && elements.length > 0) {
						thrownDetails.append("\n");
						for (int i = 0; i < elements.length; ++i) {
							thrownDetails.append(elements[i].toString()).append("\n");
						}
					}
				}

				Throwable cause = t.getCause();
				// Only the immediate cause is reported, as its class and message. Deeper causes
				// are not walked.
				if (cause != null) {
					thrownDetails.append(" Caused by ").append(cause.getClass().getName()).append(" - ").append(cause.getMessage());
				}

				return String.format("%1$tH:%1$tM:%1$tS.%1$tL %2$s [%3$s:%4$s] %5$s/%6$s%7$s\n", record.getMillis(), record.getLevel(), className,
						record.getSourceMethodName(), record.getMessage(), thrownMsg, thrownDetails.toString());
			}
		}) {
			@Override
			public void publish(LogRecord record) {
				// Flushes after every record, so output reaches System.out right away instead of
				// waiting in the stream buffer.
				super.publish(record);
				super.flush();
			}
		};
		handler.setLevel(Level.ALL);
		log.addHandler(handler);
		// Turning off parent handlers stops each record from also being printed by the root
		// console handler.
		log.setUseParentHandlers(false);

	}

	public void init() {
		super.init();

		try {
			// Level.parse fails on a missing or unknown LOGLEVEL parameter. The catch then falls
			// back to FINE in the dev environment and INFO otherwise.
			log.setLevel(Level.parse(getParameter("LOGLEVEL")));
		} catch (Exception e) {
			log.setLevel((isDevEnvironment) ? Level.FINE : Level.INFO);
		}

		log.info("Initilizing. LogLevel=" + log.getLevel()+" [HashCode="+this.hashCode()+"]");

		if (!isDevEnvironment) {
			try {
				jsObject = JSObject.getWindow(this);
			} catch (JSException e) {
				log.severe("Failed to obtain JSObject. Javascript callbacks disabled");
			}
		}

		// Started before any connection is opened, so callbacks can be queued from the moment the
		// workers begin running.
		callbackThread.start();
		
		client = new Client(getServerURL().getHost());
		try {
			client.open(getSession());
			// Created only after open succeeds. When the broker is unreachable the failure is
			// logged and startup continues without an event-log client.
			elogClient = new ELog.Client(client.getProtocol("skm.eventlog"));
		} catch (Exception e) {
			log.severe("Error connecting to MBus broker: " + e.getMessage());
		}

		// Opens a second connection to the same host and session, dedicated to the ObjectReceiver.
		objectClient = new Client(getServerURL().getHost());
		objectReceiver = new ObjectReceiver(this, objectClient);
		try {
			objectClient.open(getSession());
		} catch (Exception e) {
			log.severe("Error connecting to MBus broker: " + e.getMessage());
		}
		
		objectReceiver.start();

		eventCache = new EventCache();
		// The manager receives the code-base URL and the session, and it fills eventCache, which
		// getEvents reads through the visitor.
		eventCacheManager = new EventCacheManager(eventCache, getServerURL(), getSession());
		eventCacheManager.start();
		
		// The ready callback runs directly on this thread, not through callbackThread. Its
		// arguments are 0 and the receiver status, so a parameter value "ready" with status 2
		// produces "ready(0,2)".
		String onAppletReadyCallback = getParameter("OnAppletReady");
		if(onAppletReadyCallback!=null) {
			invokeCallbackImpl(onAppletReadyCallback + "(0,"+objectReceiver.getStatus()+")", "OnAppletReady");
		}
		
		log.info("Initialized. [HashCode="+this.hashCode()+"]");
		
		if(isDevEnvironment) {
			dev_SelfTest();
		}
	}

	public void destroy() {
		// Stops the callback thread first, so no JavaScript is evaluated while the connections
		// below are closing.
		callbackThread.done();
		objectReceiver.close();
		eventCacheManager.stop();
		objectClient.close();
		client.close();
		log.info("Destroyed. [HashCode="+this.hashCode()+"]");
		super.destroy();
	}

	/** Return Server URL for HTTP connection */
	@Override
	public URL getServerURL() throws Error {
		// The server is the host the applet code was loaded from. init uses its host name for both
		// Client connections.
		return getCodeBase();
	}

	@Override
	public void invokeCallback(int callbackId, String callbackJS) {
		// Only queues the script. The callback thread evaluates it later on its own thread.
		callbackThread.invoke(callbackId, callbackJS);
	}

	/** Return User Session ID */
	@Override
	public String getSession() {
		// The session id comes from the SESSION applet parameter and is passed to both connections
		// and to the cache manager.
		return getParameter("SESSION");
	}

	/** Return events in EventCache as JSON string */
	public String getEvents(boolean oneTimeCall) {
		return eventCacheVisitor.getEvents(oneTimeCall);
	}

	/**
	 * Set event filter
	 * @return true if the filter was accepted, false if its parameters are invalid
	 */
	public boolean setEventFilter(int tag, boolean tagOnFlag, int eventType, int priority, String objIds, String messageText, int startTs, int endTs, int pageNum, int pageSize) {
		try {
			// Invalid arguments make createEventFilter throw. The catch turns that into a false
			// return, and the current filter stays as it was.
			EventFilter filter = EventFilter.createEventFilter(tag, tagOnFlag, eventType, priority, objIds, messageText, startTs, endTs, pageNum, pageSize);
			eventCacheManager.setEventFilter(filter);
			return true;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Invalid EventFilter parameter", e);
			return false;
		}
	}

	/** Reload event cache data */
	public void reload() {
		eventCacheManager.reload();
	}

	/** get sync status */
	public int getStatus() {
		return eventCacheManager.getState();
	}

	/**
	 * Sumbit given action to serverand return serialized results back to JS as string
	 * @param in - JSON-serialized com.alvotro.skm.fw.iface.Action
	 * @return - JSON-serialized com.alvotro.skm.fw.iface.ActionResponse
	 */
	public String submitAction(String in) {
		if(log.isLoggable(Level.FINE)) {
			log.fine("submitAction(): in=" + in);
		}

		try {
			Action action = JSON2Action(in);
			ActionResponse resp = elogClient.submitAction(action);
			JSONObject ret = new JSONObject();
			
			// Each response parameter becomes a {"name","value"} object. JSONObject.append creates
			// the "response" array on its first call and adds to it afterwards.
			if ((resp.__isset.parameters) && (resp.parameters != null) && (!resp.parameters.isEmpty())) {
				//build response value
				JSONObject param = null;

				for (Map.Entry<String, String> entry : resp.parameters.entrySet()) {
					param = new JSONObject();
					param.put("name", entry.getKey());
					param.put("value", entry.getValue());
					ret.append("response", param);
				}
			} else {
				//no response parameters
				JSONArray arr = new JSONArray();
				// An empty array is written here so callers always find "response" as an array,
				// even when there are no parameters.
				ret.put("response", arr);
			}
			
			if(log.isLoggable(Level.FINE)) {
				log.fine("submitAction(): out=" + ret.toString());
			}
			return ret.toString();

		} catch (Exception e) {
			log.log(Level.SEVERE, "submitAction() erorr: " + e.getMessage() + "  Input JSON=" + in, e);
			// Errors keep the same "response" shape, with STATUS set to ERROR and the message
			// under MSG.
			return exception2ResponseJSONString(e);
		}
	}


	/**
	 * Obtain remote objects from ObjectReceiver cache
	 * @param requestedProperties - JSON object + JSONarray containing objid property and JSONarray of objids 
	 *        	{"objids":[1000,999], "methods":true, "properties":["name","joystick"]}
	 * @return - JSON object with objects and Status
	 *        {"objects":[{obj1},{obj2},{obj3}], status:"OK|ERROR", message:"" }
	 */
	public String getObjects(String requestedPropertiesJSON) {
		if(log.isLoggable(Level.FINE)) {
			log.fine("getObjects(): in=" + requestedPropertiesJSON);
		}
		
		try {
			JSONObject in = new JSONObject(requestedPropertiesJSON);
			Filter requestFilter = new Filter();
			
			// getJSONArray throws when "objids" is missing, and an empty list is rejected
			// explicitly. Both cases end in an ERROR response.
			JSONArray objidList = in.getJSONArray("objids");
			if(objidList.length()<=0) {
				throw new Exception("getObjects(): no objid is provided");
			}
			for(int i=0; i<objidList.length(); i++) {
				requestFilter.addToObjectListFilter(new ObjectRef(objidList.getInt(i)));
			}

			OutputOptions requestOptions = new OutputOptions();
			
			boolean methods = in.optBoolean("methods",false);
			requestOptions.setIncludeMethods(methods);
			
			// An array of names selects those properties. A non-array value makes getJSONArray
			// throw, and the value is then read as a boolean flag. An empty array changes nothing,
			// so OutputOptions keeps its own default.
			if (in.has("properties")) {
				try {
					JSONArray plist = in.getJSONArray("properties");
					if(plist.length()>0) {
						for(int i=0; i<plist.length(); i++) {
							requestOptions.addToProperties(plist.getString(i));
						}
						requestOptions.setIncludeProperties(true);
					}
				} catch (Exception e) {
					//"properties" value should be an array - add fail-safe processing in case of error
					boolean props = in.optBoolean("properties",false);
					requestOptions.setIncludeProperties(props);
				}
			} else {
				requestOptions.setIncludeProperties(false);
			}
			
			JSONArray result = new JSONArray();
			// A null result from the receiver gives an empty "objects" array with status OK.
			List<SKMObject> objlist = objectReceiver.getObjects(requestFilter, requestOptions);
			if(objlist!=null) {
				for(SKMObject obj : objlist) {
					JSONObject r = skmObject2JSON(obj);
					result.put(r);
				}
			}
			
			JSONObject ret = new JSONObject();
			ret.put("objects",result);
			ret.put("status", "OK");
			if(log.isLoggable(Level.FINE)) {
				log.fine("getObjects(): return=" + ret.toString());
			}
			return ret.toString();

		} catch (Exception e) {
			log.severe("getObjects() erorr: " + e.getMessage() + "  Input JSON=" + requestedPropertiesJSON);
			return exception2JSONString(e);
		}
	}
	
	/**
	 * Add object to client monitor and return remote objects from ObjectReceiver cache
	 * @param objid - object ID of object to add to monitoring
	 * @return {"object":{obj}, status:"OK|ERROR", message:"" }
	 */
	public String addMonitoredObject(int objid) {
		log.fine("addMonitoredObject(): " + objid); 
		
		try {
			// Failures raised by the receiver, such as an unknown id, come back as an ERROR status
			// JSON.
			SKMObject object = objectReceiver.addMonitoredObject(objid);
			
			JSONObject ret = new JSONObject();
			ret.put("object",skmObject2JSON(object));
			ret.put("status", "OK");
			if(log.isLoggable(Level.FINE)) {
				log.fine("addMonitoredObject(): " + ret.toString());
			}
			return ret.toString();
		} catch (Exception e) {
			log.severe("addMonitoredObject() erorr: " + e.getMessage());
			return exception2JSONString(e);
		}		
	}

	/**
	 * Remove monitored object based on object id parameter.
	 */
	public void removeMonitoredObject(int objid) {
		log.fine("removeMonitoredObject(): " + objid); 
		
		objectReceiver.removeMonitoredObject(objid);
	}

	/**
	 * Remove all monitored objects.
	 */
	public void removeAllMonitoredObjects() {
		log.fine("removeAllMonitoredObjects()"); 
		
		objectReceiver.removeAllMonitoredObjects();
	}
	
	/**
	 * Return changed objects collected from ObjectReceiver.
	 * @return {"changes":[{obj1},{obj2}], status:"OK|ERROR", message:"" }
	 */
	public String getChanges() {
		log.fine("getChanges()");
		
		// The collector's array is replaced first. scrapeChanges then calls handle once for each
		// changed object, which fills the new array.
		diffCollector.clear();
		
		try {
			objectReceiver.scrapeChanges(diffCollector);

			JSONObject ret = new JSONObject();
			ret.put("changes",diffCollector.getDiffArray());
			ret.put("status", "OK");
			if(log.isLoggable(Level.FINE)) {
				log.fine("getChanges() - returns=" + ret.toString());
			}
			
			return ret.toString();
		} catch (Exception e) {
			log.severe("getChanges() erorr: " + e.getMessage());
			return exception2JSONString(e);
		}
	}
	
	/**
	 * Return ObjectReceiver status
	 */
	public int getObjectReceiverStatus() {
		log.fine("ObjectReceiverStatus="+objectReceiver.getStatus());
		
		return objectReceiver.getStatus();
	}
	
	/**
	 * Invoke defined method on remote object
	 */
	public String invokeObjectMethod(int objid, String method,int userid, String username) {
		log.fine("objid="+objid+ " method="+method);
		
		try {
			// The target object id goes into the action's OBJID parameter, and the action name is
			// the method name.
			Action action = new Action();
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("OBJID",Integer.toString(objid));
			action.parameters = params;
			action.__isset.parameters = true;
			action.name=method;
			action.__isset.name = true;
			
			// If the invocation fails, the method returns an error right away and no event is
			// logged.
			objectReceiver.invokeMethod(action);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Failed to invoke method "+method, e);
			return exception2JSONString(e);
		}

		// After a successful invocation an informational event is created through the event-log
		// client. For method "reset", user "op" and id 7, the message is "Method 'reset' invoked
		// by op[7]".
		try {
			log.fine("create informational event on "+method+" invocation");

			Action action = new Action();
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("objid", Integer.toString(objid));
			params.put("eventtype", Integer.toString(0));
			params.put("source", Integer.toString(4));
			params.put("property.USERID", Integer.toString(userid));
			params.put("msg","Method '"+method+"' invoked by "+username+"["+userid+"]");
			action.parameters = params;
			action.__isset.parameters = true;
			action.name = "create";
			action.__isset.name = true;
			
			elogClient.submitAction(action);		
		} catch (Exception e) {
			// A failure to create the event is only logged. The caller still receives OK, because
			// the method itself already ran.
			log.log(Level.SEVERE, "Failed to create informational event when method '"+method+"' invoked", e);
		}
		
		return "{\"status\":\"OK\"}";
	}
	
	//----------------------------------- end of applet JS interface ------------------------------------

	/**
	 * Invoke JS callback function
	 * @param script
	 *        Valid JavaScript code to be executed
	 * @param type
	 */
	private void invokeCallbackImpl(String script, String type) {
		log.fine("JS.invocation: "+type);

		// Errors raised by the script are logged and swallowed, so a faulty page function cannot
		// stop the calling thread.
		if(jsObject!=null) {
			try {
				jsObject.eval(script);
			} catch (Exception e) {
				log.log(Level.SEVERE, "Filed to invoke JS function ", e);
			}
		}
	}
	
	
	/**
	 * Translate Java object report payload to object described as JSON object  
	 * @param obj
	 * 		 {"objid":2,
	 *       "properties":[{"name":"name","value":"cust1"},{"name":"watchdog","value":"true"} ],
	 *       "methods":[{
	 *       				"displayname":"name",
	 *       				"name":"method1",
	 *       				"parameters":[{"desc":"dfd","isRequired":true,"name":"param1","type":"type1"}]
	 *       			} ]
	 *       }
	 */
	private JSONObject skmObject2JSON(SKMObject obj) throws JSONException {
		JSONObject res = new JSONObject();
		
		//properties
		Map<String,String> props = obj.getProperties();
		// Both "properties" and "methods" are always written as arrays, empty when the object has
		// none, so page code can iterate them without checks.
		if((props!=null) && (!props.isEmpty())) {
			//build response
			for (Map.Entry<String, String> entry : props.entrySet()) {
				JSONObject prop = new JSONObject();
				prop.put("name", entry.getKey());
				prop.put("value", entry.getValue());
				
				res.append("properties", prop);
			}

		} else {
			//no properties
			JSONArray arr = new JSONArray();
			res.put("properties", arr);
		}

		//methods + parameters
		List<MethodInfo> methods = obj.getMethods();
		if((methods!=null) && (!methods.isEmpty())) {
			//build response
			for (MethodInfo methodInfo : methods) {
				JSONObject method = new JSONObject();
				method.put("name", methodInfo.getName());
				method.put("displayname", methodInfo.getDisplayname());
				method.put("desc", methodInfo.getDesc());
				
				//response parameters
				List<ParameterInfo> params = methodInfo.getParameters();
				if((params!=null) && (!params.isEmpty())) {
					for (ParameterInfo paramInfo : params) {
						JSONObject param = new JSONObject();
						param.put("name", paramInfo.getName());
						param.put("isRequired", paramInfo.isIsrequired());
						param.put("type", paramInfo.getType());
						param.put("desc", paramInfo.getDesc());
						method.append("parameters", param);
					}

				} else {
					//no response parameters
					JSONArray arr = new JSONArray();
					method.put("parameters", arr);
				}
				
				res.append("methods", method);
			}

		} else {
			//no methods
			JSONArray arr = new JSONArray();
			res.put("methods", arr);
		}
		
		// The object id is always added last, after properties and methods.
		res.put("objid", obj.getObjId());
		
		return res;
	}
	
	/** 
	 * Parse JSON-serialized com.alvotro.skm.fw.iface.Action in JSON string and create java Action object 
	 * 
	 * @param json
	 * 		 {"name":"create", 
	 *        "actions":[
	 *               {"domain":"om", "name":"create", "parameters":{"name":"new obj","type":"Monitor","objid":3},"transition":1},
	 *               {"domain":"om", "name":"edit"}],
	 *        "parameters":{"hostname":"host2"},
	 *        "properties":{"propert1":"value1", "property2":"value2"}
	 *       } 
	 */
	private Action JSON2Action(String jsonString) throws JSONException {
		JSONObject json = new JSONObject(jsonString);
		
		Action action = new Action();
				
		// getString throws when "name" is missing, so a request without an action name is rejected
		// before anything is sent.
		action.name = json.getString("name");
		action.__isset.name = true;

		//process action parameters
		Map<String,String> params = null; 
		if(json.has("parameters")) {
			JSONObject jsonParams = json.getJSONObject("parameters");
			params = new HashMap<String,String>();
			for (Iterator<String> iter = jsonParams.keys(); iter.hasNext();) {
			    String key = iter.next();
			    params.put(key, jsonParams.getString(key));
			}
		}
		
		//add action properties to the parameters with "property." prefix
		if(json.has("properties")) {
			// Each entry of "properties" is stored as a parameter with a "property." prefix, so
			// {"color":"red"} becomes "property.color"="red". These are written after the plain
			// parameters and replace any plain key with the same prefixed name.
			JSONObject jsonProps = json.getJSONObject("properties");
			if(params==null) {
				params = new HashMap<String, String>();
			}
			for (Iterator<String> iter = jsonProps.keys(); iter.hasNext();) {
			    String key = iter.next();
			    params.put("property."+key, jsonProps.getString(key));
			}
		}
		
		//set action parameters
		if((params!=null) && (!params.isEmpty())) {
			action.parameters = params;
			action.__isset.parameters = true;
		}

		//process nested actions
		if(json.has("actions")) {
			JSONArray nestedActions = json.getJSONArray("actions");
			// Every nested action must have "name" and "domain", since getString throws on a
			// missing key. Its parameter map is always created, even when it stays empty.
			List<NestedAction> nestedList = new ArrayList<NestedAction>(nestedActions.length());
		
			for(int i=0; i<nestedActions.length(); i++) {
				JSONObject nestedObj = nestedActions.getJSONObject(i);
				NestedAction nestedAction = new NestedAction();
				
				nestedAction.name = nestedObj.getString("name");
				nestedAction.domain = nestedObj.getString("domain");
				nestedAction.parameters = new HashMap<String, String>();
				
				//process parameters of nested action
				if(nestedObj.has("parameters")) {
					JSONObject jsonParams = nestedObj.getJSONObject("parameters");
					for (Iterator<String> iter = jsonParams.keys(); iter.hasNext();) {
					    String key = iter.next();
					    nestedAction.parameters.put(key, jsonParams.getString(key));
					}
				}
				
				//add to the nested action list
				nestedList.add(nestedAction);
			}

			//set nested action
			action.actions = nestedList;
			action.__isset.actions = true;
		}
		
		return action;
	}

	/**
	 * Return exception as JSON string in format {"status":"ERROR","message":"text"}
	 * @param e - exception to process
	 * @return - JSON string
	 */
	private String exception2JSONString(Exception e) {
		String txt = null;
		// For FwException the text comes from its "what" field, and for other exceptions from
		// getMessage. A null text becomes an empty string.
		if(e instanceof FwException){
			FwException fwe = (FwException)e;
			txt = (fwe.what==null) ? "" : fwe.what;
		} else {
			txt = (e.getMessage()==null) ? "" : e.getMessage();
		}
		// JSONObject.quote escapes the text, so quotes or newlines in a message cannot break the
		// JSON.
		return "{\"status\":\"ERROR\",\"message\":"+JSONObject.quote(txt)+"}";
	}
	
	/**
	 * Return exception as JSON string in format
	 * {"response":[{"name":"STATUS", "value":"ERROR"},{"name":"MSG", "value":"text"}]}
	 * @param e - exception to process
	 * @return - JSON string
	 */
	private String exception2ResponseJSONString(Exception e) {
		String txt = null;
		if(e instanceof FwException){
			FwException fwe = (FwException)e;
			txt = (fwe.what==null) ? "" : fwe.what;
		} else {
			txt = (e.getMessage()==null) ? "" : e.getMessage();
		}
		// Builds the same error text as exception2JSONString, but in the "response" parameter list
		// shape that submitAction callers expect.
		return "{\"response\":[{\"name\":\"STATUS\", \"value\":\"ERROR\"},{\"name\":\"MSG\", \"value\":"+JSONObject.quote(txt)+"}]}";
	}
	
	private class DiffCollector implements ObjectReceiver.CacheItemHandler {
		/**
		 * Holds the changes collected since the last clear, one JSON object per changed object id.
		 */
		private JSONArray diffArray;
		
		public DiffCollector() {
			diffArray = new JSONArray();
		}

		public void clear() {
			diffArray = new JSONArray();
		}
		
		public JSONArray getDiffArray() throws JSONException {
			return diffArray;
		}

		/**
		 * Writes the object id, its changed properties and its methods without their parameters.
		 * An unset displayname or desc falls back to the method name.
		 */
		@Override
		public void handle(int objid, ObjectReceiver.CacheItem item) throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("objid",objid);
			
			JSONArray propArray = new JSONArray();
			if(item.properties.size() > 0) {
				for(Map.Entry<String, String> entry: item.properties.entrySet()) {
					JSONObject prop = new JSONObject();
					prop.put("name", entry.getKey());
					prop.put("value", entry.getValue());
					propArray.put(prop);
				}
			}
			obj.put("properties",propArray);
			
			JSONArray methodArray = new JSONArray();
			if(item.methods.size() > 0) {
				for(MethodInfo mi: item.methods) {
					JSONObject method = new JSONObject();
					method.put("name",mi.getName());
					method.put("displayname", mi.__isset.displayname ? mi.getDisplayname() : mi.getName());
					method.put("desc", mi.__isset.desc ? mi.getDesc() : mi.getName());
					
					methodArray.put(method);
				}
			}
			obj.put("methods", methodArray);
			
			
			diffArray.put(obj);
		}
	}
	
	/**
	 * Thread for JS callback invocation
	 */
	private class CallbackInvocationThread extends Thread {
		/**
		 * Cleared by done. The run loop checks it after every wake-up, and volatile makes the
		 * change visible to that thread.
		 */
		private volatile boolean isWorking = false;
		private Object syncObject = new Object();

		/**
		 * Two pending slots, one for each callback id. A newer script for the same id replaces an
		 * older one that has not run yet, so bursts collapse into one call.
		 */
		private String callback1;
		private String callback2;

		public CallbackInvocationThread() {
			super("JS callback Thread");
		}
		
		/**
		 * Signal for callback invocation 
		 * @param callbackJS
		 *        Valid JavaScript code to be executed
		 * @param callbackId
		 */
		public void invoke(int callbackId, String callbackJS) {
			// Ids other than 1 and 2 are ignored. notify wakes the single worker waiting on
			// syncObject.
			if((callbackId==1) || (callbackId==2)) {
				synchronized(syncObject) {
					if(callbackId==1) {
						this.callback1 = callbackJS;
					} else {
						this.callback2 = callbackJS;
					}
					
					syncObject.notify();
				}
			}
		}

		public void start() {
			// The guard lets start run only once. Calling Thread.start twice would throw
			// IllegalThreadStateException.
			if(!isWorking) {
				isWorking=true;
				super.start();
			}
		}
		
		public void done() {
			if(isWorking) {
				isWorking=false;
				// interrupt breaks the worker out of wait, so it sees isWorking as false and
				// leaves the loop.
				interrupt();
			}
		}
		
		public void run() {
			String callback = null;
			
			while(isWorking) {
				try {
					synchronized(syncObject) {
						// Loops on the condition so that a wake-up with both slots still empty
						// goes back to waiting.
						while((callback1==null) && (callback2==null)) {							
							syncObject.wait();
						}
						
						// Slot 1 is taken first. When both are pending, callback 2 waits for the
						// next pass.
						if(callback1!=null) {
							callback = callback1;
							callback1 = null;
						} else if(callback2!=null) {
							callback = callback2;
							callback2 = null;
						} 
					}
					
					if(callback!=null) {
						// The script runs outside the lock, so invoke can queue new callbacks
						// while JavaScript is executing. The script text is also used as the log
						// type.
						invokeCallbackImpl(callback, callback);
					}
					
				} catch (InterruptedException e) {
					// Sets the interrupt flag again after wait clears it. The loop ends once done
					// has cleared isWorking.
					interrupt();
				}
			}
		}
	}

	private class EventCacheJSONVisitor implements EventCache.Visitor {
		
		/**
		 * Filled by visit during one eventCache.getEvents call and replaced at the start of the
		 * next call.
		 */
		JSONArray events;

		public String getEvents(boolean oneTimeCall) {
			long s = System.currentTimeMillis();

			try {
				events = new JSONArray();
				
				// The cache calls visit once for each event it hands out. The boolean result is
				// reported as CompleteSet.
				boolean isComplete = eventCache.getEvents(oneTimeCall, EventCacheJSONVisitor.this);

				int status = eLogClientApplet.this.getStatus();
				
				JSONObject res = new JSONObject();
				res.put("Status", status);
				res.put("CompleteSet", isComplete);
				res.put("Events", events);
				
				String jsonString = res.toString();

				if(log.isLoggable(Level.FINE)) {
					log.fine(String.format("Returned %d events, status=%d allset=%b {%d msec}",
							events.length(), status, isComplete,(System.currentTimeMillis()-s)));
				}
				
				if(log.isLoggable(Level.FINEST)) {
					log.finest(jsonString);
				}
				
				return jsonString;				
			} catch (Exception e) {
				log.log(Level.SEVERE, "Failed to convert event", e);
				// If conversion fails, a fixed empty result is returned instead of a partial list.
				return "{\"Status\":\"3\",\"CompleteSet\":\"false\",\"Events\":[]}";
			}			
		}
		
		@Override
		public void visit(Event event, char cacheState) throws Exception {
			events.put(eventToJSON(event, cacheState) );
		}
		
		private JSONObject eventToJSON(Event event, char cacheState) throws JSONException {
			JSONObject jevent = new JSONObject();
			jevent.put("id", event.id);
			jevent.put("objId", event.objId);
			jevent.put("sourceId", event.sourceId);
			
			jevent.put("eventtype", event.eventtype);
			jevent.put("priority", event.priority);
			jevent.put("lifespan", event.lifespan);
			
			jevent.put("msg", event.msg);
			jevent.put("state", event.state);
			
			// Note and tags are written only when they are set and non-null, so their keys can be
			// absent from an event.
			if (event.__isset.note) {
				if (event.note != null) {
					jevent.put("note", event.note);
				}
			}
			
			if (event.__isset.tags) {
				if (event.tags != null) {
					jevent.put("tags", event.tags);
				}
			}
			
			jevent.put("obj", objectInfoToJSON(event.obj));

			JSONObject utc = new JSONObject();
			utc.put("when",  event.utc.when);
			utc.put("from",  event.utc.from);
			utc.put("to",  event.utc.to);
			jevent.put("utc", utc);
			
			// The event's own object is skipped, so the array lists only other witnesses and stays
			// empty when the object is its only witness.
			if ((event.witnesses!=null) && (!event.witnesses.isEmpty())) {
				jevent.put("witnesses", new JSONArray()); // stays empty when the object is its only witness
				for(ObjectInfo witness : event.witnesses) {
					if (witness.objid!=event.objId) {
						jevent.append("witnesses", objectInfoToJSON(witness));
					}
				}
			} else {
				jevent.put("witnesses", new JSONArray());
			}

			if((event.properties != null) && (!event.properties.isEmpty())) {
				for(Map.Entry<String, String> entry : event.properties.entrySet()) {
					JSONObject par = new JSONObject();
					par.put("name", entry.getKey());
					par.put("value", entry.getValue());
					jevent.append("properties", par);
				}
			} else {
				jevent.put("properties", new JSONArray());//empty properties array
			}		

			if((event.actions != null) && (!event.actions.isEmpty())) {
				for (ActionDesc actionDesc : event.actions) {
					JSONObject action = new JSONObject();
					action.put("name",actionDesc.name);
					action.put("displayname", actionDesc.displayname);
					
					if ((actionDesc.parameters!=null) && (!actionDesc.parameters.isEmpty())) {
						for(ParameterDesc paramDesc : actionDesc.parameters) {
							//set elements for one action param
							JSONObject param = new JSONObject();
							param.put("name", paramDesc.name);
							param.put("isRequired", paramDesc.isRequired);
							param.put("type", paramDesc.type);
							// A null lookup table is sent as an empty string, so the key is always
							// present.
							param.put("lookupTable", (paramDesc.lookupTable==null) ? "" : paramDesc.lookupTable);
							
							action.append("parameters", param);
						}
					} else {
						action.put("parameters", new JSONArray());
					}
					jevent.append("actions", action);
				}
			} else{
				jevent.put("actions", new JSONArray());
			}

			// Appending "" turns the cache-state char into a one-character JSON string instead of
			// a number.
			jevent.put("cachestate", cacheState+"");
			
			return jevent;
		}
		
		private JSONObject objectInfoToJSON(ObjectInfo objinfo) throws JSONException {
			JSONObject jobj = new JSONObject();
			jobj.put("objid", objinfo.objid);
			jobj.put("name", objinfo.name);
			jobj.put("type", objinfo.type);
			jobj.put("subtype", objinfo.subtype);
			jobj.put("TimeDST", objinfo.TimeDST);
			jobj.put("TimeZone", objinfo.TimeZone);
			return jobj;
		}
	}
	
	private void dev_SelfTest() {
		log.info("start selftesting");
		try {
			// Installs a first filter with page number 0 and page size 20, in the same way
			// setEventFilter does for page script.
			eventCacheManager.setEventFilter(EventFilter.createEventFilter(0, true, -1, 0, null, null, 0,0,0,20));
		} catch (Exception e) {
			log.log(Level.SEVERE, "Invalid EventFilter parameter", e);
		}		
	}
}
