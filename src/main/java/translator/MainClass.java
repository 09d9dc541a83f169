/*
 * Starts the desktop application. main sets JVM system properties and then runs the constructor on
 * the Swing event thread. The constructor rejects old Java runtimes, finds the resource directory
 * from where this class was loaded, loads preferences, and installs and tunes the Swing look and
 * feel. It then creates the resource folders, checks the licence, shows the EULA when asked and
 * builds the MainView. After that, main may start the rendezvous server, and the static mv and rvs
 * fields are exposed through getters. The other static helpers extend a class loader, read the
 * date from internet daytime servers, report heap use and raise UI font sizes.
 */
package translator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.Painter;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import translator.server.RendezVousServer;
import translator.ui.MacOSKeyBindings;

/**
 * Application entry point, instantiates the MainView
 */

public class MainClass {
    
    /**
     * Null until the first constructor run computes it. Because it is static, the path lookup and
     * the preference loading run at most once per JVM, however many times MainClass is
     * constructed.
     */
    private static String packagePath;
    /**
     * Set by startServer's worker and cleared by stopServer, so getServer returns null before the
     * server is created and after it is stopped.
     */
    private static RendezVousServer rvs;
    /**
     * Assigned only when the MainView constructor returns normally. It stays null if that
     * constructor throws, and the launch error handler tests for this to decide whether to exit.
     */
    private static MainView mv;

    /**
     * Builds the whole startup sequence in a fixed order. Preferences must be loaded before
     * setLookAndFeel reads laf, screen and font settings. The look and feel must be installed
     * before the EULA view or the MainView creates any component, so those components pick up the
     * new defaults.
     */
    public MainClass() {
        String javaVersion = System.getProperty("java.version");
        // Runtimes up to Java 8 report versions such as "1.8.0_292", while Java 9 and later start
        // with the major number. A "1." prefix therefore stops the launch with status 0 after the
        // dialog.
        if ( (javaVersion != null) && (javaVersion.startsWith("1.") ) ) {
            JOptionPane.showMessageDialog(null, "Unsupported Java version " + javaVersion + " detected. Please install the latest version of CafeTran Espresso.");
            System.exit(0);
        }
        System.out.println("Java version=" + javaVersion);
        System.out.println("Classpath=" + System.getProperty("java.class.path"));
        //Work out the resources path and load the preferences
        if (packagePath == null) {
            //This will give the .jar file path
            String res = "MainClass.class";
            // For a class packed in a jar this is a URL path like
            // "file:/opt/app/<jar>!/translator/MainClass.class". For a class on disk it is the
            // plain class file path.
            packagePath = getClass().getResource(res).getPath();

            int ci = packagePath.indexOf("Cafetran.jar");
            if (ci != -1) {
                //Find the file: addresses to start from so we can remove it
                int fi = packagePath.indexOf("file:/") + 5;
                packagePath = packagePath.substring(fi, ci);
                //And handle any spaces in the path contributed by "%20" characters
                packagePath = packagePath.replaceAll("%20", " ");
            }
            else {
                //Probably running from a build directory
                int i = packagePath.lastIndexOf("build");
                if (i != -1) {
                    // Example: "/home/u/proj/build/classes/translator/MainClass.class" is cut at
                    // the last "build", which gives "/home/u/proj/resources/". Any "%20" becomes a
                    // space because getResource returns URL-encoded paths.
                    packagePath = packagePath.substring(0, i) + "resources/";
                    packagePath = packagePath.replaceAll("%20", " ");
                }
            }

            // If neither the jar name nor a "build" segment is found, the raw resource path is
            // passed on unchanged.
            AppPreferences.setPaths(packagePath);
            AppPreferences.setAppPreferences();
            KeyPreferences.setKeyPreferences();
        }

        System.out.println("Cafetran dir=" + AppPreferences.packagePath);
        // Runs after the preferences are loaded, because it reads laf, theme, colour and font
        // settings. It may also rewrite laf and several size preferences.
        setLookAndFeel();

        //Check/create required folders
        String[] resourceDirs = {"abbreviations" , "databases", "glossaries", "images", "memories", "placeables", "shortcuts", "spellchecker"};
        // mkdirs creates any missing parents and does nothing for folders that already exist. Its
        // boolean result is ignored, so a folder that cannot be created does not stop the launch.
        for (String dir : resourceDirs) {
            new File(AppPreferences.packagePath + "/resources/" + dir).mkdirs();
        }

        //Check the licence
          AppPreferences.isTrialVersion = !License.validateLicense();

        // This block only prints values to standard output, and only when the stored and current
        // system IDs match. Nothing in it changes isTrialVersion.
        if (AppPreferences.isTrialVersion) {
            //Print the current and the reference dates for comparison
            if ( (AppPreferences.mySystemID != null) && (AppPreferences.mySystemID.equals(AppPreferences.systemID)) ) {

                Calendar calendar = Calendar.getInstance();                // current date
                System.out.println(calendar.getTimeInMillis());
                Calendar calendar2 = Calendar.getInstance();
                calendar2.set(2024, 4, 7);
                System.out.println(calendar2.getTimeInMillis());
                long t = 1687159147243l;
                calendar2.setTimeInMillis(t);
                System.out.println(calendar.compareTo(calendar2));
            }

        }
        //Do the EULA if required
        if (AppPreferences.EULAShow) {
            // No separator is added here, so this path relies on AppPreferences.packagePath
            // already ending with one, as the computed paths above do.
            String path = AppPreferences.packagePath + "eula.txt";
            File file = new File(path);
            new EULAView(file, "End User License Agreement");
        }
        
        // Any exception from building the main window is caught here. The user sees the full stack
        // trace and can choose to reset the preferences before the application decides whether to
        // keep running.
        try {
            //Start the MainView
            mv = new MainView();
        } catch (Exception e) {
            if (mv != null) {
                ProjectView pv = mv.getProjectView();
                if (pv != null && pv.getProject() != null) {
                    e.printStackTrace();
                }
                else {
                    e.printStackTrace();
                }
            }
            else {
                e.printStackTrace();
            }
            // Renders the stack trace into a string so it can serve as the dialog message.
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter( result );
            e.printStackTrace( printWriter );

            String[] options = {"Check your system and start again", "Reset CafeTran"};
            // The result is the index of the chosen option, or -1 when the dialog is closed. So
            // only picking the second button (index 1) clears the preferences.
            int i = JOptionPane.showOptionDialog(null, result.toString(), "We've had a problem with the launch!", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
            if (i == 1) {
                //"Reset CafeTran" clears the preferences
                AppPreferences.clearPrefs();
            }
            // Without a main window there is nothing to keep the application alive, so the process
            // ends with status 0 whichever option was picked.
            if (mv == null) {
                System.exit(0);
            }
        }
    }
    
    
    /**
     * The arguments are accepted but do not affect startup.
     */
    public static void main(String[] args) {
        if (args != null) {
            if (args.length > 0) {
            }
        }

        // These properties are set before any AWT or Swing class is used, because settings such as
        // the screen menu bar and the application name are read when the toolkit starts.
        // allowRestrictedHeaders lets the JDK HTTP client send headers it normally blocks.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        String os = System.getProperty("os.name");
        if (os.startsWith("Mac OS")) {
            System.setProperty("apple.laf.useScreenMenuBar","true");
            System.setProperty("apple.awt.application.name","CafeTran");
            System.setProperty("apple.awt.brushMetalLook","true");
            System.setProperty("apple.awt.antialiasing","true");
        }

        // The constructor runs on the event dispatch thread, so all look-and-feel changes and
        // window creation happen on the Swing thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new MainClass();

                //Start the server if required
                if (AppPreferences.server) {
                    // Called only after the constructor has returned, so mv is already set (or
                    // still null after a failed launch) when the server is given it.
                    startServer();
                }
                
            }
            
        });
    }
    
    /**
     * The parameter list of URLClassLoader's protected addURL(URL). It is used to look that method
     * up by reflection.
     */
    private static final Class[] parameters = new Class[]{URL.class};
    
    /**
     * Adds a URL to a classloader
     * @param u The URL to add
     * @param parent Object whose class loader is used (if the classloader already has the URL, it won't be added) Can be null to use the system classloader
     * @throws IOException if the URL could not be added
     */
    public static void addURL(URL u, Object parent) throws IOException {
        // canLoad turns false if any URL already in the loader has the same file part as u. Such a
        // URL is not added a second time.
        boolean canLoad=true;
        URLClassLoader sysloader;
        if (parent == null) {
            ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
            if (!(systemLoader instanceof URLClassLoader)) {
                throw new IOException("Error, could not add URL to system classloader");
            }
            sysloader = (URLClassLoader)systemLoader;
        }
        else {
            // Requires that the parent's class was loaded by a URLClassLoader; the cast is made
            // without a check. A null loader (the bootstrap loader) reaches the else branch and
            // returns without adding anything.
            sysloader = (URLClassLoader)parent.getClass().getClassLoader();
        }
        if (sysloader != null) {
            URL urls[] = sysloader.getURLs();
            String fileName = u.getFile();
            // Only the file parts are compared. For example, "file:/a/lib.jar" and
            // "jar:file:/a/lib.jar!/" give different strings and count as different entries.
            for(int i=0;i<urls.length;i++) {
                String s = urls[i].getFile();
                if (fileName.equals(s)) {
                    canLoad = false;
                    break;
                }
            }

            if (canLoad) {
                Class sysclass = URLClassLoader.class;
                try     {
                    // addURL is protected in URLClassLoader, so it is fetched by reflection and
                    // made accessible before it is invoked on the chosen loader. Any failure is
                    // printed and turned into an IOException.
                    Method method = sysclass.getDeclaredMethod("addURL",parameters);
                    method.setAccessible(true);
                    method.invoke(sysloader,new Object[]{u});
                } catch (Throwable t)           {
                    t.printStackTrace();
                    throw new IOException("Error, could not add URL to system classloader");
                }//end try catch
            }
            return;
        }
        else {
            return;
        }
    }
    
    /**
     * Start the rendezvous server
     */
    static void startServer() {
        
        // construct holds the work handed to the worker: it creates the server for the current
        // MainView and calls listen on the configured port. finished does nothing, so no result
        // comes back to the UI.
        MySwingWorker worker = new MySwingWorker() {
            
            @Override
            public Object construct() {
                //Start the rendezvous server
                rvs = new RendezVousServer(mv);
                rvs.listen(AppPreferences.port);
                
                return null;
            }
            
            @Override
            public void finished() {
                
            }
        };
        
        worker.start();
    }

    /**
     * Stop the rendezvous server
     */
    static void stopServer() {
        // Clearing rvs after stopping makes a second call a no-op and lets getServer report that
        // no server is running.
        if (rvs != null) {
            rvs.stop();
            rvs = null;
        }

    }
    
    //Getters and setters
    
    public static RendezVousServer getServer() {
        return rvs;
    }
    
    /**
     * Returns null until the constructor has built a MainView without error.
     */
    public static MainView getMainView() {
        return mv;
    }
    
    /**
     * Set the look and feel to that specified by the user {laf}
     */
    private void setLookAndFeel() {
        // Installs a look and feel, then applies size, colour, key-binding and font defaults. Any
        // exception anywhere in the try falls back to the platform look and feel with laf set to
        // "System".
        try {
            // Set System L&F
            if (AppPreferences.laf.equals("System")) {
                String name = UIManager.getSystemLookAndFeelClassName();
                if (name.endsWith("GTKLookAndFeel")) {
                    AppPreferences.laf = "Nimbus";
                    UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
                }
                else if (name.endsWith("WindowsLookAndFeel")) {
                    AppPreferences.laf = "Nimbus";
                    UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
                }
                else if (name.endsWith("AquaLookAndFeel")) {
                    AppPreferences.laf = "Mac OS";
                    UIManager.setLookAndFeel(name);
                }
               
            } else if (AppPreferences.laf.equals("Metal")) {
                UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            } else if (AppPreferences.laf.equals("GTK")) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                AppPreferences.linuxGTK = true;
            } else if (AppPreferences.laf.equals("Windows")) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else if (AppPreferences.laf.equals("Mac OS")) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } else if (AppPreferences.laf.equals("Nimbus")) {
                UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            }

            Toolkit kit = Toolkit.getDefaultToolkit();
            Dimension screenSize = kit.getScreenSize();

            // Sizes are chosen by the first width threshold exceeded. Example: a 2560-pixel-wide
            // screen passes 2400, giving divider 10, toolbar font 20 and HTML font 16. Widths of
            // 2400 or less leave dividerSize and UIFontSizeHTML at their loaded values.
            if (screenSize.width > 3800) {
                AppPreferences.dividerSize = 16;
                AppPreferences.toolBarButtonsFontSize = 28;
                AppPreferences.UIFontSizeHTML = 20;
            }
            else if (screenSize.width > 3000) {
                AppPreferences.dividerSize = 12;
                AppPreferences.toolBarButtonsFontSize = 24;
                AppPreferences.UIFontSizeHTML = 18;
            }
            else if (screenSize.width > 2400) {
                AppPreferences.dividerSize = 10;
                AppPreferences.toolBarButtonsFontSize = 20;
                AppPreferences.UIFontSizeHTML = 16;
            }
            else if (screenSize.width > 1900) {
                AppPreferences.toolBarButtonsFontSize = 18;
            }
            else if (screenSize.width > 1400) {
                AppPreferences.toolBarButtonsFontSize = 14;
            }
            else {
                AppPreferences.toolBarButtonsFontSize = 12;
            }

            //Set the default windows layout for a new user, depending on the screen width
            if (AppPreferences.windowsLayout == 0) {
                if (screenSize.width > 1900) {
                    AppPreferences.windowsLayout = 4;
                    AppPreferences.dockedTabsNames = "Matchboard:2";

                }
                else {
                    AppPreferences.windowsLayout = 3;
                    AppPreferences.autodockName3 = "Matchboard";
                }


            }

            // A user font size above 9 overrides the width-based value. Example: UIFontSize 15 on
            // a 3840-wide screen gives 15 instead of 28.
            if (AppPreferences.UIFontSize > 9) {
                AppPreferences.toolBarButtonsFontSize = AppPreferences.UIFontSize;                
            }

            
            // UIManager.put stores developer defaults, which take precedence over look-and-feel
            // defaults, so these tooltip and pane settings apply whichever look and feel was
            // installed.
            UIManager.put("ToolTip.background", new Color(25, 25, 25) );
            UIManager.put("ToolTip.foreground", new Color(225, 225, 225) );
            UIManager.put("ToolTip.border", BorderFactory.createLineBorder( new Color(150,0,0), 1 ) );
            UIManager.put("ToolTip.font", new Font("SansSerif", Font.BOLD, 12));
            UIManager.put("TabbedPane.contentOpaque", false);
            UIManager.put("Slider.paintValue", false);  //Don't display the slider value (font size)

            //Add the OS X key strokes to the text components
            if (AppPreferences.operatingSystem == 1) {
                if (AppPreferences.laf.equals("Nimbus") || AppPreferences.laf.equals("Metal")) {
                    MacOSKeyBindings bindings = new MacOSKeyBindings();
                    InputMap im = (InputMap)UIManager.get("TextField.focusInputMap");
                    bindings.addOSXKeyStrokes(im);
                    im = (InputMap)UIManager.get("TextArea.focusInputMap");
                    bindings.addOSXKeyStrokes(im);
                    im = (InputMap)UIManager.get("TextPane.focusInputMap");
                    bindings.addOSXKeyStrokes(im);
                }
            }


            //With the Mac OS look and feel, limit the font size to 16 unless the user has set a UI font size
            if (AppPreferences.laf.equals("Mac OS") && AppPreferences.toolBarButtonsFontSize > 16 && AppPreferences.UIFontSize < 10) {
                AppPreferences.toolBarButtonsFontSize = 16;
            }

            if (AppPreferences.laf.equals("Nimbus")) {

                if (!AppPreferences.theme.equals("System")) {
                    // The look-and-feel defaults table belongs to the look and feel installed
                    // above. Entries put here take effect only because that look and feel was set
                    // first.
                    UIDefaults defaults = UIManager.getLookAndFeelDefaults();

                    // A black tforeground2 selects the light Nimbus palette. Any other value
                    // selects the dark palette, which recolours menus, text fields, combo boxes,
                    // tooltips and tables.
                    if (AppPreferences.tforeground2 == Color.BLACK.getRGB()) {
                        UIManager.put("nimbusBase", new Color(140,160,150));
                        UIManager.put("control", new Color(220,230,220));
                    }
                    else {
                        UIManager.put("nimbusBase", new Color(1,4,3));
                        UIManager.put("control", new Color(48,48,48));
                        UIManager.put("text", new Color(200,200,200));
                        UIManager.put("Menu[Enabled].textForeground", new Color(200,200,200));
                        defaults.put("MenuItem[Enabled].textForeground", new Color(200,200,200));
                        defaults.put("CheckBoxMenuItem[Enabled].textForeground", new Color(200,200,200));
                        defaults.put("CheckBox.foreground", new Color(200,200,200));
                        UIManager.put("RadioButtonMenuItem[Enabled].textForeground", new Color(200,200,200));
                        UIManager.put("ComboBox:\"ComboBox.listRenderer\".background", Color.BLACK);

                        UIManager.put("TextField.background", Color.BLACK);
                        defaults.put("ComboBox:\"ComboBox.textField\"[Enabled].backgroundPainter", Color.BLACK);
                        defaults.put("ComboBox[Editable+Focused].backgroundPainter", Color.BLACK);
                        defaults.put("ToolTip[Enabled].backgroundPainter", Color.BLACK);

                        UIManager.put("Table:\"Table.cellRenderer\".background", new Color(24,24,24));
                        UIManager.put("Table.alternateRowColor", new Color(32,32,32));
                        UIManager.put("Table[Enabled+Selected].textBackground", new Color(48,48,48));
                    }

                    //Paint the text panes with their own background colour
                    defaults.put("TextPane[Enabled].backgroundPainter", new Painter<JComponent>() {
                        @Override
                        public void paint(Graphics2D g, JComponent comp, int width, int height) {
                            // Fills with the pane's own background, so a colour set with
                            // setBackground on a text pane shows instead of the Nimbus painter.
                            g.setColor(comp.getBackground());
                            g.fillRect(0, 0, width, height);
                        }
                    });

                    defaults.put("ToolBar:Button[MouseOver].backgroundPainter", new Painter<JComponent>() {
                        @Override
                        public void paint(Graphics2D g, JComponent comp, int width, int height) {
                            // On mouse-over, a toolbar button is filled with a darker shade of its
                            // background, drawn as a raised 3D rectangle.
                            g.setColor(comp.getBackground().darker());
                            g.fill3DRect(0, 0, width, height, true);
                        }
                    });
                }


                // Fonts below 18 points are made bold. Example: 14 gives bold SansSerif 14, and 20
                // gives plain SansSerif 20.
                int fstyle = Font.PLAIN;
                if (AppPreferences.toolBarButtonsFontSize < 18) {
                    fstyle = Font.BOLD;
                 }
                UIManager.getLookAndFeelDefaults().put("defaultFont", new Font("SansSerif", fstyle, AppPreferences.toolBarButtonsFontSize));
            }

            if (AppPreferences.laf.equals("Metal")) {
                UIManager.put("ProgressBar.selectionForeground", Color.WHITE);
                UIManager.put("ProgressBar.selectionBackground", Color.BLACK);
                Color progressColor;

                // Dark grey (64,64,64) stands in when the toolbar background is black. Otherwise
                // the stored RGB value is used.
                Color bcolor = Color.DARK_GRAY;
                if (AppPreferences.toolBarsBackground != Color.BLACK.getRGB()) {
                    bcolor = new Color(AppPreferences.toolBarsBackground);

                }
                // Weighted grey level of the background, from 0 to 255. Dark grey gives 64, which
                // is below 186, so the fixed progress colour is used. A light background such as
                // (230,230,230) gives 230, and the icon colour is used instead.
                int fgrey =(int)(bcolor.getRed() * 0.299 + bcolor.getGreen() * 0.587 + bcolor.getBlue() * 0.114);
                if (fgrey < 186) {
                    progressColor = new Color(0xFF28715F);
                }
                else {
                    progressColor = new Color(AppPreferences.iconsColor);
                }
                UIManager.put("ProgressBar.foreground", progressColor);
                
                // Metal menu fonts are only ever enlarged. Example: a 12-point Menu.font with a
                // toolbar size of 14 becomes 14.0f, while an 18-point font is left unchanged.
                String key = "Menu.font";
                Object value = UIManager.get(key);
                if (value != null && (value instanceof FontUIResource)) {
                    FontUIResource fr = (FontUIResource)value;
                    int fsize = fr.getSize();
                    if (fsize < AppPreferences.toolBarButtonsFontSize) {
                        UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                    }
                }
                key = "MenuItem.font";
                value = UIManager.get(key);
                if (value != null && (value instanceof FontUIResource)) {
                    FontUIResource fr = (FontUIResource)value;
                    int fsize = fr.getSize();
                    if (fsize < AppPreferences.toolBarButtonsFontSize) {
                        UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                    }

                }
                key = "CheckBoxMenuItem.font";
                value = UIManager.get(key);
                if (value != null && (value instanceof FontUIResource)) {
                    FontUIResource fr = (FontUIResource)value;
                    int fsize = fr.getSize();
                    if (fsize < AppPreferences.toolBarButtonsFontSize) {
                        UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                    }
               }
                key = "RadioButtonMenuItem.font";
                value = UIManager.get(key);
                if (value != null && (value instanceof FontUIResource)) {
                    FontUIResource fr = (FontUIResource)value;
                    int fsize = fr.getSize();
                    if (fsize < AppPreferences.toolBarButtonsFontSize) {
                        UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                    }
               }
            }

            // These adjustments apply to every look and feel. Each key is raised only when it
            // holds a FontUIResource smaller than toolBarButtonsFontSize, keeping the font's
            // style.
            String key = "TitledBorder.font";
            Object value = UIManager.get(key);
            if (value != null && (value instanceof FontUIResource)) {
                FontUIResource fr = (FontUIResource)value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont(Font.BOLD, (float)AppPreferences.toolBarButtonsFontSize));
                }
           }


            key = "TabbedPane.font";
            value = UIManager.get(key);
            if (value != null && (value instanceof FontUIResource)) {
                FontUIResource fr = (FontUIResource)value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont(Font.PLAIN, (float)AppPreferences.toolBarButtonsFontSize));
                }
            }

            key = "Button.font";
            value = UIManager.get(key);
            if (value != null && (value instanceof FontUIResource)) {
                FontUIResource fr = (FontUIResource)value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "Label.font";
            value = UIManager.get(key);
            if (value != null && (value instanceof FontUIResource)) {
                FontUIResource fr = (FontUIResource)value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "CheckBox.font";
            value = UIManager.get(key);
            if (value != null && (value instanceof FontUIResource)) {
                FontUIResource fr = (FontUIResource)value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "ComboBox.font";
            value = UIManager.get(key);
            if (value != null && (value instanceof FontUIResource)) {
                FontUIResource fr = (FontUIResource)value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "TextField.font";
            value = UIManager.get(key);
            if (value != null && (value instanceof FontUIResource)) {
                FontUIResource fr = (FontUIResource)value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "RadioButton.font";
            value = UIManager.get(key);
            if (value != null && (value instanceof FontUIResource)) {
                FontUIResource fr = (FontUIResource)value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                }
            }
            key = "ToggleButton.font";
            value = UIManager.get(key);
            if (value != null && (value instanceof FontUIResource)) {
                FontUIResource fr = (FontUIResource)value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                }
            }

            //Also set the contextual menus
            key = "PopupMenu.font";
            value = UIManager.get(key);
            if (value != null && (value instanceof FontUIResource)) {
                FontUIResource fr = (FontUIResource)value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                }
            }
            //... and the message dialogs
            key = "OptionPane.font";
            value = UIManager.get(key);
            if (value != null && (value instanceof FontUIResource)) {
                FontUIResource fr = (FontUIResource)value;
                int fsize = fr.getSize();
                if (fsize < AppPreferences.toolBarButtonsFontSize) {
                    UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                }
            }

        } catch (Exception ex) {
            // The fallback installs the platform look and feel but does not undo size or default
            // changes made before the failure.
            ex.printStackTrace();
            AppPreferences.laf = "System";
            String name = UIManager.getSystemLookAndFeelClassName();
            try {
                UIManager.setLookAndFeel(name);
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
    }

    /**
     * 
     * @return The current date from an internet daytime server, as yyMMdd without hyphens, or null if none answered
     */
    static String getCurrentInternetDate() {
        
        // The servers are tried in this order, and the first one that yields a hyphenated date
        // wins.
        String[] machines = {"time-c.nist.gov", "time-d.nist.gov", "time.nist.gov", "nist1-nj2.ustiming.org", "nist1-ny2.ustiming.org", "nist1-pa.ustiming.org" };
        
        String currentDate=null;
        for (int k=0; k<machines.length; k++) {
            String machine = machines[k];
        
            try {
                int daytimeport = 13;
                // Port 13 is the daytime service. The server sends one text line and then closes
                // the connection, which ends the read loop.
                Socket so = new Socket(machine, daytimeport);

                BufferedReader br = new BufferedReader(new InputStreamReader(so.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String eline;
                // All lines are joined without separators, so the split below relies on the date
                // being the second space-separated field.
                while ( (eline=br.readLine()) != null) {
                    sb.append(eline);
                }
                String result = sb.toString().trim();
                if (result.length() > 0) {
                    //The normal format is:
                    // 57644 13-06-27 20:07:21 00 0 0 *** UTC(NIST) * Received 0
                    //So we want the second item
                    String[] arr = result.split(" ");
                    // Only the field at index 1 is examined. A reply with a single field leaves
                    // currentDate null, and the next server is tried.
                    for (int i=0; i<arr.length; i++) {
                        if (i == 1) {
                            String string = arr[i];  //e.g. 13-06-27
                            // Example: "13-06-27" becomes "130627". A second field without a
                            // hyphen is ignored, which also moves on to the next server.
                            if (string.indexOf('-') != -1) {
                                //Strip out any hyphens
                                int len = string.length();
                                StringBuilder sb2 = new StringBuilder();
                                for (int j=0; j<len; j++) {
                                    char c = string.charAt(j);
                                    if (c != '-') {
                                        sb2.append(c);
                                    }
                                }
                                currentDate = sb2.toString();
                            }
                        }
                    }
                }
                // The first usable date is returned at once. The socket, reader and sleep that
                // follow are reached only after a failed attempt.
                if (currentDate != null) {
                    //Success so return it
                    return currentDate;
                }
            } catch(IOException ioe) {
                //Server in error (or no Internet), try the next one
            }
            try {
                // After each failed server, including the last one, the loop waits one second. Six
                // failures therefore take at least six seconds before null is returned.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Logger.getLogger(MainClass.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        //If we get here then everything failed
        return currentDate;
    }

    /**
     * @return  An array[0] = maximum Java heap size in MB, and array[1] = Java heap used in MB
     */
    static long[] getJavaHeapSize() {
        // Bytes per megabyte. Dividing by it truncates, so 4,294,967,296 bytes gives 4096 and
        // anything under 1 MB gives 0.
        int mb = 1024*1024;

        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        // Used heap is the currently allocated heap minus its free part. Heap the JVM has not yet
        // allocated up to maxMemory is not counted.
        long used = total-free;
        long[] arr = new long[2];
        arr[0] = max/mb;
        arr[1] = used/mb;
        return arr;
    }

    // is 64 bit java vm?
    private static boolean is64bitJava() {
        // Checks an IBM VM property first, then the data-model property many JVMs set, and last a
        // "_64" marker in the VM version. The first property that exists decides the answer.
        String systemProp = System.getProperty("com.ibm.vm.bitmode");
        if (systemProp != null) {
            return "64".equals(systemProp);
        }
        systemProp = System.getProperty("sun.arch.data.model");
        if (systemProp != null) {
            return "64".equals(systemProp);
        }
        systemProp = System.getProperty("java.vm.version");
        return systemProp != null && systemProp.contains("_64");
    }


    /**
     * Raises every font default smaller than AppPreferences.toolBarButtonsFontSize to that size.
     * Larger fonts are left alone.
     */
    static void setUIFontSize(int size) {
        for (Map.Entry<Object, Object> entry : UIManager.getDefaults().entrySet()) {
                Object key = entry.getKey();
                // UIManager.get checks developer defaults before look-and-feel defaults, so a font
                // already overridden with put is the one compared and raised.
                Object value = UIManager.get(key);
                if (value != null && (value instanceof FontUIResource)) {
                    FontUIResource fr = (FontUIResource)value;
                    int fsize = fr.getSize();
                    if (fsize < AppPreferences.toolBarButtonsFontSize) {
                        UIManager.put(key, fr.deriveFont((float)AppPreferences.toolBarButtonsFontSize));
                    }
                }

        }
    }
}
