/*
 * Maps between three names for each supported document format: the display name shown to users, a
 * data type string, and a regular expression tied to that format. The public arrays formatType,
 * dataType and regExps are parallel, so a lookup finds a position in one by case-insensitive name
 * and reads the same position in another. Any lookup that finds nothing returns its input
 * unchanged. getDataTypeForExtension picks a data type from a file extension, reading
 * AppPreferences.format to choose a variant where one extension serves several formats. The class
 * also supplies default filter options per format and decides which file names can be previewed.
 */
package translator;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormatChooser
{
  /**
   * Pattern fields left empty here are still placed in regExps, so each format keeps its slot in
   * the parallel arrays.
   */
  static String textFormat = "";

  static String javaPropsFormat = "";

  static String macStringsFormat = "";

  static String stringResourceHeaderFormat = "";

  static String imageFormat = "";

  static String xhtmlTagsFormat = "(>\\s+<[/]*)|(</)|(/>)|[<>]";

  /**
   * Regex alternatives are tried left to right at each position, so a whole base64 element is
   * matched as one piece before the generic tag alternative can match its opening tag alone.
   */
  static String xmlFormat = "<base64.*?</base64>|<[^>]*>";

  static String excelFormat = "<rPh.+?</rPh>|<[^>]*>";

  static String powerPointFormat =
      "<a:tableStyleId>.+?</a:tableStyleId>|<c:numRef>.+?</c:numRef>|<p:timing>.+?</p:timing>|<c:f>.+?</c:f>|<a:buChar.+?/>|<[^>]*>";

  static String taggedXMLFormat = "(<[^>]*>)|(&lt;.+?&gt;)";

  static String xmlTransitFormat = "<Seg.+?</Seg>";

  static String taggedFormat = "(\\\\[<>])|(<.*?(<.*?>.*?)*>+)";

  static String ooFormat =
      "<text:table-of-content([^<]*[<]*[^>]*[>])*?[^<]*</text:table-of-content>|<office:annotation .*?</office:annotation>|<officeooo:annotation .*?</officeooo:annotation>|<number:currency-style.*?</number:currency-style>|<text:deletion>.*?</text:deletion>|<[^>]*>";

  static String iworkFormat =
      "<sf:ghost-text.+?>.+?</sf:ghost-text.+?>|<[^>]*>";

  static String htmlFormat = "<script[ >].+?</script>|<style[ >].+?</style>|<[^>]*>";

  /**
   * \A and \z anchor to the start and end of the input, so the first alternative spans everything
   * up to and including <w:body> and the second spans from a matching pkg:part to the end. The
   * lazy quantifiers keep the element alternatives to the nearest closing tag.
   */
  static String wordMLFormat =
      "(\\A.+?<w:body>)|(<pkg:part pkg:name=\"/word/[ts].+?\\z)|<w:binData[^<]*</w:binData>|<w:fldData[^<]*</w:fldData>|<w:instrText[^<]*</w:instrText>|<w:del .*?</w:del>|<mc:Fallback>.*?</mc:Fallback>|<pic:pic.*?</pic:pic>|<wp14:.*?</wp14:[^>]*>|<wp:Position.*?</wp:Position[^>]*>|<[^>]*>";

  static String abiwordFormat =
      "<metadata([^<]*[<]*[^>]*[>])*?[^<]*</metadata>[\\s]*|<data([^<]*[<]*[^>]*[>])*?[^<]*</data>|<[^>]*>";

  /**
   * This is wordMLFormat with a leading '#'. It is concatenated once at class initialisation, so
   * later assignments to wordMLFormat do not reach it.
   */
  static String wordMLFormatUncleaned = "#" + wordMLFormat;

  static String ooFormatUncleaned = "#" + ooFormat;

  /**
   * Anchored with ^ and written for CRLF line ends; the lazy .+? stops at the first line made of
   * two spaces followed by 0.
   */
  static String autoCadFormat = "^([M]?TEXT|ATTRIB|ATTDEF)\r\n.+?\r\n  0\r\n";

  static String indesignINXFormat = "<pcnt>c_.+?</pcnt>";

  static String indesignIDMLFormat = "<Content>.*?</Content>";

  static String framemakerMIFFormat = "(<TextFlow .+?> # end of TextFlow)|(<Tbl .+?> # end of Tbl\\s)";

  static String resXFormat = "<data.+?</data>";

  static String SVGFormat = "<text.+?</text>";

  /**
   * The first alternative matches a number line and the line after it at the very start of the
   * input. The second requires a blank line before the number, so later blocks are matched
   * together with their separating blank line. \r* accepts both LF and CRLF files.
   */
  static String SRTFormat = "^\\d+\r*\n.+?\r*\n|\r*\n\r*\n\\d+\r*\n.+?\r*\n";

  /**
   * Display names, where position i corresponds to position i in dataType and regExps. All three
   * arrays must be edited together and kept at the same length, currently 29 entries each.
   */
  public static String formatType[] =
      {
          "Text (*.txt)",
          "LibreOffice (*.odt/ods/odp/odg)",
          "Ms Word (*.docx/xml)",
          "Ms Word OCR (*.docx/xml)",
          "Ms Excel (*.xlsx)",
          "Ms PowerPoint (*.pptx)",
          "iWork (*.pages/key/numbers)",
          "PO Format (*.po)",
          "XML", "HTML", "XML/HTML with tags",
          "Abiword (*.abw)",
          "Ms Word Uncleaned (*.docx/xml)",
          "LibreOffice Uncleaned (*.odt)",
          "AutoCAD (*.dxf)",
          "Indesign (*.inx)",
          "Indesign (*.idml)",
          "Framemaker (*.mif)",
          "Subtitles (*.srt)",
          "Subtitles (*.itt)",
          "Java Properties (*.properties)",
          "Windows .NET Resources (*.resx)",
          "Mac String Resources (*.strings)",
          "String resource header (*.loc)",
          "DTP Tagged Text",
          "Tagged Ms Excel (*.xlsx)",
          "Transit XML File",
          "Vector Image (*.svg)",
          "Image (.*jpg/gif/bmp/png) or Paper"};

  /**
   * Data type identifiers, aligned by index with formatType. getDataTypeForExtension returns these
   * strings, plus x-auto, which has no entry here.
   */
  public static String dataType[] =
      {"plaintext", "x-openoffice", "x-docx/xml", "x-docx_ocr",
          "x-xlsx", "x-pptx", "x-iwork", "x-po", "xml", "x-html",
          "x-xhtml_tags", "x-abiword", "x-docx/xml_unclean",
          "x-openoffice_unclean",
          "x-dxf", "x-inx", "x-idml", "x-mif", "x-subtitles_srt", "x-subtitles_itt",
          "x-java_properties", "x-windows_resx", "x-mac_strings",
          "x-string_resource_header", "x-taggedtext", "x-tagged_xlsx", "x-transit_xml", "x-image_svg", "x-image"};

  /**
   * Built from the pattern fields when the class is initialised, so the array holds the strings
   * those fields had at that moment. Both Ms Word entries share wordMLFormat, the PO slot is an
   * empty literal, and the itt subtitle slot reuses xmlFormat.
   */
  public static String regExps[] = {textFormat, ooFormat,
      wordMLFormat, wordMLFormat, excelFormat, powerPointFormat, iworkFormat,
      "", xmlFormat, htmlFormat, xhtmlTagsFormat, abiwordFormat, wordMLFormatUncleaned, ooFormatUncleaned,
      autoCadFormat,
      indesignINXFormat, indesignIDMLFormat, framemakerMIFFormat, SRTFormat, xmlFormat, javaPropsFormat, resXFormat,
      macStringsFormat, stringResourceHeaderFormat, taggedFormat, taggedXMLFormat, xmlTransitFormat, SVGFormat, imageFormat};

  /**
   * Finds ftype in formatType ignoring case and returns the pattern at the same index; for example
   * "html" matches "HTML" at index 9 and yields htmlFormat. A name not in the list is returned as
   * is, so the caller gets its own string back as the pattern.
   */
  public static String getFormatRegEx(String ftype)
  {
    int index = -1;
    for (int i = 0; i < formatType.length; i++)
    {
      String string = formatType[i];
      // equalsIgnoreCase returns false for null, so a null ftype finds no index and is returned as
      // null.
      if (string.equalsIgnoreCase(ftype))
      {
        index = i;
        break;
      }
    }
    if (index != -1)
    {
      return regExps[index];
    }
    else
    {
      return ftype;
    }
  }

  /**
   * Get format type from data type
   *
   * @param dtype String data type
   * @return format type
   */
  public static String getFormatType(String dtype)
  {
    int index = -1;
    // Reverse of getDataType: the first case-insensitive match in dataType selects the display
    // name at the same index.
    for (int i = 0; i < dataType.length; i++)
    {
      String string = dataType[i];
      if (string.equalsIgnoreCase(dtype))
      {
        index = i;
        break;
      }
    }
    if (index != -1)
    {
      return formatType[index];
    }
    else
    {
      return dtype;
    }
  }

  /**
   * Same lookup as getFormatRegEx but reads dataType, so "Ms Excel (*.xlsx)" gives "x-xlsx".
   * Unknown names pass through unchanged.
   */
  public static String getDataType(String ftype)
  {
    int index = -1;
    for (int i = 0; i < formatType.length; i++)
    {
      String string = formatType[i];
      if (string.equalsIgnoreCase(ftype))
      {
        index = i;
        break;
      }
    }
    if (index != -1)
    {
      return dataType[index];
    }
    else
    {
      return ftype;
    }
  }

  /**
   * Expects the extension with its leading dot and in lower case, since the comparisons use
   * equals; ".DOCX" falls through to the last branch. For extensions shared by several formats,
   * the format selected in AppPreferences.format picks the variant, and a null preference gives
   * the default type. ext must not be null, because every branch calls ext.equals.
   */
  public static String getDataTypeForExtension(String ext)
  {
    if (ext.equals(".odt") || ext.equals(".ods") || ext.equals(".odp") || ext.equals(".odg") || ext.equals(".sxw"))
    {
      if (AppPreferences.format != null && AppPreferences.format.equals("LibreOffice Uncleaned (*.odt)"))
      {
        return "x-openoffice_unclean";
      }
      return "x-openoffice";
    }
    else if (ext.equals(".docx") || ext.equals(".docm"))
    {
      if (AppPreferences.format != null && AppPreferences.format.equals("Ms Word Uncleaned (*.docx/xml)"))
      {
        return "x-docx/xml_unclean";
      }
      // Both preference checks compare the same string for equality, so at most one of the two
      // Word variants can match.
      if (AppPreferences.format != null && AppPreferences.format.equals("Ms Word OCR (*.docx/xml)"))
      {
        return "x-docx_ocr";
      }
      return "x-docx/xml";
    }
    else if (ext.equals(".xlsx") || ext.equals(".xlsm"))
    {
      if (AppPreferences.format != null && AppPreferences.format.equals("Tagged Ms Excel (*.xlsx)"))
      {
        return "x-tagged_xlsx";
      }
      return "x-xlsx";
    }
    else if (ext.equals(".pptx"))
    {
      return "x-pptx";
    }
    else if (ext.equals(".pages") || ext.equals(".numbers") || ext.equals(".key"))
    {
      return "x-iwork";
    }
    else if (ext.equals(".xml"))
    {
      // .xml counts as Word only when that format is selected; otherwise XML/HTML with tags is
      // checked, then plain xml is the default.
      if (AppPreferences.format != null && AppPreferences.format.equals("Ms Word (*.docx/xml)"))
      {
        return "x-docx/xml";
      }
      else if (AppPreferences.format != null && AppPreferences.format.equals("XML/HTML with tags"))
      {
        return "x-xhtml_tags";
      }
      else
      {
        return "xml";
      }
    }
    else if (ext.equals(".html") || ext.equals(".htm") || ext.equals(".xhtml"))
    {
      if (AppPreferences.format != null && AppPreferences.format.equals("XML/HTML with tags"))
      {
        return "x-xhtml_tags";
      }
      else
      {
        return "x-html";
      }
    }
    else if (ext.equals(".po"))
    {
      return "x-po";
    }
    else if (ext.equals(".abw"))
    {
      return "x-abiword";
    }
    else if (ext.equals(".dxf"))
    {
      return "x-dxf";
    }
    else if (ext.equals(".inx"))
    {
      return "x-inx";
    }
    else if (ext.equals(".idml"))
    {
      return "x-idml";
    }
    else if (ext.equals(".mif"))
    {
      return "x-mif";
    }
    else if (ext.equals(".srt"))
    {
      return "x-subtitles_srt";
    }
    else if (ext.equals(".itt"))
    {
      return "x-subtitles_itt";
    }
    else if (ext.equals(".properties"))
    {
      return "x-java_properties";
    }
    else if (ext.equals(".resx"))
    {
      return "x-windows_resx";
    }
    else if (ext.equals(".strings"))
    {
      return "x-mac_strings";
    }
    else if (ext.equals(".loc"))
    {
      return "x-string_resource_header";
    }
    else if (ext.equals(".gif") || ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".png") || ext.equals(".bmp") || ext.equals(".tif") || ext.equals(".tiff"))
    {
      return "x-image";
    }
    else if (ext.equals(".svg"))
    {
      return "x-image_svg";
    }
    else if (ext.equals(".txt"))
    {
      return "plaintext";
    }
    else
    {
      // Any unlisted extension returns x-auto, which has no slot in dataType, unless the
      // preference names one of the two formats below. This method maps no extension to either of
      // them.
      if (AppPreferences.format != null && AppPreferences.format.equals("DTP Tagged Text"))
      {
        return "x-taggedtext";
      }
      else if (AppPreferences.format != null && AppPreferences.format.equals("Transit XML File"))
      {
        return "x-transit_xml";
      }
      return "x-auto";
    }
  }

  /**
   * Returns a LinkedHashMap, so keys come back in insertion order. Excel formats get column keys
   * with empty values and NoSegmentation set to false, AutoCAD gets an empty Layers entry, and
   * every other format gets an empty map. The name must match exactly, case included, and must not
   * be null.
   */
  public static Map getFilterOptions(String format)
  {
    Map map = new LinkedHashMap();

    if (format.equals("Ms Excel (*.xlsx)") || format.equals("Tagged Ms Excel (*.xlsx)"))
    {
      map.put("filter:ImportSourceColumn",
          "");
      map.put("filter:ImportTargetColumn",
          "");
      map.put("filter:ImportNotesColumn",
          "");
      map.put("filter:ExportColumn",
          "");
      map.put("filter:NoSegmentation", false);
    }
    else if (format.equals("AutoCAD (*.dxf)"))
    {
      map.put("filter:Layers", "");
    }

    return map;
  }

  public static boolean isSupportedPreviewFormat(String s)
  {
    boolean supp = false;

    // Only the text from the last dot is checked, case sensitive. "report.v2.docx" gives ".docx"
    // and true, while "REPORT.DOCX" or a name without a dot gives false.
    int i = s.lastIndexOf('.');
    if (i != -1)
    {
      s = s.substring(i);
      // After substring, s starts with the only dot it contains, so each endsWith test acts as an
      // exact suffix comparison.
      if (s.endsWith(".docx") || s.endsWith(".xlsx") || s.endsWith(".pptx") || s.endsWith(".odt") ||
          s.endsWith(".ods") || s.endsWith(".odp") || s.endsWith(".odg") || s.endsWith(".html") || s.endsWith(".xml") || s.endsWith(".txt"))
      {
        supp = true;
      }
    }

    return supp;
  }
}
