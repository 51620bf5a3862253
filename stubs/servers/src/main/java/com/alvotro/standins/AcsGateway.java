// Stand-in for an ACS (access control system) gateway (MBus device skm.acsg.<gateway objid>): keeps which of its
// objects the object manager has enabled (ACSGService.syncObject), carries out ACSGService.invokeMethod on the
// enabled ones and answers ObjectManagementService.methodCompleted to skm.om.
package com.alvotro.standins;

import com.facebook.thrift.TException;
import com.alvotro.skm.fw.servicing.NotificationListener;
import com.alvotro.skm.om.iface.ACSGService;
import com.alvotro.skm.om.iface.Method;
import com.alvotro.skm.om.iface.ObjectManagementService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AcsGateway implements ACSGService.Iface {
	private final int gateway;
	private final ObjectManagementService.Client om;
	private final Map<Integer, Boolean> enabled = new ConcurrentHashMap<Integer, Boolean>();

	AcsGateway(int gateway) throws Exception {
		this.gateway = gateway;
		om = new ObjectManagementService.Client(StandIns.client().getProtocol("skm.om"));
		new NotificationListener(StandIns.MBUS_HOST, StandIns.MBUS_PORT)
				.processNotifications("skm.acsg." + gateway, new ACSGService.Processor(this));
	}

	@Override
	public void syncObject(Map<Integer, Boolean> objids) {
		enabled.putAll(objids);
		StandIns.log.info("ACS gateway " + gateway + ": sync " + objids);
	}

	@Override
	public void invokeMethod(int objid, Method method, int acsInvocationId) throws TException {
		boolean ok = enabled.getOrDefault(gateway, true) && enabled.getOrDefault(objid, true);
		StandIns.log.info("ACS gateway " + gateway + ": " + method + " on object " + objid + (ok ? " done" : " refused"));
		om.methodCompleted(objid, acsInvocationId, ok, ok ? "0" : "DISABLED",
				ok ? method.getName() + " completed" : "Object " + objid + " is disabled");
	}
}
