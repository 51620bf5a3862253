// Stand-in for another product's OSGi service API (com.alvotro.wormhole.action.api): a queue of method invocations.
package com.alvotro.wormhole.action.api;

public interface MethodQueue {

	public void invokeMethod(int objid, Method method);
}
