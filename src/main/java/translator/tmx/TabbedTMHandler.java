/*
 * Imports a tab-separated glossary or translation memory line by line, with the first line
 * choosing the layout. A first line starting with '%' fixes source and target at columns 5 and 7,
 * and later lines go through the tab matcher in parse. A first line containing '#' is a header
 * whose '#' cells are matched against the memory's full language codes to set sCol, tCol and the
 * field names. Any other first line is treated as data. In those last two layouts, each non-empty
 * line goes to loadCTGlossary, which splits it into fields. Pairs end as read-only units, with
 * extra columns as properties and alternatives as child units, or as TMX.update calls through
 * load.
 */
package translator.tmx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;

public class TabbedTMHandler
{
    private TMXReadOnlyUnitMap romap;
    private String slang, tlang;
    /**
     * Full memory codes such as "EN-GB", kept to match the '#' header cells, while slang and tlang
     * are cut at '-' for unit segments.
     */
    private String slangvar, tlangvar;

    Memory memory;
    boolean textOnly; // load into the read-only unit map
    TMX tmx;
    String txtString;


    /**
     * 1-based column numbers of source and target; 1 and 2 unless the first line sets them.
     */
    int sCol = 1;
    int tCol = 2;
    /**
     * Set for every first line except a '%' header; after it, each non-empty line goes to
     * loadCTGlossary instead of the tab matcher.
     */
    private boolean isCTGlossary;
    private String KeyEntrySeparator = "\t";
    /**
     * Separator between alternatives inside one source or target cell, always split literally.
     */
    private String TargetDelimiter = AppPreferences.alternativesSeparator;
    /**
     * Column names from a '#' header in column order, without the '#'; index j names field j of
     * each data line.
     */
    List fieldsList;


    public TabbedTMHandler(Memory memory)
    {
        this.memory = memory;
        slang = memory.getSourceLangCode();
        slangvar = slang;
        int i =  slang.indexOf('-');
        if(i!=-1)
            slang =  slang.substring(0,i);
        tlang = memory.getTargetLangCode();
        tlangvar = tlang;
        i =  tlang.indexOf('-');
        if(i!=-1)
            tlang =  tlang.substring(0,i);
        // A tabbed memory always loads into the read-only map; otherwise the memory's own
        // read-only flag decides.
        if(memory.tabbedTM)
            textOnly = true;
        else
            textOnly = memory.isReadOnly();

        fieldsList = new ArrayList();
    }

    public void parse(File file, String encoding)
    {        
        FileInputStream fis = null;
        try
        {
          tmx = memory.getTMX();

          // romap stays null unless textOnly, and loadCTGlossary picks its path by that null.
          if(textOnly)
              romap = (TMXReadOnlyUnitMap)tmx.getTUMap();

          //file contains tab-separated source-target pairs

          String tabformat = "\t|\\z";
          // Each match ends one field, either at a tab or at the end of the line, so the nth match
          // closes column n.
          Pattern tabP = Pattern.compile(tabformat);

          String s = null;
          String t = null;
          String line;
          Matcher m;
          int x;
          StringBuilder line1;
          int count;
          StringBuffer header;
          fis = new FileInputStream(file);
          BufferedReader in = new BufferedReader(new InputStreamReader(fis, encoding));

          int lineCounter = 0;
          // Matches each '#'-prefixed header cell up to and including the following tab or the
          // line end.
          Pattern pattern = Pattern.compile("#.+?(\t|\\z)");
          while((line = in.readLine())!=null)
          {
              // lineCounter only separates the first line from the rest; every branch below raises
              // it.
              if(lineCounter == 0)
              {
                  x = line.indexOf('%');
                  if(x == 0)
                  {
                      // A '%' header, a first line that starts with '%', means the fixed layout,
                      // with source in column 5 and target in column 7.
                      lineCounter++;
                      sCol = 5;
                      tCol = 7;
                      //set description
                      tmx.setTabbedTextHeader(line);
                      continue;
                  }
                  // A '#' anywhere in the first line, not only at its start, marks a header.
                  x = line.indexOf('#');
                  if(x != -1)
                  {
                      //CT Client Tools Glossary
                      isCTGlossary = true;
                      lineCounter++;
                      //#FR-FR	Grec	Cliquer sur 1
                      // line may be something like;
                      // #EN-GB	Greek	Recto&#S;verso
                      //
                      m = pattern.matcher(line);
                      // count numbers the '#' cells from 1 and is taken as the column. E.g.
                      // "#FR-FR\t#EN-GB\t#Note" with memory codes EN-GB to FR-FR gives tCol 1,
                      // sCol 2 and field names FR-FR, EN-GB, Note.
                      count = 0;
                      line1 = new StringBuilder();
                      String sl =  null;//EN-GB
                      String tl = null;
                      while(m.find())
                      {
                          String s6 = m.group();
                          //s6 ends with a tab or the end of line
                          if(s6.length()>0)
                          {
                              count++;
                              //s6 is e.g. #EN-GB
                              String s2 = s6.substring(1).trim();

                              if(slangvar!=null && slangvar.equalsIgnoreCase(s2))
                              {
                                  sCol = count;
                                  sl = s6.trim();
                              }
                              else if(tlangvar!=null && tlangvar.equalsIgnoreCase(s2))
                              {
                                  tCol = count;
                                  tl = s6.trim();
                              }
                              else
                              {
                                  if(line1.length()>0)
                                      line1.append('\t');
                                  line1.append(s6.trim());
                              }
                              //remember field names
                              fieldsList.add(s2);
                          }
                      }

                      // The stored header is rebuilt as source cell, target cell, then the rest,
                      // e.g. "#EN-GB\t#FR-FR\t#Note" for the line above; if no cell matched, the
                      // raw line is stored.
                      header = new StringBuffer();
                      if(sl!=null)
                          header.append(sl);
                      if(tl!=null)
                      {
                          if(header.length()>0)
                              header.append('\t');
                          header.append(tl);
                      }
                      if(line1.length()>0)
                      {
                          if(header.length()>0)
                              header.append('\t');
                          header.append(line1);
                      }

                      //set description
                      if(header.length()>0)
                          tmx.setTabbedTextHeader(header.toString());
                      else
                          tmx.setTabbedTextHeader(line);
                      continue;
                  }
                  // A first line with neither a leading '%' nor any '#' is data; it falls through
                  // and is loaded with the default columns 1 and 2.
                  isCTGlossary = true;
              }
              // Empty lines skip loadCTGlossary and reach the tab matcher, which finds no pair in
              // them.
              if(isCTGlossary && line.length()>0)
              {
                  loadCTGlossary(line);
                  lineCounter++;
              }
              else
              {
                  lineCounter++;
                  m = tabP.matcher(line);
                  int i = 0;
                  s = null;
                  t = null;
                  int e = 0;

                  // Fields before sCol are skipped by moving e past them, and the loop stops at
                  // tCol. E.g. with columns 5 and 7, "a\tb\tc\td\tsrc\tx\ttgt" gives s "src" and t
                  // "tgt".
                  while(m.find())
                  {
                      i++;
                      if(i==sCol)
                      {
                          s =  line.substring(e,m.start());
                          e = m.end();
                      }
                      else if(i==tCol)
                      {
                          t = line.substring(e,m.start());
                          break;
                      }
                      else
                          e = m.end();
                  }
                  if(s!=null && t!=null)
                  {
                      // Removes each "&t" plus one word character plus ";" run, such as "&tb;",
                      // from both cells before loading.
                      s = s.replaceAll("&t\\w;","");
                      t = t.replaceAll("&t\\w;","");
                      load(s,t);
                  }
              }
          }
        }
        catch (FileNotFoundException ex)
        {
            // Open and read failures, including an unsupported encoding name, are logged and end
            // the import; pairs from lines already read stay loaded.
            Logger.getLogger(TabbedTMHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IOException ex)
        {
            Logger.getLogger(TabbedTMHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            try
            {
                if(fis!=null)
                    fis.close();
            }
            catch (IOException ex)
            {
                Logger.getLogger(TabbedTMHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void load(String s, String t)
    {
        // Pairs with an empty source or target are dropped. Read-only units use the short codes
        // slang and tlang; otherwise TMX.update applies the memory's duplicates mode and setNewTU
        // follows each added pair.
        if(s.length()>0 && t.length()>0)
        {
            if(textOnly)
            {
                TMXReadOnlyUnit tu = new TMXReadOnlyUnit();
                tu.setSegment(slang, s);
                tu.setSegment(tlang, t);
                romap.load(tu);
            }
            else
            {
                int dup = memory.getDuplicatesMode();
                tmx.update(s, t, null, null, null,dup);
                memory.setNewTU();
            }
        }
    }

    private void loadCTGlossaryBackUp(String line)
    {
        //tab-separated format
        //#fr-FR	Grec	Cliquer sur 1

        int i,k;
        i = line.indexOf(KeyEntrySeparator);
        if(KeyEntrySeparator.length()>0 && i!=-1)
        {
            List fields = new ArrayList();
            int start = 0;
            while( i!=-1)
            {
                String s = line.substring(start,i);
                fields.add(s);
                start = i + 1;
                if(start>= line.length())
                        break;
                i = line.indexOf(KeyEntrySeparator,start);
            }
            if(start<line.length())
            {
                String s = line.substring(start);
                fields.add(s);
            }
            if(fields.size()>1)
            {
                String source = (String)fields.get(sCol-1);
                String target = (String)fields.get(tCol-1);

                String note = null;
                String value;
                LinkedHashMap attrs;
                if(fieldsList != null && fields.size()>2)
                {
                    attrs = new LinkedHashMap(4);
                    for(int j=0; j<fields.size();j++)
                    {
                        if(j != sCol-1 && j != tCol-1)
                        {
                            value = (String)fields.get(j);
                            if(j>=fieldsList.size())
                                break;
                            String fieldName = (String)fieldsList.get(j);

                            if(fieldName.equalsIgnoreCase("note")||fieldName.equalsIgnoreCase("comment"))
                            {
                                note = value;
                            }
                            else
                            {
                                attrs.put(fieldName, value);
                            }
                        }
                    }
                }
                else
                    attrs = null;


                if(source!=null && source.length()>0 && target!=null)
               {

                    String[] sources;
                    String[] targets;
                    //CT client tools:
                    //#EN-GB	point-''|-point	#point-1	 || point-”solid point“;"?"
                    //alternatives separated by the alternatives separator
                    i = source.indexOf(TargetDelimiter);
                    if(i!=-1)
                    {
                        Pattern p =  Pattern.compile(TargetDelimiter,Pattern.LITERAL);
                        sources = p.split(source);
                    }
                    else
                    {
                        sources = new String[1];
                        sources[0] = source;
                    }
                    i = target.indexOf(TargetDelimiter);
                    if(i!=-1)
                    {
                        Pattern p =  Pattern.compile(TargetDelimiter, Pattern.LITERAL);
                        targets = p.split(target);
                    }
                    else
                    {
                        targets = new String[1];
                        targets[0] = target;
                    }
                    char p;
                    String trg;
                    //assign target words to source words
                        for(i=0;i<sources.length;i++)
                        {
                            String src = sources[i];
                            if(src.length()>0)
                            {
                                p = src.charAt(0);
                                if(p != '|')
                                {
                                    if(p=='#')
                                        continue;
                                    else
                                    {
                                        for(k=0;k<targets.length;k++)
                                        {
                                            trg = targets[k];
                                            tmx.update(src, trg, note, attrs, null,memory.getDuplicatesMode());
                                            memory.setNewTU();
                                        }
                                    }
                                }
                            }
                        }
                }
            }
        }
    }


    private void loadCTGlossary(String line)
    {
        //tab-separated format
        //#fr-FR	Grec	Cliquer sur 1

        int i,k;
        // A line without a tab yields no pair and is ignored.
        i = line.indexOf(KeyEntrySeparator);
        if(KeyEntrySeparator.length()>0 && i!=-1)
        {
            List fields = new ArrayList();
            // Splits on each tab and keeps empty middle fields, but a trailing tab adds no empty
            // last field: "a\t\tb" gives [a, "", b] and "a\tb\t" gives [a, b].
            int start = 0;
            while( i!=-1)
            {
                String s = line.substring(start,i);
                fields.add(s);
                start = i + 1;
                if(start>= line.length())
                        break;
                i = line.indexOf(KeyEntrySeparator,start);
            }
            if(start<line.length())
            {
                String s = line.substring(start);
                fields.add(s);
            }
            // Both configured columns must exist in this line; shorter lines are skipped.
            if(fields.size()>1 && fields.size()>=sCol && fields.size()>=tCol)
            {

                String source = (String)fields.get(sCol-1);
                String target = (String)fields.get(tCol-1);

                // Without a read-only map the pair goes straight to load, and extra columns and
                // alternatives are not used.
                if (romap == null) {
                    load(source, target);
                    return;
                }
                
                TMXReadOnlyUnit tu = new TMXReadOnlyUnit();                
                tu.setSegment(slang, source);
                tu.setSegment(tlang, target);

                String value;
                // Each column other than source and target becomes a property named by fieldsList
                // at the same index. The loop stops at the first column past the known names, so
                // without a '#' header no property is added.
                if(fieldsList != null && fields.size()>2)
                {
                    for(int j=0; j<fields.size();j++)
                    {
                        if(j != sCol-1 && j != tCol-1)
                        {
                            value = (String)fields.get(j);
                            if(j>=fieldsList.size())
                                break;
                            String fieldName = (String)fieldsList.get(j);
                            tu.addProperty(fieldName ,  value);
                        }
                    }
                }
                // The whole line is loaded as one unit first, and its alternatives then point to
                // it as parent.
                romap.load(tu);

                if(source!=null && source.length()>0 && target!=null)
               {

                    String[] sources;
                    String[] targets;
                    //CT client tools:
                    //#EN-GB	point-''|-point	#point-1	 || point-”solid point“;"?"
                    //alternatives separated by the alternatives separator
                    i = source.indexOf(TargetDelimiter);
                    if(i!=-1)
                    {
                        // Pattern.LITERAL keeps separator characters from being read as regex, and
                        // Pattern.split drops trailing empty pieces.
                        Pattern p =  Pattern.compile(TargetDelimiter,Pattern.LITERAL);
                        sources = p.split(source);
                    }
                    else
                    {
                        sources = new String[1];
                        sources[0] = source;
                    }
                    i = target.indexOf(TargetDelimiter);
                    if(i!=-1)
                    {
                        Pattern p =  Pattern.compile(TargetDelimiter, Pattern.LITERAL);
                        targets = p.split(target);
                    }
                    else
                    {
                        targets = new String[1];
                        targets[0] = target;
                    }
                    char p;
                    String trg;

                    // With no separator in either cell there are no alternatives beyond the unit
                    // already loaded.
                    if(sources.length == 1 && targets.length == 1)
                    {
                        return;
                    }

                    //add each alternative pair as a child of the unit
                    for(i=0;i<sources.length;i++)
                    {
                        String src = sources[i];
                        if(src.length()>0)
                        {
                            // Empty pieces and pieces starting with '|' or '#' are skipped. Each
                            // remaining source piece is paired with every target piece, so 2
                            // sources and 3 targets give 6 child units.
                            p = src.charAt(0);
                            if(p != '|')
                            {
                                if(p=='#')
                                    continue;
                                else
                                {
                                    for(k=0;k<targets.length;k++)
                                    {
                                        trg = targets[k];
                                        TMXReadOnlyUnit atu = new TMXReadOnlyUnit();
                                        atu.setSegment(slang, src);
                                        atu.setSegment(tlang, trg);
                                        atu.setParentTranslationUnit(tu);
                                        romap.load(atu);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }



}
