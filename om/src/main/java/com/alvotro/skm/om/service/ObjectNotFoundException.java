/*
 * A ServiceException for a missing object, logged as "errorCode msg: message" at error level by
 * log and at warn level by warn.
 */
package com.alvotro.skm.om.service;

import com.alvotro.skm.om.api.ServiceException;

import org.apache.log4j.Logger;

public class ObjectNotFoundException extends ServiceException {
	
	public ObjectNotFoundException(String error) {
		super(error);
	}

	public ObjectNotFoundException(String msg, Throwable e) {
		super(msg, e);
	}

	@Override
	public void log(Logger logger, String msg) {
		logger.error(errorCode + " " + msg + ": " + getMessage());
	}

	@Override
	public void warn(Logger logger, String msg) {
		logger.warn(errorCode + " " + msg + ": " + getMessage());
	}
	
	

}
