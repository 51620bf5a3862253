// Stand-in for another product's MethodQueue OSGi service (com.alvotro.wormhole.action.api): logs each method
// invocation the object manager forwards to it. The SKM server registers it in its OSGi framework.
package com.alvotro.standins;

import com.alvotro.wormhole.action.api.Method;
import com.alvotro.wormhole.action.api.MethodQueue;

public class LoggingMethodQueue implements MethodQueue {

	@Override
	public void invokeMethod(int objid, Method method) {
		StandIns.log.info("MethodQueue: objid=" + objid + " method=" + method.getName() + " parameters=" + method.getParameters());
	}
}
