// Stand-in for the MBus messaging client library (com.alvotro.ms): device IP ids of services and of this process.
package com.alvotro.ms;

import java.util.concurrent.atomic.AtomicLong;

public class MBusServiceHelper {

	private static final String CLIENT_PREFIX = "client_" + ProcessHandle.current().pid() + "_" + Long.toHexString(System.nanoTime()) + "_";
	private static final AtomicLong clientCount = new AtomicLong();

	public static String getServiceDeviceIPId(String serviceName) {
		return "service_" + serviceName;
	}

	/** A new unique id on each call, without spaces */
	public static String getClientDeviceIPId() {
		return CLIENT_PREFIX + clientCount.incrementAndGet();
	}
}
