/*
 * A ServiceException raised by the data access layer, with an optional underlying cause.
 */
package com.alvotro.skm.om.service;

import com.alvotro.skm.om.api.ServiceException;

public class DAOException extends ServiceException {

	public DAOException(String message) {
		super(message);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
