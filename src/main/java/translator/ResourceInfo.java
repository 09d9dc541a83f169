package translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Container for abstract information about a resource. It contains the
 * information about any resource. E.g. name, type, path, source and target
 * languages, etc.
 */
public class ResourceInfo {

  /**
   * Null when built from a map or with no arguments, in which case saveInfo writes nothing.
   */
  String infoPath;
  /**
   * Maps info file keys to their values as strings.
   */
  HashMap hm;

  /** Creates resource info object and loads it from the given info file */
  public ResourceInfo(String infoPath) {
    this.infoPath = infoPath;
    hm = new HashMap();
    loadInfo();
  }

  /** Creates resource info object with given HashMap */
  public ResourceInfo(HashMap hm) {
    this.hm = hm;
  }

  /** Constructor */
  public ResourceInfo() {
    hm = new HashMap();
  }

  /** Sets an entry */
  public void setEntry(String key, String value) {
    hm.put(key, value);
  }

  /** Loads info from file */
  private void loadInfo() {
    // A missing or unreadable file leaves the map empty; the exception is ignored.
    try {
      File file = new File(infoPath);
      FileInputStream fis = new FileInputStream(file);
      BufferedReader in = new BufferedReader( new InputStreamReader(fis, "UTF-8"));
      while (true) {
        String line = in.readLine();
        if (line == null)
          break;
        int i;
        // Each line is split at its first '=', so the value may itself contain '='; lines without
        // '=' are ignored. The key is not trimmed.
        if (line.length() > 0 && (i = line.indexOf('=')) != -1) {
          String key = line.substring(0, i);
          String value = line.substring(i + 1);
          if (value != null && key != null)
            hm.put(key, value);
        }
      }
      // Only the raw stream is closed, and only when reading finishes without an exception.
      fis.close();
    } catch (IOException e) {
    }
  }

  /** Saves resource info */
  public void saveInfo() {
    // No file is written when there is no info path.
    if (infoPath == null || infoPath.length() <= 0)
      return;
    try {
      File file = new File(infoPath);
      FileOutputStream out = new FileOutputStream(file);
      BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
      // HashMap order is unspecified, so the written key order can differ from the file that was
      // read.
      Iterator i = hm.keySet().iterator();
      while (i.hasNext()) {
        String key = (String)i.next();
        String value = (String)hm.get(key);
        awriter.write(key + "=" + value);
        awriter.newLine();
      }
      awriter.close();
      out.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /** Gets resource info path */
  public String getInfoPath() {
    return infoPath;
  }

  /** 
   * Gets driver file name from resource info object. Can return null if there
   * is no "Driver file" information in resource info file.
   */
  public String getDriverFile() {
    // Relative paths beginning "resources" or "lib" are resolved against the application package
    // path; the result is trimmed, unlike getName or getType.
    String s = (String)hm.get("Driver file");
    if (s == null || s.length() == 0)
      return null;
    if (s.startsWith("resources") || s.startsWith("lib"))
      s = AppPreferences.packagePath + s;
    return s.trim();
  }

  /** 
   * Gets driver class name from resource info object. Can return null if there
   * is no "Driver class" information in info file.
   */
  public String getDriverClass() {
    String s = (String)hm.get("Driver class");
    if (s == null || s.length() == 0)
      return null;
    return s.trim();
  }
  
  /** 
   * Gets user name from resource info object. Can return null if there
   * is no "User name" information in info file.
   */
  public String getUserName() {
    String s = (String)hm.get("User name");
    if (s == null || s.length() == 0)
      return null;
    return s.trim();
  }

  /** 
   * Gets password from resource info object. Returns an empty string if there
   * is no "Password" information in info file.
   */
  public String getPassword() {
    // A missing password yields an empty string, not null, unlike the other connection getters.
    String s = (String)hm.get("Password");
    if (s == null || s.length() == 0)
      return "";
    return s.trim();
  }

  /** 
   * Gets connection URL from resource info object. Can return null if there
   * is no "Connection URL" information in info file.
   */
  public String getConnectionURL() {
    String s = (String)hm.get("Connection URL");
    if (s == null || s.length() == 0)
      return null;
    return s.trim();
  }
  
  /**
   * Gets class path from resource info object. Can return null if there is no
   * "Class path" information in info file.
   */
  public String getClassPath() {
    String s = (String)hm.get("Class path");
    if (s == null || s.length() == 0)
      return null;
    return s.trim();
  }

  /** Gets type from resource info object */
  public String getType() {
    // Defaults to "dictionary" when no type is given.
    String s = (String)hm.get("Type");
    if (s == null || s.length() == 0)
      return "dictionary";
    return s;
  }

  /** Gets path from resource info object */
  public String getResourcePath() {
    String s = (String)hm.get("Path");
    if (s == null || s.length() == 0)
      return null;
    if (s.startsWith("resources") || s.startsWith("lib"))
      s = AppPreferences.packagePath + s;
    return s.trim();
  }

  /** 
   * Gets resource address from resource info object. Can return null if there
   * is no "Internet address" information in info file.
   */
  public String getResourceAddress() {
    String s = (String)hm.get("Internet address");
    if (s == null || s.length() == 0)
      return null;
    return s.trim();
  }

  /** Gets name from resource info object */
  public String getName() {
    String s = (String)hm.get("Name");
    if (s == null || s.length() == 0)
      return null;
    return s;
  }

  /** Gets author from resource info object */
  public String getAuthor() {
    String s = (String)hm.get("Author");
    if (s == null || s.length() == 0)
      return "Unknown";
    return s;
  }

  /** Gets source language from resource info object */
  public String getSource() {
    String s = (String)hm.get("Source language");
    if (s == null || s.length() == 0)
      return "Source";
    return s;
  }

  /** Gets target language from resource info object */
  public String getTarget() {
    String s = (String)hm.get("Target language");
    if (s == null || s.length() == 0)
      return "Target";
    return s;
  }

  /** Gets description from resource info */
  public String getDescription() {
    String s = (String)hm.get("Description");
    if (s == null)
      return "";
    return s;
  }

  /** 
   * Gets entries separator from resource info. Returns the line separator if
   * there is no "Entries separator" in resource info file.
   */
  public String getEntrySeparator() {
    // Falls back to the platform line separator held in AppPreferences.
    String s = (String)hm.get("Entries separator");
    if (s == null || s.length() == 0)
      return AppPreferences.ls;
    return s;
  }

  /** 
   * Gets key/entry separator from resource info. Key/entry separator separates
   * word from entries in dictionary resources. Returns an empty string if there
   * is no "Entry word separator" information in info file.
   */
  public String getKeyEntrySeparator() {
    String s = (String)hm.get("Entry word separator");
    if (s == null || s.length() == 0)
      return "";
    return s;
  }

  /** Gets priority from resource info object */
  public int getPriority() {
    String s = (String)hm.get("Priority");
    if (s == null || s.length() == 0)
      return 1;
    // A non-numeric value throws NumberFormatException; the same applies to getSearchColumn and
    // getZoom.
    return Integer.parseInt(s);
  }

  /**
   * Gets column number that should be searched in a tab separated dictionary file.
   * Can return "-1" if there is no "Search column" information in info file.
   * Default value is -1.
   */
  public int getSearchColumn() {
    String s = (String)hm.get("Search column");
    if (s == null || s.length() == 0)
      return -1;
    return Integer.parseInt(s);
  }

  /**
   * Gets text delimiter from resource info object. Returns null if no text
   * delimiter is written in resource info.
   */
  public String getTextDelimiter() {
    String s = (String)hm.get("Text delimiter");
    if (s == null || s.length() == 0)
      return null;
    return s;
  }

  /** 
   * Gets encoding of a resource file. No encoding means default encoding.
   */
  public String getEncoding() {
    String s = (String)hm.get("Encoding");
    // Falls back to the JVM default file encoding.
    if (s == null || s.length() == 0)
      return System.getProperty("file.encoding");
    return s;
  }

  /** 
   * Gets secret key from resource info. Can return null.
   */
  public String getSecretKey() {
    String s = (String)hm.get("Secret key");
    if (s == null || s.length() == 0)
      return null;
    return s;
  }
  
  /** 
   * Gets prefix url from resource info. Returns an empty string if there is no
   * "Address start" information in info file.
   */
  public String getPrefix() {
    String s = (String)hm.get("Address start");
    if (s == null || s.length() == 0)
      return "";
    return s;
  }

  /**
   * Gets suffix url from resource info. Returns an empty string if there is no
   * "Address end" information in info file.
   */
  public String getSuffix() {
    String s = (String)hm.get("Address end");
    if (s == null || s.length() == 0)
      return "";
    return s;
  }

  /**
   * Gets the service name from resource info. Can return null if there is no
   * "Service" information in info file.
   */
  public String getService() {
    String s = (String)hm.get("Service");
    if (s == null || s.length() == 0)
      return null;
    return s;
  }

  /**
   * Gets stylesheet path from resource info object. It can return null.
   */
  public String getStyleSheetPath() {
    // Only "styles" prefixes are resolved against the package path, and the value is not trimmed.
    String s = (String)hm.get("Style");
    if (s == null || s.length() == 0)
      return null;
    if (s.startsWith("styles"))
      s = AppPreferences.packagePath + s;
    return s;
  }

  /**
   * Gets info about method (POST or GET). Return "true" if it is POST. 
   */
  public boolean getMethod() {
    String s = (String)hm.get("POST method");
    // Only "yes", in any case, counts as true; any other value or a missing key gives false.
    return s != null && s.equalsIgnoreCase("yes");
  }

  /**
   * Gets info whether JavaScript should be blocked.
   */
  public boolean blockJavaScript() {
    String s = (String)hm.get("Block JavaScript");
    return s != null && s.equalsIgnoreCase("yes");
  }

  /**
   * Gets zoom scale.
   */
  public int getZoom() {
    String s = (String)hm.get("Zoom");
    if (s == null || s.length() == 0)
      return 0;
    return Integer.parseInt(s);
  }

  /**
   * Returns true if only those memory fragments should be replaced that are
   * non-translatable according to the translation memory.
   */
  public boolean isNontranslatablesOnly() {
    String s = (String)hm.get("Non-translatable fragments only");
    return s != null && s.equalsIgnoreCase("yes");
  }

  /**
   * Returns true if only those memory fragments should be replaced that follow
   * memory's regular expression pattern.
   */
  public boolean isRegExOnly() {
    String s = (String)hm.get("Regular expressions only");
    return s != null && s.equalsIgnoreCase("yes");
  }

  /** Returns true if resource is read only */
  public boolean isReadOnly() {
    String s = (String)hm.get("Read only");
    return s != null && s.equalsIgnoreCase("yes");
  }

  /** Returns match case info for TMX resource */
  public boolean isMatchCase() {
    String s = (String)hm.get("Match case");
    // An explicit entry overrides the global case-matching preference, which applies only when the
    // key is absent.
    if (s != null)
      return s.equalsIgnoreCase("yes");
    return AppPreferences.memCaseMatch;
  }

  /** Returns terms check info for the resource */
  public boolean isTermsCheck() {
    // An explicit entry overrides the global glossary consistency preference.
    String s = (String)hm.get("Terms check");
    if (s != null)
      return s.equalsIgnoreCase("yes");
    return AppPreferences.consistencyCheckGlossary;
  }
}
