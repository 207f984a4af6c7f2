/*
 * A plain stand-in for the page's JavaScript window, which a browser's Java plug-in used to hand
 * in and no served package has: it prints each call and each script on standard output, one line
 * each, as the page would receive them, and returns null.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	/**
	 * Only prints and returns null, unlike the plug-in's JSObject, which runs the page function.
	 */
	public Object call(String name, Object[] args) {
		StringBuffer line = new StringBuffer(name).append('(');
		for (int i = 0; args != null && i < args.length; i++)
			line.append(i == 0 ? "" : ", ").append(args[i]);
		System.out.println(line.append(')'));
		return null;
	}

	public Object eval(String script) {
		System.out.println(script);
		return null;
	}
}
