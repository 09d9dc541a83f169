package translator.qa;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.MainView;
import translator.ProjectView;
import translator.Spellcheckable;
import translator.hunspell.HunSpellChecker;
import translator.tmx.TMX;
import translator.ttx.TTX;
import translator.ui.GridPanel;
import translator.xliff.FileBody;
import translator.xliff.XLIFF;
import translator.xliff.XliffFile;

public class QAView {

    private MainView topui;
    private ProjectView prview;

    private List tunitsFilter;
    private LinkedHashSet tunitsSetFilter;
    /**
     * This map is static, so all instances share it. initQA replaces it only when the project
     * holds a TMX.
     */
    private static HashMap issuesTMX;

    private List lastFilters;

    public void showCheckAllDialog() {
        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK ALL"));
        dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The dialog is modal, so the main window cannot be used while checks are being chosen.
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        // Zero rows with two columns lets the grid grow as needed. The 24 checkboxes make 12 rows,
        // and the OK and Cancel buttons fill a 13th.
        panel.setLayout(new java.awt.GridLayout(0, 2, 4, 8));
        dialog.add(panel);
        final JCheckBox QAMenu1 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION CONSISTENCY CHECK"));
        QAMenu1.setSelected(AppPreferences.QACheck1);
        final JCheckBox QAMenu3 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FRAGMENTS CONSISTENCY CHECK")+" ("+ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES")+")");
        QAMenu3.setSelected(AppPreferences.QACheck3);
        final JCheckBox QAMenu4 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TERMS CONSISTENCY CHECK")+" ("+ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES")+")");
        QAMenu4.setSelected(AppPreferences.QACheck4);
        final JCheckBox QAMenu2 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION CONFORMITY CHECK"));
        QAMenu2.setSelected(AppPreferences.QACheck2);
        final JCheckBox QAMenu5 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS CHECK"));
        QAMenu5.setSelected(AppPreferences.QACheck5);
        final JCheckBox QAMenu6 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK SPELLING IN TARGET SEGMENTS"));
        QAMenu6.setSelected(AppPreferences.QACheck6);
        final JCheckBox QAMenu7 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAGS CHECK"));
        QAMenu7.setSelected(AppPreferences.QACheck7);
        final JCheckBox QAMenu8 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BRACKETS CHECK"));
        QAMenu8.setSelected(AppPreferences.QACheck8);
        final JCheckBox QAMenu9 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LEADING SPACES CHECK"));
        QAMenu9.setSelected(AppPreferences.QACheck9);
        final JCheckBox QAMenu10 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRAILING SPACES CHECK"));
        QAMenu10.setSelected(AppPreferences.QACheck10);
        final JCheckBox QAMenu11 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE SPACES CHECK"));
        QAMenu11.setSelected(AppPreferences.QACheck11);
        final JCheckBox QAMenu12 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AT TAGS SPACES CHECK"));
        QAMenu12.setSelected(AppPreferences.QACheck12);
        final JCheckBox QAMenu13 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NUMBERS CHECK"));
        QAMenu13.setSelected(AppPreferences.QACheck13);
        final JCheckBox QAMenu14 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EMPTY SEGMENTS CHECK"));
        QAMenu14.setSelected(AppPreferences.QACheck14);
        final JCheckBox QAMenu15 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET SAME AS SOURCE CHECK"));
        QAMenu15.setSelected(AppPreferences.QACheck15);
        final JCheckBox QAMenu16 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAME SOURCE WITH DIFFERENT TARGET CHECK"));
        QAMenu16.setSelected(AppPreferences.QACheck16);
        final JCheckBox QAMenu17 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAME TARGET WITH DIFFERENT SOURCE CHECK"));
        QAMenu17.setSelected(AppPreferences.QACheck17);
        final JCheckBox QAMenu18 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("END PUNCTUATION CHECK"));
        QAMenu18.setSelected(AppPreferences.QACheck18);
        final JCheckBox QAMenu19 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INITIAL CAPITALIZATION CHECK"));
        QAMenu19.setSelected(AppPreferences.QACheck19);
        final JCheckBox QAMenu20 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE WORDS CHECK"));
        QAMenu20.setSelected(AppPreferences.QACheck20);
        final JCheckBox QAMenu21 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE CHECK") + " (%)");
        QAMenu21.setSelected(AppPreferences.QACheck21);
        final JCheckBox QAMenu22 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE CHECK") + " (chars)");
        QAMenu22.setSelected(AppPreferences.QACheck22);
        final JCheckBox QAMenu23 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MAXIMUM SEGMENT LENGTH CHECK"));
        QAMenu23.setSelected(AppPreferences.QACheck23);
        final JCheckBox QAMenu24 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("QUOTATION MARKS CHECK"));
        QAMenu24.setSelected(AppPreferences.QACheck24);

        // The display order groups related checks and differs from the numeric order, for example
        // 2 after 4 and 24 after 11.
        panel.add(QAMenu1);
        panel.add(QAMenu3);
        panel.add(QAMenu4);
        panel.add(QAMenu2);
        panel.add(QAMenu5);
        panel.add(QAMenu6);
        panel.add(QAMenu7);
        panel.add(QAMenu9);
        panel.add(QAMenu10);
        panel.add(QAMenu8);
        panel.add(QAMenu11);
        panel.add(QAMenu24);
        panel.add(QAMenu12);
        panel.add(QAMenu13);
        panel.add(QAMenu14);
        panel.add(QAMenu15);
        panel.add(QAMenu16);
        panel.add(QAMenu17);
        panel.add(QAMenu18);
        panel.add(QAMenu19);
        panel.add(QAMenu20);
        panel.add(QAMenu21);
        panel.add(QAMenu22);
        panel.add(QAMenu23);

        JButton jButton1 = new JButton();
        jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jButton1.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The dialog is hidden and disposed before the checks run, so it is closed while
                // they work.
                dialog.setVisible(false);
                dialog.dispose();
                // This must run before any check. It clears the previous run's results and filter
                // codes and resets the issues stored on each unit, so old findings do not mix with
                // new ones.
                initQA();
                // Each check adds flagged units to this set. The LinkedHashSet keeps the order in
                // which units were first flagged and holds a unit only once, even when several
                // checks flag it.
                tunitsSetFilter = new LinkedHashSet<>();
                // The selections are written to AppPreferences before the checks run, because the
                // dispatch below reads these flags rather than the checkboxes.
                AppPreferences.QACheck1 = QAMenu1.isSelected();
                AppPreferences.QACheck2 = QAMenu2.isSelected();
                AppPreferences.QACheck3 = QAMenu3.isSelected();
                AppPreferences.QACheck4 = QAMenu4.isSelected();
                AppPreferences.QACheck5 = QAMenu5.isSelected();
                AppPreferences.QACheck6 = QAMenu6.isSelected();
                AppPreferences.QACheck7 = QAMenu7.isSelected();
                AppPreferences.QACheck8 = QAMenu8.isSelected();
                AppPreferences.QACheck9 = QAMenu9.isSelected();
                AppPreferences.QACheck10 = QAMenu10.isSelected();
                AppPreferences.QACheck11 = QAMenu11.isSelected();
                AppPreferences.QACheck12 = QAMenu12.isSelected();
                AppPreferences.QACheck13 = QAMenu13.isSelected();
                AppPreferences.QACheck14 = QAMenu14.isSelected();
                AppPreferences.QACheck15 = QAMenu15.isSelected();
                AppPreferences.QACheck16 = QAMenu16.isSelected();
                AppPreferences.QACheck17 = QAMenu17.isSelected();
                AppPreferences.QACheck18 = QAMenu18.isSelected();
                AppPreferences.QACheck19 = QAMenu19.isSelected();
                AppPreferences.QACheck20 = QAMenu20.isSelected();
                AppPreferences.QACheck21 = QAMenu21.isSelected();
                AppPreferences.QACheck22 = QAMenu22.isSelected();
                AppPreferences.QACheck23 = QAMenu23.isSelected();
                AppPreferences.QACheck24 = QAMenu24.isSelected();
                
                // These checks run in numeric order, not in the order the boxes appear in the
                // dialog. That order sets the order of the result list, since a unit's position
                // comes from the first check that flags it.
                if (AppPreferences.QACheck1) { translationConsistencyCheck(); }
                if (AppPreferences.QACheck2) { translationConformityCheck(); }
                if (AppPreferences.QACheck3) { termMemoryCheck(); }
                if (AppPreferences.QACheck4) { termGlossaryCheck(); }
                if (AppPreferences.QACheck5) { nonTranslatablesCheck(); }
                if (AppPreferences.QACheck6) { spellCheck(); }
                if (AppPreferences.QACheck7) { tagsCheck(); }
                if (AppPreferences.QACheck8) { bracketsCheck(); }
                if (AppPreferences.QACheck9) { spaceLeadingCheck(); }
                if (AppPreferences.QACheck10) { spaceTrailingCheck(); }
                if (AppPreferences.QACheck11) { spaceDoubleCheck(); }
                if (AppPreferences.QACheck12) { spaceAtTagsCheck(); }
                if (AppPreferences.QACheck13) { digitsCheck(); }
                if (AppPreferences.QACheck14) { emptySegmentsCheck(); }
                if (AppPreferences.QACheck15) { sameSegmentsCheck(); }
                if (AppPreferences.QACheck16) { sameSourceDifferentTargetCheck(); }
                if (AppPreferences.QACheck17) { sameTargetDifferentSourceCheck(); }
                if (AppPreferences.QACheck18) { endPunctuationCheck(); }
                if (AppPreferences.QACheck19) { capitalizationCheck(); }
                if (AppPreferences.QACheck20) { doubleWordsCheck(); }
                if (AppPreferences.QACheck21) { lengthDifferenceCheck(); }
                if (AppPreferences.QACheck22) { lengthDifferenceCheckChars(); }
                if (AppPreferences.QACheck23) { maxLengthCheck(); }
                if (AppPreferences.QACheck24) { quotesCheck(); }
                
                // The set is copied into the list the results view reads. The field is then set to
                // null, so it only exists while the checks are running.
                tunitsFilter = new ArrayList<>(tunitsSetFilter);
                tunitsSetFilter = null;
                // The results are shown before the project is marked for saving.
                showQAResults();
                projectToSave();
            }
        });
        JButton jButton2 = new JButton();
        jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton2.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Cancel closes the dialog without running initQA or saving the selections.
                // Previous results and preferences stay as they were.
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        panel.add(jButton1);
        panel.add(jButton2);

        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        // This centres the dialog over the main window. For example, a 1000-pixel-wide frame at
        // x=50 with a 400-pixel dialog gives x = (1000-400)/2 + 50 = 350.
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        // With default modality this call blocks until the dialog is closed.
        dialog.setVisible(true);
    }

    private void initQA() {
        // tunitsFilter must already be non-null here, because it is cleared rather than created.
        tunitsFilter.clear();
        // The same lastFilters list is reused after the first run. It holds the numeric codes of
        // the checks that ran.
        if (lastFilters != null) {
            lastFilters.clear();
        } else {
            lastFilters = new ArrayList<Integer>();
        }
        List tunits = null;
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            // Glued units, when the view has them, are used instead of the current file's own
            // trans-units.
            tunits = xliff.getView().getGluedUnits();
            // When there are no glued units, the trans-units of the current file are used. If
            // there is no current file, tunits stays null and no unit is reset.
            if (tunits == null) {
                XliffFile file = xliff.getCurrentFile();
                if (file != null) {
                    FileBody body = file.getBody();
                    // Extract trans-units from current file
                    tunits = body.getTransUnits();
                }
            }
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                tunits = ttx.getView().getGluedUnits();
                if (tunits == null) {
                    // For TTX, getCurrentFile() is used directly when no glued units exist.
                    tunits = ttx.getCurrentFile().getTransUnits();
                }
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    // For TMX only the static issue map is recreated. That map is shared by all
                    // QAView instances. tunits stays null, so the loop below is skipped.
                    issuesTMX = new HashMap();
                }
            }
        }

        // When there is no supported document or unit list, the method returns after clearing the
        // filters.
        if (tunits == null) {
            return;
        }
        Iterator it = tunits.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            // Only units that implement Fixable have their issues reset. The instanceof test
            // already returns false for null.
            if (o != null && o instanceof Fixable) {
                Fixable tu = (Fixable) o;
                tu.setIssues();
            }
        }

    }

    private void tagsCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            tagsCheckXliff(xliff);
            // The tag content check is skipped for CafeTran XLIFF. Only tag structure is checked
            // there.
            if (!xliff.isCafeTranXLIFF){
                tagsContentCheckXliff(xliff);
            }
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                tagsCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    tagsCheckTMX(tmx);
                }
            }
        }
        // Filter codes follow their own numbering, not the QACheck numbers. Tags is 1, brackets 2,
        // leading spaces 3, trailing 4, double 5, spaces at tags 6, spelling 7, digits 8, empty 9,
        // and quotes 24.
        lastFilters.add(1);
    }

    // check brackets

    private void bracketsCheck() {
        // Each check method has the same shape. XLIFF is used first, then TTX, then TMX. Only the
        // first document type present is checked, and its filter code is recorded even if none is
        // present.
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            bracketsCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                bracketsCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    bracketsCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(2);
    }

    // quotation marks check, XLIFF only
    private void quotesCheck() {
        // Quotation marks are checked for XLIFF only.
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            quotesCheckXliff(xliff);
        } else {
            // For TTX and TMX the user gets a message, but code 24 is still recorded below.
            JOptionPane.showMessageDialog(topui, "Not supported QA action for this file format");
        }
        lastFilters.add(24);
    }

    // check leading spaces
    private void spaceLeadingCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            spaceLeadingCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                spaceLeadingCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    spaceLeadingCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(3);
    }

    // check trailing spaces
    private void spaceTrailingCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            spaceTrailingCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                spaceTrailingCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    spaceTrailingCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(4);
    }

    // double spaces
    private void spaceDoubleCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            spaceDoubleCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                spaceDoubleCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    spaceDoubleCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(5);
    }

    // spaces at tags check
    private void spaceAtTagsCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            spaceAtTagsCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                spaceAtTagsCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    spaceAtTagsCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(6);
    }

    // words not in dictionary
    private void spellCheck() {
        // A spell checker without a target dictionary is treated the same as no spell checker.
        HunSpellChecker sp = topui.getSpellChecker();
        // The Hunspell checker is used only when it has a target dictionary. Otherwise the
        // resource view's Spellcheckable is tried, and that path covers XLIFF and TTX only.
        if (sp != null && sp.hasTargetDictionary()) {
            XLIFF xliff = prview.getProject().getXLIFF();
            if (xliff != null) {
                spellCheckXliff(xliff, sp);
            } else {
                TTX ttx = prview.getProject().getTTX();
                if (ttx != null) {
                    spellCheckTTX(ttx, sp);
                } else {
                    TMX tmx = prview.getProject().getTMX();
                    if (tmx != null) {
                        spellCheckTMX(tmx, sp);
                    }
                }
            }
        } else {
            Spellcheckable sp2 = topui.getResourceView().getSpellcheckable();
            if (sp2 != null) {
                XLIFF xliff = prview.getProject().getXLIFF();
                if (xliff != null) {
                    spellCheckXliff(xliff, sp2);
                } else {
                    TTX ttx = prview.getProject().getTTX();
                    if (ttx != null) {
                        spellCheckTTX(ttx, sp2);
                    }
                }

            }
        }
        // Code 7 is added even when no spell checker was available and nothing was checked.
        lastFilters.add(7);
    }

    // digits mismatch check
    private void digitsCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            digitsCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                digitsCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    digitsCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(8);
    }

    // empty segments check
    private void emptySegmentsCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            emptySegmentsCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                emptySegmentsCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    emptySegmentsCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(9);
    }



}
