package translator;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;
import translator.ui.Colors;
import translator.ui.kodo.KodoButton;

/**
 * Sets up all the views accessible from the resource database loader
 *
*/
public class ResourceView {
    
    private MainView topui;
        
    private JToolBar searchBar;
    
    private JMenu glossaryMenu;
    
    private JMenu transMenu;
    
    /**
     * Created elsewhere and added to the search bar only by showGlossarySearchButton.
     */
    KodoButton buttonGlossarySearch;
    
    /**
     * Appends the glossary search button to the end of the search bar unless it is already there.
     */
    public void showGlossarySearchButton() {
        // getComponentIndex returns -1 only when the button is not yet on the bar, so repeated
        // calls add it at most once.
        if (searchBar.getComponentIndex(buttonGlossarySearch) == -1) {
            searchBar.add(buttonGlossarySearch);
            // A component added to a bar that is already showing is not laid out or drawn until
            // the bar is revalidated and repainted.
            searchBar.revalidate();
            searchBar.repaint();
        }
    }
    
    /**
     * Set buttons to be visible as soon as there is a selection in the Target Editor
     * 
     */
    private void setEditButtons() {
        
        // bold
        JButton buttonBold = new JButton();
        buttonBold.setOpaque(false);
        // EmptyBorder takes top, left, bottom, right, so the sides get twice the vertical padding.
        // With borderSize 2 that is 2 above and below and 4 left and right.
        buttonBold.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        // The icon is two points larger than the button's font, so a 12-point font gives a
        // 14-point icon.
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_BOLD, buttonBold.getFont().getSize()+2, Colors.getIconsColor());
        buttonBold.setIcon(ficon);
        buttonBold.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // Every formatting button hides the tool popup before changing the selection. The
                // letter passed picks the style: b bold, i italic, u underline, s subscript, r
                // superscript, m highlight.
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('b');
            }
        });
        
        // italics
        JButton buttonItalics = new JButton();
        buttonItalics.setOpaque(false);
        buttonItalics.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_ITALIC, buttonItalics.getFont().getSize()+2, Colors.getIconsColor());
        buttonItalics.setIcon(ficon);
        buttonItalics.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('i');
            }
        });
        
        // underline
        JButton buttonUndeline = new JButton();
        buttonUndeline.setOpaque(false);
        buttonUndeline.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_UNDERLINE, buttonUndeline.getFont().getSize()+2, Colors.getIconsColor());
        buttonUndeline.setIcon(ficon);
        buttonUndeline.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('u');
            }
        });   

        // subscript
        JButton buttonSubscript = new JButton();
        buttonSubscript.setOpaque(false);
        buttonSubscript.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SUBSCRIPT, buttonSubscript.getFont().getSize()+2, Colors.getIconsColor());
        buttonSubscript.setIcon(ficon);
        buttonSubscript.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('s');
            }
        });   

        // superscript
        JButton buttonSuperscript = new JButton();
        buttonSuperscript.setOpaque(false);
        buttonSuperscript.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SUPERSCRIPT, buttonSuperscript.getFont().getSize()+2, Colors.getIconsColor());
        buttonSuperscript.setIcon(ficon);
        buttonSuperscript.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('r');
            }
        });   

        // highlight
        JButton buttonHighlight = new JButton();
        buttonHighlight.setOpaque(false);
        buttonHighlight.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_COLOR_FILL, buttonHighlight.getFont().getSize()+2, Colors.getIconsColor());
        buttonHighlight.setIcon(ficon);
        buttonHighlight.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().formatSelectedText('m');
            }
        });  
        
        // surround1
        JButton buttonSurround = new JButton();
        buttonSurround.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        // This bold font is derived once and shared by S2 and S3, so the three surround labels
        // look alike.
        Font surroundFont = buttonSurround.getFont().deriveFont(Font.BOLD);
        buttonSurround.setFont(surroundFont);
        buttonSurround.setForeground(Colors.getIconsColor());
        buttonSurround.setText("S1");
        buttonSurround.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().surroundWithCharacters(AppPreferences.surroundChars);
            }
        });
        buttonSurround.setOpaque(false);
        // The tooltip shows surroundChars as it was when the button was built. The action reads
        // the field on each click, so a later change to the preference is applied but not shown
        // here.
        buttonSurround.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS")+" "+AppPreferences.surroundChars);

        // surround2
        JButton buttonSurround2 = new JButton();
        buttonSurround2.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonSurround2.setForeground(Colors.getIconsColor());
        buttonSurround2.setFont(surroundFont);
        buttonSurround2.setText("S2");
        buttonSurround2.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().surroundWithCharacters(AppPreferences.surroundChars2);
            }
        });
        buttonSurround2.setOpaque(false);
        buttonSurround2.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS")+" "+AppPreferences.surroundChars2);

        // surround3
        JButton buttonSurround3 = new JButton();
        buttonSurround3.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonSurround3.setForeground(Colors.getIconsColor());
        buttonSurround3.setFont(surroundFont);
        buttonSurround3.setText("S3");
        buttonSurround3.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                topui.getTargetView().surroundWithCharacters(AppPreferences.surroundChars3);
            }
        });
        buttonSurround3.setOpaque(false);
        buttonSurround3.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS")+" "+AppPreferences.surroundChars3);

        // change case
        JButton buttonLower = new JButton();
        buttonLower.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonLower.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SIZE, buttonLower.getFont().getSize()+2, Colors.getIconsColor());
        buttonLower.setIcon(ficon);
        buttonLower.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHANGE CASE"));
        buttonLower.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // This button acts on the target pane rather than the focused component, and it
                // leaves the tool popup as it is.
                JTextComponent tc = topui.getTargetView().getTargetPane();
                cycleCase(tc, 1);
            }
        }); 


        // cut
        JButton buttonCut = new JButton();
        buttonCut.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonCut.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_CUT, buttonCut.getFont().getSize()+2, Colors.getIconsColor());
        buttonCut.setIcon(ficon);
        buttonCut.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CUT"));
        buttonCut.setName("Cut");
        buttonCut.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                // Cut, copy and paste act on whatever getFocusedTextComponent returns, which need
                // not be the target pane.
                JTextComponent tc = topui.getFocusedTextComponent();
                tc.cut();
            }
        });
        
        // copy
        JButton buttonCopy = new JButton();
        buttonCopy.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonCopy.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_COPY, buttonCopy.getFont().getSize()+2, Colors.getIconsColor());
        buttonCopy.setIcon(ficon);
        buttonCopy.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COPY"));
        buttonCopy.setName("Copy");
        buttonCopy.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                JTextComponent tc = topui.getFocusedTextComponent();
                tc.copy();
            }
        });
        
        // paste
        JButton buttonPaste = new JButton();
        buttonPaste.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonPaste.setOpaque(false);
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_PASTE, buttonPaste.getFont().getSize()+2, Colors.getIconsColor());
        buttonPaste.setIcon(ficon);
        buttonPaste.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PASTE"));
        buttonPaste.setName("Paste");
        buttonPaste.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                topui.getTargetView().getToolPopup().setVisible(false);
                JTextComponent tc = topui.getFocusedTextComponent();
                tc.paste();
            }
        });      
        
        // AI button
        JToggleButton AIButton = new JToggleButton();
        AIButton.setSelected(AppPreferences.chatGPTTargetEditorChatMode); // set initial state from persisted setting        
        AIButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AI CHAT MODE"));
        AIButton.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();
                // A ChangeListener also fires on rollover, arming and pressing. Each of those
                // writes the current selection back to the preference, which leaves it unchanged
                // unless the selection flipped.
                AppPreferences.chatGPTTargetEditorChatMode = button.isSelected();
            }
        });
        ficon = FontIcon.of(MaterialDesign.MDI_SIGMA, buttonPaste.getFont().getSize()+2, Colors.getIconsColor());
        AIButton.setIcon(ficon);

        // add to context toolbar
        JToolBar contextToolbar = topui.getContextToolBar();
        contextToolbar.add(buttonLower);
        contextToolbar.add(buttonCut);
        contextToolbar.add(buttonCopy);
        contextToolbar.add(buttonPaste);
        contextToolbar.addSeparator();
        contextToolbar.add(buttonSurround);
        contextToolbar.add(buttonSurround2);
        contextToolbar.add(buttonSurround3);
        contextToolbar.addSeparator();
        contextToolbar.add(buttonBold);
        contextToolbar.add(buttonItalics);
        contextToolbar.add(buttonUndeline);
        contextToolbar.add(buttonSubscript);
        contextToolbar.add(buttonSuperscript);
        contextToolbar.add(buttonHighlight);
        contextToolbar.addSeparator();
        contextToolbar.add(AIButton);
    }
    
    /**
     * Browse through the memory folders and add their children to the menu
     * @param file -- last File object from which we retrieve children
     * @param menu -- Menu to which the corresponding contents will be added
     * @param depth -- position value handed down on recursion (not used otherwise)
     */
    private void setMemories(File file, JMenu menu, int depth) {
        // Directories go in at index 0 and files are appended, so directories end up above files
        // in reverse sorted order. For example, folders A and B show as B, then A, then the .res
        // entries in sorted order.
        File[] files = file.listFiles();
        
        // sort the files
        Arrays.sort(files);
        
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            String fileName = file.getName();
            if (file.isDirectory()) {
                // The leading space pads the label, matching the item labels built below.
                JMenu subMenu = new JMenu(" "+fileName);
                menu.insert(subMenu,0);
                // The child's position plus one is passed as depth. setMemories never reads that
                // value.
                setMemories(file, subMenu, i+1);
            }
            else if(fileName.endsWith(".res")) {
                // The name is known to end with ".res", so a dot always exists. Only the last
                // extension is stripped: "legal.en.res" becomes "legal.en".
                String fname = fileName.substring(0, fileName.lastIndexOf("."));
                String dictionaryPath = file.getPath();
                // The initializer copies the name and path into fields of this action. Clicking
                // the item hands only the path to the resource loader.
                JMenuItem item = new JMenuItem(new AbstractAction(" "+fname) {
                    String name, path;
                    {
                        name = fname;
                        path = dictionaryPath;
                    }
                    @Override public void actionPerformed(ActionEvent ae) {
                        topui.getResourceLoader().prepareResources(path);
                    }
                });
                menu.add(item);
            }
        }
    }
    
    /**
     * Builds the glossary menu from the resources folder under packagePath.
     */
    private void createGossaryMenu() {
        glossaryMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARY"));
        // packagePath is joined without a separator, so it must end with one. "/opt/app/" gives
        // "/opt/app/infos/resources". This menu reads the same folder as the resources menu.
        setGlossaries(new File(AppPreferences.packagePath+"infos/resources"), glossaryMenu, 0);
    }
    
    private JMenu libraryMenu;
    
    /**
     * Builds the resources menu: an optional translation-memory submenu, a separator, then the
     * entries of the resources folder.
     */
    private void createResourcesMenu() {
        libraryMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESOURCES"));
        
        File memoriesFolder = new File(AppPreferences.packagePath+"infos/memories");
        // The memories submenu is created only when the folder exists, and transMenu stays
        // unassigned otherwise. The separator below is added in either case.
        if (memoriesFolder.exists()) {
            transMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES"));
            setMemories(memoriesFolder, transMenu, 0);
            libraryMenu.add(transMenu);
        }
        
        libraryMenu.addSeparator();
        
        setResources(new File(AppPreferences.packagePath+"infos/resources"), libraryMenu, 0);
    }
}
