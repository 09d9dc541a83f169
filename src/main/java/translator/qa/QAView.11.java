package translator.qa;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import translator.AppPreferences;
import translator.GlossaryResource;
import translator.MainView;
import translator.XMLElement;
import translator.tmx.Memory;
import translator.ui.GridPanel;

/**
 * Builds the QA views of segments and lists, checks and runs the QA option dialogs. The TMX issue
 * map is static, so it is shared by every instance.
 */
public class QAView {
    private MainView topui;
    //QA
    private static HashMap issuesTMX;
    private boolean checkStart;

    /**
     * Walks a TTX segment tree and returns two strings. The first is the text with each element
     * replaced by numbered x tags. The second holds only the text kept from editable parts. Text
     * nodes are added only when ed is true, so text inside ut stays out of both strings.
     */
    private String[] getTTXTagString(List slist, boolean ed, int tagCounter) {
        String fs = "";
        String es = "";
        for (Iterator it = slist.listIterator(); it.hasNext();) {
            Object item = it.next();
            if (item instanceof XMLElement) {
                XMLElement tag = (XMLElement) item;
                String name = tag.getName();
                List li = tag.getChildren();
                boolean dp = true;    // dp = text inside the tag is kept
                boolean hasEmbedded = false;
                // TTX
                if (name.equals("ut")) {
                    // text inside ut tags is not editable
                    dp = false;
                }
                // tagCounter is an int passed by value. Numbers given out inside the recursive
                // call do not advance the caller's count.
                tagCounter++;
                int tagNo = tagCounter;
                String tname = "x" + Integer.toString(tagNo);
                String stag = null;
                String etag = null;
                // pair tag or empty tag
                if (!hasEmbedded) {
                    stag = "<" + tname + ">";
                    etag = "</" + tname + ">";
                } else {
                    stag = "<" + tname + "/>";
                }
                fs += stag;
                String[] arr = getTTXTagString(li, dp, tagCounter);
                if (arr != null) {
                    fs += arr[0];
                    es += arr[1];
                }
                if (etag != null) {
                    fs += etag;
                }
            } else {
                if (ed) {
                    es += item.toString();
                    fs += item.toString();
                }
            }
        }
        String[] sarr = new String[2];
        sarr[0] = fs;
        sarr[1] = es;
        return sarr;
    }

    /**
     * Works like getTTXTagString but for XLIFF. xliffVersion 2 selects the 2.0 inline element
     * names, and any other value uses the 1.2 names. Elements marked hasEmbedded come out as a
     * single empty tag, <xN/>. Other elements come out as a <xN>...</xN> pair around their
     * children.
     */
    private String[] getXliffTagString(List slist, boolean ed, int tagCounter, int xliffVersion) {
        String fs = "";
        String es = "";
        for (Iterator it = slist.listIterator(); it.hasNext();) {
            Object item = it.next();
            if (item instanceof XMLElement) {
                XMLElement tag = (XMLElement) item;
                String name = tag.getName();
                List li = tag.getChildren();
                boolean dp = true;    // dp = text inside the tag is kept
                boolean hasEmbedded = false;
                // XLIFF
                if (xliffVersion == 2) {
                    if (name.equals("cp") || name.equals("ph") || name.equals("sc") || name.equals("ec") || name.equals("sm") || name.equals("em")) {
                        // text inside these tags is not editable
                        dp = false;
                        hasEmbedded = true;
                    }
                } else {
                    if (name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph") || name.equals("bx") || name.equals("ex") || name.equals("x") || name.equals("ut")) {
                        // text inside these tags is not editable
                        dp = false;
                    }
                    if (name.equals("x") || name.equals("bx") || name.equals("ex")) {
                        hasEmbedded = true;
                    }
                }

                tagCounter++;
                int tagNo = tagCounter;
                String tname = "x" + Integer.toString(tagNo);
                boolean skiptag = false;
                // An equiv-text value on an x element is copied into the generated tag, so it
                // shows up in the formatted string.
                if (name.equals("x")) {
                    String equiv = tag.getAttribute("equiv-text");
                    if (equiv != null && equiv.length() > 0) {
                        tname += " equiv-text=\"" + equiv + "\"";
                    }
                } else if (name.equals("mrk")) {
                    String type = tag.getAttribute("mtype");
                    // An x-sdl-comment mrk gets no tag of its own, but its children are still
                    // walked. Its counter number is still used up.
                    if (type != null && type.equals("x-sdl-comment")) {
                        skiptag = true;
                    }
                }
                String stag = null;
                String etag = null;
                if (!skiptag) {
                    // pair tag or empty tag
                    if (!hasEmbedded) {
                        stag = "<" + tname + ">";
                        etag = "</" + tname + ">";
                    } else {
                        stag = "<" + tname + "/>";
                    }
                    fs += stag;
                }
                String[] arr = getXliffTagString(li, dp, tagCounter, xliffVersion);
                if (arr != null) {
                    fs += arr[0];
                    es += arr[1];
                }
                if (etag != null) {
                    fs += etag;
                }
            } else {
                if (ed) {
                    es += item.toString();
                    fs += item.toString();
                }
            }
        }
        String[] sarr = new String[2];
        sarr[0] = fs;
        sarr[1] = es;
        return sarr;
    }

    /**
     * Flattens the element names of a tree into stags in document order, appending the id when
     * there is one. This lets the tag lists of two segments be compared.
     */
    private void collectTags(List slist, List stags) {
        for (Iterator it = slist.iterator(); it.hasNext();) {
            Object object = it.next();
            if (object instanceof XMLElement) {
                XMLElement tag = (XMLElement) object;
                String tagname = tag.getName();
                String id = tag.getAttribute("id");
                if (id != null) {
                    // Every id that begins with "locked" becomes "locked", so locked elements with
                    // different ids compare equal.
                    if (id.startsWith("locked")) {
                        id = "locked";
                    }
                    stags.add(tagname + id);
                } else {
                    // special case x-sdl-comment mrk tags
                    boolean comment = false;
                    if (tagname.equals("mrk")) {
                        String type = tag.getAttribute("mtype");
                        if (type != null && type.equals("x-sdl-comment")) {
                            comment = true;
                        }
                    }
                    if (!comment) {
                        stags.add(tagname);
                    }
                }
                List sslist = tag.getChildren();
                collectTags(sslist, stags);
            }
        }
    }

    /**
     * Maps name plus a running number to each element's content. count is passed by value, so
     * numbers used inside a child's subtree can repeat in later siblings. A repeated key
     * overwrites the earlier entry.
     */
    private void collectTagsContent(List slist, Map stags, int count) {
        for (Iterator it = slist.iterator(); it.hasNext();) {
            Object object = it.next();
            if (object instanceof XMLElement) {
                XMLElement tag = (XMLElement) object;
                String tagname = tag.getName();
                String id = Integer.toString(count);
                stags.put(tagname + id, tag.getContent(0));
                count++;
                List sslist = tag.getChildren();
                collectTagsContent(sslist, stags, count);
            }
        }
    }

    /**
     * Joins the lines of a term file into one regular-expression alternation. With whole words on
     * and regex off, the lines "cat" and "dog" become \b\Qcat\E\b|\b\Qdog\E\b. If the file cannot
     * be read, an error is printed and whatever was built so far is returned, which may be empty.
     */
    private String readStream(File file, String encoding) {
        FileInputStream fis = null;
        StringBuilder content = new StringBuilder();
        try {
            fis = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, encoding));
            String eline;
            while ((eline = r.readLine()) != null) {
                // A line that starts with '#' is skipped. A '#' later in the line cuts the line
                // there. An empty line has no '#', so charAt(0) is never reached for it.
                int hash = eline.indexOf('#');
                if (hash != -1) {
                    if (eline.charAt(0) == '#') {
                        continue;
                    }
                    eline = eline.substring(0, hash);
                }
                if (AppPreferences.qaWholewords) {
                    content.append("\\b");
                }
                // When regex is off, \Q...\E quotes the line so its metacharacters match
                // literally.
                if (!AppPreferences.qaRegEx) {
                    content.append("\\Q");
                }
                content.append(eline);
                if (!AppPreferences.qaRegEx) {
                    content.append("\\E");
                }
                if (AppPreferences.qaWholewords) {
                    content.append("\\b");
                }
                content.append("|");
            }
            // Drops the final '|' so the pattern does not end in an empty alternative, which would
            // match everywhere.
            int len = content.length();
            if (len > 0) {
                content.setLength(len - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE") + " " + file.getPath());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(QAView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return content.toString();
    }

    /**
     * Reads find=replace pairs from a file, using the same comment rules as readStream. A failed
     * read returns the pairs gathered so far.
     */
    private HashMap readStreamToMap(File file, String encoding) {
        HashMap map = new HashMap();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, encoding));
            String eline;
            while ((eline = r.readLine()) != null) {
                int hash = eline.indexOf('#');
                if (hash != -1) {
                    if (eline.charAt(0) == '#') {
                        continue;
                    }
                    eline = eline.substring(0, hash);
                }
                // The split is at the first '=', so "a=b=c" maps "a" to "b=c". A line with no '='
                // or an empty key is ignored. A repeated key keeps its last value.
                int i = eline.indexOf("=");
                if (i != -1) {
                    String find = eline.substring(0, i);
                    String replace = eline.substring(i + 1);
                    if (find.length() > 0) {
                        map.put(find, replace);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE") + " " + file.getPath());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(QAView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return map;
    }

    /**
     * Returns the shared static map. It stays null until something assigns it.
     */
    public static Map getTMXIssuesMap() {
        return issuesTMX;
    }

    /**
     * Modal dialog for choosing which memories to compare targets against. Each checkbox writes to
     * its Memory as soon as it is toggled, even if the dialog is then closed without pressing
     * Start. checkStart is set to true only by the Start button or Enter. Closing the window
     * leaves checkStart as it was.
     */
    private void conformityCheckDialog(final List memories) {

        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES"));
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
        // Above 20 entries, the scroll pane is capped at 500x500 so the dialog does not grow past
        // the screen.
        if (memories.size() > 20) {
            scroll.setPreferredSize(new Dimension(500, 500));
        }
        dialog.add(scroll);
        JButton menuFileItem = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("START")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        menuFileItem.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(menuFileItem);
        panel.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        // Enter works anywhere inside the panel, including while a checkbox has focus.
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");

        for (Iterator i = memories.iterator(); i.hasNext();) {
            Memory m = (Memory) i.next();
            final JCheckBox menuMemoryItem = new JCheckBox(m.getName());
            menuMemoryItem.setSelected(m.isCompareTargets());
            menuMemoryItem.putClientProperty("memory", m);
            menuMemoryItem.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    int i = e.getStateChange();
                    JCheckBox box = (JCheckBox) e.getItem();
                    Memory m = (Memory) box.getClientProperty("memory");
                    if (i == ItemEvent.SELECTED) {
                        m.setCompareTargets(true);
                    } else {
                        m.setCompareTargets(false);
                    }
                }
            });
            menuMemoryItem.setFocusPainted(false);
            menuMemoryItem.setOpaque(false);
            menuMemoryItem.setFont(menuMemoryItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuMemoryItem);
        }

        //centre dialogue over the main window
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        // The location is worked out from the preferred size before pack. For example, a 1000-wide
        // frame at x=100 with a 300-wide dialog gives x = 350 + 100 = 450.
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        // The dialog is modal, so this call blocks until it is closed. After it returns, the
        // caller can read checkStart.
        dialog.setVisible(true);
    }

    /**
     * Same layout and Start/Enter behaviour as conformityCheckDialog. Here each checkbox toggles
     * the QA terms check of a glossary.
     */
    private void glossaryTermCheckDialog(final List glossaries) {

        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES"));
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
        if (glossaries.size() > 20) {
            scroll.setPreferredSize(new Dimension(500, 500));
        }
        dialog.add(scroll);
        JButton menuFileItem = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("START")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        menuFileItem.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(menuFileItem);
        panel.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");

        for (Iterator i = glossaries.iterator(); i.hasNext();) {
            GlossaryResource g = (GlossaryResource) i.next();
            final JCheckBox menuItem = new JCheckBox(g.getName());
            menuItem.setSelected(g.isQATermsCheck());
            menuItem.putClientProperty("glossary", g);
            menuItem.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    int i = e.getStateChange();
                    JCheckBox box = (JCheckBox) e.getItem();
                    GlossaryResource g = (GlossaryResource) box.getClientProperty("glossary");
                    if (i == ItemEvent.SELECTED) {
                        g.setQATermsCheck(true);
                    } else {
                        g.setQATermsCheck(false);
                    }
                }
            });
            menuItem.setFocusPainted(false);
            menuItem.setOpaque(false);
            menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuItem);
        }

        //centre dialogue over the main window
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Same layout and Start/Enter behaviour as conformityCheckDialog. Here each checkbox toggles
     * the terms check of a memory.
     */
    private void memoryTermCheckDialog(final List memories) {

        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES"));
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
        if (memories.size() > 20) {
            scroll.setPreferredSize(new Dimension(500, 500));
        }
        dialog.add(scroll);
        JButton menuFileItem = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("START")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        menuFileItem.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(menuFileItem);
        panel.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");

        for (Iterator i = memories.iterator(); i.hasNext();) {
            Memory m = (Memory) i.next();
            final JCheckBox menuItem = new JCheckBox(m.getName());
            menuItem.setSelected(m.getTermsCheck());
            menuItem.putClientProperty("memory", m);
            menuItem.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    int i = e.getStateChange();
                    JCheckBox box = (JCheckBox) e.getItem();
                    Memory m = (Memory) box.getClientProperty("memory");
                    if (i == ItemEvent.SELECTED) {
                        m.setTermsCheck(true);
                    } else {
                        m.setTermsCheck(false);
                    }
                }
            });
            menuItem.setFocusPainted(false);
            menuItem.setOpaque(false);
            menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuItem);
        }

        //centre dialogue over the main window
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Maps fullwidth ASCII forms back to plain ASCII so that text written in either width compares
     * equal. For example, 65281 (fullwidth '!') minus 65248 gives 33, plain '!'. The ideographic
     * space, 12288, becomes the ordinary space, 32. Null and empty input are returned unchanged.
     */
    private static String fullwidth2halfwidth(String fullwidthstr) {
        if (fullwidthstr == null
                || fullwidthstr.length() == 0) {
            return fullwidthstr;
        }
        char[] chararray = fullwidthstr.toCharArray();
        for (int i = 0; i < chararray.length; i++) {
            int charintvalue = (int) chararray[i];
            if (charintvalue >= 65281 && charintvalue <= 65374) {
                chararray[i] = (char) (charintvalue - 65248);
            } else if (charintvalue == 12288) {
                chararray[i] = (char) 32;
            }
        }
        return new String(chararray);
    }

}
