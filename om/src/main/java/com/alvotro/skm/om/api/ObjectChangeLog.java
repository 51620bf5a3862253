/*
 * Accumulates the net effect of changes to one object: per property name a single entry holding
 * the latest value and a change kind, a snapshot of the method set, and new/deleted flags.
 * registerPropertyChange merges each change into any existing entry instead of keeping a history.
 * clear empties the properties and methods and resets isNew but leaves isDeleted set.
 */
package com.alvotro.skm.om.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectChangeLog {
    public static final int NEW = 1;
    public static final int UPDATED = 2;
    public static final int DELETED = 3;

    public static class PropertyChangeData {
        public String value;
        public int changeType;

        public PropertyChangeData(String value, int changeType) {
            this.value = value;
            this.changeType = changeType;
        }
    }

    protected Map<String, PropertyChangeData> properties = new HashMap<String, PropertyChangeData>();
    protected List<MethodDesc> methods = new ArrayList<MethodDesc>();

    // Internal flags
    private boolean isNew = false;
    private boolean isDeleted = false;

    public void registerPropertyChange(Property property, int changeType) {
        PropertyChangeData pcd = this.properties.get(property.getName());
        if (pcd == null) {
            // First change to this name is stored as given.
            pcd = this.properties.put(property.getName(), new PropertyChangeData(property
                    .getValue(), changeType));
            return;
        }

        // A NEW over an existing entry refreshes the value; DELETED then NEW becomes UPDATED, and
        // NEW or UPDATED entries keep their kind.
        if (changeType == ObjectChangeLog.NEW) {
            pcd.value = property.getValue();
            // re-added after deletion counts as an update
            if (pcd.changeType == ObjectChangeLog.DELETED)
            {
                pcd.changeType = ObjectChangeLog.UPDATED;
            }
            return;
        }

        if (changeType == ObjectChangeLog.UPDATED) {
            pcd.value = property.getValue();
            if (pcd.changeType == ObjectChangeLog.DELETED) {
                pcd.changeType = ObjectChangeLog.UPDATED;
            }
        } else if (changeType == ObjectChangeLog.DELETED) {
            // NEW then DELETED cancel out and the entry is dropped; UPDATED then DELETED becomes
            // DELETED, keeping the last value.
            if (pcd.changeType == ObjectChangeLog.NEW) {
                this.properties.remove(property.getName());
            } else if (pcd.changeType == ObjectChangeLog.UPDATED) {
                pcd.changeType = ObjectChangeLog.DELETED;
            }
            // NB: pcd.changeType == DELETED, nothing todo
        }
    }

    public void registerMethodsChange(Collection<MethodDesc> methods) {
        // Copies the given collection, replacing any earlier snapshot.
        this.methods = new ArrayList<MethodDesc>(methods);
    }

    public void clear() {
        this.properties.clear();
        this.methods.clear();
        this.isNew = false;
    }

    public boolean isEmpty() {
        // The new and deleted flags are ignored, so a new object with no recorded changes counts
        // as empty.
        if (this.properties.isEmpty() && this.methods.isEmpty()) {
            return true;
        }
        return false;
    }

    public boolean isNew() {
        return this.isNew;
    }

    public void setNew() {
        this.isNew = true;
    }

    public boolean isDeleted() {
        return this.isDeleted;
    }

    public void setDeleted() {
        this.isDeleted = true;
    }

    public Map<String, PropertyChangeData> getProperties() {
        return this.properties;
    }

    public List<MethodDesc> getMethods() {
        return this.methods;
    }
}
