/*
 * Checked exception for security failures. In this code it marks server-side problems such as
 * unreadable or incomplete session files, apart from the unchecked SecurityException.
 */
package com.alvotro.skm.fw.security;

/**
 * Security exception
 */
public class SecurityFault extends Exception {
	
	private static final long serialVersionUID = -8722059789984504007L;

    public SecurityFault() {
        super();
    }
    
    public SecurityFault(String message) {
        super(message);
    }
    
    public SecurityFault(Throwable cause) {
        super(cause);
    }
    
    public SecurityFault(String message, Throwable cause) {
        super(message, cause);
    }
}
