/*
 * Holds one managed object: its id, type, named properties, named methods, an optional host
 * object, a read-write lock and a change log. create fills in the caller's properties and then
 * defaults NAME, DELETED and PROTECTED; update applies property sets, property deletions, method
 * additions and method removals in that order. Property additions and value changes go through
 * setProperty, which calls the protected hooks and records the change in changeLog. None of these
 * methods takes the lock; callers hold it as the per-method comments say. getNotificationTopicId
 * switches notifications on and delete switches them off.
 */
package com.alvotro.skm.om.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ObjectBean {
    protected int objid;
    protected ObjectType type;
    /**
     * Keyed by property name; setProperty keeps an existing Property object in place and changes
     * only its value and display name.
     */
    protected Map<String, Property> properties = new HashMap<String, Property>();
    protected Map<String, MethodDesc> methods = new HashMap<String, MethodDesc>();
    /**
     * Handed out by getLock; no method here acquires it.
     */
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    // Flag indicating whether notifications are enabled for the object
    protected boolean enableNotifications;

    protected ObjectBean hostObject;

    /**
     * Records net property and method changes; isNew reads its flag.
     */
    protected ObjectChangeLog changeLog = new ObjectChangeLog();

    public boolean isEnableNotifications() {
        return this.enableNotifications;
    }

    public ObjectChangeLog getChangeLog() {
        return this.changeLog;
    }

    public int getObjid() {
        return this.objid;
    }

    public void setObjid(int objid) {
        this.objid = objid;
    }

    public ObjectType getType() {
        return this.type;
    }

    public void setType(ObjectType type) {
        this.type = type;
    }

    public boolean isNew() {
        return this.changeLog.isNew();
    }

    public ObjectBean getHostObject() {
        return this.hostObject;
    }

    public void setObjectHost(ObjectBean hostObject) {
        this.hostObject = hostObject;
    }

    public Property getProperty(String name) {
        return this.properties.get(name);
    }

    public String getPropertyValue(String name) {
        Property p = this.properties.get(name);
        // Returns null when no property has this name.
        return p == null ? null : p.getValue();
    }

    public String getPropertyValue(String name, String defaultValue) {
        Property p = this.properties.get(name);
        // The default applies only when the name is absent, not when a stored property holds a
        // null value.
        return p == null ? defaultValue : p.getValue();
    }

    public Map<String, Property> getProperties() {
        return this.properties;
    }

    public Collection<MethodDesc> getMethods() {
        // HashMap.values() is a view backed by the map, so later puts and removes show through it.
        return this.methods.values();
    }

    // to be invoked under lock to complete object initialization
    public void create(List<Property> properties, List<MethodDesc> methods)
            throws ServiceException
    {
        // Register properties.
        if (properties != null && !properties.isEmpty()) {
            // Each property goes through setProperty, so the add hook runs and a NEW entry is
            // logged.
            for (Property property : properties) {
                setProperty(property);
            }
        }

        // Register object fundamental properties
        if (getPropertyValue("NAME") == null) {
            // Defaults come after the caller's properties so that supplied values win; objid must
            // already be set, e.g. objid 42 without NAME gets "Object 42".
            setProperty(new Property("NAME", "Object " + getObjid()));
        }

        if (getPropertyValue("DELETED") == null) {
            setProperty(new Property("DELETED", "0"));
        }

        if (getPropertyValue("PROTECTED") == null) {
            setProperty(new Property("PROTECTED", "0"));
        }

        // Register methods.
        if (methods != null && !methods.isEmpty()) {
            for (MethodDesc method : methods) {
                // A later method with the same name replaces an earlier one; unlike update, create
                // records no methods change.
                this.methods.put(method.getName(), method);
            }
        }
    }

    // to be invoked under lock to complete object initialization
    public void activate() throws ServiceException {

    }

    // to be invoked under write lock
    public void update(List<Property> properties, List<MethodDesc> methods,
                       String[] deletedProperties, String[] deletedMethods)
            throws ServiceException
    {
        // Change object properties.
        if (properties != null && !properties.isEmpty()) {
            // Sets run before deletions, so a name both set and deleted in one call ends up
            // removed.
            for (Property property : properties) {
                setProperty(property);
            }
        }

        // Remove deleted properties.
        if (deletedProperties != null && deletedProperties.length > 0) {
            for (int i = 0; i < deletedProperties.length; i++) {
                // TODO Check persistent properties  protection here
                Property property = this.properties.remove(deletedProperties[i]);
                // Unknown names are skipped; removal bypasses setProperty, so only the delete hook
                // and a DELETED entry follow.
                if (property != null) {
                    onDeleteProperty(property);
                    this.changeLog.registerPropertyChange(property, ObjectChangeLog.DELETED);
                }
            }
        }

        // Turns true whenever either method list is non-empty, even if no removal matched a stored
        // method.
        boolean methodSetChanged = false;

        // Add object method.
        if (methods != null && !methods.isEmpty()) {
            for (MethodDesc method : methods) {
                this.methods.put(method.getName(), method);
            }
            methodSetChanged = true;
        }

        // Delete methods.
        if (deletedMethods != null && deletedMethods.length > 0) {
            for (int i = 0; i < deletedMethods.length; i++) {
                this.methods.remove(deletedMethods[i]);
            }
            methodSetChanged = true;
        }

        if (methodSetChanged) {
            // Logs a snapshot of the whole current method set, not just the added or removed
            // entries.
            this.changeLog.registerMethodsChange(this.methods.values());
        }
    }

    // to be invoked under write lock
    public void delete() throws ServiceException {

        // Switch notification off.
        this.enableNotifications = false;
    }

    // to be invoked under write lock
    public void setProperty(Property property) throws ServiceException {

        // TODO: protect properties that are readonly, writeonly for external

        Property objProperty = this.properties.get(property.getName());
        if (objProperty == null) {
            // The add hook runs before the put, so if it throws the property is neither stored nor
            // logged.
            onAddProperty(property);
            this.properties.put(property.getName(), property);
            this.changeLog.registerPropertyChange(property, ObjectChangeLog.NEW);
        } else {
            // The incoming value must not be null; an equal value logs nothing, but the display
            // name is still copied.
            if (!property.getValue().equals(objProperty.getValue())) {
                // The hook sees the old value still in objProperty and the new one as its
                // argument; if it throws, the value stays unchanged.
                onUpdateProperty(objProperty, property.getValue());
                objProperty.setValue(property.getValue());
                this.changeLog.registerPropertyChange(property, ObjectChangeLog.UPDATED);
            }
            objProperty.setDisplayName(property.getDisplayName());
        }
    }

    protected void onAddProperty(Property property) throws ServiceException {

    }

    protected void onUpdateProperty(Property property, String newValue) throws ServiceException {

    }

    protected void onDeleteProperty(Property property) {

    }

    // TODO Update method invocation interfaces

    // to be invoked under read lock
    public void invokeMethod(Method method, int invocationId) throws ServiceException {

    }

    // Called by object controller when execution of the invoked method is completed
    /*
     * This callback may be called even if the method have never been executed due to termination signal
     */
    public void methodCompleted(int invocationId, boolean issuccessful, String errcode,
            String message) {
    }

    public int getNotificationTopicId() {
        // Asking for the topic id is what enables notifications; the id is always 1.
        this.enableNotifications = true;
        return 1;
    }

    public ReadWriteLock getLock() {
        return this.lock;
    }
}
