/*
 * Creates audit entries for an object, then submits the filled entries.
 */
package com.alvotro.skm.fw.security;

public interface AuditService {

	AuditEntry createEntry(int category, int objid);

    AuditEntry createEntry(int category, int objid, int userid);

    void submit(AuditEntry entry);

}
