/*
 * Collects optional criteria for selecting objects: a set of object ids, a set of host ids, a
 * type/subtype pair and a flag for including hosts. Each criterion stays null until it is first
 * set, so its getter returns null when nothing was supplied. Every add or set validates its input
 * first and throws ServiceException on bad input, so the stored filter is unchanged after a
 * rejected call.
 */
package com.alvotro.skm.om.api;

import java.util.HashSet;
import java.util.Set;

public class LookupFilter
{
    /**
     * Upper bound for each id set, so each set holds at most 10000 ids.
     */
    private static final int MAX_OBJECT_LIST_SIZE = 10000;

    private Set<Integer> objectListFilter = null;
    private Set<Integer> hostListFilter = null;
    private ObjectTypeFilter objectTypeFilter = null;
    boolean isHostIncluded = false;

    public void addObject(int objid)
            throws ServiceException
    {
        if (this.objectListFilter == null) {
            this.objectListFilter = new HashSet<Integer>();
        } else if (this.objectListFilter.size()>=MAX_OBJECT_LIST_SIZE) {
            throw new ServiceException("Too many object id provided");
        }
        this.objectListFilter.add( objid );
    }

    public Set<Integer> getObjectList() {
        return this.objectListFilter;
    }

    public void addHost(int objid)
            throws ServiceException
    {
        if (this.hostListFilter == null) {
            this.hostListFilter = new HashSet<Integer>();
        } else if (this.hostListFilter.size() >= MAX_OBJECT_LIST_SIZE) {
            throw new ServiceException("Too many host object id provided");
        }
        this.hostListFilter.add( objid );
    }

    public Set<Integer> getHostListFilter() {
        return this.hostListFilter;
    }

    // Type and subtype are single characters; subtype may be '*'
    public void setObjectTypeFilter(String type, String subtype)
            throws ServiceException
    {
        // Validation runs before the filter is built, so a rejected pair keeps any earlier filter;
        // for example ("D", "*") is accepted and ("DN", "C") is not.
        if (type == null || type.length() != 1 || ! type.matches("[a-zA-Z0-9]")) {
            throw new ServiceException("Invalid object type value");
        }

        if (subtype == null || subtype.length() != 1 || ! subtype.matches("[a-zA-Z0-9\\*]")) {
            throw new ServiceException("Invalid object subtype value");
        }

        this.objectTypeFilter = new ObjectTypeFilter(type, subtype);
    }

    public ObjectTypeFilter getObjectTypeFilter() {
        return this.objectTypeFilter;
    }

    public void setHostIncluded(boolean isHostIncluded) {
        this.isHostIncluded = isHostIncluded;
    }

    public boolean isHostIncluded() {
        // With no host id added this returns false, whatever setHostIncluded was given.
        if (this.hostListFilter == null) {
            return false;
        }
        return this.isHostIncluded;
    }

    public static class ObjectTypeFilter {
        private String type;
        private String subtype;

        public ObjectTypeFilter(String type, String subtype) {
            this.type = type;
            this.subtype = subtype;
        }

        public String getType() {
            return this.type;
        }

        public String getSubtype() {
            return this.subtype;
        }
    }
}
