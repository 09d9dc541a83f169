/*
 * Imports a termbase stored as an Access database, read through Jackcess, into the memory as
 * translation units. loadDatabaseFile joins the "text" column of every row in the "mtConcepts"
 * table into one string, and parse, which needs that string, scans it with regular expressions for
 * concept groups. Within each concept, language groups are matched to the source or target
 * language, and their terms are joined with "|". Every pairing of a source term with a target term
 * then goes either into the read-only unit map or into the memory's TMX. Whether languages match
 * by base code or by full regional variant is decided from the first row.
 */
package translator.tmx;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.XMLHelper;

public class SDLTBHandler
{

    private TMXReadOnlyUnitMap romap;

    private String slang;
    private String tlang;

    /**
     * Full codes such as "en-US", kept only when the configured code has a region part; null
     * otherwise.
     */
    private String slangVariant;
    private String tlangVariant;

    Memory memory;
    boolean readOnly;
    TMX tmx;

    String txtString;
    String enc;
    /**
     * LITERAL makes "|" a plain character; as a regex it would be an empty alternation and split
     * between every character.
     */
    Pattern pipePattern;

    public SDLTBHandler(Memory memory)
    {
        int i;

        this.memory = memory;
        slang = memory.getSourceLangCode();

        i = slang.indexOf('-');

        if (i != -1)
        {
            slangVariant = slang;
            slang = slang.substring(0, i);
        }

        tlang = memory.getTargetLangCode();

        i = tlang.indexOf('-');

        if (i != -1)
        {
            tlangVariant = tlang;
            tlang = tlang.substring(0, i);
        }


        readOnly = memory.isReadOnly();

        enc = memory.encoding;

        // match pipes
        pipePattern = Pattern.compile("|", Pattern.LITERAL);

    }


    public void loadDatabaseFile(File file)
    {

        StringBuilder sb = new StringBuilder(AppPreferences.initialCapacity);

        try
        {
            Database db = DatabaseBuilder.open(file);

            Table table = db.getTable("mtConcepts");

            if (table != null)
            {
                boolean firstRow = true;

                for (Row row : table)
                {
                    String s = row.getString("text");

                    if (s!=null)
                    {
                        sb.append(s);

                        if (firstRow)
                        {
                            firstRow=false;

                            // The first row sets the matching mode for both languages. If it
                            // contains the variant in upper case, e.g. "EN-US", the full variant
                            // is used and the base code is nulled. Otherwise the variant is
                            // dropped and only the base code is used.
                            if (slangVariant!=null)
                            {
                                if (s.indexOf(slangVariant.toUpperCase())==-1)
                                    slangVariant=null;
                                else
                                    slang=null;
                            }

                            if (tlangVariant!=null)
                            {
                                if (s.indexOf(tlangVariant.toUpperCase())==-1)
                                    tlangVariant=null;
                                else
                                    tlang=null;
                            }
                        }
                    }

                }

            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // Empty when nothing was read or opening failed, so parse finds no concepts.
        txtString = sb.toString();

    }

    /**
     * Requires txtString from loadDatabaseFile and a TMX already set on the memory; in read-only
     * mode its unit map must be a TMXReadOnlyUnitMap.
     */
    public void parse()
    {
        tmx = memory.getTMX();

        if (readOnly)
        {
            romap = (TMXReadOnlyUnitMap)tmx.getTUMap();
        }


        String languageGroup = "<lG.+?</lG>";

        String termformat = "<tG.+?</tG>";

        String languageformat = "<l .+?>";

        String conceptGroup = "<cG.+?</cG>";

        // DOTALL lets concept, language and l-tag matches span lines; the term pattern lacks it,
        // so a tG element spread over several lines is not matched.
        Pattern conceptGroupP = Pattern.compile(conceptGroup, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Pattern languageGroupP = Pattern.compile(languageGroup, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Pattern languageP = Pattern.compile(languageformat, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Pattern termP = Pattern.compile(termformat, Pattern.CASE_INSENSITIVE);

        Matcher conceptGroupMatcher = conceptGroupP.matcher(txtString);

        while (conceptGroupMatcher.find())
        {
            String conceptGrp = conceptGroupMatcher.group();

            Matcher langGrp = languageGroupP.matcher(conceptGrp);

            String source = null;
            String target = null;

            String note = null; // always null

            while (langGrp.find())
            {

                String sslang = null;
                String ttlang = null;

                String gr = langGrp.group();

                //LANGUAGE
                Matcher m = languageP.matcher(gr);

                if (m.find())
                {
                    String lgroup = m.group();

                    // Reads the lang attribute value; for <l lang="EN-US"> lav is "EN-US" and la
                    // is "EN".
                    int si = lgroup.indexOf("lang=\"");

                    if (si==-1)
                        continue; //no language attribute

                    int ei = lgroup.indexOf("\"", si+6);

                    String la = lgroup.substring(si+6,ei);

                    String lav = la;

                    int i = la.indexOf('-');

                    if (i!=-1)
                        la = la.substring(0,i);

                    // The full variant is tried before the base code, so a group whose lang equals
                    // a configured variant is classed by variant.
                    if ((slangVariant!=null) && (lav.equalsIgnoreCase(slangVariant)))
                        sslang = lav;
                    else if ((tlangVariant!=null) && (lav.equalsIgnoreCase(tlangVariant)))
                        ttlang = lav;
                    else if ((slang!=null) && (la.equalsIgnoreCase(slang)))
                        sslang = la;
                    else if ((tlang!=null) && (la.equalsIgnoreCase(tlang)))
                        ttlang = la;
                }

                // SEGMENT
                Matcher mm = termP.matcher(gr);

                StringBuilder content = new StringBuilder();

                while (mm.find())
                {
                    String sgr = mm.group();

                    // Takes the text between <t> and </t> and resolves entities; several terms in
                    // one language group are joined, e.g. "car" and "auto" become "car|auto".
                    int j = sgr.indexOf("<t>");
                    int k = sgr.indexOf("</t>",j);

                    if (k!=-1)
                    {
                        sgr = sgr.substring(j+3,k);
                        sgr = XMLHelper.resolveEntitiesXML(sgr);

                        if (content.length()>0)
                            content.append('|');

                        content.append(sgr);
                    }
                }

                // A later group in the same language overwrites the earlier source or target of
                // this concept.
                if ((sslang!=null) && (slang!=null) && (sslang.equalsIgnoreCase(slang)))
                {
                    source = content.toString();
                }
                else if ((ttlang!=null) && (tlang!=null) && (ttlang.equalsIgnoreCase(tlang)))
                {
                    target = content.toString();
                }
                else if ((sslang!=null) && (slangVariant!=null) && (sslang.equalsIgnoreCase(slangVariant)))
                {
                    source = content.toString();
                }
                else if ((ttlang!=null) && (tlangVariant!=null) && (ttlang.equalsIgnoreCase(tlangVariant)))
                {
                    target = content.toString();
                }

            }
            // end cG

            if ((source!=null) && (target!=null))
            {
                String[] sArray;

                // Splits the joined synonyms back apart so each one becomes its own unit.
                if (source.indexOf('|')!=-1)
                    sArray = pipePattern.split(source);
                else
                {
                    sArray = new String[1];
                    sArray[0] = source;
                }


                String[] tArray;

                if (target.indexOf('|')!=-1)
                    tArray = pipePattern.split(target);
                else
                {
                    tArray = new String[1];
                    tArray[0] = target;
                }

                // Every source term is paired with every target term; 2 source terms and 3 target
                // terms give 6 units.
                for (int i=0; i<sArray.length; i++ )
                {
                    String s = sArray[i];

                    for (int j=0; j<tArray.length; j++ )
                    {
                        String t = tArray[j];

                        if (readOnly)
                        {
                            TMXReadOnlyUnit tu = new TMXReadOnlyUnit();

                            // Units are keyed by the base code, or by the full variant when the
                            // base code was nulled during loading.
                            if (slang != null)
                                tu.setSegment(slang, s);
                            else if (slangVariant!=null)
                                tu.setSegment(slangVariant, s);

                            if (tlang != null)
                                tu.setSegment(tlang, t);
                            else if (tlangVariant!=null)
                                tu.setSegment(tlangVariant, t);

                            romap.load(tu);

                        }
                        else
                        {
                            // In writable mode the pair is merged through update using the
                            // memory's duplicates mode, with no note, and setNewTU is called once
                            // per pair.
                            int dup = memory.getDuplicatesMode();

                            tmx.update(s, t, note, null, null, dup);

                            memory.setNewTU();
                        }

                    } // target array
                } // source array
            }
        } // cGr
    }
}
