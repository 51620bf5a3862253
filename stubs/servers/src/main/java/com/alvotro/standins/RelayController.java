// Stand-in for the relay controller of an SKM node (MBus device skm.relay.<node objid>): switches its relays on
// SKMExternalObject.invokeMethod ("raise", "fall", or "pulse-raise"/"pulse-fall" for 5 seconds) and reports
// each relay's new STATE to the object manager (ObjectManagementService.updateProperties on skm.om).
package com.alvotro.standins;

import com.facebook.thrift.TException;
import com.alvotro.skm.fw.iface.FwException;
import com.alvotro.skm.om.iface.Method;
import com.alvotro.skm.om.iface.ObjectManagementService;
import com.alvotro.skm.om.iface.SKMExternalObject;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class RelayController implements SKMExternalObject.Iface {
	private static final int PULSE_TIME = 5;

	private final int node;
	private final ObjectManagementService.Client om;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final Map<Integer, String> states = new ConcurrentHashMap<Integer, String>();

	RelayController(int node) throws Exception {
		this.node = node;
		om = new ObjectManagementService.Client(StandIns.client().getProtocol("skm.om"));
		new MBusServer("skm.relay." + node, new SKMExternalObject.Processor(this));
	}

	@Override
	public void invokeMethod(int objid, Method method) throws FwException {
		String command = String.valueOf(method.getName());
		if (!command.matches("(pulse-)?(raise|fall)"))
			throw new FwException("Unknown relay command " + command, "1");
		String state = command.endsWith("raise") ? "1" : "0";
		StandIns.log.info("Relay controller " + node + ": " + command + " on relay " + objid);
		// the answer goes out first, the state report after it
		timer.schedule(() -> report(objid, state), 200, TimeUnit.MILLISECONDS);
		if (command.startsWith("pulse-")) {
			timer.schedule(() -> report(objid, "1".equals(state) ? "0" : "1"), PULSE_TIME * 1000L + 200, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void invokeMethodA(int objid, Method method, int invocationId) {
		try {
			invokeMethod(objid, method);
		} catch (FwException e) {
			StandIns.log.warning("Relay controller " + node + ": " + e.what);
		}
	}

	@Override
	public void dataRequest(Map<Integer, Boolean> objids) {
		for (Integer objid : objids.keySet())
			timer.execute(() -> report(objid, states.getOrDefault(objid, "0")));
	}

	private void report(int objid, String state) {
		states.put(objid, state);
		try {
			om.updateProperties(Collections.singletonMap(objid, Collections.singletonMap("STATE", state)));
			StandIns.log.info("Relay controller " + node + ": relay " + objid + " STATE=" + state);
		} catch (TException e) {
			StandIns.log.warning("Relay controller " + node + ": reporting relay " + objid + " failed: " + e);
		}
	}
}
