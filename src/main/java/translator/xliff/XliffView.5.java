package translator.xliff;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.MainView;
import translator.XMLElement;
import translator.ui.HTMLFormat;

/**
 * Class responsible to show xliff file to the user
 */
public class XliffView {
    /**
     * The view reads translation units only through the current file of this XLIFF object. A null
     * current file gives an empty page.
     */
    private XLIFF xliff;
    MainView topui;

    private String query;
    private int queryType;

    private int fromIndex;
    /**
     * An instance list. Both content methods use it only when neither static list is set.
     */
    private List tunitsGlued;
    /**
     * This list is static, so every XliffView shares it. It ranks below the filter and above the
     * instance's glued list.
     */
    private static List tunitsSGlued;
    /**
     * This list is static and shared by all views. When set, it overrides every other unit list,
     * and the search highlight and the "$" unit ids depend on it being non-null.
     */
    private static List tunitsFilter;

    /**
     * This is updated on each fetch to the size of whichever list was picked, not only the count
     * of translatable units. It stays -1 until the first fetch that finds a file.
     */
    public int currentTUSize = -1;               // total TUs to show in table
    /**
     * When true, the next split fetch draws the marked unit as a normal row instead of sending it
     * to the status panel. It is reset to false after every split fetch, so it affects one call
     * only.
     */
    private boolean lastTU;

    /**
     * Return fetched xliff content
     */
    public String fetchContent(boolean lang, int kk) {
        StringBuilder  html = new StringBuilder();
        html.append(HTMLFormat.startHTML);           // build table in following format { <tr><td>text</td></tr> }
        html.append(HTMLFormat.projectStyles);
        html.append(HTMLFormat.startBody);
        XliffFile file = xliff.getCurrentFile();        // getting currently opened xliff file

        if (file != null) {
            FileBody body = file.getBody();
            int i = 0;
            // The page size counts only rows for translatable units. Units with translate=false
            // are skipped without using up a slot.
            int n = AppPreferences.pagesize;  // fetch number of TUs according to page size
            int marked = -1;

            List tunits;
            /* check is filter is created or glued exist or not
             if exists then we are interested in filtered content not whole */
            if (tunitsFilter != null)
                tunits = tunitsFilter;
            else if (tunitsSGlued != null) {
                tunits = tunitsSGlued;
            } else if (tunitsGlued != null)
                tunits = tunitsGlued;
            else
                tunits = body.getTransUnits();

            int filesize = tunits.size();               // get current size of tunits (preview or filter)
            currentTUSize = filesize;
            if (kk == 0) {
                // With 250 units and a page of 100, this starts at 150, so the last 100 units are
                // shown. If the list is shorter than a page, the value is negative and the check
                // below resets it to 0.
                fromIndex = filesize - n;
            } else if (kk == 1) {
                // This can run past the end. The range check below then wraps it back to 0, so
                // "next" after the last page returns to the first page.
                fromIndex += n;
            } else if (kk == -1) {
                // Going back from the first page wraps to the last page. With 250 units and a page
                // of 100, the steps are 150, then 50, then 0, then 150 again.
                if (fromIndex == 0)             // 0 in java equals to 1 in table
                    fromIndex = filesize - n;
                else if (fromIndex < n)
                    fromIndex = 0;
                else
                    fromIndex -= n;
            } else if (kk == -2) {
                // The unit at the current fromIndex becomes the marked one. It is highlighted and
                // gets the search markup.
                marked = fromIndex;
                if(filesize >= n && fromIndex >= n){
                    // This moves back half a page so the marked unit sits near the middle.
                    // Example: fromIndex 230 and page 100 give 180, and the marked unit becomes
                    // the 51st row.
                    fromIndex -= (n/2);
                }else{
                    fromIndex = 0;
                }
            }
            // This runs after every kind of move, so fromIndex is always a valid start here. When
            // all units fit in one page, the page always starts at 0.
            if (fromIndex >= filesize || n >= filesize)   // start out of range or everything fits in one page
                fromIndex = 0;

            String content;
            i = fromIndex;
            int ss = n;
            int kl = -1;
            html.append(HTMLFormat.startTableTarget);
            while (i < filesize) {                      // build table of translation units
                // i is incremented while fetching, so from here on the unit's list index is i-1.
                XLIFFUnit tu = (XLIFFUnit) tunits.get(i++);
                if (!tu.translate)
                    continue;

                if (lang)                               // get language type source or target
                    content = tu.getCurrentTargetXMLText();
                else
                    content = tu.getCurrentSourceXMLText();

                // This is the 1-based row number shown in the table, equal to list index plus one.
                kl = i;                                              // display in table as {1,2,3...}
                html.append(HTMLFormat.sRow);

                XMLElement tut = tu.getTarget();
                String column;
                int state = tu.getState();
                if (tut == null) {
                    if (marked == (i-1))
                        column = HTMLFormat.currentTUTargetLeftColumn;
                    else
                        column = HTMLFormat.TUTargetLeftColumn;
                } else {
                    // States 1 and 2 share the review-style left column here. State 3 and any
                    // other value use the plain column.
                    if (state == 2 || state == 1) {
                        if (marked == (i-1))
                            column = HTMLFormat.currentTUTargetReviewLeftCol;
                        else
                            column = HTMLFormat.TUTargetReviewLeftCol;
                    }else {
                        if (marked == (i-1))
                            column = HTMLFormat.currentTUTargetLeftColumn;
                        else
                            column = HTMLFormat.TUTargetLeftColumn;
                    }
                }
                html.append(column);

                if (marked == (i-1)) {
                    html.append("<p id=").append(i-1).append(">");
                    // Highlighting applies only to the marked unit, only while a filter is active,
                    // and only for query type 5. The query is compiled as a regular expression.
                    if (tunitsFilter != null && queryType == 5 && query != null) {
                        StringBuffer sbHTML = new StringBuffer();
                        Pattern p;
                        // Without case sensitivity, UNICODE_CASE is added so that non-ASCII
                        // letters also match regardless of case.
                        if (AppPreferences.searchCase)
                            p = Pattern.compile(query);
                        else
                            p = Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

                        Matcher ma = p.matcher(content);
                        while (ma.find()) {
                            String m = ma.group();
                            String h = HTMLFormat.matchColorHTML;
                            h += m;
                            h += "</span>";
                            // Each match is wrapped in the highlight span. The text between
                            // matches is copied unchanged by appendReplacement and appendTail.
                            ma.appendReplacement(sbHTML, h);
                        }
                        ma.appendTail(sbHTML);
                        content = sbHTML.toString();
                    }
                } else
                    html.append("<p id=").append(i-1).append(">");
                html.append(content);
                html.append("</p>");
                html.append(HTMLFormat.eCol);

                if (state == 1)
                    html.append(HTMLFormat.TUTargetReviewStatusColumn);
                else if (state == 2)
                    html.append(HTMLFormat.TUTargetApprovedStatusColumn);
                else if (state == 3)
                    html.append(HTMLFormat.TUTargetRejectedStatusColumn);
                else
                    html.append(HTMLFormat.TUTargetStatusColumn);

                // A bookmarked unit gets a red "B" marker in its status cell.
                if(tu.bookmark)
                    html.append("<div style=\"color:red;font:bold\">B</div>");

                if (marked == (i-1)) {
                    // The anchor points to the paragraph id, which is the 0-based list index. The
                    // visible label is the 1-based row number.
                    html.append("<A HREF=#").append(i - 1).append("><b>").append(kl)
                            .append("\u200b</b></A>");
                } else
                    html.append("<A HREF=#").append(i - 1).append("><b>").append(kl)
                            .append("\u200b</b></A>");

                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.eRow);

                List atrans = tu.getAltTrans();
                // Each alternative translation with a non-empty target text gets its own extra row
                // under the unit.
                if(atrans!=null && atrans.size()>0){
                    Iterator ai = atrans.iterator();
                    while(ai.hasNext()){
                        AltTrans alt = (AltTrans) ai.next();
                        if(alt!=null){
                            XMLElement atut = alt.getTarget();
                            if(atut!=null){
                                String con = alt.getTargetText();
                                if (con.length() > 0) {
                                    html.append(HTMLFormat.sRow);
                                    html.append(HTMLFormat.TURightTargetAltTransColumn);
                                    html.append("<p>");
                                    html.append(con);
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    if(state == 2 || state == 1)
                                        html.append(HTMLFormat.TUTargetReviewStatusColumn);
                                    else
                                        html.append(HTMLFormat.TUTargetStatusColumn);
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.eRow);
                                }
                            }
                        }
                    }
                }

                String ctx = tu.getContext();
                List notes = tu.getNotes();
                // The context row is added before the note rows.
                if (ctx != null) {
                    html.append(HTMLFormat.sRow);
                    html.append(HTMLFormat.TURightTargetNotesColumn);
                    html.append("<p>");
                    html.append(ctx);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);

                }

                if(notes!=null && notes.size()>0){
                    Iterator ai = notes.iterator();
                    while(ai.hasNext()){
                        DefaultXMLElement c = (DefaultXMLElement) ai.next();
                        Object o = c.getContent(0);
                        if(o!=null){
                            String con = o.toString();
                            if(con.length()>0){
                                html.append(HTMLFormat.sRow);
                                html.append(HTMLFormat.TURightTargetNotesColumn);
                                html.append("<p>");
                                html.append("<i>");
                                // Links are found before newlines become <br>, so the link search
                                // sees the raw note text.
                                con = findURLLink(con);
                                String c2 = con.replace("\n","<br>");
                                html.append(c2);
                                html.append("</i>");
                                html.append("</p>");
                                html.append(HTMLFormat.eCol);
                                html.append(HTMLFormat.eRow);
                            }
                        }
                    }
                }


                // This counts rendered units down from the page size and ends the page after n of
                // them, even if more units remain.
                if (--ss == 0)
                    break;
            }
            html.append(HTMLFormat.endTable);
            html.append(HTMLFormat.endHTML);
        }
        return html.toString();
    }

    /**
     * This works like fetchContent, but it splits the page into two HTML documents. Index 0 holds
     * units up to and including the marked one, and index 1 holds the units after it. The marked
     * unit itself is not drawn as a row. Its status is sent to the target view instead.
     */
    public String[] fetchContentSplit(boolean lang, int kk) {
        // The status panel is cleared first, so it stays empty when no marked unit is reached on
        // this page.
        topui.getTargetView().setCurrentTUStatus("", "");
        boolean topGrid = true;
        StringBuilder html;
        StringBuilder header1 = new StringBuilder();
        StringBuilder header2 = new StringBuilder();
        header1.append(HTMLFormat.startHTML);           // build table in following format { <tr><td>text</td></tr> }
        header1.append(HTMLFormat.projectStyles);
        header1.append(HTMLFormat.startBody);

        header2.append(HTMLFormat.startHTML);           // build table in following format { <tr><td>text</td></tr> }
        header2.append(HTMLFormat.projectStyles);
        header2.append(HTMLFormat.startBody);

        XliffFile file = xliff.getCurrentFile();        // getting currently opened xliff file

        if (file != null) {
            FileBody body = file.getBody();
            int i = 0;
            int n = AppPreferences.pagesize;  // fetch number of TUs according to page size
            int marked = -1;

            List tunits;
            /* check is filter is created or glued exist or not
             if exists then we are interested in filtered content not whole */
            if (tunitsFilter != null)
                tunits = tunitsFilter;
            else if (tunitsSGlued != null) {
                tunits = tunitsSGlued;
            } else if (tunitsGlued != null)
                tunits = tunitsGlued;
            else
                tunits = body.getTransUnits();
            int filesize = tunits.size();               // get current size of tunits (preview or filter)
            currentTUSize = filesize;
            if (kk == 0) {
                fromIndex = filesize - n;
            } else if (kk == 1) {
                fromIndex += n;
            } else if (kk == -1) {
                if (fromIndex == 0)             // 0 in java equals to 1 in table
                    fromIndex = filesize - n;
                else if (fromIndex < n)
                    fromIndex = 0;
                else
                    fromIndex -= n;
            } else if (kk == -2) {
                marked = fromIndex;
                // When the marked unit is near the top, the page grows by that offset. Example:
                // marked 30 and page 100 give n = 130. The start then falls to 0, so the marked
                // unit still has 100 units after it.
                if (marked < n)
                    n += marked;
                if(filesize >= n && fromIndex >= n){
                    fromIndex -= (n/2);
                }else{
                    fromIndex = 0;
                }
            }
            if (fromIndex >= filesize || n >= filesize)   // start out of range or everything fits in one page
                fromIndex = 0;
            String content;

            i = fromIndex;
            // ss uses the possibly enlarged n, so the page can hold more than the preference size.
            int ss = n;
            int kl = -1;
            header1.append(HTMLFormat.startTableTarget);
            header2.append(HTMLFormat.startTableTarget);
            while (i < filesize) {                      // build table of translation units

                html = new StringBuilder();

                // units after the marked one go to the lower grid
                if (i > marked)
                    topGrid = false;

                XLIFFUnit tu = (XLIFFUnit) tunits.get(i);
                // The index is only advanced at the bottom of the loop, so a skipped unit must
                // advance it here.
                if (!tu.translate) {
                    i++;
                    continue;
                }

                boolean prop = false;
                int state =  tu.getState();
                StringBuilder nhtml = new StringBuilder();

                // Context and note rows are collected first because the marked branch needs the
                // propagated flag taken from the notes.
                String ctx = tu.getContext();
                List notes = tu.getNotes();
                if (ctx != null) {
                    nhtml.append(HTMLFormat.sRow);
                    nhtml.append(HTMLFormat.TURightTargetNotesColumn);
                    nhtml.append("<p>");
                    nhtml.append(ctx);
                    nhtml.append("</p>");
                    nhtml.append(HTMLFormat.eCol);
                    if(state == 2 || state == 1)
                        nhtml.append(HTMLFormat.TUTargetReviewStatusColumn);
                    else
                        nhtml.append(HTMLFormat.TUTargetStatusColumn);
                    nhtml.append(HTMLFormat.eCol);
                    nhtml.append(HTMLFormat.eRow);
                }
                if (notes != null && notes.size() > 0) {
                    Iterator ai = notes.iterator();
                    while (ai.hasNext()) {
                        DefaultXMLElement c = (DefaultXMLElement) ai.next();
                        Object o = c.getContent(0);
                        if (o != null) {
                            String con = o.toString();
                            if (con.length() > 0) {
                                // A note whose text is exactly "propagated" is never shown. It
                                // only turns on the P flag in the status.
                                if (con.equals("propagated")) {
                                    prop = true;
                                    continue;
                                }
                                nhtml.append(HTMLFormat.sRow);
                                nhtml.append(HTMLFormat.TURightTargetNotesColumn);
                                nhtml.append("<p>");
                                nhtml.append("<i>");
                                con = findURLLink(con);
                                String c2 = con.replace("\n", "<br>");
                                nhtml.append(c2);
                                nhtml.append("</i>");
                                nhtml.append("</p>");
                                nhtml.append(HTMLFormat.eCol);
                                if(state == 2 || state == 1)
                                    nhtml.append(HTMLFormat.TUTargetReviewStatusColumn);
                                else
                                    nhtml.append(HTMLFormat.TUTargetStatusColumn);
                                nhtml.append(HTMLFormat.eCol);
                                nhtml.append(HTMLFormat.eRow);
                            }
                        }
                    }
                }

                // The marked unit becomes the status panel instead of a table row. Its notes and
                // alternative translations still go into the grid below.
                if (marked == i && !lastTU) {
                    kl = i + 1;
                    // "#" plus the list index is used for unfiltered views. With a filter active,
                    // it becomes "$" plus the unit id.
                    String currentID = "#" + i;

                    StringBuilder statusstring = new StringBuilder(64);
                    statusstring.append(HTMLFormat.startHTML);           // build table in following format { <tr><td>text</td></tr> }
                    statusstring.append(HTMLFormat.startBody);
                    statusstring.append(HTMLFormat.startStatusTable);
                    statusstring.append(HTMLFormat.sRow);
                    if (tu.percent !=null) {

                        // The subStart tag is added once, before the first flag. The later checks
                        // reuse it, so B, L, R and nP or P all share a single subscript.
                        boolean subscript = false;
                        if(state == 1)
                            statusstring.append(HTMLFormat.TUReviewStatusColumn);
                        else if(state == 2)
                            statusstring.append(HTMLFormat.TUApprovedStatusColumn);
                        else if(state == 3)
                            statusstring.append(HTMLFormat.TURejectedStatusColumn);
                        else
                            statusstring.append(HTMLFormat.TUStatusColumn);
                        statusstring.append(kl);

                        if(tu.bookmark){
                            subscript = true;
                            statusstring.append(HTMLFormat.subStart);
                            statusstring.append('B');
                        }

                        if(tu.locked){
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append('L');
                        }

                        if(tu.repetition || tu.repetitionFirst){
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append('R');
                        }
                        // nP and P never both appear. P is shown only when propagation is allowed
                        // and the unit was propagated by a note or automatically.
                        if(!tu.propagate) {
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append("nP");
                        }else{
                            if(prop || tu.autopropagated){
                                if(!subscript){
                                    subscript = true;
                                    statusstring.append(HTMLFormat.subStart);
                                }
                                statusstring.append('P');
                            }
                        }
                        if(subscript)
                            statusstring.append(HTMLFormat.subEnd);

                        if (tunitsFilter != null) {
                            int realID = tu.getUnitID();
                            // In a filtered list the row number can differ from the unit's own id,
                            // so the real id is shown under it.
                            if (realID != kl) {
                                statusstring.append("<br>");
                                statusstring.append("<span>");
                                statusstring.append(tu.getUnitID());
                                statusstring.append("</span>");
                            }
                            currentID = "$" + tu.getUnitID();
                        }
                        statusstring.append("<br>");
                        // This branch is taken when a percent is set. Matches below 100 get the
                        // fuzzy style, and everything else gets the 100 style.
                        if (tu.getMatch() < 100)
                            statusstring.append(HTMLFormat.matchFuzzySDL);
                        else
                            statusstring.append(HTMLFormat.match100SDL);
                        statusstring.append(tu.percent).append("</span>");

                        if (tu.edited) {
                            statusstring.append(HTMLFormat.subStart);
                            statusstring.append('*');
                            statusstring.append(HTMLFormat.subEnd);
                        }
                    } else {
                        if(state == 1)
                            statusstring.append(HTMLFormat.TUReviewStatusColumn);
                        else if(state == 2)
                            statusstring.append(HTMLFormat.TUApprovedStatusColumn);
                        else if(state == 3)
                            statusstring.append(HTMLFormat.TURejectedStatusColumn);
                        else
                            statusstring.append(HTMLFormat.TUStatusColumn);
                        statusstring.append(kl);

                        boolean subscript = false;

                        if(tu.bookmark){
                            subscript = true;
                            statusstring.append(HTMLFormat.subStart);
                            statusstring.append('B');
                        }

                        if(tu.locked){
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append('L');
                        }

                        if(tu.repetition || tu.repetitionFirst){
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append('R');
                        }
                        if(!tu.propagate) {
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append("nP");
                        }else{
                            if(prop || tu.autopropagated){
                                if(!subscript){
                                    subscript = true;
                                    statusstring.append(HTMLFormat.subStart);
                                }
                                statusstring.append('P');
                            }
                        }

                        if(subscript)
                            statusstring.append(HTMLFormat.subEnd);

                        if (tunitsFilter != null) {
                            int realID = tu.getUnitID();
                            if (realID != kl) {
                                statusstring.append("<br>");
                                statusstring.append("<span>");
                                statusstring.append(tu.getUnitID());
                                statusstring.append("</span>");
                            }
                            currentID = "$" + tu.getUnitID();
                        }

                        int t = tu.getMatchType();

                        // A match type of -1 means no match label is shown.
                        if (t != -1) {

                            StringBuilder matchstring = new StringBuilder();
                            if (t == 1) {
                                int v = tu.getMatch();
                                // Values up to 100 share one style. Values 101 and 102 each have
                                // their own opening style.
                                if (v < 101)
                                    matchstring.append(HTMLFormat.match100);
                                else if (v == 101) {
                                    matchstring.append(HTMLFormat.match101);
                                } else if (v == 102) {
                                    matchstring.append(HTMLFormat.match102);
                                }
                                matchstring.append(v).append("%").append("</span>");
                            } else if (t == 2) {
                                int v = tu.getMatch();
                                matchstring.append(HTMLFormat.matchFuzzy);
                                matchstring.append(v).append("%").append("</span>");
                            } else if (t == 3 && AppPreferences.labelAA) {
                                matchstring.append(HTMLFormat.matchAA);
                                matchstring.append("CT");
                                matchstring.append("</span>");
                            } else if (t == 0 && AppPreferences.labelMT) {
                                matchstring.append(HTMLFormat.matchAI);
                                matchstring.append("AI");
                                matchstring.append("</span>");
                            } else if (t == 4 && AppPreferences.labelMT) {
                                matchstring.append(HTMLFormat.matchMT);
                                matchstring.append("MT");
                                matchstring.append("</span>");
                            } else if (t == 5 && AppPreferences.labelHT) {
                                matchstring.append(HTMLFormat.matchHT);
                                matchstring.append("HT");
                                matchstring.append("</span>");
                            }

                            if (tu.edited && AppPreferences.labelEdited) {
                                matchstring.append(HTMLFormat.subStart);
                                matchstring.append('*');
                                matchstring.append(HTMLFormat.subEnd);
                            }

                            statusstring.append("<br>");
                            statusstring.append(matchstring);
                        }
                    }

                    statusstring.append(HTMLFormat.eCol);
                    statusstring.append(HTMLFormat.eRow);
                    statusstring.append(HTMLFormat.endTable);
                    statusstring.append(HTMLFormat.endHTML);

                    topui.getTargetView().setCurrentTUStatus(statusstring.toString(), currentID);
                }else{
                    if (lang)                               // get language type source or target
                        content = tu.getCurrentTargetXMLText();
                    else
                        content = tu.getCurrentSourceXMLText();

                    // Here i was not incremented yet, so the row number is i+1 and the paragraph
                    // id is i itself.
                    kl = i+1;
                    html.append(HTMLFormat.sRow);

                    XMLElement tut = tu.getTarget();
                    String column;
                    // Unlike fetchContent, each state has its own left column here, and no row is
                    // highlighted.
                    if (tut == null) column = HTMLFormat.TUTargetLeftColumn;
                    else if (state == 2) column = HTMLFormat.TUTargetApprovedLeftCol;
                    else if (state == 1) column = HTMLFormat.TUTargetReviewLeftCol;
                    else if (state == 3) column = HTMLFormat.TUTargetRejectedLeftCol;
                    else column = HTMLFormat.TUTargetLeftColumn;
                    html.append(column);
                    html.append("<p id=").append(i).append(">");

                    html.append(content);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);

                    if (state == 1)
                        html.append(HTMLFormat.TUTargetReviewStatusColumn);
                    else if (state == 2)
                        html.append(HTMLFormat.TUTargetApprovedStatusColumn);
                    else if (state == 3)
                        html.append(HTMLFormat.TUTargetRejectedStatusColumn);
                    else
                        html.append(HTMLFormat.TUTargetStatusColumn);
                    html.append("<A HREF=#").append(i).append("><b>").append( kl)
                            .append("\u200b</b></A>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                }

                List atrans = tu.getAltTrans();
                if(atrans!=null && atrans.size()>0){
                    Iterator ai = atrans.iterator();
                    while(ai.hasNext()){
                        AltTrans alt = (AltTrans) ai.next();
                        if(alt!=null){
                            XMLElement atut = alt.getTarget();
                            if(atut!=null){
                                String con = alt.getTargetText();
                                if (con.length() > 0) {
                                    html.append(HTMLFormat.sRow);
                                    html.append(HTMLFormat.TURightTargetAltTransColumn);
                                    html.append("<p>");
                                    html.append(con);
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    if(state == 2 || state == 1)
                                        html.append(HTMLFormat.TUTargetReviewStatusColumn);
                                    else
                                        html.append(HTMLFormat.TUTargetStatusColumn);
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.eRow);
                                }
                            }
                        }
                    }
                }

                if (nhtml.length() > 0)
                    html.append(nhtml);

                // The whole unit block, including its alternative translations and notes, goes to
                // one grid. That keeps a unit's rows together.
                if (topGrid)
                    header1.append(html);
                else
                    header2.append(html);

                // The counter is checked before i++, so a full page leaves i on the last unit
                // drawn.
                if (--ss == 0) {
                    break;
                }
                i++;
            }
            header1.append(HTMLFormat.endTable);
            header1.append(HTMLFormat.endHTML);
            header2.append(HTMLFormat.endTable);
            header2.append(HTMLFormat.endHTML);
        }
        // This is reset even when no file is open, so the flag never carries over to a later
        // fetch.
        lastTU = false;

        String[] headers = new String[2];
        headers[0] = header1.toString();
        headers[1] = header2.toString();
        return headers;
    }


}
