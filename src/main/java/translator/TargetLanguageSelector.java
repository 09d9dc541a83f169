/*
 * Modal dialog that lets the user pick or type the target language of an XLIFF document, with the
 * list preselected from its trgLang attribute. The constructor builds a combo box and OK and
 * Cancel buttons. OK turns the choice into a language code, writes trgLang and sets the document's
 * language pair and format; Cancel and the window's close button only dispose the dialog.
 */
package translator;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import translator.ui.GridPanel;
import translator.xliff.XLIFF;

/** Permits to select the target language of an XLIFF document.
 */

public class TargetLanguageSelector extends JDialog implements ActionListener {
    private JComboBox<String> langbox;
    private JButton jb1,jb2;
    private XLIFF xliff;
    
    public TargetLanguageSelector(MainView parent,String title, XLIFF xliff) {
        super(parent,title,true);
        // With window events enabled, processWindowEvent receives the close request and can treat
        // it as Cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        this.xliff=xliff;
        try {
            jbInit();
            pack();                
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }                        
    }

    private void jbInit() throws Exception {    		    		    	
        String trg=xliff.getAttribute("trgLang"); //$NON-NLS-1$        
        
        String[] langs=LanguageCodes.getNames();
        langbox=new JComboBox<String>(langs);
        // The box is editable so a language missing from the list can be typed; a stored trgLang
        // with no known name is shown as the raw code.
        langbox.setEditable(true);
        if (trg != null && trg.length() > 0) {
        	String val=LanguageCodes.getName(trg);
        	if (val != null)
        		langbox.setSelectedItem(val);	        	
        	else 
        		langbox.setSelectedItem(trg);
        }
        jb1=new JButton(ResourceBundle.getBundle(
    			"translator/Bundle",AppPreferences.getUserLocale()). //$NON-NLS-1$
    			getString("OK")); //$NON-NLS-1$
    	jb2=new JButton(ResourceBundle.getBundle(
    			"translator/Bundle",AppPreferences.getUserLocale()). //$NON-NLS-1$
    			getString("CANCEL")); //$NON-NLS-1$
    	jb1.addActionListener(this);
    	jb2.addActionListener(this);
    	
    	JPanel panel1=new JPanel(); panel1.setOpaque(false);
    	JPanel panel2=new JPanel(); 
    	panel2.setLayout(new FlowLayout(FlowLayout.RIGHT));
    	panel2.setOpaque(false);    	
    	panel2.setBorder(new EmptyBorder(new Insets(0,0,0,0)));
    	GridPanel panel3=new GridPanel();
    	panel3.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
    	this.setContentPane(panel3);
    	panel3.setLayout(new BorderLayout());
    	this.setResizable(false);                        		    			    	    	    	    	    	    	    	    	    	    	
    	
    	panel1.add(langbox);		    	
    	panel2.add(jb1); panel2.add(jb2);
    	panel3.add(panel1,BorderLayout.NORTH);
    	panel3.add(panel2,BorderLayout.SOUTH);		    	
    }
        
    @Override
	protected void processWindowEvent(WindowEvent e) {
    	// Closing the window behaves like Cancel and leaves the document unchanged.
    	if (e.getID() == WindowEvent.WINDOW_CLOSING) cancel();
    	super.processWindowEvent(e);
    }
    
    private void cancel() {this.dispose();}

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jb2) cancel();
        else if (e.getSource() == jb1) {
        	String src=xliff.getAttribute("srcLang"); //$NON-NLS-1$      		        	
        	String value=(String)langbox.getSelectedItem();
    		// getCode returns null for typed text that it does not recognise, and the typed
    		// text is then used as the code; the default locale's language is used only if it is empty.
    		String trg=LanguageCodes.getCode(value);    
    		// Without a srcLang attribute no attribute is changed, but the dialog still closes.
    		if (src != null) {
        		if (trg == null && value != null && value.trim().length() > 0) trg=value.trim();
        		if (trg == null) //no value was given, use a system one
            		trg=Locale.getDefault().getLanguage(); 
        		// The attribute is written first, and then the language environment and the format
        		// are set from the pair.
        		xliff.setAttribute("trgLang",trg);  //$NON-NLS-1$
        		xliff.setLangEnvironment(src,trg);
        		xliff.setFormat();
    		}     		    
    		cancel();
        }                    
    }
}
