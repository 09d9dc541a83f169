/*
 * Pretranslates and auto-inserts translation-memory matches into a project's XLIFF or TTX units,
 * running each memory's pass on a SwingWorker thread. The pretranslate methods pick local memories
 * in workflow mode 1 that are not already active, split by their pretranslate-only flag. They mark
 * each one pretranslated and active, start its progress display, and run pretranslateAllXliff or
 * pretranslateAllTTX in the background; each done() removes the progress, updates the memory and
 * clears its active flag. The autotranslate methods instead mark every idle memory active, walk
 * the view units asking the memory view for exact matches, and report through one shared progress
 * bar held in bar. While bar is set, a new autotranslate call returns at once.
 */
package translator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.tmx.TMX;
import translator.ttx.ProcessTTXUnit;
import translator.ttx.TTX;
import translator.ttx.TTXUnit;
import translator.xliff.ProcessXLIFFUnit;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

// pretranslate only empty or all translations
public class TranslationHandler {

    /**
     * Main window: source of the memory view, the shared progress bar and the project view, and
     * parent of error dialogs.
     */
    private MainView topui;
    private ProgressMonitor pm;
    /**
     * Shared bar for the autotranslate runs: set by initMemoryProgress, nulled by
     * removeMemoryProgress; the autotranslate methods return early while it is non-null.
     */
    private JProgressBar bar;

    public TranslationHandler(MainView topui) {
        this.topui = topui;
        // The monitor's range is 0 to 10 and its title is the AUTO-SEGMENTATION text from the
        // user-locale bundle; a popup delay of zero is set next.
        pm = new ProgressMonitor(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-SEGMENTATION"), "", 0, 10);
        pm.setMillisToPopup(0);
    }

    /**
     * Runs the pretranslate-only memories over all XLIFF view units first, then starts one worker
     * per other eligible memory that calls Project.pretranslateFromCurrentSegment with it. All
     * workers run at the same time, and nothing here waits for them.
     */
    public void pretranslateFromCurrentSegment(final Project p) {
        MemoryView mv = topui.getMemoryView();
        final List mems = mv.getLocalMemories();
        if (mems.size() > 0) {
            mv.startPretranslationDialog(mems);
            // Passing true makes the pretranslate-only memories overwrite existing targets as well
            // as fill empty ones.
            pretranslateOnlyMemoryXliff(p, true);
            for (Object object : mems) {
                final Memory m = (Memory) object;
                // A memory already active is skipped, so it never gets a second concurrent pass;
                // setActive(true) below keeps it excluded until its done() runs.
                if (!m.isPretranslateOnly() && (m.getWorkflowMode() == 1) && !m.isActive()) {
                    int endPos = p.getCurrentUnitsNumber();
                    String procName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRELIMINARY MEMORY MATCHING") + "...";
                    // The progress range is 0 to the project's current unit count, so with 250
                    // units the memory's progress goes from 0 to 250.
                    m.initMemoryProgress(0, endPos, procName);
                    SegmentParser cparser = m.getTMX().getParser();
                    // Parser cache state from earlier lookups is dropped before the new pass
                    // starts.
                    cparser.clearCache();
                    mv.clearTMPane(m);
                    m.setPretranslated(true);
                    m.setActive(true);
                    m.setWorkflowMode(1);
                    SwingWorker worker = new SwingWorker() {

                        @Override
                        public String doInBackground() {
                            p.pretranslateFromCurrentSegment(m);
                            return null;
                        }

                        // done() runs on the event dispatch thread after doInBackground returns or
                        // throws, so the memory is always released from the active state.
                        @Override
                        protected void done() {
                            m.removeMemoryProgress();
                            m.update();
                            m.setActive(false);
                        }
                    };
                    worker.execute();
                }
            }
        }
    }

    /**
     * Only for project modes 0 and 1 with a translatable document: builds a Workflow over its
     * text, prepares segmentation, then starts one worker per eligible memory that pretranslates
     * the resulting segment list.
     */
    public void pretranslateUnsegmentedDocument(Project project) {
        int mode = project.mode;
        if (mode == 0 || mode == 1) {
            final Translatable translatable = project.getTranslatable();
            if (translatable != null) {
                final Workflow process = new Workflow(topui);
                process.setTranslatable(translatable);
                process.setTranslatableText();
                XLIFF xliff = project.getXLIFF();
                // The separator is chosen before prepareSegmentation runs: segFormat when the
                // workflow reports unclean text, segmentSeparator otherwise.
                if (process.unclean) {
                    xliff.setSegmentSeparator(AppPreferences.segFormat);
                } else {
                    xliff.setSegmentSeparator(AppPreferences.segmentSeparator);
                }
                process.prepareSegmentation();
                MemoryView mv = topui.getMemoryView();
                List mems = mv.getLocalMemories();
                if (mems.size() > 0) {
                    mv.startPretranslationDialog(mems);
                    for (Object object : mems) {
                        final Memory m = (Memory) object;
                        if (!m.isPretranslateOnly() && (m.getWorkflowMode() == 1) && !m.isActive()) {
                            // The segment list is read per memory; when it is null, the memory is
                            // left untouched and is not marked active.
                            final List segs = process.getSegmentsList();
                            if (segs != null) {
                                SegmentParser cparser = m.getTMX().getParser();
                                cparser.clearCache();
                                mv.clearTMPane(m);
                                m.setPretranslated(true);
                                m.setActive(true);
                                m.setWorkflowMode(1);
                                SwingWorker worker = new SwingWorker() {

                                    @Override
                                    public String doInBackground() {
                                        // Every started worker shares the same Workflow and
                                        // segment list.
                                        process.pretranslate(m, segs);
                                        return null;
                                    }

                                    @Override
                                    protected void done() {
                                        m.removeMemoryProgress();
                                        m.update();
                                        m.setActive(false);
                                    }
                                };
                                worker.execute();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pretranslates the XLIFF view units with each eligible memory. When all is true, units that
     * already have a target are translated again; when it is false, only units with a blank target
     * are filled. Pretranslate-only memories are handed to pretranslateOnlyMemoryXliff first with
     * the same flag.
     */
    @SuppressWarnings("UnusedAssignment")
    public void pretranslateAllSegmentsXLIFF(Project project, boolean all) {
        final List tunits = project.getXLIFF().getView().getViewUnits();
        if (tunits != null && !tunits.isEmpty()) {
            MemoryView mv = topui.getMemoryView();
            final List mems = mv.getLocalMemories();
            // Collects the memories marked in the first loop; 4 is only an initial capacity.
            final List activeMems = new ArrayList(4);
            if (mems.size() > 0) {
                mv.startPretranslationDialog(mems);
                pretranslateOnlyMemoryXliff(project, all);
                for (Object object : mems) {
                    final Memory m = (Memory) object;
                    if (!m.isPretranslateOnly() && (m.getWorkflowMode() == 1) && !m.isActive()) {
                        SegmentParser cparser = m.getTMX().getParser();
                        cparser.clearCache();
                        mv.clearTMPane(m);
                        m.setPretranslated(true);
                        m.setActive(true);
                        m.setWorkflowMode(1);
                        activeMems.add(m);
                        // The label is prefixed with the memory's name, so parallel passes can be
                        // told apart in their progress displays.
                        String procName = m.getName() + " - " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRELIMINARY MEMORY MATCHING") + "...";
                        m.initMemoryProgress(0, tunits.size(), procName);
                    }
                }
                // Workers start only after the marking loop ends, so every chosen memory is
                // already active and has its progress set up when any pass begins.
                for (Object o : activeMems) {
                    final Memory m = (Memory) o;
                    SwingWorker worker = new SwingWorker() {

                        @Override
                        public String doInBackground() {
                            pretranslateAllXliff(m, tunits, all);
                            return null;
                        }

                        @Override
                        protected void done() {
                            m.removeMemoryProgress();
                            m.update();
                            m.setActive(false);
                        }
                    };
                    worker.execute();
                }
            }
        }
    }

    /**
     * Handles memories flagged pretranslate-only: each worker loads the memory's data, then runs
     * the XLIFF pass with the given all flag. Afterwards its unit map is cleared and a garbage
     * collection is requested. The method returns at once if the project has no XLIFF or the view
     * has no units.
     */
    public void pretranslateOnlyMemoryXliff(Project project, boolean all) {
        final XLIFF xliff = project.getXLIFF();
        if (xliff == null) {
            return;
        }
        final List tunits = xliff.getView().getViewUnits();
        if (tunits != null && !tunits.isEmpty()) {
            MemoryView mv = topui.getMemoryView();
            final List mems = mv.getLocalMemories();
            if (mems.size() > 0) {
                for (Object object : mems) {
                    final Memory m = (Memory) object;
                    if (m.isPretranslateOnly() && (m.getWorkflowMode() == 1) && !m.isActive()) {
                        TMX tmx = m.getTMX();
                        // The TMX can be null before loading, so the parser cache is cleared only
                        // when one exists.
                        if (tmx != null) {
                            SegmentParser cparser = tmx.getParser();
                            cparser.clearCache();
                        }
                        mv.clearTMPane(m);
                        m.setPretranslated(true);
                        m.setActive(true);
                        m.setWorkflowMode(1);
                        String procName = m.getName() + " - " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRELIMINARY MEMORY MATCHING") + "...";
                        m.initMemoryProgress(0, tunits.size(), procName);
                        SwingWorker worker = new SwingWorker() {

                            @Override
                            public String doInBackground() {
                                // Loading runs on the worker thread, before matching, so the event
                                // thread is not held up by it.
                                m.loadMemoryForPretranslation();
                                pretranslateAllXliff(m, tunits, all);
                                return null;
                            }

                            //clean after rebuilding map
                            @Override
                            protected void done() {
                                TMX tmx = m.getTMX();
                                // The TMX stays null if loading failed; otherwise the unit map is
                                // cleared to free the memory built only for this pass.
                                if (tmx != null) {
                                    @SuppressWarnings("null")
                                    TranslationUnitMap tumap = tmx.getTUMap();
                                    tumap.clearMap();
                                }
                                m.removeMemoryProgress();
                                m.update();
                                m.setActive(false);
                                // Only a request to the JVM, made after the unit map was dropped.
                                System.gc();
                            }
                        };
                        worker.execute();
                    }
                }
            }
        }
    }

    /**
     * The TTX counterpart of pretranslateAllSegmentsXLIFF, without the pretranslate-only pass.
     * With no local memories, activeMems stays empty and the loop below starts no workers.
     */
    @SuppressWarnings({"UnusedAssignment", "UnusedAssignment"})
    public void pretranslateAllSegmentsTTX(Project project, boolean all) {
        final List tunits = project.getTTX().getView().getViewUnits();
        if (tunits != null && !tunits.isEmpty()) {
            MemoryView mv = topui.getMemoryView();
            final List mems = mv.getLocalMemories();
            final List activeMems = new ArrayList(4);
            if (mems.size() > 0) {
                mv.startPretranslationDialog(mems);
                for (Object object : mems) {
                    final Memory m = (Memory) object;
                    if (!m.isPretranslateOnly() && (m.getWorkflowMode() == 1) && !m.isActive()) {
                        SegmentParser cparser = m.getTMX().getParser();
                        cparser.clearCache();
                        mv.clearTMPane(m);
                        m.setPretranslated(true);
                        m.setActive(true);
                        m.setWorkflowMode(1);
                        activeMems.add(m);
                        String procName = m.getName() + " - " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRELIMINARY MEMORY MATCHING") + "...";
                        m.initMemoryProgress(0, tunits.size(), procName);
                    }
                }
            }
            for (Object o : activeMems) {
                final Memory m = (Memory) o;
                SwingWorker worker = new SwingWorker() {

                    @Override
                    public String doInBackground() {
                        pretranslateAllTTX(m, tunits, all);
                        return null;
                    }

                    @Override
                    protected void done() {
                        m.removeMemoryProgress();
                        m.update();
                        m.setActive(false);
                    }
                };
                worker.execute();
            }
        }
    }

    /**
     * Like autotranslateAllSegmentsXLIFF, but the given memory is put at index 0 of the local
     * memory list for the run. It is removed again by index and cleared in done().
     */
    @SuppressWarnings({"UnusedAssignment", "UnusedAssignment"})
    public void autotranslateWithReplacementMemory(final Project project, final Memory memory) {
        final XLIFF xliff = project.getXLIFF();
        if (bar != null) {
            return; //abort
        }
        // storeMatch mirrors the XLIFF's format flag and is passed as the third argument of every
        // setMatch call below.
        final boolean storeMatch;
        if (xliff.isCafeTranXLIFF) {
            storeMatch = true;
        } else {
            storeMatch = false;
        }
        MemoryView mv = topui.getMemoryView();
        final ProcessXLIFFUnit process = new ProcessXLIFFUnit(xliff);
        final List mems = mv.getLocalMemories();
        mems.add(0, memory);
        final List activeMems = new ArrayList(4);
        if (mems.size() > 0) {
            for (Object object : mems) {
                final Memory m = (Memory) object;
                // Every idle memory is claimed, regardless of workflow mode or pretranslate-only
                // flag; memories that were already active are left out and are not reset in
                // done().
                if (!m.isActive()) {
                    m.setActive(true);
                    activeMems.add(m);
                }
            }
        }
        SwingWorker worker = new SwingWorker() {

            @Override
            public String doInBackground() {
                String mes = "Automatic insertion";
                final List tunits = project.getXLIFF().getView().getViewUnits();
                initMemoryProgress(0, tunits.size());
                int from = 0;
                Iterator it = tunits.iterator();
                while (it.hasNext()) {
                    Object o = it.next();
                    if (o != null && o instanceof XLIFFUnit) {
                        XLIFFUnit tu = (XLIFFUnit) o;
                        // A unit is filled only if it is unlocked and translatable, its state is
                        // not 1, its trimmed target is empty and its source is non-empty. For
                        // example, a target of "  " trims to empty, so the unit is processed.
                        if (tu.locked || !tu.translate) {
                            continue;
                        }
                        int state = tu.getState();
                        if (state == 1) {
                            continue;
                        }
                        String target = tu.getTargetText().trim();
                        if (target.length() > 0) {
                            continue;
                        }
                        String source = tu.getSourceText(); // source of XLIFF not assembled
                        if (source.length() > 0) {
                            process.processTU(tu);
                            String sourceProcessed = process.getSourceString();
                            // A null result means no exact match; on a hit the unit is updated
                            // with the processed source and the result.
                            String r = mv.translateForExactMatches(source, sourceProcessed, tu);
                            if (r != null) {
                                process.updateTU(tu, sourceProcessed, r);
                                TranslateEvent event = mv.getTranslateEvent();
                                if (event != null) { // sanity check
                                    // A match level is recorded only when the assembled accuracy
                                    // is above 100. Context 102 or 101 is kept as it is, and any
                                    // other value becomes 100: assembled 101 with context 0 gives
                                    // setMatch(100, 1, storeMatch). At 100 or below the target is
                                    // written with no match level.
                                    int accuracy = event.getAssembledAccuracy();
                                    if (accuracy > 100) {
                                        int context = event.getContextAccuracy();
                                        if (context == 102) {
                                            tu.setMatch(102, 1, storeMatch);
                                        } else if (context == 101) {
                                            tu.setMatch(101, 1, storeMatch);
                                        } else {
                                            tu.setMatch(100, 1, storeMatch);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    from++;
                    // The continue branches skip the increment, so from counts only units that got
                    // this far and non-unit entries. The bar is refreshed on every tenth count.
                    if (from % 10 == 0) {
                        updateMemoryProgress(from, mes);
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // Only the memories this run activated are released.
                Iterator it = activeMems.iterator();
                while (it.hasNext()) {
                    Object object = it.next();
                    Memory m = (Memory) object;
                    m.setActive(false);
                }
                mems.remove(0);
                // The run's own memory is cleared after it has been taken back out of the list.
                memory.clearMemory(); // destroy table map
                removeMemoryProgress(); // progress bar
                topui.getProjectView().getProject().edit("#0");
            }
        };
        worker.execute();
    }

    /**
     * Fills every blank, unlocked, translatable XLIFF unit whose state is not 1 with exact matches
     * from all idle local memories, on one background worker. The skip rules, match-level mapping
     * and progress counting are the same as in autotranslateWithReplacementMemory.
     */
    @SuppressWarnings({"UnusedAssignment", "UnusedAssignment"})
    public void autotranslateAllSegmentsXLIFF(Project project) {
        final XLIFF xliff = project.getXLIFF();
        if (bar != null) {
            return; //abort
        }
        final boolean storeMatch;
        if (xliff.isCafeTranXLIFF) {
            storeMatch = true;
        } else {
            storeMatch = false;
        }
        MemoryView mv = topui.getMemoryView();
        final ProcessXLIFFUnit process = new ProcessXLIFFUnit(xliff);
        final List mems = mv.getLocalMemories();
        final List activeMems = new ArrayList(4);
        if (mems.size() > 0) {
            for (Object object : mems) {
                final Memory m = (Memory) object;
                if (!m.isActive()) {
                    m.setActive(true);
                    activeMems.add(m);
                }
            }
        }

        SwingWorker worker = new SwingWorker() {

            @Override
            public String doInBackground() {
                String mes = "Automatic insertion";
                final List tunits = project.getXLIFF().getView().getViewUnits();
                initMemoryProgress(0, tunits.size());
                int from = 0;
                Iterator it = tunits.iterator();
                while (it.hasNext()) {
                    Object o = it.next();
                    if (o != null && o instanceof XLIFFUnit) {
                        XLIFFUnit tu = (XLIFFUnit) o;
                        if (tu.locked || !tu.translate) {
                            continue;
                        }
                        int state = tu.getState();
                        if (state == 1) {
                            continue;
                        }
                        String target = tu.getTargetText().trim();
                        if (target.length() > 0) {
                            continue;
                        }
                        String source = tu.getSourceText(); // source of XLIFF not assembled
                        if (source.length() > 0) {
                            process.processTU(tu);
                            String sourceProcessed = process.getSourceString();
                            String r = mv.translateForExactMatches(source, sourceProcessed, tu);
                            if (r != null) {
                                process.updateTU(tu, sourceProcessed, r);
                                TranslateEvent event = mv.getTranslateEvent();
                                if (event != null) { // sanity check
                                    int accuracy = event.getAssembledAccuracy();
                                    if (accuracy > 100) {
                                        int context = event.getContextAccuracy();
                                        if (context == 102) {
                                            tu.setMatch(102, 1, storeMatch);
                                        } else if (context == 101) {
                                            tu.setMatch(101, 1, storeMatch);
                                        } else {
                                            tu.setMatch(100, 1, storeMatch);
                                        }
                                    }
                                }

                            }
                        }
                    }
                    from++;
                    if (from % 10 == 0) {
                        updateMemoryProgress(from, mes);
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                Iterator it = activeMems.iterator();
                while (it.hasNext()) {
                    Object object = it.next();
                    Memory m = (Memory) object;
                    m.setActive(false);
                }
                removeMemoryProgress();
                topui.getProjectView().getProject().edit("#0");
            }
        };
        worker.execute();
    }

    /**
     * The TTX variant: there is no locked or translate check, the target is tested before the
     * state, and storeMatch is always false.
     */
    @SuppressWarnings({"UnusedAssignment", "UnusedAssignment"})
    public void autotranslateAllSegmentsTTX(Project project) {
        if (bar != null) {
            return; //abort
        }
        final boolean storeMatch = false;
        final TTX ttx = project.getTTX();
        MemoryView mv = topui.getMemoryView();
        final ProcessTTXUnit process = new ProcessTTXUnit(ttx);
        final List mems = mv.getLocalMemories();
        final List activeMems = new ArrayList(4);
        if (mems.size() > 0) {
            for (Object object : mems) {
                final Memory m = (Memory) object;
                if (!m.isActive()) {
                    m.setActive(true);
                    activeMems.add(m);
                }
            }
        }

        SwingWorker worker = new SwingWorker() {

            @Override
            public String doInBackground() {
                String mes = "Automatic insertion";
                final List tunits = project.getTTX().getView().getViewUnits();
                initMemoryProgress(0, tunits.size());
                int from = 0;
                Iterator it = tunits.iterator();
                while (it.hasNext()) {
                    Object o = it.next();
                    if (o != null && o instanceof TTXUnit) {
                        TTXUnit tu = (TTXUnit) o;
                        String target = tu.getTargetText().trim();
                        if (target.length() > 0) {
                            continue;
                        }
                        int state = tu.getState();
                        if (state == 1) {
                            continue;
                        }
                        String source = tu.getSourceText();
                        if (source.length() > 0) {
                            process.processTU(tu);
                            String sourceProcessed = process.getSourceString();
                            String r = mv.translateForExactMatches(source, sourceProcessed, tu);
                            if (r != null) {
                                process.updateTU(tu, sourceProcessed, r);
                                TranslateEvent event = mv.getTranslateEvent();
                                if (event != null) { // sanity check
                                    int accuracy = event.getAssembledAccuracy();
                                    if (accuracy > 100) {
                                        int context = event.getContextAccuracy();
                                        if (context == 102) {
                                            tu.setMatch(102, 1, storeMatch);
                                        } else if (context == 101) {
                                            tu.setMatch(101, 1, storeMatch);
                                        } else {
                                            tu.setMatch(100, 1, storeMatch);
                                        }
                                    }
                                }

                            }
                        }
                    }
                    from++;
                    if (from % 10 == 0) {
                        updateMemoryProgress(from, mes);
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                Iterator it = activeMems.iterator();
                while (it.hasNext()) {
                    Object object = it.next();
                    Memory m = (Memory) object;
                    m.setActive(false);
                }
                removeMemoryProgress();
                topui.getProjectView().getProject().edit("#0");
            }
        };
        worker.execute();
    }

    // update project pretranslation
    private void pretranslateAllXliff(Memory ctm, List tunits, boolean all) {
        // The unit list is first copied into an array sized from the list, so the loop walks a
        // fixed snapshot. Every element must be an XLIFFUnit, or the cast throws and the catch
        // below ends the pass.
        SegmentParser cparser = ctm.getTMX().getParser();
        XLIFFUnit tu;
        int from = 0;
        try {
            XLIFFUnit[] units = new XLIFFUnit[tunits.size()];
            int n = 0;
            Iterator it = tunits.listIterator();
            while (it.hasNext()) {
                XLIFFUnit u = (XLIFFUnit) it.next();
                units[n] = u;
                n++;
            }
            for (XLIFFUnit tu1 : units) {
                // Checked before each unit, so closing the memory stops the pass early; the
                // remaining units are left as they are.
                if (ctm.isClosed()) {
                    return;
                }
                tu = tu1;
                if (tu.locked || !tu.translate) {
                    continue;
                }
                int state = tu.getState();
                if (state == 1) {
                    continue;
                }
                String source = tu.getSourceText(); // source is not assembled
                String target = tu.getTargetText();
                if (source.length() > 0) {
                    // With all=false, a unit whose target is "Hallo" is left alone, while a target
                    // of " " gets translated. In both modes, a source whose cleaned form is blank
                    // is skipped.
                    if (all) {
                        String cs = cparser.cleanSegment(source);
                        if (cs.trim().length() > 0) {
                            cparser.translate(source, cs, tu, true);
                        }
                    } else {
                        if (target.trim().length() == 0) {
                            String cs = cparser.cleanSegment(source);
                            if (cs.trim().length() > 0) {
                                cparser.translate(source, cs, tu, true);
                            }
                        }
                    }
                    // The memory is updated after every unit with a non-empty source, whether or
                    // not a translation was written.
                    ctm.update();
                }
                from++;
                // Locked, non-translatable and state-1 units skip the increment, so progress
                // counts only the units that were examined.
                if (from % 10 == 0) {
                    ctm.updateMemoryProgress(from, ctm.getName(), true);
                }
            }
        } catch (Exception ex) {
            // Any exception ends this memory's pass; it is reported in a dialog titled with the
            // memory's name, and units after the failing one stay untouched.
            JOptionPane.showMessageDialog(topui, ex.getMessage(),
                    "Pretranslation Error in " + ctm.getName(),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    // update project pretranslation
    private void pretranslateAllTTX(Memory ctm, List tunits, boolean all) {
        // Same pass as pretranslateAllXliff but for TTX units, which have no locked or translate
        // check; only state 1 is skipped.
        SegmentParser cparser = ctm.getTMX().getParser();
        TTXUnit tu;
        int from = 0;
        try {
            TTXUnit[] units = new TTXUnit[tunits.size()];
            int n = 0;
            Iterator it = tunits.listIterator();
            while (it.hasNext()) {
                TTXUnit u = (TTXUnit) it.next();
                units[n] = u;
                n++;
            }
            for (TTXUnit tu1 : units) {
                if (ctm.isClosed()) {
                    return;
                }
                tu = tu1;
                int state = tu.getState();
                if (state == 1) {
                    continue;
                }
                String source = tu.getSourceText(); // source is not assembled
                String target = tu.getTargetText();
                if (source.length() > 0) {
                    if (all) {
                        String cs = cparser.cleanSegment(source);
                        if (cs.trim().length() > 0) {
                            cparser.translate(source, cs, tu, true);
                        }
                    } else {
                        if (target.trim().length() == 0) {
                            String cs = cparser.cleanSegment(source);
                            if (cs.trim().length() > 0) {
                                cparser.translate(source, cs, tu, true);
                            }
                        }
                    }
                    ctm.update();
                }
                from++;
                if (from % 10 == 0) {
                    ctm.updateMemoryProgress(from, ctm.getName(), true);
                }
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(topui, ex.getMessage(),
                    "Pretranslation Error in " + ctm.getName(),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Takes the main window's pretranslate bar only when none is held, so repeated calls reuse one
     * bar. It then sets the range and clears the text.
     */
    public void initMemoryProgress(int currentPos, int endPos) {
        if (bar == null) {
            bar = topui.getPretranslateProgressBar();
        }
        bar.setMinimum(currentPos);
        bar.setMaximum(endPos);
        bar.setStringPainted(true);
        bar.setString("");
    }

    /**
     * bar must already be set by initMemoryProgress. With s "Automatic insertion" and ifrom 20,
     * the text becomes s, " - ", the localized matching text, "..." and then "20". The value
     * itself is set on the event thread through ProgressBarUpdater.
     */
    public void updateMemoryProgress(int ifrom, String s) {
        StringBuilder sb = new StringBuilder(s);
        sb.append(" - ");
        sb.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRELIMINARY MEMORY MATCHING")).append("...");
        String n = Integer.toString(ifrom);
        sb.append(n);
        bar.setString(sb.toString());
        Runnable updater = new ProgressBarUpdater(bar, ifrom);
        SwingUtilities.invokeLater(updater);
    }

    /**
     * Hands the bar back to the main window and nulls the field, which lets autotranslate run
     * again. Calling it twice does nothing the second time.
     */
    public void removeMemoryProgress() {
        if (bar != null) {
            topui.removePretranslateProgressBar(bar);
            bar = null;
        }
    }
}// end TranslationHandler
