/*
 * Tests LibView against a temporary photos folder holding real libraries, refused names and a
 * plain file, reached either as a file URL or through a loopback HTTP server. Each test loads
 * LibView through a LibViewPage stub whose code base is that URL, then compares the merged index,
 * menus or about page with expected text. The HTTP variants cover a dirlist.txt and a generated
 * directory page. One test refuses file reads with a security manager and reads the error frame
 * that JSObject prints to standard output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class LibViewTest
{
  // Written out of order; each library has as many images as its position in sorted order.
  private static final String LIBRARIES[] = { "010_1225", "001_0305", "002_0412" };
  private static final int IMAGES[] = { 3, 1, 2 };
  /**
   * Each is written as a one-image library, yet no menu or index may list any of them.
   */
  private static final String REFUSED[] = { "HTML", "abc_0101", "013_1301", "014_0532" };

  /**
   * Expected merged index, with libraries in sorted order and images renumbered from 0 across
   * them, so 002_0412's IMG1 becomes ShowImage(1) after 001_0305's single image.
   */
  private static final String INDEX2 =
      "<HTML>\n<HEAD><TITLE>001_0305</TITLE>\n<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"INDEX1.JS\"></SCRIPT>\n</HEAD>\n<BODY BGCOLOR=\"#FFFFFF\">\n"
    + "<IMG SRC=\"TITLE.GIF\">\n"
    + "<A HREF=\"javascript:ShowImage(0)\"><IMG SRC=\"../001_0305/PREVIEW/IMG1.JPG\"></A>\n"
    + "<IMG SRC=\"TITLE.GIF\">\n"
    + "<A HREF=\"javascript:ShowImage(1)\"><IMG SRC=\"../002_0412/PREVIEW/IMG1.JPG\"></A>\n"
    + "<A HREF=\"javascript:ShowImage(2)\"><IMG SRC=\"../002_0412/PREVIEW/IMG2.JPG\"></A>\n"
    + "<IMG SRC=\"TITLE.GIF\">\n"
    + "<A HREF=\"javascript:ShowImage(3)\"><IMG SRC=\"../010_1225/PREVIEW/IMG1.JPG\"></A>\n"
    + "<A HREF=\"javascript:ShowImage(4)\"><IMG SRC=\"../010_1225/PREVIEW/IMG2.JPG\"></A>\n"
    + "<A HREF=\"javascript:ShowImage(5)\"><IMG SRC=\"../010_1225/PREVIEW/IMG3.JPG\"></A>\n"
    + "</BODY>\n</HTML>\n";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private File photos;
  private HttpServer server;

  @Before
  public void writeLibraries() throws IOException
  {
    photos = temp.newFolder("photos");
    for (int i = 0; i < LIBRARIES.length; i++) writeLibrary(LIBRARIES[i], IMAGES[i]);
    for (String name : REFUSED) writeLibrary(name, 1);
    // A plain file with a library-shaped name, which the expected index leaves out.
    new File(photos, "003_0101").createNewFile();
  }

  @After
  public void stopServer()
  {
    // Only serve() sets server; JUnit makes a fresh instance per test, so file-URL tests leave it
    // null.
    if (server != null) server.stop(0);
  }

  private void writeLibrary(String name, int images) throws IOException
  {
    File preview = new File(photos, name + "/PREVIEW");
    preview.mkdirs();
    String html = "<HTML>\n<HEAD><TITLE>" + name + "</TITLE>\n<SCRIPT LANGUAGE=\"JavaScript\" SRC=\"../../HTML/INDEX1.JS\"></SCRIPT>\n</HEAD>\n"
      + "<BODY BGCOLOR=\"#FFFFFF\">\n<IMG SRC=\"../../HTML/TITLE.GIF\">\n";
    // Numbering restarts at 1 in every library, unlike the merged index.
    for (int i = 1; i <= images; i++) html += "<A HREF=\"javascript:ShowImage(" + i + ")\"><IMG SRC=\"../PREVIEW/IMG" + i + ".JPG\"></A>\n";
    Files.write(new File(preview, "INDEX1.HTM").toPath(), (html + "</BODY>\n</HTML>\n").getBytes("ISO-8859-1"));
  }

  private LibView load(URL codeBase)
  {
    LibView libView = new LibView();
    libView.setStub(new LibViewPage(codeBase));
    return libView;
  }

  /** Serves the photos folder; a folder is answered with a directory page of HREF entries. */
  private URL serve() throws IOException
  {
    // Port 0 lets the system pick a free port on loopback only.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange ->
    {
      // The request path is resolved under the photos folder.
      File file = new File(photos, exchange.getRequestURI().getPath());
      byte body[] = null;
      if (file.isDirectory())
      {
        String page = "<HTML><BODY>\n";
        // File.list gives no set order, so matching INDEX2 needs the names ordered after listing.
        for (String name : file.list())
        {
          // The trailing slash marks folders in the page.
          String entry = name + (new File(file, name).isDirectory() ? "/" : "");
          page += "<A HREF=\"" + entry + "\">" + entry + "</A>\n";
        }
        body = page.getBytes("ISO-8859-1");
      }
      else if (file.isFile()) body = Files.readAllBytes(file.toPath());
      // A length of -1 sends no body, so a missing path such as dirlist.txt in the directory-page
      // test gets a bare 404.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  @Test
  public void aboutPageHoldsVersion()
  {
    assertTrue(new LibView().getAboutDocument().contains("<p>Version 1.0.2</p>"));
  }

  @Test
  public void mergedIndexFromFolder() throws IOException
  {
    assertEquals(INDEX2, load(photos.toURI().toURL()).getIndex2Document());
    // A folder without libraries yields an empty string.
    assertEquals("", load(temp.newFolder("empty").toURI().toURL()).getIndex2Document());
  }

  @Test
  public void mergedIndexViaDirlist() throws IOException
  {
    // Unsorted and naming the refused abc_0101, yet the expected index is unchanged.
    Files.write(new File(photos, "dirlist.txt").toPath(), "010_1225\nabc_0101\n002_0412\n001_0305\n".getBytes("ISO-8859-1"));
    assertEquals(INDEX2, load(serve()).getIndex2Document());
  }

  @Test
  public void mergedIndexViaDirectoryPage() throws IOException
  {
    assertEquals(INDEX2, load(serve()).getIndex2Document());
  }

  @Test
  public void menu2CountsEachLibraryAndMenu3ShowsTotal() throws IOException
  {
    LibView libView = load(photos.toURI().toURL());
    String menu2 = libView.getMenu2Document();

    // Each row must appear after the previous one, which enforces ascending order.
    int last = -1;
    for (String row : new String[] { "001_0305</td>\n<td>1 images", "002_0412</td>\n<td>2 images", "010_1225</td>\n<td>3 images" })
    {
      assertTrue(row, menu2.indexOf(row) > last);
      last = menu2.indexOf(row);
    }
    for (String name : REFUSED) assertFalse(name, menu2.contains(name));
    assertTrue(menu2.endsWith("</center>\n</body>\n</html>\n"));
    // The total is 1 + 2 + 3 images.
    assertTrue(libView.getMenu3Document().contains("Total: 6 images"));
  }

  @Test
  public void refusedReadPutsSecurityProblemInBodyFrame() throws IOException
  {
    // Any file permission under this prefix is refused; all other checks pass, including the reset
    // in the finally block.
    final String refused = photos.getPath();
    LibView libView = load(photos.toURI().toURL());
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Frames printed by JSObject.call are captured here.
    System.setOut(new PrintStream(printed, true));
    System.setSecurityManager(new SecurityManager()
    {
      @Override
      public void checkPermission(Permission perm)
      {
        if (perm instanceof FilePermission && perm.getName().startsWith(refused)) throw new SecurityException("refused " + perm.getName());
      }
    });
    try
    {
      libView.getMenu2Document();
    }
    finally
    {
      // Restore both before asserting, so a failure cannot leave later tests under the manager.
      System.setSecurityManager(null);
      System.setOut(out);
    }

    String frame = printed.toString();
    // Skips everything printed before the Body frame.
    frame = frame.substring(frame.indexOf("== frame Body ==\n<html>"));
    assertTrue(frame.contains("security settings stopped the applet"));
    assertTrue(frame.contains("<h2>Stack Trace</h2><pre>\njava.lang.SecurityException: refused " + refused));
    assertTrue(frame.contains("at LibView.getMenu2Document"));
  }
}
