// Stands in for the browser's Java plug-in: gives eLogClientApplet its codebase and page parameters, starts it,
// makes the calls a page's JavaScript makes (printing what each returns) and stops it.
package com.alvotro.skm.elog.client.applet.host;

import com.alvotro.skm.elog.client.EventCacheManager;
import com.alvotro.skm.elog.client.applet.eLogClientApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * AppletStub whose document base and code base are both the given URL, and whose parameters come
 * from a fixed map.
 */
public class AppletHost implements AppletStub {
	private final URL codeBase;
	/**
	 * Holds SESSION, LOGLEVEL (from skm.applet.loglevel, default INFO) and the names of the two
	 * JavaScript callbacks; getParameter returns null for any other name.
	 */
	private final Map<String, String> parameters = new HashMap<String, String>();

	public AppletHost(URL codeBase, String session) {
		this.codeBase = codeBase;
		parameters.put("SESSION", session);
		parameters.put("LOGLEVEL", System.getProperty("skm.applet.loglevel", "INFO"));
		parameters.put("OnAppletReady", "onAppletReady");
		parameters.put("OnObjectChange", "onObjectChange");
	}

	/** Creates the applet, hands it this stub and calls init() */
	public eLogClientApplet start() {
		// The java.applet.Applet constructor throws HeadlessException in a headless environment,
		// so the property is set before the applet is created.
		System.setProperty("java.awt.headless", "false");
		eLogClientApplet applet = new eLogClientApplet();
		// The stub is set before init() so that init can read the parameters and code base through
		// this host.
		applet.setStub(this);
		applet.init();
		return applet;
	}

	/**
	 * Reports active unconditionally, including after destroy().
	 */
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** The page's context: the applet asks it nothing */
	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}

	/** Waits up to 10 s for the event cache to be in sync */
	private static void awaitSync(eLogClientApplet applet) throws InterruptedException {
		// Gives up silently after 100 polls of 100 ms, so output printed after a timeout may show
		// a state that is not synced yet.
		for (int i = 0; i < 100 && applet.getStatus() != EventCacheManager.STATE_SYNC; i++)
			Thread.sleep(100);
	}

	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	/** args: objid of a relay and the name of one of its methods */
	public static void main(String[] args) throws Exception {
		// args[0] is parsed here and args[1] is used at invokeObjectMethod; both must be given.
		int objid = Integer.parseInt(args[0]);
		eLogClientApplet applet = new AppletHost(new URL(System.getProperty("skm.applet.codebase", "http://localhost:8090/")),
				System.getProperty("skm.applet.session")).start();
		print("getStatus()", applet.getStatus());
		// The filter is set before awaiting sync. eLogClientAppletTest shows the status stays at
		// PAUSE until a filter is set.
		print("setEventFilter(0, true, -1, 0, null, null, 0, 0, 0, 20)", applet.setEventFilter(0, true, -1, 0, null, null, 0, 0, 0, 20));
		awaitSync(applet);
		print("getEvents(true)", applet.getEvents(true));
		String create = "{\"name\":\"create\",\"parameters\":{\"objid\":\"" + objid + "\",\"eventtype\":\"0\",\"msg\":\"Created by the applet host\"}}";
		print("submitAction(" + create + ")", applet.submitAction(create));
		// An unknown action name, to print the error reply.
		print("submitAction({\"name\":\"frobnicate\"})", applet.submitAction("{\"name\":\"frobnicate\"}"));
		// Gives the created event time to arrive before getEvents(false) is called.
		Thread.sleep(1000);
		print("getEvents(false)", applet.getEvents(false));
		applet.reload();
		// After reload() the cache must reach sync again before its status is printed.
		awaitSync(applet);
		print("reload(); getStatus()", applet.getStatus());
		print("getObjects({\"objids\":[" + objid + "],\"methods\":true,\"properties\":true})",
				applet.getObjects("{\"objids\":[" + objid + "],\"methods\":true,\"properties\":true}"));
		// An empty objids list, to print the error reply.
		print("getObjects({\"objids\":[]})", applet.getObjects("{\"objids\":[]}"));
		print("addMonitoredObject(" + objid + ")", applet.addMonitoredObject(objid));
		Thread.sleep(1000);
		print("getObjectReceiverStatus()", applet.getObjectReceiverStatus());
		print("getChanges()", applet.getChanges());
		print("invokeObjectMethod(" + objid + ", " + args[1] + ", 0, host)", applet.invokeObjectMethod(objid, args[1], 0, "host"));
		Thread.sleep(1000);
		print("getChanges()", applet.getChanges());
		print("getEvents(false)", applet.getEvents(false));
		applet.removeMonitoredObject(objid);
		applet.removeAllMonitoredObjects();
		print("removeMonitoredObject(" + objid + "); removeAllMonitoredObjects(); getObjectReceiverStatus()", applet.getObjectReceiverStatus());
		applet.destroy();
		// Ends the process whatever threads the applet left running.
		System.exit(0);
	}
}
