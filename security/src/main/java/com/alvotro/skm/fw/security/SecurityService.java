/*
 * Joins auditing and credential queries into one service interface.
 */
package com.alvotro.skm.fw.security;

public interface SecurityService extends AuditService, CredentialService {
}
