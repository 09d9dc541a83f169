package translator.xliff;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.ProjectView;
import translator.XMLElement;
import translator.ui.Colors;
import translator.ui.HTMLFormat;

public class XliffView
{
    ProjectView prview;
    private int fromIndex;
    private XLIFF xliff;
    // filtering
    private static List tunitsFilter;
    private List tunitsGlued;
    private static List tunitsSGlued;
    private String query;
    private int queryType;

    public int currentTUSize = -1;

    public String fetchGridContent(int mode)
    {
        StringBuilder html = new StringBuilder();
        html.append(HTMLFormat.startHTML);
        html.append(HTMLFormat.projectStyles);
        html.append(HTMLFormat.startBody);
        int multi = -1;
        int superMulti = -1;
        List list = prview.getProject().getProjects();
        // superMulti and multi are set in separate branches, so at most one kind of document
        // header (project or file) is produced.
        if (list != null && list.size() > 1)
        {
            superMulti = list.size();
        } else
        {
            int nf = xliff.getFiles().size();
            if (nf > 1)
            {
                multi = nf;
            }
        }
        XliffFile file = xliff.getCurrentFile();
        if (file != null)
        {
        html.append(HTMLFormat.startGrid);
        FileBody body = file.getBody();
        List tunits;
        int i = 0;
        int gap = AppPreferences.pagesize;
        int marked = -1;
        String filterMode = "";
        // decide which list wil be used
        if (tunitsFilter != null)
        {
            // take the filter list
            tunits = tunitsFilter;
            filterMode = "F";
        } else
        {
            if (tunitsSGlued != null)
            {
                tunits = tunitsSGlued;
                filterMode = "G";
            } else
            {
                if (tunitsGlued != null)
                {
                    tunits = tunitsGlued;
                    // For glued lists across several projects, no "G" mark is shown.
                    if (superMulti == -1)
                    filterMode = "G";
                } else
                {
                tunits = body.getTransUnits();
                }
            }
        }
        int size = tunits.size();
        // This records the size of the list actually shown (filtered, glued or full), not the size
        // of the file body.
        currentTUSize = size;
        // header row with the number of units
        html.append("<tr><td colspan=2 align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">TRANSLATION UNITS: ").append(Integer.
                toString(size)).append("</td></tr>");

        // extract the begin and end to be shown
        if (mode == 0)
        {
            fromIndex = size - gap;
        } else if (mode == 1)
        {
            fromIndex += gap;
        } else
        {
            // Paging back from the first page wraps to the last page. When fromIndex is below one
            // page (for example 40 with gap 100), it snaps to 0 instead of going negative.
            if (mode == -1)
            {
                if (fromIndex == 0)
                {
                    fromIndex = size - gap;
                } else if (fromIndex < gap)
                {
                    fromIndex = 0;
                } else
                {
                    fromIndex -= gap;
                }
            } else
            {
                if (mode == -2)
                {
                    // The current fromIndex is kept as the marked unit, and the page is shifted so
                    // that unit lands near the middle. For example, marked 230 with gap 100 starts
                    // at 180. When the unit is within the first page, the page starts at 0.
                    marked = fromIndex;
                    if (size >= gap && fromIndex >= gap)
                    {
                        fromIndex -= gap / 2;
                    } else
                    {
                        fromIndex = 0;
                    }
                }
            }
        }
        // If the page runs past the end (for example after mode 1 on the last page) or the whole
        // list fits in one page, start from 0. This also undoes a negative start from size - gap
        // when size < gap.
        if (fromIndex >= size || gap >= size)
        {
            fromIndex = 0;
        }
        i = fromIndex;
        int k = -1;
        int currentFileID = -1;
        int currentProjectID = -1;
        while (i < size)
        {
            // get the current translation unit and its source and target text
            XLIFFUnit tu = (XLIFFUnit) tunits.get(i);
            if (!tu.translate)
            {
                i++;
                continue;
            }
            int pid = tu.getProjectID();
            int fid = tu.getFileID();
            // A header row is written each time the file id changes while walking the list. The
            // numbering is 1-based, so fid 0 shows as 1/nf.
            if (multi > 1 && fid != currentFileID)
            {
                html.append("<tr><td align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">DOCUMENT:</td><td align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">").append(fid + 1).append('/').append(multi).append("</td>");
                html.append("<td align=center COLOR=RED><b>");
                html.append(filterMode);
                html.append("</b></td></tr>");
                currentFileID = fid;
            } else
            {
                // With several projects, the header follows the project id instead of the file id.
                if (superMulti > 1 && pid != currentProjectID)
                {
                    html.append("<tr><td align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">DOCUMENT:</td><td align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">").append(pid + 1).append('/').append(superMulti).append("</td>");
                    html.append("<td align=center COLOR=RED><b>");
                    html.append(filterMode);
                    html.append("</b></td></tr>");
                    currentProjectID = pid;
                }
            }
            String target = tu.getCurrentTargetXMLText();
            String source = tu.getCurrentSourceXMLText();
            if (source.length() == 0 && target.length() == 0)
            {
                i++;
                continue;
            }
            // k is the 1-based position shown as the unit's link label. i stays 0-based and is
            // used for anchors and ids.
            k = i + 1;

            int state = tu.getState();
            String column;
            // The marked unit and joined units get the "current" column styles. States 1 and 2 use
            // the review column variant.
            if (marked != i && !tu.isJoined())
            {
                if (state == 1 || state == 2)
                {
                    column = HTMLFormat.TUContentReviewColumn;
                } else
                {
                    column = HTMLFormat.TUContentRightColumn;
                }
            } else
            {
                if (state == 1 || state == 2)
                {
                    column = HTMLFormat.currentTUContentReviewColumn;
                } else
                {
                    column = HTMLFormat.currentTUContentRightColumn;
                }
            }
            String ctx = tu.getContext();
            List atrans = tu.getAltTrans();
            List notes = tu.getNotes();
            boolean prop = false;

            StringBuilder nhtml = new StringBuilder();
            String notesStatusCell;
            if (ctx != null)
            {
                if (marked != i && !tu.isJoined())
                {
                    notesStatusCell = HTMLFormat.TUStatusColumn;
                } else
                {
                    notesStatusCell = HTMLFormat.TUStatusColumnCurrent;
                }
                nhtml.append(HTMLFormat.sRow);
                nhtml.append(HTMLFormat.TUNotesColumn);
                nhtml.append("<p>");
                nhtml.append(escapeText(ctx));
                nhtml.append("</p>");
                nhtml.append(HTMLFormat.eCol);
                nhtml.append(notesStatusCell);
                nhtml.append("<a href=#").append(i).append("_C").append("><b>").append("C").append("</b></a>");
                nhtml.append(HTMLFormat.eCol);
                nhtml.append(HTMLFormat.eRow);
            }

            if (notes != null && notes.size() > 0)
            {
                if (marked != i && !tu.isJoined())
                {
                    notesStatusCell = HTMLFormat.TUStatusColumn;
                } else
                {
                    notesStatusCell = HTMLFormat.TUStatusColumnCurrent;
                }
                // ncount advances before the null check, so a note with no content still uses up
                // an index. Each N anchor keeps the note's position in the notes list.
                int ncount = -1;
                Iterator ai = notes.iterator();
                while (ai.hasNext())
                {
                    ncount++;
                    DefaultXMLElement c = (DefaultXMLElement) ai.next();
                    Object o = c.getContent(0);
                    if (o == null)
                    {
                        continue;
                    }
                    String con = o.toString();
                    if (con.length() > 0)
                    {
                        // A note whose whole text is "propagated" is not shown as a row. It only
                        // sets the P flag in the status cell.
                        if (con.equals("propagated"))
                        {
                            prop = true;
                        } else
                        {
                            nhtml.append(HTMLFormat.sRow);
                            nhtml.append(HTMLFormat.TUNotesColumn);
                            nhtml.append("<p>");
                            nhtml.append("<i>");
                            // Note text is escaped before URL links are added and newlines become
                            // <br>, so markup from the note itself never reaches the page
                            // unescaped.
                            con = findURLLink(escapeText(con));
                            con = con.replace("\n", "<br>");
                            nhtml.append(con);
                            nhtml.append("</i>");
                            nhtml.append("</p>");
                            nhtml.append(HTMLFormat.eCol);
                            nhtml.append(notesStatusCell);
                            nhtml.append("<a href=#").append(i).append("_N").append(ncount).append("><b>").append("N").append(
                                    "</b></a>");
                            nhtml.append(HTMLFormat.eCol);
                            nhtml.append(HTMLFormat.eRow);
                        }
                    }
                }
            }

            // place context TU if filter
            XLIFFUnit tucontext;
            // Only for the marked unit inside a filter, and only if enabled in preferences: the
            // previous unit is shown above it as context. The next unit is shown below it further
            // down. Their links use '$' with the unit id rather than '#' with the list index.
            if (marked == i && tunitsFilter != null && AppPreferences.contextInFilter)
            {
                tucontext = tu.getPreviousTranslationUnit();
                if (tucontext != null)
                {
                    html.append(HTMLFormat.sRow);
                    html.append(HTMLFormat.currentTUContextRightColumn);
                    String context = tucontext.getCurrentSourceXMLText();
                    html.append("<p>");
                    html.append(context);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.currentTUContextRightColumn);
                    context = tucontext.getCurrentTargetXMLText();
                    html.append("<p>");
                    html.append(context);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.TUStatusColumn);
                    html.append("<a href=$").append(tucontext.getUnitID()).append("><b>").append("CTX").append("</b></a>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                }
            }

            html.append(HTMLFormat.sRow);

            html.append(column);

            if (marked == i)
            {
                // The paragraph id is the list index, which serves as the scroll target for the
                // marked unit.
                html.append("<p id=").append(i).append(">");
                if (tunitsFilter != null && queryType == 4 && query != null)
                {
                    StringBuffer sbHTML = new StringBuffer();
                    Pattern p;
                    if (AppPreferences.searchCase)
                    {
                        // The tag alternative comes first, so every markup tag in the text is
                        // matched whole and copied back unchanged. Only text outside tags can get
                        // the highlight span, and the span never lands inside a tag. The query is
                        // spliced in as a regular expression, so its metacharacters keep their
                        // regex meaning.
                        p = Pattern.compile("<.+?>|" + query);
                    } else
                    {
                        p = Pattern.compile("<.+?>|" + query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    }
                    Matcher ma = p.matcher(source);
                    while (ma.find())
                    {
                        String m = ma.group();
                        if (m.startsWith("<") && m.endsWith(">"))
                        {
                            // A matched tag is written back as is, so the markup around the query
                            // hits stays intact.
                            ma.appendReplacement(sbHTML, m);
                            continue;
                        }
                        // appendReplacement reads '$' as a group reference, so a literal dollar in
                        // the matched text must be escaped before it goes into the replacement
                        // string.
                        if (m.indexOf('$') != -1)
                        {
                            m = m.replace("$", "\\$");
                        }
                        String h = HTMLFormat.matchColorHTML + m + "</span>";
                        ma.appendReplacement(sbHTML, h);
                    }
                    ma.appendTail(sbHTML);
                    source = sbHTML.toString();
                }
            } else
            {
                html.append("<p id=").append(i).append(">");
            }
            html.append(source);
            html.append("</p>");
            html.append(HTMLFormat.eCol);

            html.append(column);

            if (marked == i)
            {
                html.append("<p id=").append(i).append(">");
                if (tunitsFilter != null && queryType == 5 && query != null)
                {
                    StringBuffer sbHTML = new StringBuffer();
                    Pattern p;
                    if (AppPreferences.searchCase)
                    {
                        // This does the same highlighting for the target column when the search
                        // was on target text (queryType 5). Source searches (queryType 4) are
                        // handled above.
                        p = Pattern.compile("<.+?>|" + query);
                    } else
                    {
                        p = Pattern.compile("<.+?>|" + query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    }
                    Matcher ma = p.matcher(target);
                    while (ma.find())
                    {
                        String m = ma.group();
                        if (m.startsWith("<") && m.endsWith(">"))
                        {
                            ma.appendReplacement(sbHTML, m);
                            continue;
                        }
                        if (m.indexOf('$') != -1)
                        {
                            m = m.replace("$", "\\$");
                        }
                        String h = HTMLFormat.matchColorHTML + m + "</span>";
                        ma.appendReplacement(sbHTML, h);
                    }
                    ma.appendTail(sbHTML);
                    target = sbHTML.toString();
                }
            } else
            {
                html.append("<p id=").append(i).append(">");
            }
            html.append(target);
            html.append("</p>");
            if (tunitsFilter != null)
            {
                int id = tu.getUnitID();
                // With several files and no glued list, the unit number is shown instead of the
                // unit id.
                if (multi > 1  && tunitsGlued == null && tunitsSGlued == null)
                {
                    id = tu.getUnitNumber();
                }
                html.append("<div align=right>");
                html.append("<A HREF=$").append(id).append("><b>").append(id).append("</b></A>");
                html.append("</div>");
            }
            html.append(HTMLFormat.eCol);

            StringBuilder statusString = new StringBuilder(64);
            // Units that carry a percent string show that text directly. The other branch builds
            // the label from the match type and value.
            if (tu.percent != null)
            {
                if (state == 1)
                {
                    html.append(HTMLFormat.TUReviewStatusColumn);
                } else
                {
                    if (state == 2)
                    {
                        html.append(HTMLFormat.TUApprovedStatusColumn);
                    } else
                    {
                        if (state == 3)
                        {
                            html.append(HTMLFormat.TURejectedStatusColumn);
                        } else
                        {
                            html.append(HTMLFormat.TUStatusColumn);
                        }
                    }
                }

                // The zero-width space after the number lets the label break without adding
                // visible text.
                html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200B</b></A>");

                if (tu.bookmark)
                {
                    statusString.append(HTMLFormat.subStart);
                    statusString.append('B');
                }
                if (tu.locked)
                {
                    // subStart is appended only before the first flag. One subEnd then closes the
                    // whole run, for example "BLR" inside one sub block.
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append('L');
                }
                if (tu.repetition || tu.repetitionFirst)
                {
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append('R');
                }
                // "nP" replaces P: a unit excluded from propagation never shows P, even if a
                // propagated note or autopropagated is set.
                if (!tu.propagate)
                {
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append("nP");
                } else
                {
                    // propagation check
                    if (prop || tu.autopropagated)
                    {
                        if (statusString.length() == 0)
                        {
                            statusString.append(HTMLFormat.subStart);
                        }
                        statusString.append('P');
                    }
                }
                if (statusString.length() > 0)
                {
                    statusString.append(HTMLFormat.subEnd);
                    html.append(statusString);
                }
                
                html.append("<br>");
                // Values under 100 get the fuzzy style, and 100 or more get the full-match style.
                if (tu.getMatch() < 100)
                {
                    html.append(HTMLFormat.matchFuzzySDL);
                } else
                {
                    html.append(HTMLFormat.match100SDL);
                }
                html.append(tu.percent);
                html.append("</span>");
                
                if (tu.edited)
                {
                    html.append(HTMLFormat.subStart);
                    html.append('*');
                    html.append(HTMLFormat.subEnd);
                }
            }
            else
            {
                if (state == 1)
                {
                    html.append(HTMLFormat.TUReviewStatusColumn);
                } else
                {
                    if (state == 2)
                    {
                        html.append(HTMLFormat.TUApprovedStatusColumn);
                    } else
                    {
                        if (state == 3)
                        {
                            html.append(HTMLFormat.TURejectedStatusColumn);
                        } else
                        {
                            html.append(HTMLFormat.TUStatusColumn);
                        }
                    }
                }
                html.append("<a href=#").append(i).append("><b>").append(k).append("\u200B</b></a>");

                if (tu.bookmark)
                {
                    statusString.append(HTMLFormat.subStart);
                    statusString.append('B');
                }
                if (tu.locked)
                {
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append('L');
                }
                if (tu.repetition || tu.repetitionFirst)
                {
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append('R');
                }
                if (!tu.propagate)
                {
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append("nP");
                } else
                {
                    // propagation check
                    if (prop || tu.autopropagated)
                    {
                        if (statusString.length() == 0)
                        {
                            statusString.append(HTMLFormat.subStart);
                        }
                        statusString.append('P');
                    }
                }
                if (statusString.length() > 0)
                {
                    statusString.append(HTMLFormat.subEnd);
                    html.append(statusString);
                }
                html.append("<br>");
                // match type (1-100, 2-fuzzy, 3-AA, 4-MT)
                int t = tu.getMatchType();
                // A match type of -1 means no match label at all, not even the edited mark.
                if (t != -1)
                {
                    StringBuilder matchString = new StringBuilder();
                    if (t == 1)
                    {
                        int v = tu.getMatch();
                        // Type 1 values up to 100, 101 and 102 each get their own style. A value
                        // above 102 gets no opening span, yet a closing span is still appended.
                        if (v < 101)
                        {
                            matchString.append(HTMLFormat.match100);
                        }else if (v == 101)
                        {
                            matchString.append(HTMLFormat.match101);
                        }else if (v == 102)
                        {
                            matchString.append(HTMLFormat.match102);
                        }
                        matchString.append(v);
                        matchString.append("%");
                        matchString.append("</span>");
                    } else
                    {
                        if (t == 2)
                        {
                            int v = tu.getMatch();
                            matchString.append(HTMLFormat.matchFuzzy);
                            matchString.append(v);
                            matchString.append("%");
                            matchString.append("</span>");
                        } else
                        {
                            // Each label for types 3, 4, 0 and 5 appears only when its preference
                            // is on. Type 0 (AI) is controlled by the same labelMT flag as MT.
                            if (t == 3 && AppPreferences.labelAA)
                            {
                                matchString.append(HTMLFormat.matchAA);
                                matchString.append("CT");
                                matchString.append("</span>");
                            } else
                            {
                                if (t == 4 && AppPreferences.labelMT)
                                {
                                    matchString.append(HTMLFormat.matchMT);
                                    matchString.append("MT");
                                    matchString.append("</span>");
                                } else
                                {
                                    if (t == 0 && AppPreferences.labelMT)
                                    {
                                        matchString.append(HTMLFormat.matchAI);
                                        matchString.append("AI");
                                        matchString.append("</span>");
                                    } else
                                    {
                                        if (t == 5 && AppPreferences.labelHT)
                                        {
                                            matchString.append(HTMLFormat.matchHT);
                                            matchString.append("HT");
                                            matchString.append("</span>");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Here the edited star also depends on labelEdited, unlike the percent branch
                    // above, where it is always shown.
                    if (tu.edited && AppPreferences.labelEdited)
                    {
                        matchString.append(HTMLFormat.subStart);
                        matchString.append('*');
                        matchString.append(HTMLFormat.subEnd);
                    }
                    html.append(matchString);
                }

            }
            html.append(HTMLFormat.eCol);
            html.append(HTMLFormat.eRow);

            // place context TU if filter
            if (marked == i && tunitsFilter != null && AppPreferences.contextInFilter)
            {
                tucontext = tu.getNextTranslationUnit();
                if (tucontext != null)
                {
                    html.append(HTMLFormat.sRow);
                    html.append(HTMLFormat.currentTUContextRightColumn);
                    String context = tucontext.getCurrentSourceXMLText();
                    html.append("<p>");
                    html.append(context);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.currentTUContextRightColumn);
                    context = tucontext.getCurrentTargetXMLText();
                    html.append("<p>");
                    html.append(context);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.TUStatusColumn);
                    html.append("<a href=$").append(tucontext.getUnitID()).append("><b>").append("CTX").append("</b></a>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                }
            }

            // alternative translations of the marked unit, one row each
            if (marked == i && atrans != null && atrans.size() > 0)
            {
                // acount advances for skipped entries too, so the A links keep positions in the
                // alt-trans list. The visible label is 1-based.
                int acount = -1;
                Iterator ai = atrans.iterator();
                while (ai.hasNext())
                {
                    acount++;
                    AltTrans alt = (AltTrans) ai.next();
                    if (alt == null)
                    {
                        continue;
                    }
                    XMLElement atut = alt.getTarget();
                    if (atut == null)
                    {
                        continue;
                    }
                    String con = alt.getTargetText();
                    if (con.length() > 0)
                    {
                        html.append(HTMLFormat.sRow);
                        if (state == 1 || state == 2)
                        {
                            html.append(HTMLFormat.TUContentReviewColumn);
                        } else
                        {
                            html.append(HTMLFormat.TUContentRightColumn);
                        }
                        html.append(HTMLFormat.eCol);

                        html.append(HTMLFormat.TURightAltTransColumn);
                        html.append("<p>");
                        html.append(escapeText(con));
                        html.append("</p>");
                        html.append(HTMLFormat.eCol);
                        html.append(HTMLFormat.TUStatusColumnCurrent);
                        html.append("<a href=#").append(i).append("_A").append(acount).append("><b>").append("A").append(
                                acount + 1).append("</b></a>");
                        html.append(HTMLFormat.eCol);
                        html.append(HTMLFormat.eRow);
                    }
                }
            }

            // The context and note rows are built into nhtml first and appended last, so they
            // follow the unit and its alternatives.
            if (nhtml.length() > 0)
            {
                html.append(nhtml);
            }

            i++;
            // gap counts down only for units that are actually rendered. Units skipped by the
            // continue statements above (not translatable, or empty source and target) do not use
            // up a slot. A page therefore holds up to pagesize visible units and may reach further
            // into the list.
            if (--gap == 0)
            {
                break;
            }
        }
        html.append(HTMLFormat.endTable);
        html.append(HTMLFormat.endHTML);
        }
        return html.toString();
    }

    /**
     * This escapes the four characters &, <, > and " for HTML text and attributes. Other
     * characters pass through unchanged. The extra 16 capacity leaves room for a few entities
     * before the builder grows.
     */
    private static String escapeText(String text)
    {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int j = 0; j < text.length(); j++)
        {
            char c = text.charAt(j);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
