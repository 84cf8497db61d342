/*
 * The example host: it does the browser page's part, which no browser here can. It loads LibView with
 * the code base given as args[0] (a file:/ folder ending in /, or http://127.0.0.1:PORT/) and asks
 * for its documents in the page's order, menu 2 before menu 3, printing each under a line naming it.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

public class LibViewPage implements AppletStub
{
  private URL codeBase;

  public LibViewPage(URL codeBase)
  {
    this.codeBase = codeBase;
  }

  public boolean isActive()
  {
    return true;
  }

  public URL getDocumentBase()
  {
    return codeBase;
  }

  public URL getCodeBase()
  {
    return codeBase;
  }

  public String getParameter(String name)
  {
    return null;
  }

  /**
   * Gives null, where a browser supplies an AppletContext.
   */
  public AppletContext getAppletContext()
  {
    return null;
  }

  public void appletResize(int width, int height)
  {
  }

  public static void main(String args[]) throws Exception
  {
    LibView libView = new LibView();
    libView.setStub(new LibViewPage(new URL(args[0])));

    System.out.println("== about ==");
    System.out.print(libView.getAboutDocument());
    System.out.println("== index 2 ==");
    System.out.print(libView.getIndex2Document());
    System.out.println("== menu 2 ==");
    System.out.print(libView.getMenu2Document());
    System.out.println("== menu 3 ==");
    System.out.print(libView.getMenu3Document());
  }
}
