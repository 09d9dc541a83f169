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



	ProjectView prview;

	private int fromIndex;
	private XLIFF xliff;
	private static List tunitsFilter;
	private List tunitsGlued;
	private static List tunitsSGlued;

	public String[] fetchQAGridSplitContent(int mode) {
		boolean topGrid=true;

		StringBuilder header1=new StringBuilder();
		StringBuilder header2=new StringBuilder();

		header1.append(HTMLFormat.startHTML);
		header1.append(HTMLFormat.projectStyles);
		header1.append(HTMLFormat.startBody);

		header2.append(HTMLFormat.startHTML);
		header2.append(HTMLFormat.projectStyles);
		header2.append(HTMLFormat.startBody);

		XliffFile file=xliff.getCurrentFile();

		if (file!=null) {
			int multi=-1;
			int superMulti=-1;
			List list=prview.getProject().getProjects();
			if (list!=null && list.size()>1)
				superMulti=list.size();
			else {
				int nf=xliff.getFiles().size();
				if (nf>1)
					multi=nf;
			}

			int i=0;
			int gap=AppPreferences.pagesize;
			int marked=-1;

			List tunits;
			if ( tunitsFilter!=null ) tunits=tunitsFilter;
			else {
					String[] arr=new String[2];
					arr[0]="";
					arr[1]="";
					return arr;
			}

			int size = tunits.size();
			// Mode 2 shows every unit from the start: gap becomes size, so the loop runs until the
			// list ends.
			if (mode==2) {
				fromIndex = 0;
				gap=size;
			}			else if (mode==0) {
				// Mode 0 shows the last page. With size 30 and a page of 50 this gives -20, which
				// the check after the mode branches turns back into 0.
				fromIndex = size - gap;
			}			else if (mode==1) {
				fromIndex += gap;
			}			else if (mode==-1) {
				// Paging back from the first page wraps round to the last page. Paging back from
				// less than one page lands on 0 instead of going negative.
				if (fromIndex==0)
					fromIndex = size - gap;
				else if (fromIndex < gap)
					fromIndex=0;
				else
					fromIndex -= gap;
			}
			else if (mode==-2) {
				// Mode -2 centres the page on the current unit. marked keeps that unit so it can
				// be highlighted and used to split the two grids.
				marked=fromIndex;
				// When the marked unit is within the first page, the page grows to reach it. For
				// example, with gap 50 and marked 20, gap becomes 70 and fromIndex becomes 0.
				if (marked<gap)
					gap += marked;
				// Otherwise the page starts half a page before the marked unit. For example, with
				// gap 50 and marked 120, rows start at 95.
				if (size>=gap && fromIndex>=gap)
					fromIndex -= gap/2;
				else
					fromIndex =0;
			}

			// This check keeps the start index inside the list and falls back to 0 when one page
			// already holds everything, including any negative result of mode 0.
			if (fromIndex>=size || gap>=size)
				fromIndex=0;

			i=fromIndex;


			int j=gap;
			int k=-1;


			header1.append(HTMLFormat.startTableQA);
			header2.append(HTMLFormat.startTableQA);
			header1.append("<tr><td colspan=2 align=center COLOR=WHITE BGCOLOR="	+ Colors.colorProjectHTML + ">"
					+ "TRANSLATION UNITS: "
					+ Integer.toString(size) + "</td></tr>");

			int currentFileID=-1;
			int currentProjectID=-1;
			while (i<size) {
				StringBuilder html =new StringBuilder();
				// Rows up to and including marked go into the top grid and later rows into the
				// bottom one. When marked is -1 (every mode except -2), the first row already sets
				// topGrid to false, so all rows go into the second grid.
				if (i>marked)
					topGrid=false;

				XLIFFUnit tu = (XLIFFUnit)tunits.get(i);
				// Skipped units do not reach the gap countdown at the end of the loop, so a page
				// still holds gap displayed rows.
				if (!tu.translate) {
					i++;
					continue;
				}
				String target = tu.getCurrentTargetXMLText();
				String source = tu.getCurrentSourceXMLText();
				if(source.length() == 0 && target.length() == 0) {
				i++;
					continue;
				}


				int pid=tu.getProjectID();
				int fid=tu.getFileID();
				// Only one of multi and superMulti can be above 1, because superMulti being set
				// keeps multi at -1. A separator row appears whenever the file or project changes.
				if (multi>1 && fid!=currentFileID) {
					html.append("<tr><td align=center style='color: white' BGCOLOR="	+ Colors.colorProjectHTML
							+ ">DOCUMENT:"
							+ "</td><td align=center style='color: white' BGCOLOR="	+ Colors.colorProjectHTML
							+ ">" + (fid+1)+'/'+multi + "</td><td></td></tr>");
					currentFileID=fid;
				}
				else if (superMulti>1 && pid!=currentProjectID) {
					html.append("<tr><td align=center style='color: white' BGCOLOR="	+ Colors.colorProjectHTML
							+ ">DOCUMENT:"
							+ "</td><td align=center style='color: white' BGCOLOR="	+ Colors.colorProjectHTML
							+ ">" + (pid+1)+'/'+superMulti + "</td><td></td></tr>");
					currentProjectID=pid;
				}

				// k is the 1-based unit number shown as the link text of the first issue row.
				k = i+1;

				XMLElement tut=tu.getTarget();
				String column;

				if (tut!=null) {
					int state=tu.getState();
					if (state==1) {
						if (marked==i)
							column=(HTMLFormat.currentTUReviewLeftCol);
						else
							column=(HTMLFormat.TUReviewLeftCol);
					}
					else {
						if (marked==i)
							column=(HTMLFormat.currentTUContentRightColumn);
						else
							column=(HTMLFormat.TUContentRightColumn);
					}
				}
				else {
					if (marked==i)
						column=(HTMLFormat.currentTUContentRightColumn);
					else
						column=(HTMLFormat.TURightColumn);
				}

				String ctx=tu.getContext();
				List notes = tu.getNotes();
				boolean prop=false;

				StringBuilder nhtml =new StringBuilder();
				if (ctx!=null) {
					nhtml.append(HTMLFormat.sRow);
					nhtml.append(HTMLFormat.TUNotesColumn);
					nhtml.append("<p>");
					nhtml.append(escapeText(ctx));
					nhtml.append("</p>");
					nhtml.append(HTMLFormat.eCol);
					nhtml.append(HTMLFormat.TUStatusColumn);
					nhtml.append("<a href=#" + i + "_" + "C" + ">"	+ "<b>"
							+ "C" + "</b>" + "</a>");
					nhtml.append(HTMLFormat.eCol);
					nhtml.append(HTMLFormat.eRow);
				}

				if (notes!=null &&  notes.size()>0) {
					int ncount=-1;
					for(Iterator ai=notes.iterator();ai.hasNext();  ) {
						ncount++;
						DefaultXMLElement c=	(DefaultXMLElement)ai.next();
						Object o=c.getContent(0);
						if (o!=null) {
							String con=o.toString();
							if (con.length()>0) {
								// A note whose text is exactly "propagated" is not listed. It only
								// turns on the P status flag below.
								if (con.equals("propagated")) {
									prop=true;
									continue;
								}
								nhtml.append(HTMLFormat.sRow);
								nhtml.append(HTMLFormat.TUNotesColumn);
								nhtml.append("<p>");
								nhtml.append("<i>");
								// The note is escaped before links are added and newlines are
								// converted, so the markup added here is not escaped itself.
								con=findURLLink(escapeText(con));
								con=con.replace(	"\n", "<br>");
								nhtml.append(con);
								nhtml.append("</i>");
								nhtml.append("</p>");
								nhtml.append(HTMLFormat.eCol);

								nhtml.append(HTMLFormat.TUStatusColumn);
								nhtml.append("<a href=#" + i + "_" + "N" + ncount	+ ">"
										+ "<b>" + "N" + "</b>" + "</a>");
								nhtml.append(HTMLFormat.eCol);
								nhtml.append(HTMLFormat.eRow);
							}
						}
					}
				}

				// Display if there are issues for this unit
				List issues=tu.getIssues();
				Matcher qmatcher=null;
				boolean qlang=false;

				boolean firstIssue=true;
				for(Iterator it = issues.iterator();it.hasNext(); ) {
					Issue issue = (Issue)it.next();
					// The query and its language flag are taken from the first issue only, and
					// they later decide whether the source or the target gets highlighted.
					if (qmatcher==null) {
						qmatcher = issue.getQuery();
						qlang = issue.getQueryLanguage();
					}
					String[] messages=issue.getMessages();
					// Messages are read in pairs (left and right cell): the l++ inside the loop
					// together with the loop's own l++ moves two entries per row. A null message
					// ends the list, and a missing second entry gives an empty left cell.
					for (int l=0;l<messages.length;l++) {
						String message=messages[l];
						if (message==null)
							break;
						html.append(HTMLFormat.sRow);
						html.append(HTMLFormat.TURightColQA);
						html.append("<p style=\"color:white\">");
						html.append(message);
						html.append("</p>");
						html.append(HTMLFormat.eCol);
						l++;
						if (l<messages.length) {
							message=messages[l];
							if (message!=null) {
								html.append(HTMLFormat.TURightColQA);
								html.append("<p style=\"color:white\">");
								html.append(message);
								html.append("</p>");
								html.append(HTMLFormat.eCol);
							}
							else {
								html.append(HTMLFormat.TULeftColQA);
								html.append(HTMLFormat.eCol);
							}
						}
						else {
							html.append(HTMLFormat.TULeftColQA);
							html.append(HTMLFormat.eCol);
						}
						if (marked==i)
							html.append(HTMLFormat.TUStatusColumnCurrent);
						else
							html.append(HTMLFormat.TUStatusColumn);

						// The unit link and the status letters appear only on the first issue row
						// of a unit.
						if (firstIssue) {
							firstIssue=false;
							html.append("<A HREF=#" + i	+ "><b>" + k +"\u200b"
									+ "</b></A>");

							StringBuilder statusString=new StringBuilder(64);
							if (tu.bookmark) {
								statusString.append(HTMLFormat.subStart);
								statusString.append('B');
							}
							if (tu.locked) {
								if (statusString.length()==0)
									statusString.append(HTMLFormat.subStart);
								statusString.append('L');
							}
							if (tu.repetition || tu.repetitionFirst) {
								if (statusString.length()==0)
									statusString.append(HTMLFormat.subStart);
								statusString.append('R');
							}
							// nP and P are mutually exclusive: nP wins when propagation is off.
							if (!tu.propagate) {
								if (statusString.length()==0)
									statusString.append(HTMLFormat.subStart);
								statusString.append("nP");
							} else if (prop||tu.autopropagated) {
								if (statusString.length()==0)
									statusString.append(HTMLFormat.subStart);
								statusString.append('P');
							}
							if (tu.edited) {
								if (statusString.length()==0)
									statusString.append(HTMLFormat.subStart);
								statusString.append('*');
							}
							if (statusString.length()>0) {
								statusString.append(HTMLFormat.subEnd);
								html.append(statusString);
							}

						}
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.eRow);
					}
				}



				// Neighbouring units are shown as context only around the marked row and only when
				// the preference is set.
				if (marked==i && AppPreferences.contextInFilter ) {
					XLIFFUnit tucontext=tu.getPreviousTranslationUnit();
					if (tucontext!=null) {
						html.append(HTMLFormat.sRow);
						html.append(HTMLFormat.currentTUContextRightColumn);
						String context=tucontext.getCurrentSourceXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.currentTUContextRightColumn);
						context=tucontext.getCurrentTargetXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.eRow);
					}
				}
				html.append(HTMLFormat.sRow);


				html.append(column);
				if (marked==i) {
					html.append("<p id="	+ i	+ ">");
					// When the query targets the source language, matches are highlighted in the
					// source cell; otherwise they are highlighted in the target cell below.
					if (qmatcher!=null && qlang) {
						StringBuffer sbHTML = new StringBuffer();
						// The matcher may have been used on this text before, so it is reset
						// before searching again.
						qmatcher.reset();
						// Find all matches
						while (qmatcher.find()) {
							//get the matching group
							String m = qmatcher.group();
							String h=HTMLFormat.matchColorHTML	+ m+ "</span>";
							// quoteReplacement makes $ and \ in the matched text literal instead
							// of group references.
							qmatcher.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
						}
						qmatcher.appendTail(sbHTML);
						source=sbHTML.toString();
					}
				}
				else
					html.append("<p id=" + i + ">");
				html.append(source);
				html.append("</p>");
				html.append(HTMLFormat.eCol);


				html.append(column);
				if (marked==i) {
					html.append("<p id="	+ i	+ ">");
					if (qmatcher!=null && !qlang) {
						StringBuffer sbHTML = new StringBuffer();
						qmatcher.reset();
						// Find all matches
						while (qmatcher.find()) {
							//get the matching group
							String m = qmatcher.group();
							String h=HTMLFormat.matchColorHTML+ m	+ "</span>";
							qmatcher.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
						}
						qmatcher.appendTail(sbHTML);
						target=sbHTML.toString();
					}
				}
				else
					html.append("<p id=" + i + ">");
				html.append(target);
				html.append("</p>");

				int id=tu.getUnitID();

				// Unit numbers replace unit IDs only when there are several files and neither
				// glued list is set.
				if (multi>1 && tunitsGlued==null && tunitsSGlued==null  )
					id=tu.getUnitNumber();
				html.append("<div align=right>");
				html.append("<A HREF=$" + id + "><b>" + id + "</b></A>" );
				html.append("</div>");

				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.eRow);

				if (marked==i && AppPreferences.contextInFilter ) {
					XLIFFUnit tucontext=tu.getNextTranslationUnit();
					if (tucontext!=null) {
						html.append(HTMLFormat.sRow);
						html.append(HTMLFormat.currentTUContextRightColumn);
						String context=tucontext.getCurrentSourceXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.currentTUContextRightColumn);
						context=tucontext.getCurrentTargetXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.eRow	);
					}
				}


				if (nhtml.length()>0)
					html.append(nhtml);


				if (topGrid) header1.append(html);
				else header2.append(html);

				i++;
				// gap counts the rows still allowed on this page. When it reaches 0 the page ends.
				gap--;
				if (gap==0) break;
			}

			header1.append(HTMLFormat.endTable);
			header1.append(HTMLFormat.endHTML);

			header2.append(HTMLFormat.endTable);
			header2.append(HTMLFormat.endHTML);

		}

				// When there is no current file, both documents hold only the opening HTML, with
				// no table or closing tags.
				String[] arr=new String[2];
				arr[0]=header1.toString();
				arr[1]=header2.toString();

		return arr;
	}

	/**
	 * Text is escaped character by character, so an & produced by an earlier replacement is never
	 * escaped a second time. Single quotes are left as they are.
	 */
	private static String escapeText(String text) {
		StringBuilder sb=new StringBuilder(text.length());
		for (int n=0;n<text.length();n++) {
			char c=text.charAt(n);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
