package translator;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Options extends javax.swing.JDialog implements ActionListener
{
    public MainView topui;
    
    public MainView getMainView(){
        return topui;
    }

      /**
       * Rewrites the heap size in the Windows launcher files that exist under the package path.
       * The batch file gets its JAVA_MEMORY_MAX value swapped in place, and the .conf file is
       * replaced outright. The mxsize argument is not read; the value comes from
       * AppPreferences.javaMemory.
       */
      private void saveWindowsConfigFile(int mxsize) {
        try{
            String mx="JAVA_MEMORY_MAX=\"" + AppPreferences.javaMemory + "m\"";
            File file = new File (AppPreferences.packagePath);
            String s = file.getPath ()+AppPreferences.fs+ "Cafetran.bat";
            File batFile = new File (s);
            if (batFile.exists ()) {
                Path path = Paths.get(s);
                Charset charset = StandardCharsets.UTF_8;
                String content = new String(Files.readAllBytes(path), charset);
                // The lazy .+? stops at the first m" so only the quoted value is replaced. With no
                // match the content is written back unchanged.
                content = content.replaceFirst("JAVA_MEMORY_MAX=\".+?m\"", mx);
                Files.write(path, content.getBytes(charset));
            }            
                // Initial and maximum heap are set to the same value, e.g. 2048 gives "-Xms2048m
                // -Xmx2048m".
                mx="-Xms" + AppPreferences.javaMemory + "m -Xmx" + AppPreferences.javaMemory + "m";
                // Unlike the batch path, no separator is inserted here, so packagePath must
                // already end with one.
                s = AppPreferences.packagePath+ "cafetran.conf";
                file = new File (s);
                if (file.exists ()) {
                    // Opening the stream truncates the file, so any other lines in the .conf are
                    // lost and only the heap flags remain.
                    FileOutputStream fos = new FileOutputStream(file);                    
                    BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(fos));                
                    awriter.write(mx); 
                    awriter.close();
                    fos.close();
                }
            
        }catch (IOException ex) {
		   ex.printStackTrace();
        }
     }

      /**
       * Returns true only when the .cfg file exists, contains java-options=-Xmx and was rewritten.
       * Any other case, including an I/O error, returns false so the caller can try another
       * format.
       */
      private boolean saveConfigFile(int mxsize) {
        String mx="java-options=-Xmx" + AppPreferences.javaMemory + "m";
        try{
            File file = new File (AppPreferences.packagePath);
            if (!file.exists ()){
                return false;
            }
            String s = file.getPath ()+AppPreferences.fs+ "CafeTran.cfg";
            File batFile = new File (s);
            if (batFile.exists ()) {
                Path path = Paths.get(s);
                Charset charset = StandardCharsets.UTF_8;
                String content = new String(Files.readAllBytes(path), charset);
                
                // Without this check replaceFirst would find nothing and the file would be
                // rewritten with no change while still reporting success.
                if (content.indexOf("java-options=-Xmx")==-1){
                    return false;
                }
                
                // Only the first java-options=-Xmx entry is changed, up to its first "m".
                content = content.replaceFirst("java-options=-Xmx.+?m", mx);
                Files.write(path, content.getBytes(charset));
                return true;
            } 
            return false;
        }catch (IOException ex) {
        ex.printStackTrace();
        }
        return false;
     }
      
    /**
     * Edits Info.plist in the parent folder, but only when that folder is named Contents, as in a
     * macOS app bundle layout.
     */
    private void saveMacConfigFileOld(int mxsize) {
        String mx="<string>-Xmx" + AppPreferences.javaMemory + "m</string>";
        String ms="<string>-Xms" + AppPreferences.javaMemory + "m</string>";
        try{
            File file = new File (AppPreferences.packagePath);
            file = file.getParentFile();
            if (file.exists () && file.getName ().equals ("Contents")) {
                String s = file.getPath ()+AppPreferences.fs+ "Info.plist";
                File plistFile = new File (s);
                if (plistFile.exists ()) {
                    Path path = Paths.get(s);
                    Charset charset = StandardCharsets.UTF_8;
                String content = new String(Files.readAllBytes(path), charset);
                // Only -Xmx is checked. If -Xms is absent, its replaceFirst does nothing and only
                // the maximum is updated.
                if (content.indexOf("-Xmx")==-1){
                    return;
                }
                   // Each pattern replaces only its first <string> entry, and the lazy match ends
                   // at the nearest </string>.
                   content = content.replaceFirst("<string>-Xms.+?</string>", ms);
                   content = content.replaceFirst("<string>-Xmx.+?</string>", mx);
                   Files.write(path, content.getBytes(charset));
               }
            }
        }catch (IOException ex) {
        ex.printStackTrace();
        }
     }

    private void saveUnixConfigFile(int mxsize) {
        String mx = "JAVA_MEMORY_MAX=\"" +  AppPreferences.javaMemory + "m\"";
        try{
            File file = new File(AppPreferences.packagePath);
            // The script without an extension is preferred. The .sh name is used only when that
            // file is missing.
            String s = file.getPath() + AppPreferences.fs+"Cafetran";
            File shellFile = new File(s);
            if(!shellFile.exists()){
            s = file.getPath() + AppPreferences.fs+"Cafetran.sh";
            shellFile = new File(s);
            }
            if(shellFile.exists()){
                Path path = Paths.get(s);
                Charset charset = StandardCharsets.UTF_8;
                String content = new String(Files.readAllBytes(path), charset);
                content = content.replaceFirst("JAVA_MEMORY_MAX=\".+?m\"", mx);
                Files.write(path, content.getBytes(charset));
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }
    
    private void exportPreferences(){
        if(AppPreferences.isJavaFXReady())
        {
            // The JavaFX chooser has to run on the FX thread. The chosen file is then passed back
            // to the Swing event thread for the export.
            Platform.runLater(new Runnable() {
                @Override public void run() {
                   try{
                        FileChooser fileChooser = new FileChooser();                        
                        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                        fileChooser.setInitialFileName("CTEPreferences.xml");
                        final File file = fileChooser.showSaveDialog(null);
                        // A null result means the user cancelled, and nothing is exported.
                        if(file!=null){
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    AppPreferences.exportPreferences(file);                                    
                                }
                            });
                        }
                    }catch(Exception ex){
                        // getMessage may be null, in which case the dialog shows no useful text.
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                        @Override public void run() {
                            JOptionPane.showMessageDialog(Options.this, s);
                            }
                        });
                    }
                }
            });
        }
        else
        {            
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            String dir = System.getProperty("user.home");
            File file = new File(dir);                        
            jFileChooser.setSelectedFile(new File("CTEPreferences.xml"));
            jFileChooser.setCurrentDirectory(file);
            int ret = jFileChooser.showSaveDialog(topui);
            if (ret == JFileChooser.APPROVE_OPTION) {
                file = jFileChooser.getSelectedFile();
                if(file!=null){
                    AppPreferences.exportPreferences(file);
                }

            }
        }        
    }
    
    private void importPreferences(){
        if(AppPreferences.isJavaFXReady())
        {
            // Same thread hand-off as for export: choose on the FX thread, then confirm and import
            // on the Swing thread.
            Platform.runLater(new Runnable() {
                @Override public void run() {
                    try{
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                        fileChooser.setInitialFileName("CTEPreferences.xml");
                        final File file = fileChooser.showOpenDialog(null);
                        if(file!=null){
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    ResourceBundle messages = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
                                    // OK_CANCEL_OPTION returns OK_OPTION, which has the same value
                                    // as YES_OPTION, so this check accepts OK.
                                    int i=JOptionPane.showConfirmDialog(Options.this, messages.getString("IMPORT SETTINGS"), "", JOptionPane.OK_CANCEL_OPTION);
                                    if(i==JOptionPane.YES_OPTION){
                                        AppPreferences.importPreferences(file);
                                        // The process ends right after the import, so nothing
                                        // after this line runs in that branch.
                                        System.exit(0);
                                    }
                                }
                            });
                        }
                    }catch(Exception ex){
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                        @Override public void run() {
                            JOptionPane.showMessageDialog(Options.this, s);
                            }
                        });
                    }
                }
            });
        }
        else
        {            
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            String dir = System.getProperty("user.home");
            File file = new File(dir);
            jFileChooser.setSelectedFile(new File("CTEPreferences.xml"));
            jFileChooser.setCurrentDirectory(file);
            int ret = jFileChooser.showOpenDialog(topui);
            if (ret == JFileChooser.APPROVE_OPTION) {
                file = jFileChooser.getSelectedFile();
                if(file!=null){
                    ResourceBundle messages = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
                    // Confirmation is required because the import is followed immediately by
                    // exiting the application.
                    int i=JOptionPane.showConfirmDialog(this, messages.getString("IMPORT SETTINGS"), "", JOptionPane.OK_CANCEL_OPTION);
                    if(i==JOptionPane.YES_OPTION){
                        AppPreferences.importPreferences(file);                                    
                        System.exit(0);
                    }
                }
            }
        } 
    }
    
    /**
     * Shows the segmentation editor for elem, centred over the main view. The call blocks only if
     * the editor is modal, then returns its status.
     */
    public int showXMLElement(XMLElement elem)
    {
        SegmentationEditor dlg = new SegmentationEditor (topui, elem);
        java.awt.Dimension dlgSize = dlg.getPreferredSize ();
        java.awt.Dimension frmSize = topui.getSize ();
        java.awt.Point loc = topui.getLocation ();
        // Center the editor over the main view
        dlg.setLocation( (frmSize.width - dlgSize.width) / 2 + loc.x,
            (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible (true);
        return dlg.getStatus ();
    }
}
