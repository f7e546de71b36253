/*
 * Stand-in for the Java Plug-in's netscape.javascript.JSObject, the applet's bridge to its page.
 * The JDK's own jdk.jsobject only works inside a browser, so builds and runs leave it out.
 * getWindow gives the window of the page that hosts the applet, which the host hands over as
 * the applet's context.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public abstract Object call(String methodName, Object[] args);

	public static JSObject getWindow(Applet applet) {
		return (JSObject) applet.getAppletContext();
	}

}
