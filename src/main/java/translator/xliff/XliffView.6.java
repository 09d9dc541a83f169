package translator.xliff;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.ProjectView;
import translator.XMLElement;
import translator.qa.Issue;
import translator.ui.Colors;
import translator.ui.HTMLFormat;

public class XliffView {

	
	// Project
	ProjectView prview;
	
	private int fromIndex;

	private XLIFF xliff;

	private static List tunitsFilter;
	private List tunitsGlued;

	private static List tunitsSGlued;
	
	
	// Generation of HTML
	// mode = 2 : all units
	// mode = 0 : last page
	// mode = 1 : next page
	// mode = -1 : previous page
	// mode = -2 : page around the current index, which is marked
	public String fetchQAGridContent(int mode) {
		StringBuilder html = new StringBuilder();
		
		// All 
		if (mode == 2) {	// All
			// Full export writes a standalone head with a UTF-8 meta tag instead of the shared
			// page start.
			html
			.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>");
		} else {
			html
			.append(HTMLFormat.startHTML);
		}
		
		html
		.append(HTMLFormat.projectStyles);		
		html
		.append(HTMLFormat.startBody);
		
		XliffFile file = xliff.getCurrentFile();
		int multi, superMulti;
		if (file != null) {
	
			multi = -1;
			superMulti = -1;
			java.util.List list = prview.getProject().getProjects();
			// With several projects, rows are grouped by project. Otherwise they are grouped by
			// file, but only if this XLIFF holds more than one file.
			if (list != null && list.size() > 1) {
				superMulti = list.size();
			} else {
				int nf = xliff.getFiles().size();
				if (nf > 1) {
					multi = nf;
				}
			}

			int i = 0;
			int gap = AppPreferences.pagesize;
			int marked = -1;
			// IT CAN HAPPEN !!!
			if (tunitsFilter == null) {
				return "";
			}

			java.util.List tunits = tunitsFilter;
						
			int limit1 = tunits.size();
						
			if (mode == 2) {	// All
				fromIndex = 0;
				gap = limit1;
			}
			else if (mode == 0) {	// Last page
				fromIndex = limit1 - gap;
			} else if (mode == 1) {	// Next page
				fromIndex += gap;
			} else if (mode == -1) {	// Previous page
				// Going back from the first page wraps to the last page. Going back from a start
				// inside the first page clamps it to 0.
				if (fromIndex == 0) {
					fromIndex = limit1 - gap;
				} else if (fromIndex < gap) {
					fromIndex = 0;
				} else {
					fromIndex = fromIndex - gap;
				}
			} else if (mode == -2) {	// Around the current index
				// In this mode fromIndex enters holding the current unit's index. That index is
				// kept as the marked unit, and the page is shifted half a page earlier so the unit
				// sits near the middle. Example: with a page size of 50 and current index 120, the
				// page starts at 95.
				marked = fromIndex;

				if (limit1 >= gap && fromIndex >= gap) {
					fromIndex -= (gap / 2);
				} else {
					fromIndex = 0;
				}
			}

			// This check also covers the wrap-arounds. Next page past the end restarts at 0, and
			// last page on a list shorter than the page size would otherwise give a negative
			// start. Whenever the page size covers the whole list, the page always starts at 0.
			if (fromIndex >= limit1 || gap >= limit1) {
				fromIndex = 0;
			}
			i = fromIndex;
			int j = gap;
			int k = -1;

			html
			.append(HTMLFormat.startTableQA);
			
			html
			.append("<tr><td colspan=2 align=center COLOR=WHITE BGCOLOR=")
			.append(Colors.colorProjectHTML)
			.append(">TRANSLATION UNITS: ")
			.append(Integer.toString(limit1))
			.append("</td></tr>");

			String source, target;
			XMLElement tut;
			int currentFileID, currentProjectID, fid, pid;		
			currentFileID = currentProjectID = -1;
			// gap counts down only for units that are actually rendered. Units skipped for
			// translate == false or empty text do not use up page slots, so a page can span more
			// than gap list entries.
			while (i < limit1) {
				XLIFFUnit tu = (XLIFFUnit) tunits.get(i);
				if (tu.translate == false) {
					i++;
					continue;
				}
				
				target = tu.getCurrentTargetXMLText();
				source = tu.getCurrentSourceXMLText();

				if (source.length() == 0 && target.length() == 0) {
					i++;
					continue;
				}
				
				String column;

				// Document change
				pid = tu.getProjectID();
				fid = tu.getFileID();
				if (multi > 1 && fid != currentFileID) {
					html
					.append("<tr><td align=center style='color: white' BGCOLOR=")
					.append(Colors.colorProjectHTML)
					.append(">DOCUMENT:")
					.append("</td><td align=center style='color: white' BGCOLOR=")
					.append(Colors.colorProjectHTML)
					.append(">")
					.append(fid + 1)
					.append('/')
					.append(multi)
					.append("</td><td>")
					.append("</td></tr>");

					currentFileID = fid;
				} else if (superMulti > 1 && pid != currentProjectID) {
					html
					.append("<tr><td align=center style='color: white' BGCOLOR=")
					.append(Colors.colorProjectHTML)
					.append(">DOCUMENT:")
					.append("</td><td align=center style='color: white' BGCOLOR=")
					.append(Colors.colorProjectHTML)
					.append(">")
					.append(pid + 1)
					.append('/')
					.append(superMulti)
					.append("</td><td>")
					.append("</td></tr>");

					currentProjectID = pid;
				}
				
				// k is the one-based number shown in the link. The anchor itself uses the
				// zero-based i.
				k = i + 1;
				tut = tu.getTarget();
				if (tut != null) {
					int state = tu.getState();
					// A target in state 1 gets the review column style. Other targeted units get
					// the content style. The marked unit uses the "current" variant of either.
					if (state == 1) {
						if (marked == i) {
							column = HTMLFormat.currentTUReviewLeftCol;
						} else {
							column = HTMLFormat.TUReviewLeftCol;
						}
					} else { 
						if (marked == i) {
							column = HTMLFormat.currentTUContentRightColumn;
						} else {
							column = HTMLFormat.TUContentRightColumn;
						}
					}
				} else if (marked == i) {
					column = HTMLFormat.currentTUContentRightColumn;
				} else {
					column = HTMLFormat.TURightColumn;
				}
				
				String ctx = tu.getContext();
				List notes = tu.getNotes();
				boolean prop = false;
				StringBuilder nhtml = new StringBuilder();
				
				if (ctx != null) {
					nhtml.append(HTMLFormat.sRow);
					nhtml.append(HTMLFormat.TUNotesColumn);
					nhtml.append("<p>");
					nhtml.append(ctx);
					nhtml.append("</p>");
					nhtml.append(HTMLFormat.eCol);
					
					// Display the letter C in note column
					// But go to the correct anchor
					nhtml.append(HTMLFormat.TUStatusColumn);
					nhtml.append("<a href=#").append(i).append("_").append("C").append("><b>").append("C").append("</b></a>");
					nhtml.append(HTMLFormat.eCol);
					nhtml.append(HTMLFormat.eRow);
				}

				if (notes != null && notes.size() > 0) {
					int ncount = -1;
					for (Iterator ai = notes.iterator(); ai.hasNext();) {
						// ncount advances for every note, including skipped and "propagated" ones.
						// This keeps the N anchor index equal to the note's position in the list.
						ncount++;
						DefaultXMLElement c = (DefaultXMLElement) ai.next();
						Object o = c.getContent(0);
						if (o != null) {
							String con = o.toString();
							if (con.length() > 0) {
								// A note whose content is exactly "propagated" is not shown. It
								// only sets the P status flag.
								if (con.equals("propagated")) {
									prop = true;
									continue;
								}

								nhtml.append(HTMLFormat.sRow);
								nhtml.append(HTMLFormat.TUNotesColumn);
								nhtml.append("<p>");
								nhtml.append("<i>");
							
								con = findURLLink(con);
								
								// Line breaks become HTML breaks
								con = con.replace("\n","<br>");

								nhtml.append(con);							
								nhtml.append("</i>");
								nhtml.append("</p>");
								nhtml.append(HTMLFormat.eCol);
								// Display the letter N in note column
								// But go to the correct anchor
								nhtml.append(HTMLFormat.TUStatusColumn);
								nhtml.append("<a href=#").append(i).append("_").append("N").append(ncount).append("><b>").append("N").append("</b></a>");
								nhtml.append(HTMLFormat.eCol);
								nhtml.append(HTMLFormat.eRow);
							}
						}
					}
				}
	
				List issues = tu.getIssues();
				Matcher qmatcher = null;
				boolean qlang = false;
				boolean firstIssue = true;
				String[] messages;
				for (Iterator it = issues.iterator(); it.hasNext();) {
					Issue issue = (Issue) it.next();					
					// Only the first issue's query and language flag are used for highlighting the
					// marked unit.
					if (qmatcher == null) {
						qmatcher = issue.getQuery();
						qlang = issue.getQueryLanguage();
					}
					
					messages = issue.getMessages();
					// Messages are laid out two per row, so l is advanced again inside the loop. A
					// null entry ends the list. A missing second message leaves an empty left QA
					// cell.
					for (int l = 0; l < messages.length; l++) {
						String message = messages[l];	
						if (message == null) {
							break;
						}
						
						html.append(HTMLFormat.sRow);
						html.append(HTMLFormat.TURightColQA);
						html.append("<p style=\"color:")
						.append("white")
						.append("\">");
						
						html.append(message);

						html.append("</p>");
						html.append(HTMLFormat.eCol);
					
						// Increment
						l++;
						if (l < messages.length) {
							message = messages[l];
							if (message != null) {
								html.append(HTMLFormat.TURightColQA);
								html.append("<p style=\"color:")
								.append("white")
								.append("\">");
									
								html.append(message);
								
								html.append("</p>");
								html.append(HTMLFormat.eCol);
							} else {
								html.append(HTMLFormat.TULeftColQA);
								html.append(HTMLFormat.eCol);
							}
						} else {
							html.append(HTMLFormat.TULeftColQA);
							html.append(HTMLFormat.eCol);
						}
						
						if (marked == i) {
							html.append(HTMLFormat.TUStatusColumnCurrent);
						} else {
							html.append(HTMLFormat.TUStatusColumn);
						}
						
						// Unit link and status only on the first issue row
						if (firstIssue) {
							firstIssue = false;															
							html.append("<A HREF=#")
							.append(i)
							.append("><b>")
							.append(k)
							.append("\u200b")
							.append("</b></A>");	
							
							StringBuilder statusString = new StringBuilder(64);
							if (tu.bookmark) {
								statusString.append(HTMLFormat.subStart);
								statusString.append('B');
							}
							// Locked
							if (tu.locked) {
								// The subscript opening is written once, before whichever status
								// letter comes first. The closing is appended only if any letter
								// was written.
								if (statusString.length() == 0) {
									statusString.append(HTMLFormat.subStart);
								}
								statusString.append('L');								
							}
							// Repetition
							if (tu.repetition || tu.repetitionFirst) {
								if (statusString.length() == 0) {
									statusString.append(HTMLFormat.subStart);
								}
								statusString.append('R');
							}
							// Propagation
							if (tu.propagate == false) {
								if (statusString.length() == 0) {
									statusString.append(HTMLFormat.subStart);
								}
								statusString.append("nP");
							} else if (prop || tu.autopropagated) {
								if (statusString.length() == 0) {
									statusString.append(HTMLFormat.subStart);
								}
								statusString.append('P');
							}

							// Edited
							if (tu.edited) {
								if (statusString.length() == 0) {
									statusString.append(HTMLFormat.subStart);
								}
								statusString.append('*');
							}								
							
							if (statusString.length() > 0) {
								statusString.append(HTMLFormat.subEnd);
								html.append(statusString);
							}								
						}						
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.eRow);
					}
				}

				// Context Load
				if (marked == i && AppPreferences.contextInFilter) { 
					XLIFFUnit tucontext = tu.getPreviousTranslationUnit();
					if (tucontext != null) {						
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
						html.append(HTMLFormat.eRow);
					}
				}

				html.append(HTMLFormat.sRow);
				html.append(column);

				if (marked == i) {
					html.append("<p id=").append(i).append(">");
					
					// A query flagged as source language highlights matches in the source column.
					// Otherwise matches are highlighted in the target column below.
					if (qmatcher != null && qlang) {
						StringBuffer sbHTML = new StringBuffer();
						// The matcher may already have been used by the issue check, so it is
						// reset before scanning again.
						qmatcher.reset();
		
						while (qmatcher.find()) {
							String m = qmatcher.group();
							String h = HTMLFormat.matchColorHTML + m + "</span>";
							// quoteReplacement stops '$' or '\' in the matched text from being
							// read as group references.
							qmatcher.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
					    }
					    qmatcher.appendTail(sbHTML);
						
						source = sbHTML.toString();
					}
				} else {	
					html.append("<p id=").append(i).append(">");
				}
				html.append(source);
				html.append("</p>");
				
				html.append(HTMLFormat.eCol);
				
				html.append(column);
							
				if (marked == i) {	
					html.append("<p id=").append(i).append(">");
					
					if (qmatcher != null && qlang == false) {
						StringBuffer sbHTML = new StringBuffer();
						qmatcher.reset();
		 
						while (qmatcher.find()) {
							String m = qmatcher.group();
							String h = HTMLFormat.matchColorHTML + m + "</span>";
							qmatcher.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
					    }
					    qmatcher.appendTail(sbHTML);
						
						target = sbHTML.toString();
					}
				} else {
					html.append("<p id=").append(i).append(">");
				}
				html.append(target);
				html.append("</p>");

				// End this block as all characters are in html var now
				int id = tu.getUnitID();
				// In a multi-file view without glued lists, the unit number is shown instead of
				// the unit ID.
				if (multi > 1 && tunitsGlued == null && tunitsSGlued == null) {
					id = tu.getUnitNumber();
				}

				html
				.append("<div align=right>")
				.append("<A HREF=$")
				.append(id)
				.append("><b>")
				.append(id)
				.append("</b></A>")
				.append("</div>");				
	
				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.eRow);

				// Context Load
				if (marked == i && AppPreferences.contextInFilter) { 
					XLIFFUnit tucontext = tu.getNextTranslationUnit();
					if (tucontext != null) {						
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
						html.append(HTMLFormat.eRow);
					}
				}

				// Notes follow the unit
				if (nhtml.length() > 0) {
					html.append(nhtml);
				}
	
				i++;
				gap--; // because index increment
				if (gap == 0)
					break;
			}		

			html.append(HTMLFormat.endTable);				
			html.append(HTMLFormat.endHTML);						
		}
		
		return html.toString();		
	}

	
}
