/*
 * Drives segment-by-segment translation of one source text. Regular expressions split the text
 * into segments, each segment is shown in the source pane with tag labels and placeable
 * highlighting, and each finished source/target pair is stored in the project as a translation
 * unit. selectSegment and appendSegment advance a shared cursor (currentPosition, indexPosition,
 * bounds, firstTag, segBreak, currentSegment), which nextSegment, automate, align and
 * getSegmentsList read and change. For that reason prepareSegmentation, or one of the clipboard
 * setters, must build the matcher and set the start offset before any segment is selected. The
 * class also tracks session time and word counts for pace reports, and supports clipboard, image
 * and alignment modes.
 */
package translator;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.PlainDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import translator.database.TermBase;
import translator.hunspell.HunSpellChecker;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.translatables.ITTSubtitles;
import translator.translatables.MSExcelDocument;
import translator.translatables.MSOfficeDocument;
import translator.translatables.OpenOfficeDocument;
import translator.translatables.SRTSubtitles;
import translator.translatables.TextDocument;
import translator.xliff.POHandler;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffFile;

/**
 * One instance walks one source text at a time. A second instance attached through
 * setAlignmentWorkflow lets automate pair each source segment with the segment that the other
 * instance produces next.
 */
public class Workflow {

    private MainView topui;
    private MemoryView mview;
    private ProjectView prview;
    private SourceView sourceView;
    private TargetView targetView;

    /**
     * Created by startProgress with a fixed 0–100 range and zero popup delays, so the monitor
     * appears at once.
     */
    private ProgressMonitor pm;
    /**
     * Fetched lazily from the project view in setProgressBar. Several segment methods call
     * pb.setValue directly, so setProgressBar has to run before them, as start does.
     */
    private JProgressBar pb;

    private Translatable translatable;
    /**
     * The full source text being segmented. Every position field below is a character offset into
     * this string.
     */
    private String translatableText;

    /**
     * Together with endPosition, the range of translatableText that is segmented. It is taken from
     * the translatable, or set to the whole string when plain text is supplied.
     */
    private int startPosition;
    private int endPosition;
    /**
     * Offset just past the last accepted boundary, where the next search starts. The value -1
     * means no text is being walked: the end of the text was reached, or clipboard mode is waiting
     * for input.
     */
    private int currentPosition = -1;
    /**
     * Offset where the current segment starts, moved back over any carried leading blanks.
     * Together with the segment length it gives the unit position passed to createTransUnit.
     */
    private int indexPosition = -1;
    private String currentSegment;
    private Project project;
    /**
     * Kind of work in progress: 0 for a source document, 1 for clipboard listening, 2 for an image
     * unit with a URL, 3 for an image unit without one. start and listenToClipboard set it.
     */
    private int mode = 0;
    /**
     * Boundary matcher over translatableText. The segment methods call find(int), which resets it
     * and searches from the given offset, so a stale match state does no harm.
     */
    private java.util.regex.Matcher matcher;
    /**
     * Text of the last boundary matched. The next selectSegment call reads it to decide whether
     * the new segment begins with an inline tag (firstTag) or follows a break (segBreak).
     */
    private String bounds;
    /**
     * The boundary found when a search started at offset 0. automate reads a comment from it once,
     * then clears it.
     */
    private String headBounds;
    private WordCount wordCount;
    private String startTimeSessionString;
    private long pauseSessionStart;
    private long startTimeSession;
    private long pauseTimeSession;
    private long lastTimeSessions;
    private JTextPane sourcePane;
    private JTextPane targetPane;

    private String currentSource;
    private String currentTarget;

    /**
     * True when this instance produces alignment segments. It then skips word counting and some
     * tag-protection resets, and resumes from the project's alignment position instead of the last
     * position.
     */
    boolean align = false;

    /**
     * Self-closing <x .../> tag that directly precedes the current segment. It is stored in front
     * of the key and target, and its length widens the unit span.
     */
    private String firstTag;
    /**
     * Non-tag boundary text before the current segment. It is passed to createTransUnit and
     * counted by updateCount when classified.
     */
    private String segBreak;
    /**
     * Set from TextDocument.isUncleaned. When true, segmentation uses the marker pattern and
     * selectUncleanSegment, which read source and target text from the same document.
     */
    boolean unclean = false;

    /**
     * When true, selectSegment and appendSegment use each boundary match as it stands, without
     * moving trailing punctuation into the segment.
     */
    boolean noPunctuation = false;
    /**
     * When true, setSource never triggers a memory lookup, whatever its lookup argument says.
     */
    boolean noLookup = false;
    /**
     * The lookup flag that resetSegments passes to setSource when it restores the saved source
     * text. It is cleared afterwards.
     */
    boolean resetLookup = false;

    public boolean canAppend2 = true;
    /**
     * When true, start does not select the first alignment segment right away.
     */
    public boolean justStarted = false;
    private Workflow alignmentWorkflow = null;

    /**
     * Comments keyed by the leading tag of a segment, taken from spreadsheet and subtitle
     * documents. automate looks up the comment for each unit by its firstTag.
     */
    private Map commentsMap;
    /**
     * Placeables found in the source pane, as Object[]{Integer offset, String text}.
     * findPlaceablesAndTags clears it, findPlaceables fills it, and getPlaceables sorts it lazily.
     */
    private List plist = new ArrayList();
    /**
     * Maps the start offset of each recorded placeable to its end offset. findPlaceables uses it
     * to drop a shorter match that starts at the same place as a longer one.
     */
    private Map pmap = new HashMap();
    /**
     * Tags of the source pane, as Object[]{Integer tag number, String tag}, numbered from 1 in
     * order of appearance.
     */
    private List tlist = new ArrayList();
    /**
     * Static and shared by all instances. It maps a tag index to a format name, and markSourceTags
     * uses it in project type 0 to style the text around each tag. refreshSourcePane clears it
     * when source formatting is off.
     */
    public static Map formatMap = new HashMap();
    private String commentRegEx;

    /**
     * Compiled from the preference noLettersRegEx. In lookUp, a match in the auto-assembling text
     * makes the source text be copied to an empty target.
     */
    private Pattern noLetterPattern;
    /**
     * Source text with its tags, as passed to setSource. The memory view receives it along with
     * the tag-free variants below.
     */
    private String segmentTagged;
    /**
     * Up to 20 tag strings of the current source, filled by markSourceTags and passed with the
     * auto-assembling text to project.getFromMemory.
     */
    private String[] segmentTags;
    private String segmentForMemory;
    private String segmentForGlossary;
    private String segmentForAutoAssembling;
    /**
     * Text to be spoken once by lookUp. It is set from the source when ttsSpeak is 0, or from the
     * target when ttsSpeak is 1.
     */
    private String segmentForTTS;

    /**
     * Set by nextTU once a non-empty target has been stored. sendToClipboard reads it to choose
     * its status message, then clears it.
     */
    private boolean targetOut = false;

    /**
     * Localized unit names, read once per instance, for the pace and duration strings.
     */
    private String wordsName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WORDS");
    private String charactersName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHARACTERS");
    private String dayName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DAY");
    private String daysName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DAYS");
    private String hourName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HOUR");
    private String hoursName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HOURS");
    private String minuteName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MINUTE");
    private String minutesName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MINUTES");
    private String secondsName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SECONDS");

    /**
     * Last compiled boundary pattern, kept in step with matcher.
     */
    Pattern pattern;
    /**
     * Exception pattern built from abbreviations and SRX no-rules. A boundary that falls inside
     * one of its matches is skipped. It stays null when no exceptions exist.
     */
    Pattern noPattern;

    /**
     * Set by findPlaceablesAndTags so that the next getPlaceables call sorts plist once.
     */
    private boolean sortPlaceables;
    /**
     * One flag per character of the source pane text, true where a tag or a placeable sits. lookUp
     * uses it to detect segments that have nothing left to translate.
     */
    private boolean[] translatables;

    /**
     * Creates a new instance of Workflow
     */
    public Workflow(MainView topui) {
        // Collaborators are fetched from the main view first, because setStartTime reads the
        // stored project duration through project.
        this.topui = topui;
        prview = topui.getProjectView();
        mview = topui.getMemoryView();
        sourceView = topui.getSourceView();
        targetView = topui.getTargetView();
        project = prview.getProject();
        sourcePane = topui.getSourcePane();
        targetPane = topui.getTargetPane();

        noLetterPattern = Pattern.compile(AppPreferences.noLettersRegEx);

        setStartTime();
        initCount();
    }

    public void setAlignmentWorkflow(Workflow alignmentWorkflow) {
        this.alignmentWorkflow = alignmentWorkflow;
    }

    public void setPanes(JTextPane sPane, JTextPane tPane) {
        this.sourcePane = sPane;
        this.targetPane = tPane;
    }

    /**
     * A null argument is ignored, so the previous translatable stays. The comments map and the
     * unclean flag are reset before the type checks, so values from a previous document of another
     * type do not carry over.
     */
    public void setTranslatable(Translatable translatable) {
        if (translatable != null) {
            this.translatable = translatable;
            commentsMap = null;
            unclean = false;

            if (translatable instanceof MSExcelDocument) {
                MSExcelDocument tr = (MSExcelDocument) translatable;
                commentsMap = tr.getCommentsMap();
            } else if (translatable instanceof SRTSubtitles) {
                SRTSubtitles tr = (SRTSubtitles) translatable;
                commentsMap = tr.getCommentsMap();
            } else if (translatable instanceof ITTSubtitles) {
                ITTSubtitles tr = (ITTSubtitles) translatable;
                commentsMap = tr.getCommentsMap();
            } else if (translatable instanceof TextDocument) {
                TextDocument tr = (TextDocument) translatable;
                unclean = tr.isUncleaned();
            }
        }
    }

    public Translatable getTranslatable() {
        return translatable;
    }

    /**
     * The range is refreshed only when the translatable returns text. Otherwise the old range
     * stays, and start reports the missing text.
     */
    void setTranslatableText() {
        if (translatable != null) {
            translatableText = translatable.getSourceContent();
            if (translatableText != null) {
                startPosition = translatable.getStartPosition();
                endPosition = translatable.getEndPosition();
            }
        }
    }

    /**
     * Treats the whole string as the range. s must not be null.
     */
    void setTranslatableText(String s) {
        translatableText = s;

        startPosition = 0;
        endPosition = s.length();
    }

    public String getTranslatableText() {
        return translatableText;
    }

    /**
     * Uses the boundary matcher over the whole text from offset 0 when a clean text and matcher
     * exist. Otherwise it falls back to the segments already in the project, and in both cases the
     * table is rebuilt afterwards.
     */
    void findFrequentWords(Frequencer freq) {
        freq.setHTMLPane();
        if (!unclean && translatableText != null && matcher != null && currentPosition < translatableText.length()) {
            freq.findUnsegmentedHFWords(translatableText, matcher, 0);
        } else {
            freq.findProjectHFWords();
        }
        freq.setFreqWordsTable();
    }

    private String getImageURL() {
        String href = null;
        TabView tview = topui.getTabView();
        Resource r = tview.getCurrentResource();
        if (r instanceof ImageResource) {
            ImageResource ir = (ImageResource) r;
            href = ir.getHref();
        }
        return href;
    }

    /**
     * Leaves indeterminate mode and clears the bar text so that the bar shows the position.
     * Negative offsets are not applied, so a finished walk at -1 keeps the last value.
     */
    private void setProgressBar() {
        if (pb == null) {
            pb = topui.getProjectView().getProgressBar();
        }

        if (pb.isIndeterminate()) {
            pb.setIndeterminate(false);
            pb.setString(null);
        }
        if (startPosition >= 0) {
            pb.setMinimum(startPosition);
        }
        if (endPosition >= 0) {
            pb.setMaximum(endPosition);
        }
        if (currentPosition >= 0) {
            pb.setValue(currentPosition);
        }
    }

    /**
     * setUncleanSegment reads source text up to a boundary containing '{' and target text up to
     * one containing '}'. Each target therefore sits between a {N> and a <N} marker. The first
     * alternative takes a whole <N}…{N> run, with the format codes around it, as one boundary, so
     * the gap between a target and the next source yields no segment.
     */
    private void segmentUncleanText(String text) {
        StringBuilder regx = new StringBuilder();
        String rtfFormat2 = "<\\d*\\}";
        String rtfFormat3 = "\\{\\d*>";
        String rtfFormat4 = "(" + AppPreferences.segFormat + ")*<\\d*\\}[^\\{]*\\{\\d*>(" + AppPreferences.segFormat + ")*";
        String rtfFormat = AppPreferences.segFormat;
        regx.append(rtfFormat4).append("|").append(rtfFormat).append("|").append(rtfFormat2).append("|").append(rtfFormat3);
        pattern = Pattern.compile(regx.toString());
        matcher = pattern.matcher(text);
    }

    /**
     * The pattern is only the format expression, compiled with MULTILINE so that ^ and $ match at
     * line ends, and DOTALL so that .+? can run across lines. noPunctuation is set so that
     * selectSegment uses each match as it stands.
     */
    private void segmentPropsText(String text, String format) {
        StringBuilder regx = new StringBuilder();
        StringBuilder noregx = new StringBuilder();

        if (format.length() > 0) {
            regx.append(format);
        }
        pattern = Pattern.compile(regx.toString(), Pattern.MULTILINE | Pattern.DOTALL);
        matcher = pattern.matcher(text);

        if (noregx.length() > 0) {
            noPattern = Pattern.compile(noregx.toString());
        }
        noPunctuation = true;
    }

    /**
     * The boundary pattern is an optional format expression followed by the first rule set
     * available: the Segmentation filter, then the translatable's own rule, then the SRX
     * yes-rules, then the preference value as a regex. Abbreviations and SRX no-rules form
     * noPattern. On a syntax error a dialog is shown and the previous pattern and matcher stay in
     * force.
     */
    private void segmentText(String text, String format) {
        try {
            StringBuilder regx = new StringBuilder();
            StringBuilder noregx = new StringBuilder();

            if (format.length() > 0) {
                regx.append(format);
                regx.append("|");
            }

            Set abbr = Abbreviations.getAbbreviationsSet();
            if (abbr != null) {
                Iterator it = abbr.iterator();
                while (it.hasNext()) {
                    String ab = (String) it.next();
                    // Each abbreviation is quoted literally, so {"Dr.", "e.g."} becomes
                    // \QDr.\E|\Qe.g.\E and its dots do not act as wildcards.
                    noregx.append("\\Q").append(ab).append("\\E");
                    if (it.hasNext()) {
                        noregx.append("|");
                    }
                }
            }

            Segmentation seg = topui.getSegmentation();
            String filterSegmentation = seg.getFilterSegmentation();
            if (filterSegmentation != null) {
                regx.append(filterSegmentation);
            } else {
                String fileSegmentation = null;
                if (translatable != null) {
                    fileSegmentation = translatable.getSegmentationRule();
                }
                if (fileSegmentation != null) {
                    regx.append(fileSegmentation);
                } else {
                    // Only a preference naming an .srx file uses the parsed rule lists. Any other
                    // value is itself the regex.
                    if (AppPreferences.segmentation.endsWith(".srx")) {
                        List yesRules = seg.getYesRules();
                        List noRules = seg.getNoRules();

                        if (!yesRules.isEmpty()) {
                            Iterator it = yesRules.iterator();
                            while (it.hasNext()) {
                                String rule = (String) it.next();
                                regx.append(rule);
                                if (it.hasNext()) {
                                    regx.append("|");
                                } else {
                                    // The final \z makes the end of the text a boundary, so a last
                                    // sentence without closing punctuation is still returned.
                                    regx.append("|\\z");
                                }
                            }

                        } else {
                            regx.append(AppPreferences.segmentation);
                        }

                        // A separator is needed only when both abbreviations and no-rules
                        // contribute alternatives.
                        if (noregx.length() > 0) {
                            if (!noRules.isEmpty()) {
                                noregx.append("|");
                            }
                        }
                        Iterator it = noRules.iterator();
                        while (it.hasNext()) {
                            String rule = (String) it.next();
                            noregx.append(rule);

                            if (it.hasNext()) {
                                noregx.append("|");
                            }
                        }
                    } else {
                        regx.append(AppPreferences.segmentation);
                    }
                }
            }

            pattern = Pattern.compile(regx.toString());
            matcher = pattern.matcher(text);

            if (noregx.length() > 0) {
                noPattern = Pattern.compile(noregx.toString());
            }
            // With tag segmentation the boundaries are tags, so punctuation is never moved into
            // the segment.
            if (AppPreferences.segmentation.equals(Segmentation.tagSeg)) {
                noPunctuation = true;
            } else {
                noPunctuation = false;
            }
        } catch (PatternSyntaxException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(topui, ex.getDescription(), "Segmentation Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the text from from up to the next accepted boundary and advances currentPosition
     * past that boundary. It returns null once currentPosition reaches endPosition, clearing the
     * source pane in interactive use.
     */
    private String selectSegment(int from) {
        if (currentPosition >= endPosition) {
            if (!autoSegmentation) {
                setSource("", false);
            }
            return null;
        }

        // The previous boundary is classified before searching. A self-closing <x .../> becomes
        // firstTag, and any other text becomes segBreak and is counted. After the first segment,
        // bounds is null and both are cleared.
        if (bounds != null) {
            if (bounds.startsWith("<x") && bounds.endsWith("/>")) {
                firstTag = bounds;
                segBreak = null;
            } else {
                firstTag = null;
                segBreak = bounds;
                updateCount(segBreak);
            }
        } else {
            firstTag = null;
            segBreak = null;
        }
        String subsegment;
        String segment = null;

        int ifrom = from;
        String leadingBlanks = null;

        // ifrom can move ahead of from when exceptions skip a boundary. The segment still starts
        // at from, so skipped boundaries stay inside it.
        while (matcher.find(ifrom)) {
            bounds = matcher.group();
            if (ifrom == 0) {
                headBounds = bounds;
            }

            int start = matcher.start();
            int end = matcher.end();

            // Checks up to 25 characters past the boundary for an exception match that starts
            // before the boundary end. Example: in "See Dr. Smith." the boundary ". " spans 6..8,
            // so offset is 8. \QDr.\E matches at 4..7, and since 4 < 8, noend is 7 and the search
            // restarts at 7, keeping "Dr." inside the sentence.
            if (noPattern != null) {
                int offset = end - ifrom;
                int maxend = end + 25;
                if (maxend < translatableText.length()) {
                    subsegment = translatableText.substring(ifrom, maxend);
                } else {
                    subsegment = translatableText.substring(ifrom, end);
                }

                Matcher noMatcher = noPattern.matcher(subsegment);
                boolean ex = false;
                int noend = -1;
                while (noMatcher.find()) {
                    String b = noMatcher.group();
                    int nostart = noMatcher.start();
                    // Exception matches at or beyond the boundary end, or containing a tag, stop
                    // the check. An exception therefore cannot hide a tag boundary.
                    if (nostart >= offset || b.indexOf("<x") != -1) {
                        break;
                    }
                    noend = noMatcher.end();
                    ex = true;
                }
                if (ex) {
                    ifrom += noend;
                    continue;
                }
            }

            // exclude final non-letter characters from segment border
            if (!bounds.startsWith("<x")) {
                // Each OTHER_PUNCTUATION character moves the cut just past it, and the first
                // whitespace stops the walk. Example: bounds ". " gives off 1, so start grows by
                // 1, the period joins the segment and bounds becomes " ".
                if (!noPunctuation) {
                    int off = 0;
                    for (int i = 0; i < bounds.length(); i++) {
                        char p = bounds.charAt(i);
                        int type = Character.getType(p);
                        if (type == Character.OTHER_PUNCTUATION) {
                            off = i + 1;
                        } else if (Character.isWhitespace(p)) {
                            off = i;
                            break;
                        }
                    }
                    if (off > 0) {
                        start += off;
                        bounds = bounds.substring(off);
                    }
                }
            }

            // from, not ifrom, is used, so the segment spans every boundary that an exception
            // skipped.
            segment = translatableText.substring(from, start);

            // During automate and getSegmentsList, autoSegmentation is true, so the document view
            // is not highlighted.
            if (!autoSegmentation) {
                if (translatable != null) {
                    if (segment.length() > 0) {
                        translatable.highlightSegment(from, start, segment);
                    }
                }
            }

            // Whitespace carried from an earlier blank piece is put back in front of the segment,
            // and indexPosition moves back by its length so the stored span still matches the
            // text.
            if (leadingBlanks != null) {
                segment = leadingBlanks + segment;
                int len = leadingBlanks.length();
                leadingBlanks = null;
                indexPosition = from - len;
            } else {
                indexPosition = from;
            }
            currentPosition = end;

            // A blank piece is not a segment. A tag boundary becomes the new firstTag and the
            // search goes on after it. When no segment is active, a whitespace boundary that
            // follows a leading tag is kept in leadingBlanks so it is not lost between the tag and
            // the text.
            if (segment.trim().length() == 0) {
                if (currentPosition >= endPosition) {
                    return null;
                }
                if (start != 0) {
                    if (bounds.startsWith("<x") && bounds.endsWith("/>")) {
                        if (currentSegment == null) {
                            if (bounds.indexOf("translatable=\"no\"") != -1) {
                                segment = selectSegment(currentPosition);
                            }
                        }
                        firstTag = bounds;
                        from = currentPosition;
                    } else {
                        if (currentSegment == null) {
                            from = currentPosition;
                            if (bounds != null) {
                                if (bounds.length() > 0) {
                                    if (firstTag != null) {
                                        if (firstTag.startsWith("<x")) {
                                            leadingBlanks = bounds;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    ifrom = currentPosition;
                    continue;
                } else {
                    String b = bounds;
                    segment = selectSegment(currentPosition);
                    if (b != null) {
                        if (b.indexOf("translatable=\"no\"") != -1) {
                            firstTag = bounds;
                            from = currentPosition;
                            ifrom = currentPosition;
                            continue;
                        }
                    }
                }
            }
            // The first non-blank segment ends the search.
            break;
        }
        return segment;
    }

    /**
     * Chooses the boundary pattern by the XLIFF file's format name. The four resource formats use
     * patterns that end at the key's '=' or at the end of the text, so only the values between
     * keys become segments. Text formats use the rules alone, all other formats add segFormat, and
     * uncleaned text uses the marker pattern.
     */
    public void prepareSegmentation() {
        if (!unclean) {
            String formatName = project.getXLIFF().getFormat();
            if (formatName.equals("Java Properties (*.properties)")) {
                String s = "\\A.+?=|$(\\s+#.+?$)+.+?=|$[^#]+?=|\\s*\\z";
                segmentPropsText(translatableText, s);
            } else if (formatName.equals("Windows .NET Resources (*.resx)")) {
                String s = AppPreferences.segFormat;
                segmentPropsText(translatableText, s);
            } else if (formatName.equals("Mac String Resources (*.strings)")) {
                commentRegEx = "/\\*.+?\\*/";
                String s = "((\\A\\s*|\";\\s+)(/\\*.+?\\*/\\s+)*.+?=[ ]*\")+|\";\\s*\\z";
                segmentPropsText(translatableText, s);
            } else if (formatName.equals("String resource header (*.loc)")) {
                String s = "\\A.+?=\\s*|$[^=]+?=\\s*|\\s*\\z";
                segmentPropsText(translatableText, s);
            } else if (formatName.startsWith("Text")) {
                String s = "";
                segmentText(translatableText, s);
            } else {
                String s = AppPreferences.segFormat;
                segmentText(translatableText, s);
            }
        } else {
            segmentUncleanText(translatableText);
        }
        // Example: with start 0, end equal to a text length of 500 and a saved last position of
        // 120, work resumes at 120. A range that stops before the text end ignores the saved
        // position.
        currentPosition = startPosition;
        int lpos = -1;
        if (align) {
            lpos = project.getAlignmentPosition();
        } else {
            lpos = project.getLastPosition();
        }
        if (lpos > startPosition) {
            if (endPosition == translatableText.length()) {
                if (lpos > 0) {
                    currentPosition = lpos;
                }
            }
        }
    }

    /**
     * Returns the text between two boundaries, preceded by the earlier boundary wrapped as <x
     * id="..."/> after XMLHelper.resolveXMLEntities. Adjacent boundaries with no text between them
     * are joined in bounds. indexPosition is set to from.
     */
    private String selectUncleanSegment(int from) {
        if (currentPosition >= endPosition) {
            setSource("", false);
            return null;
        }

        String segment = null;

        int ifrom = from;
        while (matcher.find(ifrom)) {
            String newBounds = matcher.group();
            int start = matcher.start();
            int end = matcher.end();
            segment = translatableText.substring(ifrom, start);
            currentPosition = end;
            ifrom = end;
            indexPosition = from;
            if (segment.length() == 0) {
                bounds += newBounds;
            } else {
                if (bounds != null) {
                    String xmlbounds = XMLHelper.resolveXMLEntities(bounds);
                    segment = "<x id=\"" + xmlbounds + "\"/>" + segment;
                    bounds = newBounds;
                }
                break;
            }
        }
        // When the last search reached the end of input, the remaining text and the pending
        // boundaries are added as a closing tag, and currentPosition jumps to the text length.
        if (matcher.hitEnd()) {
            String s = "";
            if (currentPosition != -1 && currentPosition < translatableText.length()) {
                s = translatableText.substring(currentPosition);
            }
            currentPosition = translatableText.length();
            String xmlbounds = XMLHelper.resolveXMLEntities(bounds + s);
            if (segment != null) {
                segment += "<x id=\"" + xmlbounds + "\"/>";
            } else {
                segment = "<x id=\"" + xmlbounds + "\"/>";
            }
        }
        return segment;
    }

    /**
     * Like selectSegment, but it does not classify the previous boundary or skip blank pieces in
     * the same way. It is used to glue the next piece onto the current segment.
     */
    private String appendSegment(int from) {
        if (currentPosition >= endPosition) {
            if (!autoSegmentation) {
                setSource("", false);
            }
            return null;
        }

        String subsegment;
        String segment = null;

        int ifrom = from;

        while (matcher.find(ifrom)) {
            bounds = matcher.group();
            int start = matcher.start();
            int end = matcher.end();

            if (noPattern != null) {
                int offset = end - ifrom;
                int maxend = end + 25;
                if (maxend < translatableText.length()) {
                    subsegment = translatableText.substring(ifrom, maxend);
                } else {
                    subsegment = translatableText.substring(ifrom, end);
                }
                Matcher noMatcher = noPattern.matcher(subsegment);
                boolean ex = false;
                int noend = -1;
                while (noMatcher.find()) {
                    String b = noMatcher.group();
                    int nostart = noMatcher.start();
                    if (nostart >= offset || b.indexOf("<x") != -1) {
                        break;
                    }
                    noend = noMatcher.end();
                    ex = true;
                }
                if (ex) {
                    ifrom += noend;
                    continue;
                }
            }

            if (!bounds.startsWith("<x")) {
                if (!noPunctuation) {
                    int off = 0;
                    for (int i = 0; i < bounds.length(); i++) {
                        char p = bounds.charAt(i);
                        int type = Character.getType(p);
                        if (type == Character.OTHER_PUNCTUATION) {
                            off = i + 1;
                        } else if (Character.isWhitespace(p)) {
                            off = i;
                            break;
                        }
                    }
                    if (off > 0) {
                        start += off;
                        bounds = bounds.substring(off);
                    }
                }
            }

            segment = translatableText.substring(from, start);

            if (!autoSegmentation) {
                if (translatable != null) {
                    if (segment.length() > 0) {
                        translatable.highlightSegment(from, start, segment);
                    }
                }
            }

            currentPosition = end;
            // An empty piece triggers a recursive call, and the boundary it jumped over is put in
            // front of the result. Example: if the boundary pattern matches <x id="2"/> directly
            // at currentPosition, followed by "Next.", the result starts with that tag.
            if (segment.length() == 0) {
                String pbounds = bounds;

                segment = appendSegment(currentPosition);
                if (pbounds != null) {
                    if (segment != null) {
                        segment = pbounds + segment;
                    }
                }
            }
            break;
        }
        return segment;
    }

    /**
     * Extends the segment in the source pane with the next one. The boundary between them is
     * inserted, followed by a space or a newline when the target text ends in one, so both panes
     * keep the same separator. At the end of the text, end() runs.
     */
    private void appSourceSegment() {
        String nbounds = bounds;
        currentSegment = appendSegment(currentPosition);
        if (currentSegment != null) {
            // While the boundary after the segment is an inline <x id=...> tag without x-break,
            // the tag and the following piece are glued on. A sentence split only by an inline tag
            // thus stays one segment, and a break tag ends it.
            while (bounds.startsWith("<x id=")) {
                if (bounds.indexOf("x-break") == -1) {
                    String prev = currentSegment + bounds;
                    String seg = appendSegment(currentPosition);
                    if (seg == null) {
                        break;
                    }
                    currentSegment = prev + seg;
                } else {
                    break;
                }
            }

            javax.swing.text.Document sdoc;
            try {
                pb.setValue(currentPosition);
                sdoc = sourcePane.getStyledDocument();
                String prev = sdoc.getText(0, sdoc.getLength());
                if (nbounds != null && prev.length() > 0) {
                    Document tdoc = targetPane.getStyledDocument();
                    String t = tdoc.getText(0, tdoc.getLength());
                    if (t.endsWith(" ")) {
                        prev += nbounds + " " + currentSegment;
                    } else if (t.endsWith("\n")) {
                        prev += nbounds + "\n" + currentSegment;
                    } else {
                        prev += nbounds + currentSegment;
                    }
                } else {
                    prev += currentSegment;
                }

                setSource(prev, AppPreferences.automaticMatching);
                showfreqWords(currentSegment, true);
                // currentSegment becomes the combined text, so nextTU stores the merged segment
                // with the position of the first one.
                currentSegment = prev;

            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // End of text: the bar is filled and end() either offers export or starts review.
            currentPosition = -1;
            pb.setValue(pb.getMaximum());
            end();
        }
    }

    /**
     * Boundaries marked translatable="no" are passed over before the real segment is selected, so
     * such content never reaches the source pane.
     */
    private void setSourceSegment() {
        while (bounds != null && bounds.indexOf("translatable=\"no\"") != -1) {
            currentSegment = selectSegment(currentPosition);
            if (currentSegment == null) {
                break;
            }
        }

        currentSegment = selectSegment(currentPosition);
        if (currentSegment != null) {
            while (bounds.startsWith("<x id=")) {
                if (bounds.indexOf("x-break") == -1) {
                    String prev = currentSegment + bounds;
                    String seg = appendSegment(currentPosition);
                    if (seg == null) {
                        break;
                    }
                    currentSegment = prev + seg;
                } else {
                    break;
                }
            }
            // Lookup follows the automaticMatching preference, so memory matching runs as soon as
            // the segment appears when that preference is on.
            pb.setValue(currentPosition);
            setSource(currentSegment, AppPreferences.automaticMatching);
            showfreqWords(currentSegment, false);
        } else {
            currentPosition = -1;
            pb.setValue(pb.getMaximum());
            end();
        }
    }

    /**
     * Reads one source/target pair from uncleaned text and stores it as a unit spanning
     * indexPosition up to currentPosition. Source pieces are joined while the boundary is a
     * self-closing tag without '{', and target pieces while it has no '}'. With no target left,
     * currentPosition becomes -1, which ends automateUncleaned's loop.
     */
    private void setUncleanSegment(int state) {
        // Starting from "" keeps selectUncleanSegment's string concatenation from producing the
        // text "null".
        if (bounds == null) {
            bounds = "";
        }
        String source = selectUncleanSegment(currentPosition);
        if (source != null) {
            int op = bounds.indexOf("{");
            while (bounds.startsWith("<x") && bounds.endsWith("/>") && op == -1) {
                String s = selectUncleanSegment(currentPosition);
                if (s == null) {
                    break;
                }
                source += s;
                op = bounds.indexOf("{");
            }
        }
        String target = selectUncleanSegment(currentPosition);
        if (target != null) {
            int op = bounds.indexOf("}");
            while (bounds.startsWith("<x") && bounds.endsWith("/>") && op == -1) {
                String s = selectUncleanSegment(currentPosition);
                if (s == null) {
                    break;
                }
                target += s;
                op = bounds.indexOf("}");
            }
            // Only a non-empty target is counted.
            int len = target.length();
            if (len > 0) {
                updateCount(target);
            }

            project.prepareTransUnit();
            project.createTransUnit(source, target, null, indexPosition, currentPosition - indexPosition, state, null);
        } else {
            currentPosition = -1;
        }
    }

    /**
     * Runs later on the Swing event thread. On first use the frequencer is created and filled with
     * frequent words before it shows those of look, with append passed through.
     */
    public void showfreqWords(final String look, final boolean append) {
        if (AppPreferences.frequencer) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Frequencer freq = topui.getFrequencer();
                    if (freq == null) {
                        topui.setFrequencer();
                        freq = topui.getFrequencer();
                        findFrequentWords(freq);
                    }
                    freq.showSegmentFreqWords(look, append);
                }
            });
        }
    }

    /**
     * Runs once the source pane is filled. It speaks the segment when ttsSpeak is below 2, copies
     * the source to the clipboard outside clipboard mode, then tries to fill an empty target from
     * memory or by copying the source. The memory view is queried unless that transfer succeeded
     * and automatic matching is off.
     */
    private void lookUp() {
        if (segmentForTTS != null) {
            if (segmentForTTS.length() > 0) {
                if (AppPreferences.ttsSpeak < 2) {
                    topui.getResourceView().speak(segmentForTTS);
                    segmentForTTS = null;
                }
            }
        }

        if (AppPreferences.clipboardSourceSegment) {
            if (mode != 1) {
                topui.getResourceView().addStringToClipboard(segmentForMemory);
            }
        }

        boolean hit = false;

        if (AppPreferences.propagateToCurrentSegment) {
            int tlength = targetPane.getDocument().getLength();
            Document sdoc = sourcePane.getDocument();
            int slength = sdoc.getLength();
            String source = null;
            // A non-blank result counts as a hit even when the target already has text. In that
            // case the existing target is left unchanged.
            String tar = (String) project.getFromMemory(segmentForAutoAssembling, segmentTags);
            if (tar != null && tar.trim().length() > 0) {
                if (tlength == 0) {
                    setTarget(tar);
                }
                hit = true;
            } else if (AppPreferences.transferNontranslatables && tlength == 0 && slength > 0) {
                if (translatables != null) {
                    try {
                        source = sdoc.getText(0, slength);
                        char[] chars = source.toCharArray();
                        // The flag array matches the pane only while the pane length equals the
                        // array size set by findPlaceablesAndTags.
                        if (chars.length == translatables.length) {
                            StringBuilder sb = new StringBuilder();
                            // Keeps only the characters not covered by tags or placeables. If none
                            // remain, or none of them is a letter, the source is copied. Example:
                            // with "Fig." as a placeable, "Fig. 3" leaves " 3" with no letter, so
                            // it is copied. For languages without word separators only an empty
                            // remainder counts.
                            for (int i = 0; i < chars.length; i++) {
                                boolean t = translatables[i];
                                if (!t) {
                                    char aChar = chars[i];
                                    sb.append(aChar);
                                }
                            }
                            boolean hasLetter;
                            if (!AppPreferences.noWordSeparatorSourceLanguage) {
                                hasLetter = false;
                                for (int i = 0; i < sb.length(); i++) {
                                    char c = sb.charAt(i);
                                    if (Character.isLetter(c)) {
                                        hasLetter = true;
                                        break;
                                    }
                                }
                            } else {
                                hasLetter = true;
                            }
                            if (sb.length() == 0 || !hasLetter) {
                                setTarget(source);
                                hit = true;
                            }
                        }
                    } catch (BadLocationException ex) {
                        Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            // The no-letter regex is checked against the auto-assembling text, while the pane text
            // is what gets copied, so any tags are copied along.
            if (!hit && AppPreferences.transferNoLetters && tlength == 0) {
                if (segmentForAutoAssembling != null) {
                    if (source == null) {
                        try {
                            source = sdoc.getText(0, slength);
                        } catch (BadLocationException ex) {
                            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                    java.util.regex.Matcher mtm = noLetterPattern.matcher(segmentForAutoAssembling);
                    boolean b = mtm.find();
                    if (b) {
                        setTarget(source);
                        hit = true;
                    }
                }
            }
        }

        if (!hit || AppPreferences.automaticMatching) {
            mview.translateSegment(segmentForMemory, segmentForGlossary, segmentForAutoAssembling, segmentTagged, true);

        }

        // Glossary text is cleared so that it is used only once.
        segmentForGlossary = null;
    }

    private void initCount() {
        wordCount = new WordCount();
    }

    /**
     * Counting is skipped during alignment and while wordCount is null. getSegmentsList sets it to
     * null so that its dry run does not inflate the totals.
     */
    public void updateCount(String target) {
        if (!align && wordCount != null) {
            if (!AppPreferences.noWordSeparatorTargetLanguage) {
                wordCount.doWordCount(target);
            } else {
                wordCount.doCJKVWordCount(target);
            }
        }
    }

    public WordCount getWordCount() {
        return wordCount;
    }

    /**
     * The project's stored date wins. The session start time is the fallback.
     */
    public String getStartTime() {
        Date d = project.getDate();
        if (d != null) {
            return d.toString();
        } else {
            return startTimeSessionString;
        }
    }

    /**
     * Rates since session start, with pauses excluded. Example: 1 h 30 min elapsed and 900 words
     * gives 900/1.5 = 600 words an hour and 900/90 = 10.0 a minute. It returns null when less than
     * a second has elapsed, before any division by zero.
     */
    public String[] getPace() {
        long now = new Date().getTime();
        long diff = (now - (startTimeSession + pauseTimeSession));
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000);

        float seconds = diffSeconds;
        float minutes = diffMinutes;
        float hours = diffHours;

        if (seconds == 0f && minutes == 0f && hours == 0f) {
            return null;
        }

        int hwords = (int) (wordCount.twords / (hours + (minutes / 60) + (seconds / 3600)));
        int hnowhitechars = (int) (wordCount.tnowhites / (hours + (minutes / 60) + (seconds / 3600)));
        int hchars = (int) (wordCount.tcharacters / (hours + (minutes / 60) + (seconds / 3600)));

        float mwords = wordCount.twords / (hours * 60 + minutes + (seconds / 60));
        mwords = wordCount.round(mwords, 1);
        int mnowhitechars = (int) (wordCount.tnowhites / (hours * 60 + minutes + (seconds / 60)));
        int mchars = (int) (wordCount.tcharacters / (hours * 60 + minutes + (seconds / 60)));

        String billing = null;
        String billing2 = null;
        // The per-minute entry appears only when a price and currency exist and at least one whole
        // minute has passed. The per-hour entry needs a whole hour as well.
        if (wordCount.tprice > 0 && wordCount.currency != null) {
            if (hours > 0) {
                float hpprice = wordCount.tprice / (hours + (minutes / 60) + (seconds / 3600));
                hpprice = wordCount.round(hpprice, 2);
                String hval = String.valueOf(hpprice);
                billing2 = hval + " " + wordCount.currency;
            }

            if (hours + minutes > 0) {
                float mins = hours * 60 + minutes + (seconds / 60);
                float mpprice = wordCount.tprice / mins;
                mpprice = wordCount.round(mpprice, 2);
                String mval = String.valueOf(mpprice);
                billing = mval + " " + wordCount.currency;
            }
        }

        String paceTotal = wordCount.twords + " " + wordsName
                + "&nbsp;&nbsp;" + wordCount.tnowhites + "/" + wordCount.tcharacters
                + " " + charactersName;

        String paceMinute;
        if (billing != null) {
            paceMinute = mwords + " " + wordsName
                    + "&nbsp;&nbsp;" + mnowhitechars + "/" + mchars + " " + charactersName;
            if (billing != null) {
                paceMinute += "&nbsp;&nbsp;" + billing;
            }
        } else {
            paceMinute = null;
        }

        String paceHour;
        if (billing2 != null) {
            paceHour = hwords + " " + wordsName
                    + "&nbsp;&nbsp;" + hnowhitechars + "/" + hchars + " " + charactersName;
            if (billing2 != null) {
                paceHour += "&nbsp;&nbsp;" + billing2;
            }
        } else {
            paceHour = null;
        }

        // Order is per minute, per hour, then totals. Separators are HTML non-breaking spaces, so
        // the caller must render HTML.
        String[] pace = new String[3];
        pace[0] = paceMinute;
        pace[1] = paceHour;
        pace[2] = paceTotal;

        return pace;
    }

    /**
     * Adds the durations stored from earlier sessions. Example: 90061000 ms gives 1 day 1 hour 1
     * minute 1 second, because hours are taken modulo 24. Singular unit names are used for 0 and
     * 1, plural names from 2.
     */
    public String getProjectDuration() {
        long now = new Date().getTime();
        long diff = (now - (startTimeSession + pauseTimeSession)) + lastTimeSessions;
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (60 * 60 * 1000 * 24);

        int seconds = (int) diffSeconds;
        int minutes = (int) diffMinutes;
        int hours = (int) diffHours;
        int days = (int) diffDays;

        String d, h, m, s;
        if (days < 2) {
            d = dayName;
        } else {
            d = daysName;
        }
        if (hours < 2) {
            h = hourName;
        } else {
            h = hoursName;
        }
        if (minutes < 2) {
            m = minuteName;
        } else {
            m = minutesName;
        }
        if (days > 0) {
            s = (days + " " + d + " " + hours + " " + h + " " + minutes + " " + m + " " + seconds + " " + secondsName);
        } else {
            s = (hours + " " + h + " " + minutes + " " + m + " " + seconds + " " + secondsName);
        }
        return s;
    }

    /**
     * Same formatting as getProjectDuration, limited to the current session minus pauses.
     */
    public String getSessionDuration() {
        long now = new Date().getTime();
        long diff = (now - (startTimeSession + pauseTimeSession));
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (60 * 60 * 1000 * 24);

        int seconds = (int) diffSeconds;
        int minutes = (int) diffMinutes;
        int hours = (int) diffHours;
        int days = (int) diffDays;

        String d, h, m, s;
        if (days < 2) {
            d = dayName;
        } else {
            d = daysName;
        }
        if (hours < 2) {
            h = hourName;
        } else {
            h = hoursName;
        }
        if (minutes < 2) {
            m = minuteName;
        } else {
            m = minutesName;
        }
        if (days > 0) {
            s = (days + " " + d + " " + hours + " " + h + " " + minutes + " " + m + " " + seconds + " " + secondsName);
        } else {
            s = (hours + " " + h + " " + minutes + " " + m + " " + seconds + " " + secondsName);
        }
        return s;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Calls must alternate, true then false. The false call adds the time since the matching true
     * call to the total pause.
     */
    public void pauseSessionTime(boolean pause) {
        Date date = new Date();
        long time = date.getTime();
        if (pause) {
            pauseSessionStart = date.getTime();
        } else {
            long pauseSessionEnd = time - pauseSessionStart;
            pauseTimeSession += pauseSessionEnd;
            pauseSessionStart = 0;
        }
    }

    /**
     * The stored project duration is parsed as milliseconds. A missing or unparseable value counts
     * as 0.
     */
    private void setStartTime() {
        Date date = new Date();
        startTimeSessionString = date.toString();
        startTimeSession = date.getTime();
        pauseTimeSession = 0;

        String s = project.getDuration();
        if (s != null) {
            try {
                lastTimeSessions = Long.parseLong(s);
            } catch (Exception e) {
                e.printStackTrace();
                lastTimeSessions = 0;
            }
        } else {
            lastTimeSessions = 0;
        }
    }

    public long getTotalDuration() {
        long now = new Date().getTime();
        return now - startTimeSession + lastTimeSessions - pauseTimeSession;
    }

    /**
     * currentPosition is set to -1 so that setClipboardSource accepts the next text.
     */
    private void listenToClipboard() {
        System.out.println("Listening...");
        mode = 1;

        firstTag = null;
        bounds = null;
        currentPosition = -1;
        topui.getResourceView().setClipboardSensitive(true);
        topui.togglePauseButton(true);
    }

    /**
     * Uses a new read-only text document as the translatable and shows a waiting message in it.
     */
    private void listenToClipboardPrev() {
        translatable = topui.getResourceView().newTextDocument(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLIPBOARD"));
        project.cancelBinaryMode();

        mode = 1;
        firstTag = null;
        bounds = null;
        currentPosition = -1;
        topui.getResourceView().setClipboardSensitive(true);
        TextDocument tr = (TextDocument) translatable;
        tr.setEditable(false);
        Document doc = tr.getDocument();
        StringBuffer sb = new StringBuffer();

        sb.append("Listening for source contents...");
        try {
            doc.insertString(0, sb.toString(), null);
        } catch (BadLocationException ex) {
            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Sends the document text to the clipboard as plain text or HTML, then replaces it with a
     * status message. targetOut decides whether the message reports a sent target. The reset to -1
     * lets the next clipboard source in.
     */
    void sendToClipboard() {
        currentPosition = -1;
        currentSegment = null;
        if (translatable instanceof TextDocument) {
            TextDocument tr = (TextDocument) translatable;
            Document doc = tr.getDocument();
            try {
                String target = doc.getText(0, doc.getLength());
                if (!AppPreferences.clipboardHTMLExport) {
                    topui.getResourceView().addTargetToClipboard(target);
                    doc.remove(0, doc.getLength());
                } else {
                    topui.getResourceView().addHTMLTargetToClipboard(target);
                    doc.remove(0, doc.getLength());
                }
                String info;
                if (targetOut) {
                    info = "Target contents sent out to the external application.\n\nListening for source contents...";
                } else {
                    info = "Listening for source contents...";
                }
                targetOut = false;

                doc.insertString(0, info, null);
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            }
            topui.toBack();
        }
    }

    /**
     * In the Alignment phase, or when the project aligns, review starts at the first unit and the
     * phase becomes Autoalignment. In the Review phase the current unit is reviewed. Otherwise the
     * user may export (0), review (1) or confirm, and the phase becomes Review in every case,
     * including a closed dialog.
     */
    private void end() {
        if (AppPreferences.autopilot) {
            WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
            if (manager != null) {
                manager.stopTimer();
            }
        }
        if (mode == 1) {
            if (translatable != null) {
            }
        } else {
            String phase = project.getPhase();
            if (project.align || (phase != null && phase.equals("Alignment"))) {
                topui.getWorkflowView().getWorkflowManager().reviewFirst();
                project.setPhase("Autoalignment");
                project.autoalign = true;
            } else {
                if (phase != null && phase.equals("Review")) {
                    topui.getWorkflowView().getWorkflowManager().reviewCurrent();
                } else {
                    String[] options = {
                        ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT CURRENT DOCUMENT"),
                        ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REVIEW SEGMENTS"),
                        ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK")
                    };
                    int i = JOptionPane.showOptionDialog(topui,
                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("READY TO EXPORT TRANSLATION."),
                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT CURRENT DOCUMENT"),
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.INFORMATION_MESSAGE,
                            null, //do not use a custom Icon
                            options, //the titles of buttons
                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT CURRENT DOCUMENT"));
                    if (i == 0) {
                        topui.getWorkflowView().end();
                    } else if (i == 1) {
                        topui.getWorkflowView().getWorkflowManager().reviewFirst();
                    }
                    project.setPhase("Review");
                }
            }
        }
    }

    /**
     * Chooses the kind of work n. Alignment forces 0, no current unit uses project.mode, a current
     * file with datatype x-clipboard gives 3, and a current binary unit gives 2. Modes 0 and 1
     * load and segment the text, mode 2 creates an image unit, and mode 3 starts clipboard
     * listening. The method returns false when the first text segment cannot be selected or
     * nothing can start.
     */
    boolean start() {
        int n = 0;
        XLIFF xliff = null;

        xliff = project.getXLIFF();
        // Nothing starts unless the flag set on the project's XLIFF is true.
        if (!xliff.isCafeTranXLIFF) {
            return false;
        }

        if (align) {
            n = 0;
        } else if (project.getCurrentTransUnit() == null) {
            n = project.mode;
        } else if (project.getCurrentBinUnit() == null) {
            XliffFile xfile = xliff.getCurrentFile();
            String format = xfile.getAttribute("datatype");
            if (format != null) {
                if (format.equals("x-clipboard")) {
                    n = 3; // listen to clipboard
                } else {
                    n = 0; // source translation
                }
            } else {
                n = 0; // source translation
            }
        } else {
            n = 2; // paper docs translation
        }


        if (n == 0 || n == 1) {
            setTranslatableText();
            if (translatable == null || translatableText == null) {
                if (translatable == null) {
                    javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO SOURCE DOCUMENT!"));
                } else {
                    javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO TEXT FOR IMPORT IN THE SOURCE DOCUMENT!"));
                }
                translatable = null;
                return false;
            }
            String href = translatable.getLocation();
            String hhref = project.getSkeletonReference();

            if (href != null) {
                if (hhref != null) {
                    // A document other than the skeleton reference is refused, except in
                    // alignment. The first document used is recorded as the reference.
                    if (!hhref.equals(href)) {
                        if (!align) {
                            javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("THE SOURCE DOCUMENT IS ALREADY SET!"));
                            return false;
                        }
                    }
                } else {
                    project.setSkeletonReference(href);
                }
            }
            project.cancelBinaryMode();
            // The cursor state is reset before prepareSegmentation, so a previous document's
            // boundary cannot become the first tag or break.
            mode = 0;
            firstTag = null;
            bounds = null;
            currentSegment = null;
            prepareSegmentation();
            setProgressBar();
        } else if (n == 2) {
            currentPosition = 0;
            translatable = null;

            int i;
            String url = null;
            url = getImageURL();
            if (url != null) {
                // Mode 2 uses the current image resource's address. Mode 3 stores an empty URL.
                // Both mark the current file as x-image.
                mode = 2;

                if (xliff != null) {
                    XliffFile xfile = xliff.getCurrentFile();
                    xfile.setAttribute("datatype", "x-image");
                }

            } else {
                if (xliff != null) {
                    XliffFile xfile = xliff.getCurrentFile();
                    xfile.setAttribute("datatype", "x-image");
                }
                mode = 3;
                url = "";
            }
            project.makeBinaryUnit(url);
            project.prepareTransUnit();
            String[] options = {
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT SOURCE AND TARGET SEGMENTS"),
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT TARGET SEGMENTS")
            };
            i = JOptionPane.showOptionDialog(topui,
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION OF IMAGES STARTED!"),
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE PAPER DOCUMENT"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                    null, options, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT TARGET SEGMENTS"));

            // Choice 0 makes the source pane editable so the user types both sides. Choice 1
            // switches to the image translation layout.
            if (i == 0) {
                topui.getSourcePane().setEditable(true);
                AppPreferences.editSource = true;
            } else if (i == 1) {
                topui.setImageTranslationInterface();
            }
        } else if (n == 3) {
            listenToClipboard();
        } else {
            return false;
        }

        indexPosition = 0;

        if (!align) {
            targetPane.requestFocusInWindow();
            // Only source-document mode selects the first segment now. For uncleaned text
            // currentSegment stays null, so that check is skipped.
            if (mode == 0 && n == 0) {
                nextSegment();
                if (!unclean) {
                    if (currentSegment == null) {
                        return false;
                    }
                }
            } else {
                project.updateViewMode(AppPreferences.projectView);
            }
        } else if (!justStarted) {
            align();
        }
        return true;
    }

    /**
     * Accepted only while idle (currentPosition -1). The text becomes the whole source, is
     * segmented with rules alone, and automate turns every segment into a unit. The method returns
     * false for null or while a text is in progress.
     */
    public boolean setClipboardSource(String source) {
        if (source == null) {
            return false;
        }
        if (currentPosition == -1) {

            sourcePane.setCaretPosition(0);
            setTranslatableText(source);

            bounds = null;
            currentSegment = null;

            currentPosition = startPosition;
            indexPosition = 0;
            segmentText(translatableText, "");
            automate();
            return true;
        }
        return false;
    }

    /**
     * Replaces the document's content with the clipboard text and resets the cursor. Then, for
     * each local memory in workflow mode 1 that is not active, it marks the memory pretranslated
     * and active and matches all segments against it on a background worker.
     */
    public boolean setClipboardSourcePrev(String source) {
        if (source == null) {
            return false;
        }
        if (translatable instanceof TextDocument) {
            if (currentPosition == -1) {
                TextDocument tr = (TextDocument) translatable;
                Document doc = tr.getDocument();
                try {
                    sourceView.resetTagProtection();
                    int len = doc.getLength();
                    if (len > 0) {
                        doc.remove(0, len);
                    }
                    doc.insertString(0, source, null);
                } catch (BadLocationException ex) {
                    Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
                }

                sourcePane.setCaretPosition(0);
                setTranslatableText();
                bounds = null;
                currentSegment = null;

                currentPosition = startPosition;
                indexPosition = 0;
                segmentText(translatableText, "");
                setProgressBar();
                List mems = mview.getLocalMemories();
                if (mems.size() > 0) {
                    Iterator it = mems.iterator();
                    while (it.hasNext()) {
                        Memory m = (Memory) it.next();
                        TermBase base = m.getTable();
                        if (base != null) {
                            m.loadDatabaseTM(base);
                        }
                        if (m.getWorkflowMode() == 1) {
                            if (!m.isActive()) { // pretranslation
                                // The segment list is built on the calling thread before the
                                // worker starts. Only the matching runs in the background.
                                List segs = getSegmentsList();
                                if (segs != null) {
                                    final SegmentParser cparser = m.getTMX().getParser();
                                    cparser.clearCache();
                                    mview.clearTMPane(m);
                                    m.setPretranslated(true);
                                    m.setActive(true);
                                    MySwingWorker worker = new MySwingWorker() {

                                        public Object construct() {
                                            pretranslate(m, segs);
                                            return null;
                                        }

                                        public void finished() {
                                            m.removeMemoryProgress();
                                            m.update();
                                            m.setActive(false);
                                        }
                                    };
                                    worker.start();
                                }
                            }
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    public List getTags() {
        return tlist;
    }

    /**
     * Sorts once after each findPlaceablesAndTags: by offset, and at equal offsets the longer text
     * first. Example: (5,"Fig."),(2,"x"),(5,"Fig. 3") becomes (2,"x"),(5,"Fig. 3"),(5,"Fig.").
     */
    public List getPlaceables() {
        if (sortPlaceables) {
            if (plist != null && plist.size() > 0) {
                sortPlaceables = false;
                Collections.sort(plist, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Object[] a1 = (Object[]) o1;
                        Object[] a2 = (Object[]) o2;
                        int i1 = ((Integer) a1[0]).intValue();
                        int i2 = ((Integer) a2[0]).intValue();
                        if (i1 < i2) {
                            return -1;
                        } else if (i1 == i2) {
                            String key1 = a1[1].toString();
                            String key2 = a2[1].toString();
                            if (key1.length() > key2.length()) {
                                return -1;
                            } else {
                                return 1;
                            }
                        } else {
                            return 1;
                        }
                    }
                });
            }
        }
        return plist;
    }

    /**
     * Adds the string to the placeables set and saves it. The current segment is not rescanned
     * here.
     */
    public void addStringToPlaceables(String pl) {
        Placeables.addPlaceable(pl);
        Placeables.savePlaceables(pl);
    }

    /**
     * Rebuilds the emptied source pane from s. Text pieces get the default or a format style, and
     * each tag gets the "Tags" style, whose component is a JLabel with its number and is protected
     * against edits. It returns the tag-free text used for lookup and records up to 20 tags in
     * segmentTags.
     */
    private String markSourceTags(StyledDocument doc, String s) {
        segmentTags = new String[20];
        int arrIndex = 0;
        StringBuilder content = new StringBuilder();
        try {
            Font font = sourcePane.getFont();
            Style style = doc.getStyle("");
            Style nstyle = doc.getStyle("Tags");
            Pattern tags;
            if (AppPreferences.mergeNeighboringTags) {
                tags = XMLHelper.getTagGroupPattern();
            } else {
                tags = XMLHelper.getTagsPattern();
            }
            Matcher ma = tags.matcher(s);
            boolean spaceTag = false;
            boolean hideFormat = false;
            String format = null;

            int st = -1;
            int en = 0;
            int tagNo = 0;
            if (AppPreferences.projectType == 3) {

                if (AppPreferences.hideBoundaryTags) {
                    format = project.getTagsFormat(null);
                }
            }
            // The pane starts empty and pieces are inserted in order, so the document offsets en
            // and st equal offsets in s and each insert appends.
            while (ma.find()) {
                st = ma.start();
                if (st >= en) {
                    String con = s.substring(en, st);
                    if (con.length() > 0) {
                        // In project type 1, a space is put before each piece unless the piece or
                        // the previous one supplies it. Words separated only by a tag therefore
                        // stay apart in the lookup text.
                        if (AppPreferences.projectType == 1) {

                            if (!spaceTag) {
                                if (!con.startsWith(" ")) {
                                    content.append(" ");
                                }
                            }
                            content.append(con);
                            if (con.endsWith(" ")) {
                                spaceTag = true;
                            } else {
                                spaceTag = false;
                            }
                        } else {
                            content.append(con);
                        }
                    }
                    String group = ma.group();

                    if (group.startsWith("<") && group.endsWith(">")) {
                        boolean nontranslatableTag;
                        // An xntr tag takes the placeables colour and turns off format styling for
                        // the rest of the segment, because hideFormat is never reset.
                        if (group.indexOf("xntr") != -1) {
                            nontranslatableTag = true;
                            hideFormat = true;
                        } else {
                            nontranslatableTag = false;
                        }

                        // The equiv-text value, found after the 12 characters of equiv-text=",
                        // goes into the lookup text. Example: equiv-text="-" adds "-" between the
                        // neighbouring words.
                        int i = group.indexOf("equiv-text=\"");
                        if (i != -1) {
                            i += 12;
                            int j = group.indexOf("\"", i);
                            if (j != -1) {
                                String br = group.substring(i, j);
                                content.append(br);
                            }
                        }

                        tagNo++;

                        String sid = Integer.toString(tagNo);
                        if (sid != null) {
                            if (AppPreferences.projectType == 3) {

                                if (group.indexOf("lock=") != -1) {
                                    sid += "L";
                                }
                            }

                            if (!AppPreferences.hideTagDetails) {
                                String n = project.getTagsXML(group, true);
                                if (n != null) {
                                    if (n.length() > 0) {
                                        sid += " " + n;
                                    }
                                }
                            }

                            JLabel label = new JLabel(sid);
                            label.setHorizontalTextPosition(SwingConstants.CENTER);
                            label.setOpaque(false);
                            int fsize;
                            // With all tags hidden, the label uses font size 0 and no border, so
                            // the tag takes no visible room.
                            if (!AppPreferences.hideAllTags) {
                                label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                                fsize = AppPreferences.tagsfontsize;
                            } else {
                                label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                                fsize = 0;
                            }
                            Font f = font.deriveFont(Font.BOLD, fsize);
                            label.setFont(f);
                            if (!nontranslatableTag) {
                                label.setForeground(new Color(AppPreferences.tagColor));
                            } else {
                                label.setForeground(new Color(AppPreferences.placeablesColor));
                            }
                            // The "Tags" style is shared. Setting its component just before each
                            // insert gives every tag its own label.
                            StyleConstants.setComponent(nstyle, label);
                        }

                        // In project type 0, the text before tag N uses formatMap entry N-1. In
                        // project type 3, the format for the text after a tag comes from
                        // project.getTagsFormat. Each format is used once and then cleared.
                        if (AppPreferences.projectType == 0) {

                            format = (String) formatMap.get(tagNo - 1);
                        }
                        if (format != null && !hideFormat) {
                            MutableAttributeSet fstyle = StyleHelper.getStyleForFormat(format);
                            doc.insertString(en, con, fstyle);
                            format = null;
                        } else {
                            doc.insertString(en, con, style);
                        }

                        doc.insertString(st, group, nstyle);

                        sourceView.protectTags(st, ma.end() - 1);

                        if (arrIndex < 20) {
                            segmentTags[arrIndex] = group;
                            arrIndex++;
                        }
                        if (AppPreferences.projectType == 3) {

                            format = project.getTagsFormat(group);
                        }
                    } else {
                        // A match that is not a whole <...> tag adds only a space to the lookup
                        // text. Only the text before it is inserted here.
                        content.append(" ");
                        doc.insertString(en, con, style);
                    }
                }
                en = ma.end();
            }
            // When there are no tags, the whole string goes in with the format for index 0, if
            // any.
            if (st == -1) {
                if (AppPreferences.projectType == 0) {

                    format = (String) formatMap.get(tagNo);
                }
                if (format != null && !hideFormat) {
                    MutableAttributeSet fstyle = StyleHelper.getStyleForFormat(format);
                    doc.insertString(en, s, fstyle);
                } else {
                    doc.insertString(en, s, style);
                }
                content.append(s);
            } else if (en > 0 && en < s.length()) {
                String con = s.substring(en);
                if (AppPreferences.projectType == 1) {

                    if (!spaceTag) {
                        if (!con.startsWith(" ")) {
                            content.append(" ");
                        }
                    }
                    content.append(con);
                } else {
                    content.append(con);
                }
                if (AppPreferences.projectType == 0) {

                    format = (String) formatMap.get(tagNo);
                }
                if (format != null && !hideFormat) {
                    MutableAttributeSet fstyle = StyleHelper.getStyleForFormat(format);
                    doc.insertString(en, con, fstyle);
                } else {
                    doc.insertString(en, con, style);
                }
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
        return content.toString();
    }

    /**
     * Fills the emptied target pane. Track tags for "added" or "deleted" open a region in the
     * Added or Deleted style, labelled + or -, that lasts until its closing tag. mark, sub, sup,
     * b, i and u get letter labels, italic when closing, and other tags are numbered. The notags
     * property is set during the rebuild and cleared afterwards, also on error.
     */
    public String markTargetTags(StyledDocument doc, String s) {
        StringBuilder content = new StringBuilder();
        try {
            boolean nontranslatableTag;
            Font font = targetPane.getFont();
            doc.putProperty("notags", true);
            Style nstyle = doc.getStyle("");
            Style tstyle = doc.getStyle("Tags");
            Style astyle = doc.getStyle("Added");
            Style dstyle = doc.getStyle("Deleted");
            Pattern tags;
            if (AppPreferences.mergeNeighboringTags) {
                tags = XMLHelper.getTagGroupAndCustomTagsPattern();
            } else {
                tags = XMLHelper.getTagsAndCustomTagsPattern();
            }

            boolean spaceTag = false;
            boolean added = false;
            boolean deleted = false;
            boolean endTag;
            String endTrackTag = null;

            Matcher ma = tags.matcher(s);

            int st = -1;
            int en = 0;
            int tagNo = 0;
            while (ma.find()) {
                String sid;
                Style style;
                if (added) {
                    style = astyle;
                } else if (deleted) {
                    style = dstyle;
                } else {
                    style = nstyle;
                }
                st = ma.start();
                boolean trackTagStart = false;
                boolean trackTagEnd = false;
                boolean locked = false;
                if (st >= en) {
                    String con = s.substring(en, st);
                    if (AppPreferences.projectType == 1) {

                        if (!spaceTag) {
                            if (!con.startsWith(" ")) {
                                content.append(" ");
                            }
                        }
                        content.append(con);
                        if (con.endsWith(" ")) {
                            spaceTag = true;
                        } else {
                            spaceTag = false;
                        }
                    } else {
                        content.append(con);
                    }
                    String group = ma.group();
                    if (group.indexOf("xntr") != -1) {
                        nontranslatableTag = true;
                    } else {
                        nontranslatableTag = false;
                    }
                    endTag = false;
                    int i = group.indexOf(" track=");
                    // The expected closing tag is built from the text between '<' and " track=".
                    // For example, <span track="added"> expects </span>.
                    if (i != -1 && group.indexOf("deleted", i) != -1) {
                        sid = "-";
                        deleted = true;
                        trackTagStart = true;
                        endTrackTag = "</" + group.substring(1, i) + ">";
                    } else if (i != -1 && group.indexOf("added", i) != -1) {
                        sid = "+";
                        added = true;
                        trackTagStart = true;
                        endTrackTag = "</" + group.substring(1, i) + ">";
                    } else if (group.endsWith("mark>")) {
                        sid = "m";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (group.endsWith("sub>")) {
                        sid = "s";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (group.endsWith("sup>")) {
                        sid = "r";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (group.endsWith("b>")) {
                        sid = "b";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (group.endsWith("i>")) {
                        sid = "i";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (group.endsWith("u>")) {
                        sid = "u";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (added && endTrackTag.equals(group)) {
                        sid = "+";
                        endTag = true;
                        added = false;
                        trackTagEnd = true;
                        endTrackTag = null;
                    } else if (deleted && endTrackTag.equals(group)) {
                        sid = "-";
                        endTag = true;
                        deleted = false;
                        trackTagEnd = true;
                        endTrackTag = null;
                    } else {
                        tagNo++;
                        sid = Integer.toString(tagNo);
                        if (AppPreferences.projectType == 3) {

                            if (group.indexOf("lock=") != -1) {
                                locked = true;
                                sid += "L";
                            }
                        }
                        if (!AppPreferences.hideTagDetails) {
                            String n = project.getTagsXML(group, false);
                            if (n != null) {
                                if (n.length() > 0) {
                                    sid += " " + n;
                                }
                            }
                        }
                    }
                    doc.insertString(en, con, style);
                    if (sid != null) {
                        JLabel label = new JLabel(sid);
                        if (trackTagStart) {
                            label.putClientProperty("track", "start");
                        } else if (trackTagEnd) {
                            label.putClientProperty("track", "end");
                        } else if (added) {
                            label.putClientProperty("track", "added");
                        } else if (deleted) {
                            label.putClientProperty("track", "deleted");
                        }
                        label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                        label.setHorizontalTextPosition(SwingConstants.CENTER);
                        label.setOpaque(false);
                        int fsize = AppPreferences.tagsfontsize;
                        Font f;
                        if (endTag) {
                            f = font.deriveFont(Font.BOLD | Font.ITALIC, fsize);
                        } else {
                            f = font.deriveFont(Font.BOLD, fsize);
                        }
                        label.setFont(f);
                        if (!nontranslatableTag) {
                            label.setForeground(new Color(AppPreferences.tagColor));
                        } else {
                            label.setForeground(new Color(AppPreferences.placeablesColor));
                        }

                        StyleConstants.setComponent(tstyle, label);

                        doc.insertString(st, group, tstyle);
                    } else {
                        doc.insertString(st, group, tstyle);
                    }
                    // Only tracked-change boundaries and locked tags are protected in the target.
                    // Other tags stay editable there.
                    if (trackTagStart || trackTagEnd || locked) {
                        targetView.protectTags(st, ma.end() - 1);
                    }
                }
                en = ma.end();
            }
            // With no tags, the text is inserted plainly at 0.
            if (st == -1) {
                doc.insertString(0, s, null);
                content.append(s);
            } else if (en > 0 && en < s.length()) {
                Style style;
                if (added) {
                    style = astyle;
                } else if (deleted) {
                    style = dstyle;
                } else {
                    style = nstyle;
                }
                String con = s.substring(en);
                doc.insertString(en, con, style);
                if (AppPreferences.projectType == 1) {

                    if (!spaceTag) {
                        if (!con.startsWith(" ")) {
                            content.append(" ");
                        }
                    }
                    content.append(con);
                } else {
                    content.append(con);
                }
            }
            doc.putProperty("notags", null);
        } catch (BadLocationException ex) {
            ex.printStackTrace();
            doc.putProperty("notags", null);
        }
        return content.toString();
    }

    /**
     * Every case-insensitive occurrence of each history entry in the source pane gets the
     * "highlight" style, replacing the existing attributes.
     */
    private void findHistoryEntires() {
        LinkedHashMap emap = topui.getSourceView().getHistoryMap();
        if (emap != null) {
            Set elist = emap.keySet();
            try {
                Iterator it = elist.iterator();
                while (it.hasNext()) {
                    String object = (String) it.next();
                    object = object.substring(0, object.length()).toLowerCase();
                    StyledDocument doc = (StyledDocument) sourcePane.getDocument();
                    int len = doc.getLength();
                    String seg = doc.getText(0, len).toLowerCase();
                    int ind;
                    int i = 0;
                    for (ind = seg.indexOf(object, i); ind != -1; ind = seg.indexOf(object, i)) {
                        Style style = doc.getStyle("highlight");
                        doc.setCharacterAttributes(ind, object.length(), style, true);
                        i = ind + object.length();
                    }
                }
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Linear search over the text of the placeables found in the current segment.
     */
    public boolean hasPlaceableInSegment(String key) {
        Iterator iterator = plist.iterator();
        while (iterator.hasNext()) {
            Object[] next = (Object[]) iterator.next();
            String p = next[1].toString();
            if (p.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches either a literal entry of the placeables set or the pattern stored for key.
     */
    public boolean hasPlaceableInAll(String key) {
        Set set = Placeables.getPlaceablesSet();
        if (set.contains(key)) {
            return true;
        } else {
            java.util.regex.Pattern p = Placeables.getPlaceablePattern(key);
            if (p != null) {
                java.util.regex.Matcher m = p.matcher(key);
                if (m.find()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans one tag-free fragment that starts at document offset offset. Literal entries are
     * looked for with a cached pattern, and entries starting with '|' are regexes. Each accepted
     * match is recorded in plist and pmap, marked non-translatable, given to the spell checker,
     * styled "Placeable" and masked.
     */
    private void findPlaceables(int offset, String seg, StyledDocument doc, HunSpellChecker spellchecher) {
        java.util.regex.Pattern p;
        int start;

        Set set = Placeables.getPlaceablesSet();
        Style style = doc.getStyle("Placeable");
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String place = it.next().toString();
            if (place.charAt(0) != '|') {
                start = seg.indexOf(place);
                if (start != -1) {
                    p = Placeables.getPlaceablePattern(place);
                    if (p == null) {
                        String sp;
                        if (!AppPreferences.noWordSeparatorSourceLanguage) {
                            // When the language separates words, entries of two or more characters
                            // get word boundaries, so "AB" is not found inside "ABC". Single
                            // characters match anywhere.
                            if (place.length() >= 2) {
                                sp = "\\b\\Q" + place + "\\E\\b";
                            } else {
                                sp = "\\Q" + place + "\\E";
                            }
                        } else {
                            sp = "\\Q" + place + "\\E";
                        }
                        p = java.util.regex.Pattern.compile(sp);
                        Placeables.putPlaceablePattern(place, p);
                    }
                    Placeables.addCurrentPlaceablePattern(p);

                    boolean masked = false;
                    java.util.regex.Matcher m = p.matcher(seg);
                    while (m.find()) {
                        start = m.start();
                        int end = m.end();
                        int offStart = offset + start;
                        int offEnd = offset + end;
                        // If a placeable already recorded at the same offset ends later, this
                        // match is skipped and only the conversion map is updated. Example: "Fig.
                        // 3" at 10..16 is recorded, so "Fig." at 10..14 is dropped because 14 <
                        // 16.
                        Object ob = pmap.get(offStart);
                        if (ob != null) {
                            int k = ((Integer) ob).intValue();
                            if (offEnd < k) {
                                String cp = Placeables.getPlaceablesForConversion(place);
                                if (cp != null) {
                                    Placeables.addPlaceableToConversionMap(place, m);
                                }
                                continue;
                            }
                        }
                        markNontranslablePositions (offStart, offEnd);

                        Object[] o = new Object[2];
                        o[0] = offset + start;
                        o[1] = place;
                        plist.add(o);
                        pmap.put(offStart, offEnd);
                        String cp = Placeables.getPlaceablesForConversion(place);
                        if (cp != null) {
                            Placeables.addPlaceableToConversionMap(place, m);
                        }

                        if (spellchecher != null) {
                            spellchecher.addPlaceableWord(place);
                        }
                        doc.setCharacterAttributes(offset + start, place.length(), style, false);
                        // A literal entry is masked once, however often it occurs. Regex entries
                        // mask each matched text.
                        if (!masked) {
                            Placeables.maskPlaceable(place);
                            masked = true;
                        }
                    }
                }
            } else {
                String place2 = place.substring(1);
                p = Placeables.getPlaceablePattern(place);
                if (p == null) {
                    p = java.util.regex.Pattern.compile(place2);
                    Placeables.putPlaceablePattern(place, p);
                }
                Placeables.addCurrentPlaceablePattern(p);

                java.util.regex.Matcher m = p.matcher(seg);
                while (m.find()) {
                    String fplace = m.group();
                    start = m.start();
                    int end = m.end();

                    int offStart = offset + start;
                    int offEnd = offset + end;
                    Object ob = pmap.get(offStart);
                    if (ob != null) {
                        int k = ((Integer) ob).intValue();
                        if (offEnd < k) {
                            String cp = Placeables.getPlaceablesForConversion(place);
                            if (cp != null) {
                                Placeables.addPlaceableToConversionMap(fplace, m);
                            }
                            continue;
                        }
                    }
                    markNontranslablePositions(offStart, offEnd);

                    Object[] o = new Object[2];
                    o[0] = offset + start;
                    o[1] = fplace;
                    plist.add(o);
                    pmap.put(offStart, offEnd);
                    String cp = Placeables.getPlaceablesForConversion(place);
                    if (cp != null) {
                        Placeables.addPlaceableToConversionMap(fplace, m);
                    }
                    if (spellchecher != null) {
                        spellchecher.addPlaceableWord(fplace);
                    }
                    doc.setCharacterAttributes(offset + start, fplace.length(), style, false);
                    Placeables.maskPlaceable(fplace);
                }
            }
        }
    }

    /**
     * Ranges that do not lie fully inside the array are ignored.
     */
    private void markNontranslablePositions (int start, int end) {
        if (translatables != null) {
            if (start < translatables.length) {
                if (end <= translatables.length) {
                    for (int i = start; i < end; i++) {
                        translatables[i] = true;
                    }
                }
            }
        }
    }

    /**
     * Resets all placeable state and rescans the pane text. Each tag is marked non-translatable
     * and numbered into tlist, and the gaps between tags go to findPlaceables with their own
     * offsets, so every recorded offset refers to the whole pane.
     */
    void findPlaceablesAndTags() {
        try {
            Placeables.resetMasking();
            Placeables.clearCurrentPlaceables();
            plist.clear();
            pmap.clear();
            HunSpellChecker spellchecker = topui.getSpellChecker();
            if (spellchecker != null) {
                spellchecker.clearPlaceableWords();
            }
            tlist.clear();
            sortPlaceables = true;
            StyledDocument doc = (StyledDocument) sourcePane.getDocument();
            int len = doc.getLength();
            String seg = doc.getText(0, len);

            translatables = new boolean[seg.length()];

            Pattern tags;
            if (AppPreferences.mergeNeighboringTags) {
                tags = XMLHelper.getTagGroupPattern();
            } else {
                tags = XMLHelper.getTagsPattern();
            }
            Matcher m = tags.matcher(seg);

            int tagNo = 0;
            int fstart = 0;
            int fend = 0;
            while (m.find()) {
                int start = m.start();
                int end = m.end();

                markNontranslablePositions (start, end);
                fend = start;

                if (fend > fstart) {
                    String fragment = seg.substring(fstart, fend);
                    findPlaceables(fstart, fragment, doc, spellchecker);
                }
                fstart = end;
                String place = m.group();
                Object[] o = new Object[2];
                if (place.startsWith("<") && place.endsWith(">")) {
                    tagNo++;
                    o[0] = tagNo;
                    o[1] = place;
                    tlist.add(o);
                }
            }
            if (seg.length() > fstart) {
                String fragment = seg.substring(fstart, seg.length());
                findPlaceables(fstart, fragment, doc, spellchecker);
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Used by the source workflow's automate. It returns the next segment, joined across inline
     * tags, without touching the panes.
     */
    String autoAlign() {
        currentSegment = selectSegment(currentPosition);
        if (currentSegment != null) {
            while (bounds.startsWith("<x id=")) {
                if (bounds.indexOf("x-break") == -1) {
                    String prev = currentSegment + bounds;
                    String seg = appendSegment(currentPosition);
                    if (seg == null) {
                        break;
                    }
                    currentSegment = prev + seg;
                } else {
                    break;
                }
            }
        }
        return currentSegment;
    }

    String getCurrentSegment() {
        return currentSegment;
    }

    /**
     * Reports a span that includes firstTag. Example: indexPosition 40, a 12-character tag and a
     * 30-character segment give position 28 and length 42.
     */
    void setAlignmentPosition() {
        if (currentSegment != null) {
            int flen = 0;
            if (firstTag != null) {
                flen = firstTag.length();
            }
            project.setAlignmentPosition(indexPosition - flen, currentSegment.length() + flen, segBreak);
        }
    }

    /**
     * Selects the next alignment segment and replaces the source pane with it, passing over
     * translatable="no" boundaries first.
     */
    void align() {
        while (bounds != null && bounds.indexOf("translatable=\"no\"") != -1) {
            currentSegment = selectSegment(currentPosition);
            if (currentSegment == null) {
                break;
            }
        }
        currentSegment = selectSegment(currentPosition);
        if (currentSegment != null) {
            while (bounds.startsWith("<x id=")) {
                if (bounds.indexOf("x-break") == -1) {
                    String prev = currentSegment + bounds;
                    String seg = appendSegment(currentPosition);
                    if (seg == null) {
                        break;
                    }
                    currentSegment = prev + seg;
                } else {
                    break;
                }
            }

            if (!align) {
                sourceView.resetTagProtection();
            }
            javax.swing.text.Document sdoc;
            try {
                String seg = currentSegment;
                // set in source
                sdoc = sourcePane.getStyledDocument();
                int len = sdoc.getLength();
                if (len > 0) {
                    sdoc.remove(0, len);
                }
                sdoc.insertString(0, seg, null);
                sourcePane.setCaretPosition(0);
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Appends the next segment and its boundary to the pane text, replaces the pane with the
     * result and keeps that text as currentSegment.
     */
    void appAlign() {
        String nbounds = bounds;
        currentSegment = appendSegment(currentPosition);
        if (currentSegment != null) {
            while (bounds.startsWith("<x id=")) {
                if (bounds.indexOf("x-break") == -1) {
                    String prev = currentSegment + bounds;
                    String seg = appendSegment(currentPosition);
                    if (seg == null) {
                        break;
                    }
                    currentSegment = prev + seg;
                } else {
                    break;
                }
            }

            if (!align) {
                sourceView.resetTagProtection();
            }
            javax.swing.text.Document sdoc;
            try {
                sdoc = sourcePane.getStyledDocument();
                String prev = sdoc.getText(0, sdoc.getLength());
                if (nbounds != null && prev.length() > 0) {
                    prev += nbounds + currentSegment;
                } else {
                    prev += currentSegment;
                }
                int len = sdoc.getLength();
                if (len > 0) {
                    sdoc.remove(0, len);
                }
                sdoc.insertString(0, prev, null);
                sourcePane.setCaretPosition(0);
                currentSegment = prev;
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Each call stores one pair and the last one sets currentPosition to -1.
     */
    void automateUncleaned() {
        if (translatable == null) {
            javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO SOURCE DOCUMENT!"));
            return;
        }
        while (currentPosition != -1) {
            setUncleanSegment(0);
        }
    }

    boolean tagBreak = false;

    /**
     * Creates units for all remaining segments without user input. The target comes from the
     * alignment workflow, from memory, or for numbers from the source reformatted. Otherwise the
     * source is used when autosource is set, or the target stays empty. Propagation is switched
     * off while aligning and restored when the loop ends.
     */
    void automate() {
        if (translatable == null && translatableText == null) {
            javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO SOURCE DOCUMENT!"));
            return;
        }

        boolean ready = true;
        // A segment already shown is stored first instead of a new one being selected. The same
        // holds for the alignment side.
        if (currentSegment != null) {
            ready = false;
        }
        boolean alignReady = true;
        boolean propagationSuspend = false;
        if (alignmentWorkflow != null) {
            if (alignmentWorkflow.getCurrentSegment() != null) {
                alignReady = false;
            }
            if (AppPreferences.propagate) {
                propagationSuspend = true;
                AppPreferences.propagate = false;
            }
        }
        Pattern commentPattern = null;
        if (commentRegEx != null) {
            commentPattern = Pattern.compile(commentRegEx);
        }
        // While this is true, highlighting and clearing the pane at the end are skipped.
        autoSegmentation = true;
        while (true) {
            String comment = null;
            // The last comment match in the boundary before the segment wins.
            if (commentPattern != null && bounds != null) {
                Matcher m = commentPattern.matcher(bounds);
                while (m.find()) {
                    comment = m.group();
                }
            }
            while (bounds != null && bounds.indexOf("translatable=\"no\"") != -1) {
                currentSegment = selectSegment(currentPosition);
                if (currentSegment == null) {
                    break;
                }
            }
            if (ready) {
                currentSegment = selectSegment(currentPosition);
            } else {
                ready = true;
            }
            if (currentSegment == null) {
                currentPosition = -1;
                if (commentsMap != null) {
                    commentsMap.clear();
                }
                autoSegmentation = false;
                if (propagationSuspend) {
                    AppPreferences.propagate = true;
                }
                return;
            }

            StringBuilder query = new StringBuilder(currentSegment);
            // currentSegment keeps tag markup for the unit, while query gets each tag's equiv-text
            // for memory lookup. Example: "Press ", a tag with equiv-text="Enter", then " now"
            // gives the query "Press Enter now".
            while (bounds.startsWith("<x id=")) {
                if (bounds.indexOf("x-break") == -1) {
                    int i = bounds.indexOf("equiv-text=\"");
                    if (i != -1) {
                        i += 12;
                        int j = bounds.indexOf("\"", i);
                        if (j != -1) {
                            String br = bounds.substring(i, j);
                            query.append(br);
                        }
                    }
                    String prev = currentSegment + bounds;
                    String seg = appendSegment(currentPosition);
                    if (seg == null) {
                        break;
                    }
                    query.append(seg);
                    currentSegment = prev + seg;
                } else {
                    break;
                }
            }

            project.prepareTransUnit();

            String value = null;

            if (alignmentWorkflow != null) {
                if (alignReady) {
                    value = alignmentWorkflow.autoAlign();
                } else {
                    value = alignmentWorkflow.getCurrentSegment();
                    alignReady = true;
                }
            } else if (AppPreferences.propagateToCurrentSegment) {
                String queryString = query.toString();
                value = (String) project.getFromMemory(queryString, null);
                if (value == null) {
                    // When NumbersHelper.isExtendedNumber accepts the query, the source itself
                    // becomes the target, with optional character replacement and locale
                    // formatting.
                    if (AppPreferences.autonumbers) {
                        if (NumbersHelper.isExtendedNumber(queryString)) {
                            value = currentSegment;
                            if (AppPreferences.replaceAtTransfer) {
                                String rep = WorkflowView.replaceCharacters(value);
                                if (!rep.equals(value)) {
                                    value = rep;
                                }
                            }
                            if (AppPreferences.formatnumbers) {
                                String fn = NumbersHelper.formatLocaleNumber(value);
                                if (fn != null) {
                                    value = fn;
                                }
                            }
                        }
                    }
                }
            }
            String stag = "";
            String ttag = "";
            int flen = 0;
            if (firstTag != null) {
                flen = firstTag.length();
                stag = firstTag;
                ttag = firstTag;
            }
            String key = currentSegment;
            if (value == null) {
                if (AppPreferences.autosource) {
                    value = currentSegment;
                } else {
                    value = "";
                }
            }
            int len = value.length();
            if (len > 0) {
                updateCount(value);
            }

            if (alignmentWorkflow != null) {
                alignmentWorkflow.setAlignmentPosition();
            }

            // The comment in headBounds is used once, then cleared. Otherwise commentsMap supplies
            // the comment by leading tag.
            if (commentPattern != null && headBounds != null) {
                Matcher m = commentPattern.matcher(headBounds);
                headBounds = null;
                while (m.find()) {
                    comment = m.group();
                }
            } else if (commentsMap != null) {
                if (stag.length() > 0) {
                    comment = (String) commentsMap.get(stag);
                }
            }
            // Key and target both start with firstTag, and the span is moved back and widened by
            // its length, as setAlignmentPosition does.
            project.createTransUnit(stag + key, ttag + value,
                    segBreak, (indexPosition - flen), currentSegment.length() + flen, 0, comment);
        }
    }

    /**
     * Reads and clears both panes and stores them through nextTU, or nextBU for image units when
     * there is no translatable. It then selects the next segment or uncleaned pair. On a document
     * error the panes are refilled and nothing advances.
     */
    void nextSegment() {
        String key = null;
        String value = null;
        try {
            if (!align) {
                sourceView.resetTagProtection();
                targetView.resetTagProtection();
            }
            Document sdoc = sourcePane.getStyledDocument();
            int slen = sdoc.getLength();
            key = sdoc.getText(0, slen);
            Document tdoc = targetPane.getStyledDocument();
            int tlen = tdoc.getLength();
            value = tdoc.getText(0, tlen);
            if (slen > 0) {
                sdoc.remove(0, slen);
            }
            if (tlen > 0) {
                tdoc.remove(0, tlen);
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
            javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INTERNAL ERROR. TRY THIS SEGMENT AGAIN, PLEASE!"));
            setSource(key, false);
            setTarget(value);
            return;
        }
        if (key != null && value != null) {
            if (translatable != null) {
                if (currentSegment != null) {
                    nextTU(key, value);
                }
                if (unclean) {
                    setUncleanSegment(0);
                } else {
                    setSourceSegment();
                    if (currentSegment != null) {
                        project.prepareTransUnit();
                    }
                }
            } else {
                nextBU(key, value);
            }

            targetPane.requestFocusInWindow();
        }
    }

    /**
     * An empty target is replaced by the source when copysource is on and a project view is set.
     * Otherwise targetOut is set. The state stored is the target view's state.
     */
    private void nextTU(String key, String value) {
        String stag = "";
        int flen = 0;
        if (firstTag != null) {
            flen = firstTag.length();
            stag = firstTag;
        }
        int len = value.length();
        if (len == 0 && AppPreferences.projectView != -1) {
            if (AppPreferences.copysource) {
                value = key;
            }
        } else {
            targetOut = true;
        }
        updateCount(value);

        if (alignmentWorkflow != null) {
            alignmentWorkflow.setAlignmentPosition();
        }
        project.createTransUnit(stag + key, stag + value,
                segBreak, (indexPosition - flen), currentSegment.length() + flen, targetView.getTUState(), null);
        if (AppPreferences.projectView != -1) {
            updateViews();
        }
        if (AppPreferences.clipboardTargetSegment) {
            if (!AppPreferences.clipboardHTMLExport) {
                topui.getResourceView().addTargetToClipboard(value);
            } else {
                // HTML clipboard export works only for XLIFF units, whose target XML text is used.
                XMLElement xml = project.getCurrentTransUnit();
                // XLIFF only!
                if (xml instanceof XLIFFUnit) {
                    XLIFFUnit tu = (XLIFFUnit) xml;
                    String htmlTarget = tu.getTargetXMLText();
                    topui.getResourceView().addHTMLTargetToClipboard(htmlTarget);
                }
            }
        }
    }

    /**
     * An empty key falls back to the target. When both are empty an error is shown and no unit is
     * made. The span length is the key length.
     */
    private void nextBU(String key, String value) {
        if (key.length() == 0) {
            key = value;
        }
        if (key.length() == 0) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EMPTY SEGMENT!"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WORKFLOW ERROR"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        updateCount(value);

        project.createTransUnit(key, value, null, indexPosition, key.length(), targetView.getTUState(), null);
        project.prepareTransUnit();

        if (AppPreferences.projectView != -1) {
            updateViews();
        }

        MatchBoard mb = topui.getMatchBoard();
        if (mb != null) {
            mb.clearMatchBoard();
        }
    }

    /**
     * Runs on the Swing event thread: view 1 updates the segment view, views 0 and 2 update the
     * content view.
     */
    private void updateViews() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                if (AppPreferences.projectView == 1) {
                    project.updateSegmentView();
                } else if (AppPreferences.projectView == 0 || AppPreferences.projectView == 2) {
                    project.updateContentView();
                }
            }
        });
    }

    void appSegment() {
        if (translatable == null) {
            javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO SOURCE SEGMENT!"));
            return;
        }
        appSourceSegment();

        targetPane.requestFocusInWindow();
    }

    /**
     * PO projects are exported by POHandler, and image modes go to createDocument. Otherwise the
     * method previews with the first translatable found: the current one, then the project's
     * (opening the skeleton first when glue is set), then the first non-null of the resource
     * view's two.
     */
    void previewSegments(String path) {
        XLIFF xliff = project.getXLIFF();
        if (xliff != null) {
            if (!xliff.isCafeTranXLIFF) {
                return;
            }
        }
        if (xliff.isPO) {
            POHandler poh = new POHandler(project);
            poh.export(path);
        } else {
            if (mode > 0) {
                createDocument(path);
            } else {
                Translatable trans = translatable;
                if (trans == null) {
                    if (project.glue) {
                        XliffFile xf = xliff.getCurrentFile();
                        if (xf != null) {
                            project.openSkeleton(xf);
                        }
                    }
                    trans = project.getTranslatable();
                    if (trans == null) {
                        ResourceView rv = topui.getResourceView();
                        Translatable[] tr = rv.getTranslatable();
                        trans = tr[0];
                        if (trans == null) {
                            trans = tr[1];
                        }
                    }
                }
                if (trans != null) {
                    trans.preview(project, path);
                } else {
                    javax.swing.JOptionPane.showMessageDialog(topui, "CafeTran cannot find the original source language document.");
                }
            }
        }
    }

    /**
     * Only MSOfficeDocument, and OpenOfficeDocument with application type 0 or 1, support notes.
     * Every other case shows the same message and returns false.
     */
    boolean previewSegmentsWithNotes(String path) {
        XLIFF xliff = project.getXLIFF();
        if (xliff != null) {
            if (!xliff.isCafeTranXLIFF) {
                javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT WITH NOTES ONLY TO MS WORD, WRITER AND CALC DOCUMENTS"));
                return false;
            }
        }
        if (mode > 0) {
            javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT WITH NOTES ONLY TO MS WORD, WRITER AND CALC DOCUMENTS"));
            return false;
        } else {
            Translatable trans = translatable;
            if (trans == null) {
                trans = project.getTranslatable();
                if (trans == null) {
                    ResourceView rv = topui.getResourceView();
                    Translatable[] tr = rv.getTranslatable();
                    trans = tr[0];
                    if (trans == null) {
                        trans = tr[1];
                    }
                }
            }
            if (trans != null) {
                if (trans instanceof MSOfficeDocument) {
                    MSOfficeDocument mstrans = (MSOfficeDocument) trans;
                    mstrans.previewWithNotes(project, path);
                    return true;
                } else if (trans instanceof OpenOfficeDocument) {
                    OpenOfficeDocument ootrans = (OpenOfficeDocument) trans;
                    int appType = ootrans.getOfficeApplicationType();
                    if (appType == 0 || appType == 1) {
                        ootrans.previewWithNotes(project, path);
                        return true;
                    } else {
                        javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT WITH NOTES ONLY TO MS WORD, WRITER AND CALC DOCUMENTS"));
                        return false;
                    }
                } else {
                    javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT WITH NOTES ONLY TO MS WORD, WRITER AND CALC DOCUMENTS"));
                    return false;
                }
            } else {
                javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT WITH NOTES ONLY TO MS WORD, WRITER AND CALC DOCUMENTS"));
                return false;
            }
        }
    }

    /**
     * project.translate fills a plain document with the image-unit translation. The default path
     * sits beside the project file, or in the home folder, with a localized name and the extension
     * set by imageExport. Example: spath "out" with imageExport 1 gives "out.odt", written as
     * word-processor HTML. The text is then copied to the clipboard.
     */
    private void createDocument(String spath) {
        ResourceView rv = topui.getResourceView();

        Document doc = new PlainDocument();
        project.translate(doc);

        String path = project.getProjectPath();
        if (path == null) {
            path = System.getProperty("user.home");
        } else {
            File file = new File(path);
            path = file.getParent();
        }
        String ext = ".doc";
        if (AppPreferences.imageExport == 0) {
            ext = ".doc";
        } else if (AppPreferences.imageExport == 1) {
            ext = ".odt";
        } else if (AppPreferences.imageExport == 2) {
            ext = ".txt";
        }
        if (spath == null) {
            path += AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION") + ext;
        } else {
            if (spath.endsWith(ext)) {
                path = spath;
            } else {
                path = spath + ext;
            }
        }
        if (path.endsWith(".doc") || path.endsWith(".odt")) {
            File file = new File(path);
            project.exportToWordProcessorHTML(file);
            rv.viewFile(file);
        } else {
            project.exportProject(3);
        }
        try {
            String target = doc.getText(0, doc.getLength());
            if (!AppPreferences.clipboardHTMLExport) {
                topui.getResourceView().addTargetToClipboard(target);
            } else {
                topui.getResourceView().addHTMLTargetToClipboard(target);
            }

        } catch (BadLocationException ex) {
            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * True during automate and getSegmentsList, so selectSegment and appendSegment neither
     * highlight nor clear the source pane.
     */
    boolean autoSegmentation = false;

    /**
     * Dry run: saves the cursor state and word count, walks all remaining segments building lookup
     * queries the way automate does, then restores everything, so the interactive position is
     * unchanged.
     */
    public List getSegmentsList() {
        if (translatable == null) {
            javax.swing.JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO SOURCE DOCUMENT!"));
            return null;
        }
        List segments = new ArrayList(100);
        int lpostion = currentPosition;
        int lindex = indexPosition;
        String lsegment = currentSegment;
        String lbounds = bounds;
        String lfirstTag = firstTag;
        String lsegBreak = segBreak;
        WordCount lcount = wordCount;
        wordCount = null;
        autoSegmentation = true;
        boolean ready = true;
        if (currentSegment != null) {
            ready = false;
        }

        while (true) {
            while (bounds != null && bounds.indexOf("translatable=\"no\"") != -1) {
                currentSegment = selectSegment(currentPosition);
                if (currentSegment == null) {
                    break;
                }
            }
            if (ready) {
                currentSegment = selectSegment(currentPosition);
            } else {
                ready = true;
            }
            if (currentSegment == null) {
                currentPosition = -1;
                currentPosition = lpostion;
                indexPosition = lindex;
                currentSegment = lsegment;
                bounds = lbounds;
                firstTag = lfirstTag;
                segBreak = lsegBreak;
                wordCount = lcount;
                autoSegmentation = false;
                return segments;
            }
            StringBuilder query = new StringBuilder(currentSegment);
            while (bounds.startsWith("<x id=")) {
                if (bounds.indexOf("x-break") == -1) {
                    int i = bounds.indexOf("equiv-text=\"");
                    if (i != -1) {
                        i += 12;
                        int j = bounds.indexOf("\"", i);
                        if (j != -1) {
                            String br = bounds.substring(i, j);
                            query.append(br);
                        }
                    }
                    String prev = currentSegment + bounds;
                    String seg = appendSegment(currentPosition);
                    if (seg == null) {
                        break;
                    }
                    query.append(seg);
                    currentSegment = prev + seg;
                } else {
                    break;
                }
            }
            String queryString = query.toString();
            segments.add(queryString);
        }
    }

    /**
     * Feeds each segment whose cleaned text is not blank to the memory's parser. It stops early
     * once the memory is closed, and reports progress every tenth segment, so 25 segments report
     * at 10 and 20.
     */
    public void pretranslate(Memory tm, List segments) {
        SegmentParser parser = tm.getTMX().getParser();
        String procName = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRELIMINARY MEMORY MATCHING") + "...";
        tm.initMemoryProgress(0, segments.size(), procName);
        int count = 0;

        Iterator it = segments.iterator();
        while (it.hasNext() && !tm.isClosed()) {
            String segment = (String) it.next();
            if (segment.length() > 0) {
                String cs = parser.cleanSegment(segment);
                if (cs.trim().length() > 0) {
                    parser.translate(segment, cs, null, true);
                }
            }
            tm.update();
            ++count;
            if (count % 10 == 0) {
                tm.updateMemoryProgress(count, tm.getName(), true);
            }
        }
    }

    void startProgress(String m) {
        int min = 0;
        int max = 100;
        pm = new ProgressMonitor(topui,
                m,
                "", min, max);
        pm.setMillisToPopup(0);
        pm.setMillisToDecideToPopup(0);
    }

    boolean hasSegments() {
        if (currentSource != null || currentTarget != null) {
            return true;
        }
        return false;
    }

    /**
     * Restores the source and target saved by saveCurrentContext, each once. The progress bar is
     * refreshed only in text modes while a text is active.
     */
    public void resetSegments() {
        if (currentSource != null) {
            setSource(currentSource, resetLookup);
            currentSource = null;
            resetLookup = false;
        }
        if (currentTarget != null) {
            setTarget(currentTarget);
            currentTarget = null;
        }
        if (currentPosition != -1) {
            if (mode < 2) {
                setProgressBar();
            }
        }
    }

    public void saveCurrentContext() {
        currentSource = getSource();
        currentTarget = getTarget();
    }

    /**
     * Runs the lookup for texts set by setLookupSegments, with the same 1 to 3000 character limit
     * as setSource, then clears them so they are not reused.
     */
    public void lookUpSegment() {
        if (segmentForMemory != null) {
            findHistoryEntires();
            findPlaceablesAndTags();
            sourcePane.setCaretPosition(0);

            if (AppPreferences.automaticMatching) {
                if (segmentForMemory.length() > 0 && segmentForMemory.length() < 3001) {
                    lookUp();
                }
            }
            segmentForMemory = null;
            segmentForAutoAssembling = null;
        }
    }

    public void setLookupSegments(String m, String g, String aa) {
        segmentForMemory = m;
        segmentForGlossary = g;
        segmentForAutoAssembling = aa;
    }

    public void refreshTargetPane() {
        targetView.resetTagProtection();
        StyledDocument doc = (StyledDocument) targetPane.getDocument();
        int len = doc.getLength();
        if (len > 0) {
            try {
                String s = doc.getText(0, len);
                setTarget(s);
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Re-renders the pane text. Format styling is dropped when source formatting is off.
     */
    public void refreshSourcePane() {
        StyledDocument doc = (StyledDocument) sourcePane.getDocument();
        int len = doc.getLength();
        if (len > 0) {
            if (AppPreferences.sourceSegmentFormatting == false) {
                Workflow.formatMap.clear();
            }
            sourceView.resetTagProtection();
            String source = null;
            try {
                source = doc.getText(0, len);
                doc.remove(0, len);
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (source != null) {
                markSourceTags(doc, source);
                findPlaceablesAndTags();
            }
        }
    }

    /**
     * Clears and re-renders the pane, then highlights history entries and placeables, and may
     * speak or look up. Lookup texts are taken from the source only in clipboard mode or when none
     * are pending, so values from setLookupSegments win. During startup loading the flag is
     * cleared and the lookup is skipped once. source must not be null.
     */
    public void setSource(String source, boolean lookup) {
        StyledDocument doc = (StyledDocument) sourcePane.getDocument();
        try {
            sourceView.resetTagProtection();
            int len = doc.getLength();
            if (len > 0) {
                doc.remove(0, len);
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (source.length() > 0) {
            if (AppPreferences.mouseTags && AppPreferences.mouseTagsDeactivation) {
                AppPreferences.mouseTags = false;
                topui.getWorkflowView().setMouseTagsMenu(AppPreferences.mouseTags);
                topui.getTargetView().toggleTagsButton(AppPreferences.mouseTags);
            }

            segmentTagged = source;
            String sourceSegment = markSourceTags(doc, source);
            if (mode == 1 || segmentForMemory == null) {
                segmentForMemory = sourceSegment;
                segmentForAutoAssembling = sourceSegment;
            }
            if (AppPreferences.ttsSpeak == 0) {
                segmentForTTS = sourceSegment;
            }
            findHistoryEntires();
            findPlaceablesAndTags();
            sourcePane.setCaretPosition(0);

            if (topui.getResourceLoader().isStartupLoading()) {
                topui.getResourceLoader().setStartupLoading(false);
                return;
            }
            if (!noLookup) {
                if (lookup) {
                    // Segments over 3000 characters, or empty ones, are shown but not looked up.
                    if (segmentForMemory.length() > 0 && segmentForMemory.length() < 3001) {
                        lookUp();
                    }
                }
            }
        } else {
            segmentForMemory = "";
            segmentForAutoAssembling = "";
            segmentForGlossary = null;
        }
    }

    /**
     * Tracking of changes is switched off and undo history is reset before the target is replaced,
     * so the replacement is neither tracked nor undoable. When ttsSpeak is 1, the tag-free target
     * is queued for speech.
     */
    public void setTarget(String target) {

        TrackingChanges trackingChanges = topui.getTrackingChanges();
        if (trackingChanges != null) {
            trackingChanges.track(false);
        }

        topui.getTargetView().getUndoHandler().resetUndoManager();

        if (!align) {
            targetView.resetTagProtection();
        }

        StyledDocument doc = (StyledDocument) targetPane.getDocument();
        if (doc.getLength() > 0) {
            try {
                doc.remove(0, doc.getLength());
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (target.length() > 0) {
            String s = markTargetTags(doc, target);
            if (AppPreferences.ttsSpeak == 1) {
                segmentForTTS = s;
            }
        }

        targetPane.setCaretPosition(0);
    }

    public String getSource() {
        Document doc = sourcePane.getDocument();
        try {
            return doc.getText(0, doc.getLength());
        } catch (BadLocationException ex) {
            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }

    public String getTarget() {
        Document doc = targetPane.getDocument();
        try {
            return doc.getText(0, doc.getLength());
        } catch (BadLocationException ex) {
            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }

    public StyledDocument getTargetDocument() {
        StyledDocument doc = (StyledDocument) targetPane.getDocument();
        return doc;
    }

    /**
     * Falls back to the memory text when no auto-assembling text is set.
     */
    public String getSegmentForAutoAssembling() {
        if (segmentForAutoAssembling != null) {
            return segmentForAutoAssembling;
        } else {
            return segmentForMemory;
        }
    }

    /**
     * Returns the live matcher used by the segment methods. Using it changes their match state.
     */
    public java.util.regex.Matcher getSegments() {
        return matcher;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }
}
