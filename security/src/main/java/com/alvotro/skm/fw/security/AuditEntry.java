/*
 * Abstract audit record tied to a category and an object id, with an optional user id that stays 0
 * when the two-argument constructor is used. Subclasses decide how parameters and detail strings
 * are collected. The DETAIL_ constants name the kinds of detail.
 */
package com.alvotro.skm.fw.security;

public abstract class AuditEntry {

    /**
     * Audit details parameter type names
     */
    public static final String DETAIL_TEXT = "@T";
    public static final String DETAIL_ATTR_VALUE = "@AV";
    public static final String DETAIL_ATTR_CHANGED = "@AC";


    protected int category = 0;
    protected int objid = 0;
    protected int userid = 0;

    protected AuditEntry(int category, int objid){
    	this.category = category;
    	this.objid = objid;
    }

    protected AuditEntry(int category, int objid, int userid){
    	this.category = category;
    	this.objid = objid;
    	this.userid = userid;
    }

    public int getCategory() {
        return category;
    }
    
    public int getObjid() {
        return objid;
    }
    
    public int getUserid() {
        return userid;
    }
    
    public abstract void addParameter(Object o);

    public abstract void addDetail(String... details);
}
