// Stand-in for the MBus messaging client library (com.alvotro.ms): device IP ids of services and of this process.
package com.alvotro.ms;

public class MBusServiceHelper {

	private static final String CLIENT_ID = "client_" + ProcessHandle.current().pid() + "_" + Long.toHexString(System.nanoTime());

	public static String getServiceDeviceIPId(String serviceName) {
		return "service_" + serviceName;
	}

	/** Unique per process, without spaces */
	public static String getClientDeviceIPId() {
		return CLIENT_ID;
	}
}
