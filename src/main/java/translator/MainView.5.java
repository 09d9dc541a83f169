package translator;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * The theme and color actions only assign static AppPreferences fields, show a restart notice and
 * repaint. Components that already exist are not recolored here, which is why each one asks for a
 * restart.
 */
public class MainView extends JFrame {
    private SearchOptions searchOptionsPanel = null;

    private void menuItemIconsColor_actionPerformed(ActionEvent e) {
        System.out.println(AppPreferences.iconsColor);
        Color match = new Color(AppPreferences.iconsColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ICONS COLOR"), match);
        // The chooser returns null on cancel. In that case the stored color stays as it was and no
        // restart notice is shown.
        if (color != null) {
            // getRGB includes the chooser's alpha in the high byte. It is lost when the value is
            // read back through new Color(int), as on the line that builds match.
            AppPreferences.iconsColor = color.getRGB();

            JOptionPane.showMessageDialog(this,
                                          ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                                          getString("RESTART THE PROGRAM TO CHANGE THEME!"));

        }
        // Runs on cancel as well as on a change.
        repaint();
    }

    private void menuItemAddedTextColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.trackingAddColor);
        Color color =
                JColorChooser.showDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADDED TEXT COLOR"),
                                         match);
        if (color != null) {
            AppPreferences.trackingAddColor = color.getRGB();

            JOptionPane.showMessageDialog(this,
                                          ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                                          getString("RESTART THE PROGRAM TO CHANGE THEME!"));

        }
        repaint();
    }

    private void menuItemDeletedTextColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.trackingDeleteColor);
        Color color =
                JColorChooser.showDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETED TEXT COLOR"),
                                         match);
        if (color != null) {
            AppPreferences.trackingDeleteColor = color.getRGB();

            JOptionPane.showMessageDialog(this,
                                          ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                                          getString("RESTART THE PROGRAM TO CHANGE THEME!"));

        }
        repaint();
    }

    /**
     * This preset writes the same values as menuItemBrightThemeColor, including the theme name
     * "Bright", except for searchBarBackground. A change to one of the two presets usually has to
     * be repeated in the other.
     */
    private void menuItemCafeTranThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        AppPreferences.background = -1;
        AppPreferences.pbackground = -1;
        AppPreferences.tbackground2 = -1;
        AppPreferences.tbackground = -1;

        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;
        AppPreferences.reviewColor = -4144960;
        AppPreferences.linkColor = -16777063;
        AppPreferences.selection = -10040065;
        AppPreferences.segment = -3913276;
        AppPreferences.tagColor = -62456;
        AppPreferences.matchColor = -5177397;
        AppPreferences.matchColor2 = -8551;
        AppPreferences.matchColorFont = -16777216;
        AppPreferences.matchColorFont2 = -16777216;
        AppPreferences.noMatchColorFont = -3407872;
        AppPreferences.placeablesColor = -32769;
        // Reset to the shared default field rather than a literal, so this follows whatever
        // toolBarsBackgroundDefault holds.
        AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;
        AppPreferences.searchBarBackground = -16747316;

        AppPreferences.backGrid = true;
        // -1 is the alpha value createJSplitPane compares against. The transparent presets store
        // 128 or 200 instead.
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Bright";
        AppPreferences.themeDashboard = "";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -16748193;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    private void menuItemTextureTheme_actionPerformed(ActionEvent e) {
        // All three image paths point to the same defBackground image.
        AppPreferences.pBackgroundIm = AppPreferences.defBackground;
        AppPreferences.tBackgroundIm = AppPreferences.defBackground;
        AppPreferences.tBackgroundIm2 = AppPreferences.defBackground;
        int bgColor = -15198184;
        AppPreferences.background = bgColor;
        AppPreferences.pbackground = bgColor;
        AppPreferences.tbackground = bgColor;
        AppPreferences.tbackground2 = bgColor;

        AppPreferences.foreground = -3355444;
        AppPreferences.pforeground = -3355444;
        AppPreferences.tforeground = -3355444;
        AppPreferences.tforeground2 = -3355444;

        AppPreferences.selection = -16744366;
        AppPreferences.linkColor = -256;
        AppPreferences.reviewColor = -12566464;
        AppPreferences.matchColor = -16744916;
        AppPreferences.matchColor2 = -8892160;
        AppPreferences.matchColorFont = -3355444;
        AppPreferences.matchColorFont2 = -3355444;
        AppPreferences.noMatchColorFont = -26729;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -13421773;
        AppPreferences.searchBarBackground = -13421773;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Dark_Image";
        AppPreferences.themeDashboard = "Coffeehouse";
        AppPreferences.dashboardBackgroundPanels = -13422030;
        AppPreferences.iconsColor = -6698587;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    /**
     * All three image paths are built from backgroundPath, so the image has to exist under that
     * directory.
     */
    private void menuItemTexture2Theme_actionPerformed(ActionEvent e) {

        AppPreferences.pBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
        AppPreferences.tBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
        AppPreferences.tBackgroundIm2 = AppPreferences.backgroundPath + "texture2.jpg";

        int bgColor = -1;
        AppPreferences.background = bgColor;
        AppPreferences.pbackground = bgColor;
        AppPreferences.tbackground = bgColor;
        AppPreferences.tbackground2 = bgColor;

        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;

        AppPreferences.selection = -10040065;
        AppPreferences.linkColor = -16777063;
        AppPreferences.reviewColor = -4144960;
        AppPreferences.matchColor = -5177397;
        AppPreferences.matchColor2 = -8551;
        AppPreferences.matchColorFont = -16777216;
        AppPreferences.matchColorFont2 = -16777216;
        AppPreferences.noMatchColorFont = -3407872;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -10066330;
        AppPreferences.searchBarBackground = -10066330;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "White_Image";
        AppPreferences.themeDashboard = "";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -1;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    private void menuItemDarkThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        AppPreferences.pbackground = -15198184;
        AppPreferences.background = -15198184;
        AppPreferences.tbackground = -15198184;
        AppPreferences.tbackground2 = -15198184;

        AppPreferences.foreground = -8153962;
        AppPreferences.pforeground = -8153962;
        AppPreferences.tforeground = -8153962;
        AppPreferences.tforeground2 = -8153962;

        AppPreferences.selection = -16177008;
        AppPreferences.linkColor = -256;
        AppPreferences.reviewColor = -12566464;
        AppPreferences.matchColor = -16759940;
        AppPreferences.matchColor2 = -8892160;
        AppPreferences.matchColorFont = -3355444;
        AppPreferences.matchColorFont2 = -3355444;
        AppPreferences.noMatchColorFont = -26729;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -12632257;
        AppPreferences.searchBarBackground = -12632257;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Dark";
        AppPreferences.themeDashboard = "Coffeehouse";
        AppPreferences.dashboardBackgroundPanels = -13422030;
        AppPreferences.iconsColor = -16737895;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    private void menuItemDarkTransparentThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        int bgColor = -15461356;
        AppPreferences.background = bgColor;
        AppPreferences.pbackground = bgColor;
        AppPreferences.tbackground = bgColor;
        AppPreferences.tbackground2 = bgColor;

        AppPreferences.foreground = -3355444;
        AppPreferences.pforeground = -3355444;
        AppPreferences.tforeground = -3355444;
        AppPreferences.tforeground2 = -3355444;

        AppPreferences.selection = -16744366;
        AppPreferences.linkColor = -256;

        AppPreferences.reviewColor = -12566464;
        AppPreferences.matchColor = -16759940;
        AppPreferences.matchColor2 = -8892160;
        AppPreferences.matchColorFont = -3355444;
        AppPreferences.matchColorFont2 = -3355444;
        AppPreferences.noMatchColorFont = -26729;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;

        // This is the only preset shown that turns backGrid off together with a non-default alpha.
        AppPreferences.backGrid = false;
        AppPreferences.alpha = 200;
        AppPreferences.theme = "Dark_Transparent_Desktop";
        AppPreferences.themeDashboard = "Coffeehouse";
        AppPreferences.dashboardBackgroundPanels = -13422030;
        AppPreferences.iconsColor = -1;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    private void menuItemImageDarkTransparentThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = AppPreferences.backgroundPath + "texture.jpg";
        AppPreferences.tBackgroundIm = AppPreferences.backgroundPath + "texture.jpg";
        AppPreferences.tBackgroundIm2 = AppPreferences.backgroundPath + "texture.jpg";

        // Unlike the other presets, the panel background (pbackground) gets its own color here,
        // separate from the text area backgrounds.
        int bgColor = -16777216;
        int panelBgColor = -12632257;
        AppPreferences.background = bgColor;
        AppPreferences.pbackground = panelBgColor;
        AppPreferences.tbackground = bgColor;
        AppPreferences.tbackground2 = bgColor;
        AppPreferences.foreground = -3355444;
        AppPreferences.pforeground = -3355444;
        AppPreferences.tforeground = -3355444;
        AppPreferences.tforeground2 = -3355444;
        AppPreferences.selection = -16744366;
        AppPreferences.linkColor = -256;

        AppPreferences.reviewColor = -12566464;
        AppPreferences.matchColor = -16759940;
        AppPreferences.matchColor2 = -8892160;
        AppPreferences.matchColorFont = -3355444;
        AppPreferences.matchColorFont2 = -3355444;
        AppPreferences.noMatchColorFont = -26729;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -12632257;
        AppPreferences.searchBarBackground = -12632257;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = 128;
        AppPreferences.theme = "Dark_Transparent";
        AppPreferences.themeDashboard = "Coffeehouse";
        AppPreferences.dashboardBackgroundPanels = -13422030;
        AppPreferences.iconsColor = -16737895;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    private void menuItemBrightThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        AppPreferences.background = -1;
        AppPreferences.pbackground = -1;
        AppPreferences.tbackground2 = -1;
        AppPreferences.tbackground = -1;

        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;
        AppPreferences.selection = -10040065;
        AppPreferences.linkColor = -16777063;

        AppPreferences.reviewColor = -4144960;
        AppPreferences.matchColor = -5177397;
        AppPreferences.matchColor2 = -8551;
        AppPreferences.matchColorFont = -16777216;
        AppPreferences.matchColorFont2 = -16777216;
        AppPreferences.noMatchColorFont = -3407872;
        AppPreferences.placeablesColor = -32769;
        AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;
        AppPreferences.searchBarBackground = -14126753;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Bright";
        AppPreferences.themeDashboard = "";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -16748193;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    /**
     * Apart from the translucent alpha, this preset shares its image path with
     * menuItemTexture2Theme_actionPerformed. It differs from that preset in the theme name, the
     * toolbar colors and the icon color.
     */
    private void menuItemImageWhiteTransparentThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
        AppPreferences.tBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
        AppPreferences.tBackgroundIm2 = AppPreferences.backgroundPath + "texture2.jpg";
        AppPreferences.background = -1;
        AppPreferences.pbackground = -1;
        AppPreferences.tbackground2 = -1;
        AppPreferences.tbackground = -1;

        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;

        AppPreferences.selection = -10040065;
        AppPreferences.linkColor = -16777063;
        AppPreferences.reviewColor = -4144960;
        AppPreferences.matchColor = -5177397;
        AppPreferences.matchColor2 = -8551;
        AppPreferences.matchColorFont = -16777216;
        AppPreferences.matchColorFont2 = -16777216;
        AppPreferences.noMatchColorFont = -3407872;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -4337716;
        AppPreferences.searchBarBackground = -14126753;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = 128;
        AppPreferences.theme = "White_Transparent";
        AppPreferences.themeDashboard = "";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -16748193;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    /**
     * The foregrounds are fixed, while the accent set is chosen from the brightness of the current
     * look and feel's toolbar background.
     */
    private void menuItemSystemThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        // The System preset stores 0 in the background fields. createJSplitPane treats 0 as "set
        // no background", leaving the look and feel default in place.
        AppPreferences.background = 0;
        AppPreferences.pbackground = 0;
        AppPreferences.tbackground2 = 0;
        AppPreferences.tbackground = 0;
        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;
        Color color = (Color) UIManager.get("ToolBar.background");
        // perceived brightness of the system toolbar background
        int gray = (int) ((color.getRed() * .299) + (color.getGreen() * .587) + (color.getBlue() * .114));
        // Brightness values below 186 take the dark accent set and the rest take the bright set.
        // Only the accent colors depend on this; the foregrounds above are set the same way for
        // both.
        if (gray < 186) {
            // dark
            AppPreferences.selection = -16744366;
            AppPreferences.linkColor = -256;
            AppPreferences.reviewColor = -12566464;
            AppPreferences.matchColor = -16759940;
            AppPreferences.matchColor2 = -8892160;
            AppPreferences.matchColorFont = -3355444;
            AppPreferences.matchColorFont2 = -3355444;
            AppPreferences.noMatchColorFont = -26729;
            AppPreferences.placeablesColor = -3913276;
        } else {
            // bright
            AppPreferences.selection = -10040065;
            AppPreferences.linkColor = -16777063;
            AppPreferences.reviewColor = -4144960;
            AppPreferences.matchColor = -5177397;
            AppPreferences.matchColor2 = -8551;
            AppPreferences.matchColorFont = -16777216;
            AppPreferences.matchColorFont2 = -16777216;
            AppPreferences.noMatchColorFont = -3407872;
            AppPreferences.placeablesColor = -32769;
        }

        // backGrid is turned off and alpha is kept at the non-translucent marker, so panels follow
        // the system look instead of a grid or a translucent background.
        AppPreferences.backGrid = false;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "System";
        AppPreferences.themeDashboard = "";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -16751002;

        // The toolbar color is copied from the current look and feel when this item is chosen, so
        // a later look and feel change does not update it.
        AppPreferences.toolBarsBackground = color.getRGB();
        AppPreferences.searchBarBackground = -16747316;
        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    /**
     * Returns a new color with the same RGB and alpha op, discarding any alpha the input had. op
     * must be within 0 to 255 or the Color constructor throws. The alpha presets 128 and 200 fit,
     * but the marker value -1 does not.
     */
    public Color toAlphaColor(Color color, int op) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        Color acolor = new Color(r, g, b, op);
        return acolor;
    }

    /**
     * target is passed unchanged to FontSelector; this method only builds and places the dialog.
     */
    private void menuItemFont_actionPerformed(ActionEvent e, int target) {
        FontSelector dlg = new FontSelector(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FONT"), target);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocationOnScreen();
        // Centers the dialog over the frame. For a 1000x800 frame at (100, 50) and a 400x300
        // dialog, the result is (300 + 100, 250 + 50) = (400, 300). A dialog larger than the frame
        // gets a negative offset and overhangs it evenly. getLocationOnScreen throws if the frame
        // is not showing.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    private void menuItemSearchOptions_actionPerformed(ActionEvent e) {
        // A dialog that has been disposed is no longer displayable, so it is rebuilt instead of
        // reused. A live dialog keeps its position and only has its search text refreshed before
        // it is shown again.
        if (searchOptionsPanel != null && searchOptionsPanel.isDisplayable()) {
            searchOptionsPanel.setTextForSearch();
            searchOptionsPanel.setVisible(true);
        } else {

            searchOptionsPanel =
                    new SearchOptions(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AND REPLACE"), false);
            // The saved position is used only when both coordinates are positive. A saved x or y
            // of 0, or a negative one (a screen to the left of or above the primary one), falls
            // back to centering.
            if (AppPreferences.posXFind > 0 && AppPreferences.posYFind > 0) {
                searchOptionsPanel.setLocation(AppPreferences.posXFind, AppPreferences.posYFind);
            } else {
                Dimension dlgSize = searchOptionsPanel.getPreferredSize();
                Dimension frmSize = getSize();
                Point loc = getLocationOnScreen();
                searchOptionsPanel.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
            }
            searchOptionsPanel.setVisible(true);
        }
    }

    public JSplitPane createJSplitPane(Component left, Component right, int orientation) {
        JSplitPane jsplit = new JSplitPane();
        BasicSplitPaneUI ui = new BasicSplitPaneUI();
        // setUI must come before getDivider: the divider is created when the UI is installed, so
        // the UI has to be in place before its border can be removed.
        jsplit.setUI(ui);
        ui.getDivider().setBorder(null);
        if (AppPreferences.alpha != -1) {
            jsplit.setOpaque(false);
        } else {
            jsplit.setOpaque(false);
        }
        // Skipping 0 matters because new Color(int) ignores the alpha byte, so 0 would turn into a
        // fixed opaque color instead of the look and feel default.
        if (AppPreferences.tbackground != 0) {
            jsplit.setBackground(new Color(AppPreferences.tbackground));
        }
        jsplit.setOrientation(orientation);
        jsplit.setBorder(BorderFactory.createEmptyBorder());
        // dividerSize comes from AppPreferences, so every pane built here shares the same divider
        // width.
        jsplit.setDividerSize(AppPreferences.dividerSize);
        // With the no-argument JSplitPane constructor, a null argument leaves the pane's default
        // placeholder component in that slot instead of an empty side.
        if (left != null)
            jsplit.setLeftComponent(left);
        if (right != null)
            jsplit.setRightComponent(right);
        return jsplit;
    }


}
