/*
 * Read-only text pane that runs an external command and shows its output, with every
 * case-insensitive literal occurrence of the query highlighted in the "Terms" style. runCommand
 * starts a SwingWorker that clears the document and reads standard output, then the collected
 * standard error. Each line has its <seg> wrapper stripped or its tabs turned into line breaks,
 * and is appended with the matches styled. Releasing the mouse over a selection without the
 * shortcut key passes the selected text to the target view. Closing the resource removes the DST
 * tab.
 */
package translator;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import translator.ui.UITools;

/**
 * Printing out results of a search run by an external command,
 * with the occurrences of the query highlighted.
 */

public class Terminal extends TextResource {  
    /**
     * Styled document of the pane; it holds the Terms style, which output processing and markQuery
     * both look up by name.
     */
    private StyledDocument document;    
    private MainView topui;
    
    public Terminal(MainView topui) {   
        this.topui=topui;
        setMainView(topui);
        setParagraphView(false);
        // The document is named DST, the same name that closeResource later removes from the tab
        // view.
        this.newDocument("DST"); //$NON-NLS-1$		                		        		      		    	
        setTerminalProperties();		           		    		    		    
    }
     
    private void setTerminalProperties() {                                
    	this.getTextPane().setEditable(false);                        
        
        getTextPane().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {                
                if (!evt.isPopupTrigger()) {
                        boolean ctrl=UITools.isShortcutDown(evt);
                        //we do not grab in a terminal when ctrl is pressed
                        if (!ctrl) {
                            JTextPane pane=(JTextPane)evt.getSource();                
                            String sel=pane.getSelectedText();
                            if (sel != null) {						            	        
                                TargetView pview=topui.getTargetView();
                                pview.grabSelection(sel);		            	
                            }		               			            	
                        }
                }       
            }
        });            
        
        document=(StyledDocument)this.getDocument();
        //set background color of terms
        Color termcolor=new Color(AppPreferences.matchColor);
        Color termcolorfont=new Color(AppPreferences.matchColorFont);
        // With a background grid or image, the highlight gets alpha 127 of 255, about half
        // transparent, so the background shows through.
        if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length()>0)
            termcolor=topui.toAlphaColor(termcolor,127);
        Style style=document.addStyle("Terms", null);         //$NON-NLS-1$
        StyleConstants.setBackground(style,termcolor);         
        StyleConstants.setForeground(style,termcolorfont);
    }
                    
    public void runCommand(String[] command, String query) {                
        ExecuteCommand ec=new ExecuteCommand(command,query);                                
        ec.execute();
    }
        
    private class ExecuteCommand extends SwingWorker<String,String> {
        
        private String[] command;
        private String query;
        
        /**
         * The old results are cleared in the constructor, on the thread that calls runCommand,
         * before the background work starts.
         */
        public ExecuteCommand(String[] command,String query) {            
            this.command=command;      
            this.query=query;  
            int len=document.getLength();
            if (len > 0)
                try {
                document.remove(0,document.getLength());
            } catch (BadLocationException ex) {
                Logger.getLogger(Terminal.class.getName()).log(Level.SEVERE, null, ex);
            }
        }   

        @Override
        protected String doInBackground() {
            try {                
                // Standard error is collected on its own thread while standard output is read, so a
                // command that fills its error pipe first does not stall; it is shown after the output.
                Process process=Runtime.getRuntime().exec(command);
                ByteArrayOutputStream errors=new ByteArrayOutputStream();
                Thread errorReader=new Thread(() -> {
                    try {
                        process.getErrorStream().transferTo(errors);
                    } catch (IOException ex) {
                        Logger.getLogger(Terminal.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
                errorReader.start();
                ProcessCommandOutput(process.getInputStream(), false);
                // join waits until the error stream has been copied in full, and only then is it
                // processed.
                errorReader.join();
                // Error text gets the same highlighting but no end marker, so the marker sits
                // between the output and the errors.
                ProcessCommandOutput(new ByteArrayInputStream(errors.toByteArray()), true);                
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }   
            return null;
        }
        
        private void ProcessCommandOutput(InputStream inputStream, boolean error) throws IOException {                                         
            BufferedReader br=new BufferedReader(new InputStreamReader(inputStream, "UTF-8")); //$NON-NLS-1$
            String segStart="<seg>"; //$NON-NLS-1$
            String segEnd="</seg>"; //$NON-NLS-1$
            String lineEnd="\n\n"; //$NON-NLS-1$
            char tab='\t';            
            String line;                                                              
            Style style=document.getStyle("Terms"); //$NON-NLS-1$
            // LITERAL makes regex characters in the query match themselves, and CASE_INSENSITIVE
            // lets "Cat" match "cat" inside "concatenate". An empty query matches at every
            // position, and each of those empty matches counts toward the limit.
            Pattern p=Pattern.compile(query,Pattern.LITERAL|Pattern.CASE_INSENSITIVE);
            try {
                // Counts the highlighted matches across the whole stream; reading stops after the
                // line on which the count reaches searchDisplayLimit.
                int count=0;
                while ((line=br.readLine())!=null) { //process out content of a search result                                                                 
                    String tline=line.trim(); //check if the line starts with <seg> if so cut it off and </seg> at the end
                    // A line wrapped in <seg>…</seg> keeps only the inner text, e.g. "  <seg>a
                    // b</seg>" becomes "a b"; without a closing tag the line stays as read,
                    // untrimmed and with its tabs.
                    if (tline.startsWith(segStart)) {
                    	int e=tline.lastIndexOf(segEnd);                    	
                        if (e != -1) //remove segments
                          line=tline.substring(segStart.length(),e);
                    }
                    else //replace all tabs with line breaks
                        line=line.replace(tab,'\n');                    
                    Matcher ma=p.matcher(line);
                    // en marks the end of the previous match, so the text between matches is
                    // appended unstyled before each highlighted match.
                    int en=0;
                    while (ma.find()) { //highlight every occurrence of the query                        
                        count++;
                        int len=document.getLength();                        
                        String gr=ma.group();
                        int st=ma.start();
                        // Adjacent matches have st equal to en, so no empty plain run is inserted
                        // between them.
                        if (st > en) { //put the text before the group with no styles
                            String noMatch=line.substring(en,st);
                            document.insertString(len,noMatch,null);
                        }
                        len=document.getLength();
                        document.insertString(len,gr,style);
                        en=ma.end();
                    }
                    //put the last non matching fragment
                    int len=document.getLength();
                    // Every output line ends with a blank line, two newlines, whether or not text
                    // follows its last match.
                    if (en < line.length()) {
                    	String noMatch=line.substring(en);
                        document.insertString(len,noMatch+lineEnd,null); 
                    }
                    else //add an additional line without styles
                        document.insertString(len,lineEnd,null);                            
                    if (count >= AppPreferences.searchDisplayLimit)
                        break;
                }
                if (!error) //put the end line
                    document.insertString(document.getLength(),"\n----- SEARCH ENDED -----\n",null); //$NON-NLS-1$                
            } catch (BadLocationException ex) {
                Logger.getLogger(Terminal.class.getName()).log(Level.SEVERE, null, ex);
            }
            br.close();
        }        
    }
    
    //highlights all occurrences of the given text in the document
    void markQuery(String string) {
        // Restyles the existing text in place instead of appending to it; with replace set to
        // true, each match's old attributes are swapped for the Terms style.
        try {
            Style style=document.getStyle("Terms"); //$NON-NLS-1$
            String s=document.getText(0, document.getLength());
            // The pattern runs over the whole document text, so a match may span line breaks.
            Pattern p=Pattern.compile(string,Pattern.LITERAL|Pattern.CASE_INSENSITIVE);
            Matcher ma=p.matcher(s);
            while (ma.find()) {
                int st=ma.start();
                int en=ma.end();
                document.setCharacterAttributes(st, en-st, style, true);
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(Terminal.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    @Override
    public void closeResource() {                                    
        // Tells the resource view that the terminal is closed, then removes the DST tab.
        topui.getResourceView().closeTerminal();
        topui.getTabView().removeTab("DST"); //$NON-NLS-1$    
    }
}
