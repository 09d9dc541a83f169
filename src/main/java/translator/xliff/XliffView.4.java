package translator.xliff;
import java.util.Iterator;
import java.util.List;
import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTMLDocument;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.ProjectView;
import translator.XMLElement;
import translator.XMLHelper;
import translator.ui.HTMLFormat;

public class XliffView {
	
	
	ProjectView 											prview;
	
	private XLIFF                                        xliff;
	
	private static List       			tunitsFilter;       // current list
	private List							tunitsGlued;
	private static List					tunitsSGlued;
	private static boolean							qafilter;
  
	/**
	 * Fetch all source or target segments in list as text
	 */
	public String fetchTextSegments() {
		// The filtered list wins over the static glued list, and both win over the whole document;
		// because these lists are static, a filter set from one view also changes what every other
		// instance returns.
		if (tunitsFilter != null)
			return fetchTextCurrentSegments(tunitsFilter);
		if (tunitsSGlued != null) 
			return fetchTextCurrentSegments(tunitsSGlued);
		StringBuilder sb = new StringBuilder();
		List files = xliff.getFiles();
		for (int ii = 0; ii < files.size(); ii++) {
			// Files are kept apart by two blank lines; units with no target or an empty target add
			// nothing, so lines do not map one-to-one to units here.
			if (ii > 0)
				sb.append("\n\n\n");
			XliffFile xfile = (XliffFile) files.get(ii);
			FileBody body = xfile.getBody();
			List tunits = body.getTransUnits();
			Iterator i = tunits.listIterator();
			while (i.hasNext()) {
				XLIFFUnit tu = (XLIFFUnit) i.next();
				if (!tu.translate)	// no translate
					continue;
				XMLElement tut = tu.getTarget();
				if (tut != null) {
					String tt = tu.getTargetText();
					if (tt.length() > 0) {
						sb.append(tt);
						sb.append("\n");
					}
				}
			}
		}
		return sb.toString();
	}
	public String fetchTextSegments(int from) {
		StringBuilder sb = new StringBuilder();
		XliffFile xfile = xliff.getCurrentFile();
		// Returns null, not an empty string, when no file is current; a start index at or past the
		// end gives an empty string.
		if (xfile == null) return null;
		FileBody body = xfile.getBody();
		List tunits = body.getTransUnits();
		for (; from < tunits.size(); from++) {
			Object o = tunits.get(from);
			// Entries that are not XLIFFUnit are skipped, and the translate flag is not checked
			// here, so non-translatable units with a target are included.
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit) o;
				XMLElement tut = tu.getTarget();
				if (tut != null) {
					String tt = tu.getTargetText();
					if (tt.length() > 0) {
						sb.append(tt);
						sb.append("\n");
					}
				}
			}
		}
		return sb.toString();
	}
	private String fetchTextCurrentSegments(List tunits) {
		StringBuilder sb = new StringBuilder();
		Iterator i = tunits.listIterator();
		while (i.hasNext()) {
			XLIFFUnit tu = (XLIFFUnit) i.next();
			// Unlike the full export, units with an empty target still add a line here, so line N
			// matches the Nth translatable unit in the list.
			if (!tu.translate)      // no translate
              continue;
			// With projectView 2 this returns the source text of each unit instead of the target,
			// so the same list can be exported from either side.
			if (AppPreferences.projectView == 2) {
				XMLElement tus = tu.getSource();
				if (tus != null) {
					String ss = tu.getSourceText();
					sb.append(ss);
					sb.append("\n");
				}
			} else {
				XMLElement tut = tu.getTarget();
				if (tut != null) {
					String tt = tu.getTargetText();
					sb.append(tt);
					sb.append("\n");
				}
			}
          }
		return sb.toString();
	}
  
	/**
	 * Fetch all source or target segments in list as HTML text
	 */
	public String fetchHTMLContent() {
		// The QA grid takes priority over any filtered or glued list, in the same order
		// fetchTextSegments uses after it.
		if (qafilter)
			return fetchQAGridContent(2);
		if (tunitsFilter != null)
			return fetchHTMLCurrentContent(tunitsFilter);
		if (tunitsSGlued != null) 
			return fetchHTMLCurrentContent(tunitsSGlued);
		
		String starthtml  =  "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body style=\"font-family:verdana;font-size:14px;\">";
		String endhtml = "</body></html>";
		String endTable = "</TABLE>";
		String startTable = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLPADDING=2 CELLSPACING=2>";
		String sRow  = "<TR>";
		String noNotesCol = "<TD BORDER=0 VALIGN=TOP ALIGN=LEFT>";
		String notesColumn  = "<TD WIDTH=50% BORDER=0 COLOR=BLACK VALIGN=TOP ALIGN=LEFT>";
		String sIDCol = "<TD WIDTH=2% style=\"font-family:verdana;font-size:12px;\" BGCOLOR=#E5D9B7 BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
		String sCol;
		// With a source column, source and target get 40% each; without one, the target alone gets
		// 80%.
		if (AppPreferences.projectView != 0)
			sCol = "<TD WIDTH=40% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
		else
			sCol = "<TD WIDTH=80% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
		String eCol = "</TD>";

		StringBuilder html = new StringBuilder();
		html.append(starthtml);
		html.append(startTable);
		List files = xliff.getFiles();
		// The row number counts only translatable units and carries on across files, so the second
		// file's first row continues from the first file's last.
		int id = 1;

		for (int ii = 0; ii < files.size(); ii++) {
			XliffFile xfile = (XliffFile) files.get(ii);
			String name = xfile.getAttribute("original");
			if (name != null) {
				// Only the base name of the original path is shown, trying the platform separator,
				// then "/", then "\\"; for example "docs/a/readme.txt" becomes "readme.txt".
				int fs = name.lastIndexOf(AppPreferences.fs);
				if (fs == -1) {
					fs = name.lastIndexOf("/");
					if (fs == -1)
						fs = name.lastIndexOf("\\");
				}
				if (fs != -1)
					name = name.substring(fs + 1);
				html.append("\n");
				html.append("<tr><td colspan=\"4\" align=center bgcolor=#E5D9B7><b>");
				html.append(name);
				html.append("</b></td></tr>");
			}
			String hnote = xfile.getHeaderNote();
			if (hnote != null && hnote.trim().length() > 0) {
				html.append("\n");
				html.append("<tr><td colspan=\"4\" align=left bgcolor=#E5D9B7>");
				// Entities are resolved before newlines become <br>, so the inserted tags are not
				// affected by that step.
				hnote = XMLHelper.resolveXMLEntities(hnote);
				hnote = hnote.replace("\n", "<br>");
				html.append("<p><i>");
				html.append(hnote);
				html.append("</i></p>");
				html.append("</td></tr>");
			}
			FileBody body = xfile.getBody();
			List tunits = body.getTransUnits();
			Iterator it = tunits.iterator();
			while (it.hasNext()) {
				XLIFFUnit tu = (XLIFFUnit) it.next();
				if (!tu.translate)  // no translate
					continue;
				html.append("\n");
				html.append(sRow);
				html.append(sIDCol);
				html.append(Integer.toString(id));
				html.append(eCol);
				
				if (AppPreferences.projectView != 0) {
					html.append(sCol);
					html.append("<p>");
					String source = tu.getCurrentSourceXMLText();
					html.append(source);
					html.append("</p>");
					html.append(eCol);
				}
				
				html.append(sCol);
				html.append("<p>");
				String target = tu.getCurrentTargetXMLText();
				html.append(target);
				html.append("</p>");
				html.append(eCol);
				// columnType records which right-hand cell is already open: 0 none, 1 alt-trans, 2
				// notes. Context and notes open the notes cell only when nothing is open yet, so
				// each row closes exactly one right-hand cell at HTMLFormat.eCol.
				int columnType = 0;
				//Alttrans
				List atrans = tu.getAltTrans();
				if (atrans != null && atrans.size() > 0) {
					columnType = 1;
					html.append(HTMLFormat.TURightAltTransColumn);
					Iterator ai = atrans.iterator();
					AltTrans alt;
					XMLElement atut;
					while (ai.hasNext()) {
						alt = (AltTrans) ai.next();
						if (alt != null) {
							atut = alt.getTarget();
							if (atut != null) {
								String con = alt.getTargetText();
								if (con.length() > 0) {
									html.append("<p>");
									html.append(con);
									html.append("</p>");
								}
							}
						}
					}
				}
				//context
				String ctx = tu.getContext();
				List notes = tu.getNotes();
				if (ctx != null) {
					if (columnType == 0)
						html.append(notesColumn);
					columnType = 2;
					html.append("<p>");
					html.append(ctx);
					html.append("</p>");
				}
				//notes
				if (notes != null && notes.size() > 0) {
					if (columnType == 0)
						html.append(notesColumn);
					columnType = 2;
					DefaultXMLElement c;
					Object o;
					Iterator ai = notes.iterator();
					while (ai.hasNext()) {
						c = (DefaultXMLElement) ai.next();
						o = c.getContent(0);
						if (o != null) {
							String con = o.toString();
							// Notes whose text is exactly "propagated" are left out of the view.
							if (con.length() > 0 && !con.equals("propagated")) {
								html.append("<p>");
								html.append("<i>");
								// Links are marked up before newlines become <br>.
								con = findURLLink(con);
								con = con.replace("\n", "<br>");
								html.append(con);
								html.append("</i>");
								html.append("</p>");
							}
						}
					}
				}
				// A row with no alt-trans, context or notes still gets an empty right-hand cell so
				// every row has the same number of columns.
				if (columnType == 0) {
					html.append(noNotesCol);
					html.append("<p>");
					html.append("<br>");
					html.append("</p>");
				}
				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.eRow);
				id++;
			}
		}
		html.append(endTable);
		html.append(endhtml);

		return html.toString();
	}
	
	/**
	 * Builds the same table as fetchHTMLContent but from one given list, without file name or
	 * header note rows, and numbering from 1.
	 */
	private String fetchHTMLCurrentContent(List tunits) {
		String starthtml = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body style=\"font-family:verdana;font-size:14px;\">";
		String endhtml = "</body></html>";
		String endTable = "</TABLE>";
		String startTable = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLPADDING=2 CELLSPACING=2>";
		String sRow  = "<TR>";
		String noNotesCol = "<TD BORDER=0 VALIGN=TOP ALIGN=LEFT>";
		String notesColumn  = "<TD WIDTH=50% BORDER=0 COLOR=BLACK VALIGN=TOP ALIGN=LEFT>";
		String sIDCol = "<TD WIDTH=2% style=\"font-family:verdana;font-size:12px;\" BGCOLOR=#E5D9B7 BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
		String sCol;
		if (AppPreferences.projectView != 0)
			sCol = "<TD WIDTH=40% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
		else
			sCol = "<TD WIDTH=80% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
		String eCol = "</TD>";

		StringBuilder html = new StringBuilder();
		html.append(starthtml);
		html.append(startTable);
		// Numbering restarts at 1 for the given list and counts only translatable units.
		int id = 1;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			XLIFFUnit tu = (XLIFFUnit) it.next();
			if (!tu.translate)  // no translate
				continue;
			html.append("\n");
			html.append(sRow);
			html.append(sIDCol);
			html.append(Integer.toString(id));
			html.append(eCol);
				
			if (AppPreferences.projectView != 0) {
				html.append(sCol);
				html.append("<p>");
				String source = tu.getCurrentSourceXMLText();
				html.append(source);
				html.append("</p>");
				html.append(eCol);
			}
				
			html.append(sCol);
			html.append("<p>");
			String target = tu.getCurrentTargetXMLText();
			html.append(target);
			html.append("</p>");
			html.append(eCol);
			int columnType = 0;
				//Alttrans
			List atrans = tu.getAltTrans();
			if (atrans != null && atrans.size() > 0) {
				columnType = 1;
				html.append(HTMLFormat.TURightAltTransColumn);
				Iterator ai = atrans.iterator();
				AltTrans alt;
				XMLElement atut;
				while (ai.hasNext()) {
					alt = (AltTrans) ai.next();
					if (alt != null) {
						atut = alt.getTarget();
						if (atut != null) {
							String con = alt.getTargetText();
							if (con.length() > 0) {
								html.append("<p>");
								html.append(con);
								html.append("</p>");
							}
						}
					}
				}
			}
			//context
			String ctx = tu.getContext();
			if (ctx != null) {
				if (columnType == 0)
					html.append(notesColumn);
				columnType = 2;
				html.append("<p>");
				html.append(ctx);
				html.append("</p>");
			}
			//notes
			List notes = tu.getNotes();
			if (notes != null && notes.size() > 0) {
				if (columnType == 0)
					html.append(notesColumn);
				columnType = 2;
				DefaultXMLElement c;
				Object o;
				Iterator ai = notes.iterator();
				while (ai.hasNext()) {
					c = (DefaultXMLElement) ai.next();
					o = c.getContent(0);
					if (o != null) {
						String con = o.toString();
						if (con.length() > 0 && !con.equals("propagated")) {
							html.append("<p>");
							html.append("<i>");
							con = findURLLink(con);
							con = con.replace("\n", "<br>");
							html.append(con);
							html.append("</i>");
							html.append("</p>");
						}
					}
				}
			}
			if (columnType == 0) {
				html.append(noNotesCol);
				html.append("<p>");
				html.append("<br>");
				html.append("</p>");
			}
			html.append(HTMLFormat.eCol);
			html.append(HTMLFormat.eRow);
			id++;
		}
		html.append(endTable);
		html.append(endhtml);

		return html.toString();
	}
	/**
	 * Replace a segment content.
	 */
	public void replaceContent(int index) {
		List tunits;
		// The list is picked in the order filter, static glued, glued, then the current file's
		// units; index must refer to a position in that same list and also to the id of the
		// element in the pane.
		if (tunitsFilter != null)
			tunits = tunitsFilter;
		else if (tunitsSGlued != null)
			tunits = tunitsSGlued;
		else if (tunitsGlued != null)
			tunits = tunitsGlued;
		else {
			XliffFile file = xliff.getCurrentFile();
			if (file == null) return;
			FileBody body = file.getBody();
			tunits = body.getTransUnits();
		}
		try {
			JTextPane pane = prview.getProjectPane();
			HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
			// The element with id equal to the index is looked up by name; its first child gets a
			// border of 1 before any of the checks below, so it keeps the border even when the
			// method returns early.
			Element e = htmldoc.getElement(Integer.toString(index)).getElement(0);
			MutableAttributeSet att = (MutableAttributeSet) e.getAttributes();
			att.getAttributeNames();
			att.addAttribute("border", "1");
			XLIFFUnit tu = (XLIFFUnit) tunits.get(index);
			if (!tu.translate) return;
			String target = tu.getTargetXMLText();
			String source = tu.getSourceXMLText();
			if (source.length() == 0 && target.length() == 0) return;
			// The label shown is one-based, so index 4 is shown as "-5-", while the div id and
			// link target stay zero-based.
			int k = index + 1;
			int marked = index;
			StringBuilder html = new StringBuilder();
			html.append("<div id=\"" + index + "\">");
			html.append("<A style=\"color:#FF6600\" HREF=#").append(index).append("><b>-").append(k).append("-</b></A>");
			html.append("</div>");
			// The whole element is swapped for a div holding only the numbered link, which
			// replaces the segment's text in the pane.
			htmldoc.setOuterHTML(e, html.toString());
		} catch (Exception e) {}
	}
	
}
