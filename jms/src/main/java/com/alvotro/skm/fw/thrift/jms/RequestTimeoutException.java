/*
 * Transport error raised when no matching reply arrives within the response timeout.
 */
package com.alvotro.skm.fw.thrift.jms;

import com.facebook.thrift.transport.TTransportException;

public class RequestTimeoutException extends TTransportException {

	private static final long serialVersionUID = 1L;

	public RequestTimeoutException(String message) {
		super(message);
	}

}
