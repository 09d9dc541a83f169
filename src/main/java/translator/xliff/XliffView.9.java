package translator.xliff;
import java.util.Iterator;
import java.util.List;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.MainView;
import translator.ProjectView;
import translator.XMLElement;
import translator.ui.Colors;
import translator.ui.HTMLFormat;

public class XliffView {
    private static List tunitsFilter;
    private static List tunitsSGlued;
    public int currentTUSize = -1;
    MainView topui;
    ProjectView prview;
    private int fromIndex;
    private XLIFF xliff;
    private List tunitsGlued;
    private boolean lastTU;

    /**
     * builds the HTML of the XLIFF content for the top and bottom panes
     *
     * @param setFrom 1 - next page, -1 - previous page, 0 - last page, -2 - current TU in the centre
     */
    public String[] fetchGridSplitContent(final int setFrom) {

        // Clears the status pane first, so it stays empty when the current TU is not rendered on
        // this page.
        topui.getTargetView().setCurrentTUStatus("", "");

        boolean topGrid = true;
        final StringBuilder header1 = new StringBuilder();
        final StringBuilder header2 = new StringBuilder();
        header1.append(HTMLFormat.startHTML);
        header1.append(HTMLFormat.projectStyles);
        header1.append(HTMLFormat.startBody);
        header2.append(HTMLFormat.startHTML);
        header2.append(HTMLFormat.projectStyles);
        header2.append(HTMLFormat.startBody);

        int multi = -1;
        int superMulti = -1;
        final List list = prview.getProject().getProjects();
        // Project count and file count are exclusive: with several projects, only project
        // separators are drawn; otherwise, with several files, only file separators are drawn. A
        // value of -1 turns both off.
        if (list != null && list.size() > 1) {
            superMulti = list.size();
        } else {
            final int nf = xliff.getFiles().size();
            if (nf > 1) {
                multi = nf;
            }
        }

        final XliffFile file = xliff.getCurrentFile();
        if (file != null) {
            header1.append(HTMLFormat.startGrid);
            header2.append(HTMLFormat.startGrid);
            final FileBody body = file.getBody();
            int i = 0;

            int gap = AppPreferences.pagesize;
            XLIFFUnit tu;
            XMLElement tut;
            String target;
            String source;
            int marked = -1;
            int k = -1;
            List tunits;
            String filterMode = "";
            // The first non-null list wins: filter, then the static glued list, then the
            // per-instance glued list, then the raw body units. The letter in filterMode is shown
            // in red in each document separator row.
            if (tunitsFilter != null) {
                tunits = tunitsFilter;
                filterMode = "F";
            } else if (tunitsSGlued != null) {
                tunits = tunitsSGlued;
                filterMode = "G";
            } else if (tunitsGlued != null) {
                tunits = tunitsGlued;
                // With several projects the glued list is shown without the "G" marker.
                if (superMulti == -1)
                    filterMode = "G";
            } else {
                tunits = body.getTransUnits();
            }
            final int size = tunits.size();
            // Remembers how many units the last render covered, for the paging callers.
            currentTUSize = size;

            header1.append("<tr><td WIDTH=100% colspan=2 align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">TRANSLATION UNITS: ").append(Integer.toString(size)).append("</td></tr>");

            // Page arithmetic. For example, with pagesize 50 and 120 units, setFrom 0 starts at 70
            // and shows units 70 to 119. Any negative or out-of-range start is pulled back to 0 by
            // the check after this block.
            if (setFrom == 0) {
                fromIndex = size - gap;
            } else if (setFrom == 1) {
                fromIndex += gap;
            } else if (setFrom == -1) {
                // Stepping back from the first page wraps round to the last page.
                if (fromIndex == 0) {
                    fromIndex = size - gap;
                } else if (fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap;
                }
            } else if (setFrom == -2) {
                // current TU in the centre
                marked = fromIndex;
                // When the current TU sits within the first page, the budget is widened so that
                // the window still reaches past it. For example, with gap 50 and marked 10, gap
                // becomes 60 and rendering starts at 0. With marked 200 and 500 units, rendering
                // starts at 175.
                if (marked < gap)
                    gap += marked;
                if (size < gap || fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap / 2;
                }
            }
            // Resets when the start is past the end, or when everything fits on one page. This
            // also catches the negative start from size - gap.
            if (fromIndex >= size || gap >= size) {
                fromIndex = 0;
            }
            i = fromIndex;
            StringBuilder html;
            boolean prop;

            int currentFileID = -1; //keeps current source file in a series of source files
            int pid;
            int fid = -1;
            int currentProjectID = -1; //keeps current source file in a projects series
            int state;
            // gap counts down only for rendered units. Units that are not translatable, or have
            // empty source and target, are skipped without using the page budget.
            while (i < size) {
                html = new StringBuilder();
                // Rows up to and including the marked TU go to the top grid, later rows go to the
                // bottom grid. When nothing is marked (-1), every row goes to the bottom grid.
                if (i > marked)
                    topGrid = false;
                tu = (XLIFFUnit) tunits.get(i);
                prop = false;
                if (!tu.translate) {
                    i++;
                    continue;
                }
                pid = tu.getProjectID();
                fid = tu.getFileID();

                // Emits a separator row each time the document changes. The numbers shown are
                // 1-based, for example "2/3".
                if (multi > 1 && fid != currentFileID) {
                    html.append("<tr><td width=50% align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">DOCUMENT:</td><td width=50% align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">").append(fid + 1).append('/').append(multi).append("</td>");
                    html.append("<td width=5% align=center COLOR=RED><b>");
                    html.append(filterMode);
                    html.append("</b></td></tr>");
                    currentFileID = fid;
                } else if (superMulti > 1 && pid != currentProjectID) {
                    html.append("<tr><td width=50% align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">DOCUMENT:</td><td width=50% align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">").append(pid + 1).append('/').append(superMulti).append("</td>");
                    html.append("<td width=5% align=center COLOR=RED><b>");
                    html.append(filterMode);
                    html.append("</b></td></tr>");
                    currentProjectID = pid;
                }
                target = tu.getCurrentTargetXMLText();
                source = tu.getCurrentSourceXMLText();
                // check if both source and target are empty then continue for empty units

                if (source.length() == 0 && target.length() == 0) {
                    i++;
                    continue;
                }
                // k is the 1-based number displayed to the user, while i stays the 0-based list
                // index used in anchors.
                k = i + 1;
                String column = HTMLFormat.TUContentRightColumn;
                state = tu.getState();

                // the marked TU is rendered differently from the others
                if (state == 2 && marked != i) {
                    column = HTMLFormat.TUContentApprovedColumn;
                } else if (state == 1 && marked != i) {
                    column = HTMLFormat.TUContentReviewColumn;
                } else if (state == 3 && marked != i) {
                    column = HTMLFormat.TUContentRejectedColumn;
                } else if (marked == i && !lastTU) {
                    column = HTMLFormat.TURightColumn;
                }

                final String ctx = tu.getContext();
                final List atrans = tu.getAltTrans();
                final List notes = tu.getNotes();

                final StringBuilder nhtml = new StringBuilder();

                // Context and notes are collected into nhtml and appended after the unit row and
                // its alternatives.
                if (ctx != null) {
                    String notesStatusCell = HTMLFormat.TUStatusColumn;
                    if (marked == i || tu.isJoined())
                        notesStatusCell = HTMLFormat.TUStatusColumnCurrent;
                    nhtml.append(HTMLFormat.sRow);
                    nhtml.append(HTMLFormat.TUNotesColumn);
                    nhtml.append("<p>");
                    nhtml.append(ctx);
                    nhtml.append("</p>");
                    nhtml.append(HTMLFormat.eCol);
                    nhtml.append(notesStatusCell);
                    nhtml.append("<a href=#").append(i).append("_C").append("><b>").append("C").append("</b></a>");
                    nhtml.append(HTMLFormat.eCol);
                    nhtml.append(HTMLFormat.eRow);
                }

                // The notes loop must run before the status is rendered, because it sets prop,
                // which decides the "P" flag.
                if (notes != null && notes.size() > 0) {
                    DefaultXMLElement c;
                    Object o;
                    String con;
                    int ncount = -1;
                    String notesStatusCell = HTMLFormat.TUStatusColumn;
                    if (marked == i || tu.isJoined())
                        notesStatusCell = HTMLFormat.TUStatusColumnCurrent;
                    for (final Iterator ai = notes.iterator(); ai.hasNext(); ) {
                        // ncount is advanced for every note, including skipped ones, so the anchor
                        // _N<n> always matches the note's position in the list.
                        ncount++;
                        c = (DefaultXMLElement) ai.next();
                        o = c.getContent(0);
                        if (o != null) {
                            con = o.toString();
                            if (con.length() > 0) {
                                // A note reading exactly "propagated" is a marker and not a
                                // visible note. It only sets prop.
                                if (con.equals("propagated")) {
                                    prop = true;
                                    continue;
                                }
                                nhtml.append(HTMLFormat.sRow);
                                nhtml.append(HTMLFormat.TUNotesColumn);
                                nhtml.append("<p>");
                                nhtml.append("<i>");
                                con = findURLLink(con);
                                con = con.replace("\n", "<br>");
                                nhtml.append(con);
                                nhtml.append("</i>");
                                nhtml.append("</p>");
                                nhtml.append(HTMLFormat.eCol);

                                nhtml.append(notesStatusCell);
                                nhtml.append("<a href=#").append(i).append("_N").append(ncount).append("><b>").append("N").append("</b></a>");
                                nhtml.append(HTMLFormat.eCol);
                                nhtml.append(HTMLFormat.eRow);
                            }
                        }
                    }
                }
                // render the status of the current TU
                if (marked == i && !lastTU) {
                    // The id is "#" plus the list index, or "$" plus the unit id when a filter is
                    // active. This is because in filter mode the list index no longer matches the
                    // unit.
                    String currentID = "#" + i;
                    final StringBuilder statusString = new StringBuilder(64);
                    statusString.append(HTMLFormat.startHTML);
                    statusString.append(HTMLFormat.startBody);
                    statusString.append(HTMLFormat.startStatusTable);
                    statusString.append(HTMLFormat.sRow);
                    // Units carrying a percent value show it with the fuzzy or 100% style. Other
                    // units show a label derived from the match type.
                    if (tu.percent != null) {
                        boolean subscript = false;
                        if (state == 1)
                            statusString.append(HTMLFormat.TUReviewStatusColumn);
                        else if (state == 2)
                            statusString.append(HTMLFormat.TUApprovedStatusColumn);
                        else if (state == 3)
                            statusString.append(HTMLFormat.TURejectedStatusColumn);
                        else
                            statusString.append(HTMLFormat.TUStatusColumn);

                        statusString.append(k);
                        // Flags share one subscript: it is opened by the first flag present and
                        // closed once at the end. For example, a bookmarked, locked unit shows
                        // "BL".
                        if (tu.bookmark) {
                            subscript = true;
                            statusString.append(HTMLFormat.subStart);
                            statusString.append('B');
                        }
                        if (tu.locked) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('L');
                        }
                        if (tu.repetition || tu.repetitionFirst) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('R');
                        }
                        // Exactly one of "nP" and "P" can appear. Here a unit that must not
                        // propagate shows "nP" even if it was propagated.
                        if (!tu.propagate) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append("nP");
                        } else if (prop || tu.autopropagated) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('P');
                        }
                        if (subscript)
                            statusString.append(HTMLFormat.subEnd);
                        // display id if different
                        if (tunitsFilter != null) {
                            final int realID = tu.getUnitID();
                            if (realID != k) {
                                statusString.append("<br>");
                                statusString.append("<span>");
                                statusString.append(tu.getUnitID());
                                statusString.append("</span>");
                            }
                            currentID = "$" + tu.getUnitID();
                        }

                        statusString.append("<br>");
                        if (tu.getMatch() < 100) {
                            statusString.append(HTMLFormat.matchFuzzySDL);
                        } else {
                            statusString.append(HTMLFormat.match100SDL);
                        }
                        statusString.append(tu.percent);
                        statusString.append("</span>");
                        if (tu.edited) {
                            statusString.append(HTMLFormat.subStart);
                            statusString.append('*');
                            statusString.append(HTMLFormat.subEnd);
                        }
                    } else {
                        if (state == 1) {
                            statusString.append(HTMLFormat.TUReviewStatusColumn);
                        } else if (state == 2) {
                            statusString.append(HTMLFormat.TUApprovedStatusColumn);
                        } else if (state == 3) {
                            statusString.append(HTMLFormat.TURejectedStatusColumn);
                        } else {
                            statusString.append(HTMLFormat.TUStatusColumn);
                        }
                        statusString.append(k);
                        boolean subscript = false;
                        if (tu.bookmark) {
                            subscript = true;
                            statusString.append(HTMLFormat.subStart);
                            statusString.append('B');
                        }
                        if (tu.locked) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('L');
                        }
                        if (tu.repetition || tu.repetitionFirst) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('R');
                        }
                        if (!tu.propagate) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append("nP");
                        } else if (prop || tu.autopropagated) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('P');
                        }

                        if (subscript)
                            statusString.append(HTMLFormat.subEnd);
                        // display id if different
                        if (tunitsFilter != null) {
                            final int realID = tu.getUnitID();
                            if (realID != k) {
                                statusString.append("<br>");
                                statusString.append("<span>");
                                statusString.append(tu.getUnitID());
                                statusString.append("</span>");
                            }
                            currentID = "$" + tu.getUnitID();
                        }

                        final int t = tu.getMatchType();
                        if (t != -1) {
                            final StringBuilder matchString = new StringBuilder();
                            int v;
                            // Type 1 styles 101 and 102 separately from ordinary exact matches of
                            // 100 and below.
                            if (t == 1) {
                                v = tu.getMatch();
                                if (v < 101)
                                    matchString.append(HTMLFormat.match100);
                                else if (v == 101)
                                    matchString.append(HTMLFormat.match101);
                                else if (v == 102)
                                    matchString.append(HTMLFormat.match102);

                                matchString.append(v);
                                matchString.append("%");
                                matchString.append("</span>");
                            } else if (t == 2) {
                                v = tu.getMatch();
                                matchString.append(HTMLFormat.matchFuzzy);

                                matchString.append(v);
                                matchString.append("%");
                                matchString.append("</span>");
                            } else if (t == 3 && AppPreferences.labelAA) {
                                matchString.append(HTMLFormat.matchAA);

                                matchString.append("CT");
                                matchString.append("</span>");
                            } else if (t == 4 && AppPreferences.labelMT) {
                                matchString.append(HTMLFormat.matchMT);

                                matchString.append("MT");
                                matchString.append("</span>");
                            } else if (t == 0 && AppPreferences.labelMT) {
                                matchString.append(HTMLFormat.matchAI);

                                matchString.append("AI");
                                matchString.append("</span>");
                            } else if (t == 5 && AppPreferences.labelHT) {
                                matchString.append(HTMLFormat.matchHT);

                                matchString.append("HT");
                                matchString.append("</span>");
                            }
                            if (tu.edited && AppPreferences.labelEdited) {
                                matchString.append(HTMLFormat.subStart);
                                matchString.append('*');
                                matchString.append(HTMLFormat.subEnd);
                            }
                            statusString.append("<br>");
                            statusString.append(matchString);
                        }

                    }
                    statusString.append(HTMLFormat.eCol);
                    statusString.append(HTMLFormat.eRow);
                    statusString.append(HTMLFormat.endTable);
                    statusString.append(HTMLFormat.endHTML);
                    topui.getTargetView().setCurrentTUStatus(statusString.toString(), currentID);
                    // end of current TU status rendering
                } else {
                    // render the source and target row
                    html.append(HTMLFormat.sRow);
                    html.append(column);
                    html.append("<p id=").append(i).append(">");
                    html.append(source);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(column);
                    html.append("<p id=").append(i).append(">");
                    html.append(target);
                    html.append("</p>");
                    // In filter mode each row links to its unit id with a "$" href. Within
                    // multi-file content that is not glued, the per-file unit number is shown
                    // instead.
                    if (tunitsFilter != null) {
                        int id = tu.getUnitID();
                        if (multi > 1 && tunitsGlued == null && tunitsSGlued == null)
                            id = tu.getUnitNumber();
                        html.append("<div align=right>");
                        html.append("<A HREF=$").append(id).append("><b>").append(id).append("</b></A>");
                        html.append("</div>");
                    }
                    html.append(HTMLFormat.eCol);
                    StringBuilder statusString = new StringBuilder(64);
                    if (tu.percent != null) {
                        if (state == 1) {
                            html.append(HTMLFormat.TUReviewStatusColumn);
                        } else if (state == 2) {
                            html.append(HTMLFormat.TUApprovedStatusColumn);
                        } else if (state == 3) {
                            html.append(HTMLFormat.TURejectedStatusColumn);
                        } else {
                            html.append(HTMLFormat.TUStatusColumn);
                        }

                        // The zero-width space after the number gives a break opportunity before
                        // the subscript flags.
                        html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                        // Here an empty statusString means no subscript has been opened yet. The
                        // first flag opens it, and it is closed only when something was added.
                        if (tu.bookmark) {
                            statusString.append(HTMLFormat.subStart);
                            statusString.append('B');
                        }
                        if (tu.locked) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('L');
                        }
                        if (tu.repetition || tu.repetitionFirst) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('R');
                        }
                        if (!tu.propagate) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append("nP");
                        } else if (prop || tu.autopropagated) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('P');
                        }
                        if (statusString.length() > 0) {
                            html.append(statusString);
                            html.append(HTMLFormat.subEnd);
                        }
                        html.append("<br>");
                        if (tu.getMatch() < 100) {
                            html.append(HTMLFormat.matchFuzzySDL);
                        } else {
                            html.append(HTMLFormat.match100SDL);
                        }
                        html.append(tu.percent);
                        html.append("</span>");
                        if (tu.edited) {
                            html.append(HTMLFormat.subStart);
                            html.append('*');
                            html.append(HTMLFormat.subEnd);
                        }
                    } else {
                        if (state == 1) {
                            html.append(HTMLFormat.TUReviewStatusColumn);
                        } else if (state == 2) {
                            html.append(HTMLFormat.TUApprovedStatusColumn);
                        } else if (state == 3) {
                            html.append(HTMLFormat.TURejectedStatusColumn);
                        } else {
                            html.append(HTMLFormat.TUStatusColumn);
                        }

                        html.append("<a href=#").append(i).append("><b>").append(k).append("\u200b</b></a>");
                        if (tu.bookmark) {
                            statusString.append(HTMLFormat.subStart);
                            statusString.append('B');
                        }
                        if (tu.locked) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('L');
                        }
                        if (tu.repetition || tu.repetitionFirst) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('R');
                        }
                        // In this branch "P" takes precedence over "nP", the reverse order of the
                        // other status blocks.
                        if (prop || tu.autopropagated) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('P');
                        } else if (!tu.propagate) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append("nP");
                        }
                        if (statusString.length() > 0) {
                            html.append(statusString);
                            html.append(HTMLFormat.subEnd);
                        }

                        html.append("<br>");
                        final int t = tu.getMatchType();
                        if (t != -1) {
                            final StringBuilder matchString = new StringBuilder();
                            int v;
                            if (t == 1) {
                                v = tu.getMatch();
                                if (v < 101)
                                    matchString.append(HTMLFormat.match100);
                                else if (v == 101)
                                    matchString.append(HTMLFormat.match101);
                                else if (v == 102)
                                    matchString.append(HTMLFormat.match102);

                                matchString.append(v);
                                matchString.append("%");
                                matchString.append("</span>");
                            } else if (t == 2) {
                                v = tu.getMatch();
                                matchString.append(HTMLFormat.matchFuzzy);

                                matchString.append(v);
                                matchString.append("%");
                                matchString.append("</span>");
                            } else if (t == 3 && AppPreferences.labelAA) {
                                matchString.append(HTMLFormat.matchAA);

                                matchString.append("CT");
                                matchString.append("</span>");
                            } else if (t == 4 && AppPreferences.labelMT) {
                                matchString.append(HTMLFormat.matchMT);

                                matchString.append("MT");
                                matchString.append("</span>");
                            } else if (t == 0 && AppPreferences.labelMT) {
                                matchString.append(HTMLFormat.matchAI);

                                matchString.append("AI");
                                matchString.append("</span>");
                            } else if (t == 5 && AppPreferences.labelHT) {
                                matchString.append(HTMLFormat.matchHT);

                                matchString.append("HT");
                                matchString.append("</span>");
                            }
                            if (tu.edited && AppPreferences.labelEdited) {
                                matchString.append(HTMLFormat.subStart);
                                matchString.append('*');
                                matchString.append(HTMLFormat.subEnd);
                            }
                            html.append(matchString);
                        }
                    }
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                }
                // Alternative translations are listed only for the current TU, each with an anchor
                // _A<n>. acount advances for every entry, so the displayed number "A<n+1>" follows
                // list position even when entries are skipped.
                if (marked == i) {
                    if (atrans != null && atrans.size() > 0) {
                        AltTrans alt;
                        String att;
                        int acount = -1;
                        for (final Iterator ai = atrans.iterator(); ai.hasNext(); ) {
                            acount++;
                            alt = (AltTrans) ai.next();
                            if (alt != null) {
                                tut = alt.getTarget();
                                if (tut != null) {
                                    att = alt.getTargetText();
                                    // Entries whose target text is empty are left out of the
                                    // listing.
                                    if (att.length() > 0) {
                                        html.append(HTMLFormat.sRow);
                                        html.append(HTMLFormat.TURightColumn);
                                        html.append(HTMLFormat.eCol);
                                        html.append(HTMLFormat.TURightAltTransColumn);
                                        html.append("<p>");
                                        html.append(att);
                                        html.append("</p>");
                                        html.append(HTMLFormat.eCol);
                                        html.append(HTMLFormat.TUStatusColumnCurrent);
                                        html.append("<a href=#").append(i).append("_A").append(acount).append("><b>").append("A").append(acount + 1).append("</b></a>");
                                        html.append(HTMLFormat.eCol);
                                        html.append(HTMLFormat.eRow);
                                    }
                                }
                            }

                        }

                    }
                }
                if (nhtml.length() > 0)
                    html.append(nhtml);
                // Notes and context rows follow their unit into the same grid as the unit row.
                if (topGrid)
                    header1.append(html);
                else
                    header2.append(html);
                
                // add contexts of the current TU to filtered content
                if ((marked == i) && tunitsFilter != null && AppPreferences.contextInFilter) {
                    final XLIFFUnit tucontextPrev = tu.getPreviousTranslationUnit();
                    if (tucontextPrev != null) {
                        header1.append(HTMLFormat.sRow);
                        header1.append(HTMLFormat.currentTUContextRightColumn);
                        String context = tucontextPrev.getCurrentSourceXMLText();
                        header1.append("<p>");
                        header1.append(context);
                        header1.append("</p>");
                        header1.append(HTMLFormat.eCol);
                        header1.append(HTMLFormat.currentTUContextRightColumn);
                        context = tucontextPrev.getCurrentTargetXMLText();
                        header1.append("<p>");
                        header1.append(context);
                        header1.append("</p>");
                        header1.append(HTMLFormat.eCol);
                        header1.append(HTMLFormat.TUStatusColumn);
                        header1.append("<a href=$").append(tucontextPrev.getUnitID()).append("><b>").append("CTX").append("</b></a>");
                        header1.append(HTMLFormat.eCol);
                        header1.append(HTMLFormat.eRow);
                    }
                    final XLIFFUnit tucontextNext = tu.getNextTranslationUnit();
                    if (tucontextNext != null) {
                        header2.append(HTMLFormat.sRow);
                        header2.append(HTMLFormat.currentTUContextRightColumn);
                        String context = tucontextNext.getCurrentSourceXMLText();
                        header2.append("<p>");
                        header2.append(context);
                        header2.append("</p>");
                        header2.append(HTMLFormat.eCol);
                        header2.append(HTMLFormat.currentTUContextRightColumn);
                        context = tucontextNext.getCurrentTargetXMLText();
                        header2.append("<p>");
                        header2.append(context);
                        header2.append("</p>");
                        header2.append(HTMLFormat.eCol);
                        header2.append(HTMLFormat.TUStatusColumn);
                        header2.append("<a href=$").append(tucontextNext.getUnitID()).append("><b>").append("CTX").append("</b></a>");
                        header2.append(HTMLFormat.eCol);
                        header2.append(HTMLFormat.eRow);
                    }
                }

                // The page ends once gap units have been rendered, or when the list runs out.
                i++;
                gap--;
                if (gap == 0)
                    break;
            }

            // close both grids
            header1.append(HTMLFormat.endTable);
            header1.append(HTMLFormat.endHTML);
            header2.append(HTMLFormat.endTable);
            header2.append(HTMLFormat.endHTML);
        }
        // lastTU only affects the render that follows it being set. It is cleared after every
        // call.
        lastTU = false;
        // Element 0 is the top pane (rows up to and including the current TU), element 1 the
        // bottom pane. When there is no current file, both contain only the HTML header.
        final String[] arr = {header1.toString(), header2.toString()};
        return arr;
    }

}
