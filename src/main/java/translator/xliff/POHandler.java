/*
 * Converts gettext PO text to trans-units in the project's XLIFF document and rebuilds PO text
 * from those units. On import, each file's original attribute names the PO file, getPOString reads
 * it, and parse splits it into blank-line-separated entries that become one unit each, or two
 * consecutive units for a plural entry, all built by prepareTransUnit. prepareTransUnit works on
 * the document's current file, so parse sets that file before building any unit. On export,
 * exportFile walks the units in order, using their resname attribute to pair a singular unit with
 * the plural unit after it, and saveFile writes the result through a temporary file encoded by
 * storeFile. The PO header is kept whole in the note of a locked first unit and written back
 * unchanged.
 */
package translator.xliff;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.Project;
import translator.XMLElement;

/**
 * One handler serves one project; its import and export methods share the document's current-file
 * setting, which parse, prepareTransUnit, export and getTargetPath all read.
 */
public class POHandler {
    private Project project;
    private XLIFF xliff;
    private Pattern quotePattern;
    private Pattern pluralPattern;
    private Pattern commentPattern;
    private Pattern linePattern;

    /**
     * Creates a new instance of POHandler
     */
    public POHandler(Project project) {
        this.project = project;
        // The document is fetched once here; every later import and export works on this same
        // instance.
        xliff = project.getXLIFF();
        // Matches an opening quote at the start of any line and a closing quote plus trailing
        // whitespace at the end of any line, so replacing matches with nothing turns a PO string
        // line such as "abc" into abc while keeping the line breaks.
        String re = "^\"|\"\\s*$";
        quotePattern = Pattern.compile(re, Pattern.MULTILINE);
        // Matches a plural prefix such as msgstr[1] at a line start; only single-digit indexes 0
        // to 9 match.
        String plural = "^msgstr\\[\\d\\] ";
        pluralPattern = Pattern.compile(plural, Pattern.MULTILINE);
        // Matches blank lines and lines holding no # anywhere; lines with a # never match and so
        // pass through formatPOComment unchanged.
        String re2 = "^\\s*$|^[^#]+$";
        commentPattern = Pattern.compile(re2, Pattern.MULTILINE);
        // Matches every line, blank or not, since without DOTALL the dot stops at a line break;
        // used to wrap each line of a message in quotes.
        String re3 = "^\\s*$|^.+$";
        linePattern = Pattern.compile(re3, Pattern.MULTILINE);
    }
    
    //only one translatable file
    public void parsePOFormatSingle() {
        // Imports the PO file named by the current file's original attribute, read as UTF-8;
        // returns quietly when there is no current file, no such attribute or the read fails.
        XliffFile next = xliff.getCurrentFile();
        if (next == null)
            return;
        String path = next.getAttribute("original");
        if (path == null)
            return;
        
        File f = new File(path);
        String po =getPOString(f, "UTF-8");
        if (po == null)
            return;
        parse(next, po);
        
        // Reached only after a successful read, so a file that failed to load keeps its phase and
        // title.
        next.setCurrentPhase("Review");
        project.setTitleForFile(next.getShortName());
    }
    
    //multiple translatable files    
    public void parsePOFormat() {
        // Same import as parsePOFormatSingle for each file of the document; a file without an
        // original path or whose read fails is skipped and the loop goes on.
        List files = xliff.getFiles();
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            XliffFile next = (XliffFile)iterator.next();
            String path = next.getAttribute("original");
            if (path == null)
                continue;
            
            File f = new File(path);
            String po =getPOString(f, "UTF-8");
            if (po == null)
                continue;
            parse(next, po);
            
            next.setCurrentPhase("Review");
            project.setTitleForFile(next.getShortName());
        }
    }
    /**
     * Reads the whole file into one direct buffer sized from the channel and decodes it in one
     * pass; an unsupported encoding name falls back to UTF-8, undecodable bytes become replacement
     * characters, and any IOException is logged and yields null, which callers treat as skip.
     */
    public String getPOString(File file, String encoding) {
        String po = null;
        FileInputStream fis = null;
        try {            
            final Charset charset = (Charset.isSupported(encoding))?Charset.forName(encoding):Charset.forName("UTF-8");
            final CharsetDecoder decoder = charset.newDecoder();
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            //get file content in a byte buffer
            fis = new FileInputStream(file);
            FileChannel fc = fis.getChannel(); //gets an input/output channel
            // An empty file gives a zero-length buffer and so an empty string, not null.
            int sz = (int)fc.size();
            ByteBuffer bb = ByteBuffer.allocateDirect(sz);
            // read fills the buffer from position 0; the flip that follows sets the limit to the
            // bytes read and rewinds, without which decode would see no bytes.
            fc.read(bb);
            ((Buffer) bb).flip();
            //converts bytes to characters with the chosen charset
            CharBuffer cb = decoder.decode(bb);
            fc.close();
            po = cb.toString();
        } catch (IOException ex) {
            // Logged only; po stays null so the caller skips this file.
            Logger.getLogger(POHandler.class.getName()).log(Level.SEVERE, null, ex);
        } finally{
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException ex) {
                Logger.getLogger(POHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return po;
    }
    
    /**
     * Turns each blank-line-separated entry of poString that has a line starting with msgid into
     * units appended to xfile's body: the first such entry becomes a locked header unit when its
     * msgid is empty, any other entry one unit, or two consecutive units when it is plural.
     * Entries without a msgid line add nothing.
     */
    public void parse(XliffFile xfile, String poString) {
        FileBody body = xfile.getBody();
        // prepareTransUnit builds units for the document's current file, so it must point at xfile
        // before the loop.
        xliff.setCurrentFile(xfile);
        int counter = 0;
        // Lazily takes text up to the first blank line or the end of input; DOTALL lets an entry
        // span lines, so two entries separated by one empty line give two matches.
        String whitespace = ".+?(^\\s*$|\\z)";
        Pattern tuP = Pattern.compile(whitespace, Pattern.DOTALL|Pattern.MULTILINE);
        Matcher m = tuP.matcher(poString);
        int msgid_pluralIndex = -1;
        int msgidIndex = -1;
        int msgstrIndex = -1;
        while (m.find()) {    
            String comment = null; //multiline is possible
            String context = null; //multiline is possible
            String msgidStr = null;
            String msgStr = null;
            String msgidStrPlural = null;
            String msgStrPlural = null;
            
            // Trimming drops the blank separator line the match ended on, so the indexes below are
            // relative to the entry text alone.
            String gr = m.group().trim();
            // msgid must start a line and be followed by a space, so msgid_plural lines and #~
            // msgid lines of obsolete entries are not taken as the id.
            Matcher idm = Pattern.compile("^msgid ", Pattern.MULTILINE).matcher(gr);
            msgidIndex = idm.find() ? idm.start() : -1;
            if (msgidIndex != -1) {
                //check multiline comment below
                if (msgidIndex > 0) {
                    // Everything before msgid, such as translator and reference comments, is kept
                    // as the comment.
                    comment = gr.substring(0, msgidIndex).trim(); ///sjekk kontekst her
                    //check multiline context below
                    if (comment.length() > 0) {
                        // The last msgctxt starts the context, which keeps its keyword and quotes
                        // and runs up to msgid; text before it stays as comment, e.g. '#: a.c'
                        // then 'msgctxt "menu"' gives comment '#: a.c' and context 'msgctxt
                        // "menu"'.
                        int j = comment.lastIndexOf("msgctxt ");
                        if (j != -1) {
                            context = comment.substring(j);
                            comment = comment.substring(0, j).trim();
                        }
                    }
                }
                // Searched from msgid onward, so a msgid_plural mentioned in a comment is ignored.
                msgid_pluralIndex = gr.indexOf("msgid_plural ", msgidIndex);
                
                //get msgid and msgstr for singular form
                if (msgid_pluralIndex != -1) { //plural string is encountered
                    msgidStr = gr.substring(msgidIndex, msgid_pluralIndex).trim();
                    msgstrIndex = gr.indexOf("msgstr[", msgidIndex);
                    // If no msgstr[ line follows, count stays 0 and both msgStr and msgStrPlural
                    // remain null.
                    int startSingular = gr.length() - 1; //msgstr is empty
                    int startPlural = -1;
                    int count = 0;
                    // Records the first msgstr[ as the singular target start and the second as the
                    // plural start, then stops, so msgstr[2] and later stay inside the plural
                    // text; e.g. forms [0] "a", [1] "b", [2] "c" give msgStr with the [0] line and
                    // msgStrPlural with both the [1] and [2] lines.
                    while (msgstrIndex != -1) {
                        if (count == 0) {
                            startSingular = msgstrIndex;
                            msgstrIndex = gr.indexOf("msgstr[", msgstrIndex + 1);
                            count++;
                        }
                        else {
                            startPlural = msgstrIndex; //first plural string is msgstr[1]
                            break;
                        }
                    }
                    // msgid_plural runs up to the first msgstr[ and keeps its keyword, which
                    // getSourceString strips.
                    msgidStrPlural = gr.substring(msgid_pluralIndex, startSingular);
                    if (startPlural != -1) {
                        msgStr = gr.substring(startSingular, startPlural).trim();
                        msgStrPlural = gr.substring(startPlural).trim();
                    }
                    else if (count > 0)
                        msgStr = gr.substring(startSingular).trim();
                }
                else {
                    // A singular entry needs a msgstr after msgid; without one msgidStr stays null
                    // and the entry adds no unit, though counter still advances.
                    msgstrIndex = gr.indexOf("msgstr ", msgidIndex);
                    if (msgstrIndex != -1) {
                        msgidStr = gr.substring(msgidIndex, msgstrIndex).trim();
                        msgStr = gr.substring(msgstrIndex);
                    }
                }

                // Only the first entry with a msgid can be the header, and only when its id is
                // exactly the empty string; a later empty msgid becomes an ordinary unit.
                if (counter == 0 && msgidStr != null && msgidStr.equals("msgid \"\"")) {
                        //this Translation Unit will be used as file header later
                    xliff.setCurrentFile(xfile);
                    XLIFFUnit tu = prepareTransUnit();                    
                    XMLElement tus =  tu.getSource();
                    // Placeholder text fills source and target; the real header is kept whole in
                    // the note below.
                    tus.addChild("HEADER. DO NOT TRANSLATE!");
                     XMLElement tut =  tu.getTarget();
                    tut.addChild("HEADER. DO NOT TRANSLATE!");

                    DefaultXMLElement note = new DefaultXMLElement();
                    // The note holds the entire entry, comments included, and exportFile writes it
                    // back unchanged as the first block of the output.
                    note.setContent(0, gr);
                    note.setName("note");
                    if (AppPreferences.userid.length() > 0)
                    note.setAttribute("from", AppPreferences.userid);
                    tu.addChild(note);
                    
                    tu.setLock(true, true);                    
                    // Added without a resname attribute; exportFile recognises the header by that
                    // and by its place first in the body.
                    body.addTransUnit(tu);                    
                }
                else {
                    if (msgidStr != null) {
                        XLIFFUnit tu =  prepareTransUnit();
                        // resname tells exportFile how to rebuild the entry: msgid for a single
                        // form, msgid_singular for the first unit of a plural pair.
                        if (msgidStrPlural != null)
                        tu.setAttribute("resname", "msgid_singular");
                        else
                        tu.setAttribute("resname", "msgid");
                        XMLElement tus =  tu.getSource();
                        msgidStr = getSourceString(msgidStr);
                        tus.addChild(msgidStr);
                        
                        XMLElement tut =  tu.getTarget();
                        // A missing msgstr leaves the target element empty rather than absent.
                        if (msgStr != null) {
                            msgStr = getTargetString(msgStr);
                            tut.addChild(msgStr);
                        }
                        body.addTransUnit(tu);
                        
                        //comment, note
                        if (comment != null && comment.length() > 0) {
                            DefaultXMLElement note = new DefaultXMLElement();
                            note.setContent(0, comment);
                            note.setName("note");
                            if (AppPreferences.userid.length() > 0)
                            note.setAttribute("from", AppPreferences.userid);
                            tu.addChild(note);
                        }
                        // The context is stored twice, as a context-group child and through
                        // setContext, which exportFile reads back; it still carries the msgctxt
                        // keyword that exportFile checks for.
                        if (context != null && context.length() > 0) {
                            ContextGroup cgroup = new ContextGroup();
                            cgroup.setName("context-group");
                            DefaultXMLElement ctx = new DefaultXMLElement();
                            ctx.setName("context");
                            ctx.setAttribute("context-type", "x-msgctxt");
                            ctx.setContent(0, context);
                            cgroup.addChild(ctx);
                            tu.addChild(cgroup);
                            tu.setContext(context);
                        }
                        
                        // The plural form becomes a second unit placed directly after the singular
                        // one, which exportFile relies on to merge both into one entry.
                        if (msgidStrPlural != null) {
                            tu =  prepareTransUnit();
                            tu.setAttribute("resname", "msgid_plural");
                            tus =  tu.getSource();
                            msgidStrPlural = getSourceString(msgidStrPlural);
                            tus.addChild(msgidStrPlural);
                        
                            tut =  tu.getTarget();
                            if (msgStrPlural != null) {
                                msgStrPlural = getTargetString(msgStrPlural);
                                tut.addChild(msgStrPlural);
                            }
                            // This marker note is recognised on export by its from value and never
                            // written as a PO comment.
                            DefaultXMLElement note = new DefaultXMLElement();
                            note.setContent(0, "Plural");
                            note.setName("note");
                            note.setAttribute("from", "cafetran");
                            tu.addChild(note);
                            body.addTransUnit(tu);
                        }
                    } 
                }
                // Counted only for entries with a msgid, so the header test above looks at the
                // first real entry even after leading comment-only blocks.
                counter++;
            }
        }
    }
    
    /**
     * Strips the msgid or msgid_plural keyword, then the quotes around each line while keeping
     * line breaks, e.g. msgid "Hello" becomes Hello; escapes inside the strings are left as
     * written.
     */
    private String getSourceString(String s) {
        if (s.startsWith("msgid ")) { //not for msgctxt
            // 6 is the length of msgid plus its space; 13 below is the same for msgid_plural.
            s = s.substring(6);
        }
        else if (s.startsWith("msgid_plural ")) {
            s = s.substring(13);
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = quotePattern.matcher(s);
        while (m.find()) { 
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);
    
        return sb.toString();
    }
    /**
     * Removes "msgstr " or every "msgstr[n] " prefix, then the line quotes; plural forms after the
     * first stay on separate lines, each form wrapped over several lines joined into one.
     */
    private String getTargetString(String s) {
        if (s.startsWith("msgstr ")) {
            // 7 is the length of msgstr plus its space.
            s = s.substring(7);
        }
        else if (s.startsWith("msgstr[")) {
            // A line that starts with a quote continues the form above it, so that each line holds
            // one form, as formatTargetMsg numbers them.
            s = s.replaceAll("\"\\s*\\n\"", "");
            // Removes msgstr[n] prefixes at line starts, e.g. msgstr[1] "files" and msgstr[2]
            // "filez" on two lines become "files" and "filez", which the quote step below turns
            // into files and filez on two lines.
            StringBuilder sb = new StringBuilder();
            Matcher m = pluralPattern.matcher(s);
            while (m.find()) { 
                m.appendReplacement(sb, "");
            }
            m.appendTail(sb);
            s = sb.toString();
        }
        
        // Runs for singular and plural text alike; text with neither prefix is only unquoted.
        StringBuilder sb = new StringBuilder();
        Matcher m = quotePattern.matcher(s);
        while (m.find()) { 
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);
    
        return sb.toString();
    }
    /**
     * Creates an empty trans-unit for the document's current file with source and target elements,
     * target state new and a 1-based id one past the body's unit count, and makes it the body's
     * current unit; it does not add the unit to the body, which callers do themselves.
     */
    public XLIFFUnit prepareTransUnit() {
        XliffFile currentFile = xliff.getCurrentFile();
        FileBody body = currentFile.getBody();
        int currentFileID = currentFile.getFileID();
        XLIFFUnit temp = body.getCurrentTU();
        int pid = xliff.getID();
        int fid = XLIFF.fileCounter;
        XLIFFUnit tunit = new XLIFFUnit(pid, fid, -1, 0);
        if (fid != currentFileID) {
            tunit.first = true;
            currentFileID = fid;
        }
        tunit.setName("trans-unit");        
        DefaultXMLElement tus = new DefaultXMLElement();
        tus.setName("source");
        DefaultXMLElement tut = new DefaultXMLElement();
        tut.setName("target");
        tut.setAttribute("state", "new");
        
        // The first unit of a body takes languages from the file's source-language and
        // target-language attributes; later units copy xml:lang from the previous current unit,
        // which the end of this method keeps up to date.
        if (temp == null) {
            tus.setAttribute("xml:lang", currentFile.getAttribute("source-language"));
            tut.setAttribute("xml:lang", currentFile.getAttribute("target-language"));
        }
        else {
            XMLElement ttus = temp.getSource();
            XMLElement ttut = temp.getTarget();
            if (ttus != null)
            tus.setAttribute("xml:lang", ttus.getAttribute("xml:lang"));
            if (ttut != null)
            tut.setAttribute("xml:lang", ttut.getAttribute("xml:lang"));
        }
    
        // Example: a body holding 4 units gives id 5.
        int no = body.getTUCount() + 1;
        tunit.setAttribute("id", String.valueOf(no));
        tunit.setSource(tus);
        tunit.setTarget(tut);
    
        // Becoming the current unit lets the next call copy its languages.
        body.setCurrentTU(tunit);
        return tunit;
    }
        
    /**
     * Writes the current file's units as PO text to spath, or to a preview path beside the
     * translatable file when spath is null; nothing is written when getTargetPath refuses the
     * path.
     */
    public void export(String spath) {
        XliffFile xfile = xliff.getCurrentFile();
        String s = exportFile(xfile);
        String prevFilePath = getTargetPath(spath);
        if (prevFilePath != null) {
            File previewFile = new File(prevFilePath);
            saveFile(previewFile, s);
        }
    }
    
    /**
     * Exports each eligible project file into targetDir and returns true if at least one was
     * saved; returns false at once when there are no project files, no document, or the document
     * comes from an external tool.
     */
    public boolean exportAll(String targetDir) {
        boolean success = false;
        List files = project.getProjectFiles();
        if (files == null)
            return false;
        if (xliff == null)
            return false;
        if (xliff.isExternalToolXLIFF)
            return false;
        for (int k = 0; k < files.size(); k++) {
            Object object = files.get(k);
            if (object instanceof XliffFile) {
                XliffFile file = (XliffFile)object;
                
                String phase = file.getCurrentPhase();
                if (phase != null) {
                    if (phase.equals("Alignment"))
                        continue;
                    else if (phase.equals("Autoalignment"))
                        continue;
                    else if (phase.equals("End"))
                        continue;
                }
                FileHeader h = file.getHeader();
                if (h == null)
                    continue;
                // The source document path comes from the skeleton's external-file href, else from
                // the original attribute; the file is skipped when neither is set.
                String href = null;
                Skeleton sk = h.getSkeleton();
                if (sk != null) {
                    XMLElement exf = sk.getExternalFile();
                    if (exf != null)
                        href = exf.getAttribute("href");
                }
                
                String zName = file.getAttribute("original");    
                if (href == null || href.length() == 0) {
                     href = zName;
                }
                if (href == null)
                    continue;
                
                File f = new File(href);
                String path = project.getProjectPath();
                // When the recorded path no longer exists, look beside the project file, first for
                // the same file name in the project's directory.
                if (!f.exists() && path != null) {
                    int fsep = path.lastIndexOf(AppPreferences.fs);
                    if (fsep != -1) {
                        String fdir = path.substring(0, fsep+1);
                        String fn = f.getName();
                        String sref = fdir + fn;
                        f = new File(sref);
                        // Each candidate becomes the new skeleton reference only if it exists.
                        if (f.exists()) 
                            h.setSkeletonReference(sref);
                        else {
                            // Next try the part of href from the last occurrence of the project
                            // name without .xlf, placed under the project's directory; e.g.
                            // project Book.xlf, href D:\old\Book\ch1.po and directory C:\work\
                            // give C:\work\Book\ch1.po.
                            String name = project.getName();
                            int j = name.indexOf(".xlf");
                            if (j != -1) {
                                String pname = name.substring(0, j);
                                int i = href.lastIndexOf(pname);
                                if (i != -1) {
                                    sref = fdir + href.substring(i);
                                    try {                                                    
                                         Pattern p = Pattern.compile(" ", Pattern.LITERAL);
                                         sref = p.matcher(sref).replaceAll("%20");                                
                                         p = Pattern.compile("\\", Pattern.LITERAL);
                                         sref = p.matcher(sref).replaceAll("/");                                
                                         URL url = new URL("file:///" + sref);
                                         f = new File(url.toURI());
                                         if (f.exists())
                                             h.setSkeletonReference(f.getPath());
                                    } catch (MalformedURLException ex) {
                                        Logger.getLogger(POHandler.class.getName()).log(Level.SEVERE, null, ex);
                                    } catch (URISyntaxException ex) {
                                        Logger.getLogger(POHandler.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                        }
                    }
                }
                // Only files whose tool-id names the expected tool, ignoring case, and whose
                // source document was found are written; every other file shows a message dialog
                // instead, one per file.
                String tool = file.getAttribute("tool-id");
                if ("CafeTran".equalsIgnoreCase(tool) && f.exists()) {                         
                    if (project.mode != 2) {
                        String targetLang = file.getAttribute("target-language");
                        if (targetLang != null) {
                            String sourceLang = file.getAttribute("source-language");
                            String sourceName = f.getName();
                            if (sourceLang != null) {
                                // The target name drops an underscore plus the source language
                                // from the source file name, e.g. ui_en.po with source language en
                                // gives ui.po; without that marker the target language is
                                // prefixed, giving de_ui.po for target de.
                                int si = sourceName.lastIndexOf("_" + sourceLang);
                                String targetPath;
                                if (si != -1) {
                                    String targetName = sourceName.substring(0, si) + sourceName.substring(si + sourceLang.length()+1);
                                    // Parent folders are created only in this branch; the prefixed
                                    // branch below creates none.
                                    targetPath = targetDir + AppPreferences.fs + targetName;
                                    (new File(targetPath)).getParentFile().mkdirs();
                                }
                                else
                                    targetPath = targetDir + AppPreferences.fs + targetLang + "_" + sourceName;
                                String s = exportFile(file);
                                File previewFile = new File(targetPath);
                                // success records whether any file was saved; later failures do
                                // not reset it.
                                if (saveFile(previewFile, s))
                                    success = true;
                            }
                        }
                    }
                }
                else if ("CafeTran".equalsIgnoreCase(tool))
                    JOptionPane.showMessageDialog(null, "CafeTran cannot find the original source language document: " + f.getName());
                else
                   JOptionPane.showMessageDialog(null, "This is not CafeTran project file."); 
            }
        }
        return success;
    }
    
    /**
     * Rebuilds PO text from the body's units in order: the header note first, then one entry per
     * unit, with a singular unit's target held back until its plural unit so the output runs
     * msgid, msgid_plural, msgstr[0], msgstr[1].
     */
    private String exportFile(XliffFile xfile) {
        StringBuilder sb = new StringBuilder();
        FileBody body = xfile.getBody();
        List units = body.getTransUnits();
        String singularTarget = null;
        int count = 0;
        int mgtype = 0;
        Iterator iterator = units.iterator();
        while (iterator.hasNext()) {
            XLIFFUnit next = (XLIFFUnit)iterator.next();
            // Unit 0 is treated as the header when it carries no resname.
            if (count == 0 && next.getAttribute("resname") == null) {
                //get header
                List notes = next.getNotes();
                if (notes.size() > 0) {
                    // Only the first note is written, verbatim, with no # formatting.
                    DefaultXMLElement c = (DefaultXMLElement )notes.get(0);
                    Object no = c.getContent(0);
                    if (no != null) {
                        String con = no.toString();
                        if (con.length() > 0)
                            sb.append(con);                        
                    }
                }
            }
            else {
                String src = next.getSourceString();
                String trg = next.getTargetString();
                String msgtype = next.getAttribute("resname");
                // Units without resname or with an unknown one are written as single-form entries.
                if (msgtype != null) {
                    if (msgtype.equals("msgid_singular"))
                        mgtype = 1;
                    else if (msgtype.equals("msgid_plural"))
                        mgtype = 2;
                    else
                        mgtype = 0;
                }
                else
                    mgtype = 0;

                // A blank line starts each new entry; a plural unit continues the entry of the
                // singular unit before it, so only a line break is added.
                if (mgtype < 2)
                    sb.append("\n\n");              
                else
                    sb.append("\n");              
                // Comments are written only for an entry's first unit, and marker notes are
                // skipped by their from value.
                if (mgtype < 2) {
                    List notes = next.getNotes();
                    Iterator iterator1 = notes.iterator();
                    while (iterator1.hasNext()) {
                        DefaultXMLElement next1 = (DefaultXMLElement)iterator1.next();
                        String s = next1.getAttribute("from");
                        if (s != null && s.equals("cafetran"))
                            continue;
                        Object no = next1.getContent(0);
                        if (no != null) {
                            String con = no.toString();
                            if (con.length() > 0) {
                                con = formatPOComment(con);
                                sb.append(con);
                                sb.append("\n");
                            }
                        }
                    }
                }
                String context = next.getContext();
                // Only contexts still carrying the msgctxt keyword, as parse stores them, are
                // written, on their own line before msgid.
                if (context != null && context.startsWith("msgctxt")) {
                    sb.append(context);
                    sb.append("\n");
                }
                src = formatSourceMsg(mgtype, src);
                trg = formatTargetMsg(mgtype, trg);
                sb.append(src);
                if (mgtype==0) {
                    sb.append("\n");
                   sb.append(trg);
                   singularTarget = null;
                }
                else if (mgtype==1) {
                   singularTarget = trg;
                }
                else {
                   // Example: a singular unit file/Datei wrote msgid "file" and held msgstr[0]
                   // "Datei"; this plural unit files/Dateien then appends msgid_plural "files",
                   // the held line and msgstr[1] "Dateien".
                   if (singularTarget != null) {
                    sb.append("\n");
                    sb.append(singularTarget);
                   }
                   sb.append("\n");
                   sb.append(trg);
                   singularTarget=null;
                }
            }   
            count++;
        }
        return sb.toString();
        
    }
    
    /**
     * Writes text to a temporary file in the target's folder, then deletes the old target and
     * renames the temporary file onto it, so the old file is removed only after the new text is
     * fully written. Returns false only on an IOException, after showing its message; a failed
     * rename shows a dialog but returns true.
     */
    private boolean saveFile(File file, String text) {
        try {
            // The target name becomes the temp suffix, e.g. Exp, some generated digits and ui.po
            // for ui.po.
            File tempFile = File.createTempFile("Exp", file.getName(), file.getParentFile());
            storeFile(tempFile, text, "UTF-8");
            if (file.exists())
                file.delete();
            if (!tempFile.renameTo(file))
                JOptionPane.showMessageDialog(null, "CafeTran cannot rename the file to " + file.getName());        
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Encodes text with enc (UTF-8 when unsupported), replacing unencodable characters; errors are
     * logged and thrown on.
     */
    public void storeFile(File tempFile, String text, String enc) throws IOException {
        FileOutputStream fos = null;
        try {           
            final Charset charset = (Charset.isSupported(enc))?Charset.forName(enc):Charset.forName("UTF-8");
            final CharsetEncoder encoder = charset.newEncoder();
            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            encoder.onMalformedInput(CodingErrorAction.REPLACE);
            //write the encoded text through a file channel
            fos = new FileOutputStream(tempFile);
            FileChannel fc = fos.getChannel(); //gets an input/output channel
            // The whole text is encoded at once; encode returns a buffer ready to read, so write
            // starts at its first byte.
            CharBuffer cb = CharBuffer.wrap(text.toCharArray());
            ByteBuffer bb = encoder.encode(cb);            
            fc.write(bb);
            fos.close();
        } catch (IOException ex) {
            Logger.getLogger(POHandler.class.getName()).log(Level.SEVERE, null, ex);
            // Rethrown so saveFile can report the failure before any delete or rename.
            throw ex;
        } finally{
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ex) {
                Logger.getLogger(POHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        } 
    }
    
    /**
     * Chooses where export writes: with p null, a preview file named from the PREVIEW resource
     * plus the translatable file's extension in that file's folder; otherwise p with the extension
     * added when missing, or null with a warning when the result equals the translatable path,
     * ignoring case.
     */
    private String getTargetPath(String p) {
        
        String path = xliff.getCurrentFile().getTranslatablePath();
        File file = new File(path);
        String name = file.getName();
        //get extension with a prefix : jpg, gif, html etc.        
        String extention = null;
        int i;
        // The extension keeps its dot and is lowercased, e.g. ui.PO gives .po; a name without a
        // dot gives an empty extension, which every p ends with.
        if ((i = name.lastIndexOf(".")) != -1)
            extention = name.substring(i, name.length()).toLowerCase();
        else
            extention = "";
        String parent = file.getParent();
        String prevFilePath;
        if (p == null) {
            prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW")
                    + extention;            
        }
        else {
            // Example: for ui.po, p out/ui becomes out/ui.po while out/UI.PO is kept as is.
            if (p.toLowerCase().endsWith(extention))
                prevFilePath = p;
            else
                prevFilePath = p + extention;
            if (prevFilePath.equalsIgnoreCase(path)) {
                JOptionPane.showMessageDialog(null, "Never overwrite the original source language document!");
                return null;
            }
        }
        return prevFilePath;
    }
    
    
    /**
     * Prefixes # and a space to each note line that has no #, except lines starting with msgctxt;
     * lines holding a # anywhere are copied unchanged, e.g. checked then #: a.c:12 become #
     * checked then #: a.c:12.
     */
    private String formatPOComment(String note) {
        StringBuilder sb = new StringBuilder();
        Matcher m = commentPattern.matcher(note);
        while (m.find()) {
            String gr = m.group();
            if (gr.startsWith("msgctxt") || gr.startsWith("#")) //context or comment line
                m.appendReplacement(sb, Matcher.quoteReplacement(gr));                 
            else
                m.appendReplacement(sb, "# " + Matcher.quoteReplacement(gr));
        }
        m.appendTail(sb);    
        return sb.toString();
    }
    
    /**
     * Wraps each line in quotes and prefixes msgid, or msgid_plural for type 2, reversing
     * getSourceString; e.g. lines Hello and World give msgid "Hello" with "World" on the next
     * line.
     */
    private String formatSourceMsg(int mtype, String contents) {
        StringBuffer sb = new StringBuffer();
        Matcher m = linePattern.matcher(contents);
        while (m.find()) { 
            String gr = m.group();
            m.appendReplacement(sb, "\"" + Matcher.quoteReplacement(gr) + "\"");                       
        }
        m.appendTail(sb);
        if (mtype < 2)
        sb.insert(0, "msgid ");
        else
        sb.insert(0, "msgid_plural ");

        return sb.toString().trim();        
    }
    
    /**
     * Builds the msgstr part: type 0 prefixes msgstr to the quoted lines, type 1 msgstr[0], and
     * type 2 numbers each line from msgstr[1], reversing getTargetString; e.g. files and filez on
     * two lines give msgstr[1] "files" and msgstr[2] "filez".
     */
    private String formatTargetMsg(int mtype, String contents) {
        if (contents.startsWith("msgstr")) //already carries the msgstr prefix
            return contents;
        
        StringBuffer sb = new StringBuffer();
        Matcher m = linePattern.matcher(contents);
        int c = 1;
        while (m.find()) { 
            String gr = m.group();
            if (mtype < 2)
            m.appendReplacement(sb, "\"" + Matcher.quoteReplacement(gr) + "\""); 
            else {
                // Each line is one form, so a form wrapped over several lines in the source PO
                // comes back on a single line.
                String s = "msgstr[" + Integer.toString(c) + "] \"" + gr + "\"";
                m.appendReplacement(sb, Matcher.quoteReplacement(s));
            }
            c++;
        }
        m.appendTail(sb);
        if (sb.length() == 0) {
            if (mtype == 2)
                sb.append("msgstr[1] \"\"");
            else 
                sb.append("\"\"");
        }
        
        if (mtype == 0) 
        sb.insert(0, "msgstr ");
        else if (mtype == 1)
        sb.insert(0, "msgstr[0] ");

        return sb.toString().trim();        
    }
    
    private void print(String s) {
        System.out.println(s);
    }
}
