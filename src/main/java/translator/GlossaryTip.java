/*
 * Shows a glossary entry as an HTML table inside a popup menu placed next to a component. showInfo
 * turns a reference string into an index and fetches the dictionary's field lines. It then splits
 * the chosen line on the dictionary's key-entry separator and passes the parts to showTUToolTip,
 * which builds the table and shows it. One GridPopupMenu is created on first use and reused: each
 * showing clears it first, and its listener empties it again when it closes. Moving the mouse off
 * the label hides the popup.
 */
package translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import translator.ui.Colors;
import translator.ui.GridPopupMenu;
import translator.ui.HTMLFormat;

public class GlossaryTip
{
  /**
   * HTML fragments for the table. The column styles read HTMLFormat and Colors when an instance is
   * created, so colour changes made afterwards do not reach an existing GlossaryTip.
   */
  String startTable =
      "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLPADDING=4 CELLSPACING=0>";
  String endTable = "</TABLE>";
  String sRow = "<TR>";
  String eRow = "</TR>";
  String sBLeftCol = "<TD WIDTH=50% style='border-width: 1px; border-style: solid; border-color: "+HTMLFormat.barBackgroundColor+"' VALIGN=CENTER ALIGN=LEFT>";
  String sBHeaderCol =
      "<TD WIDTH=50% COLOR=white BGCOLOR=" + Colors.colorGlossaryHTML +
          " style='border-width: 1px; border-style: solid; border-color: "+HTMLFormat.barBackgroundColor+"' VALIGN=CENTER ALIGN=CENTER NOWRAP>";
  String eCol = "</TD>";
  private GridPopupMenu pop;

  /**
   * Creates the shared popup with the preferred grid, and with the preferred background colour
   * when that value is nonzero. Removing its children on hide or cancel keeps the old label from
   * staying in the menu.
   */
  private void setPopup()
  {
    pop = new GridPopupMenu();
    pop.setBorder(BorderFactory.createEmptyBorder());
    pop.setGrid(AppPreferences.backGrid);
    if(AppPreferences.background!=0)
      pop.setBackground(new Color(AppPreferences.background));
    pop.addPopupMenuListener(new PopupMenuListener()
  {
    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
      pop.removeAll();
    }

    public void popupMenuCanceled(PopupMenuEvent e)
    {
      pop.removeAll();
    }
  });
  }

  public void hideInfo()
  {
    if(pop!=null)
      pop.setVisible(false);
  }
  
  /**
   * s is read from its second character. A '-' there marks a 1-based index into getFields(true);
   * otherwise the number is a 0-based index into getFields(false). For example "x-3" selects entry
   * 2 of the first list and "x5" entry 5 of the second. A non-numeric remainder makes
   * Integer.parseInt throw NumberFormatException.
   */
  public void showInfo(DictionaryResource dictionary, String s,
      Component comp, int x, int y)
  {
    String ss = s.substring(1);
    String[] entries;
    int index;
    if (ss.startsWith("-"))
    {
      ss = ss.substring(1);
      int i = Integer.parseInt(ss);
      index = i - 1;
      entries = dictionary.getFields(true);
    }
    else
    {
      int i = Integer.parseInt(ss);
      index = i;
      entries = dictionary.getFields(false);
    }
    // A missing list, an index past the end, an entry without the separator, or a split into fewer
    // than three parts all end without showing anything.
    if (entries != null && entries.length > index)
    {
      String fs = entries[index];
      if (fs != null)
      {
        int j = fs.indexOf(dictionary.getKeyEntrySeparator());
        if (j != -1)
        {
          // Pattern.LITERAL makes characters such as | or . in the separator split literally
          // rather than as regex syntax.
          Pattern p = Pattern.compile(dictionary.getKeyEntrySeparator(), Pattern.LITERAL);
          String termArray[] = p.split(fs);
          if (termArray.length > 2)
          {
            showTUToolTip(termArray, dictionary.getHeader(), comp, x, y);
          }
        }
      }
    }
  }

  private void showTUToolTip(String props[], ArrayList header,
      Component comp, int x, int y)
  {
    // The body is half the screen width, or the full width when the header has more than four
    // columns.
    int ssize = Toolkit.getDefaultToolkit().getScreenSize().width;
    int max = ssize / 2;
    if (header != null && header.size() > 4)
    {
      max = ssize;
    }
    Font f = new Font(AppPreferences.mfontname, AppPreferences.mfontstyle,
        AppPreferences.mfontsize);
    String para = "<p style='background: "+HTMLFormat.htmlBackgroundColor+"; color: "+HTMLFormat.htmlForegroundColor+"'>";
    StringBuilder html = new StringBuilder();
    html.append("<HTML>");
    html.append("<BODY width=" + max + ">");
    html.append(startTable);
    if (props != null)
    {
      if (header != null)
      {
        html.append(sRow);
        for (int i = 0; i < header.size(); i++)
        {
          html.append(sBHeaderCol);
          html.append("<p>");
          String h = (String) header.get(i);
          // Language codes are shown by name with any parenthesised part cut off, so "English
          // (United States)" becomes "English". The cut starts one character before '(' to drop
          // the space. Codes without a name are shown as given.
          String n = LanguageCodes.getName(h);
          if (n != null)
          {
            int j = n.indexOf('(');
            if (j != -1)
            {
              n = n.substring(0, j - 1);
            }
            html.append(n);
          }
          else
          {
            html.append(h);
          }
          html.append("</p>");
          html.append(eCol);
          // The break after index 11 caps the header at twelve columns. The field row below uses
          // the same cap, and a null field there is skipped but still counts toward it.
          if (i == 11)
          {
            break;
          }
        }
        html.append(eRow);
      }
      html.append(sRow);
      for (int i = 0; i < props.length; i++)
      {
        String field = props[i];
        if (field != null)
        {
          html.append(sBLeftCol);
          html.append(para);
          html.append(field);
          html.append("</p>");
          html.append(eCol);
        }
        if (i == 11)
        {
          break;
        }
      }
      html.append(eRow);
    }
    html.append(endTable);
    html.append("</BODY></HTML>");

    // Create the tool tip.
    JLabel item = new JLabel();
    item.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseExited(MouseEvent e)
      {
        hideInfo();
      }});
    item.setOpaque(true);
    item.setBorder(new EmptyBorder(0,0,0,0));
    // The label is opaque, so its background is set to match the HTML paragraphs: white for the
    // white theme, otherwise the second preferred text background.
    if(HTMLFormat.htmlBackgroundColor.equals("white"))
    item.setBackground(Color.white);
    else
    item.setBackground(new Color(AppPreferences.tbackground2));
    item.setText(html.toString());
    item.setFont(f);
    item.setText(html.toString());
    item.setFont(f);

    // Make the tool tip appear.
    if (pop == null)
    {
      setPopup();

    }
    else
    {
      pop.removeAll();
      pop.setVisible(false);
    }
    pop.add(item);
    pop.show(comp, x, y);
  }
}
