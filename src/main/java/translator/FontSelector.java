/*
 * Lets the user pick a font family, style and size for one numbered part of the main window, with
 * a live preview of the choice. The constructor reads the stored font for the target through
 * currentFont and puts it into the list, boxes and spinner. It then attaches listeners so that
 * each change rebuilds the preview through chosenFont. OK passes chosenFont to applyFont, which
 * writes the preference fields of that target and pushes the font to panes that are already built,
 * then disposes the dialog. The constructor packs the dialog but does not show it.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.JTextPane;

import translator.ui.HTMLFormat;

/**
 * Modal dialog for choosing the font of one part of the main window. OK stores the font in the
 * preferences of that part and applies it to what is already showing; Cancel changes nothing.
 * <p>
 * Targets (the numbers the View / Font menu passes):
 * 0 current source segment (sfont*), 1 current target segment (tfont*), 2 segments grid (pfont*),
 * 3 resources (font*), 4 auto-assembling panels (mfont*), 5 new term editors (ntfont*),
 * 6 tags (tagsfontsize; size only), 7 user interface (UIFontSize; size only), 8 matchboard
 * (mbfont*).
 * Parts that read their font when they are built (new term editors, auto-assembling tips, tags
 * and the user interface) show the new font the next time they are built.
 */
public class FontSelector extends JDialog {

    private final MainView topui;
    /**
     * Which part the dialog serves, 0 to 8 as listed above; any other number reads the resources
     * font in currentFont and stores nothing in applyFont.
     */
    private final int target;
    private final JList fontList;
    private final JCheckBox boldBox;
    private final JCheckBox italicBox;
    private final JSpinner sizeSpinner;
    private final JTextArea preview;

    public FontSelector(MainView parent, String title, int target) {
        super(parent, title, true);
        this.topui = parent;
        this.target = target;
        ResourceBundle bundle = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());

        Font current = currentFont();
        // Tags and the user interface keep only a size, so the family and style controls are
        // disabled for them; chosenFont still reads the boxes, but applyFont stores only the size.
        boolean sizeOnly = target == 6 || target == 7;

        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        fontList = new JList(families);
        fontList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // If the stored family is not installed, nothing is selected and chosenFont falls back to
        // the preview's family, which already holds the stored font.
        fontList.setSelectedValue(current.getFamily(), true);
        fontList.setEnabled(!sizeOnly);

        boldBox = new JCheckBox(bundle.getString("BOLD"), current.isBold());
        italicBox = new JCheckBox(bundle.getString("ITALIC"), current.isItalic());
        boldBox.setEnabled(!sizeOnly);
        italicBox.setEnabled(!sizeOnly);
        // SpinnerNumberModel throws IllegalArgumentException when the stored size lies outside 6
        // to 96, so the preferences must hold a size in that range; the spinner moves in whole
        // points.
        sizeSpinner = new JSpinner(new SpinnerNumberModel(current.getSize(), 6, 96, 1));

        preview = new JTextArea("AaBbCc XxYyZz 0123456789");
        preview.setBorder(BorderFactory.createTitledBorder(bundle.getString("PREVIEW")));
        preview.setEditable(false);
        preview.setLineWrap(true);
        preview.setRows(2);
        preview.setFont(current);

        // The listeners are attached only after the controls and the preview hold the stored font,
        // so setting up the first selection fires no preview update.
        fontList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                preview.setFont(chosenFont());
            }
        });
        ActionListener previewer = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preview.setFont(chosenFont());
            }
        };
        boldBox.addActionListener(previewer);
        italicBox.addActionListener(previewer);
        sizeSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                preview.setFont(chosenFont());
            }
        });

        JPanel stylePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        stylePanel.add(boldBox);
        stylePanel.add(italicBox);
        stylePanel.add(sizeSpinner);

        JButton okButton = new JButton(bundle.getString("OK"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyFont(chosenFont());
                dispose();
            }
        });
        JButton cancelButton = new JButton(bundle.getString("CANCEL"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel south = new JPanel(new BorderLayout());
        south.add(stylePanel, BorderLayout.NORTH);
        south.add(preview, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);

        JPanel con = new JPanel(new BorderLayout(5, 5));
        con.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JScrollPane scroll = new JScrollPane(fontList);
        scroll.setPreferredSize(new java.awt.Dimension(320, 220));
        con.add(scroll, BorderLayout.CENTER);
        con.add(south, BorderLayout.SOUTH);
        setContentPane(con);
        // Pressing Enter in the dialog triggers OK, so the font is applied just as with a click.
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    /**
     * Builds the font from the controls. With Bold and Italic both ticked, the style is PLAIN 0 |
     * BOLD 1 | ITALIC 2 = 3, and a spinner value of 14 gives size 14.
     */
    private Font chosenFont() {
        Object family = fontList.getSelectedValue();
        String name = family != null ? family.toString() : preview.getFont().getFamily();
        int style = Font.PLAIN;
        if (boldBox.isSelected()) style |= Font.BOLD;
        if (italicBox.isSelected()) style |= Font.ITALIC;
        int size = ((Number) sizeSpinner.getValue()).intValue();
        return new Font(name, style, size);
    }

    /**
     * The font the preferences hold for the target now.
     */
    private Font currentFont() {
        // Target 3 has no case of its own and takes the resources font from the default branch.
        switch (target) {
            case 0:
                return new Font(AppPreferences.sfontname, AppPreferences.sfontstyle, AppPreferences.sfontsize);
            case 1:
                return new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize);
            case 2:
                return new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize);
            case 4:
                return new Font(AppPreferences.mfontname, AppPreferences.mfontstyle, AppPreferences.mfontsize);
            case 5:
                return new Font(AppPreferences.ntfontname, AppPreferences.ntfontstyle, AppPreferences.ntfontsize);
            case 6:
                // Tags have no stored family, so the target pane's font is made bold at the stored
                // tag size.
                return topui.getTargetPane().getFont().deriveFont(Font.BOLD, (float) AppPreferences.tagsfontsize);
            case 7:
                // The dialog's own font stands in for the user interface family, sized by
                // toolBarButtonsFontSize, which applyFont keeps equal to UIFontSize.
                return getFont().deriveFont((float) AppPreferences.toolBarButtonsFontSize);
            case 8:
                return new Font(AppPreferences.mbfontname, AppPreferences.mbfontstyle, AppPreferences.mbfontsize);
            default:
                return new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize);
        }
    }

    private void applyFont(Font font) {
        String name = font.getFamily();
        int style = font.getStyle();
        int size = font.getSize();
        // Each case writes its preference fields first; in cases 2, 3 and 8, HTMLFormat.setStyles
        // runs only after the new values are stored.
        switch (target) {
            case 0:
                AppPreferences.sfontname = name;
                AppPreferences.sfontstyle = style;
                AppPreferences.sfontsize = size;
                topui.getSourcePane().setFont(font);
                break;
            // The braces give this case and case 2 their own scope, since both declare a local
            // pane.
            case 1: {
                AppPreferences.tfontname = name;
                AppPreferences.tfontstyle = style;
                AppPreferences.tfontsize = size;
                // As TargetView.plusFont: the text already in the pane takes the new family and
                // size too, and so does the prompter's table.
                JTextPane pane = topui.getTargetPane();
                pane.setFont(font);
                // Setting the family and size on the input attributes makes newly typed text use
                // them too; the false flag merges them into the existing runs instead of replacing
                // their other attributes.
                MutableAttributeSet attr = pane.getInputAttributes();
                StyleConstants.setFontFamily(attr, name);
                StyleConstants.setFontSize(attr, size);
                StyledDocument doc = pane.getStyledDocument();
                doc.setCharacterAttributes(0, doc.getLength(), attr, false);
                Prompter ac = topui.getSourceView().getPrompter();
                // A prompter that does not exist yet is skipped; only the pane and the preferences
                // change then.
                if (ac != null) {
                    ac.setTableFont(font);
                }
                break;
            }
            case 2: {
                AppPreferences.pfontname = name;
                AppPreferences.pfontstyle = style;
                AppPreferences.pfontsize = size;
                HTMLFormat.setStyles();
                JTextPane pane = topui.getProjectView().getProjectPane();
                // Either grid pane may not be built yet; a null one is skipped, and only the
                // preferences and styles change for it.
                if (pane != null) {
                    pane.setFont(font);
                }
                pane = topui.getProjectView().getProjectPane2();
                if (pane != null) {
                    pane.setFont(font);
                }
                break;
            }
            case 3:
                AppPreferences.fontname = name;
                AppPreferences.fontstyle = style;
                AppPreferences.fontsize = size;
                HTMLFormat.setStyles();
                topui.getResourceView().setResourcesFont(font);
                break;
            // Auto-assembling panels and new term editors only store the font here; no open
            // component is updated.
            case 4:
                AppPreferences.mfontname = name;
                AppPreferences.mfontstyle = style;
                AppPreferences.mfontsize = size;
                break;
            case 5:
                AppPreferences.ntfontname = name;
                AppPreferences.ntfontstyle = style;
                AppPreferences.ntfontsize = size;
                break;
            case 6:
                AppPreferences.tagsfontsize = size;
                break;
            // One size serves both the user interface and the toolbar buttons, and
            // MainClass.setUIFontSize is handed the same value.
            case 7:
                AppPreferences.UIFontSize = size;
                AppPreferences.toolBarButtonsFontSize = size;
                MainClass.setUIFontSize(size);
                break;
            case 8:
                AppPreferences.mbfontname = name;
                AppPreferences.mbfontstyle = style;
                AppPreferences.mbfontsize = size;
                HTMLFormat.setStyles();
                MatchBoard mb = topui.getMatchBoard();
                // The matchboard may not be open; in that case only the preferences and styles
                // change.
                if (mb != null) {
                    mb.setMatchboardFont(font);
                }
                break;
            default:
                break;
        }
        // Repaints the main window for every target, including those that only stored preferences.
        topui.repaint();
    }
}
