/*
 * Coordinates a translation session between the main view, the open project and up to two Workflow
 * objects: a primary one and, when aligning, a second one with source and target panes swapped.
 * start() chooses a path from the project's state. Some formats and phases go straight to review
 * navigation through Project.edit and related calls; the others build, start and register Workflow
 * instances. Segment actions (next, append, delete, skip) go to the workflows, or in review mode
 * to review navigation or XLIFF join/remove. In the mask m, bit 2 suppresses the primary workflow
 * and bit 1 the alignment workflow. An optional Swing timer drives autopilot by calling
 * reviewNext(true), and a counter triggers autosave.
 */
package translator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import translator.ai.CTLinguist;
import translator.tmx.TMX;
import translator.translatables.MSOfficeDocumentReview;
import translator.ttx.TTX;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffFile;
import translator.xliff.XliffWorkflow;

public class WorkflowManager {
    private Workflow process;
    /**
     * Only set when start() finds a second translatable and that workflow starts successfully;
     * otherwise it stays null and the alignment branches are skipped.
     */
    private Workflow process2; //for unit aligment
    private MainView topui;
    private ProjectView prview;
    /**
     * Number of autoSave() calls since the last save; compared against AppPreferences.autosave.
     */
    private int snumber = 0;
    private boolean review = false;
    private Timer timer;
    /**
     * True while a segment move is in progress under autopilot, so isTimerRunning() still reports
     * the timer as active; startTimer() clears it.
     */
    private boolean timerStandby;
    /**
     * One-shot flag: nextSegment skips the tag QA check once and then clears it.
     */
    public static boolean suspendQATagsCheck = false;
    /**
     * suspendAutosave is one-shot: autoSave skips a due save once, clears the flag and leaves the
     * counter so the next call saves. workflowStarted is static and so is shared by every
     * instance.
     */
    public static boolean suspendAutosave = false, workflowStarted;
    
    public WorkflowManager(MainView topui){
        this.topui = topui;
        prview = topui.getProjectView();
        // Creates the timer only if autopilot is on; it is not started here.
        setTimer(AppPreferences.autopilot);
    }
    public void setReview(boolean rev){
        review = rev;
        // Leaving review cancels any pending autopilot standby.
        if(!rev)
        standByTimer(false);
        
        // Entering review snapshots the workflow context only while it holds no segments; leaving
        // review resets segments that were kept.
        if(review){
            if(process != null && !process.hasSegments())
                process.saveCurrentContext();
        }
        else{
           if(process != null && process.hasSegments())
                process.resetSegments(); 
        }
    }
    public boolean isReview(){
        return review;
    }

    /**
     * The review* navigators switch into review mode and delegate the actual move to the project's
     * edit methods.
     */
    void reviewFirst(){
        if (!workflowStarted)
            workflowStarted = true;
        if (!review)
            review = true;
        Project p = prview.getProject();
        p.editFirst();
    }
    void reviewCurrent(){
        if (!review)
            review = true;
        Project p = prview.getProject();
        p.editCurrent();
    }
    void reviewLast(){
        if (!review)
            review = true;
        Project p = prview.getProject();
        p.editLast();
    }
    /**
     * timer is true only when called from timerNextAction. Under autopilot, a user-triggered call
     * while the timer runs just stops the timer and returns, so the keypress acts as a pause.
     */
    void reviewNext(boolean timer){
        if (!review)
            review = true;
        Project p = prview.getProject();
        if(!timer && AppPreferences.autopilot){
            boolean stop = stopTimer();
            if(stop) return;
        }
        // Standby marks the timer as active during the move, before it is restarted below.
        if(AppPreferences.autopilot)
        standByTimer(true);
        
        p.edit("#-1");
        
        if(AppPreferences.autopilot){
        // In variable-delay mode the next delay scales with the source length in tenths. For
        // example, 45 characters with a variable delay of 1000 gives 4.5 × 1000 = 4500 ms. Lengths
        // 1–10 use the variable delay as is, and an empty source keeps the previous delay.
        if(!AppPreferences.autopilotDelayMode){
            XMLElement unit = p.getCurrentTransUnit();
            if(unit != null && unit instanceof XLIFFUnit){
            XLIFFUnit tu = (XLIFFUnit)unit;
            int len = tu.getSourceTextLength();
            if(len > 0){
            if(len > 10){
            float f = (float)len/10;
            f = (f * (float)AppPreferences.autopilotDelayVariable);
            int del = (int)f;
            setTimerDelay(del);
            }else
                setTimerDelay(AppPreferences.autopilotDelayVariable);
            }
            }
        }   
        // Restarts only if review is still on and nothing cleared the standby in between;
        // setReview(false) clears it.
        if(review && timerStandby)
        startTimer();
        }
       
    }
    /**
     * Same timer handling as reviewNext, but issues the append command and does not recompute the
     * delay.
     */
    void reviewAppend(boolean timer){
        if (!review)
            review = true;
        Project p = prview.getProject();
        if(!timer && AppPreferences.autopilot){
            boolean stop = stopTimer();
            if(stop) return;
        }
        if(AppPreferences.autopilot)
        standByTimer(true);
        p.edit("#-3");
        if(AppPreferences.autopilot && review && timerStandby)
        startTimer();
    }
    void reviewPrevious(){
        // Before any workflow has begun, "previous" starts the session instead of moving.
        if (!workflowStarted){
            start();
            return;
        }
        if (!review)
            review = true;
        
        if(AppPreferences.autopilot){
            boolean stop = stopTimer();
            if(stop) return;
        }
        
        Project p = prview.getProject();
        p.edit("#-2");
    }
    /**
     * source selects whether the join is applied on the source or the target side of the XLIFF
     * workflow; each link of the project → XLIFF → workflow chain is null-checked, so the call
     * silently does nothing without a loaded XLIFF.
     */
    public void joinSegment(boolean source){
        Project project = prview.getProject();
        if (project != null) {
            XLIFF xf = project.getXLIFF();
            if (xf != null) {
                XliffWorkflow xflow = xf.getWorkflow();
                if (xflow != null) {
                    if (source)
                        xflow.joinTUSource();
                    else
                        xflow.joinTUTarget();
                }
            }
        }
    }
    public void deleteSegment(){
        Project project = prview.getProject();
        if (project != null) {
            XLIFF xf = project.getXLIFF();
            if (xf != null) {
                XliffWorkflow xflow = xf.getWorkflow();
                if (xflow != null)
                    xflow.removeTU();
            }
        }
    }
    /**
     * Order of the checks matters: TMX, TTX, foreign or bilingual XLIFF, PO and glued projects
     * never get a Workflow and go straight to review navigation. A missing XLIFF file is created
     * first, and an active review is cancelled instead of starting.
     */
    public void start(){
        workflowStarted = true;
        
         Project project = prview.getProject();
         
         TMX tmx = project.getTMX();
         if(tmx != null){
             reviewNext(false);
             return;
         }
         
         TTX ttx = project.getTTX();
         if(ttx != null){
             reviewCurrent();
             return;
         }
         
         XLIFF xf = project.getXLIFF();
         if(xf == null){
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("NO PROJECT IS CREATED!"));
            return;
         }
         if(!xf.isCafeTranXLIFF || xf.isDocumentBilingual || xf.isPO){
            reviewCurrent();
            return;
         }
         
         String ph;
         if(project.glue){
             reviewNext(false);
             return;
         }
         XliffFile pfile = xf.getCurrentFile();
         if(pfile == null){
             project.createFile(false);
             return;
         }
         
         if(review){
            project.cancelReviewMode();
            return;
         }
         
         // Any previous workflow is ended first. endTranslation clears workflowStarted only when a
         // process existed, so the flag is set again after it.
         endTranslation();
         workflowStarted = true;
         
         snumber = 0;
         Translatable trans1 = null, trans2 = null;
         // Alignment needs two translatables. The second falls back to the project's aligned
         // translatable, and both must be present or the user is told to select the documents tab.
         if(project.align){
             ResourceView rv = topui.getResourceView();
             Translatable[] translatable = rv.getTranslatable();
            
             trans1 = translatable[0];
             trans2 =translatable[1];             
             
             if(trans2 == null)
             trans2 = project.getAlignedTranslatable();
             if(trans1 == null || trans2 == null){
                 JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("SELECT DOCUMENTS TAB FOR ALIGNMENT!"));
                 return;
             }
             boolean allAlignButtons = false;
             // All alignment buttons are shown for auto-alignment or project mode 1;
             // auto-alignment then continues purely in review.
             if(project.autoalign || project.mode == 1){
               allAlignButtons = true;
             }
             topui.getTabView().setAlignmentBar(allAlignButtons);
             topui.getTabView().setAlignmentMenu(allAlignButtons);
             if(project.autoalign){
                 reviewNext(false);
                 return;
             }
         }else{
         // Outside alignment, a project in the Review phase with mode 0 resumes review. Otherwise
         // the translatable comes from the project, or else from the first non-null slot of the
         // resource view.
         ph = project.getPhase();
         if(ph != null && ph.equals("Review") && project.mode == 0){
             reviewCurrent();
             return;
         }          
         trans1 = project.getTranslatable();
         if(trans1 == null){
         ResourceView rv = topui.getResourceView();
         Translatable[] translatable = rv.getTranslatable();
         if(translatable[0] != null)
         trans1 =translatable[0];
         else if(translatable[1] != null)
         trans1 =translatable[1];
         }
         }
         
         process = new Workflow(topui);
         process.setTranslatable(trans1);
         
         // Which preference sets the XLIFF segment separator depends on the workflow's unclean
         // state.
         if(process.unclean)
         xf.setSegmentSeparator(AppPreferences.segFormat);
         else
         xf.setSegmentSeparator(AppPreferences.segmentSeparator);
         
         // If the primary workflow fails to start, nothing is registered with the project.
         boolean s = process.start();
         if(!s)
         return;
         
         project.initWorkflow(process);
         
         if(trans2 != null){
             process2 = new Workflow(topui);
             process2.align = true;
             process2.justStarted = process.justStarted;
             
             // The alignment workflow is given the target pane as its source pane and vice versa.
             // If it fails to start, it is dropped and the primary runs alone.
             process2.setPanes(topui.getTargetPane(),topui.getSourcePane());
             
             process2.setTranslatable(trans2);
             boolean ss = process2.start();
             if(!ss)
             process2 = null;
             else
             process.setAlignmentWorkflow(process2);
         }
         
         // Unclean input is processed automatically once and the project moves to the Review
         // phase; if it is already in Review, review simply resumes.
         if(process.unclean){
            ph = project.getPhase();
            if(ph != null && ph.equals("Review"))
            reviewCurrent();
            else{
            process.automateUncleaned();            
            project.setPhase("Review");
            reviewFirst();
            }
         }
         else{
        // Project mode 1 with a workflow in mode 0 is processed automatically right away.
        if(project.mode == 1) {
        int tmode = process.getMode();
        if(tmode==0)
        autoNextSegment();
         }
         }
    }
    /**
     * Runs the whole workflow automatically, then switches the project to auto-alignment or review
     * at the first segment and saves. It does nothing without an active position, and in review it
     * only cancels review mode.
     */
    void autoNextSegment(){
        if(process==null || process.getCurrentPosition()==-1) return;
        if(review){
            Project p = prview.getProject();
            p.cancelReviewMode();
            return;
            
        }
        if(process != null){
            process.automate();
            Project project = prview.getProject();
            if(project.align){
                project.setPhase("Autoalignment");
                project.autoalign = true;
            }else
            project.setPhase("Review");
            
            reviewFirst();
            project.saveProject(false);
        }
    }
    /**
     * Confirms the current segment and advances. save adds it to memory first; m masks which
     * workflow moves (see the mask rule above); timer marks autopilot calls. Without a started
     * session it starts one, and without a workflow it navigates in review.
     */
    void nextSegment(boolean save, int m, boolean timer){
        
        CTLinguist gpt = topui.getResourceView().getCTLinguist();
        if(gpt!=null)
            gpt.newChat();
        
         if(!workflowStarted){
            start();
            return;
        }
         
        if(process==null)
        {
            reviewNext(false);
            return;
        }
       
        Project project = prview.getProject();
        // In auto-alignment, confirming is a memory add plus a review step; the workflows are not
        // advanced.
        if(project != null && project.autoalign){
        if(save)
            topui.getMemoryView().addToMemory();
        
        reviewNext(false);            
            if(AppPreferences.autosave>0)
                autoSave();
        return;
        }
       
        // Captures review mode after the primary step, since that step can switch into review, so
        // the alignment workflow follows the same mode.
        boolean alignReview = review;
        if(process != null && (m & 2) != 2){
        process.justStarted = false;
        // The tag QA check runs only when translating (not reviewing or aligning); a failed check
        // aborts before anything is added to memory.
        if(project != null && !review && !project.align){
            if(!suspendQATagsCheck){
        boolean ok = project.checkTagsQA();
        if(!ok) return;
        }else
            suspendQATagsCheck = false;
        }
        if(save)
            topui.getMemoryView().addToMemory();
         
        // A position of -1 means the workflow has no active segment, so navigation falls back to
        // review.
        if(process.getCurrentPosition()==-1){
            reviewNext(false);
            alignReview = review;
        }
        else
        if(!review){
        // When autopilot is off, a user action while the timer runs only stops the timer.
        if(!timer && !AppPreferences.autopilot){
            boolean stop = stopTimer();
            if(stop) return;
        }
        
        if(!AppPreferences.autopilot)
        standByTimer(true);
        
        process.nextSegment();
        alignReview = review;
        
        if(!AppPreferences.autopilot)
        startTimer();    
       }
        else
        reviewNext(false);
        
        if(AppPreferences.autosave>0)
        autoSave();
        }
        if(process2 != null && (m & 1) != 1){
        process2.justStarted = false;    
        // The alignment side aligns its segment while translating. In review, it acts only when
        // the primary was masked out (bit 2), saving, stepping and autosaving on its behalf.
        if(!alignReview)
           process2.align();
           else if((m & 2) == 2){
              //automating target after source aligning is done...   
               if(save)
                 topui.getMemoryView().addToMemory();   
               reviewNext(false);
               if(AppPreferences.autosave>0)
                 autoSave();
 
              }
        
        }
         
    }
    /**
     * Advances both workflows with align() instead of nextSegment, so no memory entry and no QA
     * check are made for the skipped segment.
     */
    void skipSegmentInProgress(){
        if(!workflowStarted)return;
        
        if(process != null){
            process.justStarted = false; 
            process.align();
        }
        if(process2 != null){
            process2.justStarted = false;
            process2.align();
        
        }
    }
    /**
     * Appends the next segment to the current one. m masks the workflows as in nextSegment.
     */
    void appSegment(int m, boolean timer){
        Project project = prview.getProject();
        
         boolean clipboard = false;     
  
     // Project mode 3 with an active workflow segment is treated like alignment so the workflow
     // appends; otherwise non-aligning projects append through review.
     if(project.mode == 3 && process != null){
         if(process.getCurrentPosition()!=-1)
         clipboard = true;
        }    
        
        if(!project.align && !clipboard){
            reviewAppend(false);
            return;
        }
        
        // In auto-alignment, bit 1 joins on the source side and bit 2 on the target side; with
        // neither bit set, it appends in review.
        if(project.autoalign){
            if((m & 1) == 1) joinSegment(true);   
            else if((m & 2) == 2) joinSegment(false); 
            else
            reviewAppend(false);
            return;
        }
        
        boolean alignReview = review;
        if(process != null  && (m & 2) != 2){
           // In review the primary side joins XLIFF source units instead of appending in the
           // workflow.
           if(!alignReview){
        if(!timer && !AppPreferences.autopilot){
            boolean stop = stopTimer();
            if(stop) return;
        }
        
        if(!AppPreferences.autopilot)
        standByTimer(true);
        
        process.appSegment();
        alignReview = review;
        
        if(!AppPreferences.autopilot)
        startTimer();
        
       }else{
           joinSegment(true);
       }
        }
        
        if(process2 != null  && (m & 1) != 1){
            if(!alignReview)
           process2.appAlign();    
           else
           joinSegment(false);    
        }
    }
    /**
     * Without an active workflow segment, the current XLIFF unit is removed. With one, delete
     * skips the segment when translating and removes the unit in review.
     */
    void delete(){
     if(process==null || process.getCurrentPosition()==-1){
            deleteSegment();
            return;
        }
     
    if(process != null){
    if(!review) skipSegmentInProgress();    
    else deleteSegment();
    }
    
    }
    /**
     * Example with AppPreferences.autosave = 5: the fifth call saves the project and resets the
     * counter to 0. A value of 0 or less never reaches here because callers check it first.
     */
    private void autoSave(){
        snumber++;
        if(snumber>=AppPreferences.autosave){
            if(!suspendAutosave){
            prview.saveProject();
            snumber=0;
            }else
            suspendAutosave = false;    
                 
        }
    }
    public int getAutosaveStatus(){
        return snumber;
    }
    public void setAutoSaveStatus(int status){
        snumber = status;
    }
    /**
     * Returns true only when a workflow existed to preview. Otherwise it offers to start one and
     * still returns false, even if the user accepts.
     */
    boolean previewTransDocument(String path){
        if(process!=null){
            process.previewSegments(path);            
            return true;
        }else{
        String title = ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("START TRANSLATION");
        int n = JOptionPane.showConfirmDialog(topui,title,ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("TRANSLATION IS NOT STARTED!"),2);
        if(n==JOptionPane.YES_OPTION){
            WorkflowView wview = topui.getWorkflowView();
            wview.start();
        }   
        }
        return false;
    }
    boolean previewTransDocumentWithNotes(String path){
        if(process!=null){
            boolean b = process.previewSegmentsWithNotes(path);            
            return b;
        }else{
        String title = ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("START TRANSLATION");
        int n = JOptionPane.showConfirmDialog(topui,title,ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("TRANSLATION IS NOT STARTED!"),2);
        if(n==JOptionPane.YES_OPTION){
            WorkflowView wview = topui.getWorkflowView();
            wview.start();
        }   
        }
        return false;
    }
    /**
     * Refuses when the project's XLIFF exists but is not in the application's own XLIFF format.
     * The Word file is loaded as UTF-8 and imported into the project.
     */
    boolean importSegmentsFromWord(String path){
            Project project = topui.getProjectView().getProject();
         XLIFF xliff = project.getXLIFF();
         if(xliff!=null&&!xliff.isCafeTranXLIFF)
         return false;
        MSOfficeDocumentReview res = new MSOfficeDocumentReview();
        res.setMainView(topui);
        File file = new File(path);
        if(file.exists()){
            res.loadFile(file, "", "UTF-8", null);         
            boolean b = res.importToProject(project);
            return b;
        }
        return false;
    }
    boolean exportSegmentsToWord(String path, boolean notes){
            Project project = topui.getProjectView().getProject();
            MSOfficeDocumentReview res = new MSOfficeDocumentReview();
            res.setMainView(topui);
            // Export needs the review.docx layout under the package path; without it, false is
            // returned.
            String lpath = AppPreferences.packagePath + "layouts/external/review.docx";
            File file = new File(lpath);
        if(file.exists()){
            res.loadFile(file, "", "UTF-8", null);
            boolean b = res.exportForReview(project, path, notes);
            return b;
        }
        return false;
    }
    /**
     * True when nothing is running or the user confirms; closing the dialog counts as No.
     */
    public boolean stopTranslation(){
        if(process==null) return true;
         int value = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STOP CURRENT TRANSLATION?"), "CafeTran", JOptionPane.YES_NO_OPTION);
            switch (value) {
                case JOptionPane.YES_OPTION:
                    endTranslation();
                    return true;
                case JOptionPane.NO_OPTION:
                    return false;
                default:
                    return false;
            }
    }
    /**
     * Tears down the session in order: it clears flags and the autosave counter, empties the
     * panes, removes the clipboard tab for workflow mode 1, and resumes paused statistics. It
     * records the workflow's total duration before dropping both workflows, then leaves review,
     * detaches and saves the project.
     */
    public void endTranslation(){
        if(process==null) return;
        
             workflowStarted = false;
             topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(0);
             topui.resetSegmentsFilter();
            process.setSource("",false);
        process.setTarget("");
        int i = process.getMode();
        if(i == 1){
                String t = ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("CLIPBOARD");
                topui.getTabView().removeTab(t);
        }
            
            Project project = prview.getProject();
             if(AppPreferences.updateProjectStatistics && AppPreferences.pauseProjectStatistics){
                   StatisticsView st = topui.getStatisticsView();
                   if(st != null)
                   st.pauseStatistics(false);
               }
            if(project!=null){
                long d = process.getTotalDuration();
                project.setDuration(Long.toString(d));
            }
            process = null;
            if(process2 != null)
                process2 = null;
            if(project!=null){
                if(review)
                project.cancelReviewMode();
                project.removeWorkflow();
                project.saveProject(false);
            }
    }
    public void setWorkflow(Workflow proc){
     process = proc;
    }
    public Workflow getWorkflow(){
     return process;
    }
    public Workflow getAlignWorkflow(){
     return process2;
    }

    /**
     * Sets both the repeat and the initial delay so the next start and each later fire use the
     * same value; it does nothing without a timer.
     */
    void setTimerDelay(int del){
        if(timer != null){
            timer.setDelay(del);
            timer.setInitialDelay(del);
        }
    }
    
    /**
     * Turning autopilot on creates a stopped timer using the fixed or variable delay; turning it
     * off stops and discards it.
     */
    void setTimer(boolean isON){
        if(isON){
            int del;
            if(AppPreferences.autopilotDelayMode)
            del = AppPreferences.autopilotDelayFixed;
            else
            del = AppPreferences.autopilotDelayVariable;
            timer = new Timer(del, timerNextAction);
        }else{
            if(timer != null && timer.isRunning())
                timer.stop();
            timer = null;
        }
    }
    
     boolean isTimerSet(){
        if(timer != null)
        return true;
        return false;
    }

     /**
      * Standby counts as running, so a timer paused for a segment move still reports active.
      */
     boolean isTimerRunning(){
        if(timer != null && (timer.isRunning()||timerStandby))
        return true;
        return false;
    }
    
     public void standByTimer(boolean standby){
         if(timer != null)
         timerStandby = standby;
     }
    
    /**
     * Returns true only if it actually stopped a running timer; callers treat true as "this action
     * was a pause" and return.
     */
    public boolean stopTimer(){
        if(timer != null && timer.isRunning()){
            timer.stop();
            return true;
        }
        return false;
    }
    
    /**
     * restart() resets the countdown of a running timer, so each segment gets its full delay.
     */
    public void startTimer(){
        if(timer != null){
            timerStandby = false;
           if(timer.isRunning())
            timer.restart();
           else
            timer.start();
        }
    }
   
    /**
     * Defers to a later event-queue turn and re-checks the autopilot preference at that time, so a
     * timer still fires harmlessly after autopilot is switched off.
     */
    ActionListener timerNextAction = new ActionListener(){
    
    @Override
    public void actionPerformed(ActionEvent evt){
    SwingUtilities.invokeLater(new Runnable(){
    @Override
    public void run(){
    if(AppPreferences.autopilot)
    reviewNext(true);
    }
    });
    }
    };
}
