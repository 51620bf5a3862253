/*
 * Gives callers one entry point for visiting, creating, updating and deleting managed objects,
 * invoking methods on them, recording method completion, running periodic timeouts and starting or
 * stopping the object and notification managers. Visiting, update, delete and invoke first check
 * the caller's credentials through the security service; the Local variants and createObject do
 * not. Every change follows one sequence: take the object's write lock, change it, hand it to the
 * notification manager, persist it, then clear its change log. The manager singletons and the
 * bundle context are fetched once in the constructor and shared by all methods.
 */
package com.alvotro.skm.om.service;

import com.alvotro.skm.fw.security.AuditEntry;
import com.alvotro.skm.fw.security.Credential;
import com.alvotro.skm.fw.security.SecurityFault;
import com.alvotro.skm.fw.security.SecurityService;
import com.alvotro.skm.om.api.LookupFilter;
import com.alvotro.skm.om.api.Method;
import com.alvotro.skm.om.api.MethodDesc;
import com.alvotro.skm.om.api.ObjectBean;
import com.alvotro.skm.om.api.ObjectVisitor;
import com.alvotro.skm.om.api.Property;
import com.alvotro.skm.om.api.ServiceException;
import com.alvotro.wormhole.action.api.MethodQueue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class OMServiceBean {
	
	
	/**
	 * Audit category passed to createEntry for each method invocation.
	 */
	protected static final int AUDIT_METHOD_INVOCATION_CAT = 15;
	private ObjectManager objectManager = null;
	private NotificationManager notificationManager = null;
	private SecurityService securityService = null;
	
	private static final Logger logger = Logger.getLogger(OMServiceBean.class);
	private BundleContext bundleContext;
	/**
	 * Filled during invokeMethod from the service registry; as a HashSet it holds each returned
	 * queue instance once however many invocations add it again.
	 */
	private Set<MethodQueue> invokableMethodList;
	
	/**
	 * The class must be loaded from an OSGi bundle, since the bundle context comes from the bundle
	 * that loaded it.
	 */
	public OMServiceBean() {
		this.objectManager = ObjectManager.getInstance();
		this.notificationManager = NotificationManager.getInstance();
		this.securityService = ResourceManager.getInstance().getSecurityService();
		this.invokableMethodList = new HashSet<MethodQueue>();
		this.bundleContext = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
	}

	// visits matching objects without credential checks or locking;
	// any failure is reported with a truncated stack trace
	public void goOverObjectsLocal(LookupFilter filter, ObjectVisitor visitor) throws ServiceException {
		this.objectManager.use();
		try {
			Iterator<ObjectBean> li = this.objectManager.find(filter).iterator();
			while (li.hasNext()) {
				ObjectBean object = li.next();
				visitor.visit(object);
			}
		} catch (Exception e) {
			// Frames are appended without separators and the length is checked after each append,
			// so with 100-character frames the loop stops after the third, giving a 300-character
			// trace.
			String msg = "";
			for (StackTraceElement elem : e.getStackTrace()) {
				msg += elem.toString();
				if (msg.length() > 256) {
					break;
				}
			}
			throw new ServiceException(e.getMessage() + msg);				
		}
	}
	
	/**
	 * Objects for which the credential check returns false are skipped silently; a SecurityFault
	 * ends the whole walk as a ServiceException.
	 */
	public void goOverObjects(LookupFilter filter, ObjectVisitor visitor) throws ServiceException {
		this.objectManager.use();
		try {
			Iterator<ObjectBean> li = this.objectManager.find(filter).iterator();
			while (li.hasNext()) {
				ObjectBean object = li.next();
				if (this.securityService.checkCredential(object.getObjid(), new Credential[]{Credential.CREDENTIAL_OBJ_SETUP, Credential.CREDENTIAL_OBJ_CONTROL})) {
					// visit the object under its read lock
					try {
						object.getLock().readLock().lock();
						visitor.visit(object);
					}finally {
						object.getLock().readLock().unlock();
					}						
				}
			}
		} catch (SecurityFault e1) {
			throw new ServiceException(e1.getMessage());
		}
	}		

	/**
	 * Clearing the change log comes last, so notification and persistence both receive the object
	 * with its changes still recorded.
	 */
	public int createObjectLocal(List<Property> properties, List<MethodDesc> methods) throws ServiceException {
		this.objectManager.use();
		ObjectBean object = this.objectManager.create(properties, methods);
		this.notificationManager.add(object);
		this.objectManager.persist(object);
		object.getChangeLog().clear();
		return object.getObjid();
	}

	/**
	 * Same as createObjectLocal; no credential check is made before creating.
	 */
	public int createObject(List<Property> properties, List<MethodDesc> methods) throws ServiceException {
		this.objectManager.use();

		ObjectBean object = this.objectManager.create(properties, methods);
		this.notificationManager.add(object);
		this.objectManager.persist(object);
		object.getChangeLog().clear();
		return object.getObjid();
	}

	/**
	 * Skips the credential check; the write lock covers update, notification and persistence so no
	 * reader sees a half-applied change.
	 */
	public void updateObjectLocal(int objid, List<Property> properties, List<MethodDesc> methods, String[] deletedProperties, String[] deletedMethods)
			throws ServiceException {
		this.objectManager.use();
		ObjectBean object = this.objectManager.find(objid);
		try {
			object.getLock().writeLock().lock();
			object.update(properties, methods, deletedProperties, deletedMethods);
			this.notificationManager.add(object);
			this.objectManager.persist(object);
			object.getChangeLog().clear();
		} finally {
			object.getLock().writeLock().unlock();
		}
	}	

	public void updateObject(int objid, List<Property> properties, List<MethodDesc> methods, String[] deletedProperties, String[] deletedMethods)
			throws ServiceException {
		this.objectManager.use();
		// check if caller has object setup or control credential
		try {
			// The check runs before lookup and locking, so a refused caller never holds the
			// object's lock.
			if (!this.securityService.checkCredential(objid, new Credential[]{Credential.CREDENTIAL_OBJ_SETUP, Credential.CREDENTIAL_OBJ_CONTROL})) {
				throw new ServiceException("Not granted: update object " + objid);
			}
		} catch (SecurityFault e) {
			throw new ServiceException(e.getMessage());
		}
		ObjectBean object = this.objectManager.find(objid);
		try {
			object.getLock().writeLock().lock();
			object.update(properties, methods, deletedProperties, deletedMethods);
			this.notificationManager.add(object);
			this.objectManager.persist(object);
			object.getChangeLog().clear();
		} finally {
			object.getLock().writeLock().unlock();
		}
	}

	/**
	 * Needs only the setup credential, narrower than the setup-or-control pair accepted for update
	 * and invoke.
	 */
	public void deleteObject(int objid) throws ServiceException {
		this.objectManager.use();
		// check if caller has object setup credential
		try {
			if (!this.securityService.checkCredential(objid, new Credential[]{Credential.CREDENTIAL_OBJ_SETUP})) {
				throw new ServiceException("Not granted: delete object " + objid);
			}
		} catch (SecurityFault e) {
			throw new ServiceException(e.getMessage());
		}

		ObjectBean object = this.objectManager.find(objid);
		try {
			object.getLock().writeLock().lock();
			// After delete the object still goes through notification and persistence, so the
			// deletion travels the same path as any other change.
			this.objectManager.delete(object);
			this.notificationManager.add(object);
			this.objectManager.persist(object);
			object.getChangeLog().clear();
		} finally {
			object.getLock().writeLock().unlock();
		}
	}
	
	public void deleteObjectLocal(int objid) throws ServiceException {
		this.objectManager.use();
		ObjectBean object = this.objectManager.find(objid);
		try {
			object.getLock().writeLock().lock();
			this.objectManager.delete(object);
			this.notificationManager.add(object);
			this.objectManager.persist(object);
			object.getChangeLog().clear();
		} finally {
			object.getLock().writeLock().unlock();
		}
	}	

	public void invokeMethod(int objid, Method method, int invocationId) throws ServiceException {
		this.objectManager.use();
		// check if caller has object setup or control credential
		try {
			if (!this.securityService.checkCredential(objid, new Credential[]{Credential.CREDENTIAL_OBJ_SETUP, Credential.CREDENTIAL_OBJ_CONTROL})) {
				throw new ServiceException("Not granted: method invocation on object " + objid);
			}
		} catch (SecurityFault e1) {
			throw new ServiceException(e1.getMessage());
		}

		ObjectBean object = this.objectManager.find(objid);
		// Stays null when the audit entry cannot be built; the invocation then runs unaudited.
		AuditEntry ae = null;
		try {
			ae = securityService.createEntry(AUDIT_METHOD_INVOCATION_CAT, objid);
			ae.addParameter(method.getName());
			if (method.getParameters() != null) {
				for (Map.Entry<String, String> e : method.getParameters().entrySet()) {
					ae.addDetail(new String[]{"@AV", "parameter " + e.getKey(), e.getValue()});
				}
			}
		} catch (Exception e) {
			// auditing failures must not prevent the invocation
		}
		Collection<ServiceReference<MethodQueue>> srs = null;
		try {
			// The inner finally releases the write lock before the outer finally submits the audit
			// entry and returns the service references.
			try {
				object.getLock().writeLock().lock();
				object.invokeMethod(method, invocationId);
				try {
					// With a null filter every registered MethodQueue is returned; references are
					// fetched on each call so queues registered later are picked up.
					srs = this.bundleContext.getServiceReferences(MethodQueue.class, null);
					for (ServiceReference<MethodQueue> sr : srs) {
						invokableMethodList.add(bundleContext.getService(sr));
					}
				} catch (InvalidSyntaxException e) {
					e.printStackTrace();
				}
				// forward the invocation to every registered method queue
				for (MethodQueue mq : invokableMethodList) {
					com.alvotro.wormhole.action.api.Method m = new com.alvotro.wormhole.action.api.Method();
					m.setName(method.getName());
					m.setParameters(method.getParameters());
					mq.invokeMethod(objid, m);
				}
			} catch (ServiceException se) {
				if (ae != null) {
					ae.addParameter(method.getName() + " - Error: " + se.getMessage());
				}
				throw se;
			} finally {
				object.getLock().writeLock().unlock();
			}
		} finally {
			if (ae != null)
				securityService.submit(ae);
			// Balances the getService calls made above for each reference obtained in this
			// invocation.
			if (srs != null)
				for (ServiceReference<MethodQueue> sr : srs) {
					bundleContext.ungetService(sr);
				}
		}
	}

	/**
	 * Unlike the other operations it neither calls use() nor checks credentials; it records the
	 * outcome of invocationId under the write lock.
	 */
	public void methodCompleted(int targetid, int invocationId, boolean issuccessful, String errcode, String message) throws ServiceException {
		ObjectBean object = this.objectManager.find(targetid);
		try {
			object.getLock().writeLock().lock();
			object.methodCompleted(invocationId, issuccessful, errcode, message);
		} finally {
			object.getLock().writeLock().unlock();
		}
	}

	protected void updateDependentObjects(Property property, ObjectBean hostObject) throws ServiceException {
		// TODO Not implemented
	}

	/**
	 * The object manager starts before the notification manager and is also stopped first in
	 * shutdown.
	 */
	public void startup(boolean restart) throws ServiceException {
		logger.info("OMSerrviceBean.startup(" + restart + ") => begin");

		this.objectManager.startup(restart);
		this.notificationManager.start();
		logger.info("OMSerrviceBean.startup(" + restart + ") => end");
	}

	public void shutdown() throws ServiceException {
		logger.info("OMSerrviceBean.shutdown() => begin");
		this.objectManager.shutdown();
		this.notificationManager.shutdown();
		logger.info("OMSerrviceBean.shutdown() => end");
	}

	/**
	 * The status comes straight from the object manager; timeout compares it with STATUS_RUNNING.
	 */
	public int getServiceStatus() throws ServiceException {
		return this.objectManager.getStatus();
	}

	public void timeout(long interval) {
		// Nothing happens unless the object manager reports STATUS_RUNNING, so timeouts arriving
		// during startup or shutdown are ignored.
		if (this.objectManager.getStatus() == ObjectManager.STATUS_RUNNING) {
			Iterator<ObjectBean> li = this.objectManager.findTimedObjects().iterator();
			while (li.hasNext()) {
				ObjectBean object = li.next();
				// Objects whose DELETED property is the string "1" are skipped; a missing property
				// or any other value lets the timeout run.
				if (!"1".equals(object.getPropertyValue("DELETED"))) {
					try {
						// Get object in the locked state - to be able to modify it.
						object.getLock().writeLock().lock();
						TimedObject to = (TimedObject) object;
						to.timeout(interval);
						this.notificationManager.add(object);
						this.objectManager.persist(object);
						object.getChangeLog().clear();
					} catch (ServiceException e) {
						OMServiceBean.logger.error("OMServiceBean.timeout() EXCEPTION:", e);
					} finally {
						object.getLock().writeLock().unlock();
					}
				}
			}
		}
	}	

}
