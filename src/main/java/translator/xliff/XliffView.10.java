package translator.xliff;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

import translator.AppPreferences;
import translator.ProjectView;
import translator.XMLElement;
import translator.XMLHelper;
import translator.ui.HTMLFormat;

public class XliffView {
    ProjectView prview;

	private XLIFF xliff;
	private static boolean qafilter;

	private boolean resetView = false;
	private int currentTUIndex = -1;
	private int newSegment = 0;
	private static String replaceString;

	public void showContent(String s, final boolean start) {
		try {
			JTextPane pane = prview.getProjectPane();
			String type = pane.getContentType();
			// The content type is set only when it differs, because setting it installs a new
			// editor kit and document.
			if (!type.equals("text/html")) {
				pane.setContentType("text/html");
			}
			HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
			htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), s);
			JViewport vp = (JViewport) pane.getParent();
			final JScrollPane scroll = (JScrollPane) vp.getParent();
			// The scroll is deferred until the new document has been laid out. Before that, the
			// scroll bar maximum still belongs to the old content.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (start) {
						// Go to the top
						scroll.getVerticalScrollBar().setValue(0);
					} else {
						// Go to the bottom
						JScrollBar bar = scroll.getVerticalScrollBar();
						bar.setValue(bar.getMaximum());
					}
				}
			});

			// The second pane is emptied so that it does not keep showing content from a previous
			// split view.
			JTextPane pane2 = prview.getProjectPane2();
			if (pane2 != null) {
				type = pane2.getContentType();
				if (!type.equals("text/html")) {
					pane2.setContentType("text/html");
				}
				htmldoc = (HTMLDocument) pane2.getDocument();
				htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(),
						"<html></html>");
				pane2.setCaretPosition(0);
			}
			// Resetting the counter starts a new page for the incremental appends in
			// updateSegmentView and updateContentView.
			newSegment = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showSplitContent(String[] arr, final boolean start) {
		try {
			JTextPane pane = prview.getProjectPane();
			String type = pane.getContentType();
			if (!type.equals("text/html")) {
				pane.setContentType("text/html");
			}
			HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
			// arr[0] goes to the main pane and arr[1] to the second pane. The second pane's caret
			// is put at the top.
			htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), arr[0]);
			JViewport vp = (JViewport) pane.getParent();
			final JScrollPane scroll = (JScrollPane) vp.getParent();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (start) {
						// Go to the top
						scroll.getVerticalScrollBar().setValue(0);
					} else {
						// Go to the bottom
						JScrollBar bar = scroll.getVerticalScrollBar();
						bar.setValue(bar.getMaximum());
					}
				}
			});

			JTextPane pane2 = prview.getProjectPane2();
			if (pane2 != null) {
				String type2 = pane2.getContentType();
				if (!type2.equals("text/html")) {
					pane2.setContentType("text/html");
				}
				HTMLDocument htmldoc2 = (HTMLDocument) pane2.getDocument();
				htmldoc2
						.setInnerHTML(htmldoc2.getDefaultRootElement(), arr[1]);
				pane2.setCaretPosition(0);
			}
			newSegment = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static Pattern searchPattern;
	private static boolean replaceInSource;

	// applies the pending search-and-replace to the unit's source or target
	public void replaceBeforeEdit(XLIFFUnit tu) {
		// A null replacement string means no replace is pending, and locked units are never
		// changed.
		if (replaceString != null) {
			if (tu.locked == false) {
				// Only the side selected for the replace is edited.
				if (replaceInSource == true) {
					XMLElement tus = tu.getSource();
					if (tus != null) {
						boolean replaced = XMLHelper.replaceInXML(tus, searchPattern,
								replaceString);
						// For external-tool XLIFF the parent target segment is refreshed, but only
						// when something was actually replaced.
						if (xliff.isExternalToolXLIFF && replaced) {
							tu.updateParentTargetSegment();
						}
					}
				} else {
					XMLElement tut = tu.getTarget();
					if (tut != null) {
						boolean replaced = XMLHelper.replaceInXML(tut, searchPattern,
								replaceString);
						if (xliff.isExternalToolXLIFF && replaced) {
							tu.updateParentTargetSegment();
						}
					}
				}
			}
		}
	}

	public void goToContent(String s, int i) {
		try {
			JTextPane pane = prview.getProjectPane();
			String type = pane.getContentType();
			if (!type.equals("text/html")) {
				pane.setContentType("text/html");
			}
			HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
			htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), s);
			String text = htmldoc.getText(0, htmldoc.getLength());
			// segment numbers are followed by a zero-width space marker
			String ii = Integer.toString(i + 1) + "\u200b"; 
			int index = text.indexOf(ii);
			// scroll to the segment
	        if(index != -1) prview.scrollToSegment(index);
			newSegment = 0;
		} catch (Exception e) {
		}
	}

	public void goToSplitContent(String[] arr, int i) {
		// Adjustment handling stays off while both documents are replaced. It is turned back on
		// through invokeLater so that the scroll events queued by the replacement run first.
		prview.setAdjustmentType(false);
		try {
			JTextPane pane = prview.getProjectPane();
			String type = pane.getContentType();
			if (!type.equals("text/html")) {
				pane.setContentType("text/html");
			}
			HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
			htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), arr[0]);

			JTextPane pane2 = prview.getProjectPane2();
			if (pane2 != null) {
				type = pane2.getContentType();
				if (!type.equals("text/html")) {
					pane2.setContentType("text/html");
				}
				htmldoc = (HTMLDocument) pane2.getDocument();
				htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), arr[1]);
				pane2.setCaretPosition(0);
			}
			newSegment = 0;
		} catch (Exception e) {
		}
		
		 // This runs even when the try block fails, so adjustment handling is always turned back
		 // on.
		 SwingUtilities.invokeLater(new Runnable(){
	            public void run() {
	            	prview.setAdjustmentType(true);
	            }
	     });
	}

	/**
	 * The QA filter takes precedence over the mode. Layout 6 renders into two panes and every
	 * other layout uses one pane. After a refresh the view shows the bottom.
	 */
	public void setViewMode(int mode) {
		if (qafilter) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchQAGridContent(0);
				showContent(content, false);
			} else {
				String[] arr = fetchQAGridSplitContent(0);
				showSplitContent(arr, false);
			}
		} else if (mode == 1) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchGridContent(0);
				showContent(content, false);
			} else {
				String[] arr = fetchGridSplitContent(0);
				showSplitContent(arr, false);
			}
		} else if (mode == 0) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(true, 0);
				showContent(content, false);
			} else {
				String[] arr = fetchContentSplit(true, 0);
				showSplitContent(arr, false);
			}
		} else if (mode == 2) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(false, 0);
				showContent(content, false);
			} else {
				String[] arr = fetchContentSplit(false, 0);
				showSplitContent(arr, false);
			}
		}
	}

	public void refreshView() {
		// An index of -1 means no unit is selected, so the current mode is re-rendered instead.
		if (currentTUIndex != -1) {
			browseToUnit(currentTUIndex);
		} else {
			setViewMode(AppPreferences.projectView);
		}
	}

	/**
	 * The fetch methods receive 1 here and -1 in previousTUS. Both then show the top of the new
	 * content.
	 */
	public void nextTUS() {
		if (qafilter) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchQAGridContent(1);
				showContent(content, true);
			} else {
				String[] arr = fetchQAGridSplitContent(1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 0) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(true, 1);
				showContent(content, true);
			} else {
				String[] arr = fetchContentSplit(true, 1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 1) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchGridContent(1);
				showContent(content, true);
			} else {
				String[] arr = fetchGridSplitContent(1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 2) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(false, 1);
				showContent(content, true);
			} else {
				String[] arr = fetchContentSplit(false, 1);
				showSplitContent(arr, true);
			}
		}
	}

	public void previousTUS() {
		if (qafilter) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchQAGridContent(-1);
				showContent(content, true);
			} else {
				String[] arr = fetchQAGridSplitContent(-1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 0) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(true, -1);
				showContent(content, true);
			} else {
				String[] arr = fetchContentSplit(true, -1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 1) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchGridContent(-1);
				showContent(content, true);
			} else {
				String[] arr = fetchGridSplitContent(-1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 2) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(false, -1);
				showContent(content, true);
			} else {
				String[] arr = fetchContentSplit(false, -1);
				showSplitContent(arr, true);
			}
		}
	}

	
	public void updateSegmentView() {
		XliffFile currentFile = xliff.getCurrentFile();
		if (currentFile == null) {
			return;
		} else {
			// Once a page's worth of units has been appended, the whole page is fetched again
			// instead of adding another row. The showContent call inside resets the counter to 0.
			if (newSegment == AppPreferences.pagesize) {
				if (qafilter == false) {
					if (AppPreferences.windowsLayout != 6) {
						String content = fetchGridContent(0);
						showContent(content, false);
					} else {
						String[] arr = fetchGridSplitContent(0);
						showSplitContent(arr, false);
					}
				} else {
					if (AppPreferences.windowsLayout != 6) {
						String content = fetchQAGridContent(0);
						showContent(content, false);
					} else {
						String[] arr = fetchQAGridSplitContent(0);
						showSplitContent(arr, false);
					}
				}
				return;
			}
		}

		// The counter counts rows appended since the last full render.
		newSegment++;
		XLIFFUnit tu = currentFile.getBody().getlastTU();
		if (tu == null)
			return;
		try {
			StringBuilder html = new StringBuilder();
			String sCol = HTMLFormat.TUContentRightColumn, eCol = "</TD>", sRow = "<TR>", eRow = "</TR>";

			JTextPane pane = prview.getProjectPane();
			HTMLDocument doc = (HTMLDocument) pane.getDocument();

			// The skeleton is an empty table, so the next insert has a table to append into.
			if (resetView) {
				String startTable = HTMLFormat.startGrid;
				String endTable = "</TABLE>";

				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append(HTMLFormat.projectStyles);
				sb.append("<body>");
				sb.append(startTable);
				sb.append(endTable);
				doc.setInnerHTML(doc.getDefaultRootElement(), sb.toString());
				resetView = false;
			}

			String source = tu.getCurrentSourceXMLText();
			String target = tu.getCurrentTargetXMLText();
			// The anchor uses the zero-based position and the label the one-based number. With 10
			// units, the anchor is #9 and the label is 10.
			int index = currentFile.getBody().getTransUnits().size() - 1;
			int k = index + 1;

			html.append(sRow);
			html.append(sCol);
			html.append("<p>");
			html.append(source);
			html.append("</p>");
			html.append(eCol);
			html.append(sCol);

			html.append("<p>");
			html.append(target);
			html.append("</p>");
			html.append(eCol);

			html.append(HTMLFormat.TUStatusColumn);
			html.append("<A HREF=#").append(index).append("><b>").append(k)
					.append("\u200b</b></A>");
			html.append(eCol);
			html.append(eRow);

			Element elem;
			// The new row is inserted before the end of the last element found at this fixed path
			// in the document tree.
			int ne = doc.getDefaultRootElement().getElement(0).getElement(1)
					.getElementCount();
			elem = doc.getDefaultRootElement().getElement(0).getElement(1)
					.getElement(ne - 1);

			if (elem != null) {
				doc.insertBeforeEnd(elem, html.toString());

				JViewport vp = (JViewport) pane.getParent();
				final JScrollPane scroll = (JScrollPane) vp.getParent();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JScrollBar bar = scroll.getVerticalScrollBar();
						// The scroll is deferred so that the bar maximum already includes the
						// appended row.
						bar.setValue(bar.getMaximum());
					}
				});
			}
		} catch (BadLocationException ex) {
			Logger.getLogger(XliffView.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(XliffView.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public void updateContentView() {
		XliffFile currentFile = xliff.getCurrentFile();
		if (currentFile == null) {
			return;
		} else {
			if (newSegment == AppPreferences.pagesize) {
				if (qafilter == false) {
					if (AppPreferences.windowsLayout != 6) {
						String content = fetchGridContent(0);
						showContent(content, false);
					} else {
						String[] arr = fetchGridSplitContent(0);
						showSplitContent(arr, false);
					}
				} else {
					if (AppPreferences.windowsLayout != 6) {
						String content = fetchQAGridContent(0);
						showContent(content, false);
					} else {
						String[] arr = fetchQAGridSplitContent(0);
						showSplitContent(arr, false);
					}
				}
				return;
			}
		}

		newSegment++;
		XLIFFUnit tu = currentFile.getBody().getlastTU();
		if (tu == null)
			return;
				
		try {
			StringBuilder html = new StringBuilder();
			// This view shows only the target, so each row has two cells: the text and the number.
			String sCol = HTMLFormat.TUTargetLeftColumn, sTCol = "<TD BORDER=0 VALIGN=CENTER ALIGN=RIGHT>", eCol = "</TD>", sRow = "<TR>", eRow = "</TR>";

			JTextPane pane = prview.getProjectPane();
			HTMLDocument doc = (HTMLDocument) pane.getDocument();

			// This skeleton uses a plain table rather than the grid start used by
			// updateSegmentView.
			if (resetView) {
				String startTable = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=0 CELLPADDING=1>";
				String endTable = "</TABLE>";

				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append(HTMLFormat.projectStyles);
				sb.append("<body>");
				sb.append(startTable);
				sb.append(endTable);
				doc.setInnerHTML(doc.getDefaultRootElement(), sb.toString());
				resetView = false;
			}

			String target = tu.getCurrentTargetXMLText();
			int index = currentFile.getBody().getTransUnits().size() - 1;
			int k = index + 1;

			html.append(sRow);
			html.append(sCol);
			html.append("<p>");
			html.append(target);
			html.append("</p>");
			html.append(eCol);
			
			html.append(sTCol); // for target right
			html.append("<A HREF=#").append(index).append("><b>").append(k)
					.append("\u200b</b></A>");
			html.append(eCol);
			html.append(eRow);

			Element elem;
			int ne = doc.getDefaultRootElement().getElement(0).getElement(1)
					.getElementCount();
			elem = doc.getDefaultRootElement().getElement(0).getElement(1)
					.getElement(ne - 1);

			if (elem != null) {
				doc.insertBeforeEnd(elem, html.toString());
				JViewport vp = (JViewport) pane.getParent();
				final JScrollPane scroll = (JScrollPane) vp.getParent();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JScrollBar bar = scroll.getVerticalScrollBar();
						bar.setValue(bar.getMaximum());
					}
				});
			}
		} catch (BadLocationException ex) {
			Logger.getLogger(XliffView.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(XliffView.class.getName()).log(Level.SEVERE, null, ex);
		}
	}


	Pattern urlPattern = Pattern
			.compile("(((https?|file)://+|www\\.)[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)");

	// wraps every URL found in the text in an anchor tag
	private String findURLLink(String string) {
		Matcher m = urlPattern.matcher(string);
		StringBuffer sb = new StringBuffer();

		while (m.find()) {
			String group = m.group();

			if (group.indexOf('\\') != -1) {
				group = group.replace("\\", "\\\\");
			}
			if (group.indexOf('$') != -1) {
				group = group.replace("$", "\\$");
			}

			StringBuilder sb2 = new StringBuilder();
			sb2.append("<a color=blue href=").append(group).append(">")
					.append(group).append("</a>");
			// The escaped group is used for both the href and the link text, so the anchor shows
			// the URL exactly as it appeared.
			m.appendReplacement(sb, sb2.toString());

		}
		m.appendTail(sb);
		return sb.toString();
	}

}
