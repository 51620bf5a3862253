package com.alvotro.skm.om.service;

import com.alvotro.skm.om.api.ServiceException;

/**
 * Implementations receive the interval on each periodic call and may fail with ServiceException.
 */
public interface TimedObject {
	
	/***
	 * This method is called peridoically to allow a TimedObject to perform any necessary updates.
	 * 
	 * @param interval
	 * @throws ServiceException
	 */
	public void timeout(long interval)
			throws ServiceException;
	
}
