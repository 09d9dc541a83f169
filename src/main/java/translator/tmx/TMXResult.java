/*
 * Collects the translation-memory results found for one segment in one memory and renders them as
 * an HTML table. Exact, context, fragment, virtual and subsegment matches are written as rows into
 * parallel arrays, with `index` as the next free row, and each gets a `FragmentMatch` that points
 * back to this object and its row. Every `TranslationUnit` behind a row gets a numeric id,
 * starting at 1, that is stored in `tumap` and in the row's `tuids` slots, so a rendered link can
 * be resolved with `getTranslationUnit`. `setBestFuzzies` ranks fuzzy matches by percent and
 * precomputes their tracked-change HTML. `getHTMLResults` expects the exact rows counted in
 * `perfect` first, then one row for each fuzzy match that has a unit, then all other rows, so rows
 * have to be recorded in that order.
 */
package translator.tmx;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.FragmentMatch;
import translator.TranslationUnit;
import translator.XMLHelper;
import translator.ui.Colors;
import translator.ui.HTMLFormat;

public class TMXResult implements Serializable
{
  private static final long serialVersionUID=1L;
  /**
   * Maps each unit id (autoboxed `tuindex`) to its `TranslationUnit`; ids are never reused, even
   * when a row is removed.
   */
  private HashMap tumap;
  /**
   * Exact match chosen as best: a unit with matching contexts replaces one without, and a unit
   * whose source equals the current segment replaces one whose source differs.
   */
  private TranslationUnit perfectTU;
  /**
   * Row label HTML; `names`, `sources`, `targets` and `tuids` are indexed by the same row number,
   * and the first null name ends the rendered rows.
   */
  private String[] names;
  private String[] sources;
  private String[] targets;
  private List fragmentMatches;
  /**
   * Up to 10 unit ids for each row; because ids start at 1, a 0 marks the end of the row's ids.
   */
  private int[][] tuids;
  private int index=0;
  /**
   * Next unit id to hand out; `initArrays` starts it at 1 so that 0 can mean empty in `tuids`.
   */
  private int tuindex=0;
  /**
   * Number of accepted `setSubsegmentUnit` calls since the last subsegment row, capped at 10.
   */
  private int ntu=0;
  private int limit=200;
  /**
   * Hit count of the last subsegment row; it starts at -2, so the first subsegment match is not
   * compared with an earlier one unless its count is -2.
   */
  private int hitNumber=-2;
  public String sLang;
  public String tLang;
  public static String startHeader="<b><a HREF=";
  public static String endHeader="</a></b>";
  public static String endRow="</TD></TR>";
  public static String endHTML="</TABLE></BODY></HTML>";
  public static String sRow="<TR>";
  public static String eRow="</TR>";
  public static String sCol="<TD BORDER=0 NOWRAP VALIGN=CENTER ALIGN=LEFT>";
  public static String eCol="</TD>";
  private static String hitSpanStart1="<span style=\"color:#FF6600\">";
  private static String hitSpanEnd="</span>";//7 chars
  private static String hitSpanStart2="<span style=\"color:#FF00FF\">";//auto threshold
  /**
   * The localized hits label is read from the bundle once, when the class is loaded, using the
   * user locale at that moment.
   */
  private static String hitName=ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HITS")+"&nbsp;";
  private static String fuzzyName="FM";
  private static String exactName="EM";
  private static String exactPrefixName="EPM";
  private static String contextName="CM";
  private static String fragmentName="<span style=\"color:#FF00FF\">"+ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FRAGMENT")+"</span>";
  private static String virtualName="<span style=\"color:#FF00FF\">"+ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VIRTUAL FRAGMENT")+"</span>";
  /**
   * Slots for the best fuzzy matches, one per `AppPreferences.fuzzies`, filled from index 0 and
   * kept in descending order of match percent.
   */
  private Object[] oob;
  /**
   * Source of the last subsegment row, used together with `hitNumber` to replace or skip
   * overlapping subsegments.
   */
  private String currentFragment=null;
  private String currentSString;
  private String currentTString;
  private int priority;
  /**
   * Context level of the best exact match: 0 when there is none, 100 for an exact match, 101 for
   * one matching neighbour, 102 for both.
   */
  private int perfect2=0;
  /**
   * Number of exact match rows recorded with `modified` set; `getHTMLResults` treats rows 0 to
   * `perfect`-1 as the exact rows.
   */
  private int perfect=0;
  /**
   * Set once any labelled exact or context row has a target that differs from the current target;
   * it enables the target difference view.
   */
  public boolean targetDifferent;
  /**
   * Tells whether the source of `perfectTU` differs from the current source segment; it enables
   * the source difference view for exact rows.
   */
  public boolean sourceDifferent;
  private String memoryName;
  /**
   *Constructor for TMXResult.
   */
  public TMXResult(String sLang,String tLang,int priority,String memoryName)
  {
    this.sLang=sLang;
    this.tLang=tLang;
    this.priority=priority;
    this.memoryName=memoryName;
    initArrays();
  }

  public void setCurrentSourceSegment(String s)
  {
    currentSString=s;
  }

  public void setCurrentTargetSegment(String t)
  {
    currentTString=t;
  }
  public String getCurrentTargetSegment()
  {
    return currentTString;
  }
  public int getPriority()
  {
    return priority;
  }
  public int getContextPercent()
  {
    return perfect2;
  }
  
  /**
   * Resets every row store, so calling it again discards all recorded rows, ids and fuzzy slots.
   */
  private void initArrays()
  {
    tumap=new HashMap();
    names=new String[limit];
    sources=new String[limit];
    targets=new String[limit];
    tuids=new int[limit][10];
    index=0;
    tuindex=1;
    ntu=0;
    oob=new Object[AppPreferences.fuzzies];
    fragmentMatches=new ArrayList();
  }
  
  /**
   * Returns the live array, so changes made by the caller are seen by `getHTMLResults`.
   */
  public int[][] getTUIds()
  {
    return tuids;
  }
  /**
   * Returns the fuzzy match array in slot i, or null for an empty slot; an i outside the slot
   * count throws.
   */
  public Object[] getBestFuzzy(int i)
  {
    if(oob!=null){
      Object o=oob[i];
      if(o!=null){
        Object[] ob=(Object[])o;
        return ob;
      }
    }
    return null;
  }
  /**
   * True when s occurs in the source text (element 1) of any filled fuzzy slot; an empty s matches
   * whenever one slot is filled.
   */
  public boolean isFragmentInBestFuzzyMatchSource(String s)
  {
    if(oob!=null){
      for(int i=0;i<oob.length;i++){
        Object o=oob[i];
        if(o!=null){
          Object[] bo=(Object[])o;
          String fuzzyKey=(String)bo[1];
          if(fuzzyKey.contains(s))
            return true;
        }
      }
    }
    return false;
  }
  /**
   * Same check as above, run against the target text (element 2) of each fuzzy slot.
   */
  public boolean isFragmentInBestFuzzyMatchTarget(String s)
  {
    if(oob!=null){
      for(int i=0;i<oob.length;i++){
        Object o=oob[i];
        if(o!=null){
          Object[] bo=(Object[])o;
          String fuzzyEntry=(String)bo[2];
          if(fuzzyEntry.contains(s))
            return true;
        }
      }
    }
    return false;
  }
  /**
   * Best fuzzy matches in a descending order.
   */  
  public Object[] getBestFuzzies()
  {
    return oob;
  }
  
  /**
   * Inserts each given fuzzy match into `oob` by percent, then gives each match that has a unit a
   * row and builds its tracked-change HTML; the arrays are changed in place at elements 9 to 12,
   * so each must have at least 13 elements.
   */
  public void setBestFuzzies(LinkedHashMap fuzzies)
  {
    if(fuzzies==null)
      return;
    Set set=fuzzies.keySet();
    Iterator it=set.iterator();
    while(it.hasNext()){
      String fuzzyEntry=(String)it.next();
      Object[] o=(Object[])fuzzies.get(fuzzyEntry);//one of the best fuzzy matches
      Integer oi=(Integer)o[0];
      int pro=oi.intValue();
      // Insertion sort: the entry fills the first empty slot or takes the first slot whose percent
      // is strictly lower, so an equal percent goes after the matches already there.
      for(int i=0;i<oob.length;i++){//find best fuzzy matches in past and insert this one
        Object object=oob[i];
        if(object==null){
          oob[i]=o;
          break;
        }
        Object[] arr=(Object[])object;
        int bpro=((Integer)arr[0]).intValue();
        if(pro>bpro){//insert this fuzzy entry
          // Shifts the displaced entries down by one. With slots 90,80,70, inserting 85 gives
          // 90,85,80 and drops 70; with slots 90,80,empty, inserting 85 gives 90,85,80. An entry
          // lower than all entries of a full array is discarded.
          for(int j=i;j<oob.length;j++){
            object=oob[j];
            oob[j]=o;//push start from j
            if(object==null)
              break;
            o=(Object[])object;
          }
          break;
        }
      }
    }
    //0Integer(match percent),1String(source),2String(target),3int[][](source match positions),4boolean,5TranslationUnit,6String(current segment),
    //7int[][](current segment match positions),9int(tu ID),10String(source in HTML),11String(current segment in HTML),12String(meta)
    for(int i=0;i<oob.length;i++){
      // Second pass over the ranked slots: a slot with a unit (element 5) gets a row labelled as a
      // fuzzy match and a unit id, in slot order, which is the order `getHTMLResults` reads them
      // back with `count`.
      Object object=oob[i];
      if(object==null)
        continue;
      Object[] arr=(Object[])object;
      TranslationUnit tu=(TranslationUnit)arr[5];
      if(tu!=null){
        arr[9]=tuindex;//store tu id
        tuids[index][0]=tuindex;
        tumap.put(tuindex,tu);
        tuindex++;
        String source=(String)arr[1];
        String target=(String)arr[2];
        sources[index]=source;
        targets[index]=target;
        names[index]=fuzzyName;
        // Meta text is built from the unit's Project and Client property values, each prefixed by
        // " | ", and is stored in element 12 only when it is non-empty.
        String meta="";
        Object[] props=tu.getProperties();
        if(props!=null){
          for(int j=0;j<props.length;j++){
            Object prop=props[j];
            if(prop!=null){
              String[] parr=(String[])prop;
              String type=parr[0];
              if(type.equals("Project") || type.equals("Client")){
                String cont=parr[1];
                if(cont!=null)
                  meta+=" | "+cont;
              }
            }
          }
        }
        if(tu instanceof TMXUnit){
          TMXUnit tux=(TMXUnit)tu;
          String date=tux.getAttribute("creationdate");
          if(date!=null){
            // Keeps the creation date part before 'T' and puts a hyphen before the 5th and 7th
            // characters, so YYYYMMDDThhmmssZ becomes YYYY-MM-DD.
            StringBuilder builder=new StringBuilder();
            char[] darr=date.toCharArray();
            int k=0;
            for(int j=0;j<darr.length;j++){
              char b=darr[j];
              if(b=='T')
                break;
              else if(k==4 || k==6){
                builder.append('-');
                builder.append(b);
              }else
                builder.append(b);
              k++;
            }
            date=builder.toString();
            meta+=" | "+date;        
          }
        }
        if(meta.length()>0)
          arr[12]=meta;
        index++;
      }
      //strategy: write difference from start
      Integer oi=(Integer)arr[0];
      int pro=oi.intValue();
      String proc=Integer.toString(pro);//number
      String fuzzyKey=(String)arr[1];
      String fuzzyEntry=(String)arr[2];
      int[][] matrix=(int[][])arr[3];
      boolean pref=((Boolean)arr[4]).booleanValue();
      String currentSegment=(String)arr[6];
      int[][] matrix2=(int[][])arr[7];
      HashMap hmap=new HashMap();
      String track=null;
      StringBuilder sb=new StringBuilder();
      int sint=0,len,j,k,l;
      // `matrix2` is indexed by character position in the current segment: a null entry is no
      // token start, and an entry of length len marks a token of len characters whose first value
      // is 1 when the token is added.
      for(j=0;j<matrix2.length;j++){
        if(matrix2[j]==null)
          continue;
        int[] pos=matrix2[j];
        len=pos.length;
        // Text between the previous token and this one counts as added unless it is only
        // whitespace; a single leading or trailing space is kept outside the coloured span.
        String nf=currentSegment.substring(sint,j);
        if(nf.length()>0){
          if(nf.trim().length()==0)//is space
            sb.append(nf);
          else{        
            if(nf.charAt(0)==' '){
              sb.append(' ');
              nf=nf.substring(1);
            }
            if(nf.charAt(nf.length()-1)==' '){
              nf=nf.substring(0,nf.length()-1);
              track="<span style=color:"+Colors.trackingAddColorHTML+">"+nf+"</span>";
              sb.append(track);
              sb.append(' ');
            }else{
              track="<span style=color:"+Colors.trackingAddColorHTML+">"+nf+"</span>";
              sb.append(track);
            }
          }
        }
        k=pos[0];
        if(k==1){
          // For "the red car" with "red" marked 1, the output is "the ", the coloured "red", then
          // " car", and "car" is keyed to the "red" span in `hmap`.
          track="<span style=color:"+Colors.trackingAddColorHTML+">"+currentSegment.substring(j,j+len)+"</span>";
          sb.append(track);
        }else{                
          // Each unchanged token takes the pending addition span as a queued entry under its
          // lower-cased text, so the deletion view can put that addition in front of the same
          // token; repeated tokens queue several spans.
          String s=currentSegment.substring(j,j+len);
          sb.append(s);
          if(track!=null){
            String ls=s.toLowerCase();
            ArrayDeque queue=(ArrayDeque)hmap.get(ls);
            if(queue!=null)
              queue.add(track);
            else{
              queue=new ArrayDeque();
              queue.add(track);
              hmap.put(ls,queue);
            }
            track=null;
          }
        }
        // Moves past the token; the loop's own increment supplies the last step, so j lands right
        // after the token.
        sint=j+len;
        if(len>0)
          j+=(len-1);
      }
      // Text after the last token is an addition at the end of the segment; it is queued under the
      // key "." so the deletion view appends it at the end.
      if(sint<currentSegment.length()){
        String nf=currentSegment.substring(sint);
        if(nf.charAt(0)==' '){
          sb.append(' ');
          nf=nf.substring(1);
        }
        track="<span style=color:"+Colors.trackingAddColorHTML+">"+nf+"</span>";
        sb.append(track);
        ArrayDeque queue=new ArrayDeque(1);
        queue.add(track);
        hmap.put(".",queue);
      }
      String currentSegmentHTML=sb.toString();
      sb=new StringBuilder();
      sint=0;
      String fuzzyKeyHTML;
      // When the element 4 flag is set, the memory source is shown as it is and `getHTMLResults`
      // leaves out its source row.
      if(!pref){
        ArrayDeque ad;
        String s,ls,add;
        int del;
        int spaceSpans=0;
        for(j=0;j<matrix.length;j++){
          if(matrix[j]==null)
            continue;
          int[] pos=matrix[j];
          len=pos.length;
          k=pos[0];
          // `spaceSpans` counts deleted tokens in a row; when whitespace separates two deleted
          // tokens, that space goes inside the next struck span rather than between the spans.
          boolean spanSpace=false;
          String nf=fuzzyKey.substring(sint,j);
          if(nf.length()>0){
            if(nf.trim().length()==0){//is space
              if(k==1 && spaceSpans>0)
                spanSpace=true;
              else
                sb.append(nf);
            }else{        
              if(nf.charAt(0)==' '){
                sb.append(' ');
                nf=nf.substring(1);
              }
              if(nf.charAt(nf.length()-1)==' '){
                nf=nf.substring(0,nf.length()-1);
                sb.append("<s><span style=color:"+Colors.trackingDeleteColorHTML+">");
                sb.append(nf);
                sb.append("</span></s>");
                sb.append(' ');
              }else{
                sb.append("<s><span style=color:"+Colors.trackingDeleteColorHTML+">");
                sb.append(nf);
                sb.append("</span></s>");
              }
            }
          }
          if(k==1){
            spaceSpans++;
            sb.append("<s><span style=color:"+Colors.trackingDeleteColorHTML+">");
            if(spanSpace)
              sb.append(nf);
            sb.append(fuzzyKey.substring(j,j+len));
            sb.append("</span></s>");
          }else{
            spaceSpans=0;            
            s=fuzzyKey.substring(j,j+len);
            ls=s.toLowerCase();
            // An unchanged token takes the oldest addition queued under its lower-cased text, so
            // several identical tokens take their additions in order.
            ad=(ArrayDeque)hmap.get(ls);
            if(ad!=null){
              add=(String)ad.poll();
              if(add!=null){
                // When the text so far ends with a struck span followed by a space, that space is
                // removed, so the addition follows the deletion directly: "the <s>blue</s>" then
                // "red car" for blue replaced by red.
                l=sb.length();
                if(l>0){
                  char c=sb.charAt(l-1);
                  if(c==' '){
                    if(l>5){
                      del=sb.indexOf("</s>",l-5);
                      if(del!=-1){
                        sb.deleteCharAt(l-1);
                      }
                    }
                    sb.append(add);
                  }else
                    sb.append(add);
                }else
                  sb.append(add);
                // A space separates the inserted addition from the token unless the source
                // language is set to use no word separator.
                if(!AppPreferences.noWordSeparatorSourceLanguage)
                  sb.append(" ");
              }
            }
            sb.append(s);
          }
          sint=j+len;
          if(len>0)
            j+=(len-1);
        }
        // Source text after the last token is struck as deleted, and any addition queued at the
        // segment end is appended right after it.
        if(sint<fuzzyKey.length()){
          String nf=fuzzyKey.substring(sint);
          if(nf.charAt(0)==' '){
            sb.append(' ');
            nf=nf.substring(1);
          }
          sb.append("<s><span style=color:"+Colors.trackingDeleteColorHTML+">");
          sb.append(nf);//add string left
          sb.append("</span></s>");
          ad=(ArrayDeque)hmap.get(".");
          if(ad!=null){
            add=(String)ad.poll();
            if(add!=null)
              sb.append(add);
          }
        }else{
          ad=(ArrayDeque)hmap.get(".");
          if(ad!=null){
            add=(String)ad.poll();
            if(add!=null){
              if(!AppPreferences.noWordSeparatorSourceLanguage)
                sb.append(" ");
              sb.append(add);
            }
          }
        }
        fuzzyKeyHTML=sb.toString();
      }else
        fuzzyKeyHTML=fuzzyKey;
      arr[10]=fuzzyKeyHTML;
      arr[11]=currentSegmentHTML;
    }
  }
  
  /**
   * Records an exact match and every unit reached through `getLink` as rows, labelling each by how
   * many neighbouring segments match `contexts[0]` (previous) and `contexts[1]` (next), and
   * returns true when any row matched both. `contexts` needs at least two elements. Rows stop
   * being added once `limit` rows exist, but the link chain is still walked.
   */
  public boolean setExactMatch(TranslationUnit tu,boolean modified,String contexts[],boolean matchCase,String currentFragment,boolean prefixMatch)
  {
    boolean hasContext=false;
    do{
      String source=tu.getSegment(sLang);
      String target=tu.getSegment(tLang);
      if(index<limit){
        // When `modified` is false, a duplicate ends the whole call, linked units included; the
        // duplicate test checks source and target separately over all rows.
        if(!modified && isDuplicateMatch(source,target))
          return false;
        int context2=0;
        boolean targetDiffers=false;
        boolean sourceDiffers=false;
        String meta="";
        if(modified){
          Object[] dprops=tu.getProperties();
          if(dprops!=null){
            for(int j=0;j<dprops.length;j++){
              Object prop=dprops[j];
              if(prop!=null){
                String[] parr=(String[])prop;
                String type=parr[0];
                if(type.equals("Project") || type.equals("Client")){
                  String cont=parr[1];
                  if(cont!=null)
                    meta+=" | "+cont;
                }
              }
            }
          }
          if(tu instanceof TMXUnit){
            TMXUnit tux=(TMXUnit)tu;
            String date=tux.getAttribute("creationdate");
            if(date!=null){
              StringBuilder builder=new StringBuilder();
              char[] darr=date.toCharArray();
              int k=0;
              for(int j=0;j<darr.length;j++){
                char b=darr[j];
                if(b=='T')
                  break;
                else if(k==4 || k==6){
                  builder.append('-');
                  builder.append(b);
                }else
                  builder.append(b);
                k++;
              }
              date=builder.toString();
              meta+=" | "+date;        
            }
          }
          // For exact rows, the target is passed to `setPerfectMatch` and `perfect2` is raised to
          // at least 100.
          perfect++;
          if(perfect2<100)
            perfect2=100;
          if((currentSString!=null) && !currentSString.equals(source))
            sourceDiffers=true;
          tu.setPerfectMatch(target);
          if(perfectTU==null || sourceDifferent){
            perfectTU=tu;
            sourceDifferent=sourceDiffers;
          }
          //compare contexts
          String c1=contexts[0];
          // A matching previous segment gives one context and lifts 100 to 101; with no next
          // context given, it counts as both and sets 102. A unit already at 102 is not downgraded
          // by a later one with fewer matches.
          if(c1!=null && c1.length()>0){
            TranslationUnit unit=tu.getPreviousTranslationUnit();
            if(unit!=null){
              String s1=unit.getSegment(sLang);
              if(c1.equals(s1)){
                context2++;
                if(perfect2==100){//pre
                  perfectTU=tu;
                  perfect2=101;
                  sourceDifferent=sourceDiffers;
                }
                if(contexts[1]==null){
                  context2++;
                  perfect2=102;
                  perfectTU=tu;
                  sourceDifferent=sourceDiffers;
                }
              }
            }
          }
          c1=contexts[1];
          if(c1!=null && c1.length()>0){
            TranslationUnit unit=tu.getNextTranslationUnit();
            if(unit!=null){
              String s1=unit.getSegment(sLang);
              if(c1.equals(s1)){
                context2++;
                // A matching next segment adds one context. When both neighbours match, the
                // previous check sets 101 and this branch moves it to 102 because `context2` is
                // then 2.
                if(contexts[0]==null){//post
                  context2++;
                  perfect2=102;
                  perfectTU=tu;
                  sourceDifferent=sourceDiffers;
                }else if(perfect2==100){
                  perfectTU=tu;
                  perfect2=101;
                  sourceDifferent=sourceDiffers;
                }else if(perfect2==101 && context2==2){
                  perfectTU=tu;
                  perfect2=102;
                  sourceDifferent=sourceDiffers;
                }
              }
            }
          }
          // Among matches with no context, one whose source equals the current segment replaces a
          // held one whose source differs.
          if(!sourceDiffers && perfect2==100 && sourceDifferent){//same source replaces a different one
            perfectTU=tu;
            sourceDifferent=sourceDiffers;
          }
          // The target is compared with the current target case-sensitively only when `matchCase`
          // is set.
          if(currentTString!=null){
            if(matchCase){
              if(!currentTString.equals(target))
                targetDiffers=true;
            }else{
              if(!currentTString.equalsIgnoreCase(target))
                targetDiffers=true;
            }          
          }
        }
        // `context2` picks the label: 0 gives 100% exact, prefix exact, or fragment when not
        // modified; 1 gives 101%; 2 gives 102% and makes the call return true.
        int segmentType=0;//no context 
        if(context2==0){
          if(modified){
            StringBuilder sb=new StringBuilder();
            if(!prefixMatch)
              sb.append("100% ").append(exactName);
            else
              sb.append("100% ").append(exactPrefixName);
            if(sourceDiffers){
              String d=ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DIFFERENT SOURCE");
              sb.append(" <sup style=\"font-size:12px\" color=red>").append(d).append("</sup>");
            }
            if(targetDiffers){
              String d=ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DIFFERENT TRANSLATION");
              sb.append(" <sub style=\"font-size:12px\" color=red>").append(d).append("</sub>");
              targetDifferent=true;
            }
            names[index]=sb.toString()+meta;
          }else
            names[index]=fragmentName+meta;
        }else if(context2==1){
          segmentType=1;//1 context
          StringBuilder sb=new StringBuilder();
          sb.append("101% ").append(contextName);
          if(sourceDiffers){
            String d=ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DIFFERENT SOURCE");
            sb.append(" <sup style=\"font-size:12px\" color=red>").append(d).append("</sup>");
          }
          if(targetDiffers){
            String d=ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DIFFERENT TRANSLATION");
            sb.append(" <sub style=\"font-size:12px\" color=red>").append(d).append("</sub>");
            targetDifferent=true;
          }
          names[index]=sb.toString()+meta;
        }else if(context2==2){
          segmentType=1;//2 contexts
          StringBuilder sb=new StringBuilder();
          sb.append("102% ").append(contextName);
          if(sourceDiffers){
            String d=ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DIFFERENT SOURCE");
            sb.append(" <sup style=\"font-size:12px\" color=red>").append(d).append("</sup>");
          }
          if(targetDiffers){
            String d=ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DIFFERENT TRANSLATION");
            sb.append(" <sub style=\"font-size:12px\" color=red>").append(d).append("</sub>");
            targetDifferent=true;
          }
          names[index]=sb.toString()+meta;
          hasContext=true;
        }
        sources[index]=source;
        targets[index]=target;
        // For non-exact rows, a unit property of type Context whose value appears as literal text
        // in the current source marks the row as a context row; the scan stops at the first null
        // property.
        if(!modified && currentSString!=null){
          Object[] props=tu.getProperties();
          if(props!=null)
            for(int k=0;k<props.length;k++){
              Object object=props[k];
              if(object==null)
                break;
              String[] arr=(String[])object;
              String type=arr[0];
              String value=arr[1];
              if(type!=null && value!=null && type.equalsIgnoreCase("Context") && value.trim().length()>0){
                Pattern pat=Pattern.compile(value,Pattern.LITERAL);
                Matcher m=pat.matcher(currentSString);
                if(m.find()){
                  segmentType=1;
                  break;
                }
              }
            }
        }
        // The match type is 4 for prefix matches and 1 otherwise, whether or not `modified` is
        // set.
        int matchType;
        if(modified){
          if(prefixMatch)
            matchType=4;
          else
            matchType=1;
        }else{
          if(prefixMatch)
            matchType=4;
          else
            matchType=1;
        }
        // The `FragmentMatch` keeps this result and the row number, so a chosen fragment can be
        // traced back to its unit through `tuids` and `tumap`.
        FragmentMatch fmatch=new FragmentMatch(currentFragment,source,target,memoryName,modified,matchType,1,segmentType,priority,0);
        fmatch.setTMResult(this);//assign tmresult and result id, so we can map from fragment to TranslationUnit
        fmatch.setResultID(index);
        fragmentMatches.add(fmatch);
        tuids[index][0]=tuindex;
        tumap.put(tuindex,tu);
        tuindex++;
        index++;
      }
      // Continues with the linked unit; a null link ends the loop.
      tu=tu.getLink();
    }while(tu!=null);
    return hasContext;
  }

  /**
   * Adds a row with no unit ids, so no unit links are rendered for it; nothing is added once
   * `limit` rows exist.
   */
  public void setVirtualMatch(String source,String target)
  {
    if(index<limit){
      names[index]=virtualName;
      sources[index]=source;
      targets[index]=target;
      FragmentMatch fmatch=new FragmentMatch(source,source,target,memoryName,false,2,1,0,priority,0);
      fmatch.setTMResult(this);//assign tmresult and result id, so we can map from fragment to TranslationUnit
      fmatch.setResultID(index);
      fragmentMatches.add(fmatch);
      index++;
    }
  }
  
  /**
   * Units gathered for the next subsegment row; duplicates are merged by the set but still counted
   * in `ntu`, and the set's iteration order sets the column order.
   */
  private Set otu=new HashSet(10);
  
  /**
   * The cap of 10 matches the width of a `tuids` row.
   */
  public void setSubsegmentUnit(TranslationUnit tu)
  {
    if(ntu<10 && index<limit){//10 is the same as the no of columns in HTML in tuids
      otu.add(tu);
      ntu++;
    }
  }
  
  public void clearSubsegmentUnits()
  {
    otu.clear();
    ntu=0;
  }
  
  /**
   * Adds a subsegment row with hit count k, filling its unit columns from the gathered units and
   * clearing them. With the same k as the last row, a new source that extends the last one
   * replaces that row, so "open the" is replaced by "open the file", while a source inside the
   * last one, such as "the", is ignored.
   */
  public void setSubsegmentMatch(int k,boolean context,String source,String target)
  {
    if(index<limit){
      if(hitNumber==k && source.startsWith(currentFragment)){
        if(index>0){
          // Undoes the last row: steps `index` back, drops its `FragmentMatch`, removes its unit
          // ids from `tumap` and zeroes its columns; the freed ids are not handed out again.
          index--;      //remove the current tm subsegment
          fragmentMatches.remove(fragmentMatches.size()-1);
          for(int j=0;j<10;j++){
            tumap.remove(tuids[index][j]);
            tuids[index][j]=0;
          }
        }
      }else if(hitNumber==k && currentFragment.indexOf(source)!=-1)
        return;//already covered by the current subsegment
      int i=0;
      Iterator iterator=otu.iterator();
      TranslationUnit tu;
      while(iterator.hasNext()){
        tu=(TranslationUnit)iterator.next();
        if(tu!=null){
          tuids[index][i]=tuindex;
          tumap.put(tuindex,tu);
          tuindex++;
          i++;
        }
      }
      otu.clear();
      String s;
      // Counts up to the auto threshold on non-context rows are plain for one hit and orange for
      // more; higher counts and context rows use the magenta span.
      if(k<=AppPreferences.hitToAutoThreshold && !context){
        if(k>1)
          s=hitSpanStart1+hitName+k+hitSpanEnd;
        else
          s=hitName+k;
      }else
        s=hitSpanStart2+hitName+k+hitSpanEnd;
      names[index]=s;
      sources[index]=source;
      targets[index]=target;
      int segmentType=0;
      if(context)
        segmentType=1;
      FragmentMatch fmatch=new FragmentMatch(source,source,target,memoryName,false,3,1,segmentType,priority,0);
      fmatch.setTMResult(this);//assign tmresult and result id, so we can map from fragment to TranslationUnit
      fmatch.setResultID(index);
      fmatch.setHitsNumer(k);
      fragmentMatches.add(fmatch);
      ntu=0;
      index++;
      currentFragment=source;
      hitNumber=k;
    }
  }
  
  /**
   * True when source equals some stored source and target equals some stored target, not
   * necessarily in the same row; both scans stop at the first empty row.
   */
  private boolean isDuplicateMatch(String source,String target)
  {
    boolean duplicateSource=false;
    for(int i=0;i<sources.length;i++){
      String s=sources[i];
      if(s==null)
        break;
      if(source!=null && s.equals(source)){
        duplicateSource=true;
        break;
      }
    }   
    if(duplicateSource){
      for(int i=0;i<targets.length;i++){
        String t=targets[i];
        if(t==null)
          break;
        if(target!=null && t.equals(target)){
          return true;
        }
      }
    }
    return false;
  }
 
  public TranslationUnit getPerfectTranslationUnit()
  {
    return perfectTU;
  }
  
  public TranslationUnit getTranslationUnit(int id)
  {
    TranslationUnit tu=(TranslationUnit)tumap.get(id);
    return tu;
  }

  public Collection getTranslationUnits()
  {
    return tumap.values();
  }
  
  /**
   * Renders the rows in three parts, exact rows, ranked fuzzy slots, then the remaining rows, each
   * with header links whose targets encode the row or slot and the unit id, such as "#3=7" for
   * unit id 7 on row 3.
   */
  public String getHTMLResults()
  {
    if(names==null)
      return null;
    StringBuilder html=new StringBuilder();
    html.append("<br>");
    html.append(HTMLFormat.startTMXResultHTML);
    int i,k,j,pro,id,count=0;
    String s,t,src,trg,proc,fuzzyEntry,fuzzyKeyHTML,p2;
    boolean pref;
    Integer oi;
    Object object;
    Object[] arr;
    // Exact rows link their header to "%" and the row number; their source is shown as a
    // difference against the current source when `sourceDifferent` is set.
    if(perfect>0){
      for(i=0;i<perfect;i++){
        if(names[i]==null)
          break;
        html.append(sRow);
        html.append(HTMLFormat.AALeftCol2);        
        html.append(startHeader);
        html.append("\"%").append(String.valueOf(i)).append("\"").append(">");
        html.append(names[i]);
        html.append("&nbsp;");
        html.append("&nbsp;");
        html.append("<span style='white-space:nowrap'>");
        for(j=0;j<10;j++){
          if(tuids[i][j]==0)
            break;
          id=tuids[i][j];
          k=j+1;
          html.append("|");
          html.append("&nbsp;");
          html.append("&nbsp;");
          html.append("<a href=#").append(i).append("=").append(id).append("><b>").append(k).append("</b></a>");
          if(j<9){
            html.append("&nbsp;");
            html.append("&nbsp;");
          }
        }
        html.append("</span>");
        html.append(endHeader);
        html.append(eCol);
        html.append(eRow);
        html.append(sRow);
        html.append("<p>");
        src=sources[i];
        s=XMLHelper.resolveXMLEntities2(src);
        if(sourceDifferent)
          s=XMLHelper.getDifferenceHTML(s,currentSString);
        html.append(s);
        html.append("</p>");
        html.append(eRow);
        html.append(sRow);
        html.append("<p>");
        trg=targets[i];
        t=trg;
        // The exact target is shown as a difference against the current target when both are
        // available, without the entity resolution used for the source.
        if(targetDifferent && currentTString!=null)
          t=XMLHelper.getDifferenceHTML(t,currentTString);
        html.append(t);
        html.append("</p>");
        html.append(eRow);
        count++;
      }
    }
    // Fuzzy headers link to "$" and the slot number; a slot with a unit takes the next fuzzy row
    // from `count`, which must follow the exact rows in the same slot order used by
    // `setBestFuzzies`.
    if(oob!=null){
      for(i=0;i<oob.length;i++){
        object=oob[i];
        if(object==null)
          continue;
        arr=(Object[])object;
        oi=(Integer)arr[0];
        pro=oi.intValue();
        proc=Integer.toString(pro);//number
        fuzzyEntry=(String)arr[2];
        pref=((Boolean)arr[4]).booleanValue();        
        fuzzyKeyHTML=(String)arr[10];
        html.append(sRow);
        html.append(HTMLFormat.AALeftCol2);        
        html.append(startHeader).append("$").append(i).append(">");
        html.append(proc);
        html.append("% ");
        html.append(fuzzyName);
        p2=(String)arr[12];
        if(p2!=null)
          html.append(p2);
        if(arr[5]!=null){
          id=tuids[count++][0];
          k=1;
          html.append("&nbsp;");
          html.append("&nbsp;");
          html.append("|");
          html.append("&nbsp;");
          html.append("&nbsp;");
          html.append("<a href=#").append(i).append("=").append(id).append("><b>").append(k).append("</b></a>");
        }
        html.append(endHeader);
        html.append(endRow);
        if(!pref){
          html.append(sRow);
          html.append("<p>");
          html.append(fuzzyKeyHTML);
          html.append("</p>");
          html.append(eRow);
        }
        html.append(sRow);
        html.append("<p>");
        html.append(fuzzyEntry);
        html.append("</p>");
        html.append(eRow);
      }
    }
    // Remaining rows start after the exact and fuzzy rows counted above and end at the first empty
    // label; their source and target both have XML entities resolved.
    for(i=count;i<limit;i++){
      if(names[i]==null)
        break;
      html.append(sRow);
      html.append(HTMLFormat.AALeftCol2);        
      html.append(startHeader);
      html.append('"').append(String.valueOf(i)).append('"').append(">");
      html.append(names[i]);
      html.append("&nbsp;");
      html.append("&nbsp;");
      html.append("<span style='white-space:nowrap'>");
      for(j=0;j<10;j++){
        if(tuids[i][j]==0)
          break;
        id=tuids[i][j];
        k=j+1;
        html.append("|");
        html.append("&nbsp;");
        html.append("&nbsp;");
        html.append("<a href=#").append(i).append("=").append(id).append("><b>").append(k).append("</b></a>");
        if(j<9){
          html.append("&nbsp;");
          html.append("&nbsp;");
        }
      }
      html.append("</span>");
      html.append(endHeader);
      html.append(eCol);
      html.append(eRow);
      html.append(sRow);
      html.append("<p>");
      src=sources[i];
      s=XMLHelper.resolveXMLEntities2(src);
      html.append(s);
      html.append("</p>");
      html.append(eRow);
      html.append(sRow);
      html.append("<p>");
      trg=targets[i];
      t=XMLHelper.resolveXMLEntities2(trg);
      html.append(t);
      html.append("</p>");
      html.append(eRow);
    }
    html.append(endHTML);
    return html.toString();
  }
  
  /**
   * Returns the target of row i, which is null for a row not yet filled.
   */
  public String getTarget(int i)
  {
    return targets[i];
  }

  public String getSource(int i) 
  {
    return sources[i];
  }

  public List getFragmentMatches() 
  {
    return fragmentMatches;
  }

  /**
   * True once any row is recorded; fuzzy slots without a unit add no row and do not count here.
   */
  public boolean hasMatches()
  {
    return index>0;
  }

}
