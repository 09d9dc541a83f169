/*
 * Builds a non-resizable about dialog that lists product, system, memory and license details in a
 * two-column grid. Its buttons copy the system ID, install an update, purchase or import a
 * license, and close the dialog. The constructor that takes a title runs jbInit and then pack.
 * jbInit reads static preferences and license state once, so the shown values do not refresh while
 * the dialog stays open. The update button disposes the dialog and opens a file chooser, and the
 * chosen file name decides between installZip, which extracts an archive into the package
 * directory, and installJar, which copies one jar there; both refuse to run for the trial version.
 */
package translator;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import translator.ui.UITools;
import translator.ui.kodo.KodoProgressBarUI;
import translator.web.Proz;

public final class AboutDialog extends javax.swing.JDialog {

  /**
   * Owner for every message dialog, and the way to reach the resource view for clipboard and
   * browser calls; the install methods rely on this field alone.
   */
  private MainView parent;
  private JLabel productVersionLabel;
  private JLabel osLabel;
  private JLabel javaLabel;
  /**
   * Read back by the copy button, so its text must stay the plain system ID.
   */
  private JLabel systemIdLabel;
  private JLabel licenseLabel;

  /*JDialog scaffolding*/
  AboutDialog(MainView parent, String title, boolean modal) {

    super(parent, title, modal);
    this.parent = parent;

    // Lets processWindowEvent below see WINDOW_CLOSING, so closing the window goes through cancel.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // Any failure while building is only printed, and the dialog can then be shown half built.
    try {
      jbInit();
      pack();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Stores the owner only: jbInit and pack are not called, so the dialog has no content, but
   * installJar and installZip need nothing besides parent.
   */
  public AboutDialog(MainView parent) {

    this.parent = parent;
  }

  /**
   * Adds components to the grid in label/value pairs, row by row, and numRows has to match the
   * number of pairs or makeCompactGrid lays the panel out wrongly.
   */
  private void jbInit() throws Exception {

    JLabel jLabel1 = new JLabel();
    jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    jLabel1.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
    jLabel1.setPreferredSize(new java.awt.Dimension(400, 50));

    // 18 points for the title line, 16 for every grid row.
    final float fsize = 18f;
    final float ffsize = 16f;

    /*icon*/
    jLabel1.setIcon(new javax.swing.ImageIcon(AppPreferences.iconsPath + AppPreferences.iconsSize + AppPreferences.fs + "CT32.png"));

    /*font*/
    jLabel1.setFont(jLabel1.getFont().deriveFont(fsize));

    /*title*/
    jLabel1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("CAFETRAN PRODUCT INFORMATION"));
    /*info panel*/
    JPanel panel1 = new JPanel();

    panel1.setBorder(BorderFactory.createEmptyBorder(5, 50, 5, 5));
    // SpringLayout gives no sizing by itself; the makeCompactGrid call at the end sets the
    // constraints from the row and column counts.
    panel1.setLayout(new SpringLayout());

    /*font for fields*/
      Font ffont = jLabel1.getFont().deriveFont(Font.PLAIN, ffsize);

    /*font for labels*/
      Font font = jLabel1.getFont().deriveFont(ffsize);

    /*labels*/

    //product version label

     JLabel productVersionLabelLabel = new JLabel();
      productVersionLabelLabel.setFont(font);
      productVersionLabelLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("PRODUCT VERSION:"));

     productVersionLabel = new JLabel();
      productVersionLabel.setText(AppPreferences.productName + " " + AppPreferences.productVersion);
      productVersionLabel.setFont(ffont);

      panel1.add(productVersionLabelLabel);
      panel1.add(productVersionLabel);

   //operating system label

     JLabel osLabelLabel = new JLabel();
      osLabelLabel.setFont(font);
      osLabelLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("OPERATING SYSTEM:"));

     osLabel = new JLabel();
      // Joins two system properties with " version ", for example an OS name and "6.1" give
      // "<name> version 6.1".
      String sys = System.getProperty("os.name") + " version " + System.getProperty("os.version");
      osLabel.setText(sys);
      osLabel.setFont(ffont);

      panel1.add(osLabelLabel);
      panel1.add(osLabel);


      //java label

     JLabel javaLabelLabel = new JLabel();
      javaLabelLabel.setFont(font);

	  // The architecture suffix is appended only when os.arch is present, giving "<version> <vm
	  // name> on <arch>".
	  String jv = AppPreferences.jversion + " " + System.getProperty("java.vm.name");
	  String arch = System.getProperty("os.arch");
	  if (arch != null)
		  jv += " on " + arch;

      javaLabelLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("JAVA VERSION:"));

     javaLabel = new JLabel();
      javaLabel.setText(jv);
      javaLabel.setFont(ffont);

      panel1.add(javaLabelLabel);
      panel1.add(javaLabel);


      //java memory label

     JLabel jmLabel = new JLabel();
      jmLabel.setFont(font);
      jmLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(
      		  											   "JAVA MEMORY SIZE:"));

	  JProgressBar progressBar = new JProgressBar();

	  // The bar uses a darker shade of the configured icon colour.
	  Color c = new Color(AppPreferences.iconsColor);
	  c = c.darker();
	  progressBar.setForeground(c);
	  progressBar.setBorder(BorderFactory.createEmptyBorder());
      progressBar.setUI(new KodoProgressBarUI());
      progressBar.setStringPainted(true);

	  // Index 0 holds the maximum heap and index 1 the used heap, both narrowed to int; with max
	  // 512 and used 120 the bar is about 23 percent full and reads "Used 120 out of 512 MB".
	  long[] marr = MainClass.getJavaHeapSize();
	  int max = (int)marr[0];
	  int used = (int)marr[1];
	  String s = "Used " + used + " out of " + max + " MB";

	  progressBar.setMinimum(0);
	  progressBar.setMaximum(max);
	  progressBar.setValue(used);
	  progressBar.setString(s);

      panel1.add(jmLabel);
      panel1.add(progressBar);

      //system ID label

     JLabel systemIDLabelLabel = new JLabel();
      systemIDLabelLabel.setFont(font);
      systemIDLabelLabel.setText("System ID:");

      systemIdLabel = new JLabel();
      systemIdLabel.setText(AppPreferences.systemID);
      systemIdLabel.setFont(ffont);

      panel1.add(systemIDLabelLabel);
      panel1.add(systemIdLabel);

      //license label
      JLabel licenseLabelLabel = new JLabel();
      licenseLabelLabel.setFont(font);
      licenseLabelLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("LICENSE:"));

     licenseLabel = new JLabel();
     if (AppPreferences.isTrialVersion)
     licenseLabel.setText("Trial version");
     else
     {
     // The grace-period end date is appended only when the last check result equals "grace";
     // equals is called on the preference, so it must not be null.
     licenseLabel.setText("Full version" + ((AppPreferences.lastLicenseCheckResult.equals("grace"))?" (expiration grace period until " + License.getGracePeriodEnd() + ")":""));
     }
      licenseLabel.setFont(ffont);

      panel1.add(licenseLabelLabel);
      panel1.add(licenseLabel);

      //now add the optional rows
      int numRows = 9;
      if (!AppPreferences.isTrialVersion)
      {
      	// Member tiers are tested in order premium, plus, standard, registered, and the first
      	// match wins; with none set, the row is still added with an empty value.
      	if (Proz.benefitCTE)
      	{
      		numRows++;
      			     //license holder label
      		      JLabel licensedToLabel = new JLabel();
      		      licensedToLabel.setFont(font);
      		      licensedToLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
      		            getString("LICENSED TO:"));

      		     JLabel licenseHolderLabel = new JLabel();
      		     licenseHolderLabel.setFont(ffont);

      		     String lm = "";
      		     if (AppPreferences.prozPremiumMember)
      		    	 lm = "ProZ.com Premium Member";
      		     else if (AppPreferences.prozPlusMember)
      		    	 lm = "ProZ.com Plus Member";
      		     else if (AppPreferences.prozStandardMember)
      		    	 lm = "ProZ.com Standard Member";
      		     else if (AppPreferences.prozRegisteredMember)
      		    	 lm = "ProZ.com Registered User";

     		     licenseHolderLabel.setText(lm);

      		      panel1.add(licensedToLabel);
      		      panel1.add(licenseHolderLabel);
      	}

      	else
      	{
      		// A holder row appears only for a non-empty holder string.
      		String licenseHolder = License.getHolder();

      		if (!licenseHolder.isEmpty())
      		{
      		numRows++;
      //license holder label
      JLabel licensedToLabel = new JLabel();
      licensedToLabel.setFont(font);
      licensedToLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("LICENSED TO:"));

     JLabel licenseHolderLabel = new JLabel();
     licenseHolderLabel.setFont(ffont);
     licenseHolderLabel.setText(licenseHolder);

      panel1.add(licensedToLabel);
      panel1.add(licenseHolderLabel);
      		}
//licenseNotAfter
Date licenseNotAfter = License.getNotAfter();

// Perpetual licenses show a term label with a "PERPETUAL" value; others show the end date in
// Date.toString form.
if (!licenseNotAfter.toString().isEmpty())
{
numRows++;
JLabel licenseThroughLabel = new JLabel();
licenseThroughLabel.setFont(font);
JLabel licenseNotAfterLabel = new JLabel();
licenseNotAfterLabel.setFont(ffont);

if (License.isPerpetual())
{
	//license term label
	licenseThroughLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
	            getString("LICENSE TERM:"));

	licenseNotAfterLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("PERPETUAL"));

}
else
{
	//license through label
	licenseThroughLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
	            getString("LICENSED THROUGH:"));

	licenseNotAfterLabel.setText(licenseNotAfter.toString());
}

panel1.add(licenseThroughLabel);
panel1.add(licenseNotAfterLabel);
}
      	}
      }

      //link label
      JLabel linkLabel = new JLabel();
      linkLabel.setFont(font);
      linkLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("HOME:"));

     JLabel linkField = new JLabel();
     // Shown as plain text; the label is not clickable.
     linkField.setText(AppPreferences.website_url);
     linkField.setFont(ffont);

      panel1.add(linkLabel);
      panel1.add(linkField);

      //icons link label
      JLabel iconsLabel = new JLabel();
      iconsLabel.setFont(font);
      iconsLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("ICONS:"));

     JLabel iconsLinkField = new JLabel();
     iconsLinkField.setText("http://www.fatcow.com/free-icons");
     iconsLinkField.setFont(ffont);

      panel1.add(iconsLabel);
      panel1.add(iconsLinkField);

      //copyright label

     JLabel copyrightLabel = new JLabel();
      copyrightLabel.setFont(font);
      copyrightLabel.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("COPYRIGHT:"));

     JLabel copyrightField = new JLabel();
      copyrightField.setText("\u00A9 2005-2025 by Example Software Company.");
      copyrightField.setFont(ffont);

      panel1.add(copyrightLabel);
      panel1.add(copyrightField);

   //Lay out the panel.
  	    UITools.makeCompactGrid(panel1,
  	                                        numRows, 2,
  	                                        0, 0,  //initX, initY
  	                                        10, 5);  //xPad, yPad

    //buttonpanel
    JButton jb1 = null;

    jb1 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("COPY SYSTEMID"));

    JButton jb2 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("CLOSE"));


    jb1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        // Copies the label text, i.e. AppPreferences.systemID as set above, then confirms with a
        // message over the main view.
        parent.getResourceView().copySystemIDToClipboard(systemIdLabel.getText());
            JOptionPane.showMessageDialog(parent,
                                                  ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                                                  getString("SYSTEM ID COPIED TO CLIPBOARD"));
      }
      });

    jb2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancel();
      }
      });

    JButton jb3 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("INSTALL UPDATE"));

    jb3.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Disposes the dialog before the chooser opens; installUpdate uses only parent, so it
        // still works afterwards.
        cancel();
        installUpdate();
      }
      });

    // Builds the key "IMPORT NEW LICENSE FILE" for full versions and "IMPORT LICENSE FILE" for
    // trials; both keys must exist in the bundle or getString throws MissingResourceException.
    JButton jb4 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
            getString("IMPORT" + (!AppPreferences.isTrialVersion?" NEW":"") + " LICENSE FILE"));

    jb4.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        License.showLicenseFileImportWizard(AboutDialog.this);
      }
      });


      final String buttonLabel = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
              getString("PURCHASE LICENSE");

      final JButton jb5 = new JButton(buttonLabel);
      // Bold whenever the last check result is anything other than "full", e.g. "grace".
      if (!AppPreferences.lastLicenseCheckResult.equals("full"))
      jb5.setFont(jb5.getFont().deriveFont(Font.BOLD));


        jb5.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            URI uri;
            try {
            // Trial and perpetual users get the purchase page; all other licenses go to the
            // account page.
            if (AppPreferences.isTrialVersion || License.isPerpetual())
            uri = new URI(AppPreferences.purchase_url);
            else
            uri = new URI(AppPreferences.account_url);

            parent.getResourceView().browse(uri);
            } catch (URISyntaxException ex) {
                // A malformed URL is only logged and nothing is opened.
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        });

    JPanel panel2 = new JPanel();
    panel2.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

    panel2.setLayout(new FlowLayout(FlowLayout.CENTER));
    panel2.setOpaque(false);


    // Button order, left to right: install update, copy ID, purchase, import, close.
    panel2.add(jb3);
    panel2.add(jb1);
    panel2.add(jb5);
    panel2.add(jb4);
    panel2.add(jb2);

    //final layout
    javax.swing.JPanel panel3 = (javax.swing.JPanel)getContentPane();
    panel3.setLayout(new java.awt.BorderLayout());
    panel3.add(jLabel1, java.awt.BorderLayout.NORTH);
    panel3.add(panel1, java.awt.BorderLayout.CENTER);
    panel3.add(panel2, java.awt.BorderLayout.SOUTH);

    setResizable(false);

    /*close the dialog on <Escape>*/
    panel3.getActionMap().put("ESC", new AbstractAction("ESC") {
       @Override
	public void actionPerformed(ActionEvent evt) {
    	   cancel();
       }
    });
    // Escape is caught whenever focus is anywhere inside the content pane.
    panel3.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
   put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESC");

  }

  /**
   * Lets the user pick an update file and sends it to installZip or installJar by name; a
   * cancelled or unmatched choice does nothing.
   */
  private void installUpdate() {

      parent.requestFocus();

        
        // The JavaFX chooser has to run on the FX thread via Platform.runLater, and the result is
        // passed back to the Swing event thread because the install methods show Swing dialogs.
        if (AppPreferences.isJavaFXReady()) {
            
    Platform.runLater(new Runnable() {
        @Override
        public void run() {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INSTALL UPDATE"));
            
            //show open file dialog
            File file = fileChooser.showOpenDialog(null);

            // showOpenDialog returns null when the user cancels.
            if (file != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {                     
                        
                        // A name ending in "update.zip" or "update.jar" is extracted as an
                        // archive, e.g. "app-update.jar"; any other ".jar", e.g. "driver.jar", is
                        // copied whole; every other name is ignored.
                        if (file.getName().endsWith("update.zip")||
                    	    file.getName().endsWith("update.jar"))
                        installZip(file);
                    else if (file.getName().endsWith(".jar")) 
                        installJar(file);
                    }
                });                
            }
        }    
    });
    }
    
    else
    {
    
    // Swing fallback when JavaFX is not ready; the chooser is modal to the main view and blocks
    // until closed.
    JFileChooser jFileChooser = new JFileChooser();
    jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INSTALL UPDATE"));

    int res = jFileChooser.showOpenDialog(parent);

    if (res == JFileChooser.APPROVE_OPTION) {

      File file = jFileChooser.getSelectedFile();

      // Same routing as the JavaFX branch above.
      if ((file.getName().endsWith("update.zip"))||
            	    file.getName().endsWith("update.jar"))
          installZip(file);
      else if (file.getName().endsWith(".jar")) 
          installJar(file);

    }}

  }

  /**
   * Copies one jar into the package directory after ensuring the icon folders exist; trial
   * versions are refused with a message.
   */
  public void installJar(File file)
  
  {    
          if (AppPreferences.isTrialVersion)
	      {    	  
	    	  JOptionPane.showMessageDialog(parent, "Free updates are for the unlimited version only!");	      
	    	  return;
	      }

      //if first time running, we need to create the icons dirs
	      File f = new File(AppPreferences.packagePath + "/graphics/icons/16");
	      	
	      // mkdir creates only the last path level; the 32-pixel folder is created only when its
	      // 16-pixel counterpart was missing.
	      if (!f.exists())
	      {
	    	  f.mkdir();
	    	  new File(AppPreferences.packagePath + "/graphics/icons/32").mkdir();
	      }

	      f = new File(AppPreferences.packagePath + "/graphics/icons/16-monochromatic");

	      if (!f.exists())
	      {
	    	  f.mkdir();
	    	  new File(AppPreferences.packagePath + "/graphics/icons/32-monochromatic").mkdir();
	      }
	    
      try {
    	  String srcFileName = file.getName();
    	  
    	  String dst = "";
    	  
    	  // Connector jars with either prefix are always stored as lib/mysql.jar, replacing any
    	  // previous one; other jars keep their own name and are appended directly to packagePath.
    	  if (srcFileName.startsWith("mysql-connector-j") || srcFileName.startsWith("mariadb-java-client"))
    		  dst = AppPreferences.packagePath + "/lib/mysql.jar";
    	  else
    		  dst = AppPreferences.packagePath + srcFileName;
    	  
          // The whole source is handed over with one transferFrom call, starting at position 0 and
          // asking for the full source size.
          FileChannel srcChannel = new FileInputStream(file.getPath()).getChannel();              FileChannel dstChannel = new FileOutputStream(dst).getChannel();
              
          dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
          
          srcChannel.close();
          dstChannel.close();               
          
          JOptionPane.showMessageDialog(parent,
                  ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                          getString("INSTALLATION COMPLETED. PLEASE RESTART CAFETRAN."));
        	          
      }
      catch(IOException e) {

        String m = e.getMessage();

        // When the exception has no message, no dialog is shown at all.
        if (m != null) {

          JOptionPane.showMessageDialog(parent,
                                                m,
                                                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                                                getString("FILE CREATION FAILED!"),
                                                JOptionPane.ERROR_MESSAGE);
        }
      }

  }

  /**
   * Extracts every file entry of an update archive into the package directory, dropping each
   * entry's top-level folder; trial versions are refused.
   */
  public void installZip(File file)

  {
	  //make sure it's not the free version of the app
      if (AppPreferences.isTrialVersion)
      {    	  
    	  JOptionPane.showMessageDialog(parent, "Free updates are for the unlimited version only!");	      
    	  return;
      }

      //if first time running, we need to create the icons dirs
      File f = new File(AppPreferences.packagePath + "/graphics/icons/16");
      	
      if (!f.exists())
      {
    	  f.mkdir();
    	  new File(AppPreferences.packagePath + "/graphics/icons/32").mkdir();
      }

      f = new File(AppPreferences.packagePath + "/graphics/icons/16-monochromatic");

      if (!f.exists())
      {
    	  f.mkdir();
    	  new File(AppPreferences.packagePath + "/graphics/icons/32-monochromatic").mkdir();
      }


	  String dirPath = AppPreferences.packagePath;
	  boolean extract = true;

      try {
          // ZipFile reads the archive's central directory, so entries are enumerated from it
          // rather than streamed in order.
          ZipFile     zipFile    = new ZipFile(file);
          Enumeration entries    = zipFile.entries();

          while(entries.hasMoreElements()) {

            ZipEntry  entry   = (ZipEntry)entries.nextElement();

            String s = entry.getName();
            
            // With fs "/", an entry such as "pkg\lib\a.jar" contains no '/' and is rewritten to
            // "pkg/lib/a.jar".
            int fs = s.indexOf(AppPreferences.fs);
            
            /*entry path uses backslashes while the local separator is '/', so normalize it*/
            
            if (fs == -1 && AppPreferences.fs.equals("/"))
          	  s = s.replace('\\', '/');
              
            // Continuing the example, "pkg/lib/a.jar" becomes "lib/a.jar"; a root-level "a.jar"
            // has no '/' and is kept as is.
            fs = s.indexOf('/');

            /*strip the top-level folder*/
            if (fs != -1)
          	  s = s.substring(fs + 1);

              // Directory entries are skipped; each file's parent folders are created before it is
              // written.
              if (!entry.isDirectory() && extract == true) {

                // An entry that resolves outside the package directory throws here; the catch
                // below then ends the loop, so later entries are not extracted while earlier ones
                // stay written.
                File target = resolveEntryTarget(dirPath, s);
                File parentDir = target.getParentFile();
                if (parentDir != null)
                  parentDir.mkdirs();

                InputStream in = zipFile.getInputStream(entry);
                // FileOutputStream replaces any existing file with the same name.
                OutputStream out = new FileOutputStream(target);

                byte[] buffer = new byte[1024];
                int len;

                while((len = in.read(buffer)) >= 0)
                  out.write(buffer, 0, len);

                in.close();
                out.close();
              }
            }

            zipFile.close();

            JOptionPane.showMessageDialog(parent,
                                                  ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                                                  getString("INSTALLATION COMPLETED. PLEASE RESTART CAFETRAN."));
          }
          catch(IOException ioe) {

            // The message dialog depends on a non-null message, but the stack trace is printed in
            // every case.
            String m = ioe.getMessage();

            if (m != null) {

              JOptionPane.showMessageDialog(parent,
                                                    m,
                                                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                                                    getString("FILE CREATION FAILED!"),
                                                    JOptionPane.ERROR_MESSAGE);
            }
            ioe.printStackTrace();
          }

  }

  /**
   * Rejects names that escape dirPath. With dirPath "/opt/app/", "../etc/x" becomes "/opt/etc/x"
   * and throws. The separator appended to base also stops a sibling like "/opt/app2/x" from
   * passing a plain prefix test against "/opt/app".
   */
  private static File resolveEntryTarget(String dirPath, String name) throws IOException {
      String base = new File(dirPath).getCanonicalPath();
      if (!base.endsWith(File.separator))
          base += File.separator;
      File target = new File(dirPath + name);
      if (!target.getCanonicalPath().startsWith(base))
          throw new IOException("Invalid archive entry: " + name);
      return target;
  }

  /**
   * Streams a runtime archive into the package directory, keeping entry paths as they are; unlike
   * installZip it throws every error to the caller, and the try-with-resources closes all three
   * streams.
   */
  public static void installJavaRuntime(File zipFilePath) throws IOException {
	    Path targetDir = Paths.get(AppPreferences.packagePath);
	    Path baseDir = targetDir.toAbsolutePath().normalize();

	    try (FileInputStream fis = new FileInputStream(zipFilePath);
	         BufferedInputStream bis = new BufferedInputStream(fis);
	         ZipInputStream zipIn = new ZipInputStream(bis)) {

	        ZipEntry ze;
	        while ((ze = zipIn.getNextEntry()) != null) {
	            Path resolvedPath = targetDir.resolve(ze.getName());
	            Path normalizedPath = resolvedPath.toAbsolutePath().normalize();
	            // Rejects entries outside the base, and file entries that normalize to the base
	            // itself; a directory entry equal to the base, such as "./", is allowed.
	            if (!normalizedPath.startsWith(baseDir) || normalizedPath.equals(baseDir) && !ze.isDirectory())
	                throw new IOException("Invalid archive entry: " + ze.getName());

	            if (ze.isDirectory()) {
	                Files.createDirectories(resolvedPath);
	            } else {
	                Files.createDirectories(resolvedPath.getParent());
	                // Files.copy without options throws FileAlreadyExistsException if the target
	                // file exists; it reads only the current entry from zipIn.
	                Files.copy(zipIn, resolvedPath);
	            }
	        }
	    }
	}

  /**
   * Shared exit for the close button, Escape, the update button and window closing.
   */
  private void cancel() {
    dispose();
  }

  @Override
  protected void processWindowEvent(WindowEvent e) {

    // Disposes first, then lets JDialog run its normal close handling.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      cancel();
    
    super.processWindowEvent(e);
  }
}
