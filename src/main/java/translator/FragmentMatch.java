/*
 * Holds one translation match found for a text fragment: the fragment, the source and target text,
 * the resource it came from, and integer codes for match type, resource type, context level,
 * priority and alternative. The constructor fixes these values. Accuracy, fields, the TMX result,
 * the result id and the hit count are set later through setters and keep their defaults until
 * then. matchType, together with segmentMatch, contextLevel and resourceType, is turned into long
 * and short labels and into a ranking weight. Two matches are equal when their source and target
 * strings are equal.
 */
package translator;

import java.io.Serializable;

import translator.tmx.TMXResult;

/**  Contains translation match info
 */
public class FragmentMatch implements Serializable
{
  private String fragment;
  private String source;
  private String target;
  private String resourceName;
  private int matchType;
  private int resourceType;
  private int accuracy;
  private int priority;
  private int contextLevel;
  /**
   * Zero means the weight has not been computed; getWeight fills it on its first call.
   */
  private int weight =0;
  private int alternative =0;
  private TMXResult result;
  private int resultID;
  private int hitsNumber;
  private String[] fields;
  private boolean segmentMatch;
  private static final long serialVersionUID = 1L;
  
  public FragmentMatch(String fragment,String source,String target,
      String resourceName,boolean segmentMatch,
      int matchType,int resourceType,int contexLevel,int priority,int alternative)
  {
    this.segmentMatch = segmentMatch;
    this.fragment = fragment;
    this.source = source;
    this.target = target;
    this.resourceName = resourceName;
    this.matchType = matchType;
    this.resourceType = resourceType;
    this.priority = priority;
    this.contextLevel = contexLevel;
    this.alternative = alternative;
  }
  
  public boolean isSegmentMatch()
  {
    return segmentMatch;
  }
  
  public void setFields(String[] f)
  {
    fields = f;
  }
  
  public String[] getFields()
  {
    return fields;
  }
  
  public void setTMResult(TMXResult result)
  {
    this.result = result;
  }
  
  public TMXResult getTMResult()
  {
    return result;
  }
  
  public void setResultID(int id)
  {
    resultID = id;
  }
  
  public int getResultID()
  {
    return resultID;
  }
  
  public void setHitsNumer(int no)
  {
    hitsNumber = no;
  }
  
  public int getHitsNumber()
  {
    return hitsNumber;
  }
  
  public String getFragment()
  {
    return fragment;
  }
  
  public String getSource()
  {
    return source;
  }
  
  public String getTarget()
  {
    return target;
  }
  
  public String getResourceName()
  {
    return resourceName;
  }
  
  /**
   * Abbreviates names longer than two characters to their first and last character, so "Glossary"
   * becomes "Gy". Names of one or two characters are returned whole. resourceName must not be
   * null.
   */
  public String getShortResourceName()
  {
    if (resourceName.length() > 2)
    {
      StringBuilder sb = new StringBuilder();
      sb.append(resourceName.charAt(0));
      sb.append(resourceName.charAt(resourceName.length() - 1));
      return sb.toString();
    }
    return resourceName;
  }
  
  public int getMatchTypeInt()
  {
    return matchType;
  }
  
  /**
   * Type 1 is split further. Segment matches are CTX when contextLevel is 1 and Exact otherwise;
   * non-segment matches are Term when resourceType is 2 and Fragm otherwise. Types 2 to 9 have
   * fixed labels, and 0 or any other value is labelled Term.
   */
  public String getMatchType()
  {
    if (matchType == 1)
    {
      if (segmentMatch)
      {
        if (contextLevel == 1)
        {
          return "CTX";
        }
        else
        {
          return "Exact";
        }
      }
      else
      {
        if (resourceType == 2)
        {
          return "Term";
        }
        else
        {
          return "Fragm";
        }
      }
    }
    else if (matchType == 2)
    {
      return "Virtual";
    }
    else if (matchType == 3)
    {
      return "Hit";
    }
    else if (matchType == 4)
    {
      return "Prefix";
    }
    else if (matchType == 5)
    {
      return "Stem";
    }
    else if (matchType == 6)
    {
      return "Regex";
    }
    else if (matchType == 7)
    {
      return "Nontrans";
    }
    else if (matchType == 8)
    {
      return "Pattern";
    }
    else if (matchType == 9)
    {
      return "Auto";
    }
    else
    {
      return "Term";
    }
  }
  
  /**
   * Two-letter codes that follow the same branches as getMatchType. For example, a type 1 segment
   * match at context level 0 gives EM where getMatchType gives Exact.
   */
  public String getShortMatchType()
  {
    if (matchType == 1)
    {
      if (segmentMatch)
      {
        if (contextLevel == 1)
        {
          return "CM";
        }
        else
        {
          return "EM";
        }
      }
      else
      {
        if (resourceType == 2)
        {
          return "TR";
        }
        else
        {
          return "FR";
        }
      }
    }
    else if (matchType == 2)
    {
      return "VM";
    }
    else if (matchType == 3)
    {
      return "HT";
    }
    else if (matchType == 4)
    {
      return "PX";
    }
    else if (matchType == 5)
    {
      return "SM";
    }
    else if (matchType == 6)
    {
      return "RM";
    }
    else if (matchType == 7)
    {
      return "NT";
    }
    else if (matchType == 8)
    {
      return "PA";
    }
    else if (matchType == 9)
    {
      return "AA";
    }
    else
    {
      return "TR";
    }
  }
  
  public int getResourceType()
  {
    return resourceType;
  }
  
  public int getAccuracy()
  {
    return accuracy;
  }
  
  public void setAccuracy(int a)
  {
    accuracy = a;
  }
  
  public int getPriority()
  {
    return priority;
  }
  
  public int getAltenative()
  {
    return alternative;
  }
  
  public int getContexLevel()
  {
    return contextLevel;
  }
  
  /**
   * Ranks match types from 4 (types 1, 8 and 9) down to 3 (type 2), 2 (type 3) and 1 (any other
   * nonzero type), so a Regex match of type 6 weighs 1. The result is stored in weight. Because 0
   * also marks an uncomputed weight, type 0 is recomputed on every call and still yields 0.
   */
  public int getWeight()
  {
    if (weight != 0)
    {
      return weight;
    }
    
    if (matchType == 1 || matchType == 8 ||
        matchType == 9)
    {
      weight = 4;
    }
    else if (matchType == 2)
    {
      weight = 3;
    }
    else if (matchType == 3)
    {
      weight = 2;
    }
    else if (matchType == 0)
    {
      weight = 0;
    }
    else
    {
      weight = 1;
    }
    return weight;
  }
  
  /**
   * Built from the same two strings that equals compares, so equal matches hash alike. Fragment,
   * resource and type take no part, so two matches for the same pair from different resources
   * count as duplicates in hash-based collections.
   */
  public int hashCode()
  {
    return source.hashCode() + target.hashCode();
  }
  
  public boolean equals(Object obj)
  {
    FragmentMatch fm = (FragmentMatch) obj;
    return (fm.source.equals(source) && fm.target.equals(target));
  }
}
