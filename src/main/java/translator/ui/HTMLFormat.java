/*
 * Holds the HTML fragments, table cell openers, CSS style blocks and coloured spans that the
 * interface joins into the pages it renders, all as public static strings shared by the whole
 * program. Fragments that depend only on Colors values are built once by field initializers when
 * the class is first loaded. Fragments that depend on user preferences start as null and are
 * filled in by setStyles, which reads AppPreferences, turns ARGB integers into CSS hex colours and
 * picks light or dark variants. setStartMarkSpan refreshes the highlight span on its own, and
 * neither method runs by itself, so callers must invoke them before reading those fields and again
 * after preferences change.
 */
package translator.ui;

import java.awt.Color;

import translator.AppPreferences;

/**
 * Has only static members, and every field is a mutable public string, so any code can read or
 * replace a fragment and later renders will use whatever value is current.
 */
public class HTMLFormat {

    //Generic HTML
    public static String startHTML = "<HTML>";
    public static String startBody = "<BODY>";
    public static String endHTML = "</BODY></HTML>";
    public static String startGrid = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=4>";
    public static String startStatusTable = "<TABLE WIDTH=50px BORDER=0 BORDERCOLOR=#000000 CELLSPACING=0 CELLPADDING=4>";
    public static String endTable = "</TABLE>";
    public static String sRow = "<TR>";
    public static String eRow = "</TR>";
    /**
     * Built from Colors.highlightColorHTML when the class is initialized. Later changes to the
     * highlight colour reach this span only through setStartMarkSpan.
     */
    public static String startMarkSpan = "<span style=\"background:"+ Colors.highlightColorHTML+"\">";
    public static String endMarkSpan = "</span>";

    /**
     * Null until setStyles runs. It then holds a cell with the number-bar background and the
     * current-segment border, or the border alone when a custom alpha is set.
     */
    public static String currentTUContentRightColumn;
    public static String currentTUContextRightColumn;
    /**
     * Like the other initializers that read Colors, this string is fixed at class load and keeps
     * the review and border colours Colors held at that moment. setStyles does not rebuild it.
     */
    public static String currentTUReviewLeftCol = "<TD BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.currentSegmentBorder + "'  VALIGN=CENTER ALIGN=LEFT>";

    public static String TURightColumn = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    /**
     * setStyles overwrites this and TURightTargetNotesColumn with a dark or light variant chosen
     * by font brightness, so this initial value applies only before the first call.
     */
    public static String TUNotesColumn = "<TD WIDTH=100% COLSPAN=2 BORDER=0 COLOR=BLACK BGCOLOR=#81D8BB VALIGN=TOP ALIGN=LEFT>";
    public static String TURightTargetNotesColumn = "<TD BORDER=0 COLOR=BLACK BGCOLOR=#81D8BB VALIGN=TOP ALIGN=LEFT>";
    //altTrans
    public static String TUAltTransColumn = "<TD COLSPAN=2 BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16  VALIGN=TOP ALIGN=LEFT>";
    public static String TURightAltTransColumn = "<TD WIDTH=50% BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16  VALIGN=TOP ALIGN=LEFT>";
    public static String TURightTargetAltTransColumn = "<TD BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16 VALIGN=TOP ALIGN=LEFT>";

    public static String TURightColumnExact100;
    public static String TURightColumnExact101;
    public static String TURightColumnExact102;

    public static String TULeftColumn = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=RIGHT>";

    /**
     * setStyles assigns this together with TUTargetLeftColumn and the three current-segment cells,
     * always as one set decided by the same alpha and background test.
     */
    public static String TUContentRightColumn;
    public static String TUContentReviewColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    public static String TUContentApprovedColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' VALIGN=CENTER ALIGN=LEFT>";
    public static String TUContentRejectedColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML + "' VALIGN=CENTER ALIGN=LEFT>";
    public static String currentTUContentReviewColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.currentSegmentBorder + "' VALIGN=CENTER ALIGN=LEFT>";
    public static String TUReviewLeftCol = "<TD WIDTH=50% BORDER=0 BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";

    /**
     * The status cells come in variants. Ordinary ones use a 1px border in the review colour,
     * while current, approved and rejected ones use a 2px border in the matching state colour. The
     * review variants also get a review-coloured background.
     */
    public static String TUStatusColumn = "<TD WIDTH=5% style='border-width: 1px; border-style: solid; border-color: " + Colors.reviewColorHTML + "' VALIGN=TOP ALIGN=LEFT>";
    public static String TUStatusColumnCurrent = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: " + Colors.currentSegmentBorder + "' VALIGN=TOP ALIGN=LEFT>";
    public static String TUReviewStatusColumn = "<TD WIDTH=5% style='border-width: 1px; border-style: solid; border-color: " + Colors.reviewColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";
    public static String TUReviewStatusColumnCurrent = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: " + Colors.currentSegmentBorder + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";
    public static String TUApprovedStatusColumn = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";
    public static String TURejectedStatusColumn = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";

    public static String eCol = "</TD>";

    /**
     * Same markup as startGrid, kept in a separate field for the target table.
     */
    public static String startTableTarget = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=4>";
    public static String TUTargetLeftColumn;
    /**
     * The target variants span 100% width and mirror the 50% review, approved and rejected cells
     * above, apart from width and alignment.
     */
    public static String TUTargetReviewLeftCol = "<TD WIDTH=100% BORDER=0 BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
    public static String TUTargetApprovedLeftCol = "<TD WIDTH=100% style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
    public static String TUTargetRejectedLeftCol = "<TD WIDTH=100% style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
    public static String TUTargetReviewStatusColumn = "<TD style='border-width: 1px; border-style: solid; border-color: " + Colors.reviewColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetApprovedStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetRejectedStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetCurrentStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: " + Colors.currentSegmentBorder + "' VALIGN=TOP ALIGN=CENTER>";
    public static String TUTargetStatusColumn = "<TD style='border-width: 1px; border-style: solid; border-color: " + Colors.reviewColorHTML + "' VALIGN=TOP ALIGN=CENTER>";

    public static String currentTUTargetLeftColumn;
    /**
     * Unlike currentTUTargetLeftColumn, this cell has no current-segment border and does not
     * depend on setStyles.
     */
    public static String currentTUTargeNoContentColumn = "<TD WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    public static String currentTUTargetRightCol = "<TD style='border-width: 2px; border-style: solid; border-color: " + Colors.currentSegmentBorder + "' VALIGN=CENTER ALIGN=RIGHT>";
    public static String currentTUTargetReviewLeftCol = "<TD style='border-width: 2px; border-style: solid; border-color: " + Colors.currentSegmentBorder + "' BGCOLOR=" + Colors.reviewColorHTML + "  VALIGN=CENTER ALIGN=LEFT>";

    //QA check
    public static String startTableQA = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=2>";
    /**
     * QA cells use fixed grey and green backgrounds that no preference changes.
     */
    public static String TULeftColQA = "<TD WIDTH=50% BORDER=0 BGCOLOR=#5F6A6A VALIGN=CENTER ALIGN=LEFT>";
    public static String TURightColQA = "<TD WIDTH=50% BORDER=0 BGCOLOR=#5F6A6A VALIGN=CENTER ALIGN=LEFT>";
    public static String TUStatusColQA = "<TD WIDTH=50% BGCOLOR=#92AD6F VALIGN=CENTER ALIGN=LEFT>";

    public static String startTableGlossary = "<TABLE ALIGN=CENTER WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=4>";

    public static String startTableStats2 = "<table width=100% BORDER=0 CELLSPACING=1 CELLPADDING=3 ALIGN=LEFT style='margin-bottom:20px'>";

    public static String AALeftCol = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    /**
     * AALeftCol2, FMLeftCol2 and the row and dictionary fields below are built in setStyles from
     * barBackgroundColor and barFontColor, so they stay null until it runs.
     */
    public static String AALeftCol2;
    public static String FMLeftCol = "<TD COLSPAN=2 WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
    public static String FMLeftCol2;

    public static String defaultRowLeftAlign2;
    public static String glossaryRowLeftAlign;
    public static String glossaryRowLeftAlign2;
    public static String glossaryShadeRowColor;
    public static String currentDictionaryLeftCol = "<TD VALIGN=CENTER ALIGN=LEFT>";
    public static String currentDictionaryLeftCol2;
    public static String startTMXResultHTML;
    public static String htmlBackgroundColor;
    public static String htmlForegroundColor;

    /**
     * Span openers for difference marking and match highlighting. Their colours come from
     * preference integers and fall back to a colour name when a preference is -1 or too short to
     * hold a colour.
     */
    public static String noMatchColorHTML;
    public static String punctuationDifferenceColorHTML;
    public static String trackingAddColorHTMLTag;
    public static String trackingDeleteColorHTMLTag;
    public static String matchColorHTML;
    public static String matchColorHTML2;
    public static String matchColorHTMLNoMT;
    public static String subStart;
    public static String subStartPriortyHigh;
    public static String subStartPriortyLow;
    public static String subEnd;

    /**
     * Chosen in setStyles from the perceived brightness of the foreground colour.
     */
    public static String barBackgroundColor;
    public static String barFontColor;
    public static String barBackgroundHitsColor;

    /**
     * Badge spans for match labels. The six built from Colors values use white text on a coloured
     * background at one point below the project font size, and the two SDL badges use black or red
     * backgrounds at the same size.
     */
    public static String match100SDL;
    public static String matchFuzzySDL;
    public static String match100;
    public static String match101;
    public static String match102;
    public static String matchAI;
    public static String matchMT;
    public static String matchHT;
    public static String matchFuzzy;
    public static String matchAA;

    public static String divFilteredTU;

    public static String toolBarColorHTML;

    /**
     * Complete head elements holding a CSS block. styles and projectStyles differ only in which
     * font preferences they read, while glossaryStyles and matchboardStyles also cover div and the
     * altHref class.
     */
    public static String styles;
    public static String glossaryStyles;
    public static String projectStyles;
    public static String matchboardStyles;

    /**
     * Rebuilds every preference-dependent fragment from the current AppPreferences values. Later
     * steps read fields set by earlier ones, such as barBackgroundColor, glossaryShadeRowColor and
     * styles, so the order of the blocks matters when code is moved. Calling it again overwrites
     * the earlier strings.
     */
    public static void setStyles() {
        String weight;
        // Only a value of 1 gives bold. Any other value gives normal weight in the matchboard
        // styles.
        if (AppPreferences.mbfontstyle == 1) {
            weight = "bold";
        } else weight = "normal";
        // toHexString of an opaque ARGB colour gives eight digits, and substring(2) drops the
        // alpha byte. For example, 0xFF336699 becomes "ff336699" and then "336699". Links are one
        // point smaller than table text, so a 12pt font gives 11pt links.
        styles = "<head><style type=\"text/css\"> table, td { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname + "; } a[href] { color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize - 1) + "pt; font-family: " + AppPreferences.fontname + "; text-decoration: none; }</style></head>";
        projectStyles = "<head><style type=\"text/css\"> table, td { color: #" + Integer.toHexString(AppPreferences.pforeground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.pfontsize) + "pt; font-family: " + AppPreferences.pfontname + "; } a[href] { color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "; font-size: " + Integer.toString(AppPreferences.pfontsize - 1) + "pt; font-family: " + AppPreferences.pfontname + "; text-decoration: none; }</style></head>";
        // Unlike the two blocks above, links here keep the full font size.
        glossaryStyles = "<head><style type=\"text/css\"> table, td, div { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname + "; } a[href] { color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname + "; text-decoration: none; } .altHref { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname + "; text-decoration: none; } </style></head>";
        matchboardStyles = "<head><style type=\"text/css\"> table, td, div { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.mbfontsize) + "pt; font-weight: " + weight + "; font-family: " + AppPreferences.mbfontname + "; } a[href] { color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "; font-size: " + Integer.toString(AppPreferences.mbfontsize) + "pt; font-weight: " + weight + "; font-family: " + AppPreferences.mbfontname + "; text-decoration: none; } .altHref { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.mbfontsize) + "pt; font-weight: " + weight + "; font-family: " + AppPreferences.mbfontname + "; text-decoration: none; } </style></head>";

        // Compares against the ARGB value of opaque black. On a black project font the marker is
        // pure red; any other colour gets the lighter #ff6666.
        if (AppPreferences.pforeground == Color.BLACK.getRGB()) {
            subStart = "<sup style=\"color:red;font:bold;font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        } else
            subStart = "<sup style=\"color:#ff6666;font:bold;font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        // The priority markers keep fixed colours whatever the font colour is.
        subStartPriortyHigh = "<sup style=\"color:#82E0AA;font:bold;font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        subStartPriortyLow = "<sup style=\"color:#F5B7B1;font:bold;font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        subEnd = "</sup>";

        divFilteredTU = "<span style='border-width: 1px; border-style: solid; border-color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "' align=right>";

        match100SDL = "<span style=\"color:white;background:black;font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        matchFuzzySDL = "<span style=\"color:white;background:#e60000;font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        match100 = "<span style=\"color:white;background:" + Colors.colorMemoryExactMatchHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        match101 = "<span style=\"color:white;background:" + Colors.colorMemoryContextMatchHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        // match102 uses the same context-match colour as match101, so the two badges look alike.
        match102 = "<span style=\"color:white;background:" + Colors.colorMemoryContextMatchHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        matchMT = "<span style=\"color:white;background:" + Colors.colorMTHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        matchAI = "<span style=\"color:white;background:" + Colors.colorAIHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        matchHT = "<span style=\"color:white;background:" + Colors.colorGlossaryHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        matchFuzzy = "<span style=\"color:white;background:" + Colors.colorFuzzyMatch + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";
        matchAA = "<span style=\"color:white;background:" + Colors.colorTRHTML + ";font-size:" + Integer.toString(AppPreferences.pfontsize - 1) + "pt\">";

        // perceived brightness of the font colour decides between light and dark bar colours
        Color fontColor = new Color(AppPreferences.foreground);
        // The weights follow the common luma formula. Black gives 0, white gives 255, and a mid
        // grey of 128,128,128 gives about 128, which is below 140 and so counts as a dark font.
        int grey = (int) (fontColor.getRed() * .299 + fontColor.getGreen() * .587 + fontColor.getBlue() * .114);

        // A dark font gets light grey bars and shading. A bright font, in the else branch, gets
        // dark ones.
        if (grey < 140) {
            Color c = new Color(AppPreferences.foreground);
            // barFontColor comes out the same in both branches: the foreground colour with its
            // alpha byte removed.
            barFontColor = "#" + Integer.toHexString(c.getRGB()).substring(2);
            barBackgroundColor = "#DDDDDD";
            barBackgroundHitsColor = "#EEEEEE";
            glossaryShadeRowColor = "#EEEEEE";
            TUNotesColumn = "<TD WIDTH=100% COLSPAN=2 BORDER=0 COLOR=BLACK BGCOLOR=#81D8BB VALIGN=TOP ALIGN=LEFT>";
            TURightTargetNotesColumn = "<TD BORDER=0 COLOR=BLACK BGCOLOR=#81D8BB VALIGN=TOP ALIGN=LEFT>";
        } else {
            Color c = new Color(AppPreferences.foreground);
            barFontColor = "#" + Integer.toHexString(c.getRGB()).substring(2);
            barBackgroundColor = "#444444";
            barBackgroundHitsColor = "#222222";
            glossaryShadeRowColor = "#111111";

            // The bright-font branch uses dark notes cells. The dark-font branch restores the
            // light notes cells.
            TUNotesColumn = "<TD WIDTH=100% COLSPAN=2 BORDER=0 COLOR=WHITE  BGCOLOR=#416B5D VALIGN=TOP ALIGN=LEFT>";
            TURightTargetNotesColumn = "<TD BORDER=0 COLOR=WHITE BGCOLOR=#416B5D VALIGN=TOP ALIGN=LEFT>";
        }
        // This must follow the branch above because it uses barBackgroundColor as its border
        // colour.
        defaultRowLeftAlign2 = "<TD WIDTH=50% style='border-width: 1px; border-style: solid; border-color: " + barBackgroundColor + "' VALIGN=CENTER ALIGN=LEFT>";

        //Glossaryrows shade
        if (!AppPreferences.shadeGlossaryRows) {
            glossaryRowLeftAlign = defaultRowLeftAlign2;
            glossaryRowLeftAlign2 = defaultRowLeftAlign2;
        } else {
            glossaryRowLeftAlign = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
            glossaryRowLeftAlign2 = "<td WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT style='background:" + glossaryShadeRowColor + ";color:" + barFontColor + "'>";
        }
        // This cell always has the shade background, whatever shadeGlossaryRows says.
        currentDictionaryLeftCol2 = "<td BORDER=0 VALIGN=CENTER ALIGN=LEFT style='background:" + glossaryShadeRowColor + ";color:" + barFontColor + "'>";

        AALeftCol2 = "<td WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT style='border-width: 1px; border-style: solid; border-color:" + barBackgroundColor + ";color:" + barFontColor + "'>";
        FMLeftCol2 = "<td COLSPAN=2 WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT style='border-width: 1px; border-style: solid; border-color: " + barBackgroundColor + "'>";

        // This reads styles, so it must stay after styles is assigned. It opens HTML, head, body
        // and a table without closing any of them.
        startTMXResultHTML = "<HTML>" + styles + "<BODY><TABLE align=center WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLPADDING=2 CELLSPACING=2>";

        String noMatchColor;
        // -1 counts as unset. The length test guards substring(2), and a hex string of two or
        // fewer digits falls back to red just as -1 does.
        if (AppPreferences.noMatchColorFont != -1) {
            noMatchColor = Integer.toHexString(AppPreferences.noMatchColorFont);
            if (noMatchColor.length() > 2)
                noMatchColor = "#" + noMatchColor.substring(2);
            else noMatchColor = "red";
        } else noMatchColor = "red";
        // noMatchColor drives both the strike-through span and the underline span used for
        // punctuation differences.
        noMatchColorHTML = "<span style=text-decoration:line-through;color:" + noMatchColor + ">";
        punctuationDifferenceColorHTML = "<span style=text-decoration:underline;color:" + noMatchColor + ">";
        trackingDeleteColorHTMLTag = "<span style=text-decoration:line-through;color:" + Colors.trackingDeleteColorHTML + ">";
        trackingAddColorHTMLTag = "<span style=color:" + Colors.trackingAddColorHTML + ">";

        String matchColor, matchFontColor, matchColor2;
        // Both background colours and the match font colour fall back to white when unset.
        if (AppPreferences.matchColor != -1) {
            matchColor = Integer.toHexString(AppPreferences.matchColor);
            if (matchColor.length() > 2)
                matchColor = "#" + matchColor.substring(2);
            else matchColor = "white";
        } else matchColor = "white";

        if (AppPreferences.matchColor2 != -1) {
            matchColor2 = Integer.toHexString(AppPreferences.matchColor2);
            if (matchColor2.length() > 2)
                matchColor2 = "#" + matchColor2.substring(2);
            else matchColor2 = "white";
        } else matchColor2 = "white";

        if (AppPreferences.matchColorFont != -1) {
            matchFontColor = Integer.toHexString(AppPreferences.matchColorFont);
            if (matchFontColor.length() > 2)
                matchFontColor = "#" + matchFontColor.substring(2);
            else matchFontColor = "white";
        } else matchFontColor = "white";

        matchColorHTML = "<span style=background:" + matchColor + ";color:" + matchFontColor + ">";
        matchColorHTML2 = "<span style=background:" + matchColor2 + ";color:" + matchFontColor + ">";
        // Same as matchColorHTML, with a notranslate class added.
        matchColorHTMLNoMT = "<span class=\"notranslate\" style=background:" + matchColor + ";color:" + matchFontColor + ">";

        if (AppPreferences.tbackground2 != -1) {
            String s = Integer.toHexString(AppPreferences.tbackground2);
            if (s.length() > 2)
                htmlBackgroundColor = ("#" + s.substring(2));
            else htmlBackgroundColor = "white";
        } else htmlBackgroundColor = "white";

        // The foreground also falls back to white, not black, when the preference is unset.
        if (AppPreferences.tforeground2 != -1) {
            String s = Integer.toHexString(AppPreferences.tforeground2);
            if (s.length() > 2)
                htmlForegroundColor = ("#" + s.substring(2));
            else htmlForegroundColor = "white";
        } else htmlForegroundColor = "white";


        // c becomes the number-bar background. It is adjusted only when alpha is -1. Otherwise it
        // keeps pbackground, but the test further down rejects it, so the cells get no BGCOLOR.
        int c = AppPreferences.pbackground;
        if (AppPreferences.alpha == -1) {
            // A zero background picks a fixed grey: 0xff262626 when the link colour is opaque
            // yellow, and 0xffeaeaea otherwise. The light case later becomes "ffeaeaea" and then
            // "#eaeaea".
            if (c == 0) {
                if (AppPreferences.linkColor == Color.YELLOW.getRGB()) {
                    c = 0xff262626;
                } else c = 0xffeaeaea;
            } else if (c != 0) {
                // Any other background goes through GridPanel.darker with a factor of .92. If that
                // returns null, c keeps the unchanged background.
                Color col = new Color(c);
                col = GridPanel.darker(col, .92);
                if (col != null) {
                    c = col.getRGB();
                }
            }
        }

        // When the preference is -1 the field is left alone and keeps its previous value, which is
        // null before its first assignment.
        if (AppPreferences.toolBarsBackground != -1) {
            String s = Integer.toHexString(AppPreferences.toolBarsBackground);
            if (s.length() > 2)
                toolBarColorHTML = ("#" + s.substring(2));
            else toolBarColorHTML = "#444444";
        }

        String numberBarColorHTML;
        String hex = Integer.toHexString(c);

        // The coloured variants need both a hex string longer than two digits and an alpha of -1.
        // Otherwise all five cells are built without BGCOLOR.
        if (hex.length() > 2 && AppPreferences.alpha == -1) {
            numberBarColorHTML = "#" + hex.substring(2);
            TUContentRightColumn = "<TD WIDTH=50% BGCOLOR=" + numberBarColorHTML + " BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
            TUTargetLeftColumn = "<TD WIDTH=100% BORDER=0 BGCOLOR=" + numberBarColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
            currentTUTargetLeftColumn = "<TD WIDTH=100% BGCOLOR=" + numberBarColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.currentSegmentBorder + "' VALIGN=CENTER ALIGN=LEFT>";
            currentTUContentRightColumn = "<TD WIDTH=50% BGCOLOR=" + numberBarColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.currentSegmentBorder + "' VALIGN=CENTER ALIGN=LEFT>";
            // The context cell uses a fixed blue border instead of Colors.currentSegmentBorder.
            currentTUContextRightColumn = "<TD WIDTH=50% BGCOLOR=" + numberBarColorHTML + " style='border-width: 2px; border-style: solid; border-color: #03A9F4' VALIGN=CENTER ALIGN=LEFT>";
        } else {
            TUContentRightColumn = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
            TUTargetLeftColumn = "<TD WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
            currentTUTargetLeftColumn = "<TD WIDTH=100% style='border-width: 2px; border-style: solid; border-color: " + Colors.currentSegmentBorder + "' VALIGN=CENTER ALIGN=LEFT>";
            currentTUContentRightColumn = "<TD WIDTH=50% style='border-width: 2px; border-style: solid; border-color: " + Colors.currentSegmentBorder + "' VALIGN=CENTER ALIGN=LEFT>";
            currentTUContextRightColumn = "<TD WIDTH=50% style='border-width: 2px; border-style: solid; border-color: #03A9F4' VALIGN=CENTER ALIGN=LEFT>";
        }

    }

    /**
     * Refreshes the highlight colour from AppPreferences.highlightColor and rebuilds
     * startMarkSpan. Colors.highlightColorHTML is written first because the span reads it, and
     * code that reads that Colors field directly also sees the new value. setStyles does not call
     * this, so it must be called separately after the highlight preference changes.
     */
    public static void setStartMarkSpan() {
        // substring(2) strips the alpha byte. For example, 0xFFFFFF00 becomes "ffffff00" and then
        // "#ffff00".
        Colors.highlightColorHTML = "#" + Integer.toHexString(AppPreferences.highlightColor).substring(2);
        startMarkSpan = "<span style=\"background:"+ Colors.highlightColorHTML+"\">";
    }

}
