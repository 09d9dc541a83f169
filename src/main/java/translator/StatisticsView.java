/*
 * Builds HTML statistics reports for the open translation project, for its current document and
 * for its local translation memories. It shows them in a TextResource viewer that is created when
 * first needed, may copy them to the clipboard, and saves them as UTF-8 files. Each menu action
 * calls statsProjectToHTML2, or calls statsMemoryToHTML after Project.analyse has run through
 * MySwingWorker. The action wraps the fragment in an html document and stores it in statsHTML and
 * fileName, which saveStatistics later writes out. updateProjectStatistics rebuilds the project
 * table in a SwingWorker and sets a toolbar progress bar from the translated percentage that
 * statsProjectToHTML2 leaves in progress. StatisticsHyperactive handles the stop, start, rate and
 * register links inside the report.
 */
package translator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import translator.tmx.Memory;
import translator.tmx.TMX;
import translator.tmx.TMXView;
import translator.ttx.TTX;
import translator.ttx.TTXView;
import translator.ui.HTMLFormat;
import translator.ui.kodo.KodoProgressBarUI;
import translator.xliff.Billing;
import translator.xliff.BillingEditor;
import translator.xliff.XLIFF;
import translator.xliff.XliffFile;
import translator.xliff.XliffView;

/**
 * This class provides statistics view.
 */
public class StatisticsView {

    //main frame panel
    private MainView topui;

    //html source
    private String statsHTML;
    /**
     * Default file name offered by saveStatistics. Each display path overwrites it with a name
     * that matches the report it just showed, such as Project_Statistics.html,
     * Total_Statistics.html, or the memory name followed by _Statistics.html.
     */
    private String fileName;
    //html viewer
    private TextResource htmlViewer;

    /**
     * Menu item that builds and shows whole-project statistics. It gets an accelerator only when
     * KeyPreferences has a keystroke for it.
     */
    JMenuItem pStatisticsMenuItem;
    /**
     * Menu item that passes singleDoc true. Only XliffView.getStatistics takes that flag, so TTX
     * and TMX projects get the same figures as from the project item.
     */
    JMenuItem docStatsMenuItem;

    /**
     * Localized label of the register link in the rate table, read once in the constructor.
     */
    private String register;

    private String invoice;
    /**
     * True while project statistics are paused. statsProjectToHTML2 then renders a START link in
     * the header instead of STOP. It is set only through pauseStatistics.
     */
    private boolean pause;

    /**
     * Translated percentage text, such as "42.5%", left by the last statsProjectToHTML2 run.
     * updateProjectStatistics strips the percent sign and feeds the number to the progress bar.
     */
    private String progress;
    /**
     * Toolbar progress bar. It is created on the first updateProjectStatistics result, and removed
     * and set to null when automatic update is switched off, so the next update builds it again.
     */
    JProgressBar progressBar;

    /**
     * Creates statitics panel
     *
     * @param topui MainView
     */
    public StatisticsView(MainView topui) {
        this.topui = topui;
        // Both labels are looked up once, with the user locale current at construction time, so a
        // later locale change does not alter these two strings.
        register = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REGISTER");
        invoice = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVOICE");
    }

    /**
     * Creates statistics menu
     *
     * @param menu parent menu
     */
    public void showStatsMenu(JMenu menu) {

        // The project action builds the fragment and wraps it in an html document that declares
        // UTF-8 and carries the shared styles. It then shows the document, remembers it for saving
        // and hands it to copyStatistics.
        pStatisticsMenuItem = new JMenuItem(new AbstractAction(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT STATISTICS")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                String s = statsProjectToHTML2(false);
                // statsProjectToHTML2 returns null when there is no project or no statistics
                // source. In that case the viewer, statsHTML and fileName are all left unchanged.
                if (s != null) {
                    s = "<html>" + HTMLFormat.styles + "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>" + s
                            + "</body></html>";
                    // The viewer is created on first use, and again after closeHTMLViewer has
                    // cleared it when the statistics tab was closed.
                    if (StatisticsView.this.htmlViewer == null) {
                        setHTMLViewer();
                    }
                    StatisticsView.this.htmlViewer.showStatistics(s);
                    // Stored after showing, so that saveStatistics writes exactly the document the
                    // user sees.
                    statsHTML = s;
                    fileName = "Project_Statistics.html";
                    // copyStatistics reads htmlViewer without a null check; the lines above
                    // guarantee that it is set.
                    copyStatistics();
                }
            }
        });
        pStatisticsMenuItem.setName("MenuProjectStatisticsProject");
        // No accelerator is set when KeyPreferences returns null for "k93".
        KeyStroke ks = KeyPreferences.getKeyStroke("k93");
        if (ks != null) {
            pStatisticsMenuItem.setAccelerator(ks);
        }

        menu.add(pStatisticsMenuItem);

        JCheckBoxMenuItem menuUpdate = new JCheckBoxMenuItem(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC UPDATE OF PROJECT STATISTICS"));
        // The checkbox starts from the global AppPreferences.updateProjectStatistics flag and
        // writes every change back to it.
        menuUpdate.setSelected(AppPreferences.updateProjectStatistics);
        menuUpdate.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                AppPreferences.updateProjectStatistics = (e.getStateChange() == ItemEvent.SELECTED);
                // Switching automatic update off takes the progress bar off the project toolbar
                // and sets the field to null. revalidate and repaint make the toolbar lay out
                // again without the bar, and updateProjectStatistics recreates the bar on its next
                // result.
                if (!AppPreferences.updateProjectStatistics) {
                    topui.getProjectView().getToolBar().remove(progressBar);
                    topui.getProjectView().getToolBar().revalidate();
                    topui.getProjectView().getToolBar().repaint();
                    progressBar = null;
                }
            }
        });
        menu.add(menuUpdate);

        docStatsMenuItem = new JMenuItem(
                new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CURRENT DOCUMENT STATISTICS")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Same flow as the project item, but with singleDoc true, so an XLIFF project
                // reports only its current file.
                String s = statsProjectToHTML2(true);
                if (s != null) {
                    s = "<html>" + HTMLFormat.styles + "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>" + s
                            + "</body></html>";
                    if (StatisticsView.this.htmlViewer == null) {
                        setHTMLViewer();
                    }
                    StatisticsView.this.htmlViewer.showStatistics(s);
                    statsHTML = s;
                    fileName = "Document_Statistics.html";
                    copyStatistics();
                }
            }
        });
        docStatsMenuItem.setName("MenuProjectStatisticsCurrentDocument");
        menu.add(docStatsMenuItem);
        menu.addSeparator();

        JMenu memoryStats = new JMenu(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY STATISTICS"));
        // The submenu is filled each time it is selected and emptied when it is deselected, so it
        // always lists the local memories present at the moment it opens.
        memoryStats.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // The item carried by the event is the submenu itself, cast back so it can be
                // filled or emptied.
                JMenu menu = (JMenu) e.getItem();
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    showMemoryStatisticsMenu(menu);
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    menu.removeAll();
                }
            }

        });
        memoryStats.setName("MenuProjectStatisticsMemory");
        menu.add(memoryStats);

        JMenuItem fullStats = new JMenuItem(
                new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TOTAL STATISTICS")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Total statistics combine the project table with one table per analysed memory.
                // Without a project the action does nothing.
                final Project p = topui.getProjectView().getProject();
                if (p == null) {
                    return;
                }

                // basic stats
                StatisticsView.this.statsHTML = "<html>" + HTMLFormat.styles
                        + "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>";
                // The document header has already been written into statsHTML, and the project
                // fragment is appended here. The closing tags are added only in finished, so until
                // then statsHTML holds an open document.
                String s2 = statsProjectToHTML2(false);
                if (s2 != null) {
                    StatisticsView.this.statsHTML += s2;
                }

                //collect the memories that are not busy and prepare them for analysis
                List localMems = topui.getMemoryView().getLocalMemories();
                final List<Memory> statsMems = new ArrayList<Memory>();
                Iterator itr = localMems.iterator();
                while (itr.hasNext()) {
                    Memory m = (Memory) itr.next();
                    // Memories already marked active are skipped. Each chosen memory has its
                    // statistics reset, so counts from an earlier analysis do not carry over, gets
                    // a progress range and is marked active. The active flag also keeps the
                    // per-memory menu action from starting a second analysis on it.
                    if (!m.isActive()) {
                        MemoryStatistics stats = m.getMemoryStatistics();
                        stats.reset();
                        // The progress end is the project's current unit count, read once for each
                        // memory when the action starts.
                        int endPos = p.getCurrentUnitsNumber();
                        m.initMemoryProgress(0, endPos, "");
                        m.setActive(true);
                        statsMems.add(m);
                    }
                }

                // construct runs Project.analyse on each collected memory in turn. finished then
                // clears each memory's progress and active flag and appends its table, in the same
                // list order.
                MySwingWorker worker = new MySwingWorker() {
                    @Override
                    public Object construct() {
                        Iterator itr = statsMems.iterator();
                        while (itr.hasNext()) {
                            Memory m = (Memory) itr.next();
                            // Memories are analysed one after another, in list order, by the same
                            // worker.
                            p.analyse(m);
                        }
                        return null;
                    }

                    @Override
                    public void finished() {
                        Iterator itr = statsMems.iterator();
                        while (itr.hasNext()) {
                            Memory m = (Memory) itr.next();
                            m.removeMemoryProgress();
                            m.setActive(false);
                            MemoryStatistics stats = m.getMemoryStatistics();
                            String s = statsMemoryToHTML(m.getName(), stats);
                            // A memory whose total is zero yields null from statsMemoryToHTML, so
                            // it adds no table and is not reset here.
                            if (s != null) {
                                stats.reset();
                                StatisticsView.this.statsHTML += s;
                            }
                        }

                        // The closing tags go on only after all the memory tables. Then the
                        // complete document is shown, named Total_Statistics.html and copied.
                        StatisticsView.this.statsHTML += "</body></html>";
                        if (StatisticsView.this.htmlViewer == null) {
                            setHTMLViewer();
                        }
                        StatisticsView.this.htmlViewer.showStatistics(StatisticsView.this.statsHTML);
                        StatisticsView.this.fileName = "Total_Statistics.html";
                        copyStatistics();
                    }
                };
                // If no memory was free, construct analyses nothing and the report holds only the
                // project statistics.
                worker.start();
            }
        });
        fullStats.setName("MenuProjectStatisticsTotal");
        menu.addSeparator();
        menu.add(fullStats);

        JMenuItem savefile = new JMenuItem(
                new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE REPORT")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Saves whatever report was shown last, or builds project statistics when none has
                // been shown.
                saveStatistics();
            }
        });
        savefile.setName("MenuProjectStatisticsSaveReport");
        menu.addSeparator();

        menu.add(savefile);
    }

    /**
     * Returns the total source word count and the translated percentage as strings, for example
     * {"1200", "37.5%"}. It returns null when there is no project or no document type yields
     * statistics. XLIFF is checked first, then TTX, then TMX, and XLIFF statistics are always
     * taken for the whole project.
     */
    public String[] getProjectWordCount() {
        Project project = topui.getProjectView().getProject();
        if (project == null) {
            return null;
        }

        Statistics stats = null;
        XLIFF xlf = project.getXLIFF();
        if (xlf != null) {
            XliffView view = xlf.getView();
            stats = view.getStatistics(false);
        } else {
            TTX ttx = project.getTTX();
            if (ttx != null) {
                TTXView view = ttx.getView();
                stats = view.getStatistics();
            } else {
                TMX tmx = project.getTMX();
                if (tmx != null) {
                    TMXView view = tmx.getView();
                    stats = view.getStatistics();
                }
            }
        }

        if (stats != null) {
            String[] arr = new String[2];
            // The US locale, one fraction digit and no grouping keep the percentage in a form such
            // as 37.5, whatever the user locale is.
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            float proc = stats.getTranslatedPercent();
            String procString = nf.format(proc) + "%";
            // arr[0] is the plain integer count of source words; arr[1] is the percentage in the
            // same format as the report uses.
            arr[0] = Integer.toString(stats.allSourceWords);
            arr[1] = procString;
            return arr;
        }
        return null;
    }

    /**
     * Returns html statistics for project or for current xliff file.
     *
     * @param singleDoc boolean if true calculate document statistics, otherwise
     * for entire project
     * @return String html statistics
     */
    private String statsProjectToHTML2(boolean singleDoc) {
        Project project = topui.getProjectView().getProject();
        if (project == null) {
            return null;
        }

        // The statistics source is chosen in a fixed order: XLIFF, then TTX, then TMX. The first
        // one present wins, and singleDoc reaches only XliffView.getStatistics.
        Statistics stats = null;
        XLIFF xlf = project.getXLIFF();
        if (xlf != null) {

            XliffView view = xlf.getView();
            stats = view.getStatistics(singleDoc);

        } else {
            TTX ttx = project.getTTX();
            if (ttx != null) {
                TTXView view = ttx.getView();
                stats = view.getStatistics();

            } else {
                TMX tmx = project.getTMX();
                if (tmx != null) {
                    TMXView view = tmx.getView();
                    stats = view.getStatistics();
                }
            }
        }

        // The report can have up to three tables: counts per segment state, a rate row with
        // billing amounts, and workflow timing when a workflow exists.
        if (stats != null) {
            // The workflow manager is fetched first because its workflow decides whether the
            // timing table appears.
            WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();

            StringBuilder html = new StringBuilder();
            html.append(HTMLFormat.startTableStats2);
            html.append("<tr><th style='color:white; background-color:#000000'>");
            // The header cell holds a STOP or START link depending on pause. StatisticsHyperactive
            // reacts to the href values "stop" and "start".
            if (!pause) {
                html.append("<a href=\"stop\" style=\"color:yellow; font-size:").append(AppPreferences.UIFontSizeHTML).append(";\">"
                        + "<b><u>STOP").append("</b></u>");
            } else {
                html.append("<a href=\"start\" style=\"color:yellow; font-size:").append(AppPreferences.UIFontSizeHTML).append(";\">"
                        + "<b><u>START").append("</b></u>");
            }
            html.append(
                    "</th><th align=right colspan=5 style='color:white; background-color:#000000'><i>");

            // For a single document, the heading names the current XLIFF file by its short name.
            // When there is no such file, or its name is empty, only the label and a colon are
            // written.
            if (!singleDoc) {
                html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT STATISTICS").toUpperCase());
            } else {
                String s = null;
                if (xlf != null) {
                    XliffFile file = xlf.getCurrentFile();
                    if (file != null) {
                        s = file.getShortName();
                    }
                }
                if (s != null && s.length() > 0) {
                    String d = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CURRENT DOCUMENT STATISTICS") + ": ";
                    html.append(d.toUpperCase());
                    html.append(s);
                } else {
                    html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CURRENT DOCUMENT STATISTICS") + ":");
                }
            }

            html.append("</i></th></tr>");

            html.append("<tr><th style=\"color:white; background-color:#444444\">");
            html.append("</th>");

            html.append("<th style=\"color:white; background-color:#444444\">");
            html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS"));
            html.append("</th>");

            html.append("<th style=\"color:white; background-color:#444444\">");
            // The words column is labelled WORDS/IDEOGRAMS when either the source or the target
            // language is flagged in AppPreferences as having no word separator.
            if (AppPreferences.noWordSeparatorSourceLanguage || AppPreferences.noWordSeparatorTargetLanguage) {
                html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WORDS/IDEOGRAMS"));
            } else {
                html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WORDS"));
            }
            html.append("</th>");

            // The characters heading spans two columns. Each data row puts the count without
            // whitespace first and the full character count second.
            html.append("<th style=\"color:white; background-color:#444444\" colspan=2>");
            html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHARACTERS"));
            html.append("</th>");

            html.append("<th style=\"color:white; background-color:#444444\">");
            html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PERCENT"));
            html.append("</th>");
            html.append("</tr>");

            // Each data row starts with a bold label cell on a dark background. It is followed by
            // segments, words, characters without whitespace, all characters, and the percentage.
            String rs = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATED SEGMENTS");

            html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");
            html.append("<td align=right>");
            html.append(stats.translatedSegments);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(stats.translatedWords);
            html.append("</td>");
            html.append("<td align=right>");
            html.append(stats.translatedCharsNoWhites);
            html.append("</td>");

            html.append("<td align=right>");
            html.append((int) stats.translatedChars);
            html.append("</td>");

            // US-locale formatter with one fraction digit and no grouping: 37.46 becomes "37.5"
            // and 1234.0 becomes "1234". The same formatter serves every percentage in this table.
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            float proc = stats.getTranslatedPercent();
            String procString = nf.format(proc) + "%";

            html.append("<td align=right>");
            html.append(procString);
            html.append("</td>");

            // The translated percentage is kept for updateProjectStatistics, which parses it back
            // with Float.parseFloat. The US locale guarantees a period as the decimal separator,
            // so that parse can succeed.
            progress = procString;
            html.append("</tr>");

            rs = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNTRANSLATED SEGMENTS");

            html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");

            html.append("<td align=right>");
            html.append(stats.untranslatedSegments);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(stats.untranslatedWords);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(stats.untranslatedCharsNoWhites);
            html.append("</td>");

            html.append("<td align=right>");
            html.append((int) stats.untranslatedChars);
            html.append("</td>");

            // Every percentage in this table comes ready-made from a Statistics getter; this
            // method only formats it.
            proc = stats.getUntranslatedPercent();
            procString = nf.format(proc) + "%";
            html.append("<td align=right>");
            html.append(procString);
            html.append("</td>");

            html.append("</tr>");

            // The checked and unchecked rows appear only when at least one segment is checked. The
            // approved and rejected rows below likewise appear only when their own counts are
            // above zero.
            if (stats.checkedSegments > 0) {

                rs = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECKED SEGMENTS");

                html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");

                html.append("<td align=right>");
                html.append(stats.checkedSegments);
                html.append("</td>");

                html.append("<td align=right>");
                html.append(stats.checkedWords);
                html.append("</td>");

                html.append("<td align=right>");
                html.append(stats.checkedCharsNoWhites);
                html.append("</td>");

                html.append("<td align=right>");
                html.append((int) stats.checkedChars);
                html.append("</td>");

                proc = stats.getCheckedPercent();
                procString = nf.format(proc) + "%";
                html.append("<td align=right>");
                html.append(procString);
                html.append("</td>");

                html.append("</tr>");

                rs = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNCHECKED SEGMENTS");

                html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");

                html.append("<td align=right>");
                html.append(stats.uncheckedSegments);
                html.append("</td>");

                html.append("<td align=right>");
                html.append(stats.uncheckedWords);
                html.append("</td>");

                html.append("<td align=right>");
                html.append(stats.uncheckedCharsNoWhites);
                html.append("</td>");

                html.append("<td align=right>");
                html.append((int) stats.uncheckedChars);
                html.append("</td>");

                proc = stats.getUncheckedPercent();
                procString = nf.format(proc) + "%";
                html.append("<td align=right>");
                html.append(procString);
                html.append("</td>");

                html.append("</tr>");
            }

            if (stats.approvedSegments > 0) {
                rs = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("APPROVED SEGMENTS");

                html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");

                html.append("<td align=right>");
                html.append(stats.approvedSegments);
                html.append("</td>");

                html.append("<td align=right>");
                html.append(stats.approvedWords);
                html.append("</td>");

                html.append("<td align=right>");
                html.append(stats.approvedCharsNoWhites);
                html.append("</td>");

                html.append("<td align=right>");
                html.append((int) stats.approvedChars);
                html.append("</td>");

                proc = stats.getApprovedPercent();
                procString = nf.format(proc) + "%";
                html.append("<td align=right>");
                html.append(procString);
                html.append("</td>");

                html.append("</tr>");
            }
            if (stats.rejectedSegments > 0) {
                rs = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REJECTED SEGMENTS");

                html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");

                html.append("<td align=right>");
                html.append(stats.rejectedSegments);
                html.append("</td>");

                html.append("<td align=right>");
                html.append(stats.rejectedWords);
                html.append("</td>");

                html.append("<td align=right>");
                html.append(stats.rejectedCharsNoWhites);
                html.append("</td>");

                html.append("<td align=right>");
                html.append((int) stats.rejectedChars);
                html.append("</td>");

                proc = stats.getRejectedPercent();
                procString = nf.format(proc) + "%";
                html.append("<td align=right>");
                html.append(procString);
                html.append("</td>");

                html.append("</tr>");
            }

            rs = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALL SEGMENTS");

            html.append(
                    "<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");

            html.append("<td align=right>");
            // The all-segments row uses source-side totals and shows a fixed 100%, as the base of
            // the percentages above it.
            html.append(stats.allSegments);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(stats.allSourceWords);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(stats.allSourceCharsNoWhites);
            html.append("</td>");

            html.append("<td align=right>");
            html.append((int) stats.allSourceChars);
            html.append("</td>");

            html.append("<td align=right>");
            html.append("100%");
            html.append("</td>");

            // Repeated segments take their share from getRepetionPercent and use the same five
            // value cells as the rows above.
            rs = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPEATED SEGMENTS");

            html.append("<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>");
            html.append("<td align=right>");
            html.append(stats.repeatedSegments);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(stats.repeatedWords);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(stats.repeatedCharsNoWhites);
            html.append("</td>");

            html.append("<td align=right>");
            html.append((int) stats.repeatedChars);
            html.append("</td>");

            proc = stats.getRepetionPercent();
            procString = nf.format(proc) + "%";
            html.append("<td align=right>");
            html.append(procString);
            html.append("</td>");
            html.append("</tr>");

            // The subsegment repetition row is shown only while automatic statistics updates are
            // off. It leaves the segments cell empty and fills only words, characters and
            // percentage.
            if (!AppPreferences.updateProjectStatistics) {
                rs = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT REPETITIONS (HOMOGENEITY)");

                html.append(
                        "<tr><td style=\"color:white; background-color:#555555\" align=right><b>" + rs + "</b></td>"
                        + "<td color=black bgcolor=#F0F0F0></td>");
                html.append("<td align=right>");
                html.append(stats.repeatedInternalWords);
                html.append("</td>");
                html.append("<td align=right>");
                html.append(stats.repeatedInternalCharsNoWhites);
                html.append("</td>");
                html.append("<td align=right>");
                html.append(stats.repeatedInternalChars);
                html.append("</td>");
                proc = stats.getInternalRepetionPercent();
                procString = nf.format(proc) + "%";
                html.append("<td align=right>");
                html.append(procString);
                html.append("</td>");
                html.append("</tr>");
            }

            rs = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET SEGMENTS");
            // The target row reports target-side word and character totals, with an empty segment
            // cell and an empty percentage cell.
            html.append("<tr><td style=\"color:white; background-color:#660066\" align=right><b>" + rs + "</b></td><td></td>");
            html.append("<td align=right>");
            html.append(stats.allTargetWords);
            html.append("</td>");
            html.append("<td align=right>");
            html.append(stats.allTargetCharsNoWhites);
            html.append("</td>");
            html.append("<td align=right>");
            html.append(stats.allTargetChars);
            html.append("</td>");
            html.append("<td align=right></td>");

            html.append("</table>");

            // Second table: the rate link, the billing amounts for source and target, and the
            // register link.
            html.append(HTMLFormat.startTableStats2);
            html.append("<tr><th style=\"color:white; background-color:#444444\">");
            html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RATE"));
            html.append("</th>");
            html.append("<th style=\"color:white; background-color:#444444\">");
            html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SOURCE SEGMENTS"));
            html.append("</th>");
            html.append("<th style=\"color:white; background-color:#444444\">");
            html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET SEGMENTS"));
            html.append("</th>");
            html.append("<th style=\"background-color:#444444\">");
            // The register link shows the label loaded in the constructor. Activating it calls
            // register through StatisticsHyperactive.
            html.append("<a href=\"register\" style=\"color:yellow; font-size:").append(AppPreferences.UIFontSizeHTML).append(";\">"
                    + "<b><u>").append(register).append("</u></th>");
            html.append("</tr>");

            html.append("<tr>");
            // When a billing preference is set, the rate link shows it in readable form; otherwise
            // the link invites the user to set a rate. Both links use the href "rate".
            if (AppPreferences.billing.length() > 0) {
                StringBuilder sb = new StringBuilder();
                boolean singular = true;
                String[] sfields = AppPreferences.billing.split("\\s");
                for (int i = 0; i < sfields.length; i++) {
                    String field = sfields[i];
                    // The billing preference is split on whitespace. Field 0 is a count: when it
                    // is "1", the last character of field 1 is dropped for the singular form.
                    // Field 2 is prefixed with "= ". For example "1 words 0.10" renders as
                    // "1&nbsp;word&nbsp;= 0.10".
                    if (i == 0 && !field.equals("1")) {
                        singular = false;
                    } else if (i == 1 && singular) {
                        field = field.substring(0, field.length() - 1);
                    } else if (i == 2) {
                        field = "= " + field;
                    }
                    sb.append(field);
                    // Fields are joined with non-breaking spaces, with none after the last field,
                    // so the rate text stays on one line inside its cell.
                    if (i < sfields.length - 1) {
                        sb.append("&nbsp;");
                    }
                }
                html.append("<td align=right>");
                html.append("<a href=\"rate\" style=\"font-size:").append(AppPreferences.UIFontSizeHTML).append(
                        ";\"><b>").append(sb.toString().trim());
            } else {
                html.append("<td align=right>");
                html.append("<a href=\"rate\" style=\"font-size:").append(AppPreferences.UIFontSizeHTML).append(
                        ";\"><b>Click to set your rate</b>");
            }
            html.append("</td>");
            html.append("<td align=right>");
            // The billing cells show the messages that Statistics builds for the source and target
            // sides.
            html.append(stats.getSourceBillingMessage());
            html.append("</td>");
            html.append("<td align=right>");
            html.append(stats.getTargetBillingMessage());
            html.append("</td>");
            html.append("</tr>");

            html.append("</table>");

            // The timing table is added only when the manager has a workflow, and each timing row
            // only when its value is non-null.
            Workflow process = manager.getWorkflow();
            if (process != null) {
                String start = process.getStartTime();
                String pduration = process.getProjectDuration();
                String sduration = process.getSessionDuration();

                html.append(HTMLFormat.startTableStats2);

                if (start != null) {
                    String s = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("START TIME");
                    html.append("<tr>");
                    html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                    html.append("<b>" + s + "</b></td>");
                    html.append("<td align=left>");
                    html.append(start);
                    html.append("</td>");
                    html.append("</tr>");
                }

                if (pduration != null) {
                    String s = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT DURATION");
                    html.append("<tr>");
                    html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                    html.append("<b>" + s + "</b></td>");
                    html.append("<td align=left>");
                    html.append(pduration);
                    html.append("</td>");
                    html.append("</tr>");
                }

                // Session duration is left out when its text equals the project duration, so the
                // same figure is not listed twice.
                if (sduration != null && !sduration.equals(pduration)) {
                    String s = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SESSION DURATION");
                    html.append("<tr>");
                    html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                    html.append("<b>" + s + "</b></td>");
                    html.append("<td align=left>");
                    html.append(sduration);
                    html.append("</td>");
                    html.append("</tr>");
                }

                WordCount wc = process.getWordCount();
                if (wc != null) {
                    String count = wc.getCountMessage();
                    if (count != null) {
                        // Speed rows need a WordCount, a non-null count message and a pace array.
                        // pace[2] fills the session row, followed by the count message when that
                        // is non-empty. pace[0] and pace[1] fill the per-minute and per-hour rows
                        // when they are present.
                        String[] pace = process.getPace();
                        if (pace != null) {
                            String s = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEED IN THIS SESSION");
                            html.append("<tr>");
                            html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                            html.append("<b>" + s + "</b></td>");
                            html.append("<td align=left>");
                            html.append(pace[2]);
                            if (count.length() > 0) {
                                html.append("&nbsp;&nbsp;");
                                html.append(count);
                            }
                            html.append("</td>");
                            html.append("</tr>");

                            if (pace[0] != null) {
                                s = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEED PER MINUTE");
                                html.append("<tr>");
                                html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                                html.append("<b>" + s + "</b></td>");
                                html.append("<td align=left>");
                                html.append(pace[0]);
                                html.append("</td>");
                                html.append("</tr>");
                            }

                            if (pace[1] != null) {
                                s = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPEED PER HOUR");
                                html.append("<tr>");
                                html.append("<td style=\"color:white; background-color:#555555\" align=right>");
                                html.append("<b>" + s + "</b></td>");
                                html.append("<td align=left>");
                                html.append(pace[1]);
                                html.append("</td>");
                                html.append("</tr>");
                            }
                        }
                    }
                }
                html.append("</table>");
            }

            return html.toString();
        }
        return null;
    }

    /**
     * Returns statistics as html for memory.
     *
     * @param memName String
     * @param stats MemoryStatistics
     * @return String html or null
     */
    public String statsMemoryToHTML(String memName, MemoryStatistics stats) {

        // total is the number of analysed segments. When it is zero the method returns null, so
        // callers add no table for that memory.
        int total = stats.total;

        if (total > 0) {
            int no;
            String w;
            int words;
            // Sum of the words over all six match bands, shown in the all-matches row.
            int allWords = 0;
            String s;

            float proc;
            String sproc;
            NumberFormat nf;

            StringBuilder html = new StringBuilder();
            html.append(HTMLFormat.startTableStats2);

            // The memory table has four columns (label, segments, words, percentage), and its
            // heading names the memory.
            html.append("<tr><th align=right colspan=4 style='color:white; background-color:#000000'><i>");
            html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY STATISTICS").toUpperCase());
            html.append(": ").append(memName);
            html.append("</i></th></tr>");

            html.append("<tr><th style=\"color:white; background-color:#444444\">");
            html.append("</th>");
            html.append("<th style=\"color:white; background-color:#444444\">");
            html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS"));
            html.append("</th>");
            html.append("<th style=\"color:white; background-color:#444444\">");
            html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WORDS"));
            html.append("</th>");
            html.append("<th style=\"color:white; background-color:#444444\">");
            html.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PERCENT"));
            html.append("</th>");
            html.append("</tr>");

            ///////////////////////////////////////////////////////// context
            no = stats.context;
            words = stats.contextW;
            w = Integer.toString(words);
            allWords += words;
            // Each band's percentage is its share of length, not of segments: the band length
            // times 100, divided by totalLength. With contextL at 250 and totalLength at 1000, the
            // cell reads 25%.
            proc = stats.contextL * 100.0f / stats.totalLength;
            // This formatter uses the default locale, unlike the project table, so the decimal
            // separator follows the system settings. It keeps at most one fraction digit and no
            // grouping.
            nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            sproc = nf.format(proc) + "%";
            s = Integer.toString(no);
            String t = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTEXT MATCHES");
            html.append(
                    "<tr><td width=50% align=right style=\"color:white; background-color:#660066\"><b>" + t + "</b></td>");
            html.append("<td align=right>");
            html.append(s);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(w);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(sproc);
            html.append("</td>");

            html.append("</tr>");

            ///////////////////////////////////////////////////////// exact
            no = stats.exact;
            words = stats.exactW;
            w = Integer.toString(words);
            allWords += words;
            // Exact matches follow the same count, word-sum and length-share steps as the context
            // row.
            proc = stats.exactL * 100.0f / stats.totalLength;
            nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            sproc = nf.format(proc) + "%";
            s = Integer.toString(no);
            t = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXACT MATCHES");
            html.append(
                    "<tr><td width=50% align=right style=\"color:white; background-color:#000D66\"><b>" + t + "</b></td>");
            html.append("<td align=right>");
            html.append(s);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(w);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(sproc);
            html.append("</td>");

            html.append("</tr>");

            //////////////////////////////////////////////////////// 95 - 100
            no = stats.fuzzy1;
            // The fuzzy bands fuzzy1 to fuzzy4 get their labels from the bundle keys for 95-100%,
            // 85-94%, 75-84% and 50-74%. Each band repeats the counting, word summing and
            // percentage steps above.
            words = stats.fuzzy1W;
            w = Integer.toString(words);
            allWords += words;
            proc = stats.fuzzy1L * 100.0f / stats.totalLength;
            nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            sproc = nf.format(proc) + "%";
            s = Integer.toString(no);
            t = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FUZZY MATCHES 95% - 100%");
            html.append(
                    "<tr><td width=50% align=right style=\"color:white; background-color:#555555\"><b>" + t + "</b></td>");
            html.append("<td align=right>");
            html.append(s);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(w);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(sproc);
            html.append("</td>");

            html.append("</tr>");

            ///////////////////////////////////////////////////////// 85 - 94
            no = stats.fuzzy2;
            words = stats.fuzzy2W;
            w = Integer.toString(words);
            allWords += words;
            proc = stats.fuzzy2L * 100.0f / stats.totalLength;
            nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            sproc = nf.format(proc) + "%";
            s = Integer.toString(no);
            t = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FUZZY MATCHES 85% - 94%");
            html.append(
                    "<tr><td width=50% align=right style=\"color:white; background-color:#666666\"><b>" + t + "</b></td>");
            html.append("<td align=right>");
            html.append(s);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(w);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(sproc);
            html.append("</td>");

            html.append("</tr>");

            //////////////////////////////////////////////////////// 75 - 84               
            no = stats.fuzzy3;
            words = stats.fuzzy3W;
            w = Integer.toString(words);
            allWords += words;
            proc = stats.fuzzy3L * 100.0f / stats.totalLength;
            nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            sproc = nf.format(proc) + "%";
            s = Integer.toString(no);
            t = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FUZZY MATCHES 75% - 84%");
            html.append(
                    "<tr><td width=50% align=right style=\"color:white; background-color:#777777\"><b>" + t + "</b></td>");
            html.append("<td align=right>");
            html.append(s);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(w);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(sproc);
            html.append("</td>");

            html.append("</tr>");

            //////////////////////////////////////////////////////// 50 - 74           
            no = stats.fuzzy4;
            words = stats.fuzzy4W;
            w = Integer.toString(words);
            allWords += words;
            proc = stats.fuzzy4L * 100.0f / stats.totalLength;
            nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            sproc = nf.format(proc) + "%";
            s = Integer.toString(no);
            t = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FUZZY MATCHES 50% - 74%");
            html.append(
                    "<tr><td width=50% align=right style=\"color:white; background-color:#888888\"><b>" + t + "</b></td>");
            html.append("<td align=right>");
            html.append(s);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(w);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(sproc);
            html.append("</td>");

            html.append("</tr>");

            //////////////////////////////////////////////////////// no match            
            no = stats.noMatch;
            words = stats.noMatchW;
            w = Integer.toString(words);
            allWords += words;
            // The no-match band uses the same length share, noMatchL over totalLength, and is the
            // last band before the totals row.
            proc = stats.noMatchL * 100.0f / stats.totalLength;
            nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            sproc = nf.format(proc) + "%";
            s = Integer.toString(no);
            t = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO MATCHES");
            html.append(
                    "<tr><td width=50% align=right style=\"color:white; background-color:#999999\"><b>" + t + "</b></td>");
            html.append("<td align=right>");
            html.append(s);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(w);
            html.append("</td>");

            html.append("<td align=right>");
            html.append(sproc);
            html.append("</td>");

            html.append("</tr>");

            //////////////////////////////////////////////////////// total
            t = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALL MATCHES");
            html.append(
                    "<tr><td width=50% align=right style=\"color:white; background-color:black\"><b>" + t + "</b></td>");
            html.append("<td align=right>");
            // The totals row takes its segment count from stats.total and its word count from the
            // sum built above, with a fixed 100%.
            html.append("" + total);
            html.append("</td>");

            html.append("<td align=right>");
            html.append("" + allWords);
            html.append("</td>");

            html.append("<td align=right>");
            html.append("100%");
            html.append("</td>");

            html.append("</tr>");

            html.append("</table>");

            return html.toString();
        }
        return null;
    }

    /**
     * Copies the whole shown report to the system clipboard through the viewer's text pane. This
     * happens only when AppPreferences.clipboard is false and the project mode is not 3. Callers
     * reach this method only after a project was found, because p is used without a null check.
     */
    private void copyStatistics() {
        Project p = topui.getProjectView().getProject();
        if (!AppPreferences.clipboard && p.mode != 3) {
            JTextPane pane = htmlViewer.getTextPane();
            pane.selectAll();
            pane.copy();
            // Clearing the selection afterwards leaves the pane unhighlighted after the copy.
            pane.select(0, 0);
        }
    }

    /**
     * Creates the viewer, passes it the main view, calls setStatisticsView and opens an HTML
     * document titled with the localized STATISTICS label. The hyperlink listener is what makes
     * the stop, start, rate and register links in the report act.
     */
    private void setHTMLViewer() {
        htmlViewer = new TextResource();
        htmlViewer.setMainView(topui);
        htmlViewer.setStatisticsView();
        htmlViewer.newHTMLDocument(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STATISTICS"));
        JTextPane pane = htmlViewer.getTextPane();
        pane.addHyperlinkListener(new StatisticsHyperactive());
    }

    /**
     * Generate html statistics and copy to resource area.
     */
    public void updateProjectStatistics() {
        // The viewer has to exist before the worker finishes, since done shows the result in it
        // without another check.
        if (htmlViewer == null) {
            setHTMLViewer();
        }
        // doInBackground builds the fragment off the event thread and keeps it in the field s.
        // done runs on the event thread, where the viewer and the toolbar may be touched.
        SwingWorker worker = new SwingWorker() {
            String s = null;

            @Override
            public String doInBackground() {
                s = statsProjectToHTML2(false);
                return null;
            }

            @Override
            protected void done() {
                if (s != null) {
                    s = "<html>" + HTMLFormat.styles + "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>" + s
                            + "</body></html>";
                    htmlViewer.showStatistics(s);
                    // Unlike the menu actions, this path updates statsHTML and fileName for saving
                    // but does not copy the report to the clipboard.
                    statsHTML = s;
                    fileName = "Project_Statistics.html";
                    // The bar is built once: 100 pixels wide at its natural height, with the main
                    // panel background and a darker shade of the icon colour, inserted at toolbar
                    // index 1.
                    if (progressBar == null) {
                        progressBar = new JProgressBar();
                        progressBar.setBorder(BorderFactory.createEmptyBorder());
                        progressBar.setBackground(topui.getMainPanelBackgroundColor());
                        Color c = (new Color(AppPreferences.iconsColor)).darker();
                        progressBar.setForeground(c);
                        progressBar.setUI(new KodoProgressBarUI());
                        progressBar.setToolTipText("Translated");
                        progressBar.setStringPainted(true);
                        Dimension d = progressBar.getPreferredSize();
                        progressBar.setPreferredSize(new Dimension(100, d.height));
                        topui.getProjectView().getToolBar().add(progressBar, 1);
                        topui.getProjectView().getToolBar().revalidate();
                        topui.getProjectView().getToolBar().repaint();
                    }
                    // progress holds text such as "42.5%". The percent sign is cut off and the
                    // rest is parsed and truncated to an int, so the bar is set to 42. A value of
                    // just "%" is skipped.
                    if (progress.length() > 1) {
                        progress = progress.substring(0, progress.length() - 1);
                        int f = (int) Float.parseFloat(progress);
                        progressBar.setValue(f);
                    }
                }
            }
        };
        worker.execute();
    }

    /**
     * Saves the statistics report to a file chosen by the user.
     */
    private void saveStatistics() {
        // When nothing has been shown yet, the project statistics fragment is built on the spot.
        // With no project there is nothing to save, and the method returns.
        if (statsHTML == null) {
            statsHTML = statsProjectToHTML2(false);
            if (statsHTML == null) {
                return;
            }
            fileName = "ProjectStatistics.html";
        }
        if (fileName == null) {
            return;
        }

        // The dialog starts in the folder that contains the project file, or in the user's home
        // directory when there is no project or no path.
        Project project = topui.getProjectView().getProject();
        String path = project == null ? null : project.getProjectPath();
        if (path == null) {
            path = System.getProperty("user.home");
        } else {
            File file = new File(path);
            path = file.getParent();
        }
        final File pf = new File(path);
        // Full default path, used to preselect the file in the Swing chooser.
        final String statPath = path + AppPreferences.fs + fileName;

        // When JavaFX is available, its chooser has to run on the JavaFX thread through
        // Platform.runLater. The chosen file is handed back to the Swing event thread for writing,
        // and any exception message is shown there as well.
        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileChooser fileChooser = new FileChooser();
                        // The initial directory is set only when the folder is a readable
                        // directory.
                        if (pf.isDirectory() && pf.canRead()) {
                            fileChooser.setInitialDirectory(pf);
                        }
                        if (fileName != null) {
                            fileChooser.setInitialFileName(fileName);
                        }
                        // A null result means the dialog was dismissed without a choice, and
                        // nothing is written.
                        final File file = fileChooser.showSaveDialog(null);
                        if (file != null) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    saveFile(file);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {
            // Otherwise a Swing chooser opens in the same folder with the default file
            // preselected, and the file is written only when the user approves.
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setCurrentDirectory(pf);
            jFileChooser.setSelectedFile(new File(statPath));
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {
                File file = jFileChooser.getSelectedFile();
                saveFile(file);
            }
        }
    }

    /**
     * Save statistics in selected file
     *
     * @param file File selected file
     */
    private void saveFile(File file) {
        // The whole report is encoded as UTF-8, matching the charset declared in its meta tag, and
        // written through the file channel. Any failure, including an encoding error, is reported
        // in a message dialog.
        try {
            Charset chars = Charset.forName("UTF-8");
            CharsetEncoder encoder = chars.newEncoder();

            FileOutputStream fos = new FileOutputStream(file);
            FileChannel fc = fos.getChannel();
            CharBuffer cb = CharBuffer.wrap(statsHTML.toCharArray());
            ByteBuffer bb = encoder.encode(cb);

            fc.write(bb);
            fos.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(topui, e.getMessage());
        }
    }

    /**
     * Invoked when statistics tab is deleted
     */
    public void closeHTMLViewer() {
        // Dropping the reference makes the next display build a fresh viewer through
        // setHTMLViewer.
        this.htmlViewer = null;
    }

    //create memory statistics menu
    private void showMemoryStatisticsMenu(JMenu menu) {
        // One item per local memory. Each item carries its Memory as the "memory" client property,
        // so the shared action code can find it from the event source.
        List localMems = topui.getMemoryView().getLocalMemories();
        Iterator itr = localMems.iterator();
        while (itr.hasNext()) {
            Memory mem = (Memory) itr.next();
            String name = mem.getName();
            JMenuItem file = new JMenuItem(new AbstractAction(name) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    JMenuItem mitem = (JMenuItem) event.getSource();
                    final Memory m = (Memory) mitem.getClientProperty("memory");
                    final Project p = topui.getProjectView().getProject();
                    if (p == null) {
                        return;
                    }
                    // A memory already being analysed, here or by the total statistics action, is
                    // ignored. Otherwise its statistics are reset, progress is set up over the
                    // project's unit count, and it is marked active before analysis starts.
                    if (!m.isActive()) {
                        MemoryStatistics stats = m.getMemoryStatistics();
                        stats.reset();
                        int endPos = p.getCurrentUnitsNumber();
                        m.initMemoryProgress(0, endPos, "");
                        m.setActive(true);

                        MySwingWorker worker = new MySwingWorker() {
                            @Override
                            public Object construct() {
                                p.analyse(m);
                                return null;
                            }

                            @Override
                            public void finished() {
                                // Progress and the active flag are cleared first, so the memory is
                                // free again even when it yields no table.
                                m.removeMemoryProgress();
                                m.setActive(false);
                                MemoryStatistics stats = m.getMemoryStatistics();
                                String s = statsMemoryToHTML(m.getName(), stats);
                                if (s != null) {
                                    s = "<html>" + HTMLFormat.styles
                                            + "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>" + s
                                            + "</body></html>";
                                    if (htmlViewer == null) {
                                        setHTMLViewer();
                                    }
                                    htmlViewer.showStatistics(s);
                                    // Statistics are reset only after the HTML has been built from
                                    // them. A memory with a total of zero keeps its counts.
                                    stats.reset();
                                    statsHTML = s;
                                    // For a memory named Legal, the save dialog would offer
                                    // Legal_Statistics.html.
                                    fileName = m.getName() + "_Statistics.html";
                                    copyStatistics();
                                }
                            }
                        };
                        worker.start();
                    }
                }
            });

            file.putClientProperty("memory", mem);
            menu.add(file);
        }
    }

    /**
     * Prepares a new billing entry and opens it in the billing editor. The order number is the
     * stored one plus one, so "41" becomes 42; a stored value that is not a number leaves the
     * order without a number attribute.
     */
    void register() {
        Billing b = new Billing();
        b.setName("bill:billing");
        DefaultXMLElement order = new DefaultXMLElement();
        order.setName("bill:order");
        try {
            int number = Integer.parseInt(AppPreferences.orderNumber);
            number++;
            order.setAttribute("number", Integer.toString(number));
        } catch (NumberFormatException e) {
        }

        //create datetime stamp
        Date d = new Date();
        // The date attribute gets the current date and time, and return-date gets the current date
        // only, both in the default locale's formats.
        String odate = DateFormat.getDateTimeInstance().format(d);
        order.setAttribute("date", odate);
        odate = DateFormat.getDateInstance().format(d);
        order.setAttribute("return-date", odate);
        order.setContent(0, "");
        b.setOrder(order);

        // The document, job and register elements take their languages, service type, layout and
        // file from AppPreferences. The register entry starts in state "new".
        DefaultXMLElement bdoc = new DefaultXMLElement();
        bdoc.setName("bill:document");
        bdoc.setAttribute("language", AppPreferences.billingSource);
        bdoc.setAttribute("name", "");
        bdoc.setContent(0, "");
        b.setDocument(bdoc);

        DefaultXMLElement bjob = new DefaultXMLElement();
        bjob.setName("bill:job");
        bjob.setAttribute("language", AppPreferences.billingTarget);
        bjob.setAttribute("type", AppPreferences.billingService);
        b.setJob(bjob);

        DefaultXMLElement breg = new DefaultXMLElement();
        breg.setName("bill:register");
        breg.setAttribute("layout", AppPreferences.registerLayout);
        breg.setAttribute("file", AppPreferences.registerFile);
        breg.setAttribute("state", "new");
        b.setRegister(breg);

        showBilling(b);
    }

    /**
     * Centres the editor over the main frame: with a 1000-pixel-wide frame at x 100 and a
     * 400-pixel dialog, the dialog goes to x 400. Returns the editor's cancelled flag as read
     * after setVisible.
     */
    private boolean showBilling(Billing b) {

        BillingEditor dlg
                = new BillingEditor(topui, b, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BILLING EDITOR"));
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        return dlg.cancelled;
    }

    /**
     * Stores the paused state both in AppPreferences and in pause, which picks the STOP or START
     * link on the next build. It also pauses or resumes the workflow's session time when a
     * workflow exists.
     */
    public void pauseStatistics(boolean p) {
        AppPreferences.pauseProjectStatistics = p;
        pause = p;

        WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
        Workflow wf = manager.getWorkflow();
        if (wf != null) {
            //pause session time as well
            wf.pauseSessionTime(p);
        }
    }

    //handles the rate, register, stop and start links of the statistics view
    class StatisticsHyperactive implements HyperlinkListener {
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Only activated links are handled. The href text picks the action: "rate" opens the
            // rate chooser centred on the frame, "register" starts a billing entry, and "stop" or
            // "start" change the pause state.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String s = e.getDescription();
                if (s != null && s.equals("rate")) {
                    BillingChooser dlg = new BillingChooser(topui, null,
                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE YOUR RATE"), true);
                    Dimension dlgSize = dlg.getPreferredSize();
                    Dimension frmSize = topui.getSize();
                    Point loc = topui.getLocationOnScreen();
                    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                    dlg.setVisible(true);
                } else if (s != null && s.equals("register")) {
                    register();
                } else if (s != null && s.equals("stop")) {
                    pauseStatistics(true);
                    // Rebuilding right after the state change makes the shown report swap its STOP
                    // link for START, and likewise in the other direction.
                    updateProjectStatistics();
                } else if (s != null && s.equals("start")) {
                    pauseStatistics(false);
                    updateProjectStatistics();
                }
            }
        }
    }

}
