package translator;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import translator.ui.GridPanel;
import translator.ui.HTMLFormat;

/**
 * Main window that applies colour and background-image choices from the menus. Each choice is
 * written to the static AppPreferences fields first, and then the HTML styles and the live
 * components are updated from them.
 */
public class MainView extends JFrame {

    private GridPanel mainPanel;
    private GridPanel toolbars;

    private void menuItemForeground_actionPerformed(ActionEvent e) {
        JTextComponent t = getFocusedTextComponent();
        Color foreground;
        if (t != null) {
            // The "type" client property tells which kind of pane holds focus. A null or unknown
            // type falls back to the general foreground pref for the dialog's starting colour.
            String type = (String) t.getClientProperty("type");
            if (type != null) {
                if (type.equals("project")) {
                    foreground = new Color(AppPreferences.pforeground);
                } else if (type.equals("langview")) {
                    foreground = new Color(AppPreferences.tforeground);
                } else if (type.equals("langview2")) {
                    foreground = new Color(AppPreferences.tforeground2);
                } else if (type.equals("memory")) {
                    foreground = new Color(AppPreferences.foreground);
                } else {
                    foreground = new Color(AppPreferences.foreground);
                }
            } else {
                foreground = new Color(AppPreferences.foreground);
            }
        } else {
            foreground = new Color(AppPreferences.foreground);
        }
        // Dialog titles come from the translator/Bundle resource bundle in the user's locale. A
        // null result means the user cancelled, and nothing is stored.
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FONT COLOR"),
                foreground);
        if (color != null) {
            JTextComponent tc = getFocusedTextComponent();
            String type = (String) tc.getClientProperty("type");
            if (type != null) {
                // Project and memory panes share one foreground. Both prefs are updated and the
                // HTML styles rebuilt before the panes under this frame are repainted with the
                // colour.
                if (type.equals("project") || type.equals("memory")) {
                    AppPreferences.pforeground = color.getRGB();
                    AppPreferences.foreground = color.getRGB();
                    HTMLFormat.setStyles();
                    Component[] comps = getComponents();
                    setForegroundForTextPanes(comps, color);
                } else if (type.equals("langview") || type.equals("langview2")) {
                    AppPreferences.tforeground = color.getRGB();
                    AppPreferences.tforeground2 = color.getRGB();
                    JTextPane tpane = getSourcePane();
                    tpane.setCaretColor(color);
                    tpane.setForeground(color);
                    // Changing the input attributes colours text typed from now on. The
                    // setCharacterAttributes call below recolours text already present. Passing
                    // false merges the attribute set instead of replacing it, so fonts and other
                    // styling stay.
                    MutableAttributeSet attr = tpane.getInputAttributes();
                    StyleConstants.setForeground(attr, color);
                    StyledDocument doc = tpane.getStyledDocument();
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);

                    tpane = getTargetPane();
                    tpane.setCaretColor(color);
                    tpane.setForeground(color);
                    attr = tpane.getInputAttributes();
                    StyleConstants.setForeground(attr, color);
                    doc = tpane.getStyledDocument();
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);
                }
            } else {
                // A pane with no type gets the colour directly. Only a JTextPane also has its
                // styled text recoloured, and only the general foreground pref is stored.
                tc.setCaretColor(color);
                tc.setForeground(color);
                if (tc instanceof JTextPane) {
                    JTextPane tpane = (JTextPane) tc;
                    MutableAttributeSet attr = tpane.getInputAttributes();
                    StyleConstants.setForeground(attr, color);
                    StyledDocument doc = tpane.getStyledDocument();
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);
                }
                AppPreferences.foreground = color.getRGB();
            }
        }
        // A repaint happens even when the dialog was cancelled.
        repaint();
    }

    void menuItemBackgroundIm_actionPerformed(ActionEvent e) {
        JTextComponent tcomp = getFocusedTextComponent();
        if (tcomp != null) {
            // JavaFX dialogs must be shown on the JavaFX application thread, so the chooser is
            // built inside a task posted with Platform.runLater. Without JavaFX the Swing chooser
            // in the else branch is used on the calling thread instead.
            if (AppPreferences.isJavaFXReady()) {

                Runnable task3 = new Runnable() {

                    @Override
                    public void run() {
                        try {

                            FileChooser fileChooser = new FileChooser();
                            File f = new File(AppPreferences.backgroundPath);
                            // The initial directory is set only when the saved path is a readable
                            // directory. A file path or a missing folder is left out, so the
                            // dialog opens at its default location.
                            if (f.isDirectory() && f.canRead()) {
                                fileChooser.setInitialDirectory(f);
                            }
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString("CHOOSE IMAGE FILE"));
                            //Show open file dialog

                            final File file = fileChooser.showOpenDialog(null);

                            if (file != null) {
                                // The selected file comes back on the JavaFX thread, but prefs and
                                // Swing components are only touched on the event dispatch thread,
                                // so the rest of the work is posted back with invokeLater.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        //everything else in Swing thread,
                                        //get the file
                                        String imPath;
                                        imPath = file.getPath();
                                        HTMLFormat.setStyles();
                                        AppPreferences.tBackgroundIm = imPath;
                                        AppPreferences.tBackgroundIm2 = imPath;
                                        // One image path is stored for the target, second target
                                        // and project prefs, so all views share the same
                                        // background image.
                                        AppPreferences.pBackgroundIm = imPath;
                                        try {
                                            // Going through toURI escapes characters such as
                                            // spaces in the path before the URL is formed.
                                            URL url = (file.toURI()).toURL();

                                            // An alpha of -1 puts the image behind every text pane
                                            // found under this frame. Any other alpha paints it
                                            // once on mainPanel, which the translucent views then
                                            // show through.
                                            if (AppPreferences.alpha == -1) {
                                                Component[] comps = getComponents();
                                                setTextPanesImageBackground(comps, url);
                                            } else {
                                                mainPanel.setImage(url);
                                                mainPanel.repaint();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            // The message is copied into a final local because the anonymous
                            // Runnable can only capture effectively final values. The dialog
                            // itself is raised on the Swing thread, not the JavaFX one.
                            final String s = ex.getMessage();
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(MainView.this, s);
                                }
                            });

                        }
                    }
                };
                Platform.runLater(task3);
            } else {
                JFileChooser jch = new JFileChooser(AppPreferences.backgroundPath);
                jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                        getString("CHOOSE IMAGE FILE"));
                // Zero is JFileChooser.APPROVE_OPTION. Cancel or an error leaves the prefs
                // untouched.
                if (0 == jch.showOpenDialog(this)) {

                    File file = jch.getSelectedFile();
                    String imPath;
                    imPath = file.getPath();
                    HTMLFormat.setStyles();
                    AppPreferences.tBackgroundIm = imPath;
                    AppPreferences.tBackgroundIm2 = imPath;
                    AppPreferences.pBackgroundIm = imPath;
                    try {
                        URL url = (file.toURI()).toURL();

                        if (AppPreferences.alpha == -1) {
                            Component[] comps = getComponents();
                            setTextPanesImageBackground(comps, url);
                        } else {
                            mainPanel.setImage(url);
                            mainPanel.repaint();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public void setBackgroudImage(URL url, ScrollPaneWatermark vp) {
        // The view's background is made fully transparent so the watermark painted by the viewport
        // is not covered. The image is loaded on its own thread so a large file does not stall the
        // event dispatch thread.
        vp.getView().setBackground(new Color(0, 0, 0, 0));
        new Thread(new BackgroundLoader(vp, url)).start();
    }

    private void menuItemBackground_actionPerformed(ActionEvent e) {
        JTextComponent t = getFocusedTextComponent();
        Color background = new Color(AppPreferences.background);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("BACKGROUND COLOR"), background);

        if (color != null) {
            // A pane whose viewport is a ScrollPaneWatermark still shows an image. Swapping in a
            // plain viewport and making the pane opaque removes the image, so the solid colour
            // chosen here becomes visible.
            JViewport vp = (JViewport) t.getParent();
            if (vp instanceof ScrollPaneWatermark) {
                JScrollPane scroll = (JScrollPane) vp.getParent();
                JViewport nvp = new JViewport();
                nvp.setView(t);
                scroll.setViewport(nvp);
                t.setOpaque(true);
            }
            if (!AppPreferences.backGrid) {
                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                Component[] comps = getComponents();
                setBackgroundForTextPanes(comps, color);

                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                if (AppPreferences.alpha != -1) {
                    Color c = new Color(AppPreferences.background);
                    // This keeps the chosen RGB but takes its opacity from the alpha pref. For
                    // example, red 200, green 100, blue 50 with alpha 128 gives a colour about
                    // half see-through.
                    Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                    getTabView().setBackground(c2);
                } else {
                    getTabView().setBackground(new Color(AppPreferences.background));
                }
            } else {
                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                getTabView().setBackground(new Color(AppPreferences.background));
            }

        }
        repaint();
    }

    private void menuItemEditorBackground_actionPerformed(ActionEvent e) {
        JTextComponent t = getFocusedTextComponent();
        Color background;
        if (t != null) {
            String type = (String) t.getClientProperty("type");
            if (type != null) {
                if (type.equals("langview")) {
                    background = new Color(AppPreferences.tbackground);
                } else if (type.equals("langview2")) {
                    background = new Color(AppPreferences.tbackground2);
                } else {
                    background = new Color(AppPreferences.tbackground);
                }
            } else {
                background = new Color(AppPreferences.tbackground);
            }
        } else {
            background = new Color(AppPreferences.tbackground);
        }
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("BACKGROUND COLOR"), background);
        if (color != null) {
            JViewport vp = (JViewport) t.getParent();
            if (vp instanceof ScrollPaneWatermark) {
                JScrollPane scroll = (JScrollPane) vp.getParent();
                JViewport nvp = new JViewport();
                nvp.setView(t);
                scroll.setViewport(nvp);
                t.setOpaque(true);
            }
            // mainPanel takes the new colour whatever backGrid and the pane type are.
            mainPanel.setBackground(color);
            // When backGrid is off, each side is coloured separately and the alpha pref is
            // honoured. When it is on, both prefs take the same colour and the views get it fully
            // opaque.
            if (!AppPreferences.backGrid) {
                String type = (String) t.getClientProperty("type");
                if (type != null) {
                    // A langview2 pane changes only the source side through tbackground2. Every
                    // other type, including a pane with no type, recolours both the target and the
                    // source side.
                    if (type.equals("langview2")) {
                        AppPreferences.tbackground2 = color.getRGB();
                        // With alpha in use, the outer view gets the translucent colour and the
                        // pane inside it gets the opaque one.
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground2);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            getSourceView().setBackground(c2);
                            getSourcePane().setBackground(c);
                        } else {
                            getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                        }
                    } else {
                        AppPreferences.tbackground = color.getRGB();
                        HTMLFormat.setStyles();
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            getTargetView().setBackground(c2);
                            getTargetPane().setBackground(c);
                            toolbars.setBackground(c2);
                        } else {
                            getTargetPane().setBackground(new Color(AppPreferences.tbackground));
                        }
                        AppPreferences.tbackground2 = color.getRGB();
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground2);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            getSourceView().setBackground(c2);
                            getSourcePane().setBackground(c);
                        } else {
                            getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                        }

                    }
                } else {
                    AppPreferences.tbackground = color.getRGB();
                    HTMLFormat.setStyles();
                    if (AppPreferences.alpha != -1) {
                        Color c = new Color(AppPreferences.tbackground);
                        Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                        getTargetView().setBackground(c2);
                        getTargetPane().setBackground(c);
                        toolbars.setBackground(c2);
                    } else {
                        getTargetPane().setBackground(new Color(AppPreferences.tbackground));
                    }
                    AppPreferences.tbackground2 = color.getRGB();
                    if (AppPreferences.alpha != -1) {
                        Color c = new Color(AppPreferences.tbackground2);
                        Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                        getSourceView().setBackground(c2);
                        getSourcePane().setBackground(c);
                    } else {
                        getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                    }

                }
            } else {
                AppPreferences.tbackground = color.getRGB();
                AppPreferences.tbackground2 = color.getRGB();
                HTMLFormat.setStyles();
                getSourceView().setBackground(new Color(AppPreferences.tbackground2));
                getTargetView().setBackground(new Color(AppPreferences.tbackground));

            }
        }
        repaint();
    }

    private void menuItemGridBackground_actionPerformed(ActionEvent e) {
        Color background = new Color(AppPreferences.pbackground);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("GRID BACKGROUND"), background);

        if (color != null) {

            if (!AppPreferences.backGrid) {
                AppPreferences.pbackground = color.getRGB();
                HTMLFormat.setStyles();
                // With alpha in use, only the project view is tinted. Its inner panes are left as
                // they are so the translucent view stays visible.
                if (AppPreferences.alpha != -1) {
                    Color c = new Color(AppPreferences.pbackground);
                    Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                    getProjectView().setBackground(c2);
                } else {
                    getProjectView().setBackground(new Color(AppPreferences.pbackground));
                    getProjectView().getProjectPane().setBackground(new Color(AppPreferences.pbackground));
                    // A second project pane may not exist, so it is only recoloured when present.
                    if (getProjectView().getProjectPane2() != null) {
                        getProjectView().getProjectPane2().setBackground(new Color(AppPreferences.pbackground));
                    }
                }
            } else {
                AppPreferences.pbackground = color.getRGB();
                HTMLFormat.setStyles();

                getProjectView().setBackground(new Color(AppPreferences.pbackground));

            }
            // The second grid is recoloured only in the opaque mode (alpha of -1) and only when it
            // exists.
            if (AppPreferences.alpha == -1) {
                GridPanel gp = getProjectView().getSecondGrid();
                if (gp != null) {
                    gp.setBackground(new Color(AppPreferences.pbackground));
                }
            }

        }
        repaint();
    }

    private void menuItemSelection_actionPerformed(ActionEvent e) {
        Color selection = new Color(AppPreferences.selection);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SELECTION COLOR"), selection);
        if (color != null) {
            // The pref is kept for later panes, and only the focused component is updated now.
            AppPreferences.selection = color.getRGB();
            JTextComponent tc = getFocusedTextComponent();
            tc.setSelectionColor(color);
        }
        repaint();
    }

    private void menuItemSegment_actionPerformed(ActionEvent e) {
        Color segment = new Color(AppPreferences.segment);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SEGMENT COLOR"), segment);
        if (color != null) {
            // Only the pref changes here. Segment painting reads it at the next repaint.
            AppPreferences.segment = color.getRGB();
        }
        repaint();
    }

    private void menuItemHighlight_actionPerformed(ActionEvent e) {
        Color highlight = new Color(AppPreferences.highlightColor);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SEGMENT COLOR"), highlight);
        if (color != null) {
            AppPreferences.highlightColor = color.getRGB();
            // The highlight colour is built into the start mark span, so that span is rebuilt
            // after the pref changes.
            HTMLFormat.setStartMarkSpan();
        }

        repaint();
    }

    private void menuItemPlaceables_actionPerformed(ActionEvent e) {
        Color place = new Color(AppPreferences.placeablesColor);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("NON-TRANSLATABLE FRAGMENTS COLOR"), place);
        if (color != null) {
            // The placeables colour is read at the next repaint, so nothing else is updated.
            AppPreferences.placeablesColor = color.getRGB();

        }
        repaint();
    }

    public void changeColorForResource(int resource) {

        int oldColor = 0;
        Color c = new Color(oldColor);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TAG COLOR"), c);
        if (color != null) {
            color.getRGB();
        }
        repaint();
    }

    private void menuItemTag_actionPerformed(ActionEvent e) {
        Color tag = new Color(AppPreferences.tagColor);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TAG COLOR"), tag);
        if (color != null) {
            // The tag colour is read at the next repaint as well.
            AppPreferences.tagColor = color.getRGB();

        }
        repaint();
    }

    private void menuItemTermMatchColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColor2);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TERM MATCH COLOR"), match);
        if (color != null) {
            AppPreferences.matchColor2 = color.getRGB();
            HTMLFormat.setStyles();
            // The named style is changed in place, so source text already marked with "Terms"
            // picks up the new background. HTMLFormat.setStyles covers the generated HTML.
            StyleConstants.setBackground(getSourcePane().getStyle("Terms"), color);
        }
        repaint();
    }

    private void menuItemMatchColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColor);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SUBSEGMENT MATCH COLOR"), match);
        if (color != null) {
            AppPreferences.matchColor = color.getRGB();
            HTMLFormat.setStyles();
            // The same in-place change, here for the "Phrases" style on the source pane.
            StyleConstants.setBackground(getSourcePane().getStyle("Phrases"), color);
        }
        repaint();
    }

    private void menuItemMatchFontColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColorFont);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SUBSEGMENT MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.matchColorFont = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setForeground(getSourcePane().getStyle("Phrases"), color);
        }
        repaint();
    }

    private void menuItemMatchFontColor2_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColorFont2);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TERM MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.matchColorFont2 = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setForeground(getSourcePane().getStyle("Terms"), color);
        }
        repaint();

    }

    private void menuItemNoMatchFontColor_actionPerformed(ActionEvent e) {

        Color match = new Color(AppPreferences.noMatchColorFont);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("NO SUBSEGMENT MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.noMatchColorFont = color.getRGB();
            // Only the HTML styles use this colour, so no pane style is touched.
            HTMLFormat.setStyles();

        }
        repaint();
    }

    private void menuItemToolbarsColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.toolBarsBackground);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TOOLBARS COLOR"), match);
        if (color != null) {
            // The toolbar colour is only stored. It takes effect after a restart, as the message
            // tells the user.
            AppPreferences.toolBarsBackground = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        repaint();
    }

    private void menuItemSearchbarColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.searchBarBackground);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SEARCHBAR COLOR"), match);
        if (color != null) {
            // The search bar colour is stored for the next start only.
            AppPreferences.searchBarBackground = color.getRGB();
            JOptionPane.showMessageDialog(this,
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                    getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        repaint();
    }

    private void menuItemDashboardColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.dashboardBackgroundPanels);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("DASHBOARD COLOR"), match);
        if (color != null) {
            // The dashboard panel colour is stored for the next start only.
            AppPreferences.dashboardBackgroundPanels = color.getRGB();
            JOptionPane.showMessageDialog(this,
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                    getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        repaint();
    }


}
