// Stand-in for the browser Java plug-in's JavaScript bridge (netscape.javascript), whose JSObject.getWindow(Applet) JDK 17 no longer has:
// the window of the page prints each script it is given to evaluate. Built and run with --limit-modules (see README).
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject();
	}

	/**
	 * Prints the script instead of running it, and always returns null.
	 */
	public Object eval(String script) throws JSException {
		System.out.println(script);
		return null;
	}
}
