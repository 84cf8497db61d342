/*
 * Stand-in for the browser window that holds the applet (in use the browser's Java plug-in hands it
 * in). Only the members LibView calls: getWindow, and call("setFrame", { frameName, html }), which
 * does what the page's setFrame does with a frame, made visible: it prints the frame's name on a
 * line, then the HTML, to standard output.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
  private static final JSObject window = new JSObject();

  /**
   * One shared object, whatever applet is passed.
   */
  public static JSObject getWindow(Applet applet)
  {
    return window;
  }

  public Object call(String methodName, Object args[])
  {
    if (!methodName.equals("setFrame")) throw new UnsupportedOperationException(methodName);

    System.out.println("== frame " + args[0] + " ==");
    System.out.println(args[1]);
    return null;
  }
}
