/*
 * Drives segment-by-segment editing of XLIFF translation units in the editor. checkNextTU and
 * checkPreviousTU first store the open unit through updateTU, then call setNextTU or setPrevTU.
 * Those skip units by preference, flatten the chosen unit's children into text with numbered tags
 * such as "<x0>", keep the real elements in smap and tmap, and hand the text to the Workflow.
 * updateTU parses the edited text back through the same maps, so the maps, tag counters and
 * cut-off boundary tags must stay untouched between loading and storing a unit. Join and split
 * methods rearrange units and reload the current one.
 */
package translator.xliff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import translator.Abbreviations;
import translator.AppPreferences;
import translator.AssembleParser;
import translator.DefaultXMLElement;
import translator.MainView;
import translator.NumbersHelper;
import translator.Placeables;
import translator.Project;
import translator.ProjectView;
import translator.ResourceView;
import translator.SegmentParser;
import translator.Tag;
import translator.TargetView;
import translator.TrackedChange;
import translator.TrackingChanges;
import translator.Translatable;
import translator.TranslateEvent;
import translator.Workflow;
import translator.WorkflowManager;
import translator.WorkflowView;
import translator.XMLElement;
import translator.XMLHelper;
import translator.tmx.Memory;
import translator.tmx.MemoryView;

public class XliffWorkflow {
    
    private MainView topui;
    private ProjectView prview;
    private MemoryView mview;
    private WorkflowView wview;
    private ResourceView rview;
    private Project project;
    private Workflow workflow;
    /**
     * The unit open in the editor, or null when none is; most public methods return at once on
     * null. After joinTUVirtual it is the last unit of the joined range.
     */
    private XLIFFUnit tucheck;
    /**
     * Unit built empty by prepareTUSplit and filled by a split; it is only meaningful between
     * prepareTUSplit and the end of that split.
     */
    private XLIFFUnit tusplit;
    /**
     * Cursor into tunits. After setNextTU loads a unit it points one past it, after setPrevTU one
     * before it, and -1 means no unit has been visited. Example: loading unit 4 forward leaves 5,
     * loading it backward leaves 3.
     */
    private int checkno = -1;
    /**
     * The list being walked; checkNextTU, checkPreviousTU and pretranslate reassign it from the
     * view's filtered units, else its glued units, else the current file body's units.
     */
    private List tunits;
    private XLIFF xliff;
    /**
     * Read once from the XLIFF; 2 selects the XLIFF 2 inline element names in getSourceElements
     * and getTargetElements, any other value the 1.x names.
     */
    private int xliffVersion;
    private JProgressBar pb;
    /**
     * Maps internal tag names such as "x3" or "xntr4" to the source elements they stand for;
     * filled while a unit is loaded and read by parseSegment, getTagsFormat and getTagsXML. Keys
     * are bare names without attributes.
     */
    private LinkedHashMap smap;
    /**
     * Same for target tag names, including the "xt" names of tracked mrk elements and the tags
     * added by setTrackedElements; updateTU rebuilds it for locked elements of external tool
     * XLIFF.
     */
    private LinkedHashMap tmap;
    /**
     * Pairs of placeable text and tag for hidden placeables found in the current source, in the
     * order found; cleared for each loaded unit.
     */
    private ArrayList hiddenNontransTags;
    /**
     * 1 after a forward move, -1 after a backward move, 0 after setCheckStart or cancelCheck.
     * Because checkno sits one past or one before the open unit, switching direction shifts it by
     * 2: unit 5 opened forward leaves 6, and going back uses 6 - 2 = 4.
     */
    private int direction = 0;
    /**
     * Boundary tags cut off the edited text when a unit is loaded; updateTU and the split methods
     * put them back, so they must belong to the unit still held in tucheck.
     */
    private String firstSourceTag;
    private String firstTargetTag;
    private String lastTargetTag;
    private String lastSourceTag;
    /**
     * Set once memories are queued for pretranslation, so checkNextTU and checkPreviousTU start it
     * only once per check; cancelCheck clears it.
     */
    private boolean pretranslationStarted = false;
    /**
     * Derived from workflow.getMode(): mode 1 sets clipboardMode, and modes 2 and 3 set
     * binaryMode, which makes updateTU rewrite the source as well when the segment has no tags.
     */
    private boolean binaryMode = false;
    private boolean clipboardMode = false;
    /**
     * When true, the next setNextTU or setPrevTU loads the unit at checkno even if a skip
     * preference would pass it; loading a unit clears it. Joins and splits set it so the changed
     * unit is reloaded in place.
     */
    private boolean noskip;
    private Pattern xtagsPattern;
    private Pattern startTagsPattern;
    private Pattern endTagsPattern;
    private Pattern noLetterPattern;
    /**
     * True when the loaded unit had an empty target, so updateTU adds the confirmed target to the
     * word count only for newly translated units.
     */
    private boolean countTargetWords = false;
    /**
     * Locked x elements of the current unit keyed by tag name; these maps exist only for external
     * tool XLIFF, so every use is guarded by isExternalToolXLIFF.
     */
    private LinkedHashMap xlocksSource;
    private LinkedHashMap xlocksTarget;
    /**
     * Set while loading when the target is empty and the source ends with an abbreviation; the
     * editor is then left unfilled, and checkNextTU or a finished join consumes the flag by
     * calling joinTU.
     */
    private boolean autoJoin = false;
    /**
     * Target text as shown when the unit was loaded; updateTU compares it with the confirmed text
     * to decide whether an alt-trans of the old version is added.
     */
    private String targetSegmentVersion;
    private boolean isTargetSegEmpty;
    /**
     * Records that loading switched off the global AppPreferences.mergeNeighboringTags; setNextTU
     * and setPrevTU switch it back on before the next unit is loaded.
     */
    private boolean suspendTagsMerging = false;
    /**
     * Set when the user picks automatic transfer in the tag QA dialog; from then on the store
     * methods copy missing source tags into each target.
     */
    private boolean transferTags = false;
    /**
     * Guards wview.end() so the end of the list is announced once per session.
     */
    private boolean lastSegmentTranslated = false;
    /**
     * Numeric id of the last x element seen when getLibreOfficeMode() is 1, passed to
     * Translatable.highlightSegment; -1 when the unit has none.
     */
    private int rangeID = -1;
    
    /**
     * Caches the views, project and progress bar of the main view and compiles the tag patterns
     * once; the boundary-tag and no-letter patterns come from AppPreferences, so later preference
     * changes reach only a new workflow.
     */
    public XliffWorkflow(MainView topui, Workflow workflow, XLIFF xliff) {
        this.topui = topui;
        prview = topui.getProjectView();
        mview = topui.getMemoryView();
        wview = topui.getWorkflowView();
        rview = topui.getResourceView();
        pb = prview.getProgressBar();
        project = prview.getProject();
        smap = new LinkedHashMap();
        tmap = new LinkedHashMap();
        hiddenNontransTags = new ArrayList();
        this.workflow = workflow;
        this.xliff = xliff;
        xliffVersion = xliff.getVersion();
        // The lock maps are created only here and only for external tool XLIFF; other formats
        // leave them null.
        if (xliff.isExternalToolXLIFF) {
            xlocksSource = new LinkedHashMap(1);
            xlocksTarget = new LinkedHashMap(1);
        }
        int m = workflow.getMode();
        if (m == 1) {
            clipboardMode = true;
        }
        else if (m == 2 || m == 3) {
            binaryMode = true;
        }
        startTagsPattern = Pattern.compile(AppPreferences.startTagRegEx);
        endTagsPattern = Pattern.compile(AppPreferences.endTagRegEx);
        noLetterPattern = Pattern.compile(AppPreferences.noLettersRegEx);
        // Finds internal tag names in tag text: "<x" or "</x", the shortest run of characters,
        // then digits. Example: '<x3 equiv-text="a"/>' yields "<x3" and "<xntr12/>" yields
        // "<xntr12", which callers turn into map keys by dropping the bracket and slash.
        xtagsPattern = Pattern.compile("<[/]*x.*?\\d+");
    }
    
    /**
     * Positions the cursor so the next setNextTU or setPrevTU loads unit start regardless of skip
     * preferences; with tucheck null, updateTU stores nothing before that load.
     */
    public void setCheckStart(int start) {
        checkno = start;
        tucheck = null;
        direction = 0;
        noskip = true;
    }
    
    /**
     * Ends the check; checkno -1 makes the next checkNextTU restart at unit 0 through
     * setCheckStart, and pretranslation may start again.
     */
    public void cancelCheck() {
        tucheck = null;
        checkno = -1;
        direction = 0;
        pretranslationStarted = false;
    }
    
    /**
     * Joins source of the next TU.
     */
    public void joinTUSource() {
        // Moves the next unit's source into the current unit and shifts every later source one
        // unit back while targets stay put, realigning sources against targets. Only
        // isCafeTranXLIFF files outside filter mode and outside bilingual documents are handled.
        if (tucheck == null || project.filter)
            return;
        if (!xliff.isCafeTranXLIFF || xliff.isDocumentBilingual)
            return;
        // The current unit's file must still exist and the unit must belong to this XLIFF, since
        // glued lists can hold units of other XLIFFs.
        int fileID = tucheck.getFileID();
        XliffFile file = xliff.getFile(fileID);
        if (file == null)
            return;
        int projectID = tucheck.getProjectID();
        if (projectID != xliff.getID())
            return;

        // Forces setNextTU to reload tucheck itself below even if a skip preference would pass it.
        noskip = true;
        int index = tunits.indexOf(tucheck) + 1;
        if (index < tunits.size()) {
            XLIFFUnit joinTU = (XLIFFUnit) tunits.get(index);
            if (joinTU != null) {
                // Sources never move across file boundaries.
                if (fileID != joinTU.getFileID())
                    return;
                XMLElement orgSource = tucheck.getSource();
                XMLElement joinSource = joinTU.getSource();
                if (orgSource != null && joinSource != null) {
                    List orgSList = orgSource.getChildren();
                    List joinSList = joinSource.getChildren();
                    // The next unit's child objects are appended to the current source list;
                    // clearing the next unit's own list later leaves this list intact.
                    if (joinSList.size() > 0) {
                        Iterator it = joinSList.iterator();
                        while (it.hasNext()) {
                            Object object = it.next();
                            orgSList.add(object);
                        }              
                    }
                    // Shifts the sources of the following units one unit back.
                    XLIFFUnit tu1 = joinTU;
                    // Example with units A, B, C, D holding sources a, b, c, d and A current:
                    // after the append A holds ab, then B takes c, C takes d, and D, which has no
                    // successor, is emptied and removed if its target is empty too.
                    while (tu1 != null) {
                        XLIFFUnit tu2 = tu1.nextTU;
                        if (tu2 != null) {
                            orgSource = tu1.getSource();
                            orgSList = orgSource.getChildren();
                            orgSList.clear();
                            List joinList = tu2.getSource().getChildren();
                            if (joinList.size() > 0) {
                                Iterator it = joinList.iterator();
                                while (it.hasNext()) {
                                    Object object = it.next();
                                    orgSList.add(object);
                                }                                      
                            }
                            else {
                                // When the next unit is empty on both sides it is dropped, and
                                // tu1 takes the source of the unit after it.
                                if (tu2.getTarget().getChildren().size() == 0) {
                                    // removeTU relinks the chain; when tu1's successor changed,
                                    // tu2 is set to tu1 so the loop runs again for tu1 with its
                                    // new successor.
                                    removeTU(tu2);
                                    if (tu1.nextTU != tu2)
                                        tu2 = tu1;
                                }
                                // Units with an empty target are removed.
                                else if (tu1.getTarget().getChildren().size() == 0)
                                    removeTU(tu1);
                            }
                            tu1 = tu2;
                        }
                        else {
                            tu1.getSource().getChildren().clear();
                            // If the last unit has no target left, it is removed.
                            if (tu1.getTarget().getChildren().size() == 0)
                                removeTU(tu1);
                            break;
                        }
                    }
                    // checkno pointing at tucheck itself, plus noskip, makes setNextTU reload the
                    // merged unit and leave checkno one past it, as after a normal forward move.
                    checkno = tunits.indexOf(tucheck);
                    direction = 1;
                    setNextTU();
                    highlightSegment(false);
                    // Reloading may set autoJoin again when the merged source still ends with an
                    // abbreviation, so joins chain until it does not; aligned projects never
                    // chain.
                    if (autoJoin && !project.align) {
                        autoJoin = false;
                        joinTU();
                    }

                    return;
                }
            }
        }
    }
    
    /**
     * Joins target of the next TU.
     */
    public void joinTUTarget() {
        // Mirror of joinTUSource for targets: the next unit's target is appended to the current
        // target and every later target moves one unit back while sources stay, with the same
        // format, file and project checks.
        if (tucheck == null || project.filter)
            return;
        if (!xliff.isCafeTranXLIFF || xliff.isDocumentBilingual)
            return;
        int fileID = tucheck.getFileID();
        XliffFile file = xliff.getFile(fileID);
        if (file == null)
            return;
        int projectID = tucheck.getProjectID();
        if (projectID != xliff.getID())
            return;

        // Makes setNextTU reload tucheck itself after the shift.
        noskip = true;
        int index = tunits.indexOf(tucheck) + 1;
        if (index < tunits.size()) {
            XLIFFUnit joinTU = (XLIFFUnit) tunits.get(index);
            if (joinTU != null) {
                if (fileID != joinTU.getFileID())
                    return;
                XMLElement orgTarget = tucheck.getTarget();
                XMLElement joinTarget = joinTU.getTarget();
                if (orgTarget != null && joinTarget != null) {
                    List orgTList = orgTarget.getChildren();
                    List joinTList = joinTarget.getChildren();
                    // Example: targets p, q, r in units A, B, C with A current give A = pq, B = r
                    // and an emptied C, which is removed when its source is empty too.
                    if (joinTList.size() > 0) {
                        Iterator it = joinTList.iterator();
                        while (it.hasNext()) {
                            Object object = it.next();
                            orgTList.add(object);
                        }              
                    }
                    // Shifts the targets of the following units one unit back.
                    XLIFFUnit tu1 = joinTU;
                    while (tu1 != null) {
                        XLIFFUnit tu2 = tu1.nextTU;
                        if (tu2 != null) {
                            orgTarget = tu1.getTarget();
                            orgTList = orgTarget.getChildren();
                            orgTList.clear();
                            List joinList = tu2.getTarget().getChildren();
                            if (joinList.size() > 0) {
                                Iterator it = joinList.iterator();
                                while (it.hasNext()) {
                                    Object object = it.next();
                                    orgTList.add(object);
                                }                                      
                            }
                            else {
                                // A successor with neither target nor source is dropped instead of
                                // copied.
                                if (tu2.getSource().getChildren().size() == 0) {
                                    removeTU(tu2);
                                    // tu1 takes the target of the unit after the removed one.
                                    if (tu1.nextTU != tu2)
                                        tu2 = tu1;
                                }
                                // Units with an empty source are removed.
                                else if (tu1.getSource().getChildren().size() == 0)
                                    removeTU(tu1);
                            }
                            tu1 = tu2;
                        }
                        else {
                            tu1.getTarget().getChildren().clear();
                            // If the last unit has no source left, it is removed.
                            if (tu1.getSource().getChildren().size() == 0)
                                removeTU(tu1);
                            break;
                        }
                    }
                    
                    // Reloads the merged unit and leaves the cursor one past it.
                    checkno = tunits.indexOf(tucheck);
                    direction = 1;
                    setNextTU();
                    highlightSegment(false);
                    if (autoJoin && !project.align) {
                        autoJoin = false;
                        joinTU();
                    }

                    return;
                }
            }
        }
    }
    
    /**
     * Prepares for a TU split. Creates a temporary TU and its temporary subelements.
     * These elements remain empty until the split is performed.
     */
    private void prepareTUSplit() {
        // The new unit copies the project, file and unit IDs and the unit number of tucheck;
        // splitTU renumbers units afterwards through project.resetUnitsIDs.
        int pid = tucheck.getProjectID();
        int fid = tucheck.getFileID();
        int uid = tucheck.getUnitID();
        int uno  = tucheck.getUnitNumber();
        XLIFFUnit tunit = new XLIFFUnit(pid, fid, uid, 0);
        tunit.setUnitNumber(uno);
        tunit.setName("trans-unit");
        DefaultXMLElement tus = new DefaultXMLElement();
        tus.setName("source");
        DefaultXMLElement tut = new DefaultXMLElement();
        tut.setName("target");
        String id = tucheck.getAttribute("id");
        // The new unit gets the original id with a marking suffix.
        if (id != null)
            tunit.setAttribute("id", id + "*");
        // Add contexts (if any)
        List contexts = tucheck.getContextGroups();
        // Context groups are added to the new unit as the same objects held by tucheck.
        if (contexts != null) {
            Iterator i = contexts.iterator();
            while (i.hasNext()) {
                ContextGroup cg = (ContextGroup) i.next();
                tunit.addChild(cg);
            }
        }
        // Add the subelements with the original language and state attributes.
        XMLElement ttus = tucheck.getSource();
        XMLElement ttut = tucheck.getTarget();
        if (ttus != null) {
            tus.setAttribute("xml:lang", ttus.getAttribute("xml:lang"));
        }
        if (ttut != null) {
            tut.setAttribute("xml:lang", ttut.getAttribute("xml:lang"));
            String state = ttut.getAttribute("state");
            if (state != null)
                tut.setAttribute("state", state);
            // The target content starts as an empty string for makeSplitTU to replace.
            tut.setContent(0, "");
        }
        tunit.setSource(tus);
        tunit.setTarget(tut);
        // Kept in the field because the split methods read the new unit back after this call.
        tusplit = tunit;
    }
    
    /**
     * Merged unit built by joinTUVirtual and shown in the editor; while it is set, updateTU
     * delegates to updateVirtualTU, which sets it back to null.
     */
    private XLIFFUnit virtualTU = null;
    /**
     * Units covered by virtualTU in document order; updateVirtualTU gives the n-th qualifying
     * child of the merged target to the n-th unit.
     */
    private List joinedTUs = null;
    /**
     * Shows the tag warning once per workflow.
     */
    private boolean virtualJoinWarning = false;
    
    /**
     * Joins the next TU in a virtual merged TU without updating the XLIFF units. When the
     * joined segment is translated, the translations are distributed to all joined units.
     * Used for joining in XLIFF files that are not CafeTran XLIFF.
     */
    public void joinTUVirtual() {
        // Joins are refused while changes are tracked, in bilingual documents and for locked
        // units, because the merged target is later cut back into the original units by position.
        TrackingChanges trackingChanges = topui.getTrackingChanges();
        if (tucheck == null || xliff.isDocumentBilingual || trackingChanges != null)
            return;
        if (tucheck.locked) {
            JOptionPane.showMessageDialog(topui, "Locked segment!");
            return;
        }
        if (!virtualJoinWarning) {
            JOptionPane.showMessageDialog(topui, "Please keep opening and closing tags between joined segments.");
            virtualJoinWarning = true;
        }
        
        // Only the unit right after tucheck in tunits can be joined.
        int index = tunits.indexOf(tucheck) + 1;
        if (index < tunits.size()) {
            XLIFFUnit joinTU = (XLIFFUnit) tunits.get(index);
            if (joinTU.locked) {
                JOptionPane.showMessageDialog(topui, "Locked segment!");
                return;
            }

            // If filter is called, only adjacent segments can be joined.
            if (project.filter) {
                int uid1 = tucheck.getUnitID();
                int uid2 = joinTU.getUnitID();
                // In filter mode list neighbours may be far apart in the file, so unit IDs must be
                // consecutive, for example 7 and 8.
                if (uid1 != uid2 - 1) {
                    JOptionPane.showMessageDialog(null, "The segments are not adjacent.");
                    return;
                }
                
            }

            // This segment is now also joined.
            joinTU.join(true);
            XMLElement jsource = null;
            XMLElement jtarget = null;
            // The first time we also join this segment.
            if (virtualTU == null) {
                // First join: the merged source and target are new elements holding one child per
                // unit. A unit whose source or target has a single element child contributes that
                // child, otherwise its whole source or target element, so each unit contributes
                // exactly one child.
                tucheck.join(true);
                jsource = new DefaultXMLElement();
                jsource.setName("source");
                jtarget = new DefaultXMLElement();
                jtarget.setName("target");
                XMLElement s1 = tucheck.getSource();
                XMLElement s2 = joinTU.getSource();
                List sl = s1.getChildren();
                // A single child element is added directly, otherwise the whole source element.
                if (sl != null && sl.size() == 1) {
                    Object o1 = sl.get(0);
                    if (o1 instanceof XMLElement)  
                        jsource.addChild(o1);
                    else
                      jsource.addChild(s1);
                }
                else
                    jsource.addChild(s1);
                sl = s2.getChildren();
                if (sl != null && sl.size() == 1) {
                    Object o2 = sl.get(0);
                    if (o2 instanceof XMLElement)
                        jsource.addChild(o2);
                    else
                      jsource.addChild(s2);    
                }
                else
                    jsource.addChild(s2);
                // This segment may be empty
                XMLElement t1 = tucheck.getTarget();
                XMLElement t2 = joinTU.getTarget();
                // A unit with an empty target contributes nothing to the merged target.
                if (tucheck.getTargetText().length() > 0) {
                    List tl = t1.getChildren();
                    if (tl != null && tl.size() == 1) {
                        Object o1 = tl.get(0);
                        if (o1 instanceof XMLElement)  
                            jtarget.addChild(o1);
                        else
                          jtarget.addChild(t1);
                    }
                    else
                        jtarget.addChild(t1);
                }
                if (joinTU.getTargetText().length() > 0) {
                    List tl = t2.getChildren();
                    if (tl != null && tl.size() == 1) {
                        Object o1 = tl.get(0);
                        if (o1 instanceof XMLElement)  
                            jtarget.addChild(o1);
                        else
                          jtarget.addChild(t2);
                    }
                    else
                        jtarget.addChild(t2);
                }
                // The merged unit takes the IDs and unit number of the first unit, so the view
                // treats it as that unit.
                virtualTU = new XLIFFUnit(tucheck.getProjectID(), tucheck.getFileID(), tucheck.getUnitID(),1);
                virtualTU.setUnitNumber(tucheck.getUnitNumber());
                virtualTU.setSource(jsource);
                virtualTU.setTarget(jtarget);
                joinedTUs = new ArrayList(2);
                joinedTUs.add(tucheck);
                joinedTUs.add(joinTU);
            }
            else {
                // Later joins append the next unit's child to the existing merged elements.
                jsource = virtualTU.getSource();
                jtarget = virtualTU.getTarget();
                XMLElement s2 = joinTU.getSource();
                List sl = s2.getChildren();
                // A single child element is added directly, otherwise the whole source element.
                if (sl != null && sl.size() == 1) {
                    Object o2 = sl.get(0);
                    if (o2 instanceof XMLElement)
                        jsource.addChild(o2);
                    else
                      jsource.addChild(s2);
                }
                else
                    jsource.addChild(s2);

                // This segment may be empty
                XMLElement t2 = joinTU.getTarget();
                if (joinTU.getTargetText().length() > 0) {
                    List tl = t2.getChildren();
                    if (tl != null && tl.size() == 1) {
                        Object o1 = tl.get(0);
                        if (o1 instanceof XMLElement)  
                            jtarget.addChild(o1);
                        else
                          jtarget.addChild(t2);
                    }
                    else
                        jtarget.addChild(t2);
                }
                
                if (joinedTUs == null)
                    joinedTUs = new ArrayList(2);
                joinedTUs.add(joinTU);
            }
    
            // Transfer the propagation state to the next segment (the end of the joined segment)
            if (!tucheck.propagate)
                joinTU.setPropagation(tucheck.propagate, false);
            
            // The next segment is the current joined segment for translation and splitting.
            tucheck = joinTU;
            
            // Loads the merged unit into the editor in place of a normal reload.
            setVirtualTU();
        }
    }
    
    /**
     * Counter for source tag numbers, reset to -1 per unit and incremented before each use, so the
     * first tag is x0 and -1 means the source has no tags.
     */
    int stags;
    // Tells whether the collected glossary text ends with a space.
    private boolean endsWithSpace;
    /**
     * Same counter for target tags; setTrackedElements continues it for the tags it adds at store
     * time.
     */
    int ttags;
    
    /**
     * Joins the current TU with the next TU.
     */
    public void joinTU() {
        
        // We join virtually if the XLIFF format is not CafeTran.
        if (!xliff.isCafeTranXLIFF) {
            joinTUVirtual();
            return;
        }

        if (tucheck == null)
            return;
        // Bilingual documents, subtitles and PO files keep their unit structure.
        if (!xliff.isCafeTranXLIFF || xliff.isDocumentBilingual || xliff.isSubtitles || xliff.isPO)
            return;
        int fileID = tucheck.getFileID();
        XliffFile file = xliff.getFile(fileID);
        if (file == null)
            return;
        int projectID = tucheck.getProjectID();
        if (projectID != xliff.getID())
            return;
        
        // Makes setNextTU reload the merged unit even if skip preferences would pass it.
        noskip = true;
        int index = tunits.indexOf(tucheck) + 1;
        if (index < tunits.size()) {
            XLIFFUnit joinTU = (XLIFFUnit) tunits.get(index);
            if (joinTU != null) {
                // If filter is called, only adjacent segments can be joined.
                if (project.filter) {
                    int uid1 = tucheck.getUnitID();
                    int uid2 = joinTU.getUnitID();
                    if (uid1 != uid2 - 1) {
                        JOptionPane.showMessageDialog(null, "The segments are not adjacent.");
                        return;
                    }
                }
                if (fileID != joinTU.getFileID())
                    return;
                XMLElement orgSource = tucheck.getSource();
                XMLElement orgTarget = tucheck.getTarget();
                XMLElement joinSource = joinTU.getSource();
                XMLElement joinTarget = joinTU.getTarget();
                if (orgSource != null && orgTarget != null && joinSource != null && joinTarget != null) {
                    List orgSList = orgSource.getChildren();
                    List orgTList = orgTarget.getChildren();
                    List joinSList = joinSource.getChildren();
                    List joinTList = joinTarget.getChildren();
                    String orglen = orgSource.getAttribute("text:length");
                    String joinlen = joinSource.getAttribute("text:length");
                    String sbreak = joinSource.getAttribute("text:break");
                    if (orglen != null && joinlen != null) {
                        // Keeps the merged source's text:length covering both parts and the break
                        // between them. Example: lengths 12 and 8 with break text " " give 21.
                        int len = Integer.parseInt(orglen) + Integer.parseInt(joinlen);
                        if (sbreak != null)
                            len += sbreak.length();
                        orgSource.setAttribute("text:length", Integer.toString(len));
                    }
                    // Aligned projects keep target lengths the same way.
                    if (project.align) {
                        String orglen2 = orgTarget.getAttribute("text:length");
                        String joinlen2 = joinTarget.getAttribute("text:length");
                        String sbreak2 = joinTarget.getAttribute("text:break");
                        if (orglen2 != null && joinlen2 != null) {
                            int len2 = Integer.parseInt(orglen2) + Integer.parseInt(joinlen2);
                            if (sbreak2 != null)
                                len2 += sbreak2.length();
                            orgTarget.setAttribute("text:length", Integer.toString(len2));
                        }
                    }

                    if (joinSList.size() > 0) {
                        // The break text of the joined unit goes between the two contents, in the
                        // source and (when both hold text) in the target, so the text between
                        // segments is kept.
                        if (sbreak != null)
                            orgSList.add(sbreak);
                        Iterator it = joinSList.iterator();
                        while (it.hasNext()) {
                            Object object = it.next();
                            orgSList.add(object);
                        }              
                    }
                    if (joinTList.size() > 0) {
                        if (sbreak != null && tucheck.getTargetText().length() > 0 && joinTU.getTargetText().length() > 0)
                            orgTList.add(sbreak);
                        Iterator it = joinTList.iterator();
                        while (it.hasNext()) {
                            Object object = it.next();
                            orgTList.add(object);
                        }              
                    }
                    // Unlinks the joined unit from the chain before removing it from the file.
                    tucheck.nextTU = joinTU.nextTU;
                    file.getBody().removeTransUnit(joinTU);
                    // In glue and filter modes the unit list is updated too.
                    if (project.glue || project.filter) { 
                        tunits.remove(joinTU);
                    }

                    // Keeps the typed target text and moves the caret to its end.
                    // setNextTU resets the target.
                    checkno = tunits.indexOf(tucheck);  
                    direction = 1;
                    // The typed target is read before setNextTU replaces the editor contents.
                    String text = workflow.getTarget();
                    boolean targetEmpty = isTargetSegmentEmpty();
                    setNextTU();
                    int tlen = text.length();
                    // If the reloaded target is empty the typed text is restored; if this unit's
                    // target was empty when opened, the typed text goes before the joined unit's
                    // target. Example: typed "Hello " and joined target "world" give "Hello world"
                    // with the caret at 11. Otherwise the reloaded target is kept.
                    if (tlen > 0) {
                        String text2 = workflow.getTarget();
                        int tlen2 = text2.length();
                        if (tlen2 == 0) {
                            workflow.setTarget(text);
                            topui.getTargetPane().setCaretPosition(tlen);
                        }
                        else if (targetEmpty) {
                            workflow.setTarget(text + text2);
                            topui.getTargetPane().setCaretPosition(tlen + tlen2);                            
                        }
                    }
                    highlightSegment(false);
                    // Chains another join when the reload found the merged source still ending
                    // with an abbreviation.
                    if (autoJoin && !project.align) {
                        autoJoin = false;
                        joinTU();
                    }

                    return;
                }
            }
        }
        else
            wview.append2();
    }
    
    public void splitTU() {
        // Splits tucheck at the source pane caret, and its target at the target pane caret, into
        // tucheck and a new unit inserted right after it. The caret must be strictly inside the
        // source unless the project is aligned, where a split at either end makes an empty half
        // holding a single space.
        if (tucheck == null)
            return;
        if (!xliff.isCafeTranXLIFF || xliff.isDocumentBilingual || xliff.isSubtitles || xliff.isPO)
            return;
        // index is the new unit's place in tunits and index2 its place in the file body, both
        // right after tucheck and taken before anything is inserted.
        int index = tunits.indexOf(tucheck) + 1;
        int index2 = -1;
        List tunits2 = null;
        int fileID = tucheck.getFileID();
        XliffFile file = xliff.getFile(fileID);
        if (file != null) {
            tunits2 = file.getBody().getTransUnits();
            index2 = tunits2.indexOf(tucheck) + 1;
        }
        else
            return;
        XMLElement orgSource = tucheck.getSource();
        XMLElement orgTarget = tucheck.getTarget();
        if (orgSource != null && orgTarget != null) {
            noskip = true;

            // The recorded offsets of the source in the original document are read before the
            // source is rewritten.
            String pos = orgSource.getAttribute("text:position");
            String len = orgSource.getAttribute("text:length");
            prepareTUSplit();
            String orgSourceString = workflow.getSource();
            String orgTargetString = workflow.getTarget();
            int scaret = topui.getSourcePane().getCaretPosition();
            int tcaret = topui.getTargetPane().getCaretPosition();          
            // The caret of the source pane determines the split position.
            if ((scaret > 0 && scaret < orgSourceString.length()) || project.align) {
                XMLElement splitSource = tusplit.getSource();
                XMLElement splitTarget = tusplit.getTarget();
                // Example: source "Hello world" with the caret at 6 gives "Hello " and "world".
                // Cut-off boundary tags go back on the outer ends, firstSourceTag before the first
                // half and lastSourceTag after the second, so each half parses against the same
                // smap and tmap.
                String newSourceOrg;
                if (scaret == 0)
                    // A placeholder keeps the first segment non-empty.
                    newSourceOrg = " ";
                else if (scaret == orgSourceString.length())
                    newSourceOrg = orgSourceString;
                else
                    newSourceOrg = orgSourceString.substring(0, scaret);
                if (firstSourceTag != null)
                    newSourceOrg = firstSourceTag + newSourceOrg;
                String newSplitSourceOrg;
                if (scaret == orgSourceString.length())
                    newSplitSourceOrg = " ";
                else
                    newSplitSourceOrg = orgSourceString.substring(scaret);
                if (lastSourceTag != null)
                    newSplitSourceOrg = newSplitSourceOrg + lastSourceTag;
                // Each half is parsed back into XML; a parse failure stops the split.
                boolean ok = makeSplitTU(orgSource, newSourceOrg);
                if (!ok)
                    return;
                ok = makeSplitTU(splitSource, newSplitSourceOrg);
                if (!ok)
                    return;
                // The first half keeps its position and the second starts where the first ends.
                // Example: position 100 and a first half of length 6 give the new unit position
                // 106, with each text:length set to its half's length.
                if (len != null && pos != null) {
                    int opos = Integer.parseInt(pos);
                    int nl = tucheck.getSourceString().length();
                    int snl = tusplit.getSourceString().length();
                    orgSource.setAttribute("text:length", String.valueOf(nl));
                    splitSource.setAttribute("text:position", String.valueOf(opos + nl));
                    splitSource.setAttribute("text:length", String.valueOf(snl));
                }

                // The caret of the target pane determines the target split position.
                if (orgTargetString.length() > 0) {
                    // Reached only for a non-empty target; an empty target stays unsplit and the
                    // new unit keeps the empty target from prepareTUSplit.
                    String newTargetOrg = orgTargetString.substring(0, tcaret);
                    if (firstTargetTag != null)
                        newTargetOrg = firstTargetTag + newTargetOrg;
                    String newSplitTargetOrg = orgTargetString.substring(tcaret);
                    if (lastTargetTag != null)
                        newSplitTargetOrg = newSplitTargetOrg + lastTargetTag;
                    ok = makeSplitTU(orgTarget, newTargetOrg);
                    if (!ok)
                        return;
                    ok = makeSplitTU(splitTarget, newSplitTargetOrg);     
                    if (!ok)
                        return;
                    if (project.align) {
                        String pos2 = orgTarget.getAttribute("text:position");
                        String len2 = orgTarget.getAttribute("text:length");
                        if (len2 != null && pos2 != null) {
                            int opos = Integer.parseInt(pos2);
                            int nl = tucheck.getTargetString().length();
                            int snl = tusplit.getTargetString().length();
                            orgTarget.setAttribute("text:length", String.valueOf(nl));
                            splitTarget.setAttribute("text:position", String.valueOf(opos + nl));
                            splitTarget.setAttribute("text:length", String.valueOf(snl));
                        }                   
                    }
                }

                // Links the new unit into the chain between tucheck and its old successor.
                tusplit.previousTU = tucheck;
                tusplit.nextTU = tucheck.nextTU;
                tucheck.nextTU = tusplit;                    
                file.getBody().addTransUnit(index2, tusplit);
                // In glue and filter modes the unit list is updated too.
                if (project.glue || project.filter) {
                    tunits.add(index, tusplit);
                }
                // Renumbers units, since the new unit shares tucheck's IDs.
                project.resetUnitsIDs();
                // Reloads the shortened tucheck; noskip set above keeps it from being skipped.
                checkno = tunits.indexOf(tucheck);
                direction = 1;
                setNextTU();
                highlightSegment(false);
            }
        }
    }
    
    /**
     * Splits the current segment at the given source and target positions.
     * @param scaret
     * @param tcaret 
     */
    public void splitTU(int scaret, int tcaret) {
        // Same split as splitTU() but at the given source and target offsets instead of the pane
        // carets. The offsets count characters of the editor text, which lacks the cut-off
        // boundary tags.
        if (tucheck == null)
            return;
        if (!xliff.isCafeTranXLIFF || xliff.isDocumentBilingual || xliff.isSubtitles || xliff.isPO)
            return;
        int index = tunits.indexOf(tucheck) + 1;
        int index2 = -1;
        List tunits2 = null;
        int fileID = tucheck.getFileID();
        XliffFile file = xliff.getFile(fileID);
        if (file != null) {
            tunits2 = file.getBody().getTransUnits();
            index2 = tunits2.indexOf(tucheck) + 1;
        }
        else
            return;
        XMLElement orgSource = tucheck.getSource();
        XMLElement orgTarget = tucheck.getTarget();
        if (orgSource != null && orgTarget != null) {
            noskip = true;

            String pos = orgSource.getAttribute("text:position");
            String len = orgSource.getAttribute("text:length");
            prepareTUSplit();
            String orgSourceString = workflow.getSource();
            String orgTargetString = workflow.getTarget();           
            // The source position determines the split position.
            if ((scaret > 0 && scaret < orgSourceString.length()) || project.align) {
                XMLElement splitSource = tusplit.getSource();
                XMLElement splitTarget = tusplit.getTarget();
                String newSourceOrg;
                if (scaret == 0)
                    // A placeholder keeps the first segment non-empty.
                    newSourceOrg = " ";
                else if (scaret == orgSourceString.length())
                    newSourceOrg = orgSourceString;
                else
                    newSourceOrg = orgSourceString.substring(0, scaret);
                if (firstSourceTag != null)
                    newSourceOrg = firstSourceTag + newSourceOrg;
                String newSplitSourceOrg;
                if (scaret == orgSourceString.length())
                    newSplitSourceOrg = " ";
                else
                    newSplitSourceOrg = orgSourceString.substring(scaret);
                if (lastSourceTag != null)
                    newSplitSourceOrg = newSplitSourceOrg + lastSourceTag;
                boolean ok = makeSplitTU(orgSource, newSourceOrg);
                if (!ok)
                    return;
                ok = makeSplitTU(splitSource, newSplitSourceOrg);
                if (!ok)
                    return;
                // Updates text:position and text:length of both halves as splitTU() does.
                if (len != null && pos != null) {
                    int opos = Integer.parseInt(pos);
                    int nl = tucheck.getSourceString().length();
                    int snl = tusplit.getSourceString().length();
                    orgSource.setAttribute("text:length", String.valueOf(nl));
                    splitSource.setAttribute("text:position", String.valueOf(opos + nl));
                    splitSource.setAttribute("text:length", String.valueOf(snl));
                }

                // The target position determines the target split position.
                if (orgTargetString.length() > 0) {
                    // tcaret must lie between 0 and the target length, since it is used directly
                    // as a substring bound.
                    String newTargetOrg = orgTargetString.substring(0, tcaret);
                    if (firstTargetTag != null)
                        newTargetOrg = firstTargetTag + newTargetOrg;
                    String newSplitTargetOrg = orgTargetString.substring(tcaret);
                    if (lastTargetTag != null)
                        newSplitTargetOrg = newSplitTargetOrg + lastTargetTag;
                    ok = makeSplitTU(orgTarget, newTargetOrg);
                    if (!ok)
                        return;
                    ok = makeSplitTU(splitTarget, newSplitTargetOrg);     
                    if (!ok)
                        return;
                    if (project.align) {
                        String pos2 = orgTarget.getAttribute("text:position");
                        String len2 = orgTarget.getAttribute("text:length");
                        if (len2 != null && pos2 != null) {
                            int opos = Integer.parseInt(pos2);
                            int nl = tucheck.getTargetString().length();
                            int snl = tusplit.getTargetString().length();
                            orgTarget.setAttribute("text:length", String.valueOf(nl));
                            splitTarget.setAttribute("text:position", String.valueOf(opos + nl));
                            splitTarget.setAttribute("text:length", String.valueOf(snl));
                        }                   
                    }
                }

                tusplit.previousTU = tucheck;
                tusplit.nextTU = tucheck.nextTU;
                tucheck.nextTU = tusplit;                    
                // Inserted after tucheck in the file body, and in tunits too when that is a
                // separate glued or filtered list.
                file.getBody().addTransUnit(index2, tusplit);
                // In glue and filter modes the unit list is updated too.
                if (project.glue || project.filter) {
                    tunits.add(index, tusplit);
                }
                project.resetUnitsIDs();
                checkno = tunits.indexOf(tucheck);
                direction = 1;
                setNextTU();
                highlightSegment(false);
            }
        }
    }
    
    /**
     * XLIFF source elements are collected and represented internally with numbered tags.
     * The real elements are temporarily stored in the smap table (String-object).
     */
    private String[] getSourceElements(List list, boolean edit) {
        // Flattens source children recursively into four strings: [0] tagged text for the editor,
        // [1] text for memory matching, [2] glossary lookup text and [3] full text with hidden
        // placeables spelled out. Element children become numbered tags recorded in smap; text
        // children are kept only when edit is true.
        String segTags = "";
        String segTM = "";
        String segGL = "";
        String segAA = "";
        Iterator it = list.listIterator();
        while (it.hasNext()) {
            Object object = it.next();
            String tname;
            if (object instanceof XMLElement) {
                XMLElement xml = (XMLElement) object;
                String name = xml.getName();
                List li = xml.getChildren();
                // Inline code elements are not editable, so their text children are left out of
                // all four strings and reach the editor only through the tag.
                boolean editable = true;
                boolean empty = false;
                if (xliffVersion == 2) {
                    // These XLIFF 2 elements are shown as self-closing tags.
                    if (name.equals("cp") || name.equals("ph") || name.equals("sc") || name.equals("ec")|| name.equals("sm") || name.equals("em")){
                        editable = false;
                        empty = true;
                    }
                }
                else {
                    if (name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph") || name.equals("bx") || name.equals("ex") || name.equals("x") || name.equals("ut")) {
                        editable = false;
                    }
                    // x, bx and ex are shown as self-closing tags; the other 1.x elements get a
                    // start and an end tag around their children.
                    if (name.equals("x") || name.equals("bx") || name.equals("ex")) {
                        empty = true;
                    }
                }
                // Tags are numbered in document order, parents before children. Example: children
                // "Click " and a g element holding "OK", with stags at -1, give "Click
                // <x0>OK</x0>" and memory text "Click OK".
                stags++;
                int tagNo = stags;
                tname = "x" + tagNo;
                // The map key is the bare name, stored before any attributes are appended to the
                // shown tag.
                smap.put(tname, object);
                if (name.equals("x")) {
                    String equiv = xml.getAttribute("equiv-text");
                    if (equiv != null && equiv.length() > 0) {
                        // Ampersands are removed outside CafeTran XLIFF.
                        if (!xliff.isCafeTranXLIFF) {
                            if (equiv.indexOf('&') != -1) {
                                equiv = equiv.replace("&", "");
                            }
                        }
                        // equiv-text is shown inside the tag, e.g. '<x2 equiv-text="Tab"/>'.
                        tname += " equiv-text=\"" + equiv + "\"";
                    }
                    if (xliff.isExternalToolXLIFF) {
                        String lock = xml.getAttribute("id");
                        // An id starting with "locked" marks a locked element of external tool
                        // XLIFF; it is remembered in xlocksSource for mapping the target in
                        // updateTU.
                        if (lock != null && lock.startsWith("locked")) {
                            xlocksSource.put(tname, xml);
                            tname += " lock=\"true\"";
                        }
                    }
                    else if (project.getLibreOfficeMode() == 1) {
                        // When getLibreOfficeMode() is 1 the x element's id is kept as the range
                        // id for highlightSegment; the last x in the segment wins.
                        String range = xml.getAttribute("id");
                        if (range != null && range.length() > 0) {
                            rangeID = Integer.parseInt(range);
                        }
                    }
                }
                String stag = null;
                String etag = null;
                if (!empty) {
                    stag = "<" + tname + ">";
                    etag = "</" + tname + ">";
                }
                else
                    stag = "<" + tname + "/>";
                segTags += stag;
                // Children are walked with this element's editable flag, so text inside inline
                // codes is skipped.
                String[] arr = getSourceElements(li, editable);
                if (arr != null) {
                    segTags += arr[0];
                    segTM += arr[1];
                    segGL += arr[2];
                    segAA += arr[3];
                    // endsWithSpace follows the end of the glossary text across nested calls.
                    if (segGL.length() > 0 && segGL.charAt(segGL.length() - 1) == ' ')
                            endsWithSpace = true;
                    else
                            endsWithSpace = false;
                }
                if (etag != null) {
                    segTags += etag;
                }
            }
            else if (edit) {
                String e = object.toString();
                // Hidden placeables in the text become xntr tags; a[0] is the tagged text, a[1]
                // the matching text and a[2] the full text.
                String[] a = findHiddenNonTranslatables(e, true);
                String t;
                String m;
                String aa;
                if (a  != null) {
                    t = a[0];
                    m = a[1];
                    aa = a[2];
                }
                else {
                    t = e;
                    m = e;
                    aa = e;
                }
                // Adds a word separator between text parts of the glossary text.
                if (!AppPreferences.noWordSeparatorSourceLanguage && !xliff.isCafeTranXLIFF && e.length() > 0 && e.charAt(0) != ' ' && !endsWithSpace)
                    segGL += " " + m;
                else
                    segGL += m;
                // Example of the separator above: text "Save" following a tag that holds "File",
                // with no space between, gives glossary text "File Save" while the matching text
                // stays "FileSave".
                segTags += t;
                segTM += m;
                segAA += aa;
                if (segGL.length() > 0 && segGL.charAt(segGL.length() - 1) == ' ') {
                    endsWithSpace = true;
                }
                else
                    endsWithSpace = false;
            }
        }
        String[] sarr = new String[4];
        sarr[0] = segTags;
        sarr[1] = segTM;
        sarr[2] = segGL;
        sarr[3] = segAA;
        return sarr;
    }
    
    /**
     * XLIFF target elements are collected and represented internally with numbered tags.
     * The real elements are temporarily stored in the tmap table (String-object).
     */
    private String[] getTargetElements(List list, boolean edit) {
        // Flattens target children like getSourceElements but returns two strings, [0] tagged text
        // and [1] text without tags, recording elements in tmap. Target numbering runs on ttags,
        // apart from the source numbering.
        String fs = "";
        String es = "";
        Iterator it = list.listIterator();
        while (it.hasNext()) {
            Object object = it.next();
            String tname;
            if (object instanceof XMLElement) { 
                XMLElement xml = (XMLElement) object;
                String name = xml.getName();
                List li = xml.getChildren();
                boolean editable = true;
                boolean empty = false;
                if (xliffVersion == 2) {
                    if (name.equals("cp") || name.equals("ph") || name.equals("sc") || name.equals("ec")|| name.equals("sm") || name.equals("em")){
                        editable = false;
                        empty = true;
                    }
                }
                else {
                    if (name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph") || name.equals("bx") || name.equals("ex") || name.equals("x") || name.equals("ut")) {
                        editable = false;
                    }
                    if (name.equals("x") || name.equals("bx") || name.equals("ex")) {
                        empty = true;
                    }
                }
                ttags++;
                int tagNo = ttags;
                tname = "x" + tagNo;
                String tattr = "";
                // Unlike the source side, attributes go into tattr, so the tag name alone stays
                // the map key.
                if (name.equals("x")) {
                    String equiv = xml.getAttribute("equiv-text");
                    if (equiv != null && equiv.length() > 0) {
                        // Ampersands are removed outside CafeTran XLIFF.
                        if (!xliff.isCafeTranXLIFF) {
                            if (equiv.indexOf('&') != -1) {
                                equiv = equiv.replace("&", "");
                            }
                        }
                        tattr += " equiv-text=\"" + equiv + "\"";
                    }
                    if (xliff.isExternalToolXLIFF) {
                        String lock = xml.getAttribute("id");
                        if (lock != null && lock.startsWith("locked")) {
                            xlocksTarget.put(tname, xml);
                            tattr += " lock=\"true\"";
                        }
                    }
                }
                // Tracked changes.
                else if (name.equals("mrk")) {
                    String attr = xml. getAttribute("mtype");
                   if (attr != null) {
                       // Insertion and deletion marks are renamed "xt<n>" with a track attribute
                       // and registered with the change tracker; the number still comes from
                       // ttags, so "xt5" and "x5" never both occur.
                       if (attr.equals("x-added") || attr.equals("x-sdl-added")) {
                            tattr += " track=\"added\"";
                            // Tag merging is temporarily disabled.
                            if (AppPreferences.mergeNeighboringTags) {
                                suspendTagsMerging = true;
                                AppPreferences.mergeNeighboringTags = false;
                            }
                            tname = "xt" + tagNo;
                            addTrackedChange(tname, xml, true);
                        }
                        else if (attr.equals("x-deleted") || attr.equals("x-sdl-deleted")) {
                            tattr += " track=\"deleted\"";
                            if (AppPreferences.mergeNeighboringTags) {
                                suspendTagsMerging = true;
                                AppPreferences.mergeNeighboringTags = false;
                            }
                            tname = "xt" + tagNo;
                            addTrackedChange(tname, xml, false);
                        }                       
                   }
                }
                // Registered after any renaming, so tracked marks are found under their xt name.
                tmap.put(tname, object);
                String stag = null;
                String etag = null;
                if (!empty) {
                    stag = "<" + tname + tattr + ">";
                    etag = "</" + tname + ">";
                }
                else
                    stag = "<" + tname + tattr + "/>";
                fs += stag;
                String[] arr = getTargetElements(li, editable);
                if (arr != null) {
                    fs += arr[0];
                    es += arr[1];
                }
                if (etag != null) {
                    fs += etag;
                }
            }
            else if (edit) {
                String e = object.toString();
                // Hidden placeables in target text become xntr tags held in tmap; the tagged text
                // also serves as the plain text.
                String[] a = findHiddenNonTranslatables(e, false);
                if (a != null) {
                    es += a[0];
                    fs += a[0];
                }
                else {
                    es += e;
                    fs += e;
                }
            }
        }
        String[] sarr = new String[2];
        sarr[0] = fs;
        sarr[1] = es;
        return sarr;
    }
    
    /**
     * Loads virtualTU into the editor the way setNextTU loads a unit, but without skipping or
     * boundary tag cutting. After joinTUVirtual, checkno points at the last joined unit; the view
     * browses there and checkno then moves one past it, so the next forward move continues after
     * the joined range.
     */
    private void setVirtualTU() {
        TrackingChanges trackingChanges = topui.getTrackingChanges();
        if (trackingChanges != null)
            trackingChanges.clear();
        // After a backward move checkno sits one before the open unit; adding 2 aims past it, as
        // in checkNextTU.
        if (direction == -1)
            checkno += 2;
        if (checkno == -1) {
            setCheckStart(0);
        }
        direction = 1;
        XMLElement jsource = null;
        XMLElement jtarget = null;
        jsource = virtualTU.getSource();
        jtarget = virtualTU.getTarget();
        workflow.setSource("", false);
        workflow.setTarget("");
        if (xliff.isExternalToolXLIFF) {
            xlocksSource.clear();
            xlocksTarget.clear();
        }
        XliffView view = xliff.getView();
        if (AppPreferences.replaceAndEdit)
            view.replaceBeforeEdit(virtualTU);
        tucheck.current = true;
        view.browseToUnit(checkno);
        tucheck.current = false;
        checkno++;
        if (jsource != null) {
            List slist = jsource.getChildren();
            List tlist = jtarget.getChildren();
            // Resets tag numbering and boundary tags so the merged unit is numbered from x0.
            smap.clear();
            stags = -1;
            tmap.clear();  
            ttags = -1;
            hiddenNontransTags.clear();
            firstSourceTag = null;
            firstTargetTag = null;
            lastTargetTag = null;
            lastSourceTag = null;
            String[] sarr = getSourceElements(slist, true);
            String[] tarr = getTargetElements(tlist, true);
            String fsource = sarr[0];
            String ftarget = tarr[0];
            // Some empty translations have multiple tag pairs with no contents.
            // These should not be internally treated.
            if (ftarget.length() > 0) {
                boolean hasString = XMLHelper.hasStringContent(ftarget);
                if (!hasString)
                    ftarget = "";
            }
            // Some empty translations have multiple tag pairs with no contents.
            // These should not be internally treated.
            if (ftarget.length() > 0) {
                boolean hasString = XMLHelper.hasStringContent(ftarget);
                if (!hasString)
                    ftarget = "";
            }

            // An empty target whose source ends with an abbreviation is joined automatically.
            if (ftarget.length() == 0 && Abbreviations.endsWithAbbreviation(fsource))
                autoJoin = true;      
            isTargetSegEmpty = false;
            // Tag merging is temporarily disabled.
            if (AppPreferences.mergeNeighboringTags) {
                suspendTagsMerging = true;
                AppPreferences.mergeNeighboringTags = false;
            }
            
            // With autoJoin set the editor stays empty and no lookup segments are sent.
            if (!autoJoin) {
                workflow.setLookupSegments(sarr[1], sarr[2], sarr[3]);
                if (ftarget.length() > 0) {
                    countTargetWords = false;
                    workflow.setTarget(ftarget);
                    workflow.setSource(fsource, AppPreferences.automaticMatching);
                }
                else {
                    countTargetWords = true;
                    // An empty target shows any unconfirmed edit saved on the unit, which is then
                    // cleared so it is shown only once.
                    String s = tucheck.getSegmentUnconfirmed();
                    // Unconfirmed user edits are restored.
                    if (s != null && s.length() > 0) {
                        // Reset for the next segment
                        tucheck.setSegmentUnconfirmed(null);
                        workflow.setTarget(s);
                    }
                    isTargetSegEmpty = true;
                    workflow.setSource(fsource, AppPreferences.automaticMatching);
                }
                workflow.showfreqWords(fsource, false);
            }
            // The shown target is kept for the alt-trans check in updateTU.
            targetSegmentVersion = ftarget;
             
        }
        // Tracking cleared at the start is restarted with the recording preference.
        if (trackingChanges != null) {
            trackingChanges.track(AppPreferences.recordChanges);
        }
    }
    
    /**
     * Moves forward from checkno to the first unit passing the skip rules, makes it tucheck and
     * loads it into the editor, leaving checkno one past it. If the loop skips every remaining
     * unit, tucheck ends as null and the editor stays empty.
     */
    private void setNextTU() {
        TrackingChanges trackingChanges = topui.getTrackingChanges();
        if (trackingChanges != null)
            trackingChanges.clear();

        // The file is marked unsaved because the store step before this call may have changed the
        // unit.
        xliff.saved = false;
        workflow.setSource("", false);
        workflow.setTarget("");
        // QA filter workflows visit every unit of the filtered list regardless of skip
        // preferences.
        boolean isQA = project.isQAFilterWorkflow();
        boolean backCheck = false;
        // Restore tags merging if it was disabled.
        if (suspendTagsMerging) {
            AppPreferences.mergeNeighboringTags = true;
        }
        while (checkno < tunits.size()) {
            // The last unit of the list is not passed over by skip preferences; only non-units,
            // hidden units, locked units with skipLocked and blank external tool sources are still
            // skipped there.
            if (checkno == tunits.size() - 1)
                noskip = true;
            Object o = tunits.get(checkno);
            if (o == null || !(o instanceof XLIFFUnit)) {
                tucheck = null;
                checkno++;
                continue;
            }
            else
                tucheck = (XLIFFUnit) o;
            // Locked segments.
            if (tucheck.locked && AppPreferences.skipLocked) {
                tucheck = null;
                checkno++;
                continue;
            }
            // Hidden segments.
            if (!tucheck.translate) {
                tucheck = null;
                checkno++;
                continue;
            }
            // When a translated-skip preference is on, only translated units are skipped and the
            // preferences in the else branch are not checked.
            if ((AppPreferences.skipTranslatedJump || AppPreferences.skipTranslated) && !noskip && !isQA) {
                String ts = tucheck.getTargetText().trim();
                if (ts.length() > 0) {
                    tucheck = null;
                    checkno++;
                    continue;
                }
            }
            else {
                // The remaining preferences are tried in order and the first whose condition holds
                // decides; a repeated unit with an empty target stops the chain there unskipped. A
                // perfect match is a score above 99 with match type 1; types 2 and 3 count as
                // automatic matches.
                if (AppPreferences.skipPerfectMatches && tucheck.getMatch() > 99 && tucheck.getMatchType() == 1 && !noskip && !isQA) {
                    tucheck = null;
                    checkno++;
                    continue;
                }
                else
                if (AppPreferences.skipAutoMatches && (tucheck.getMatchType() == 2 || tucheck.getMatchType() == 3) && !noskip && !isQA) {
                    tucheck = null;
                    checkno++;
                    continue;
                }            
                else
                if (AppPreferences.skipRepetions && tucheck.repetition && !noskip && !isQA) {
                    String ts = tucheck.getTargetText().trim();
                    if (ts.length() > 0) {
                        tucheck = null;
                        checkno++;
                        continue;
                    }
                }
                else 
                if (AppPreferences.skipNoLetters && !noskip && !isQA && isNoLetterSegment(tucheck)) {
                    tucheck = null;
                    checkno++;
                    continue;
                }
                else
                if (AppPreferences.skipNumbers && tucheck.number && !noskip && !isQA) {
                    tucheck = null;
                    checkno++;
                    continue;
                }
                else
                if ((AppPreferences.skipReviewedJump || AppPreferences.skipReviewed) && !noskip && !isQA) {
                    XMLElement tut = tucheck.getTarget();
                    if (tut != null) {
                        // Reviewed units have state 1 or 2. Running past the end wraps once to
                        // unit 0; running past it again sets noskip and goes to the last unit, so
                        // the search stops there.
                        int state = tucheck.getState();
                        if (state == 1 || state == 2) {
                            tucheck = null;
                            checkno++;
                            if (checkno >= tunits.size()) {
                                if (!backCheck) {
                                    backCheck = true;
                                    checkno = 0;
                                }
                                else {
                                    noskip = true;
                                    checkno = tunits.size() - 1;                                    
                                }
                            }
                            continue;
                        }
                    }
                }  
            }
            // Empty source segments of external tool XLIFF files get the source copied to target.
            if (xliff.isExternalToolXLIFF) {
                String s = tucheck.getSourceText();
                if (s.trim().length() == 0) {
                    copySourceToTarget(tucheck);
                    tucheck = null;
                    checkno++;
                    continue;
                }
                // Empty the previous locks.
                xlocksSource.clear();
                xlocksTarget.clear();
            }
            // Skip preferences apply again from the next move on.
            noskip = false;
            // The jump settings apply only once.
            AppPreferences.skipReviewedJump = false;
            AppPreferences.skipTranslatedJump = false;
            // The progress bar shows the loaded unit's index.
            pb.setValue(checkno);
            XliffView view = xliff.getView();
            if (AppPreferences.replaceAndEdit)
                view.replaceBeforeEdit(tucheck);
            // The current flag is set only while the view browses to the unit, letting the view
            // mark it.
            tucheck.current = true;
            view.browseToUnit(checkno);
            tucheck.current = false;
            // Leaves the cursor one past the loaded unit.
            checkno++;
            break;
        }
        if (tucheck != null) {
            XMLElement stuv = tucheck.getSource();
            XMLElement ttuv = tucheck.getTarget();
            if (stuv != null) {
                List slist = stuv.getChildren();
                List tlist = null;
                if (ttuv != null) {
                    tlist = ttuv.getChildren();
                }
                // A missing target element is created.
                else {
                    ttuv = new DefaultXMLElement();
                    ttuv.setName("target");
                    // State and language only for plain XLIFF 1.x files.
                    if (!xliff.isExternalToolXLIFF && !xliff.isTXML && xliffVersion == 1) {
                        ttuv.setAttribute("state", "new");
                        ttuv.setAttribute("xml:lang", xliff.getCurrentFile().getAttribute("target-language"));
                    }
                    tucheck.setTarget(ttuv);
                    tlist = ttuv.getChildren();
                }
                // Tag counters restart at -1 so this unit's tags are numbered from x0; maps,
                // boundary tags and the range id of the previous unit are dropped.
                smap.clear();
                stags = -1;
                tmap.clear();
                ttags = -1;
                hiddenNontransTags.clear();
                firstSourceTag = null;
                firstTargetTag = null;
                lastTargetTag = null;
                lastSourceTag = null;
                rangeID = -1;
                String[] sarr = getSourceElements(slist, true);
                String[] tarr = getTargetElements(tlist, true);
                String fsource = sarr[0];
                String ftarget = tarr[0];
                // Decides whether the target counts as empty for boundary tag cutting. Outside
                // isCafeTranXLIFF files a target holding only tags counts as empty and is cleared;
                // in those files only a target with no children does.
                boolean isTargetEmpty = false;
                // Some empty translations have multiple tag pairs with no contents.
                // In CT XLIFF this situation is valid and should not be internally treated.
                if (!xliff.isCafeTranXLIFF) {
                    if (ftarget.length() > 0) {
                        boolean hasString = XMLHelper.hasStringContent(ftarget);
                        if (!hasString) {
                            ftarget = "";
                            isTargetEmpty = true;
                        }
                    }
                    else
                        isTargetEmpty = true;
                }
                else if (tlist.isEmpty())
                    isTargetEmpty = true;
                
                // Boundary tags are cut off from the edited segments.
                if (AppPreferences.hideBoundaryTags || tucheck.first) {
                    int i;
                    // With an empty target only the source is stripped, and the target boundary
                    // tags are set equal to the source ones, so the typed translation gets the
                    // same tags back in updateTU. Example: "<x0>Text</x0>", when the patterns
                    // match "<x0>" and "</x0>", shows "Text" with those two tags kept aside.
                    if (isTargetEmpty) {
                        // Erase tags from the start of the segment.
                        i = 0;                
                        // Repeats while the remaining source still starts with a tag; stripped
                        // runs are appended in order.
                        while (fsource.startsWith("<x")) {
                           i = firstTagsIndex(fsource);
                           if (i == -1)
                               break;
                           else {
                               if (firstSourceTag == null) {
                                    firstSourceTag = fsource.substring(0, i);
                                    firstTargetTag = firstSourceTag;
                               }
                               else {
                                   firstSourceTag += fsource.substring(0, i);
                                   firstTargetTag = firstSourceTag;
                               }
                           }
                           fsource = fsource.substring(i);
                        }
                        // Erase tags from the end of the segment.
                        i = 0;
                        // Trailing runs are prepended, so lastSourceTag keeps document order.
                        while (fsource.trim().endsWith(">")) {
                            i = lastTagsIndex(fsource);
                            if (i == -1)
                                break;
                            else {
                                if (lastSourceTag == null) {
                                    lastSourceTag = fsource.substring(i);
                                    lastTargetTag = lastSourceTag;
                                }
                                else {
                                    lastSourceTag = fsource.substring(i) + lastSourceTag;
                                    lastTargetTag = lastSourceTag;
                                }
                            }     
                            fsource = fsource.substring(0, i);
                        }                   
                    }
                    else {
                        // Erase tags from the start of the segment.
                        i = 0;                
                        // With a target, tags are stripped only while both sides start with tags,
                        // one run from each side per pass.
                        while (fsource.startsWith("<x") && ftarget.startsWith("<x")) {
                           i = firstTagsIndex(fsource);
                           int j = firstTagsIndex(ftarget);
                           if (i == -1 || j == -1)
                               break;
                           else {
                               if (firstSourceTag == null && firstTargetTag == null) {
                                    firstSourceTag = fsource.substring(0, i);
                                    firstTargetTag = ftarget.substring(0, j);
                               }
                               else {
                                   firstSourceTag += fsource.substring(0, i);
                                   firstTargetTag += ftarget.substring(0, j);
                               }
                           }
                           fsource = fsource.substring(i);
                           ftarget = ftarget.substring(j);
                        }
                        // Leading tags that differ between source and target are kept.
                        if (firstSourceTag != null && firstTargetTag != null && !firstSourceTag.equals(firstTargetTag)) {
                            firstSourceTag = null;
                            firstTargetTag = null;
                            // Both sides go back to their full text; the trailing strip below then
                            // works on these full strings.
                            fsource = sarr[0];
                            ftarget = tarr[0];
                        }
                        // Erase tags from the end of the segment.
                        i = 0;
                        while (fsource.trim().endsWith(">") && ftarget.trim().endsWith(">")) {
                            i = lastTagsIndex(fsource);
                            int j = lastTagsIndex(ftarget);
                            if (i == -1 || j == -1)
                                break;
                            else {
                                if (lastSourceTag == null && lastTargetTag == null) {
                                    lastSourceTag = fsource.substring(i);
                                    lastTargetTag = ftarget.substring(j);
                                }
                                else {
                                    lastSourceTag = fsource.substring(i) + lastSourceTag;
                                    lastTargetTag = ftarget.substring(j) + lastTargetTag;
                                }
                            }    
                            fsource = fsource.substring(0, i);
                            ftarget = ftarget.substring(0, j);
                        }
                        // Trailing tags that differ between source and target are kept.
                        if (lastSourceTag != null && lastTargetTag != null && !lastSourceTag.equals(lastTargetTag)) {
                            firstSourceTag = null;
                            firstTargetTag = null;
                            lastSourceTag = null;
                            lastTargetTag = null;
                            // A trailing mismatch also drops any leading tags already cut,
                            // restoring both full strings.
                            fsource = sarr[0];
                            ftarget = tarr[0];                            
                        }

                        // In uncleaned files the trailing target tags of the last segment are also cut off.
                        if (xliff.isUncleaned && checkno == tunits.size() && lastTargetTag == null) {
                            // checkno equals the list size only when the loaded unit is the last
                            // one, since checkno already points one past it.
                            i = 0;
                            while (ftarget.endsWith(">")) {
                                i = lastTagsIndex(ftarget);
                                if (i == -1)
                                    break;
                                else {
                                    if (lastTargetTag == null) {
                                        lastTargetTag = ftarget.substring(i);
                                    }
                                    else {
                                        lastTargetTag = ftarget.substring(i) + lastTargetTag;
                                    }
                                }     
                                ftarget = ftarget.substring(0, i);
                            }
                        }
                    }
                }

                // Checked again after cutting, since stripping boundary tags can leave a target
                // with no text.
                if (ftarget.length() > 0) {
                    boolean hasString = XMLHelper.hasStringContent(ftarget);
                    if (!hasString)
                        ftarget = "";
                }
                // An empty target whose source ends with an abbreviation is joined automatically.
                if (ftarget.length() == 0 && Abbreviations.endsWithAbbreviation(fsource))
                    autoJoin = true;
                
                isTargetSegEmpty = false;
                // With autoJoin set the editor stays empty so checkNextTU can join before the user
                // sees the segment.
                if (!autoJoin) {
                    // Matching, glossary and full texts from getSourceElements go to the lookups
                    // before the source is set, which may start automatic matching.
                    workflow.setLookupSegments(sarr[1], sarr[2], sarr[3]);
                    if (ftarget.length() > 0) {
                        countTargetWords = false;
                        workflow.setTarget(ftarget);
                        workflow.setSource(fsource, AppPreferences.automaticMatching);
                    }
                    else {
                        countTargetWords = true;
                        String s = tucheck.getSegmentUnconfirmed();
                        // Unconfirmed user edits are restored.
                        if (s != null && s.length() > 0) {
                            // Reset for the next segment
                            tucheck.setSegmentUnconfirmed(null);
                            workflow.setTarget(s);
                        }
                        // Number segments are transferred to the target.
                        else if (AppPreferences.autonumbers && (tucheck.number || tucheck.numberTagged)) {
                            String targetNumber = null;
                                // replaceCharacters applies first; a successful locale formatting
                                // then overrides it, and with neither the source number is copied
                                // unchanged.
                                if (AppPreferences.replaceAtTransfer) {
                                    String rep = WorkflowView.replaceCharacters(fsource);
                                    if (!rep.equals(fsource))
                                        targetNumber = rep;
                                }
                                if (AppPreferences.formatnumbers) {
                                    String fn = NumbersHelper.formatLocaleNumber(fsource);
                                    if (fn != null)
                                        targetNumber = fn;
                                }
                                if (targetNumber != null)
                                    workflow.setTarget(targetNumber);
                                else
                                    workflow.setTarget(fsource);
                        }
                        isTargetSegEmpty = true;
                        workflow.setSource(fsource, AppPreferences.automaticMatching);
                    }
                    workflow.showfreqWords(fsource, false);

                    // Resets the edited flag.
                    topui.getTargetView().setEdited(false);
                }
                // Kept for the alt-trans check in updateTU.
                targetSegmentVersion = ftarget;
            }
        }  
        
        // Restores change tracking for the new segment.
        trackingChanges = topui.getTrackingChanges();
        if (trackingChanges != null)
            trackingChanges.track(AppPreferences.recordChanges);
    }
    
    /**
     * Backward counterpart of setNextTU: moves from checkno toward unit 0 to the first unit
     * passing the skip rules, loads it and leaves checkno one before it. Unlike setNextTU only
     * skipTranslated and skipReviewed are tested for those checks, the jump preferences are
     * neither used nor reset, and autoJoin is ignored.
     */
    private void setPrevTU() {
        TrackingChanges trackingChanges = topui.getTrackingChanges();
        if (trackingChanges != null)
            trackingChanges.clear();

        xliff.saved = false;
        workflow.setSource("", false);
        workflow.setTarget("");
        boolean isQA = project.isQAFilterWorkflow();
        boolean forwardCheck = false;
        // Restore tags merging if it was disabled.
        if (suspendTagsMerging) {
            AppPreferences.mergeNeighboringTags = true;
        }
        while (checkno >= 0) {
            // The first unit is not passed over by skip preferences, so a backward pass stops
            // there.
            if (checkno == 0)
                noskip = true;
            Object o = tunits.get(checkno);
            if (o == null || !(o instanceof XLIFFUnit)) {
                tucheck = null;
                checkno--;
                continue;
            }
            else
                tucheck = (XLIFFUnit) o;
            if (tucheck.locked && AppPreferences.skipLocked) {
                tucheck = null;
                checkno--;
                continue;
            }
            // Hidden segments.
            if (!tucheck.translate) {
                tucheck = null;
                checkno--;
                continue;
            }
            if (AppPreferences.skipTranslated && !noskip && !isQA) {
                String ts = tucheck.getTargetText().trim();
                if (ts.length() > 0) {
                    tucheck = null;
                    checkno--;
                    continue;
                }
            }
            else {
                if (AppPreferences.skipPerfectMatches && tucheck.getMatch() > 99 && tucheck.getMatchType() == 1 && !noskip && !isQA) {
                    tucheck = null;
                    checkno--;
                    continue;
                }
                else
                if (AppPreferences.skipAutoMatches && (tucheck.getMatchType() == 2 || tucheck.getMatchType() == 3) && !noskip && !isQA) {
                    tucheck = null;
                    checkno--;
                    continue;
                }
                else
                if (AppPreferences.skipRepetions && tucheck.repetition && !noskip && !isQA) {
                    String ts = tucheck.getTargetText().trim();
                    if (ts.length() > 0) {
                        tucheck = null;
                        checkno--;
                        continue;
                    }
                }
                else 
                if (AppPreferences.skipNoLetters && !noskip && !isQA && isNoLetterSegment(tucheck)) {
                    tucheck = null;
                    checkno--;
                    continue;
                }
                else
                if (AppPreferences.skipNumbers && tucheck.number && !noskip && !isQA) {
                    tucheck = null;
                    checkno--;
                    continue;
                }
                else
                if (AppPreferences.skipReviewed && !noskip && !isQA) {
                    XMLElement tut = tucheck.getTarget();
                    if (tut != null) {
                        int state = tucheck.getState();
                        // Running below 0 wraps once to the last unit; running below it again sets
                        // noskip and stops at unit 0.
                        if (state == 1 || state == 2) {
                            tucheck = null;
                            checkno--;
                            if (checkno < 0) {
                                if (!forwardCheck) {
                                    forwardCheck = true;
                                    checkno = tunits.size() - 1;
                                }
                                else {
                                    noskip = true;
                                    checkno = 0;
                                }
                            }
                            
                            continue;
                        }
                    }
                }  
            }
            // Empty source segments of external tool XLIFF files get the source copied to target.
            if (xliff.isExternalToolXLIFF) {
                String s = tucheck.getSourceText();
                if (s.trim().length() == 0) {
                    copySourceToTarget(tucheck);
                    tucheck = null;
                    checkno--;
                    continue;
                }
                // Empty the previous locks.
                xlocksSource.clear();
                xlocksTarget.clear();
            }
            noskip = false;
            pb.setValue(checkno);
            XliffView view = xliff.getView();
            if (AppPreferences.replaceAndEdit)
                view.replaceBeforeEdit(tucheck);
            tucheck.current = true;
            view.browseToUnit(checkno);
            tucheck.current = false;
            // Leaves the cursor one before the loaded unit.
            checkno--;
            break;
        }
        if (tucheck != null) {
            XMLElement stuv = tucheck.getSource();
            XMLElement ttuv = tucheck.getTarget();
            if (stuv != null) {
                List slist = stuv.getChildren();
                List tlist = null;
                if (ttuv != null) {
                    tlist = ttuv.getChildren();
                }
                // A missing target element is created.
                else {
                    ttuv = new DefaultXMLElement();
                    ttuv.setName("target");
                    // State and language only for plain XLIFF 1.x files.
                    if (!xliff.isExternalToolXLIFF && !xliff.isTXML && xliffVersion == 1) {
                        ttuv.setAttribute("state", "new");
                        ttuv.setAttribute("xml:lang", xliff.getCurrentFile().getAttribute("target-language"));
                    }
                    tucheck.setTarget(ttuv);
                    tlist = ttuv.getChildren();
                }
                // Tags are renumbered from x0 for this unit.
                smap.clear();
                stags = -1;
                tmap.clear();
                ttags = -1;
                hiddenNontransTags.clear();
                firstSourceTag = null;
                firstTargetTag = null;
                lastTargetTag = null;
                lastSourceTag = null;
                rangeID = -1;
                String[] sarr = getSourceElements(slist, true);
                String[] tarr = getTargetElements(tlist, true);
                String fsource = sarr[0];
                String ftarget = tarr[0];
                boolean isTargetEmpty = false;
                // Some empty translations have multiple tag pairs with no contents.
                // In CT XLIFF this situation is valid and should not be internally treated.
                if (!xliff.isCafeTranXLIFF) {
                    if (ftarget.length() > 0) {
                        boolean hasString = XMLHelper.hasStringContent(ftarget);
                        if (!hasString) {
                            ftarget = "";
                            isTargetEmpty = true;
                        }
                    }
                    else
                        isTargetEmpty = true;
                }
                else if (tlist.isEmpty())
                    isTargetEmpty = true;
                
                // Boundary tags are cut off from the edited segments.
                if (AppPreferences.hideBoundaryTags || tucheck.first) {
                    int i;
                    if (isTargetEmpty) {
                        // Erase tags from the start of the segment.
                        i = 0;                
                        while (fsource.startsWith("<x")) {
                           i = firstTagsIndex(fsource);
                           if (i == -1)
                               break;
                           else {
                               if (firstSourceTag == null) {
                                    firstSourceTag = fsource.substring(0, i);
                                    firstTargetTag = firstSourceTag;
                               }
                               else {
                                   firstSourceTag += fsource.substring(0, i);
                                   firstTargetTag = firstSourceTag;
                               }
                           }
                           fsource = fsource.substring(i);
                        }
                        // Erase tags from the end of the segment.
                        i = 0;
                        while (fsource.trim().endsWith(">")) {
                            i = lastTagsIndex(fsource);
                            if (i == -1)
                                break;
                            else {
                                if (lastSourceTag == null) {
                                    lastSourceTag = fsource.substring(i);
                                    lastTargetTag = lastSourceTag;
                                }
                                else {
                                    lastSourceTag = fsource.substring(i) + lastSourceTag;
                                    lastTargetTag = lastSourceTag;
                                }
                            }     
                            fsource = fsource.substring(0, i);
                        }                   
                    }
                    else {
                        // Erase tags from the start of the segment.
                        i = 0;                
                        while (fsource.startsWith("<x") && ftarget.startsWith("<x")) {
                           i = firstTagsIndex(fsource);
                           int j = firstTagsIndex(ftarget);
                           if (i == -1 || j == -1)
                               break;
                           else {
                               if (firstSourceTag == null && firstTargetTag == null) {
                                    firstSourceTag = fsource.substring(0, i);
                                    firstTargetTag = ftarget.substring(0, j);
                               }
                               else {
                                   firstSourceTag += fsource.substring(0, i);
                                   firstTargetTag += ftarget.substring(0, j);
                               }
                           }
                           fsource = fsource.substring(i);
                           ftarget = ftarget.substring(j);
                        }
                        // Leading tags that differ between source and target are kept.
                        if (firstSourceTag != null && firstTargetTag != null && !firstSourceTag.equals(firstTargetTag)) {
                            firstSourceTag = null;
                            firstTargetTag = null;
                            fsource = sarr[0];
                            ftarget = tarr[0];
                        }
                        // Erase tags from the end of the segment.
                        i = 0;
                        while (fsource.trim().endsWith(">") && ftarget.trim().endsWith(">")) {
                            i = lastTagsIndex(fsource);
                            int j = lastTagsIndex(ftarget);
                            if (i == -1 || j == -1)
                                break;
                            else {
                                if (lastSourceTag == null && lastTargetTag == null) {
                                    lastSourceTag = fsource.substring(i);
                                    lastTargetTag = ftarget.substring(j);
                                }
                                else {
                                    lastSourceTag = fsource.substring(i) + lastSourceTag;
                                    lastTargetTag = ftarget.substring(j) + lastTargetTag;
                                }
                            }    
                            fsource = fsource.substring(0, i);
                            ftarget = ftarget.substring(0, j);
                        }
                        // Trailing tags that differ between source and target are kept.
                        if (lastSourceTag != null && lastTargetTag != null && !lastSourceTag.equals(lastTargetTag)) {
                            firstSourceTag = null;
                            firstTargetTag = null;
                            lastSourceTag = null;
                            lastTargetTag = null;
                            fsource = sarr[0];
                            ftarget = tarr[0];
                        }

                        // In uncleaned files the trailing target tags of the last segment are also cut off.
                        if (xliff.isUncleaned && checkno + 2 == tunits.size() && lastTargetTag == null) {
                            // checkno + 2 equals the list size only for the last unit: with 10
                            // units, loading unit 9 leaves checkno at 8.
                            i = 0;
                            while (ftarget.endsWith(">")) {
                                i = lastTagsIndex(ftarget);
                                if (i == -1)
                                    break;
                                else {
                                    if (lastTargetTag == null) {
                                        lastTargetTag = ftarget.substring(i);
                                    }
                                    else {
                                        lastTargetTag = ftarget.substring(i) + lastTargetTag;
                                    }
                                }     
                                ftarget = ftarget.substring(0, i);
                            }
                        }
                    }
                }

                if (ftarget.length() > 0) {
                    boolean hasString = XMLHelper.hasStringContent(ftarget);
                    if (!hasString)
                        ftarget = "";
                }
                // Unlike setNextTU, the editor is always filled here, even when the source ends
                // with an abbreviation.
                workflow.setLookupSegments(sarr[1], sarr[2], sarr[3]);

                isTargetSegEmpty = false;
                if (ftarget.length() > 0) {
                    countTargetWords = false;
                    workflow.setTarget(ftarget);
                    workflow.setSource(fsource, AppPreferences.automaticMatching);
                }
                else {
                    countTargetWords = true;
                    String s = tucheck.getSegmentUnconfirmed();
                    // Unconfirmed user edits are restored.
                    if (s != null && s.length() > 0) {
                        // Reset for the next segment
                        tucheck.setSegmentUnconfirmed(null);
                        workflow.setTarget(s);
                    }
                    // Number segments are transferred to the target.
                    else if (AppPreferences.autonumbers && (tucheck.number || tucheck.numberTagged)) {
                        String targetNumber = null;
                        if (AppPreferences.replaceAtTransfer) {
                            String rep = WorkflowView.replaceCharacters(fsource);
                            if (!rep.equals(fsource))
                                targetNumber = rep;
                        }
                        if (AppPreferences.formatnumbers) {
                            String fn = NumbersHelper.formatLocaleNumber(fsource);
                            if (fn != null)
                                targetNumber = fn;
                        }
                        if (targetNumber != null)
                            workflow.setTarget(targetNumber);
                        else
                            workflow.setTarget(fsource);
                    }
                    isTargetSegEmpty = true;
                    workflow.setSource(fsource, AppPreferences.automaticMatching);
                }
                workflow.showfreqWords(fsource, false);
                // Resets the edited flag.
                topui.getTargetView().setEdited(false);

                targetSegmentVersion = ftarget;
            }
        }  
        
        // Restores change tracking for the new segment.
        trackingChanges = topui.getTrackingChanges();
        if (trackingChanges != null)
            trackingChanges.track(AppPreferences.recordChanges);
   }
    
    /**
     * Writes text into elem as plain content when neither side had tags, otherwise by parsing the
     * tagged text against smap and tmap. Returns false when the tags cannot be parsed, which
     * aborts the split.
     */
    private boolean makeSplitTU(XMLElement elem, String text) {
        // Tags are not defined at all, so we just set the contents.
        if (stags < 0 && ttags < 0) {
            List list = elem.getChildren();
            list.clear();
            elem.setContent(0, text);
        }
        // Some tags are defined.
        else {
            boolean correct = XMLHelper.parseSegment(elem, smap, tmap, text, true);
            if (!correct)
                return false;
        }
        return true;
    }
    
    /**
     * Stores the edited text into virtualTU as updateTU stores a unit, then hands the children of
     * the merged target to the joined units by position, sets their status from the toolbar and
     * clears their join marks. No memory is updated here. Returns false, keeping the joined
     * segment open, when the target fails to parse or its tag count differs from the source.
     */
    public boolean updateVirtualTU() {
        String source = workflow.getSource();
        String target = workflow.getTarget();

        // Segments for assembling are recognized by a ? symbol in the beginning.
        if (source.length() > 0 && source.charAt(0) == '?') {
            source = AssembleParser.clearSegmentPattern(source);
            target = AssembleParser.clearSegmentPattern(target);
        }
        else if (target.length() > 0 && target.charAt(0) == '?') {
            source = AssembleParser.clearSegmentPattern(source);
            target = AssembleParser.clearSegmentPattern(target);
        }
        
        // An empty target is either filled with the source when copysource is on or flagged, so
        // the tag count check below skips it.
        boolean emptyTarget = false;
        if (target.length() == 0) {
            if (AppPreferences.copysource)
                target = source;
            else
                emptyTarget = true;
        }
        // Missing source tags may be transferred to the target.
        else {
            // Tags are transferred only when the source has tags.
            if (stags >= 0) {
                if (transferTags || AppPreferences.autoTransferTags) {
                    target = XMLHelper.tansferMissingTags(source, target);
                }
            }
        }
        if (firstSourceTag != null)
            source = firstSourceTag + source;
        if (firstTargetTag != null)
            target = firstTargetTag + target;
        if (lastSourceTag != null)
            source = source + lastSourceTag;
        if (lastTargetTag != null)
            target = target + lastTargetTag;

        XMLElement tarXML = virtualTU.getTarget();
        // Tags are not defined at all, so we just set the contents.
        if (stags < 0 && ttags < 0) {
            tarXML.getChildren().clear();
            tarXML.setContent(0, target);
            if (AppPreferences.editSource) {
                XMLElement srcXML = virtualTU.getSource();
                srcXML.getChildren().clear();
                srcXML.setContent(0, source);
            }
        }
        // Some tags are defined.
        else {
            // Locked elements of external tool XLIFF files are mapped for the target.
            if (xliff.isExternalToolXLIFF && xlocksSource.size() > 0) {
                Set keys = xlocksSource.keySet();
                tmap.clear();
                // Also target locks can be defined!
                if (!xlocksTarget.isEmpty()) {
                    Collection values = xlocksTarget.values();
                    Iterator valuesIterator = values.iterator();
                    int kindex = 0;
                    Iterator it = keys.iterator();
                    // The first source lock names, as many as there are target locks, are mapped
                    // in order to the target's own lock elements and removed from xlocksSource
                    // through the key iterator. Example: source locks x1, x4, x6 and one target
                    // lock T map x1 to T.
                    while (it.hasNext() && kindex < xlocksTarget.size()) {
                        String s = it.next().toString();
                        it.remove();
                        kindex++;
                        XMLElement targetLock = (XMLElement) valuesIterator.next();
                        tmap.put(s, targetLock);
                    }
                }
                // New locked elements are created for the remaining source locks.
                Collection xelems = xlocksSource.values();
                // Each remaining source lock gets a newly created locked element, matched by
                // order; in the example x4 and x6 get the first and second new elements.
                if (!xelems.isEmpty()) {
                    FileBody body = xliff.getCurrentFile().getBody();
                    XMLElement[] xelements = body.createSDLLockedElement(xelems);
                    int xindex = 0;
                    Iterator it = keys.iterator();
                    while (it.hasNext()) {
                        String s = it.next().toString();
                        tmap.put(s, xelements[xindex]);
                        xindex++;
                    }
                }
            }
            // On a parse failure the timers stop and the joined segment stays open.
            boolean correct = XMLHelper.parseSegment(tarXML, smap, tmap, target, true);
            if (!correct) {
                WorkflowManager man = wview.getWorkflowManager();
                man.stopTimer();
                man.standByTimer(false);
                return false;
            }
            if (AppPreferences.editSource) {
                XMLElement srcXML = virtualTU.getSource();
                XMLHelper.parseSegment(srcXML, smap, tmap, source, false);
            }
            // A tag count mismatch on a non-empty target opens a dialog and returns false so the
            // user can fix the target; choosing the first option, automatic transfer, sets
            // transferTags so the next store copies the missing tags. Uncleaned, Text and external
            // tool formats are not checked.
            if (!WorkflowManager.suspendQATagsCheck) {
                int i = XMLHelper.countTags(source);
                int j = XMLHelper.countTags(target);
                if (i != j && !emptyTarget) {
                    String formatName = xliff.getFormat();
                    // Do not check if Uncleaned or if converted to text.
                    if (formatName.indexOf("Uncleaned") == -1 && !formatName.startsWith("Text") && !xliff.isExternalToolXLIFF) {
                        WorkflowManager man = wview.getWorkflowManager();
                        man.stopTimer();
                        man.standByTimer(false);
                        String[] options = {ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER OF TAGS"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTROLLED TRANSFER OF TAGS")};
                        int k = JOptionPane.showOptionDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER SOURCE TAGS TO TARGET. TYPE A TAG NUMBER AND PRESS ESC KEY."), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAGS QA"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTROLLED TRANSFER OF TAGS"));
                        if (k == 0)
                            transferTags = true;
                        return false;
                    }
                }
            }
            else {
                WorkflowManager.suspendQATagsCheck = true;
            }
        }
        // Toolbar state 1 maps to status 1 and state 2 to status 4 for every joined unit.
        TargetView trview = topui.getTargetView();
        int state = trview.getTUState();
        // The translation is distributed to the joined units.
        if (joinedTUs != null) {
            XMLElement vt = virtualTU.getTarget();
            List vts = vt.getChildren();
            int i = 0;
            // Children of the merged target are handed out in order: a mrk child replaces the
            // whole target content of the next joined unit, and a source or target child is
            // renamed target and becomes that unit's target. Other children consume no unit.
            // Example: mrk1 and mrk2 for units A and B give A mrk1 and B mrk2.
            Iterator iterator = vts.iterator();
            while(iterator.hasNext()) {
                Object next = iterator.next();

                if (next instanceof XMLElement) {
                    XMLElement e = (XMLElement) next;
                    String n = e.getName();
                    if (n.equals("mrk")) {
                        if (i < joinedTUs.size()) {
                            XLIFFUnit ju = (XLIFFUnit) joinedTUs.get(i);
                            XMLElement te = ju.getTarget();
                            List ch = te.getChildren();
                            if (ch != null)
                                ch.clear();
                            te.addChild(e);
                            i++;
                        }
                    }
                    else if (n.equals("source") || n.equals("target")) {
                        if (i < joinedTUs.size()) {
                            XLIFFUnit ju = (XLIFFUnit) joinedTUs.get(i);
                            XMLElement jut = ju.getTarget();
                            if (jut != null) {
                                // The old target element is removed from the unit's children
                                // before the new one is set.
                                ju.getChildren().remove(jut);
                            }
                            e.setName("target");
                            ju.setTarget(e);
                            i++;
                        }
                    }
                }
            }
            Iterator iterator1 = joinedTUs.iterator();
            while (iterator1.hasNext()) {
                XLIFFUnit next = (XLIFFUnit) iterator1.next();
                // Clears the join mark set by joinTUVirtual.
                next.join(false);
                if (state == 1)
                    xliff.setStatus(next, 1);
                else if (state == 2)
                    xliff.setStatus(next, 4);
                if (xliff.isExternalToolXLIFF)
                    next.updateParentTargetSegment();
            }
            // The joined range is finished; the next joinTUVirtual starts a new one.
            joinedTUs.clear();
            joinedTUs = null;
        }
        
        String allsource = virtualTU.getSourceText();
        String alltarget = virtualTU.getTargetText();
        if (allsource.length() > 0) {
            TranslateEvent event = mview.getTranslateEvent();
            // Fragment adjustment runs on the merged texts when the target is not empty.
            if (AppPreferences.fragmentAdjustment && alltarget.length() > 0 && event != null) {
                event.adjustSegmentFragments(allsource, alltarget);
            }
        }

        if (AppPreferences.clipboardTargetSegment) {
            // Sends the target segment to clipboard as plain text.
            if (!AppPreferences.clipboardHTMLExport)
                topui.getResourceView().addTargetToClipboard(alltarget);
            // Sends the target segment to clipboard as HTML.
            else {
                String htmlTarget = virtualTU.getTargetXMLText();
                topui.getResourceView().addHTMLTargetToClipboard(htmlTarget);
            }
        }
        // Sends the file blocks to clipboard.
        else if (clipboardMode && checkno >= tunits.size())
            project.sendCurrentBlockToClipboard();

        if (countTargetWords) {
            workflow.updateCount(alltarget);
        }
        // Clearing virtualTU sends the next updateTU down the normal path.
        virtualTU = null;

        return true;
    }
    
    /**
     * Stores the edited segment in the current unit.
     * Returns false if the target cannot be parsed or its tags do not match the source.
     */
    public boolean updateTU() {
        // Stores the editor text into tucheck: boundary tags are put back, the tagged text is
        // parsed into the target through smap and tmap, the status follows the toolbar and, unless
        // changes are tracked, the segment goes to memory. A null tucheck stores nothing and
        // returns true.
        if (virtualTU != null)
            return updateVirtualTU();
        
        if (tucheck != null) {
            String source = workflow.getSource();
            String target;
            TrackingChanges trackingChanges = topui.getTrackingChanges();
            // While changes are tracked the target is rebuilt from the styled document so
            // insertions and deletions become tagged elements.
            if (trackingChanges != null) {
                StyledDocument doc = workflow.getTargetDocument();
                target = setTrackedElements(doc);
            }
            else
                target = workflow.getTarget();

            // Segments for assembling are recognized by a ? symbol in the beginning.
            if (source.length() > 0 && source.charAt(0) == '?') {
                source = AssembleParser.clearSegmentPattern(source);
                target = AssembleParser.clearSegmentPattern(target);
            }
            else if (target.length() > 0 && target.charAt(0) == '?') {
                source = AssembleParser.clearSegmentPattern(source);
                target = AssembleParser.clearSegmentPattern(target);
            }
            
            // An empty target is either replaced by the source when copysource is on or flagged,
            // which exempts it from the tag count check and marks it as not edited.
            boolean emptyTarget = false;
            if (target.length() == 0) {
                if (AppPreferences.copysource)
                    target = source;
                else
                    emptyTarget = true;
            }
            // Missing source tags may be transferred to the target.
            else {
                // Only a source with tags can have tags to transfer.
                if (stags >= 0) {
                    if (transferTags || AppPreferences.autoTransferTags) {
                        target = XMLHelper.tansferMissingTags(source, target);
                    }
                }
            }
            // Puts back the boundary tags cut while loading. Example: editor text "Text" with
            // firstTargetTag "<x0>" and lastTargetTag "</x0>" is stored as "<x0>Text</x0>".
            if (firstSourceTag != null)
                source = firstSourceTag + source;
            if (firstTargetTag != null)
                target = firstTargetTag + target;
            if (lastSourceTag != null)
                source = source + lastSourceTag;
            if (lastTargetTag != null)
                target = target + lastTargetTag;

            XMLElement tarXML = tucheck.getTarget();
            // Tags are not defined at all, so we just set the contents.
            if (stags < 0 && ttags < 0) {
                tarXML.getChildren().clear();
                tarXML.setContent(0, target);
                // In binary mode the source is also updated.
                if (binaryMode) {
                    XMLElement srcXML = tucheck.getSource();
                    srcXML.getChildren().clear();
                    // An empty source is replaced by the target.
                    if (source.length() > 0)
                        srcXML.setContent(0, source);
                    else
                        srcXML.setContent(0, target);
                }
                else if (AppPreferences.editSource) {
                    XMLElement srcXML = tucheck.getSource();
                    srcXML.getChildren().clear();
                    srcXML.setContent(0, source);
                }
            }
            // Some tags are defined.
            else {
                // Locked elements of external tool XLIFF files are mapped for the target.
                if (xliff.isExternalToolXLIFF && xlocksSource.size() > 0) {
                    FileBody body = xliff.getCurrentFile().getBody();
                    Set keys = xlocksSource.keySet();
                    tmap.clear();
                    // Also target locks can be defined!
                    if (!xlocksTarget.isEmpty()) {
                        // As in updateVirtualTU, source lock names go first to the target's own
                        // lock elements in order and the rest to new locked elements. Example:
                        // source locks x1, x4, x6 and one target lock T map x1 to T and x4, x6 to
                        // two new elements.
                        Collection values = xlocksTarget.values();
                        Iterator valuesIterator = values.iterator();
                        int kindex = 0;
                        Iterator it = keys.iterator();
                        while (it.hasNext() && kindex < xlocksTarget.size()) {
                            String s = it.next().toString();
                            it.remove();
                            kindex++;
                            XMLElement targetLock = (XMLElement) valuesIterator.next();
                            tmap.put(s, targetLock);
                        }
                    }
                    // New locked elements are created for the remaining source locks.
                    Collection xelems = xlocksSource.values();
                    if (!xelems.isEmpty()) {
                        XMLElement[] xelements = body.createSDLLockedElement(xelems);
                        int xindex = 0;
                        Iterator it = keys.iterator();
                        while (it.hasNext()) {
                            String s = it.next().toString();
                            tmap.put(s, xelements[xindex]);
                            xindex++;
                        }
                    }
                }
                // On a parse failure the timers stop and false keeps the user on this unit.
                boolean correct = XMLHelper.parseSegment(tarXML, smap, tmap, target, true);
                if (!correct) {
                    WorkflowManager man = wview.getWorkflowManager();
                    man.stopTimer();
                    man.standByTimer(false);

                    return false;
                }

                // With source editing on, the edited source is parsed back too; its result is not
                // checked.
                if (AppPreferences.editSource) {
                    XMLElement srcXML = tucheck.getSource();
                    XMLHelper.parseSegment(srcXML, smap, tmap, source, false);
                }
                // When tag counts differ for a non-empty target, a dialog offers automatic or
                // controlled transfer and the store is refused either way; the first option sets
                // transferTags so the next attempt copies the missing tags. Uncleaned, Text and
                // external tool formats skip this check.
                if (!WorkflowManager.suspendQATagsCheck) {
                    int i = XMLHelper.countTags(source);
                    int j = XMLHelper.countTags(target);
                    if (i != j && !emptyTarget) {
                        String formatName = xliff.getFormat();
                        // Do not check if Uncleaned or if converted to text.
                        if (formatName.indexOf("Uncleaned") == -1 && !formatName.startsWith("Text") && !xliff.isExternalToolXLIFF) {
                            WorkflowManager man = wview.getWorkflowManager();
                            man.stopTimer();
                            man.standByTimer(false);
                            String[] options = {ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER OF TAGS"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTROLLED TRANSFER OF TAGS")};
                            int k = JOptionPane.showOptionDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER SOURCE TAGS TO TARGET. TYPE A TAG NUMBER AND PRESS ESC KEY."), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAGS QA"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTROLLED TRANSFER OF TAGS"));
                            if (k == 0)
                                transferTags = true;
                            return false;
                        }
                    }
                }
                else {
                    WorkflowManager.suspendQATagsCheck = true;
                }
            }
            // Marks the state of the unit to match the state of the toolbar.
            TargetView trview = topui.getTargetView();
            // Toolbar states map to unit statuses as 1 to 1, 2 to 4, 4 to 2 and 5 to 3. State 3
            // sets no status; in isCafeTranXLIFF files it keeps the previous target as an
            // alt-trans when a non-empty loaded target was changed.
            int state = trview.getTUState();
            if (state == 1)
                xliff.setStatus(tucheck, 1);
            else if (state == 2)
                xliff.setStatus(tucheck, 4);
            else if (state == 3 && xliff.isCafeTranXLIFF) {
                String currentTarget = workflow.getTarget();
                if (targetSegmentVersion != null && targetSegmentVersion.length() > 0) {
                    if (currentTarget.length() > 0) {
                        if (!currentTarget.equals(targetSegmentVersion)) {
                            createAltTransForLastVersion();
                        }
                    }
                }
            }
            else if (state == 4)
                xliff.setStatus(tucheck, 2);
            else if (state == 5)
                xliff.setStatus(tucheck, 3);
            // Target edited by user.
            if (trview.isEdited()) {
                // Only isCafeTranXLIFF files store the match label in the file.
                boolean storeMatch = false;
                if (xliff.isCafeTranXLIFF)
                    storeMatch = true;
                if (!emptyTarget) {
                    tucheck.edited = true;
                    // An edited non-empty target is marked edited and, when the labelling
                    // preferences ask for it, its match is replaced by one with score 0 and type
                    // 5.
                    if (AppPreferences.labelHT || AppPreferences.labelEdited) {
                        tucheck.removeMatch(false);
                        tucheck.setMatch(0, 5, storeMatch);
                    }
                    if (xliff.isStudioXLIFF)
                        tucheck.changeSDLMTOrigin();
                }
                else {
                    // An emptied target loses its edited mark and its match.
                    tucheck.edited = false;
                    tucheck.removeMatch(storeMatch);
                }
            }
            if (xliff.isExternalToolXLIFF)
                tucheck.updateParentTargetSegment();

            // Memory updates are skipped while changes are tracked.
            if (trackingChanges == null) {
                String allsource = tucheck.getSourceText();
                String alltarget = tucheck.getTargetText();
                if (allsource.length() > 0) {
                    // Propagation to other units is off for Uncleaned files or when the preference
                    // is off.
                    boolean prop = true;
                    // No propagation from Uncleaned format segments or when propagation is off.
                    if (xliff.isUncleaned || !AppPreferences.propagate)
                        prop = false;
                    xliff.addToMemory(allsource, tucheck, prop, true);
                    TranslateEvent event = mview.getTranslateEvent();
                    if (AppPreferences.fragmentAdjustment && alltarget.length() > 0 && event != null) {
                        event.adjustSegmentFragments(allsource, alltarget);
                    }
                }
                // Per-segment clipboard export takes priority; otherwise in clipboard mode the
                // block is sent once the cursor has passed the last unit.
                if (AppPreferences.clipboardTargetSegment) {
                    // Sends the target segment to clipboard as plain text.
                    if (!AppPreferences.clipboardHTMLExport)
                        topui.getResourceView().addTargetToClipboard(alltarget);
                    // Sends the target segment to clipboard as HTML.
                    else {
                        String htmlTarget = tucheck.getTargetXMLText();
                        topui.getResourceView().addHTMLTargetToClipboard(htmlTarget);
                    }
                }
                // Sends the file blocks to clipboard.
                else if (clipboardMode && checkno >= tunits.size())
                    project.sendCurrentBlockToClipboard();

                // Only targets that were empty when loaded count as new words.
                if (countTargetWords) {
                    workflow.updateCount(alltarget);
                }
            }
        }

        return true;
    }
    
    /**
     * Adds an alt-trans to tucheck whose target holds, as plain content, the tagged target text as
     * it was when the unit was loaded.
     */
    private void createAltTransForLastVersion() {
        DefaultXMLElement target = new DefaultXMLElement();
        target.setContent(0, targetSegmentVersion);
        target.setName("target");
        AltTrans alt = new AltTrans();
        alt.setName("alt-trans");
        alt.addChild(target);
        tucheck.addChild(alt);
    }
    
    /**
     * Stores the current unit and moves to the next unit to be edited.
     */
    public void checkNextTU() {
        // Stores the open unit and loads the next one, handling the end of the list. The list is
        // the filtered units if any, else the glued units, else the file body's units; the filter
        // and glue flags then steer file switching and end handling.
        XliffFile currentFile = xliff.getCurrentFile();
        if (currentFile == null)
            return;
        boolean filter = false;
        boolean glue = false;
        boolean end = false;
        tunits = xliff.getView().getFilteredUnits();
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = currentFile.getBody();
                tunits = body.getTransUnits();
            }
            else {
                glue = true;
            }
        }
        else {
            filter = true;
        }
        // With nothing to edit the check ends; aligned projects and mode 2 restart the workflow
        // view with no workflow set.
        if (tunits.isEmpty()) {
            cancelCheck();
            if (project.align || project.mode == 2) {
                wview.getWorkflowManager().setWorkflow(null);
                wview.start();
            }
            return;
        }
        // The progress bar spans the unit count; setNextTU sets it to the loaded index.
        pb.setMinimum(0);
        pb.setMaximum(tunits.size());
        // Switching from backward to forward: checkno sits one before the open unit, so adding 2
        // aims past it. Example: unit 4 opened backward leaves 3, and 3 + 2 = 5.
        if (direction == -1)
            checkno += 2;
        // The first call starts at unit 0 with skipping off.
        if (checkno == -1) {
            setCheckStart(0);
        }
        direction = 1;
        
        // Pretranslation starts once, but not while resources are still loading at startup.
        if (!pretranslationStarted && !topui.getResourceLoader().isStartupLoading()) {
            pretranslateInMemories();
        }
        // A failed store keeps the user on the unit and clears workflow.canAppend2.
        boolean correct = updateTU();
        if (!correct) {
            workflow.canAppend2 = false;
            return;
        }
        // checkno at or past the size means the confirmed unit was the last one.
        if (checkno >= tunits.size()) {
            pb.setValue(pb.getMaximum());
            // Filtered or glued lists wrap to unit 0, except in a QA filter workflow, which stays
            // on the last unit and announces the end once.
            if (filter || glue) {
                if (project.isQAFilterWorkflow()) {
                    if (tunits.size() > 0) {
                        XliffView view = xliff.getView();
                        view.setLastTU(true);
                        view.browseToUnit(tunits.size() - 1);
                    }
                    if (!lastSegmentTranslated) {
                        wview.end();
                        lastSegmentTranslated = true;
                    }
                    return;
                }
                else
                    checkno = 0;
            }
            else if (project.align || project.mode > 1) {
                // Aligned projects and modes above 1 stay on the last unit and leave review mode;
                // the end is announced only when the file's phase is Review, once, and not in mode
                // 3.
                if (tunits.size() > 0) {
                    XliffView view = xliff.getView();
                    view.setLastTU(true);
                    view.browseToUnit(tunits.size() - 1);
                }
                project.cancelReviewMode();
                String phase = currentFile.getCurrentPhase();
                if (phase != null && phase.equals("Review") && !lastSegmentTranslated) {
                        if (project.mode != 3)
                            wview.end();
                        lastSegmentTranslated = true;
                }
                return;   
            }
            else {
               // A plain list wraps to unit 0 with skipping off, and the end is announced after
               // the next unit is loaded.
               end = true;
               checkno = 0;
               noskip = true;
            }
        }
        // Stores checkno as the last position: in the file for isCafeTranXLIFF files on a plain
        // list, in the XLIFF otherwise; filtered lists store none.
        if (!filter) {
            if (!glue && xliff.isCafeTranXLIFF)
                currentFile.setLastID(Integer.toString(checkno));
            else
                xliff.setLastID(Integer.toString(checkno));
        }
        setNextTU();
        // A filtered or glued list can hold units of other XLIFFs in the project; the XLIFF owning
        // the loaded unit becomes current and the window title follows it.
        if (tucheck != null) {
            int projectID = tucheck.getProjectID();
            if (filter || glue) {
                int currentID = xliff.getID();
                // The XLIFF of the unit becomes the current one.
                if (currentID != projectID){
                    project.setXLIFF(projectID);
                    xliff = project.getXLIFF();
                    xliff.saved = false;
                    String p = xliff.getPath();
                    if (p != null) {
                        project.setTitleForFile(p);
                    }
                }
            }
        }
        if (tucheck != null) {
            int fileID = tucheck.getFileID();
            // In filter mode the title names the file of the loaded unit; in glue mode that file
            // also becomes current.
            if (filter) {
                boolean current = xliff.isCurrentFile(fileID);
                if (!current) {
                    XliffFile xfile = xliff.getFile(fileID);
                    if (xfile != null) {
                        project.setTitleForFile(xfile.getShortName());
                    }
                }
                else {
                    project.setTitleForFile(xliff.getCurrentFile().getShortName());
                }
            }
            else if (glue) {
                boolean change = xliff.setCurrentFile(fileID);
                if (change) {
                    XliffFile xfile = xliff.getCurrentFile();
                    if (xfile != null)
                        project.setTitleForFile(xfile.getShortName());
                }
            }

            highlightSegment(false);
        }
        // Done after highlighting and file setting.
        if (autoJoin) {
            autoJoin = false;
            joinTU();
        }

        if (end && !lastSegmentTranslated) {
            if (project.mode != 3)
                wview.end();
            lastSegmentTranslated = true;
        }
    }

    /**
     * Stores the current unit and moves to the previous unit to be edited.
     */
    public void checkPreviousTU() {
        // Stores the open unit and loads the previous one, with the same list selection as
        // checkNextTU; reaching the start wraps to the last unit instead of announcing an end.
        XliffFile currentFile = xliff.getCurrentFile();
        if (currentFile == null)
            return;
        boolean filter = false;
        boolean glue = false;
        tunits = xliff.getView().getFilteredUnits();
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = currentFile.getBody();
                tunits = body.getTransUnits();
            }
            else
                glue = true;
        }
        else
            filter = true;
        int size = tunits.size();
        if (size == 0) {
            cancelCheck();
            if (project.align || project.mode == 2) {
                wview.getWorkflowManager().setWorkflow(null);
                wview.start();
            }
            return;
        }
        pb.setMinimum(0);
        pb.setMaximum(size);
        // Switching from forward to backward: unit 5 opened forward left checkno at 6, and 6 - 2 =
        // 4 aims before it.
        if (direction == 1)
            checkno -= 2;
        direction = -1;
        // Translates with the memories before first editing.
        if (!pretranslationStarted && !topui.getResourceLoader().isStartupLoading()) {
            pretranslateInMemories();
        }
        // A failed store keeps the user on the unit.
        boolean correct = updateTU();
        if (!correct) {
            return;
        }
        // Past the first unit the cursor wraps to the last one with skipping off; setCheckStart
        // resets direction, so it is set back to -1.
        if (checkno < 0) {
            int no = size - 1;
            setCheckStart(no);
            direction = -1;
        }
        if (!filter) {
            if (!glue && xliff.isCafeTranXLIFF)
                currentFile.setLastID(Integer.toString(checkno));
            else
                xliff.setLastID(Integer.toString(checkno));
        }
        setPrevTU();
        if (tucheck != null) {
            int projectID = tucheck.getProjectID();
            if (filter || glue) {
                int currentID = xliff.getID();
                // The XLIFF of the unit becomes the current one.
                if (currentID != projectID){
                    project.setXLIFF(projectID);
                    xliff = project.getXLIFF();
                    xliff.saved = false;
                    String p = xliff.getPath();
                    if (p != null) {
                        project.setTitleForFile(p);
                    }
                }
            }
        }
        if (tucheck != null) {
            int fileID = tucheck.getFileID();
            if (filter) {
                boolean current = xliff.isCurrentFile(fileID);
                if (!current) {
                    XliffFile xfile = xliff.getFile(fileID);
                    if (xfile != null) {
                        project.setTitleForFile(xfile.getShortName());
                    }
                }
                else {
                    project.setTitleForFile(xliff.getCurrentFile().getShortName());
                }
            }
            else if (glue) {
                boolean change = xliff.setCurrentFile(fileID);
                if (change) {
                    XliffFile xfile = xliff.getCurrentFile();
                    if (xfile != null)
                        project.setTitleForFile(xfile.getShortName());
                }
            }
        
            // true tells the preview the move went backward.
            highlightSegment(true);
        }
    }
    
    /**
     * Checks if the target segment was empty when the segment was opened.
     * @return 
     */
    public boolean isTargetSegmentEmpty() {
        // Set by the load methods when the target was empty; joinTU reads it to decide whether
        // typed text goes before the reloaded target.
        return isTargetSegEmpty;
    }
    
    /**
     * Returns the current TU check number.
     */
    public int getCheckTUIndex() {
        // One past the open unit after a forward move, one before it after a backward move, -1
        // before any unit.
        return checkno;
    }
    
    /**
     * Return the current checked TU.
     */
    public XLIFFUnit getCheckTransUnit() {
        return tucheck;
    }
    
    /**
     * Returns the end position of the leading tags, or -1.
     */
    private int firstTagsIndex(String s) {
        // Uses the start-tag pattern from AppPreferences; callers call it only while the text
        // starts with "<x" and cut the text at the returned end.
        int i = -1;
        Matcher m = startTagsPattern.matcher(s);
        boolean b = m.find();
        if (b)
            i = m.end();
        return i;
    } 
    
    /**
     * Returns the start position of the trailing tags, or -1.
     */
    private int lastTagsIndex(String s) {
        // Uses the end-tag pattern from AppPreferences; callers cut the text at the returned
        // start.
        int i = -1;
        Matcher m = endTagsPattern.matcher(s);
        boolean b = m.find();
        if (b)
            i = m.start();
        return i;
    } 
    
    public void setPretransationStarted(boolean pstart) {
        pretranslationStarted = pstart;
    }
    
    public boolean pretransationStarted() {
        return pretranslationStarted;
    }
    
    /**
     * Starts a background pretranslation for each local memory that has not been pretranslated.
     */
    public void pretranslateInMemories() {
        // Pretranslates from the cursor to the end of the list with each local memory in workflow
        // mode 1 that is neither pretranslate-only nor already pretranslated, each in its own
        // SwingWorker. Marking the memory pretranslated before its worker starts keeps a later
        // call from queuing it again.
        if (tunits == null)
            return;
        int from = checkno;
        int to = tunits.size();
        List mems = mview.getLocalMemories();
        // pretranslationStarted is set only when there is at least one local memory.
        if (mems.size() > 0) {
            pretranslationStarted = true;
            Iterator it = mems.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                final Memory m = (Memory) object;
                if (!m.isPretranslateOnly() && m.getWorkflowMode() == 1 && !m.isPretranslated()) {
                    String procName = m.getName() + " - " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRELIMINARY MEMORY MATCHING") + "...";
                    m.initMemoryProgress(from, to, procName);
                    SegmentParser cparser = m.getTMX().getParser();
                    // The parser cache and the memory's match pane are cleared before new matches
                    // arrive.
                    cparser.clearCache();
                    mview.clearTMPane(m);
                    m.setPretranslated(true);
                    m.setActive(true);
                    // doInBackground runs pretranslate off the event thread; done runs on the
                    // event thread and removes the progress display, refreshes the memory and
                    // deactivates it.
                    javax.swing.SwingWorker worker = new javax.swing.SwingWorker() {
                        @Override
                        public String doInBackground() {
                            pretranslate(m);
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
     * Translates the units from the current unit on with the given memory.
     */
    public void pretranslate(Memory ctm) {
        // Matches each unit from the cursor on against one memory through its parser. Locked,
        // hidden and state 1 units are skipped, as are sources that clean to blank text, and the
        // run stops when the memory is closed.
        XliffFile currentFile = xliff.getCurrentFile();
        if (currentFile == null)
            return;
        // Reassigns the shared tunits field the same way checkNextTU does.
        tunits = xliff.getView().getFilteredUnits();
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = currentFile.getBody();
                tunits = body.getTransUnits();
            }
        }
        SegmentParser cparser = ctm.getTMX().getParser();
        int from = checkno;
        // Before any unit is visited the cursor is -1, so the run starts at unit 0.
        if (from == -1)
            from = 0;

        try {
            // Copies the units to a temporary array to avoid ConcurrentModificationExceptions.
            XLIFFUnit[] units = new XLIFFUnit[tunits.size() - from];
            int n = 0;
            Iterator it = tunits.listIterator(from);
            while (it.hasNext()) {
                XLIFFUnit u = (XLIFFUnit) it.next();
                units[n] = u;
                n++;
            }
            for (XLIFFUnit tu : units) {
                if (ctm.isClosed())
                    return;
                if (tu.locked) {
                    from++;
                    continue;
                }
                // Skipped
                if (!tu.translate) {
                    from++;
                    continue;
                }
                int state = tu.getState();
                if (state == 1) {
                    from++;
                    continue;
                }
                String source = tu.getSourceText();
                if (source.length() > 0) {
                    String cs = cparser.cleanSegment(source);
                    if (cs.trim().length() > 0) {
                        cparser.translate(source, cs, tu, true);
                        ctm.update();
                    }
                }
                from++;
                // from is an absolute index, so progress is updated at units 10, 20 and so on;
                // skipped units leave it unchanged.
                if (from % 10 == 0)
                    ctm.updateMemoryProgress(from, ctm.getName(), true);
            }
        } catch (Exception ex) {
            // Any exception ends the run and is shown in a dialog.
            JOptionPane.showMessageDialog(topui, ex.getMessage(), "Pretranslation Error in " + ctm.getName(), JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Analyses the units of the current file against the given memory.
     */
    public void analyse(Memory ctm) {
        // Analyses every unit of the list, from unit 0, against one memory with the parser in
        // analyse mode. Locked, hidden and state 1 units and empty sources are not analysed, and
        // progress is reported every 10 units.
        XliffFile currentFile = xliff.getCurrentFile();
        if (currentFile == null)
            return;
        int from = 0;
        List atunits = xliff.getView().getFilteredUnits();
        if (atunits == null) {
            atunits = xliff.getView().getGluedUnits();
            if (atunits == null) {
                FileBody body = currentFile.getBody();
                atunits = body.getTransUnits();
            }
        }
        SegmentParser cparser = ctm.getTMX().getParser();
        // Analyse mode is switched off after the last unit.
        cparser.setAnalyseMode(true);
        try {
            while (from < atunits.size()) {
                Object o = atunits.get(from);
                if (o != null && o instanceof XLIFFUnit) {
                    XLIFFUnit tu = (XLIFFUnit) o;
                     if (tu.locked) {
                        from++;
                        continue;
                    }
                    // Skipped
                    if (!tu.translate) {
                        from++;
                        continue;
                    }
                    int state = tu.getState();
                    if (state == 1) {
                        from++;
                        continue;
                    }
                    String source = tu.getSourceText();
                    if (source.length() > 0) {
                        cparser.analyse(source, tu);
                     }
                }
                from++;
                if (from % 10 == 0)
                    ctm.updateMemoryProgress(from, ctm.getName(), false);
            }
            cparser.setAnalyseMode(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Highlights the current segment in the source content view and in the
     * external document, if any.
     */
    public void highlightSegment(boolean back) {
        // Shows the current segment in the HTML source preview and, outside mode 3, highlights it
        // in an external document. With reviewTargetSegments the target text is used, and an empty
        // target shows nothing.
        if (tucheck == null)
            return;
        int fileID = tucheck.getFileID();
        String s;
        if (AppPreferences.reviewTargetSegments) {
            s = tucheck.getTargetText();
            if (s.length() == 0)
                return;
        }
        else {
            s = workflow.getSegmentForAutoAssembling();
        }
        if (s != null && s.length() > 0) {
            rview.realTimeHTMLSourcePreview(s, back);
        }
        if (project.mode == 3)
            return;
        XliffFile xfile = xliff.getFile(fileID);
        int libreOfficeMode = project.getLibreOfficeMode(); 
        // When getLibreOfficeMode() is 1 the first translatable found is used: the project's for
        // the file, then the workflow's, then the resource view's external one; the range id of
        // the last loaded source is passed along.
        if (xfile != null && libreOfficeMode == 1) {
            Translatable t = project.getTranslatable(xfile);
            if (t != null)
                t.highlightSegment(rangeID, -1, s);
            else {
                t = workflow.getTranslatable();
                if (t != null)
                    t.highlightSegment(rangeID, -1, s);
                else {
                    t = rview.getExternalTranslatable();
                    if (t != null)
                        t.highlightSegment(rangeID, -1, s);
                }
            }
        }
        else if (AppPreferences.editorAPI == 1) {
            // With editor API 1 the text is searched for instead.
            rview.searchInLibreOffice(s, null);
        }
    }
    
    /**
     * Copies the source of a unit to its empty target.
     */
    private void copySourceToTarget(XLIFFUnit tu) {
        // Used for external tool units whose source is blank. A missing target is created, with
        // state new and xml:lang only for plain XLIFF 1.x; source children are added only when the
        // target has no children, so an existing translation is kept.
        XMLElement ttuv = tu.getTarget();
        if (ttuv == null) {
            ttuv = new DefaultXMLElement();
            ttuv.setName("target");
            // State and language only for plain XLIFF 1.x files.
            if (!xliff.isExternalToolXLIFF && !xliff.isTXML && xliffVersion == 1) {
                ttuv.setAttribute("state", "new");
                ttuv.setAttribute("xml:lang", xliff.getCurrentFile().getAttribute("target-language"));
            }
            tu.setTarget(ttuv);

            XMLElement stuv = tu.getSource();
            if (stuv != null) {
                List list = stuv.getChildren();
                for (int i = 0; i < list.size(); i++) {
                    Object object = list.get(i);
                    ttuv.addChild(object);
                }
            }
        }
        else {
            List tch = ttuv.getChildren();
            if (tch.isEmpty()) {
                XMLElement stuv = tu.getSource();
                if (stuv != null) {
                    List list = stuv.getChildren();
                    for (int i = 0; i < list.size(); i++) {
                        Object object = list.get(i);
                        ttuv.addChild(object);
                    }
                }            
            }
        }
    }
    
    /**
     * True when the no-letter pattern from AppPreferences is found anywhere in the unit's source
     * text; a null source gives false.
     */
    private boolean isNoLetterSegment(XLIFFUnit tu) {
        boolean noLetter = false;
        String s = tu.getSourceText();
        if (s != null) {
            Matcher m = noLetterPattern.matcher(s);
            boolean b = m.find();
            if (b) 
                noLetter = true;
        }
        return noLetter;
    }
    
    /**
     * Converts the formatting of the given tags (or of the leading source tags)
     * to simple HTML start tags.
     * @param tid tag set
     * @return the HTML start tags, or null if there are none
     */
    public String getTagsFormat(String tid) {
        // Reads the tags of tid, or the leading boundary tags of the source when tid is null, and
        // emits HTML start tags for each g element's formatting in the order b, i, u, sub, sup;
        // end tags are skipped. Example: "<x0><x1>" where x0 maps to a bold g and x1 to an italic
        // g gives "<b><i>".
        Matcher m;
        if (tid == null) {
            if (firstSourceTag == null)
                return null;
            else
                m = xtagsPattern.matcher(firstSourceTag);
        }
        else
            m = xtagsPattern.matcher(tid);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String s = m.group();
            if (s.startsWith("</"))
                continue;
            // Drops the "<" so "<x3" becomes the smap key "x3".
            s = s.substring(1);
            Object ot = smap.get(s);
            if (ot != null) {
                XMLElement elem = (XMLElement) ot;
                String name = elem.getName();
                if (name.equals("g")) {
                    String id = elem.getAttribute("id");
                    if (id != null) {
                        // The g element's id is looked up in the project's tag table.
                        Tag tag = Project.getTag(id);
                        if (tag != null) {
                            if (tag.isBold())
                                sb.append("<b>");
                            if (tag.isItalic())
                                sb.append("<i>");
                            if (tag.isUnderline())
                                sb.append("<u>");
                            if (tag.isSubscript())
                                sb.append("<sub>");
                            if (tag.isSuperscript())
                                sb.append("<sup>");
                        }
                    }
                }
            }
        }
        if (sb.length() > 0)
            return sb.toString();
        else
            return null;
    }
    
    /**
     * Converts the internal tags of the given text to their XML elements.
     * @param tid tag set
     * @param source method returns either source or target tags
     * @return the XML tags
     */
    public String getTagsXML(String tid, boolean source) {
        // Rebuilds XML for each internal tag in tid found by xtagsPattern; the name without
        // brackets is looked up in smap, or for target in tmap and then smap. Example: with x2
        // mapped to a g element with id 1, "<x2>" gives '<g id="1">' and "</x2>" gives "</g>".
        Matcher m = xtagsPattern.matcher(tid);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            boolean endTag = false;
            String s = m.group();
            if (s.startsWith("</")) {
                s = s.substring(2);
                endTag = true;
            }
            else
                s = s.substring(1);
            Object ot;
            if (source)
                ot = smap.get(s);
            else {
                ot = tmap.get(s);
                if (ot == null)
                    ot = smap.get(s);
            }
            if (ot != null) {
                XMLElement elem = (XMLElement) ot;
                String name = elem.getName();
                // Hidden placeable tags give their text, once, at the start tag.
                if (name.equals("ntr")) {
                    if (!endTag) sb.append(elem.getContent(0));
                    continue;
                }                
                // For isCafeTranXLIFF files nothing but placeable text is written.
                if (!xliff.isCafeTranXLIFF) {
                    sb.append('<');
                    if (endTag) {
                        sb.append('/');
                        sb.append(name);
                        sb.append('>');
                    }
                    else {
                        sb.append(name);
                        LinkedHashMap attrMap = elem.getAttributes();
                        if (attrMap != null) {
                            Set set = attrMap.keySet();
                            Iterator i = set.iterator();
                            while (i.hasNext()) {
                                sb.append(" ");
                                String s2 = (String) i.next();
                                sb.append(s2);
                                sb.append('=');
                                sb.append('"');
                                s2 = (String) attrMap.get(s2);
                                sb.append(s2);
                                sb.append('"');
                            }
                        }
                        sb.append('>');
                    }
                }
            }
        }
        
        return sb.toString();
    }

    /**
     * Returns the hidden non-translatable tags of the current source segment.
     */
    public ArrayList getHiddenNontranslatableTags() {
        // Each entry is a two-element array of placeable text and its tag.
        return hiddenNontransTags;
    }
    
    /**
     * Removes the current unit and moves to the next unit.
     */
    public void removeTU() {
        // Removes tucheck from the chain, the file body and the view's filtered and glued lists,
        // then moves on. Decrementing checkno makes checkNextTU aim at the unit that moved into
        // the removed unit's place: removing unit 4 with checkno 5 gives 4, now the former unit 5.
        XliffFile currentFile = xliff.getCurrentFile();
        if (currentFile == null)
            return;
        XLIFFUnit prevTU = tucheck.previousTU;
        XLIFFUnit nextTU = tucheck.nextTU;
        if (prevTU != null)
            prevTU.nextTU =  nextTU;
        if (nextTU != null)
            nextTU.previousTU = prevTU;
        currentFile.getBody().removeTransUnit(tucheck);
        List ftunits = xliff.getView().getFilteredUnits();
        if (ftunits != null)
            ftunits.remove(tucheck);
        List gunits = xliff.getView().getGluedUnits();
        if (gunits != null)
            gunits.remove(tucheck);
        checkno--;
        checkNextTU();
    }
    
    /**
     * Removes a given unit from the file and the unit lists.
     */
    private void removeTU(XLIFFUnit removeTU) {
        // Unlinks the unit from its neighbours and removes it from the current file body and the
        // view's lists without moving the cursor; the join shift loops depend on the neighbours
        // being relinked here.
        XliffFile currentFile = xliff.getCurrentFile();
        if (currentFile == null)
            return;
        XLIFFUnit prevTU = removeTU.previousTU;
        XLIFFUnit nextTU = removeTU.nextTU;
        if (prevTU != null)
            prevTU.nextTU =  nextTU;
        if (nextTU != null)
            nextTU.previousTU = prevTU;
        currentFile.getBody().removeTransUnit(removeTU);
        List ftunits = xliff.getView().getFilteredUnits();
        if (ftunits != null)
            ftunits.remove(removeTU);
        List gunits = xliff.getView().getGluedUnits();
        if (gunits != null)
            gunits.remove(removeTU);
    }
    
    /**
     * Replaces hidden placeables in the text with numbered tags.
     * Returns the tagged text, the text for matching and the full text, or null
     * if no hidden placeables are found.
     */
    private String[] findHiddenNonTranslatables(String seg, boolean source) {
        // Hidden placeables are replaced only when they are not set to be shown.
        if (AppPreferences.showHiddenPlaceables)
            return null;
        // The set contains both the plain and the regular expression placeables.
        Set set = Placeables.getPlaceablesSetHidden();
        if (set.isEmpty())
            return null;
        // arr has one slot per character of seg and keeps, for each start position, the longest
        // placeable match starting there.
        String[] arr = null;
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String place = it.next().toString();
            // A leading | marks a regular expression.
            if (place.charAt(0) == '|') {
                // The pattern is compiled from the text after the bar and cached under the full
                // key with the bar.
                String place2 = place.substring(1);
                Pattern p = Placeables.getPlaceablePattern(place);
                if (p == null) {
                    p = Pattern.compile(place2);
                    Placeables.putPlaceablePattern(place, p);
                }
                Matcher m = p.matcher(seg);
                while (m.find()) {
                    if (arr == null)
                        arr = new String[seg.length()];
                    int start = m.start();
                    String s = m.group();
                    String as = arr[start];
                    if (as == null || s.length() > as.length())
                        arr[start] = s;
                }
            }
            else {
                // A plain placeable is matched only if it occurs at all, so patterns are never
                // compiled for absent ones.
                int start = seg.indexOf(place);
                if (start != -1) {
                    Pattern p = Placeables.getPlaceablePattern(place);
                    if (p == null) {
                        String sp;
                        // Word boundaries are required where words are separated.
                        if (!AppPreferences.noWordSeparatorSourceLanguage && place.length() >= 2)
                            sp = "\\b\\Q" + place + "\\E\\b";
                        else
                            sp = "\\Q" + place + "\\E";
                        p = Pattern.compile(sp);
                        Placeables.putPlaceablePattern(place, p);
                    }
                    Matcher m = p.matcher(seg);
                    while (m.find()) {
                        if (arr == null)
                            arr = new String[seg.length()];
                        start = m.start();
                        String s = m.group();
                        String as = arr[start];
                        if (as == null || s.length() > as.length())
                            arr[start] = s;
                    }
                }
            }
        }
        if (arr == null)
            return null;
        else {
            StringBuffer sb = new StringBuffer();
            // Text for matching
            StringBuffer sb2 = new StringBuffer();
            // Full text
            StringBuffer sb3 = new StringBuffer();
            // Copies seg character by character, replacing each recorded match by a self-closing
            // xntr tag and jumping past it, so a match starting inside an earlier one is dropped.
            // Example: "Press F5 now" with placeable "F5" and stags at 0 gives "Press <xntr1/>
            // now", matching text "Press  now" (or "Press F5 now" with matchHiddenPlaceables) and
            // full text "Press F5 now".
            for (int i = 0; i < arr.length; i++) {
                String string = arr[i];
                if (string == null) {
                    sb.append(seg.charAt(i));
                    sb2.append(seg.charAt(i));
                    sb3.append(seg.charAt(i));
                }
                else {
                    DefaultXMLElement xml = new DefaultXMLElement();
                    xml.setName("ntr");
                    xml.setContent(0, string);
                    if (source) {
                        stags++;
                        int tagNo = stags;
                        String tname = "xntr" + tagNo;
                        String ntag = "<" + tname + "/>";
                        sb.append(ntag);
                        smap.put(tname, xml);
                        String[] a = new String[2];
                        a[0] = string;
                        a[1] = ntag;
                        // Source tags are remembered with their text for
                        // getHiddenNontranslatableTags.
                        hiddenNontransTags.add(a);
                        if (AppPreferences.matchHiddenPlaceables)
                            sb2.append(string);
                        sb3.append(string);
                    }
                    else {
                        // Target placeables use the target counter and tmap; only the tagged text
                        // is used on the target side.
                        ttags++;
                        int tagNo = ttags;
                        String tname = "xntr" + tagNo;
                        String ntag = "<" + tname + "/>";
                        sb.append(ntag);
                        tmap.put(tname, xml);
                    }
                    // Skips the rest of the placeable.
                    i = i + string.length() - 1;
                }
            }
            String[] arr2 = new String[3];
            arr2[0] = sb.toString();
            arr2[1] = sb2.toString();
            arr2[2] = sb3.toString();
            return arr2;
        }
    } 
    
    /**
     * Adds a tracked change element to tracking map in the workflow.
     */
    private void addTrackedChange(String id, XMLElement xml, boolean type) {
        // Registers a tracked insertion (type true) or deletion (false) found while loading the
        // target, keyed by its xt tag name. The change text is "+ " or "- " plus the element's
        // first content, or "tag" when that content is not a string.
        TrackedChange tc = new TrackedChange(tucheck);
        tc.setElement(xml);
        tc.setID(id);
        tc.setActionType(type);
        String contents;
        Object o = xml.getContent(0);
        if (o instanceof String) {
            contents = (String) xml.getContent(0);
        }
        else {
            contents = "tag";
        }
        if (type) {
            tc.setChange("+ " + contents);
        }
        else {
            tc.setChange("- " + contents);
        }
        // SDL revision properties.
        String revid = xml.getAttribute("sdl:revid");
        if (revid != null) {
            // Author and date come from the XLIFF's revision data as an [author, date] pair.
            String [] info = xliff.getTrackedElementInfo(xml);
            String author = info[0];
            String date = info[1];
            if (author != null)
                tc.setAuthor(author);
            if (date != null)
                tc.setDate(date);     
        }
        // Author and date attributes of the element.
        else {
            String author = xml.getAttribute("ct:author");
            String date = xml.getAttribute("ct:date");
            if (author != null)
                tc.setAuthor(author);
            if (date != null)
                tc.setDate(date);     
        }
            
        // The tracker is created on demand, so a target with tracked marks turns tracking on and
        // updateTU then reads the target through setTrackedElements.
        TrackingChanges trackingChanges = topui.getTrackingChanges();
        if (trackingChanges == null) {
            topui.setTrackingChanges();
            trackingChanges = topui.getTrackingChanges();
        }
        trackingChanges.addChange(tc);
    }
    
    /**
     * Converts the tracked insertions and deletions of the target document
     * into numbered tags and registers their elements.
     */ 
    private String setTrackedElements(StyledDocument doc) {
        // Rebuilds the target text from the styled document, wrapping each run of inserted or
        // deleted characters in a new numbered tag with a track attribute and registering its
        // element in tmap. Characters of embedded tag components between a "start" and an "end"
        // label are copied as they are.
        try {
            int len = doc.getLength();
            String text = doc.getText(0, len);
            boolean trackTagContents = false;
            int tracking = -1;
            String addTag = " track=\"add\"";
            String delTag = " track=\"delete\"";
            StringBuffer sb = new StringBuffer();
            // tracking holds the state of the previous character: -1 untracked, 0 insertion, 1
            // deletion.
            for (int i = 0; i < len; i++) {
                int currentTracking = -1;
                Element e = doc.getCharacterElement(i);
                AttributeSet attr = e.getAttributes();
                Object ob = attr.getAttribute(StyleConstants.ComponentAttribute);  
                // Tag components.
                if (ob != null) {
                    // Embedded components are JLabels whose "track" client property marks tag text
                    // boundaries or a tracked tag.
                    JLabel label = (JLabel) ob;
                    String prop = (String) label.getClientProperty("track");
                    if (prop != null) {
                        if (prop.equals("start")) {
                            trackTagContents = true;
                        }
                        else if (prop.equals("end")) {
                            trackTagContents = false;
                            sb.append(text.charAt(i));
                            tracking = -1;
                            continue;
                        }
                        else if (prop.equals("add")) {
                           currentTracking = 0; 
                        }
                        else if (prop.equals("delete")) {
                           currentTracking = 1; 
                        }
                    }
                }
                if (trackTagContents) {
                    sb.append(text.charAt(i));
                    tracking = -1;
                }
                else {
                    // Tracking attribute of the text.
                    if (ob == null && attr != null) {
                        String n = (String) attr.getAttribute("track");
                        if (n != null) {
                            if (n.equals("add")) {
                               currentTracking = 0; 
                            }
                            else if (n.equals("delete")) {
                               currentTracking = 1; 
                            }
                        }
                    }
                    // A change of state closes the open run, if any, and opens one for the new
                    // state. Example: "ab" untracked then "cd" inserted with ttags at 2 gives "ab"
                    // followed by an x3 add tag around "cd".
                    if (tracking != currentTracking) {
                        if (tracking == -1) {
                            if (currentTracking == 0) {
                                ttags++;
                                String name = "x" + ttags;
                                String t = "<" + name + addTag + ">";
                                sb.append(t);
                                XMLElement xe = xliff.createTrackedElement(t);
                                if (xe != null)
                                    tmap.put(name, xe);
                            }
                            else if (currentTracking == 1) {
                                ttags++;
                                String name = "x" + ttags;
                                String t = "<" + name + delTag + ">";
                                sb.append(t);
                                XMLElement xe = xliff.createTrackedElement(t);
                                if (xe != null)
                                    tmap.put(name, xe);
                            }
                            sb.append(text.charAt(i));
                        }
                        else {
                            // The open run is always the latest numbered tag, since each opening
                            // increments ttags just before.
                            String et = "</x" + ttags + ">";
                            sb.append(et);
                            if (currentTracking == 0) {
                                ttags++;
                                String name = "x" + ttags;
                                String t = "<" + name + addTag + ">";
                                sb.append(t);
                                XMLElement xe = xliff.createTrackedElement(t);
                                if (xe != null)
                                    tmap.put(name, xe);
                            }
                            else if (currentTracking == 1) {
                                ttags++;
                                String name = "x" + ttags;
                                String t = "<" + name + delTag + ">";
                                sb.append(t);
                                XMLElement xe = xliff.createTrackedElement(t);
                                if (xe != null)
                                    tmap.put(name, xe);
                            }
                            sb.append(text.charAt(i));
                        }
                    }
                    else
                        sb.append(text.charAt(i));
                    tracking = currentTracking;
                }
            }
            // Closes a run still open at the end of the text.
            if (tracking != -1) {
                String et = "</x" + ttags + ">";
                sb.append(et);    
            }
            return sb.toString();
        } catch (BadLocationException ex) {
            // On failure the empty string is returned, which updateTU treats as an empty target.
            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }
}
