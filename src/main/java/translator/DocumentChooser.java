/*
 * Picks and opens a translatable document. The no-argument fileOpen shows a file dialog built from
 * the current format preferences and hands the chosen file to the five-argument fileOpen. That
 * method maps the file's extension and the format name to one of the document classes, gives it
 * the main view and asks it to open the file. fileLoad makes the same choice but calls loadFile
 * instead of openFile. Both paths record the file for getSelectedFile and write the format name
 * back to AppPreferences.format, so the next dialog starts from that format.
 */
package translator;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import translator.translatables.AutoCadDocument;
import translator.translatables.FramemakerMIFDocument;
import translator.translatables.GZipDocument;
import translator.translatables.ITTSubtitles;
import translator.translatables.IndesignIDMLDocument;
import translator.translatables.IndesignINXDocument;
import translator.translatables.MSExcelDocument;
import translator.translatables.MSOfficeDocument;
import translator.translatables.MSOfficePPDocument;
import translator.translatables.MSOfficeXMLDocument;
import translator.translatables.OpenOfficeDocument;
import translator.translatables.ResXFile;
import translator.translatables.SRTSubtitles;
import translator.translatables.SVGDocument;
import translator.translatables.TaggedTextDocument;
import translator.translatables.TextDocument;
import translator.translatables.TransitXMLFile;
import translator.translatables.ZipDocument;

public class DocumentChooser 
{	
  /**
   * Extensions, lowercase with a leading dot, that route to ZipDocument; they are compared against
   * an extension that has already been lowercased, so entries must stay lowercase.
   */
  private String[] zipExtentions = {".kwd", ".pages", ".key", ".numbers"};
  
  /**
   * Extensions that route to OpenOfficeDocument; this list is tested after the Microsoft list and
   * before the zip list.
   */
  private String[] ooExtentions =  {".odt", ".ods", ".odp", ".odg", ".sxw"};
  
  /**
   * Extensions that route to the Microsoft Office classes; this list is tested before the
   * OpenOffice and zip lists, so a name ending in one of these never reaches the format-name
   * branches further down.
   */
  private String[] msExtentions = {".docx", ".xlsx", ".pptx", ".docm", ".xlsm"};
  	  
  /**
   * Parent of the open dialog, and the view handed to every document created here through
   * setMainView.
   */
  private MainView topui;
	
  /**
   * Last file passed through either open path or picked in the dialog; getSelectedFile reads it
   * back, and it is null until one of those happens.
   */
  private File file;
	  
  public DocumentChooser(MainView topui)
  { 
	  this.topui = topui;
  }
  
  /**
   * Shows a modal open dialog and, if the user approves, opens the selection with the encoding
   * held in AppPreferences.en (set by the encoding chooser) and with no entry name or filter map.
   */
  public void fileOpen()
  { 
	FileFilters filters = new FileFilters();
	
	String filterName = AppPreferences.format;
	
	JFileChooser fc = new JFileChooser();
	
	// Passes the format type and the last used format name to the filter setup; the description of
	// the filter the user ends with later becomes the format name.
	filters.setFileFilters(FormatChooser.formatType, filterName, fc);
	
    fc.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN DOCUMENT"));
  
    fc.setSelectedFile(new File(""));

    // Starts in the directory remembered from the previous open.
    fc.setCurrentDirectory(new File(AppPreferences.fileDirectory));
    
    fc.repaint();

    if (JFileChooser.APPROVE_OPTION == fc.showOpenDialog(topui))
    {
       FileFilter filter = fc.getFileFilter();
       
       // The filter description doubles as the format name that picks the document class, so
       // filter descriptions must match the strings tested in the five-argument fileOpen.
       String formatName = filter.getDescription();
     
       // The accept-all filter names no format, so it is treated as plain text, which lands in the
       // TextDocument branch with paragraph view turned off.
       if (formatName.equals("All Files"))
       {
          formatName = "Text (*.txt)";
       }
       
       File file = fc.getSelectedFile();
      
       this.file = file;
       
       // Remembered so the next dialog opens in the same folder.
       AppPreferences.fileDirectory = file.getParent();
    
       fileOpen(file, formatName, AppPreferences.en, null, null);    
    }
  }
  
  /**
   * Chooses the document class in a fixed order: first tests on the extension alone (.gz, then the
   * Microsoft, OpenOffice and zip lists), then tests on the format name, mostly together with the
   * extension, and finally TextDocument for anything unmatched. For example "Report.DOCX" gives
   * ".docx", which is in the Microsoft list; with format "Ms Excel (*.xlsx)" it opens as
   * MSExcelDocument, and with any other non-PowerPoint format as MSOfficeDocument. zName and
   * filters are passed only to the classes whose openFile takes them.
   */
  public Resource fileOpen(File file, String formatName, String encoding, String zName, Map filters)
  { 
	this.file = file;
	
	String name = file.getName();
	
	String extention = null;
	
	int i;
	
	// The extension runs from the last dot, so "book.tar.gz" gives ".gz"; a name without a dot
	// gets an empty extension and can only match the branches that test the format name alone.
	if ((i = name.lastIndexOf(".")) != -1)
	{
	   extention = name.substring(i, name.length()).toLowerCase();
	}
	else
	{
    	extention = "";  
	}
    
    // Written before any branch, so the chosen format is remembered even when the fallback branch
    // is taken.
    AppPreferences.format = formatName;
	
	/* Create supported ZIP file extentions */
	
    List ziplist = Arrays.asList(zipExtentions);
		   
	/* Create supported OpenOffice file extentions */
		   
	List oolist = Arrays.asList(ooExtentions);
	
	/* Create supported Microsoft Office file extentions */
	
	List mslist = Arrays.asList(msExtentions);
	
	// Tested on the extension alone, so a .gz file opens as GZipDocument whatever format name was
	// chosen.
	if (extention.equalsIgnoreCase(".gz"))
	{    
       GZipDocument prs = new GZipDocument();
       
       prs.setMainView(topui);
       
       prs.openFile(file, formatName, encoding);
       
       return prs;
   }
   else
   if (mslist.contains(extention))
   {
	  // Within the Microsoft extensions, only the format name picks the handler, so a .docx opened
	  // under the PowerPoint format still gets the PowerPoint handler.
	  if (formatName.equals("Ms PowerPoint (*.pptx)"))
      {
	      MSOfficePPDocument prs = new MSOfficePPDocument();  
	  
	     prs.setMainView(topui);
	   
     	 prs.openFile(file, formatName, encoding, zName, filters);
       
		 return prs;
      }
      else
      if (formatName.equals("Ms Excel (*.xlsx)") || formatName.equals("Tagged Ms Excel (*.xlsx)"))
      {
    	  MSExcelDocument prs = new MSExcelDocument();  
          
    	  prs.setMainView(topui);
         
          prs.openFile(file, formatName, encoding, zName, filters);
  		 
          return prs;
      }
      else
      {      
          MSOfficeDocument prs = new MSOfficeDocument();  
          
          prs.setMainView(topui);
        
          prs.openFile(file, formatName, encoding, zName, filters);
       
          return prs;
      }
   }
   else                                 
   if (oolist.contains(extention))
   {         
	   OpenOfficeDocument prs = new OpenOfficeDocument();  
		
	   prs.setMainView(topui);
	    
	   prs.openFile(file, formatName, encoding, zName, filters);
     
	   return prs;
   }
   else                                
   if (ziplist.contains(extention)) 
   {   
      ZipDocument prs = new ZipDocument();           
      
      prs.setMainView(topui);
     
      prs.openFile(file, formatName, encoding, zName);
      
      return prs;
   }
   else
   if (formatName.equals("Ms Word (*.docx/xml)"))
   {
       MSOfficeXMLDocument prs = new MSOfficeXMLDocument();  
       
       prs.setMainView(topui);
    
       prs.openFile(file, formatName, encoding);
       
       return prs;
   }		
   else
   if ((extention.equalsIgnoreCase(".dxf")) && (formatName.equals("AutoCAD (*.dxf)")))
   {
	  AutoCadDocument prs = new AutoCadDocument();
      
      prs.setMainView(topui);
   
   	  prs.openFile(file, formatName, encoding, filters);
   
   	  return prs;
   }
   else
   if ((extention.equalsIgnoreCase(".inx") && (formatName.equals("Indesign (*.inx)"))))
   {         
      IndesignINXDocument prs = new IndesignINXDocument();    
      
      prs.setMainView(topui);
    
      // The encoding argument is not used here; UTF-8 is passed instead.
      prs.openFile(file, formatName, "UTF-8");
      
      return prs;
   }
   else
   if ((extention.equalsIgnoreCase(".idml") && (formatName.equals("Indesign (*.idml)"))))
   {   
      IndesignIDMLDocument prs = new IndesignIDMLDocument();  
      
      prs.setMainView(topui);
   
      prs.openFile(file, formatName, encoding, zName);
      
      return prs;
   }
   else 
   if (((extention.equalsIgnoreCase(".mif")) && (formatName.equals("Framemaker (*.mif)"))))
   {
       FramemakerMIFDocument prs = new FramemakerMIFDocument();  
      
       prs.setMainView(topui);
   
       prs.openFile(file, formatName, encoding);
     
       return prs;
   } 
   else
   if ((extention.equalsIgnoreCase(".srt")) && (formatName.equals("Subtitles (*.srt)")))
   {
       SRTSubtitles prs = new SRTSubtitles();
      
       prs.setMainView(topui);
   
       prs.openFile(file, formatName, encoding);
     
       return prs;
   }
   else
   if ((extention.equalsIgnoreCase(".itt")) && (formatName.equals("Subtitles (*.itt)")))
   {
       ITTSubtitles prs = new ITTSubtitles();
      
       prs.setMainView(topui);
     
       prs.openFile(file, formatName, encoding);
     
       return prs;
   }
   else
   if ((extention.equalsIgnoreCase(".resx")) && (formatName.equals("Windows .NET Resources (*.resx)")))
   {
       ResXFile prs = new ResXFile();
      
       prs.setMainView(topui);
   
       prs.openFile(file, formatName, encoding);
    
       return prs;
   } 
   else
   if ((extention.equalsIgnoreCase(".svg")) && (formatName.equals("Vector Image (*.svg)")))
   {
      SVGDocument prs = new SVGDocument();
      
      prs.setMainView(topui);
    
      prs.openFile(file, formatName, encoding);
      
      return prs;
   }
   else
   if (formatName.equals("DTP Tagged Text"))
   {
       TaggedTextDocument prs = new TaggedTextDocument();
    
       prs.setMainView(topui);
   
       prs.openFile(file, formatName, encoding);
     
       return prs;
   } 
   else
   if (formatName.equals("Transit XML File"))
   {
	   TransitXMLFile prs = new TransitXMLFile();
      
       prs.setMainView(topui);
   
       // Transit XML is read as UTF-16LE regardless of the requested encoding.
       prs.openFile(file, formatName, "UTF-16LE");
     
       return prs;
   } 
   else
   {	 	   
       // Fallback for every unmatched combination, including a known extension under a different
       // format name, such as a .srt file opened as "Text (*.txt)".
       TextDocument prs = new TextDocument();  
       
       // Plain text format turns paragraph view off; other formats that fall through to here keep
       // the class default.
       if ((formatName != null) && formatName.equals("Text (*.txt)"))
       {
          prs.setParagraphView(false);
       }
     
       prs.setMainView(topui);
     
       prs.openFile(file, formatName, encoding);
     
       return prs;
   }
 }
  
 /**
  * Makes the same choice, in the same order and with the same forced encodings, as the
  * five-argument fileOpen, but calls each handler's loadFile. Unlike fileOpen, the TextDocument
  * fallback here leaves paragraph view at its default.
  */
 public Resource fileLoad(File file, String formatName, String encoding, String zName, Map filters)
 { 
     this.file = file;
	
	 String name = file.getName();
	
	 String extention = null;
	
	 int i;
	
	 // Same last-dot extension rule as in fileOpen, so an undotted name again yields an empty
	 // extension.
	 if ((i = name.lastIndexOf(".")) != -1)
	 {
	    extention = name.substring(i, name.length()).toLowerCase();
	 }
	 else
	 {
    	 extention = "";  
	 }
    
     AppPreferences.format = formatName;
	
     /* Create supported ZIP file extentions */
	
     List ziplist = Arrays.asList(zipExtentions);
		   
	 /* Create supported OpenOffice file extentions */
	   
	 List oolist = Arrays.asList(ooExtentions);
	       
	 /* Create supported Microsoft Office file extentions */
		
	 List mslist = Arrays.asList(msExtentions);

	 if (extention.equalsIgnoreCase(".gz"))
	 {    
		GZipDocument prs = new GZipDocument();
       
		prs.setMainView(topui);
       
		prs.loadFile(file, formatName, encoding);
       
		return prs;
	 }
     else
	 if (mslist.contains(extention))
	 {
	    if (formatName.equals("Ms PowerPoint (*.pptx)"))
        {
  	        MSOfficePPDocument prs = new MSOfficePPDocument();  
  	  
  	        prs.setMainView(topui);
  	   
      	    prs.loadFile(file, formatName, encoding, zName, filters);
        
  		    return prs;
        }
        else
        if (formatName.equals("Ms Excel (*.xlsx)") || formatName.equals("Tagged Ms Excel (*.xlsx)"))
        {
      	    MSExcelDocument prs = new MSExcelDocument();  
              
      	    prs.setMainView(topui);
          
            prs.loadFile(file, formatName, encoding, zName, filters);
            
    		return prs;
        }
        else
        {        
            MSOfficeDocument prs = new MSOfficeDocument();  
            
            prs.setMainView(topui);
         
            prs.loadFile(file, formatName, encoding, zName, filters);
        
            return prs;
        }
	 }
     else                                 
     if (oolist.contains(extention))
     {         
   	     OpenOfficeDocument prs = new OpenOfficeDocument();  
   	  
   	     prs.setMainView(topui);
   	     
   	     prs.loadFile(file, formatName, encoding, zName, filters);
      
   	     return prs;
     }
	 else                                
	 if (ziplist.contains(extention)) 
	 {   
       ZipDocument prs = new ZipDocument();           
       
       prs.setMainView(topui);
      
       prs.loadFile(file, formatName, encoding, zName);
       
       return prs;
     }
	 else
	 if (formatName.equals("Ms Word (*.docx/xml)"))
	 {
         MSOfficeXMLDocument prs = new MSOfficeXMLDocument();  
      
         prs.setMainView(topui);
     
         prs.loadFile(file, formatName, encoding);
         
         return prs;
     }
	 else
	 if ((extention.equalsIgnoreCase(".dxf")) && (formatName.equals("AutoCAD (*.dxf)")))
	 {
	    AutoCadDocument prs = new AutoCadDocument();
      
        prs.setMainView(topui);
    
     	prs.loadFile(file, formatName, encoding, filters);
     
     	return prs;
     }
     else
	 if ((extention.equalsIgnoreCase(".inx") && (formatName.equals("Indesign (*.inx)"))))
	 {         
        IndesignINXDocument prs = new IndesignINXDocument();    
      
        prs.setMainView(topui);
     
        // As in fileOpen, UTF-8 is passed instead of the encoding argument.
        prs.loadFile(file, formatName, "UTF-8");
     
        return prs;
     }
	 else
	 if ((extention.equalsIgnoreCase(".idml") && (formatName.equals("Indesign (*.idml)"))))
	 {   
       IndesignIDMLDocument prs = new IndesignIDMLDocument();  
     
       prs.setMainView(topui);
    
       prs.loadFile(file, formatName, encoding, zName);
     
       return prs;
     }
	 else 
	 if (((extention.equalsIgnoreCase(".mif")) && (formatName.equals("Framemaker (*.mif)"))))
	 {
        FramemakerMIFDocument prs = new FramemakerMIFDocument();  
       
        prs.setMainView(topui);
    
        prs.loadFile(file, formatName, encoding);
      
        return prs;
     } 
	 else
	 if ((extention.equalsIgnoreCase(".srt")) && (formatName.equals("Subtitles (*.srt)")))
	 {
        SRTSubtitles prs = new SRTSubtitles();
       
        prs.setMainView(topui);
    
        prs.loadFile(file, formatName, encoding);
      
        return prs;
     }
     else
	 if ((extention.equalsIgnoreCase(".itt")) && (formatName.equals("Subtitles (*.itt)")))
	 {
       ITTSubtitles prs = new ITTSubtitles();
      
       prs.setMainView(topui);
     
       prs.loadFile(file, formatName, encoding);
     
       return prs;
      }
      else
      if ((extention.equalsIgnoreCase(".resx")) && (formatName.equals("Windows .NET Resources (*.resx)")))
      {
         ResXFile prs = new ResXFile();
      
         prs.setMainView(topui);
    
         prs.loadFile(file, formatName, encoding);
    
         return prs;
      } 
      else
      if ((extention.equalsIgnoreCase(".svg")) && (formatName.equals("Vector Image (*.svg)")))
      {
         SVGDocument prs = new SVGDocument();
      
         prs.setMainView(topui);
       
         prs.loadFile(file, formatName, encoding);
      
         return prs;
      }
      else
      if (formatName.equals("DTP Tagged Text"))
      {
         TaggedTextDocument prs = new TaggedTextDocument();
    
         prs.setMainView(topui);
   
         prs.loadFile(file, formatName, encoding);
     
         return prs;
      } 
      else
      if (formatName.equals("Transit XML File"))
      {
	       TransitXMLFile prs = new TransitXMLFile();
      
           prs.setMainView(topui);
   
           // UTF-16LE is passed instead of the encoding argument.
           prs.loadFile(file, formatName, "UTF-16LE");
     
           return prs;
      } 
      else
      {         	
         TextDocument prs = new TextDocument();  
     
         prs.setMainView(topui);
     
         prs.loadFile(file, formatName, encoding);
     
         return prs;
      }
  }
  
  /**
   * Returns the file from the most recent open, load or dialog selection, or null if none has
   * happened yet.
   */
  public File getSelectedFile()
  {
	  return file;
  }
}
