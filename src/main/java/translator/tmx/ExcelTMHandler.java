package translator.tmx;

import java.io.File;

import translator.translatables.MSExcelDocument;

/** The MS Excel parser.
*/
public class ExcelTMHandler {

  Memory memory;

  /** Constructor <p>
   * @param memory
   */
  public ExcelTMHandler (Memory memory) {
	this.memory = memory;
  }

  /**
   * parse
   * @param file File
   */
  public void parse(File file) {
      MSExcelDocument res = new MSExcelDocument();
      // Converts the workbook with UTF-8 encoding.
      res.setConversion();
      res.loadFile(file,"Ms Excel (*.xlsx)","UTF-8",null,null);
      // With no memory the file is still loaded but nothing is stored.
      if(memory != null) {
        res.toMemory(memory);
      }
  }
}
