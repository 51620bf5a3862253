/*
 * Checked exception for the object manager API that carries an error code, OM-9999 unless set
 * otherwise, and can log itself to a log4j Logger at error or warn level with the code, caller
 * text and message.
 */
package com.alvotro.skm.om.api;

import org.apache.log4j.Logger;

public class ServiceException extends Exception {

    /**
     * Protected, so subclasses can set their own code.
     */
    protected String errorCode = "OM-9999";

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    // System logging routine, may be redefined in the extended classes
    public void log(final Logger logger, final String msg) {
        // Writes e.g. "OM-9999 Create failed: Invalid object type value", passing the exception
        // itself so its stack trace is logged.
        logger.error(this.errorCode + " " + msg + ": " + getMessage(), this);
    }

    public void warn(final Logger logger, final String msg) {
        logger.warn(this.errorCode + " " + msg + ": " + getMessage(), this);
    }
}
