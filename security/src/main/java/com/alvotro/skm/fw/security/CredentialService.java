/*
 * Permission queries for the current user: its id, credentials on an object, creation rights by
 * type and subtype, roles, and credential sets.
 */
package com.alvotro.skm.fw.security;

import java.util.List;

public interface CredentialService {

	int getUserid() throws SecurityFault;
	boolean checkCredential(int objid, Credential... requiredCredential) throws SecurityFault;
	boolean checkCreateObjCredential(char objtype, char subtype) throws SecurityFault;
	boolean isUserInRole(String... roles) throws SecurityFault;
	List<Integer> getSets(Credential requiredCredentials) throws SecurityFault;

}
