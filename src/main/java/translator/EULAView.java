/*
 * Shows a modal license dialog in one of two modes. The file constructor reads the agreement as
 * UTF-8 and builds an accept/decline dialog: declining or closing the window ends the process, and
 * accepting disposes the dialog and clears AppPreferences.EULAShow. The text constructor shows the
 * given text with a single OK button that only closes the dialog. Because the dialog is modal and
 * made visible at the end of setup, each constructor returns only after the dialog is dismissed.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

/**
 * This class implements an end user license agreement activation
 * {@link javax.swing.JDialog}.
 */
public class EULAView extends JDialog
{ 
   /** Accept activation button. */
	
   JButton accept;
   
   /** Reject activation button. */
   
   JButton reject;
   
   /**
    * Creates an {@link translator.EULAView} object.
    * 
    * @param file the file containing end user license agreement
    * @param title the title for end user license agreement dialog
    */
   public EULAView(File file, String title)
   { 
      // Set before setup ends with setVisible, so that call blocks the caller until the dialog
      // closes.
      setModal(true);
      
	  setTitle(title);

	  try
      {
         Charset charset = Charset.forName("UTF-8");
         
         CharsetDecoder decoder = charset.newDecoder();
    
         // The whole file is memory-mapped and decoded in one call; a decoder fresh from
         // newDecoder reports malformed bytes, so a file that is not valid UTF-8 throws here and
         // goes to the catch.
         FileInputStream fis = new FileInputStream(file);
         
         java.nio.channels.FileChannel fc = fis.getChannel();  
         
         int  sz = (int) fc.size();
    
         MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);

         CharBuffer cb = decoder.decode(bb);
        
         fc.close();
      
         fis.close();
      
         /* Decoded text may hold fewer characters than the file has bytes */
         
         int len = cb.remaining();
      
         char[] buff = new char[len];
      
         cb.get(buff, 0, len);
        
         String text = new String(buff, 0, len);
       
         initApplicationEULA(text);
      }
      catch (Exception e)
      {
    	 // Any failure in opening, mapping or decoding is only printed; initApplicationEULA is
    	 // skipped, so the dialog is left empty and is never made visible.
    	 e.printStackTrace();
      }
   }
   
   /**
    * Informational mode: a fixed title and an OK-only dialog that never ends the process.
    */
   public EULAView(String text)
   { 
      setModal(true);
     
	  setTitle("End User License Agreement");

      initInformationEULA(text);
   }

   /**
    * Builds the acceptance dialog; the Accept button is the only choice that lets the application
    * keep running.
    */
   private void initApplicationEULA(String text)
   {  
      addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowClosing(WindowEvent evt)
         {
             // Closing the window counts as declining and ends the JVM.
             System.exit(0);               
         }
      });
    
      accept = new JButton("Accept");
     
      FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CHECK, accept.getFont().getSize() + 4, accept.getForeground());
	  
	  accept.setIcon(ficon);
	  
	  accept.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Disposing releases the modal wait in the caller, and clearing EULAShow is the only
            // state this dialog changes on acceptance.
            EULAView.this.dispose();
         
            AppPreferences.EULAShow = false;
         }
      });

      reject = new JButton("Decline");
      
      ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, reject.getFont().getSize() + 4, reject.getForeground());
	  
	  reject.setIcon(ficon);
	  
	  reject.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            System.exit(0);
         }
      });
         
      JPanel bpanel = new JPanel();
     
      bpanel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
      
      bpanel.add(accept);

      bpanel.add(reject);
      
      /* Create instructions panel */
      
      JPanel panel = new JPanel();

      panel.setBorder(BorderFactory.createEmptyBorder(10,10,0,10));

      panel.setLayout(new BorderLayout());
      
      JScrollPane jScrollPane = new JScrollPane();

      jScrollPane.setBorder(null);
    
      JTextArea ta = new JTextArea();
    
      ta.setLineWrap(true);
      
      ta.setWrapStyleWord(true);
      
      Dimension screen = getToolkit().getScreenSize();
      
      int fsize;
         
      // Font size steps with screen width: wider than 3000 pixels gives 22, wider than 2400 gives
      // 18, and anything else 14, so a 2560-wide screen gets 18.
      if (screen.width > 3000)
      {
         fsize = 22;
      }
      else
      if (screen.width > 2400)
      {
         fsize = 18;
      }
      else
      {
         fsize = 14;
      }
           
      ta.setFont(new Font(AppPreferences.fontname, Font.PLAIN, fsize));
      
      ta.setMargin(new Insets(24, 24, 24, 24));
    
      ta.setEditable(false);
     
      jScrollPane.getViewport().add(ta, null);
    
      ta.setText(text);
      
      // Putting the caret at 0 keeps the scroll pane at the start of the text rather than wherever
      // setText left it.
      ta.setCaretPosition(0);
    
      panel.add(jScrollPane, BorderLayout.CENTER);
   
      panel.add(bpanel, BorderLayout.SOUTH);
         
      setContentPane(panel);
      
      Dimension frameSize = new Dimension(800, 600);
      
      setSize(frameSize);

      // Centres the fixed 800 by 600 window; on a 1920 by 1080 screen it lands at (560, 240).
      setLocation((screen.width - this.getSize().width) / 2, (screen.height - this.getSize().height) / 2);
     
      setVisible(true);
   }

   /**
    * Same layout as the acceptance dialog, but with a fixed 14-point font, and closing the window
    * only disposes the dialog.
    */
   private void initInformationEULA(String text)
   {  
      addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowClosing(WindowEvent evt)
         {
            EULAView.this.dispose();    
         }
      });
    
      accept = new JButton("OK");
     
      FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CHECK, accept.getFont().getSize() + 4, accept.getForeground());
	  
	  accept.setIcon(ficon);
	  
	  accept.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
             EULAView.this.dispose();  
         }
      });
         
      JPanel bpanel = new JPanel();
     
      bpanel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
      
      bpanel.add(accept);
      
      /* Create instructions panel */
      
      JPanel panel = new JPanel();

      panel.setBorder(BorderFactory.createEmptyBorder(10,10,0,10));

      panel.setLayout(new BorderLayout());
      
      JScrollPane jScrollPane = new JScrollPane();

      jScrollPane.setBorder(null);
    
      JTextArea ta = new JTextArea();
    
      ta.setLineWrap(true);
      
      ta.setWrapStyleWord(true);
      
      ta.setFont(new Font(AppPreferences.fontname, Font.PLAIN, 14));
      
      ta.setMargin(new Insets(24, 24, 24, 24));
    
      ta.setEditable(false);
     
      jScrollPane.getViewport().add(ta, null);
    
      ta.setText(text);
      
      ta.setCaretPosition(0);
    
      panel.add(jScrollPane, BorderLayout.CENTER);
   
      panel.add(bpanel, BorderLayout.SOUTH);
         
      setContentPane(panel);
     
      Dimension screen = getToolkit().getScreenSize();
      
      Dimension frameSize = new Dimension(800, 600);
      
      setSize(frameSize);

      setLocation((screen.width - this.getSize().width) / 2, (screen.height - this.getSize().height) / 2);
      
      setVisible(true);
   }
}
