package translator;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import translator.ui.GridPanel;

public class MainView extends javax.swing.JFrame {
    private javax.swing.JCheckBoxMenuItem editorsOrientationView, menuEditorsLocation;
    private javax.swing.JMenuItem menuItemMerge;
    private javax.swing.JSplitPane mainSplitPane, secondSplitPane, editorsSplitPane;
    JSplitPane splitDockTwo;
    private TabView tview;
    private ProjectView prview;
    private javax.swing.JButton dockingButton2, dockingButton4, dockingButton5;
    private java.util.ArrayList panels;
    private javax.swing.JCheckBoxMenuItem placeTabsItem;
    private java.util.ArrayList<String> mainDockNames = new java.util.ArrayList<>(3);
    /**
     * Project view on the left third; tabs and editors stacked on the right, split in half.
     */
    private void changeLayout4() {

        undockAllTabs();
        if (AppPreferences.detached) {
            attachView(false);
        }
        prview.setSplitGrid(false);
        // -1 means no saved divider; later docking then falls back to the proportional defaults.
        AppPreferences.dock1divider = -1;
        AppPreferences.dock3divider = -1;
        AppPreferences.dock6divider = -1;
        AppPreferences.tabsVerticalDivider = false;
        AppPreferences.dockingVerticalDivider = false;

        // Every child is detached first so the assignments below start from empty panes, wherever
        // the previous layout had put tview, prview and editorsSplitPane.
        mainSplitPane.setRightComponent(null);
        mainSplitPane.setLeftComponent(null);
        secondSplitPane.setRightComponent(null);
        secondSplitPane.setLeftComponent(null);
        secondSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        if (AppPreferences.editorsLocation.equals("North")) {
            secondSplitPane.setRightComponent(editorsSplitPane);
            secondSplitPane.setLeftComponent(tview);

        } else {
            secondSplitPane.setRightComponent(tview);
            secondSplitPane.setLeftComponent(editorsSplitPane);

        }
        mainSplitPane.setOrientation(javax.swing.JSplitPane.HORIZONTAL_SPLIT);

        mainSplitPane.setRightComponent(secondSplitPane);

        mainSplitPane.setLeftComponent(prview);
        menuEditorsLocation.setSelected(false);
        AppPreferences.windowsLayout = 4;
        if (AppPreferences.editorsFlip) {
            flipSegmentWindows();
        }
        editorsOrientationView.setSelected(false);
        String s = menuItemMerge.getActionCommand();
        if (s.equals("split")) {
            split();
        }

        AppPreferences.autodockName1 = "";
        AppPreferences.autodockName2 = "";
        AppPreferences.autodockName3 = "";
        // Uses the same "title:position" form that dockToMainView records in mainDockNames;
        // position 2 is the right-hand dock.
        AppPreferences.dockedTabsNames = "Matchboard:2";
        AppPreferences.matchBoardShortMatchInfo = true;

        getTabView().autoDockAll();
        if (placeTabsItem.isSelected()) {
            placeTabsItem.setSelected(false);
        }
        validate();

        mainSplitPane.setDividerLocation(0.33);
        // setDividerLocation(double) works from the pane's current size, so it is deferred until
        // secondSplitPane has been laid out at the width mainSplitPane now gives it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                secondSplitPane.setDividerLocation(0.5);
            }
        });

    }

    /**
     * Project view on top at 30%; tabs and editors stacked below, split in half; button texts are
     * cleared.
     */
    private void changeLayout5() {

        undockAllTabs();
        if (AppPreferences.detached) {
            attachView(false);
        }
        prview.setSplitGrid(false);
        AppPreferences.dock1divider = -1;
        AppPreferences.dock3divider = -1;
        AppPreferences.dock6divider = -1;
        AppPreferences.tabsVerticalDivider = true;
        AppPreferences.dockingVerticalDivider = false;

        mainSplitPane.setRightComponent(null);
        mainSplitPane.setLeftComponent(null);
        secondSplitPane.setRightComponent(null);
        secondSplitPane.setLeftComponent(null);
        secondSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        if (AppPreferences.editorsLocation.equals("North")) {
            secondSplitPane.setRightComponent(editorsSplitPane);
            secondSplitPane.setLeftComponent(tview);

        } else {
            secondSplitPane.setRightComponent(tview);
            secondSplitPane.setLeftComponent(editorsSplitPane);

        }
        mainSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        mainSplitPane.setRightComponent(secondSplitPane);

        mainSplitPane.setLeftComponent(prview);
        menuEditorsLocation.setSelected(false);
        AppPreferences.windowsLayout = 5;
        if (AppPreferences.editorsFlip) {
            flipSegmentWindows();
        }
        editorsOrientationView.setSelected(true);
        String s = menuItemMerge.getActionCommand();
        if (s.equals("split")) {
            split();
        }

        AppPreferences.autodockName1 = "";
        AppPreferences.autodockName2 = "";
        AppPreferences.autodockName3 = "";

        getTabView().autoDockAll();
        if (!placeTabsItem.isSelected()) {
            placeTabsItem.setSelected(true);
        }
        getSourceView().setTextForTranslateButton("");
        getTargetView().setTextForAddButton("");
        validate();

        mainSplitPane.setDividerLocation(0.3);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                secondSplitPane.setDividerLocation(0.5);
            }
        });

    }

    /**
     * Layouts 1 and 2 place the dock after the editor area; layout 3 puts it in secondSplitPane
     * and moves the displaced component to mainSplitPane.
     */
    private void changePanoramicLayout(int layout) {
        javax.swing.JComponent vcomp;
        if (splitDockTwo != null) {
            vcomp = splitDockTwo;
        } else {
            vcomp = prview;
        }
        // Layout 3 moved one of secondSplitPane's children into mainSplitPane, so it is put back
        // into its slot here; otherwise clearing mainSplitPane below would drop it.
        if (AppPreferences.windowsLayout == 3) {
            java.awt.Component c = mainSplitPane.getRightComponent();
            if (AppPreferences.editorsLocation.equals("North")) {
                secondSplitPane.setRightComponent(c);
            } else {
                secondSplitPane.setLeftComponent(c);
            }
        }
        mainSplitPane.setRightComponent(null);
        mainSplitPane.setLeftComponent(null);
        // Both panes share one orientation, so the dock is stacked in the same direction as
        // editors and tabs.
        mainSplitPane.setOrientation(secondSplitPane.getOrientation());
        // Layout values other than 1, 2 and 3 leave mainSplitPane empty.
        if (layout == 1) {
            mainSplitPane.setRightComponent(vcomp);
            mainSplitPane.setLeftComponent(secondSplitPane);
            mainSplitPane.setDividerLocation(0.75);

        } else if (layout == 2) {
            mainSplitPane.setRightComponent(vcomp);
            mainSplitPane.setLeftComponent(secondSplitPane);
            mainSplitPane.setDividerLocation(0.7);

        } else if (layout == 3) {
            java.awt.Component comp;
            if (AppPreferences.editorsLocation.equals("North")) {
                comp = secondSplitPane.getRightComponent();
                secondSplitPane.setRightComponent(vcomp);
            } else {
                comp = secondSplitPane.getLeftComponent();
                secondSplitPane.setLeftComponent(vcomp);

            }
            mainSplitPane.setRightComponent(comp);
            mainSplitPane.setLeftComponent(secondSplitPane);
            mainSplitPane.setDividerLocation(0.5);

        }

        validate();


    }

    void synchronizeViews() {

        SynchronizedResource bi = new SynchronizedResource();
        bi.setMainView(this);
        bi.openResource();
    }

    void synchronizeViews(int tab1, int tab2, int orientation) {

        // indexOfTab and callers use -1 for a missing tab; nothing is opened then.
        if (tab1 == -1 || tab2 == -1) {
            return;
        }
        SynchronizedResource bi = new SynchronizedResource();
        bi.setMainView(this);
        bi.openResource(tab1, tab2, orientation);
    }

    void synchronizeViews(String fname1, String fname2) {
        TabView tv = getTabView();
        javax.swing.JTabbedPane tabpane = tv.getTabbedPane();
        int tab1 = tabpane.indexOfTab(fname1);
        int tab2 = tabpane.indexOfTab(fname2);
        if (tab1 == -1 || tab2 == -1) {
            return;
        }
        SynchronizedResource bi = new SynchronizedResource();
        bi.setMainView(this);
        bi.openResource(tab1, tab2, -1);

    }

    public void resetDividers() {
        if (AppPreferences.divider != -1) {
            secondSplitPane.setDividerLocation(AppPreferences.divider);
        }
        if (AppPreferences.divider2 != -1) {
            mainSplitPane.setDividerLocation(AppPreferences.divider2);
        }

    }

    /**
     * k is the tab index; position 1 docks on top, 2 right, 4 left, anything else at the bottom;
     * auto uses the saved dividers when one is stored.
     */
    void dockToMainView(int k, int position, boolean auto) {
        int orientation;
        if (position == 2 || position == 4) {
            orientation = javax.swing.JSplitPane.HORIZONTAL_SPLIT;
        } else {
            orientation = javax.swing.JSplitPane.VERTICAL_SPLIT;
        }

        // Only one dock per slot: dockingButton4 holds the right slot (position 2), dockingButton2
        // the left slot (position 4), and dockingButton5 one shared top/bottom slot.
        if (position == 2 && dockingButton4 != null && orientation == javax.swing.JSplitPane.HORIZONTAL_SPLIT) {
            return;
        }
        if (position == 4 && dockingButton2 != null && orientation == javax.swing.JSplitPane.HORIZONTAL_SPLIT) {
            return;
        }
        if (dockingButton5 != null && orientation == javax.swing.JSplitPane.VERTICAL_SPLIT) {
            return;
        }
        int loc, loc2;
        // Divider positions are captured before the content pane is rewrapped and restored at the
        // end, because rewrapping changes the sizes the dividers depend on.
        if (auto && AppPreferences.divider != -1) {
            loc = AppPreferences.divider;
            loc2 = AppPreferences.divider2;

        } else {
            loc = secondSplitPane.getDividerLocation();
            loc2 = mainSplitPane.getDividerLocation();

        }
        javax.swing.JTabbedPane tab = getTabView().getTabbedPane();
        java.awt.Component lcomp = tab.getComponentAt(k);
        if (lcomp == null) {
            return;
        }
        javax.swing.Icon icon = tab.getIconAt(k);
        // The tooltip holds the full name, whereas tab titles are cut to 20 characters when the
        // tab is restored on undock.
        String title = tab.getToolTipTextAt(k);
        tab.removeTabAt(k);
        GridPanel panel1 = new GridPanel();
        panel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 0, 0, 1));
        panel1.setName("dockedPanel");
        java.awt.Color borderFontColor;
        // Button text is black only for an exact black foreground, white for every other colour.
        if (AppPreferences.foreground == java.awt.Color.BLACK.getRGB()) {
            borderFontColor = java.awt.Color.BLACK;

        } else {
            borderFontColor = java.awt.Color.WHITE;
        }
        panel1.setGrid(AppPreferences.backGrid);
        boolean transparentPanel = false;
        // alpha -1 means opaque; otherwise the content sits in an inner panel tinted with
        // tbackground2 at that alpha, tracked in panels and removed from it on undock.
        if (AppPreferences.alpha != -1) {
            transparentPanel = true;
            panel1.setTransparent(true);

            if (AppPreferences.tBackgroundIm != null && AppPreferences.tBackgroundIm.length() > 0) {
                try {
                    java.io.File imFile = new java.io.File(AppPreferences.tBackgroundIm);
                    if (imFile.exists()) {
                        panel1.setImage(imFile.toURI().toURL());
                    }
                } catch (java.net.MalformedURLException ex) {
                    java.util.logging.Logger.getLogger(MainView.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                } catch (java.io.IOException ex) {
                    java.util.logging.Logger.getLogger(MainView.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                }
            }
        }
        // A background of 0 is treated as unset.
        if (AppPreferences.backGrid && AppPreferences.background != 0) {
            panel1.setBackground(new java.awt.Color(AppPreferences.background));
        } else {
            panel1.setBackground(getMainPanelBackgroundColor());
        }
        if (!transparentPanel) {
            panel1.setLayout(new java.awt.BorderLayout());
            panel1.add(lcomp, java.awt.BorderLayout.CENTER);
            panel1.validate();

        } else {                  // it is necessary to add a transparent panel
            GridPanel panel2 = new GridPanel();
            panel2.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));
            panel2.setOpaque(false);
            panel2.setGrid(true);
            panel2.setTransparent(true);
            java.awt.Color c = new java.awt.Color(AppPreferences.tbackground2);
            java.awt.Color color = new java.awt.Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            panel2.setBackground(color);

            panel2.setLayout(new java.awt.BorderLayout());
            panel2.add(lcomp, java.awt.BorderLayout.CENTER);
            panel2.validate();
            panels.add(panel2);
            panel1.setLayout(new java.awt.BorderLayout());
            panel1.add(panel2, java.awt.BorderLayout.CENTER);
            panel1.validate();

        }

        javax.swing.JSplitPane splitPane;
        double pos;
        if (orientation == javax.swing.JSplitPane.VERTICAL_SPLIT) {
            if (position == 1) {
                // Each dock wraps the current content pane in a new split, so several docks nest
                // inside each other; the undock handler below splices a nested split back out of
                // its parent.
                splitPane = createJSplitPane(panel1, this.getContentPane(), orientation);
                pos = 0.25;

            } else {
                splitPane = createJSplitPane(this.getContentPane(), panel1, orientation);
                pos = 0.75;

            }
        } else {
            if (position == 2) {
                splitPane = createJSplitPane(this.getContentPane(), panel1, orientation);
                pos = 0.75;
            } else {
                splitPane = createJSplitPane(panel1, this.getContentPane(), orientation);
                pos = 0.25;
            }

        }
        splitPane.setBorder(editorsSplitPane.getBorder());
        splitPane.setOpaque(true);
        if (AppPreferences.tbackground2 != 0) {
            splitPane.setBackground(getMainPanelBackgroundColor());
        }
        this.setContentPane(splitPane);
        if (position == 2) {
            // Resize weights keep the docked panel at a fixed width when the window grows.
            splitPane.setResizeWeight(1); // give all extra space to the left of divider
        } else if (position == 4) {
            splitPane.setResizeWeight(0); // give all extra space to the right of divider
        }
        splitPane.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                if (AppPreferences.windowsLayout == 6) {
                    getProjectView().scrollToBottom();
                }
            }
        });

        // Key is e.g. "Matchboard:2"; the undock handler removes it with the same title and
        // position.
        mainDockNames.add(title + ':' + position);

        final javax.swing.JButton rem;
        rem = new javax.swing.JButton(title);
        rem.setName(title);
        rem.putClientProperty("split", splitPane);
        rem.putClientProperty("position", position);

        rem.setFont(rem.getFont().deriveFont(java.awt.Font.BOLD));

        rem.setForeground(borderFontColor);
        rem.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        rem.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        rem.setIconTextGap(8);
        rem.setOpaque(false);
        rem.setContentAreaFilled(false);
        rem.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.lightGray));
        rem.setIcon(icon);
        rem.setRolloverEnabled(true);
        org.kordamp.ikonli.swing.FontIcon ficon = org.kordamp.ikonli.swing.FontIcon.of(org.kordamp.ikonli.materialdesign.MaterialDesign.MDI_CLOSE, rem.getFont().getSize(), rem.getForeground());
        rem.setRolloverIcon(ficon);
        rem.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNDOCK") + " " + title);
        rem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                final javax.swing.JButton rem = (javax.swing.JButton) e.getSource();

                javax.swing.JSplitPane splitPane = (javax.swing.JSplitPane) rem.getClientProperty("split");
                if (splitPane != null) {
                    int divLoc = splitPane.getDividerLocation();
                    int or = splitPane.getOrientation();

                    int loc = secondSplitPane.getDividerLocation();
                    java.awt.Container parent = splitPane.getParent();
                    javax.swing.JComponent comp = (javax.swing.JComponent) splitPane.getRightComponent();
                    String name = comp.getName();
                    javax.swing.JComponent gpanel;
                    javax.swing.JComponent mpanel;
                    // The docked side is recognised by the name set when panel1 was created.
                    if (name != null && name.equals("dockedPanel")) {
                        gpanel = comp;
                        mpanel = (javax.swing.JComponent) splitPane.getLeftComponent();

                    } else {
                        gpanel = (javax.swing.JComponent) splitPane.getLeftComponent();
                        mpanel = comp;

                    }

                    // When this split sits inside another dock's split, mpanel takes its place
                    // there and the parent keeps its divider; otherwise this split was the content
                    // pane itself.
                    if (parent != null && parent instanceof javax.swing.JSplitPane) {
                        javax.swing.JSplitPane spane = (javax.swing.JSplitPane) parent;
                        int div = spane.getDividerLocation();
                        spane.remove(splitPane);
                        spane.validate();

                        // Removing splitPane nulls the slot it held, so the empty side is the one
                        // to refill.
                        if (spane.getLeftComponent() == null) {
                            spane.setLeftComponent(mpanel);
                        } else {
                            spane.setRightComponent(mpanel);
                        }
                        spane.setDividerLocation(div);

                    } else {

                        setContentPane(mpanel);

                    }
                    // Index 0 is the docked content (or its transparent wrapper), because it is
                    // added at CENTER before the undock button is added at NORTH.
                    java.awt.Component tabComp = gpanel.getComponent(0);
                    if (AppPreferences.alpha != -1 && tabComp instanceof GridPanel) { // need to remove panel2' reference
                        GridPanel transPanel = (GridPanel) tabComp;
                        int cc = transPanel.getComponentCount();
                        if (cc > 0) {
                            tabComp = transPanel.getComponent(0);
                            panels.remove(transPanel);
                        }
                    }

                    javax.swing.JTabbedPane tab = getTabView().getTabbedPane();
                    int i = tab.getTabCount();
                    mainDockNames.remove(rem.getName() + ":" + rem.getClientProperty("position"));
                    String title = rem.getName();
                    // A 25-character name is shown as its first 20 characters plus "..."; the full
                    // name stays as the tooltip and the selection key.
                    if (title.length() > 20) {
                        title = title.substring(0, 20) + "...";
                    }

                    tab.insertTab(title,
                            rem.getIcon(),
                            tabComp,
                            rem.getName(),
                            i);
                    if (i == 0) {
                        getTabView().add(tab, java.awt.BorderLayout.CENTER);
                    }
                    getTabView().selectTab(rem.getName());
                    // position is the enclosing method's argument; the slot is freed so it can be
                    // docked again, and its divider is saved for the next dock there.
                    if (or == javax.swing.JSplitPane.HORIZONTAL_SPLIT) {
                        if (position == 2) {
                            dockingButton4 = null;
                            AppPreferences.dock4divider = divLoc;

                        } else {
                            dockingButton2 = null;
                            AppPreferences.dock2divider = divLoc;

                        }
                    } else {
                        dockingButton5 = null;
                        AppPreferences.dock5divider = divLoc;

                    }
                    validate();
                    repaint();
                    secondSplitPane.setDividerLocation(loc);

                }
            }
        });

        // Recording the button marks the slot as taken for the checks at the top.
        if (orientation == javax.swing.JSplitPane.HORIZONTAL_SPLIT) {
            if (position == 2) {
                dockingButton4 = rem;
            } else {
                dockingButton2 = rem;
            }
        } else {
            dockingButton5 = rem;
        }

        // Added after the content so the content stays at index 0 for the undock handler.
        panel1.add(rem, java.awt.BorderLayout.NORTH);
        panel1.validate();

        // Layout must be current before the proportional divider locations below are applied.
        validate();
        repaint();
        if (position == 2) {
            if (AppPreferences.dock4divider != -1) {
                splitPane.setDividerLocation(AppPreferences.dock4divider);

            } else {
                splitPane.setDividerLocation(pos);

            }
            // The existing left dock's split is now nested inside the new one at a different
            // width, so its divider is set again from the saved value or 0.25.
            if (dockingButton2 != null) {
                javax.swing.JSplitPane dsplit = (javax.swing.JSplitPane) dockingButton2.getClientProperty("split");
                if (AppPreferences.dock2divider != -1) {
                    dsplit.setDividerLocation(AppPreferences.dock2divider);
                } else {
                    dsplit.setDividerLocation(0.25);

                }
            }

        } else if (position == 4) {
            if (AppPreferences.dock2divider != -1) {
                splitPane.setDividerLocation(AppPreferences.dock2divider);

            } else {
                splitPane.setDividerLocation(pos);

            }
            // Likewise the existing right dock's split is re-sized from its saved divider or 0.75.
            if (dockingButton4 != null) {
                javax.swing.JSplitPane dsplit = (javax.swing.JSplitPane) dockingButton4.getClientProperty("split");
                if (AppPreferences.dock4divider != -1) {
                    dsplit.setDividerLocation(AppPreferences.dock4divider);
                } else {
                    dsplit.setDividerLocation(0.75);

                }
            }

        } else {
            if (AppPreferences.dock5divider != -1) {
                splitPane.setDividerLocation(AppPreferences.dock5divider);

            } else {
                splitPane.setDividerLocation(pos);

            }

        }
        secondSplitPane.setDividerLocation(loc);
        mainSplitPane.setDividerLocation(loc2);
        if (editorsSplitPane != null) {
            editorsSplitPane.setDividerLocation(0.5);
        }
        if (lcomp instanceof javax.swing.JSplitPane) { // reset the docked split view's divider to the middle
            javax.swing.JSplitPane sp = (javax.swing.JSplitPane) lcomp;
            sp.setDividerLocation(0.5);
        }

    }
}
