// Stand-in for the browser Java plug-in's JavaScript bridge (netscape.javascript), whose JSObject.getWindow(Applet) JDK 17 no longer has.
package netscape.javascript;

public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
