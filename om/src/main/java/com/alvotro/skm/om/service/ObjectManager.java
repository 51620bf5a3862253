package com.alvotro.skm.om.service;

import com.alvotro.skm.om.api.LookupFilter;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.ObjectType;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.skm.om.api.UnknowObjectTypeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * ObjectManager - manages the life cycle of an object from loading up to removal.
 * The class implements an object cache for the objects defined in the configuration DB.
 * Each object references its host object, resolved from the NODE_ID property.
 * <br>
 * Object manager service has 3 life phases:
 * <ol>
 * <li>initialization is done by <code>startup()</code> method that does not complete
 *  until object cache is built up. The OM instance is in <code>starting</code> state
 *  during this interval;</li>
 * <li>request processing is done by <code>find()</code> <code>create()</code> methods;</li>
 * <li>shutdown operation that clears the object cache.</li>
 * </ol>
 */
class ObjectManager {
	/**
	 * Lifecycle: STOPPED, STARTING, RUNNING, STOPPING, then STOPPED again. A restart from RUNNING
	 * passes through STOPPING back to STARTING.
	 */
	public final static int STATUS_STOPPED = 0;
	public final static int STATUS_STARTING = 1;
	public final static int STATUS_RUNNING = 2;
	public final static int STATUS_STOPPING = 3;
	private static ObjectManager instance = null;
	private final static Logger logger = Logger.getLogger(ObjectManager.class);	
	private AtomicInteger status = new AtomicInteger(STATUS_STOPPED);
	/**
	 * Static and shared by all instances; it is read and written only under shutdownLock and is
	 * set while shutdown() runs.
	 */
	private static Boolean shutdownFlag = new Boolean(false);
	private static final Object shutdownLock = new Object();
	private ConcurrentMap<Integer,ObjectBean> objects = new ConcurrentHashMap<Integer, ObjectBean>(); 
	
	protected ObjectManager() {
		logger.info("ObjectManager constructed");
	}
	
	public static ObjectManager getInstance() {
		// While a shutdown is running, a fresh STOPPED instance replaces the one shutting down and
		// the flag is cleared. Callers must start the new instance before use() passes.
		synchronized (shutdownLock) {
			if (shutdownFlag.booleanValue()) {
				instance = new ObjectManager();
				shutdownFlag = Boolean.valueOf(false);
				logger.warn("ObjectManager.getInstance() requested while shutdown operations is in progress => providing a reference to new instance");
			} else if (instance==null) {
				instance = new ObjectManager();
				logger.info("ObjectManager: lazily constructed a new instance");
			}
		} //end synchronized (shutdownLock) {
		return instance;
	}
	
	private void init() throws ServiceException {
		logger.info("Object Manager - init()");
		List<ObjectManagerDAO.ObjectTO> objectTOs = ObjectManagerDAO.getObjects();
		for (ObjectManagerDAO.ObjectTO objectTO : objectTOs) {
			try {
				// A failure on a single object is logged and loading continues; only a failure of
				// getObjects aborts startup.
				activateObject(objectTO);
			} catch (ServiceException sex){
				sex.log(logger, "Failed to load object "+objectTO.objid);
			}
		}
		logger.debug("Object Manager - init() completed. "+objectTOs.size()+" objects loaded");
	}
	
	private void clear() {
		logger.info("Object Manager - shutting down");
		// wait for pending writers on each object before dropping the cache
		for (ObjectBean objectBean : objects.values()) {
			try {
				objectBean.getLock().writeLock().lock();
			} finally {
				objectBean.getLock().writeLock().unlock();
			}
		}
		objects.clear();
		logger.debug("Object Manager - shutting down completed");
	}
	
	ObjectBean find(int objid) throws ObjectNotFoundException, ServiceException {
		// A cache hit flagged deleted throws. A miss loads the object from the database and caches
		// it.
		ObjectBean object = objects.get(objid);
		if (object==null) {
			ObjectManagerDAO.ObjectTO objectTO = ObjectManagerDAO.getObject(objid);
			object = activateObject(objectTO);
		} else {
			if (!object.getPropertyValue("DELETED","0").equals("0") ) 
				throw new ObjectNotFoundException("Object "+objid+" is deleted");
		}
		return object;
	}
	
	public List<ObjectBean> find(LookupFilter filter) throws ServiceException {
		List<ObjectBean> objects = new ArrayList<ObjectBean>(); 
		Set<Integer> objids = null;
		/* If only object list defined - skip extra DB request to resolve it
		 */
		if (filter.getHostListFilter()!=null || filter.getObjectTypeFilter()!=null) {
			// request object id list from DB
			objids = ObjectManagerDAO.find(filter);
		} else {
			// use provided list of objects
			objids = filter.getObjectList();
		}
		// A host or type filter is resolved in the database; otherwise the object list is used as
		// given. A null list yields an empty result.
		if (objids!=null) {
			for (int tmp_objid : objids)
				try {
					// Deleted objects and unsupported types are left out of the result; other
					// ServiceExceptions propagate.
					ObjectBean object = find(tmp_objid);
					objects.add(object);
				} catch (ObjectNotFoundException ex) { 
					// ignore, object was deleted
				} catch (UnknowObjectTypeException ex) {
					// ignore, object type is not supported (data is invalid)
				}
		}		
		return objects;
	}
	
	private ObjectBean find(String objid) throws ServiceException {
		// A null, empty, non-numeric or deleted id yields null, so an unresolved NODE_ID leaves
		// the object without a host.
		if (objid==null || objid.equals(""))
			return null;
		try {
			int iobjid = Integer.parseInt(objid);
			return find(iobjid);
		} catch (NumberFormatException e) {
			return null;
		} catch (ObjectNotFoundException ex) {				
			return null; // convert to null
		}
	}
	
	/**
	 * Finds the object referenced by the value of the named property
	 */
	private ObjectBean find(List<Property> properties, String objectPropertyName) throws ServiceException {
		// The first property with that name decides.
		for (Property property : properties) {
			if (property.getName().equals(objectPropertyName))
				return find(property.getValue());
		}
		return null;
	}
	
	protected List<ObjectBean> findTimedObjects() {
		List<ObjectBean> list = new LinkedList<ObjectBean>();
		// Only objects already in the cache are considered; nothing is loaded from the database.
		for (ObjectBean object : objects.values()) {
			if (object instanceof TimedObject)
				list.add(object);
		}
		return list;
	}
	
	protected List<ObjectBean> findDependants(ObjectBean hostObject) {
		List<ObjectBean> dependants = new LinkedList<ObjectBean>();
		for (ObjectBean object : objects.values()) {
			// Hosts are compared by identity.
			if (object.getHostObject()==hostObject)
				dependants.add(object);
		}
		return dependants;
	}
	
	/**
	 * Create new object
	 * @param properties property values for the new object
	 * @param methods method descriptions for the new object
	 * @return the new object
	 * @throws ServiceException
	 */
	public ObjectBean create(List<Property> properties, List<MethodDesc> methods) throws ServiceException {
		// The new object is not cached here; persist adds it.
		ObjectBean object = ObjectFactory.createObjectInstance(properties);
		object.getChangeLog().setNew();
		object.setObjid(ObjectManagerDAO.getNewObjectId());
		object.setObjectHost(find(properties, "NODE_ID"));
		object.create(properties, methods);
		// set udid, if not set
		ObjectType type = object.getType();
		// Nodes get no default UDID. Other types get type, subtype and objid concatenated when
		// UDID is empty.
		if (type!=ObjectType.NODE) {
			String udid = object.getPropertyValue("UDID");
			if (udid==null || udid.isEmpty()) {
				// create default udid - type+subtype+objid
				object.setProperty(new Property("UDID",type.getType()+""+type.getSubtype()+object.getObjid()));
			} 
		}
		// set DEVID for all devices, if not set
		if (type.getType()=='D') {
			// camera: objid
			// node: UNI property value, or lower(subtype)+objid
			// others: lower(subtype)+objid
			String uni = object.getPropertyValue("DEVID");
			// An existing DEVID is kept. Otherwise cameras use objid, nodes use UNI, and all
			// others use the lower-cased subtype followed by objid.
			if (uni==null || uni.isEmpty()) {
				if (type==ObjectType.CAMERA)
					uni = object.getObjid()+"";
				else if (type==ObjectType.NODE) {
					uni = object.getPropertyValue("UNI");
					if (uni==null || uni.isEmpty())
						uni=(type.getSubtype()+"").toLowerCase()+object.getObjid();
				} else {
					uni=(type.getSubtype()+"").toLowerCase()+object.getObjid();
				}
				object.setProperty(new Property("DEVID",uni));
			} 
		}
		return object;
	}
	
	public void delete(ObjectBean object) throws ServiceException {
		// The object is removed from the cache, but persisting it puts it back through
		// putIfAbsent, where find sees DELETED and reports it.
		object.getChangeLog().setDeleted();
		object.setProperty(new Property("DELETED","1"));
		object.delete();
		objects.remove(object.getObjid());
	}
	
	void persist(ObjectBean object) throws ServiceException {
		ObjectFactory.getDAO(object).persist(object);
		// putIfAbsent keeps an instance that is already cached.
		objects.putIfAbsent(object.getObjid(), object);
	}
	
	private ObjectBean activateObject(ObjectManagerDAO.ObjectTO objectTO) throws ServiceException {
		ObjectBean object = ObjectFactory.createObjectInstance(objectTO.getProperties());
		object.setObjid(objectTO.getObjid());
		boolean isDeleted = false;
		for (Property property : objectTO.getProperties()) {
			if (property.getName().equals("DELETED") && !property.getValue().equals("0"))
				isDeleted = true;
			// Properties are put straight into the map, and the change log is cleared below so
			// loaded values are not written back.
			object.getProperties().put(property.getName(), property);
		}
	    ObjectFactory.getDAO(object).load(object);
	    if (!isDeleted) {
	    	// host and activation are not needed if deleted
	    	object.setObjectHost(find(object.getPropertyValue("NODE_ID")));
	    	object.activate();
	    }
		object.getChangeLog().clear();
		// it's possible, that object was created twice
		// by two threads at the same time. In this case,
		// return previously created object and forget
		// created instance
		ObjectBean objectInPool = objects.putIfAbsent(objectTO.getObjid(), object);
		
		// A deleted object is still cached before this throws, so a later find takes the cache
		// branch.
		if (isDeleted)
			throw new ObjectNotFoundException("Object "+objectTO.getObjid()+" is deleted");
		return (objectInPool==null)?object:objectInPool;
	}
	
	public void use() throws ServiceException {
		if (status.get()!=STATUS_RUNNING) 
			throw new ServiceException("Service is not in "+getStatusDesc(STATUS_RUNNING)+" state");
	}

	public void startup(boolean restart) throws ServiceException {
		logger.info("ObjectManager.startup(restart="+restart+") ==> current state="+getStatusDesc(status.get()));
		synchronized (shutdownLock) {
			if (shutdownFlag.booleanValue()) {
				logger.error("ObjectManager.startup(restart="+restart+") requsted on the OM, which is already in shutdown() processing");
				throw new ServiceException("Service is in "+getStatusDesc(status.get())+" state, shutdown in process, startup() called");
			}
		}
		// Startup is accepted from STOPPED, or from RUNNING when restart is true. STARTING and
		// STOPPING are always rejected.
		if (!status.compareAndSet(STATUS_STOPPED,STATUS_STARTING) && (!restart || !status.compareAndSet(STATUS_RUNNING,STATUS_STOPPING))) 
				throw new ServiceException("Unable to start OM. Service is in "+getStatusDesc(status.get())+" state");
		if (status.get()==STATUS_STOPPING) {
			logger.warn("ObjectManager.startup("+restart+") : service was STOPPING, it was requested to START again");
			clear();
			status.set(STATUS_STARTING);
			logger.warn("ObjectManager.startup("+restart+") : STOPPING service was set to STARTING");
		}
		try {
			logger.info("ObjectManager.startup("+restart+") : calling init()");
			init();
			status.set(STATUS_RUNNING);
		} catch (ServiceException e) {
			// An init failure leaves the state STOPPED, so startup can be called again.
			status.set(STATUS_STOPPED);
			logger.error("ObjectManager.startup("+restart+"): catched exception => ",e);
			throw e;
		}
		logger.info("ObjectManager.startup("+restart+") : init() finished, status set to RUNNING =========");
	}
	
	public void shutdown() throws ServiceException {
		synchronized (shutdownLock) {
			if (shutdownFlag.booleanValue()) {
				logger.error("ObjectManager.shutdown() requsted on the OM, which is already in shutdown() processing");
				throw new ServiceException("Service is in "+getStatusDesc(status.get())+" state, repetigive shutdown() call");
			}
			// The flag is set before the status check, so a concurrent startup or second shutdown
			// is rejected.
			shutdownFlag = Boolean.valueOf(true);
			logger.info("ObjectManager.shutdown() requsted");
		}
		if (!status.compareAndSet(STATUS_RUNNING,STATUS_STOPPING)) {
			synchronized (shutdownLock) {
				// When not RUNNING, the flag is cleared again so a later call can proceed.
				shutdownFlag = Boolean.valueOf(false);
			}
			throw new ServiceException("Service is in "+getStatusDesc(status.get())+" state");
		}
		clear();
		logger.info("ObjectManager.shutdown() finished clear() operation");
		status.set(STATUS_STOPPED);
		synchronized (shutdownLock) {
			// The next getInstance builds a new instance. The identity check leaves a newer
			// instance in place.
			if (instance == this)
				instance=null;
		}
		logger.info("ObjectManager.shutdown() FINISHED");
	}
	
	public int getStatus() {
		return status.get();
	}
	
	public static String getStatusDesc(int status) {
		// Values outside the four states map to "invalid".
		if (status==STATUS_STOPPED) 
			return "stopped"; 
		else if (status==STATUS_STARTING)
			return "starting";
		else if (status==STATUS_RUNNING)
			return "running";
		else if (status==STATUS_STOPPING)
			return "stopping";
		else return "invalid";
	}
}
