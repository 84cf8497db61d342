/*
 * Builds HTML pages from templates bundled with the class and from each library's
 * PREVIEW/INDEX1.HTM file under the applet's code base. Library directories are found once and
 * cached: by listing the local directory when the code base is a file: URL, or by reading a
 * listing over HTTP. Only names that pass isImageSubdirectory are kept. getMenu2Document sets
 * totalImageCount and getMenu3Document reads it, so menu 2 must be built first. Security errors
 * replace the Body frame with an error page through a JavaScript call.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import netscape.javascript.JSObject;

public class LibView extends Applet
{
  /**
   * Returns a fixed HTML page built from constant strings; it reads no files and has no failure
   * path.
   */
  public String getAboutDocument()
  {
    String html = "";

    html += "<html><head><title>Casio Library Indexer</title></head><body bgcolor=\"#D1D1D1\">\n";
    html += "<h1>Casio Library Indexer</h1>\n";
    html += "<p>Version 1.0.2</p>\n";
    html += "<p>19 December 2001</p>\n";
    html += "<p>By <a href=\"mailto:author@mail.example\">Sam Taylor</a></p>\n";
    html += "<p><a href=\"http://www.author.example/home/\">http://www.author.example/home/</a></p>\n";
    html += "</body></html>\n";

    return html;
  }


  /**
   * Merges every library's INDEX1.HTM into one page, using the head of the first library's file
   * (after sorting) and the body of each file in sorted order. On an I/O or security error it
   * returns whatever HTML was built so far.
   */
  public String getIndex2Document()
  {
    String html = "";

    try
    {
      String libs[] = getLibraries();
      // Sorting makes both the header source and the running image numbers follow directory-name
      // order, matching the library order in getMenu2Document.
      shellSort(libs, true);
      // With no libraries an empty string is returned and no file is opened.
      if (libs.length == 0) return html;

      String rawIndex1Line;
      BufferedReader reader = libraryReader(libs[0] + "/PREVIEW/INDEX1.HTM");
      while ((rawIndex1Line = reader.readLine()) != null)
      {
        // Strip the '../../HTML/' prefix from the INDEX1.JS reference
        int jspos = rawIndex1Line.indexOf("../../HTML/INDEX1.JS");
        if (jspos != -1) rawIndex1Line = rawIndex1Line.substring(0, jspos) + rawIndex1Line.substring(jspos + "../../HTML/".length());

        html += rawIndex1Line + "\n";
        // The header copy stops after the first line starting with <BODY, so that line is included
        // once and the libraries' bodies follow it.
        if (rawIndex1Line.startsWith("<BODY")) break;
      }
      reader.close();

      int imageIndex = 0;

      for (int index1 = 0; index1 < libs.length; index1++)
      {
        String rawLibIndex1Line;
        BufferedReader libReader = libraryReader(libs[index1] + "/PREVIEW/INDEX1.HTM");

        while ((rawLibIndex1Line = libReader.readLine()) != null) if (rawLibIndex1Line.startsWith("<BODY")) break;
        while ((rawLibIndex1Line = libReader.readLine()) != null)
        {
          if (rawLibIndex1Line.startsWith("</BODY")) break;

          // Replace the arguments of the javascript: call with a running image index
          int pos = rawLibIndex1Line.indexOf("javascript:");
          if (pos != -1)
          {
            // The numbering continues across libraries, so a page's calls get 0..n-1 in output
            // order. For example, with imageIndex 7, "javascript:show(3,4)" becomes
            // "javascript:show(7)". Only the first call on a line is rewritten.
            int p1 = rawLibIndex1Line.indexOf("(", pos) + 1;
            int p2 = rawLibIndex1Line.indexOf(")", p1);
            rawLibIndex1Line = rawLibIndex1Line.substring(0, p1) + (imageIndex++) + rawLibIndex1Line.substring(p2);
          }

          // Remove the '../../HTML/' prefix
          pos = rawLibIndex1Line.indexOf("../../HTML/");
          if (pos != -1) rawLibIndex1Line = rawLibIndex1Line.substring(0, pos) + rawLibIndex1Line.substring(pos + "../../HTML/".length());

          // Add the library directory to the PREVIEW urls
          pos = rawLibIndex1Line.indexOf("../PREVIEW");
          // Keeps the "../" and inserts the library name before "/PREVIEW". For example, with
          // library 012_0305, "../PREVIEW/a.jpg" becomes "../012_0305/PREVIEW/a.jpg".
          if (pos != -1) rawLibIndex1Line = rawLibIndex1Line.substring(0, pos + 3) + libs[index1] + rawLibIndex1Line.substring(pos + 2);

          html += rawLibIndex1Line + "\n";
        }
        libReader.close();
      }

      // The closing tags are written here because each library's </BODY line ends its copy loop
      // and is never output.
      html += "</BODY>\n</HTML>\n";
    }
    catch (SecurityException sex)
    {
      handleSecurityException(sex);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }

    return html;
  }

  /**
   * Expands menu2.htm: the part before the first <center> line is written once, the part from
   * <center> through "</table>" is repeated for each library, and the part after "</table>" is
   * written once.
   */
  public String getMenu2Document()
  {
    String html = "";

    try
    {
      BufferedReader menu2Reader;
      String rawMenu2Line;

      menu2Reader = supportReader("menu2.htm");
      while ((rawMenu2Line = menu2Reader.readLine()) != null)
      {
        if (rawMenu2Line.startsWith("<center>"))
        {
          // Only the tag is kept here; any text after <center> on that line is written at the
          // start of each library's block instead.
          html += "<center>\n";
          break;
        }
        html += rawMenu2Line + "\n";
      }

      // Reset before counting so that repeated calls do not add to an earlier total.
      totalImageCount = 0;
      String libs[] = getLibraries();
      shellSort(libs, true);
      for (int index1 = 0; index1 < libs.length; index1++)
      {
        int imagesInLibrary = countLibraryImages(libs[index1]);
        totalImageCount += imagesInLibrary;

        menu2Reader.close();
        // The template is reopened for each library because a BufferedReader cannot rewind to the
        // <center> line.
        menu2Reader = supportReader("menu2.htm");
        while ((rawMenu2Line = menu2Reader.readLine()) != null)
        {
          if (rawMenu2Line.startsWith("<center>"))
          {
            html += rawMenu2Line.substring("<center>".length()) + "\n";
            break;
          }
        }

        while ((rawMenu2Line = menu2Reader.readLine()) != null)
        {
          if (rawMenu2Line.equals("</table>"))
          {
            html += rawMenu2Line + "\n";
            break;
          }

          int libnameIndex = rawMenu2Line.indexOf("<!--#libname-->");
          // Each placeholder is replaced only at its first position on a line.
          if (libnameIndex != -1) rawMenu2Line = rawMenu2Line.substring(0, libnameIndex) + libs[index1] + rawMenu2Line.substring(libnameIndex + "<!--#libname-->".length());

          int libcountIndex = rawMenu2Line.indexOf("<!--#libcount-->");
          if (libcountIndex != -1) rawMenu2Line = rawMenu2Line.substring(0, libcountIndex) + imagesInLibrary + rawMenu2Line.substring(libcountIndex + "<!--#libcount-->".length());

          html += rawMenu2Line + "\n";
        }
      }

      menu2Reader.close();
      menu2Reader = supportReader("menu2.htm");
      while ((rawMenu2Line = menu2Reader.readLine()) != null)
      {
        if (rawMenu2Line.equals("</table>")) break;
      }

      while ((rawMenu2Line = menu2Reader.readLine()) != null)
      {
        html += rawMenu2Line + "\n";
      }
      menu2Reader.close();
    }
    catch (SecurityException sex)
    {
      handleSecurityException(sex);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    return html;
  }

  /**
   * Copies menu3.htm and fills the first totalimages placeholder on each line with the count left
   * by the last getMenu2Document call, or 0 if it has not run.
   */
  public String getMenu3Document()
  {
    String html = "";

    try
    {
      String rawMenu3Line;
      BufferedReader menu3Reader = supportReader("menu3.htm");

      while ((rawMenu3Line = menu3Reader.readLine()) != null)
      {
        int totalimagepos = rawMenu3Line.indexOf("<!--#totalimages-->");
        if (totalimagepos != -1)
        {
          rawMenu3Line = rawMenu3Line.substring(0, totalimagepos) + totalImageCount + rawMenu3Line.substring(totalimagepos + "<!--#totalimages-->".length());
        }

        html += rawMenu3Line + "\n";
      }
      menu3Reader.close();
    }
    catch (SecurityException sex)
    {
      handleSecurityException(sex);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    return html;
  }

  /**
   * Counts lines, not calls: a line with two javascript: calls counts once, and header lines count
   * too.
   */
  private int countLibraryImages(String libName) throws IOException
  {
    String rawIndex1Line;
    BufferedReader reader = libraryReader(libName + "/PREVIEW/INDEX1.HTM");
    int count = 0;

    while ((rawIndex1Line = reader.readLine()) != null)
    {
      if (rawIndex1Line.indexOf("javascript:") != -1) count++;
    }
    reader.close();

    return count;
  }



  /**
   * Cached by getLibraries; a non-null value is never refreshed.
   */
  private String libraries[] = null;
  private int totalImageCount = 0;

  private String[] getLibraries()
  {
    if (libraries == null)
    {
      String baseURL = getCodeBase().toString();

      // Only the code-base prefix selects the source. For any other scheme libraries stays null.
      if (baseURL.substring(0, "file:/".length()).equals("file:/"))
        libraries = getLibrariesFromFilesystem(baseURL);

      if (baseURL.substring(0, "http:/".length()).equals("http:/"))
        libraries = getLibrariesViaHTTP();
    }

    return libraries;
  }

  /**
   * Turns a file: code-base URL into a directory path. For example, "file:/home/u/app/" has 'h'
   * after "file:/", so five characters are dropped, giving "/home/u/app/". The trailing part after
   * the last '/' is then cut, giving "/home/u/app".
   */
  private String[] getLibrariesFromFilesystem(String baseURL)
  {
    // Remove file:/some/dir -> /some/dir
    String urlPath = baseURL.substring((baseURL.charAt("file:/".length()) == '/') ? "file:/".length() : "file:".length());
 
    // Drive letter path, need to remove leading / -> D|/
    if ((urlPath.charAt(2) == ':') || (urlPath.charAt(2) == '|'))
      urlPath = urlPath.substring(1);
 
    System.out.println("basedir=" + urlPath);

    // Convert the directory name to OS specific format
    String basedir = urlPath.replace('|', ':');
    basedir = basedir.substring(0, basedir.lastIndexOf('/')).replace('/', File.separatorChar);

    // A path that begins with three separators loses one, leaving two.
    if (basedir.startsWith(new String(new char[] {File.separatorChar, File.separatorChar, File.separatorChar} )))
      basedir = basedir.substring(1);

    System.out.println("final basedir=" + basedir);

    Vector dynlibs = new Vector();
    String contents[] = new File(basedir).list();

    for (int i = 0; i < contents.length; i++)
    {
      if (new File(basedir + File.separator + contents[i]).isDirectory())
      {
        try
        {
          if (isImageSubdirectory(contents[i])) dynlibs.addElement(contents[i]);
        }
        catch (NumberFormatException nfex) {}
      }
    }

    return vectorToStringArray(dynlibs);
  }

  /**
   * A dirlist.txt beside the code base is read first. If it cannot be opened, the code base URL
   * itself is read, which returns whatever listing the server serves.
   */
  private String[] getLibrariesViaHTTP()
  {
    InputStream dirlistStream = null;
    Vector dynlibs = new Vector();

    if (dirlistStream == null)
    {
      try { dirlistStream = new URL(getCodeBase(), "dirlist.txt").openStream(); } catch (Exception ex) {}
    }
 
    if (dirlistStream == null)
    {
      try { dirlistStream = new URL(getCodeBase(), "").openStream(); } catch (Exception ex) { ex.printStackTrace(); }
    }
 
    try
    {
      String rawLine;
      BufferedReader reader = new BufferedReader(new InputStreamReader(dirlistStream));
 
      while ((rawLine = reader.readLine()) != null)
      {
        try
        {
          String urlLine = rawLine;
          int posHREF = urlLine.indexOf("HREF=\"");
          if (posHREF != -1)
          {
            // Takes the text between HREF=" and the next /". For example, <A HREF="012_0305/">
            // gives 012_0305. A line without HREF=" is tested whole, so dirlist.txt can hold bare
            // names. The match is case-sensitive.
            urlLine = urlLine.substring(posHREF + "HREF=\"".length());
            int pos2 = urlLine.indexOf("/\"");
             if (pos2 != -1) urlLine = urlLine.substring(0, pos2);
          }
 
          if (isImageSubdirectory(urlLine)) dynlibs.addElement(urlLine);
        }
        catch (NumberFormatException nfex) {}
      }
      reader.close();
    }
    catch (Exception ex) { ex.printStackTrace(); }

    return vectorToStringArray(dynlibs);
  }

  /**
   * Accepts only eight-character names with '_' at index 3. Indices 0-2 must parse to 0..999, 4-5
   * to 1..12, and 6-7 to 1..31. For example, "012_0305" gives 12, 3 and 5 and is accepted, while
   * "012_1305" fails because 13 exceeds 12.
   */
  private boolean isImageSubdirectory(String dirName)
  {
    if (dirName.length() != 8) return false;
    if (!dirName.substring(3, 4).equals("_")) return false;

    try
    {
      int d = Integer.parseInt(dirName.substring(0, 3));
      int m = Integer.parseInt(dirName.substring(4, 6));
      int y = Integer.parseInt(dirName.substring(6, 8));

      if ((d >= 0) && (d <= 999) && (m >= 1) && (m <= 12) && (y >= 1) && (y <= 31)) return true;
    }
    catch (NumberFormatException nfex) {}

    return false;
  }

  private InputStream supportStream(String resource)
  {
    // A relative name resolves against this class's package, so the templates ship alongside the
    // class file.
    return getClass().getResourceAsStream(resource);
  }

  private BufferedReader supportReader(String resource)
  {
    return new BufferedReader(new InputStreamReader(supportStream(resource)));
  }

  /**
   * Returns null after printing the error; libraryReader turns that into an IOException.
   */
  private InputStream libraryStream(String resource)
  {
    try
    {
      return new URL(getCodeBase(), resource).openConnection().getInputStream();
    }
    catch (MalformedURLException muex)
    {
      muex.printStackTrace();
    }
    catch (IOException ioex)
    {
      ioex.printStackTrace();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    System.out.println("open failed");
    return null;
  }

  /**
   * Converts the null that libraryStream returns into an IOException, so callers stop in their
   * IOException handler.
   */
  private BufferedReader libraryReader(String resource) throws IOException
  {
    InputStream stream = libraryStream(resource);
    if (stream == null) throw new IOException("open failed: " + resource);
    return new BufferedReader(new InputStreamReader(stream));
  }

  private String getHtmlExceptionReport(Exception ex, String html)
  {
    StringWriter stackTrace = new StringWriter();
    ex.printStackTrace(new PrintWriter(stackTrace));
    // Appends the trace to the given HTML inside a pre block and then closes the body and html
    // tags.
    html += "<h2>Stack Trace</h2><pre>\n" + stackTrace.toString() + "\n</pre></body></html>";
    return html;
  }

  /**
   * Loads secprob.htm, appends the exception's stack trace, and shows the result in the Body
   * frame. If reading the template fails, that reading error's trace is appended to the partial
   * page instead.
   */
  private void handleSecurityException(SecurityException sex)
  {
    BufferedReader rdr = supportReader("secprob.htm");
    String rawline;
    String html = "";

    try
    {
      while ((rawline = rdr.readLine()) != null) html += rawline + "\n";
      rdr.close();
      html = getHtmlExceptionReport(sex, html);
    }
    catch (Exception ioex)
    {
      html = getHtmlExceptionReport(ioex, html);
    }

    setFrame("Body", html);
  }
  
  private void setFrame(String frameName, String htmlSource)
  {
    try
    {
             Object args[] = { frameName, htmlSource };
             // Calls the page's JavaScript setFrame(name, html) through LiveConnect. Any failure,
             // including a missing JavaScript bridge, is only printed.
             JSObject.getWindow(this).call("setFrame", args);
    }
    catch (Exception ex)
    {
             ex.printStackTrace(); 
    }
  }


  /**
   * Shell sort with increments 1, 4, 13, 40 and so on, using 1-based indices where array[i-1] is
   * element i. For a length of 5, span grows to 13, and the passes use gaps 4 and then 1. The
   * final gap-1 pass is a plain insertion sort. Elements are compared with compareTo, so the order
   * is case-sensitive.
   */
  private void shellSort(String array[], boolean ascending)
  {
    int span = 1;

    do span = span * 3 + 1; while (span <= array.length);

    do
    {
      span /= 3;

      for (int index1 = span + 1; index1 <= array.length; index1++)
      {
        int index2 = index1;
        String buf = array[index1 - 1];

        do
        {
          String item = array[index2 - span - 1];
          boolean compResult = ascending ? (item.compareTo(buf) > 0) : (item.compareTo(buf) < 0);

          if (!compResult) break;
          array[index2 - 1] = array[index2 - span - 1];
          index2 -= span;
        }
        while (index2 > span);

        array[index2 - 1] = buf;
      }
    }
    while (span != 1);
  }      

  /**
   * Copies the elements' toString values in vector order into a new array, which is empty for an
   * empty vector.
   */
  private String[] vectorToStringArray(Vector vec)
  {
    String array[] = new String[vec.size()];

    for (int i = 0; i < array.length; i++)
    {
      array[i] = vec.elementAt(i).toString();
    }

    return array;
  }
}
