/*
 * Builds the Swing dialogs and menus through which the user switches between, deletes and
 * annotates translation memory files and their units. The project dialogs show one button per TMX
 * and store that TMX in the button's "element" client property; the button's action reads it back
 * to open or delete the file and then restarts or re-saves the project. One popup menu is created
 * lazily, rebuilt from the object stored under "type" each time it opens, and emptied when it
 * closes. The Notes and Properties submenus fill themselves when selected and empty themselves
 * when deselected. They share the currentMenu field as the menu that all item builders add to.
 * Element editors return a status: 0 leads callers to remove the element, and 1 makes createNote
 * insert it.
 */
package translator.tmx;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.MainView;
import translator.Project;
import translator.PropertyChooser;
import translator.Workflow;
import translator.XMLElement;
import translator.XMLElementEditor;
import translator.ui.GridPanel;
import translator.ui.HTMLFormat;

public class TMXMenu {

  /**
   * Main window; it parents every dialog and popup here and supplies the project, workflow view,
   * source and target panes used by the actions.
   */
  MainView topui;
  /**
   * Menu that setNotesMenu and setPropertiesMenu append to; each submenu listener reassigns it to
   * the menu whose state changed before calling them, so the builders must run after that
   * assignment.
   */
  JMenu currentMenu;
  /**
   * Single shared popup, created on the first showPopUp call and reused afterwards.
   */
  private JPopupMenu pop;
  /**
   * Memory whose current TMX is edited, pruned and propagated by the unit popup actions.
   */
  Memory memory;

  public TMXMenu(MainView topui, Memory memory) {
    this.topui = topui;
    this.memory = memory;
  }

  /**
   * The list must hold TMX objects, because each element is cast. Choosing a file makes it the
   * project's TMX, marks it unsaved and restarts the workflow view at step 0. The glue button
   * appears only when there are at least two files.
   */
  public void showProjectsDialog(List files) {
    Project project = topui.getProjectView().getProject();
    // create the dialog
    final JDialog dialog
            = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES"));
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
    dialog.setResizable(false);

    GridPanel panel = new GridPanel();
    panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
    panel.setLayout(new GridLayout(0, 1, 0, 2));
    JScrollPane scroll = new JScrollPane(panel);
    scroll.getVerticalScrollBar().setUnitIncrement(10);
    scroll.setOpaque(false);
    scroll.getViewport().setOpaque(false);
    // More than 20 files fix the scroll pane at 800 by 800, so the dialog stays bounded and
    // scrolls; with fewer files the dialog sizes itself to its buttons.
    if (files.size() > 20) {
      scroll.setPreferredSize(new Dimension(800, 800));
    }
    dialog.add(scroll);

    // Add 'glue' when there are several files
    if (files.size() > 1) {

      JButton menuGlueItem = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLUE ALL DOCUMENTS VIRTUALLY"));
      menuGlueItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          dialog.setVisible(false);
          dialog.dispose();
          // If the project is already glued, this does nothing. Otherwise the current translation
          // is ended before the glued workflow is switched on and the view restarts at step 0.
          if (!project.glue) {
            topui.getWorkflowView().getWorkflowManager().endTranslation();
            project.setGluedWorkflow(true);
            topui.getWorkflowView().next(0);
          }
        }
      });

      menuGlueItem.setFocusPainted(false);
      menuGlueItem.setOpaque(false);
      menuGlueItem.setHorizontalAlignment(JButton.LEFT);

      menuGlueItem.setFont(menuGlueItem.getFont().deriveFont(Font.BOLD));
      panel.add(menuGlueItem);
    }

    // Buttons are numbered from 1 in list order, so the third file shows as "3. name".
    int nf = 0;
    Iterator i = files.iterator();
    while (i.hasNext()) {
      nf++;
      TMX pfile = (TMX) i.next();
      String p = pfile.getPath();
      String name = p;
      // The display name is the text after the last separator, trying AppPreferences.fs first,
      // then "/", then "\\". If fs is not found, "docs/a.tmx" shows "a.tmx" through the "/"
      // fallback; a path with no separator stays whole.
      int fs = name.lastIndexOf(AppPreferences.fs);
      if (fs == -1) {
        fs = name.lastIndexOf("/");
        if (fs == -1) {
          fs = name.lastIndexOf("\\");
        }
      }
      if (fs != -1) {
        name = name.substring(fs + 1);
      }
      JButton menuFileItem
              = new JButton(new AbstractAction(nf + ". " + name) {

                public void actionPerformed(ActionEvent a) {
                  dialog.setVisible(false);
                  dialog.dispose();
                  // The TMX is read from the clicked button's "element" property, which is set on
                  // every button before it is added to the panel.
                  JButton menu = (JButton) a.getSource();
                  TMX file = (TMX) menu.getClientProperty("element");
                  project.setTMX(file);
                  file.saved = false;
                  String p = file.getPath();
                  if (p != null) {
                    project.setTitleForFile(p);
                  }
                  // While glued, selecting a single file switches glue off; otherwise the chosen
                  // file's stored workflow is cleared, so that step 0 begins again for it.
                  if (project.glue) {
                    project.setGluedWorkflow(false);
                  } else {
                    file.setWorkflow(null);
                  }
                  topui.getWorkflowView().next(0);
                }
              });
      // The file that is currently the project's TMX, matched with equals, is drawn bold red on
      // white so it stands out in the list.
      TMX file = project.getTMX();
      if (file != null && file.equals(pfile)) {
        menuFileItem.setForeground(Color.RED);
        menuFileItem.setBackground(Color.WHITE);
        menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
      }
      menuFileItem.setHorizontalAlignment(JButton.LEFT);
      menuFileItem.putClientProperty("element", pfile);

      menuFileItem.setToolTipText(p);
      panel.add(menuFileItem);
    }

    // The position is centred over the main window using the preferred size, taken before pack;
    // pack then sets the real size without moving the dialog.
    Dimension dlgSize = dialog.getPreferredSize();
    Dimension frmSize = topui.getSize();
    Point loc = topui.getLocation();
    dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
            (frmSize.height - dlgSize.height) / 2 + loc.y);
    dialog.pack();
    // With the default modality type the dialog is application modal, so this call blocks until a
    // button disposes it or the user closes it.
    dialog.setVisible(true);
  }

  /**
   * Uses the same layout as showProjectsDialog, but every button deletes files from disk after a
   * yes/no confirmation. The dialog is disposed before the confirmation is asked, so answering No
   * leaves nothing open.
   */
  public void showRemoveProjectsDialog(List files) {
    Project project = topui.getProjectView().getProject();

    // create the dialog
    final JDialog dialog
            = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE TRANSLATION MEMORY"));
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
    dialog.setResizable(false);

    GridPanel panel = new GridPanel();
    panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
    panel.setLayout(new GridLayout(0, 1, 0, 2));
    JScrollPane scroll = new JScrollPane(panel);
    scroll.getVerticalScrollBar().setUnitIncrement(10);
    scroll.setOpaque(false);
    scroll.getViewport().setOpaque(false);
    if (files.size() > 20) {
      scroll.setPreferredSize(new Dimension(800, 800));
    }
    dialog.add(scroll);

    // Add 'remove all files' when there are several files
    if (files.size() > 1) {

      JButton menuRemoveAllItem = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE ALL FILES"));
      menuRemoveAllItem.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          dialog.setVisible(false);
          dialog.dispose();

          int k = JOptionPane.showConfirmDialog(topui,
                  "This action will delete project files from the project folder. Continue?",
                  "Remove project files?", JOptionPane.YES_NO_OPTION);
          if (k != JOptionPane.YES_OPTION) {
            return;
          }

          // Remove all deletes each file that still exists on disk and then clears the caller's
          // own list. The project pane and the window title are reset, and the project is saved
          // and createFile(true) is called, just as when the last single file is removed.
          Iterator i = files.iterator();
          while (i.hasNext()) {
            TMX pfile = (TMX) i.next();
            String p = pfile.getPath();
            File file = new File(p);
            if (file.exists()) {
              file.delete();
            }
          }
          files.clear();
          topui.getProjectView().resetProjectTextPane();
          topui.setTitle(AppPreferences.CTTitle);
          project.saveProject(false);
          project.createFile(true);
          if (AppPreferences.prompter) {
            topui.getSourceView().updatePrompter();
          }
        }
      });

      menuRemoveAllItem.setFocusPainted(false);
      menuRemoveAllItem.setOpaque(false);
      menuRemoveAllItem.setHorizontalAlignment(JButton.LEFT);

      menuRemoveAllItem.setFont(menuRemoveAllItem.getFont().deriveFont(Font.BOLD));
      panel.add(menuRemoveAllItem);
    }

    Iterator i = files.iterator();
    while (i.hasNext()) {
      TMX pfile = (TMX) i.next();
      String p = pfile.getPath();
      String name = p;
      int fs = name.lastIndexOf(AppPreferences.fs);
      if (fs == -1) {
        fs = name.lastIndexOf("/");
        if (fs == -1) {
          fs = name.lastIndexOf("\\");
        }
      }
      if (fs != -1) {
        name = name.substring(fs + 1);
      }
      JButton menuFileItem
              = new JButton(new AbstractAction(name) {

                public void actionPerformed(ActionEvent a) {
                  dialog.setVisible(false);
                  dialog.dispose();

                  int k = JOptionPane.showConfirmDialog(topui,
                          "This action will delete a project file from the project folder. Continue?",
                          "Delete a project file?", JOptionPane.YES_NO_OPTION);
                  if (k != JOptionPane.YES_OPTION) {
                    return;
                  }

                  // The file to delete comes from the button's "element" property; a null path
                  // skips the disk delete, but the entry is still removed from the list.
                  JButton menu = (JButton) a.getSource();
                  TMX xfile = (TMX) menu.getClientProperty("element");
                  String p = xfile.getPath();
                  if (p != null) {
                    File file = new File(p);
                    if (file.exists()) {
                      file.delete();
                    }
                  }

                  // After removal, the remaining count decides the path. Two or more files switch
                  // the glued workflow back on, for example three files minus one leaves two,
                  // glued again. One file is edited at "#0" without glue. None resets the project
                  // as remove all does.
                  files.remove(xfile);
                  // While glued, glue is switched off first; otherwise the removed file's workflow
                  // is cleared.
                  if (project.glue) {
                    project.setGluedWorkflow(false);
                  } else {
                    xfile.setWorkflow(null);
                  }
                  if (files.size() > 1) {
                    project.setGluedWorkflow(true);
                    project.edit("#0");
                    project.saveProject(false);
                  } else if (files.size() == 1) {
                    project.edit("#0");
                    project.saveProject(false);
                  } else {
                    topui.getProjectView().resetProjectTextPane();
                    topui.setTitle(AppPreferences.CTTitle);
                    project.saveProject(false);
                    project.createFile(true);
                    if (AppPreferences.prompter) {
                      topui.getSourceView().updatePrompter();
                    }
                  }
                }
              });
      TMX file = project.getTMX();
      if (file != null && file.equals(pfile)) {
        menuFileItem.setForeground(Color.RED);
        menuFileItem.setBackground(Color.WHITE);
        menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
      }
      menuFileItem.setHorizontalAlignment(JButton.LEFT);
      menuFileItem.putClientProperty("element", pfile);

      menuFileItem.setToolTipText(p);

      // The close icon uses the button's font size and its current foreground, so the current
      // project file, already coloured red above, gets a red icon.
      FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, menuFileItem.getFont().getSize(), menuFileItem.getForeground());
      menuFileItem.setIcon(ficon);

      panel.add(menuFileItem);
    }

    Dimension dlgSize = dialog.getPreferredSize();
    Dimension frmSize = topui.getSize();
    Point loc = topui.getLocation();
    dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
            (frmSize.height - dlgSize.height) / 2 + loc.y);

    dialog.pack();
    dialog.setVisible(true);
  }

  /**
   * The given menu becomes currentMenu, and a Notes submenu is added only when the TMX has a
   * header.
   */
  public void showTMXMenu(TMX tmx, JMenu menu) {
    currentMenu = menu;

    DefaultXMLElement header = (DefaultXMLElement) tmx.getHeader();
    if (header != null) {
      setTMXMenu(header);
    }
  }

  /**
   * The Notes submenu is filled each time it is selected: a New Note item, then a separator only
   * if notes exist, then one item per note. Deselecting empties it again, so repeated opening does
   * not stack duplicate items.
   */
  public void setTMXMenu(DefaultXMLElement header) {
    if (header != null) {
      JMenu menuNotes = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOTES"));
      currentMenu.add(menuNotes);
      menuNotes.addItemListener(new ItemListener() {

        public void itemStateChanged(ItemEvent e) {
          JMenu menu = (JMenu) e.getItem();
          // currentMenu is pointed at this submenu before anything is added, because both the New
          // Note item and setNotesMenu append to currentMenu.
          currentMenu = menu;
          if (e.getStateChange() == ItemEvent.SELECTED) {
            JMenuItem menuNewNote = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW NOTE")) {

              public void actionPerformed(ActionEvent a) {
                createNote(header);
              }
            });
            currentMenu.add(menuNewNote);

            java.util.List notes = header.getChildren("note");
            if (notes.size() > 0) {
              currentMenu.addSeparator();
            }
            setNotesMenu(header, notes);
          } else if (e.getStateChange() == ItemEvent.DESELECTED) {
            currentMenu.removeAll();
          }
        }
      });
    }
  }

  /**
   * The note's initial text is the target selection, else the source selection, else an empty
   * string. The note is inserted as the parent's first child only when the editor returns status
   * 1; any other status drops it.
   */
  public void createNote(Object o) {
    DefaultXMLElement note = new DefaultXMLElement();
    String text = null;
    text = topui.getTargetPane().getSelectedText();
    if (text == null) {
      text = topui.getSourcePane().getSelectedText();
      if (text == null) {
        text = "";
      }
    }
    note.setContent(0, text);
    note.setName("note");
    XMLElement top = (XMLElement) o;
    int i = showXMLElement(note);
    if (i == 1) {
      top.getChildren().add(0, note);
    }
  }

  /**
   * Each note becomes an HTML item 500 pixels wide, with newlines turned into <br>, or showing the
   * element's name when the note has no content. Clicking it opens the editor, and status 0
   * removes that note from the parent.
   */
  public void setNotesMenu(final DefaultXMLElement parent, java.util.List notes) {
    if (notes != null) {
      Iterator i = notes.iterator();
      while (i.hasNext()) {
        final DefaultXMLElement c = (DefaultXMLElement) i.next();

        StringBuffer elem = new StringBuffer();
        elem.append("<html><body width=500>");
        Object o = c.getContent(0);
        if (o != null) {
          String con = o.toString();
          con = con.replaceAll("\n", "<br>");
          elem.append(con);
        } else {
          elem.append(c.getName());
        }
        elem.append("</body></html>");

        // The localized NOTE name is replaced by the HTML label through setText below; the action
        // only supplies the click behaviour.
        JMenuItem menuNote = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOTE")) {

          public void actionPerformed(ActionEvent a) {
            JMenuItem menu = (JMenuItem) a.getSource();
            DefaultXMLElement c = (DefaultXMLElement) menu.getClientProperty("element");
            if (c != null) {
              int i = showXMLElement(c);
              if (i == 0) {
                parent.removeChild(c);
              }
            }
          }
        });
        menuNote.setText(elem.toString());
        menuNote.putClientProperty("element", c);
        currentMenu.add(menuNote);
      }
    }
  }

  //-------------------------------------  'Prop' menu items ------------------

  public void createProperty(Object o) {
    // Nothing is added when the chooser returns a null type or value, or an empty type; an empty
    // value is still accepted. The new prop element becomes the first child of the given element.
    PropertyChooser chooser = new PropertyChooser(topui,
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE PROPERTY"));
    String type = chooser.getPropertyType();
    String value = chooser.getPropertyValue();
    if (type != null && value != null) {
      if (type.length() == 0) {
        return;
      }
      
      DefaultXMLElement prop = new DefaultXMLElement();
      prop.setName("prop");
      prop.setAttribute("type", type);
      prop.setContent(0, value);
      XMLElement top = (XMLElement) o;
      top.getChildren().add(0, prop);
    }
  }

  /**
   * Each property is rendered as a one-row table with a type cell only when the type attribute
   * exists and a content cell only when there is content. A separator is added before every
   * property item. Editor status 0 removes the property from the parent.
   */
  public void setPropertiesMenu(final DefaultXMLElement parent, java.util.List props) {
    if (props != null) {
      Iterator i = props.iterator();
      while (i.hasNext()) {
        final DefaultXMLElement c = (DefaultXMLElement) i.next();

        String type = c.getAttribute("type");

        StringBuilder elem = new StringBuilder();
        elem.append("<html><body width=500>");
        elem.append("<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=0 CELLPADDING=2>");
        elem.append(HTMLFormat.sRow);
        if (type != null) {
          elem.append(HTMLFormat.TURightColumn);
          elem.append(type);
          elem.append(HTMLFormat.eCol);
        }

        Object o = c.getContent(0);
        if (o != null) {
          String con = o.toString();
          con = con.replaceAll("\n", "<br>");
          elem.append(HTMLFormat.TURightColumn);
          elem.append(con);
          elem.append(HTMLFormat.eCol);
        }
        elem.append(HTMLFormat.eRow);
        elem.append(HTMLFormat.endTable);
        elem.append("</body></html>");

        JMenuItem menuProperty = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROPERTY")) {

          public void actionPerformed(ActionEvent a) {
            JMenuItem menu = (JMenuItem) a.getSource();
            DefaultXMLElement c = (DefaultXMLElement) menu.getClientProperty("element");
            if (c != null) {
              int i = showXMLElement(c);
              if (i == 0) {
                parent.removeChild(c);
              }
            }
          }
        });
        menuProperty.setText(elem.toString());
        menuProperty.putClientProperty("element", c);
        currentMenu.addSeparator();
        currentMenu.add(menuProperty);
      }
    }
  }

  /**
   * Appends the unit's items to the given popup: edit, the Notes and Properties submenus, then
   * propagate, delete and the checked toggle after a separator. The popup listener calls this on
   * every show, after clearing the previous items.
   */
  public void showTUPopupMenu(JPopupMenu menu, final TMXUnit tu) {

    JPopupMenu menuTU = menu;

    JMenuItem menuTUEdit = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT TRANSLATION UNIT")) {

      public void actionPerformed(ActionEvent a) {
        if (tu != null) {
          // Status 0 deletes the unit from both the body's unit list and the TU map, keeping the
          // two consistent.
          int i = showXMLElement(tu);
          if (i == 0) {
            TMX tmx = memory.getTMX();
            tmx.getBody().getTransUnits().remove(tu);
            tmx.getTUMap().removeTU(tu);
          }
        }
      }
    });
    menuTU.add(menuTUEdit);

    // Notes submenu
    menuTU.addSeparator();
    JMenu menuNotes = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOTES"));
    menuTU.add(menuNotes);
    menuNotes.addItemListener(new ItemListener() {

      public void itemStateChanged(ItemEvent e) {
        JMenu menu = (JMenu) e.getItem();
        currentMenu = menu;
        if (e.getStateChange() == ItemEvent.SELECTED) {
          JMenuItem menuNewNote = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW NOTE")) {

            public void actionPerformed(ActionEvent a) {
              if (tu != null) {
                createNote(tu);
              }
            }
          });
          currentMenu.add(menuNewNote);

          if (tu != null) {
            java.util.List notes = tu.getChildren("note");
            if (notes.size() > 0) {
              currentMenu.addSeparator();
            }
            // Notes for a unit are listed through the same builder as header notes, so deleting
            // one removes it from the unit.
            setNotesMenu(tu, notes);
          }
        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
          currentMenu.removeAll();
        }
      }
    });

    // Properties submenu
    JMenu menuProperties = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROPERTIES"));
    menuTU.add(menuProperties);
    menuProperties.addItemListener(new ItemListener() {

      public void itemStateChanged(ItemEvent e) {
        JMenu menu = (JMenu) e.getItem();
        currentMenu = menu;
        if (e.getStateChange() == ItemEvent.SELECTED) {
          JMenuItem menuNewProperty = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW PROPERTY")) {

            public void actionPerformed(ActionEvent a) {
              if (tu != null) {
                createProperty(tu);
              }
            }
          });
          currentMenu.add(menuNewProperty);

          if (tu != null) {
            java.util.List props = tu.getChildren("prop");
            // Unlike the Notes submenu, no separator is added here, because setPropertiesMenu
            // places one before each property.
            setPropertiesMenu(tu, props);
          }
        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
          currentMenu.removeAll();
        }
      }
    });

    // Propagate
    JMenuItem menuPropagate = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROPAGATE")) {

      public void actionPerformed(ActionEvent a) {
        // Propagation is deferred with invokeLater, so it runs after this menu action has returned
        // and the popup has closed.
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            propagate();
          }
        });
      }
    });

    JMenuItem menuTUDelete = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE SEGMENT")) {

      public void actionPerformed(ActionEvent a) {
        // Deletion goes through the current TMX's workflow rather than through tu, and nothing
        // happens when the memory has no TMX.
        TMX tmx = memory.getTMX();
        if (tmx != null) {
          tmx.getWorkflow().removeTU();
        }
      }
    });

    // Checked segment state
    boolean state = tu.getState();
    JCheckBoxMenuItem checked
            = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECKED SEGMENT"));
    checked.setSelected(state);
    checked.addItemListener(new ItemListener() {

      public void itemStateChanged(ItemEvent e) {
        // Toggling sets tu.state directly and passes 1 for checked or 0 for unchecked to the
        // target view.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          tu.state = true;
          topui.getTargetView().setTUState(1);
        } else {
          tu.state = false;
          topui.getTargetView().setTUState(0);
        }
      }
    });

    menuTU.addSeparator();
    menuTU.add(menuPropagate);
    menuTU.add(menuTUDelete);
    menuTU.add(checked);
  }

  /**
   * Opens the memory editor titled with the memory's name, positioned so its preferred size is
   * centred over the main window.
   */
  public void showTMX() {
    String name = memory.getName();
    TMXEditor dlg = new TMXEditor(topui, memory, name);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = topui.getSize();
    Point loc = topui.getLocation();
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
            (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setVisible(true);
  }

  /**
   * Returns the editor's status after setVisible returns. Callers treat 0 as delete, and
   * createNote treats 1 as accept.
   */
  public int showXMLElement(XMLElement elem) {
    XMLElementEditor dlg = new XMLElementEditor(topui, elem);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = topui.getSize();
    Point loc = topui.getLocation();
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
            (frmSize.height - dlgSize.height) / 2 + loc.y);
    dlg.setVisible(true);
    return dlg.getStatus();
  }

  /**
   * The target object is stored under "type" before show, because the will-become-visible listener
   * reads it to build the items. Only a TMXUnit produces items; any other object shows an empty
   * popup.
   */
  public void showPopUp(Component comp, int x, int y, Object o) {
    if (pop == null) {
      createPopupMenu();
    }

    pop.putClientProperty("type", o);

    pop.show(comp, x, y);
  }

  private void createPopupMenu() {

    pop = new JPopupMenu();
    pop.addPopupMenuListener(new PopupMenuListener() {

      public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
        // The items are rebuilt from scratch on every show, from whatever object showPopUp stored
        // last.
        final Object o = pop.getClientProperty("type");
        if (o instanceof TMXUnit) {
          TMXUnit tu = (TMXUnit) o;
          showTUPopupMenu(pop, tu);
        }
      }

      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // Clearing on both hide and cancel ensures that the next show starts with an empty popup,
        // so items are not duplicated.
        pop.removeAll();
      }

      public void popupMenuCanceled(PopupMenuEvent e) {
        pop.removeAll();
      }
    });
  }

  /**
   * Takes the source and target of the current workflow and asks the memory's TMX to apply that
   * target as the replacement for the source. The count is reported only when it is positive, for
   * example 3 shows "PROPAGATION TO SEGMENTS: 3". Without a workflow, nothing happens.
   */
  private void propagate() {
    Workflow process = topui.getWorkflowView().getWorkflowManager().getWorkflow();
    if (process != null) {
      String source = process.getSource();
      String replacement = process.getTarget();
      int i = memory.getTMX().propagate(source, replacement);
      if (i > 0) {
        JOptionPane.showMessageDialog(topui,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROPAGATION TO SEGMENTS:") + " " + i);
      }
    }
  }

}
