/*
 * Keeps a per-language list of abbreviations and helps the user extend it from project text. Two
 * static sets are shared by all instances: one is read from a text file by loadAbbreviations, the
 * other holds entries added through addAbbreviation. loadAbbreviations sets filePath, and
 * addAbbreviation writes to disk only after that has happened. An instance scans source segments
 * of the open XLIFF or TMX with a regex and collects candidates not already in either set. It
 * shows each candidate as a button in a read-only pane, and clicking a button adds that candidate.
 */
package translator;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;

import translator.text.ParagraphStyledDocument;
import translator.tmx.TMX;
import translator.tmx.TMXUnit;
import translator.tmx.TMXUnitVariant;
import translator.tmx.TMXView;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffFile;

public class Abbreviations {

    private MainView topui;
    private JTextPane pane;
    private ParagraphStyledDocument document;
    static String path = AppPreferences.packagePath + "resources" + AppPreferences.fs + "abbreviations";

    private static Set abbreviationsSet; //loaded from file
    private static  Set newAbbreviationsSet; //user added
    private static String filePath;
    private Pattern pattern;
    private Set scanSet;
    /**
     * True until the loaded file is known to have entries or a first entry is saved;
     * saveAbbreviations reads it to decide whether to prefix a line separator.
     */
    private static boolean isEmpy = true;

    public Abbreviations(MainView topui) {
        this.topui = topui;
        // A whitespace character followed by one or more runs of one to three non-digits ending in
        // a period, each run followed by optional spaces; in "see e.g. this" the match is " e.g.
        // ", trimmed later to "e.g.".
        pattern = Pattern.compile("\\s(\\D{1,3}\\. *)+");
        scanSet = new HashSet();
        // The constructor always takes the else branch of setPane, because pane is still null at
        // this point.
        setPane();
    }

    /**
     * Returns true if the given segment ends with a user-added abbreviation.
     */
    public static boolean endsWithAbbreviation(final String segment) {

        boolean ends = false;
        if (newAbbreviationsSet != null) {
            Iterator it = newAbbreviationsSet.iterator();
            while (it.hasNext()) {
                String abbr = (String) it.next();
                // Only the user-added set is checked here; entries read from the file are not
                // consulted.
                if (segment.endsWith(abbr)) {
                    //check that there is no letter before this (e.g. P.M. should not set Abbreviation
                    //flag for fM.)
                    int slen = segment.length();
                    int alen = abbr.length();
                    // A segment equal to the abbreviation gives false. For abbreviation "M.", the
                    // segment "P.M." gives true because '.' comes before it, while "fM." does not
                    // because 'f' is a letter.
                    if (slen > alen) {
                        int i = segment.length() - abbr.length() - 1;
                        char c = segment.charAt(i);
                        if (!Character.isLetter(c)) {
                            ends = true;
                            break;
                        }
                    }
                }
            }
        }

        return ends;
    }

    public static Set getAbbreviationsSet() {
        return abbreviationsSet;
    }

    /**
     * Clears both abbreviation sets and the current file path.
     */
    public static void resetAbbrievations() {
        if (abbreviationsSet != null) {
            abbreviationsSet.clear();
        }
        if (newAbbreviationsSet != null) {
            newAbbreviationsSet.clear();
        }
        // With filePath null, the next loadAbbreviations call rereads the file even for the same
        // language, and addAbbreviation keeps entries in memory only.
        filePath = null;
    }

    public static String getAbbreviationsPath() {
        if (filePath != null) {
            return filePath;
        }
        // With a source language of "en-US" the fallback is path/abbreviations-en_US.txt.
        // loadAbbreviations uses its argument unchanged, so it resolves to this path only when
        // given the underscore form.
        String lang = AppPreferences.fileSLang.replace('-', '_');
        String p = path + AppPreferences.fs + "abbreviations-" +
                lang + ".txt";
        return p;
    }

    public static void addAbbreviation(final String ab) {
        if (newAbbreviationsSet == null) {
            newAbbreviationsSet = new HashSet();
        }
        // The set's add returns false for a duplicate, so each abbreviation is appended to the
        // file at most once.
        boolean b = newAbbreviationsSet.add(ab);
        if (b && filePath != null) {
            saveAbbreviations(ab);
        }

    }

    public static void loadAbbreviations(final String lang) {

        String s = path + AppPreferences.fs + "abbreviations-" + lang + ".txt";
        // Returns early when the same file is already current, keeping the loaded set as is.
        if (filePath != null && filePath.equals(s)) {
            return;
        }
        filePath = s;
        File file = new File(filePath);
        // The set is replaced before the existence check, so a missing file leaves it empty
        // instead of keeping the previous language's entries.
        abbreviationsSet = new HashSet();

        //create directory and file if the directory doesn't exist
        if (!file.exists()) {
            // An empty file is created only when the directory itself was missing. If the
            // directory exists without the file, nothing is created here; the first append in
            // saveAbbreviations creates it.
            File fdir = new File(path);
            if (!fdir.exists()) {
                boolean b = fdir.mkdir();
                if (b) {
                    try {
                        file.createNewFile();
                    } catch (IOException ex) {
                        Logger.getLogger(Abbreviations.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            return;
        }

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);

            BufferedReader r = new BufferedReader(
                    new InputStreamReader(fis, "UTF-8"));
            String eline = null;
            while ((eline = r.readLine()) != null) {
                // A line starting with '#' is skipped, and any other text from '#' on is dropped.
                // For example, "etc. # et cetera" becomes "etc. " with its trailing space kept.
                // Empty results are skipped below.
                int hash = eline.indexOf('#');
                if (hash != -1) {
                    if (eline.charAt(0) == '#') {
                        continue;
                    } else {
                        eline = eline.substring(0, hash);
                    }
                }
                //add
                if (eline.length() > 0) {
                    abbreviationsSet.add(eline);
                }
            }
            // A non-empty file means the next save must begin with a line separator.
            if (!abbreviationsSet.isEmpty()) {
                isEmpy = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(ResourceBundle.getBundle(
                    "translator/Bundle", AppPreferences.getUserLocale()).
                    getString("ERROR OPENING FILE") + " " + file.getPath());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Appends the new abbreviation to file.
     * @param pl  Last added abbreviation.
     */
    public static void saveAbbreviations(final String pl) {

        String con; //content to save
        // Entries stay one per line with no trailing separator. On an empty file the first save
        // writes "Dr.", and the next writes the separator followed by "Mr.".
        if (isEmpy == false) {
            con = AppPreferences.ls + pl;
        } else {
            con = pl;
            isEmpy = false;
        }

        try {
            File file = new File(filePath);

            Charset charset = Charset.forName("UTF-8");
            CharsetEncoder encoder = charset.newEncoder();
            // The stream is opened in append mode, so earlier file contents are kept and the
            // encoded bytes land at the end.
            FileOutputStream foss = new FileOutputStream(file, true); //append
            FileChannel fc = foss.getChannel();
            CharBuffer cb = CharBuffer.wrap(con);
            ByteBuffer bb = encoder.encode(cb);
            fc.write(bb); //write at end of file
            foss.close();
            fc.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When both may exist, XLIFF wins: the TMX branch runs only when the project has no XLIFF.
     */
    public void findProjectAbbreviations() {

        Project project = topui.getProjectView().getProject();
        if (project != null) {
            int no = 0;
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                // The units come from the filtered view if there is one, else from the glued
                // units, else from the current file's body. Units marked not to translate are
                // skipped.
                List tunits = xliff.getView().getFilteredUnits();
                if (tunits == null) {
                    tunits = xliff.getView().getGluedUnits();
                    if (tunits == null) {
                        XliffFile file = xliff.getCurrentFile();
                        tunits = file.getBody().getTransUnits();
                    }
                }
                if (tunits != null) {

                    Iterator it = tunits.iterator();
                    while (it.hasNext()) {
                        XLIFFUnit tu = (XLIFFUnit) it.next();
                        if (!tu.translate) {
                            continue;
                        }
                        String segment = tu.getSourceText();
                        findAbbrInSegment(segment);
                        no++;
                    }
                }
            }

            //TMX
            else {
                TMX tmx = project.getTMX();
                if (tmx != null) {
                    // TMX units come from the same filtered-then-glued fallback. If neither
                    // exists, the whole collection is used, copied into a list when it is not
                    // already one.
                    List tunits = TMXView.getFilteredUnits();
                    if (tunits == null) {
                        tunits = tmx.getView().getGluedUnits();
                        if (tunits == null) {
                            Collection col = tmx.getTranslationUnits();
                            if (col instanceof List) {
                                tunits = (List) col;
                            } else {
                                tunits = new ArrayList(col.size());
                                tunits.addAll(col);
                            }
                        }
                    }
                    if (tunits != null) {
                        TranslationUnitMap map = tmx.getTUMap();
                        String slang = map.getSourceLang();

                        Iterator it = tunits.iterator();
                        while (it.hasNext()) {
                            TMXUnit tu = (TMXUnit) it.next();
                            // Only the source-language variant is scanned, and units without one
                            // are skipped.
                            TMXUnitVariant tuv = tu.getTUV(slang);
                            if (tuv != null) {
                                String segment = tuv.getSegmentText();
                                findAbbrInSegment(segment);
                                no++;
                            }
                        }
                    }
                }
            }
            // scanSet is not cleared here or anywhere else, so finds from earlier scans stay in it
            // and are shown again.
            showInTextPane();
        }
    }

    /**
     * Searches for abbreviations in the given segment. Found results are added
     * to a set for displaying.
     */
    private void findAbbrInSegment(String segment) {

        Matcher m = pattern.matcher(segment);
        while (m.find()) {
            // Trimming removes the leading whitespace and trailing spaces the pattern captures, so
            // the group can match entries stored without them.
            String group = m.group().trim();
            if (group.length() > 0) {

                //check if in predifined abbreviations
                if (abbreviationsSet != null) {
                    // A candidate already in either set is skipped, so only unknown forms reach
                    // the display.
                    if (abbreviationsSet.contains(group)) {
                        continue;
                    }
                }
                //check if already entered abbreviation
                if (newAbbreviationsSet != null) {
                    if (newAbbreviationsSet.contains(group)) {
                        continue;
                    }
                }
                scanSet.add(group);
            }
        }
    }

    /**
     * Displays the list of abbreviations found in the text pane.
     */
    private void showInTextPane() {

        try {
            String toolTip = ResourceBundle.getBundle(
                    "translator/Bundle", AppPreferences.getUserLocale()).
                    getString("ADD SELECTION TO ABBREVIATIONS");
            boolean isMacLF = false;
            // With the Mac look and feel the buttons are opaque and get a raised bevel border; in
            // any other look they are transparent.
            if (AppPreferences.laf.equals("Mac OS")) {
                isMacLF = true;
            }

            Iterator it = scanSet.iterator();
            while (it.hasNext()) {

                String abb = (String) it.next();
                JButton buttonAdd = new JButton(abb);
                if (isMacLF == false) {
                    buttonAdd.setOpaque(false);
                } else {
                    buttonAdd.setOpaque(true);
                    buttonAdd.setBorder(BorderFactory.
                            createRaisedSoftBevelBorder());
                }
                buttonAdd.setHorizontalTextPosition(AbstractButton.LEFT);
                // The action command carries the abbreviation text to the listener, so one
                // listener class serves every button.
                buttonAdd.setActionCommand(abb);
                buttonAdd.setToolTipText(toolTip);
                buttonAdd.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JButton button = (JButton) e.getSource();
                        // Disabling the button gives feedback and blocks a second click. A repeat
                        // add would be ignored by the set in any case.
                        button.setEnabled(false);
                        String key = e.getActionCommand();
                        addAbbreviation(key);
                    }
                });
                buttonAdd.setPreferredSize(new Dimension(160, 28));
                buttonAdd.setMaximumSize(new Dimension(160, 28));
                pane.insertComponent(buttonAdd);
                // A space after each button separates the buttons, and inserting at the document's
                // length keeps them in iteration order.
                document.insertString(document.getLength(), " ", null);
                pane.setCaretPosition(document.getLength());
            }
            pane.validate();
            // The caret goes back to the start so the pane shows the top of the list.
            if (document.getLength() > 0) {
                pane.setCaretPosition(0);
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    private void setPane() {
        // A visible pane is reused and cleared. Otherwise a new text resource titled from the
        // bundle is created, and its document is cast to ParagraphStyledDocument.
        if (pane != null && pane.isVisible()) {
            try {
                document.remove(0, document.getLength());
            } catch (BadLocationException ex) {
                Logger.getLogger(Frequencer.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {

            ResourceView rv = topui.getResourceView();
            TextResource res = rv.newTextResource(
                    ResourceBundle.getBundle(
                    "translator/Bundle", AppPreferences.getUserLocale()).
                    getString("ABBREVIATIONS"));
            pane = res.getTextPane();
            pane.setEditable(false);
            document = (ParagraphStyledDocument) pane.getDocument();
            document.putProperty("path", "");
        }
    }
}
