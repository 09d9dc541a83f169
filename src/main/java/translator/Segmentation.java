package translator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * The SRX segmentation rules of one rule file in the segmentation folder. The file is read through
 * SRXHandler, so this element holds the srx root element as its only child and its name is the
 * file name. The rules of one language rule set are kept as regular expressions: break rules in
 * the yes-rules, exceptions in the no-rules. The language rule set is chosen by the source
 * language through the language maps (setLanguagePattern) or by its name (setLanguageRules).
 * A name that is not an .srx file (one of the built-in modes or a custom regex) loads no rules.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Segmentation extends SRXXMLElement {

    /**
     * Folder of the .srx rule files, which ship with the program.
     */
    public static String path = AppPreferences.packagePath + "resources" + AppPreferences.fs + "segmentation";

    /**
     * The tag segmentation mode: boundaries are tags. It equals the tag mode of the preferences.
     */
    public static String tagSeg = "(>\\s+<[/]*)|(</)|[<>]";

    // Names that do not end in .srx load nothing, so a built-in mode or a custom regex leaves both
    // rule lists empty.
    private MainView topui;

    /**
     * A segmentation regex set by a document filter; while set, it replaces every other rule.
     */
    private String filterSegmentation;

    // setLanguageRules replaces both lists together. Each entry is one regex string in file order,
    // so both lists always come from the same language rule set.
    private List yesRules = new ArrayList();
    private List noRules = new ArrayList();

    /** Name of the language rule set in use, for example "English". */
    private String languageName;
    /** The language code the rules were chosen for, for example "en-US". */
    private String languageCode;

    /** Modification time of the rule file when it was last read or written. */
    private long modified;

    /**
     * Loads the rule file name from the segmentation folder and chooses the rules for the source
     * language of the preferences. Any other name loads nothing.
     */
    public Segmentation(MainView topui, String name) {
        this.topui = topui;
        if (name != null && name.endsWith(".srx")) {
            // The source language is applied only after a successful read. A failed read leaves
            // this element without children and the rule lists unchanged.
            if (load(name)) {
                setLanguagePattern(AppPreferences.fileSLang);
            }
        }
    }

    /**
     * Reads the rule file name from the segmentation folder; the elements read before are
     * dropped first. Returns false when the file cannot be read or parsed.
     */
    public boolean load(String name) {
        File file = new File(path, name);
        // SRXHandler adds the srx element under this one. Without this clear, a second load would
        // leave two srx children, and getElement would keep returning the first, older one.
        getChildren().clear();
        setName(name);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(file, new SRXHandler(this));
            // The time is taken only after a parse succeeds, so segmenationChanged compares
            // against the file as it was read.
            modified = file.lastModified();
            return true;
        } catch (SAXException | ParserConfigurationException | IOException ex) {
            Logger.getLogger(Segmentation.class.getName()).log(Level.SEVERE, null, ex);
            // A tree half-built by a failed parse is dropped, so lookups find no srx element. The
            // rule lists are left alone, so rules chosen before stay in use.
            getChildren().clear();
            return false;
        }
    }

    /**
     * True when the rule file was changed on disk since it was read or saved here.
     */
    public boolean segmenationChanged() {
        String name = getName();
        if (name == null) {
            return false;
        }
        File file = new File(path, name);
        // File.lastModified gives 0 for a missing file, so a file removed after reading counts as
        // changed.
        return file.lastModified() != modified;
    }

    /**
     * Writes the rules, as edited in the segmentation editor, back to their file.
     */
    public void saveRules() {
        String name = getName();
        XMLElement srx = getElement(this, "srx");
        if (name == null || srx == null) {
            return;
        }
        File file = new File(path, name);
        // The file is overwritten in place, in UTF-8 to match the declaration written first.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.write(srx.getXMLFormat());
            out.write("\n");
        } catch (IOException ex) {
            Logger.getLogger(Segmentation.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        // The time is stored only after the write completes, so this program's own save is not
        // reported as an outside change.
        modified = file.lastModified();
    }

    /**
     * Chooses the rules of the first language map whose pattern matches the whole language code,
     * as SRX does without cascading. With no match the current rules stay.
     */
    public void setLanguagePattern(String lang) {
        // The code is stored before any check. It is kept even when no map matches or the file has
        // no maprules, so getLanguageCode gives the last code asked for.
        languageCode = lang;
        XMLElement maprules = getElement(getElement(getElement(this, "srx"), "body"), "maprules");
        if (maprules == null || lang == null) {
            return;
        }
        Iterator it = maprules.getChildren("languagemap").iterator();
        while (it.hasNext()) {
            XMLElement map = (XMLElement) it.next();
            String pattern = map.getAttribute("languagepattern");
            String rulename = map.getAttribute("languagerulename");
            if (pattern == null || rulename == null) {
                continue;
            }
            try {
                // matches() needs the whole code and is case-sensitive, so "en.*" matches "en-US"
                // but not "EN-US".
                if (Pattern.compile(pattern).matcher(lang).matches()) {
                    setLanguageRules(rulename);
                    return;
                }
            } catch (PatternSyntaxException ex) {
                // A map with a broken pattern is logged and skipped, and the next map is still
                // tried.
                Logger.getLogger(Segmentation.class.getName()).log(Level.WARNING, null, ex);
            }
        }
    }

    /**
     * Takes the rules of the language rule set with that name. A rule with break="no" is an
     * exception; any other rule is a break. Each rule becomes one regex: the before-break pattern,
     * the after-break pattern as a lookahead, then the whitespace after the break, so the match is
     * the boundary between two segments and the text after the break stays in the next segment.
     * Example: "[\.\?!]+" and "\s" give "(?:[\.\?!]+)(?=\s)\s*", matching ". " in "Yes. No".
     */
    public void setLanguageRules(String name) {
        XMLElement langrules = getElement(getElement(getElement(this, "srx"), "body"), "languagerules");
        if (langrules == null) {
            return;
        }
        Iterator it = langrules.getChildren("languagerule").iterator();
        while (it.hasNext()) {
            XMLElement langrule = (XMLElement) it.next();
            // name must not be null. An unknown name keeps the previous rules and language name.
            if (name.equals(langrule.getAttribute("languagerulename"))) {
                List yes = new ArrayList();
                List no = new ArrayList();
                Iterator rit = langrule.getChildren("rule").iterator();
                while (rit.hasNext()) {
                    XMLElement rule = (XMLElement) rit.next();
                    // The rule texts are used as regexes unchanged. A missing part becomes empty,
                    // and "(?=)" always matches, so "\." with no afterbreak gives "(?:\.)(?=)\s*",
                    // a break after every period.
                    String regex = "(?:" + getText(rule, "beforebreak") + ")(?=" + getText(rule, "afterbreak") + ")\\s*";
                    if ("no".equals(rule.getAttribute("break"))) {
                        no.add(regex);
                    } else {
                        yes.add(regex);
                    }
                }
                yesRules = yes;
                noRules = no;
                languageName = name;
                return;
            }
        }
    }

    /**
     * Names of all language rule sets in the file, in file order.
     */
    public List getLangs() {
        List list = new ArrayList();
        XMLElement langrules = getElement(getElement(getElement(this, "srx"), "body"), "languagerules");
        if (langrules != null) {
            Iterator it = langrules.getChildren("languagerule").iterator();
            while (it.hasNext()) {
                XMLElement langrule = (XMLElement) it.next();
                String n = langrule.getAttribute("languagerulename");
                if (n != null) {
                    list.add(n);
                }
            }
        }
        return list;
    }

    public List getYesRules() {
        return yesRules;
    }

    public List getNoRules() {
        return noRules;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getFilterSegmentation() {
        return filterSegmentation;
    }

    /**
     * null ends the filter segmentation.
     */
    public void setFilterSegmenation(String regex) {
        filterSegmentation = regex;
    }

    /**
     * First child element with that name, or null; a null parent gives null.
     */
    private static XMLElement getElement(XMLElement parent, String name) {
        // Passing null through lets the nested getElement calls above stop at the first missing
        // level without checks.
        if (parent == null) {
            return null;
        }
        List list = parent.getChildren(name);
        if (list.isEmpty()) {
            return null;
        }
        return (XMLElement) list.get(0);
    }

    /**
     * Text of the first child element with that name; empty when there is none.
     */
    private static String getText(XMLElement parent, String name) {
        XMLElement e = getElement(parent, name);
        if (e != null) {
            // Only the first content item is read.
            Object o = e.getContent(0);
            if (o != null) {
                return o.toString();
            }
        }
        return "";
    }
}
