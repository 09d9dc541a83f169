package translator;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import translator.browser.Browser;

/**
 * The class "Options" represents the Options dialog. The changes are
 * evaluated and saved in the method <b>actionPerformed</b>. Most changes
 * are locally saved as preferences. There are some settings which are
 * more complex and need additional actions, such as machine translation
 * and web service settings. These changes are also implemented here.
 */
public class Options extends JDialog implements ActionListener {
	private JButton jButton1, jButton2, jButton3, jButton4;
	private JButton jButton5, jButton6, segButton;
	private JTextField jTextField1 = null;
	private JTextField jTextField2 = null;
	private JTextField jTextField3 = null;
	private JTextField jTextField4 = null;
	private JTextField jTextField5 = null;
	private JTextField jTextField6 = null;	
	private JTextField jTextField8 = null;
    private JTextField jTextField9 = null;
    private JTextField jTextField10 = null;
    private JTextField jTextField11 = null;
    private JTextField jTextField12 = null;
    private JTextField jTextField13 = null;
    private JTextField jTextField14 = null;
    private JTextField jTextField15 = null;
    private JTextField jTextFieldSwitchPreliminaryMatching = null;
    private JComboBox fieldL1 = null;
    private JComboBox fieldL2 = null;
    private JComboBox fieldL3 = null;
    private JComboBox fieldL4 = null;
    private JComboBox fieldL5 = null;
    private JComboBox fieldL6 = null;
    private JComboBox fieldL7 = null;
    private JComboBox fieldL8 = null;
    
    private JTextField autoFuzzyField = null;
    private JTextField jTextFieldGlossarySave = null;
    private JTextField jTextFieldDBUser = null;
    private JTextField jTextFieldDBField = null;
    private JTextField jTextFieldDBContext = null;
    private JTextField jTextFieldDBNotes = null;
    private JTextField jTextFieldDBRef = null;
    private JTextField jTextFieldDBUser1 = null;
    private JTextField jTextFieldDBUser2 = null;
    private JTextField jTextFieldDBUser3 = null;
    private JTextField bestMatchField = null;
    private JTextField searchDisplayLimitField = null;
    private JTextField removableField = null;
    private JTextField port = null;
    private JTextField replaceSourceField = null;
    private JTextField replaceTargetField = null;
    private JTextField replaceSourceField2 = null;
    private JTextField replaceTargetField2 = null;
    private JTextField replaceSourceField3 = null;
    private JTextField replaceTargetField3 = null;
    private JTextField replacePunctSourceField = null;
    private JTextField replacePunctTargetField = null;
    private JTextField replacePunctSourceField2 = null;
    private JTextField replacePunctTargetField2 = null;
    private JTextField replacePunctSourceField3 = null;
    private JTextField replacePunctTargetField3 = null;
    private JTextField whitespacesField = null;
    
    private JTextField desktopSearchField = null;
    
    private JCheckBox mt= null;
    private JCheckBox mt2= null;
    private JCheckBox mt3= null;
    private JCheckBox mt4= null;
    private JCheckBox mt5= null;
    private JCheckBox mt6= null;
    private JCheckBox mt7= null;
    private JCheckBox mt8= null;
    private JCheckBox webServiceBox = null;
    private JCheckBox webServiceBox2 = null;
    private JCheckBox webServiceBox3 = null;
    private JCheckBox aiServiceBox1 = null;
    private JCheckBox aiServiceBox2 = null;
    private JCheckBox aiServiceBox3 = null;  
    private JCheckBox convertHTMLTagsExportBox = null;
    private JCheckBox clipboardExportBox = null;
    private JCheckBox clipboardBox = null;
    private JCheckBox clipboardNewlineBox = null;
    private JCheckBox multiWordHintsBox = null;
    private JCheckBox prompterCaseAdjustmentBox = null;
    private JCheckBox prompterOverwriteModeBox = null;
    private JCheckBox prompterEditorFont = null;
    private JCheckBox pomptBox = null;
    private JCheckBox correctAABox = null;
    private JCheckBox correctAAPriorityBox = null;
    private JCheckBox maskNTFragmentsBox = null;
    private JCheckBox autosource = null;
	private JCheckBox sourceTransfer = null;
    private JCheckBox noLettersSegmentTransfer = null;
    private JCheckBox nontranslatablesTransfer = null;
	private JCheckBox ignoreSegmentStatusAtImport = null;
    private JCheckBox replaceChars = null;
    private JCheckBox replacePunctChars = null;
    private JCheckBox sharedExportBox = null;
    private JCheckBox autoInsert = null;
    private JCheckBox trimInsert = null;
    private JCheckBox autoTransferNumbers= null;
    private JCheckBox autoTransferTags= null;
    private JCheckBox formatNumbers= null;
    private JCheckBox matchesToCilpboardBox= null;
    private JCheckBox rendezVous = null;
    private JCheckBox rendezVousMode = null;
    private JCheckBox rendezVousRequest = null;
    private JCheckBox tagsBreak = null;
    private JCheckBox autoPilotFixedBox = null;
    private JTextField autoPilotFixedField = null;
    private JTextField autoPilotVariableField= null;
    private JTextField alternativesField = null;
    private JTextField wordSepartorsField = null;

	/** The topui. It is reference to the main frame. */
	public MainView topui;
	
    private String paragraphSeg = "\r\n{1,}|\r{1,}|\n{1,}|\\z";

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jButton1) { // Cancel button clicked
            closeDialog();
        } else if (e.getSource() == jButton2) { // Reset button clicked
        	int mod = e.getModifiers();
        	int i = JOptionPane.showConfirmDialog(this,
                    ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("RESET SETTINGS"), 
                    "", JOptionPane.OK_CANCEL_OPTION);
        	if(i == JOptionPane.YES_OPTION) {
        		if((mod&ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK)
        			topui.resetPreferences2();
        		else if((mod&ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK)
        			Browser.clearPersistentCookieStore();        			
        		else if((mod&ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK)
        			topui.getResourceLoader().clearTemplateMap();
        		else
        			topui.resetPreferences();
        	}
        } else if (e.getSource() == jButton3) { // OK button clicked
        	
            AppPreferences.billing = jTextField1.getText();
            
        	String brow = (String)combo6.getSelectedItem(); 
        	AppPreferences.browser = brow;
        	
        	int i = combo10.getSelectedIndex();
        	AppPreferences.spellChecker = i;
        	
            String user = jTextField9.getText().trim();
        	AppPreferences.userid = user;
        	
        	String tool = desktopSearchField.getText().trim();
        	AppPreferences.desktopSearchTool = tool;
        	
        	String bind = (String)externalEditorsCombo.getSelectedItem();
        	if(!AppPreferences.editorBinding.equals(bind)) {
        		AppPreferences.editorBinding = bind;
        		if(AppPreferences.bindExternalEditor) {
	            	topui.getResourceView().bindExternalEditor(false); // Unbind
	            	topui.getResourceView().bindExternalEditor(true);
        		}	            		
        	}        		      	
        	
        	int ts = combo1.getSelectedIndex();
        	if(ts == 0 )
        		AppPreferences.segmentation = sentenceSeg;
        	else if(ts == 1)
        		AppPreferences.segmentation = paragraphSeg;
            else if(ts == 2)
                AppPreferences.segmentation = tagSeg;
        	else if(ts == 3)
        		AppPreferences.segmentation = wordSeg;
        	else if(ts == 4)
        		AppPreferences.segmentation = docSeg;
        	else {
        		String seg = (String)combo1.getSelectedItem();
        		AppPreferences.segmentation = seg; 	
        	}; 
        	
        	// Set language rules:
        	Object o = segLangs.getSelectedItem();
        	if(o != null) {
        		String SRXlang = o.toString();
            	if(SRXlang.length() > 0) {
            		Segmentation seg = topui.getSegmentation();
            		if(seg != null) {
	            		String lang = seg.getLanguageName();
	            		if(!SRXlang.equals(lang))
	            			seg.setLanguageRules(SRXlang);
            		}
            	}
        	}
        	
        	i = imageExportCombo.getSelectedIndex();
        	AppPreferences.imageExport = i;
        	        	
        	i = combo4.getSelectedIndex();
        	ResourceView rview = topui.getResourceView();
        	if(i != AppPreferences.editorAPI) {
        		AppPreferences.editorAPI = i;
        		if( i > 0 )
        			rview.setTranslatable(i);
        		else {
        			rview.setTranslatable(0);
        			topui.getMainStatusBar().setText("");
        		}   	           		      		
        	}
        	
            String t = (String)dbases.getSelectedItem();	   	           	        	        	
        	if(!t.equals(AppPreferences.database)) {
        		AppPreferences.database = t;
        		rview.setDatabase(t);
        	}
        	
        	AppPreferences.fuzzies = fuzziesCombo.getSelectedIndex() + 1;        	
        	
        	AppPreferences.dbClientCol = jTextFieldDBUser.getText();
        	AppPreferences.dbFieldCol = jTextFieldDBField.getText();	   
        	AppPreferences.dbContextCol = jTextFieldDBContext.getText();	   
        	AppPreferences.dbNotesCol = jTextFieldDBNotes.getText();	
        	AppPreferences.dbURLCol = jTextFieldDBRef.getText();	
        	AppPreferences.dbUser1Col = jTextFieldDBUser1.getText();	
        	AppPreferences.dbUser2Col = jTextFieldDBUser2.getText();	
        	AppPreferences.dbUser3Col = jTextFieldDBUser3.getText();	
        	
        	String item;
        	item = (String)fieldL1.getSelectedItem();
        	if(item.length() > 0)
        		AppPreferences.dbOneCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbOneCol = "";
        	item = (String)fieldL2.getSelectedItem();
        	if(item.length() > 0)
        		AppPreferences.dbTwoCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbTwoCol = "";
        	item = (String)fieldL3.getSelectedItem();
        	if(item.length() > 0) {
        		AppPreferences.dbThreeCol = LanguageCodes.getCode(item);
        	}else
        		AppPreferences.dbThreeCol = "";
        	item = (String)fieldL4.getSelectedItem();
        	if(item.length() > 0)
            	AppPreferences.dbFourCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbFourCol = "";
        	item = (String)fieldL5.getSelectedItem();
        	if(item.length() > 0)
            	AppPreferences.dbFiveCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbFiveCol = "";
        	item = (String)fieldL6.getSelectedItem();
        	if(item.length() > 0)
            	AppPreferences.dbSixCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbSixCol = "";
        	item = (String)fieldL7.getSelectedItem();
        	if(item.length() > 0)
            	AppPreferences.dbSevenCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbSevenCol = "";
        	item = (String)fieldL8.getSelectedItem();
        	if(item.length() > 0)
            	AppPreferences.dbEightCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbEightCol = "";
        	    		   
			// Unicode punctuation
			String pn = jTextField2.getText(); 
			if(pn.indexOf("U+") != -1) {				
				StringBuffer sb = new StringBuffer();		
				Pattern p = Pattern.compile("U\\+\\w{4}");
				Matcher m = p.matcher(pn);
				while(m.find()) {
					String g = m.group(); 
					try {
						int intValue = Integer.parseInt(g.substring(2), 16);
						char c = (char) intValue;
						m.appendReplacement(sb, Character.toString(c));
					}catch (NumberFormatException ex) {
						m.appendReplacement(sb, g);
						JOptionPane.showMessageDialog(this, g + " is not a Unicode number!",
			   	    					"", JOptionPane.ERROR_MESSAGE);
					}			
				}  		
				m.appendTail(sb);
				pn = sb.toString();
			}
			if(!AppPreferences.punctuationString.equals(pn)) {
				Project project = topui.getProjectView().getProject();	
				if(project != null &&  project.getProjectPath() != null) {														
					JOptionPane.showMessageDialog(this, 
						ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THE PREFERENCE!"));
				}	
			}
			
			AppPreferences.punctuationString = pn;
			AppPreferences.punctuation = "[\\Q"+AppPreferences.punctuationString+"\\E]";
			AppPreferences.whitespaceCharacters = whitespacesField.getText();
			if(AppPreferences.whitespaceCharacters.indexOf("U+") != -1) {
				AppPreferences.whitespaceChars = new char[20]; 				
				String[] a = AppPreferences.whitespaceCharacters.split("[, ]*U\\+");
				int k = 0;
				for ( i = 0; i < a.length; i++ ) {
					String hex = a[i];
					if(hex.length() == 4) {
						try {
							int intValue = Integer.parseInt(hex, 16);
							AppPreferences.whitespaceChars[k] = (char) intValue;
						}catch(NumberFormatException ex) {
							JOptionPane.showMessageDialog(this, hex + " is not a Unicode number!",
									"", JOptionPane.ERROR_MESSAGE);
							AppPreferences.whitespaceChars[k] = '\u0000';
							return;
						}
						if(++k == 20)
							break;
					}
				}		
			}			
			AppPreferences.trimNewterm = trimTermBox.isSelected();
			AppPreferences.skipTermWindowButton = skipTermWindowButtonBox.isSelected();
			AppPreferences.skipTermWindowShortcut = skipTermWindowShortcutBox.isSelected();
			AppPreferences.trimNewtermStart = termStartTrimField.getText();
			AppPreferences.trimNewtermEnd = termEndTrimField.getText();
			AppPreferences.fieldsToHideGlossary = fieldsToHideField.getText().trim();
			AppPreferences.removables = removableField.getText();
			AppPreferences.surroundChars = surroundCharsField.getText();
			AppPreferences.surroundChars2 = surroundCharsField2.getText();
			AppPreferences.surroundChars3 = surroundCharsField3.getText();
			
			AppPreferences.forcedPreliminaryMatchingThreshold =
					Integer.parseInt(jTextFieldSwitchPreliminaryMatching.getText().trim());
			AppPreferences.hitsThreshold = 
					Integer.parseInt(jTextField15.getText().trim());
			AppPreferences.hitToAutoThreshold =
					Integer.parseInt(jTextField3.getText().trim());
			AppPreferences.hitInContextToAutoThreshold =
					Integer.parseInt(hitInContextToAutoField.getText().trim());
			AppPreferences.hitToVirtualThreshold =
					Integer.parseInt(jTextField4.getText().trim());
			AppPreferences.subsegmentLimit =
					Integer.parseInt(jTextField13.getText().trim());
			AppPreferences.subsegmentMinimalLength = 
					Integer.parseInt(subsegmentMinimalLengthField.getText().trim());
			AppPreferences.phraseMinLengthDifference = 
                    Integer.parseInt(subsegmentLengthDifferenceField.getText().trim());
			AppPreferences.bestMatch =
					Integer.parseInt(bestMatchField.getText().trim());
			AppPreferences.searchDisplayLimit =
					Integer.parseInt(searchDisplayLimitField.getText().trim());
			AppPreferences.autoapply =
					Integer.parseInt(jTextField5.getText().trim());
			AppPreferences.fuzzyautoapply =
					Integer.parseInt(autoFuzzyField.getText().trim());
			AppPreferences.functionwords =
					Integer.parseInt(jTextField6.getText().trim());
			AppPreferences.autosave =
				    Integer.parseInt(jTextField8.getText().trim());
			AppPreferences.mautosave =
					Integer.parseInt(jTextField12.getText().trim());
			AppPreferences.gautosave =
					Integer.parseInt(jTextFieldGlossarySave.getText().trim());
			AppPreferences.pompterStart =
					Integer.parseInt(jTextField10.getText().trim());
			AppPreferences.prompterMinimalWordLength =					
					Integer.parseInt(jTextField11.getText().trim());
			AppPreferences.prompterMultipleWords =
					multiWordHintsBox.isSelected();
			AppPreferences.prompterCaseAdjustment = 
					prompterCaseAdjustmentBox.isSelected();			
			AppPreferences.prompterReplaceWords = prompterOverwriteModeBox.isSelected();
			AppPreferences.prompterEditorFont = prompterEditorFont.isSelected();
			AppPreferences.pagesize =
					Integer.parseInt(jTextField14.getText().trim());
			AppPreferences.compareTargets = compareTargetsBox.isSelected();
			AppPreferences.segmentTags = tagsBreak.isSelected();
			AppPreferences.sharedExport = sharedExportBox.isSelected();
			AppPreferences.autosource = autosource.isSelected();
			AppPreferences.copysource = 
					sourceTransfer.isSelected();
            AppPreferences.transferNontranslatables = 
                    nontranslatablesTransfer.isSelected();
            AppPreferences.transferNoLetters = 
                    noLettersSegmentTransfer.isSelected();
			AppPreferences.ignoreSegmentStatusAtImport = 
					ignoreSegmentStatusAtImport.isSelected();			
			AppPreferences.smartSelection = smartSelectionBox.isSelected();
			AppPreferences.autonumbers = 
					autoTransferNumbers.isSelected();
			AppPreferences.autotags = 
					autoTransferTags.isSelected();
			AppPreferences.autoInsertion =
					autoInsert.isSelected();
			AppPreferences.trimInsertion = trimInsert.isSelected();
			AppPreferences.formatnumbers = 
					formatNumbers.isSelected();				
			
			if(pomptBox.isSelected()) {
				if(!AppPreferences.prompter) {
					SourceView sview = topui.getSourceView();
					sview.updatePrompter();	
					AppPreferences.prompter = true;
				}				
			}else {
				if(AppPreferences.prompter) {
					SourceView sview = topui.getSourceView();
					sview.removePrompter();	
					AppPreferences.prompter = false;
				}
			}				
			
			o = textShortcutsCombo.getSelectedItem();
			if(o != null) {
				String s = o.toString();
				if(!s.equalsIgnoreCase(AppPreferences.textShortcutsFile)) {
					AppPreferences.textShortcutsFile = s;
					if(AppPreferences.prompter) {
						ResourceView rv = topui.getResourceView();
						TextShortcuts sh = rv.getTextShortcuts();
						sh.loadShortcuts();
						
					}
				}
			}
			
			o = placeablesCombo.getSelectedItem();
			if(o != null) {
				String s = o.toString();
				if(!s.equalsIgnoreCase(AppPreferences.placeablesFile)) {
					AppPreferences.placeablesFile = s;
					Placeables.loadPlaceables();					
				}
			}
			
			//MT
			
			if(mt6.isSelected()) {
				ResourceView rv = topui.getResourceView();	
				MT deepl = rv.getMT6();								
				if(AppPreferences.mt6 == -1) {
					AppPreferences.mt6 = 1;
					rv.setMT6("DeepL");
				}else {
					// already existing
					if(deepl != null && AppPreferences.deeplAPIKey.length() > 0) {
						deepl.setAPIKey(AppPreferences.deeplAPIKey);	
					}			
				}				
			}else {
				topui.getResourceView().setMT6("");
				AppPreferences.mt6 = -1;
			}
			if(mt.isSelected()) {
				ResourceView rv = topui.getResourceView();				
				MT google = rv.getMT();									
				if(AppPreferences.mt == -1) {
					AppPreferences.mt = 1;
					rv.setMT("Google");
				}else {
					// already existing
					if(google != null && AppPreferences.googleAPIKey.length() > 0) {
						google.setAPIKey(AppPreferences.googleAPIKey);						
					}			
				}				
			}else {
				AppPreferences.mt = -1;
				topui.getResourceView().setMT("");
			}
			if(mt2.isSelected()) {
				ResourceView rv = topui.getResourceView();
				MT bing = rv.getMT2();								
				if(AppPreferences.mt2 == -1) {
					AppPreferences.mt2 = 1;
					rv.setMT2("Bing");
				}else {
					// already existing
					if(bing != null && AppPreferences.bingAPIKey.length() > 0) {
						bing.setAPIKey(AppPreferences.bingAPIKey);	
					}			
				}				
			}else {
				AppPreferences.mt2 = -1;
				topui.getResourceView().setMT2("");
			}
			if(mt3.isSelected()) {
				ResourceView rv = topui.getResourceView();
				rv.getMT3();				
				if(AppPreferences.mt3 == -1) {
					AppPreferences.mt3 = 1;
					rv.setMT3("MyMemory");
				}					
			}else {
				AppPreferences.mt3 = -1;
				topui.getResourceView().setMT3("");
			}
			if(mt5.isSelected()) {
				ResourceView rv = topui.getResourceView();
				MT yandex = rv.getMT5();				
				if(AppPreferences.mt5 == -1) {
					AppPreferences.mt5 = 1;
					rv.setMT5("Yandex");
				}else {
					// already existing
					if(yandex != null && AppPreferences.yandexAPIKey.length() > 0) {
						yandex.setAPIKey(AppPreferences.yandexAPIKey);	
					}			
				}				
			}else {
				AppPreferences.mt5 = -1;
				topui.getResourceView().setMT5("");
			}
			
			if(mt7.isSelected()) {
				ResourceView rv = topui.getResourceView();
				MT watson = rv.getMT7();				
				if(AppPreferences.mt7 == -1) {
					AppPreferences.mt7 = 1;
					rv.setMT7("Watson");					
				}else {
					// already existing
					if(watson != null && AppPreferences.watsonAPIKey.length() > 0) {
						watson.setAPIKey(AppPreferences.watsonAPIKey);						
					}			
				}				
			}else {
				AppPreferences.mt7 = -1;
				topui.getResourceView().setMT7("");
			}
			
			if(mt8.isSelected()) {
				ResourceView rv = topui.getResourceView();
				MT amazon = rv.getMT8();				
				if(AppPreferences.mt8 == -1) {
					AppPreferences.mt8 = 1;
					rv.setMT8("Amazon");					
				}else {
					// already existing
					if(amazon != null && AppPreferences.amazonAPIAccessKey.length() > 0) {
						amazon.setAPIKey(AppPreferences.amazonAPIAccessKey);						
					}			
				}				
			}else {
				AppPreferences.mt8 = -1;
				topui.getResourceView().setMT8("");
			}

			if(mt4.isSelected()) {
				ResourceView rv = topui.getResourceView();								
				if(AppPreferences.mt4 == -1) {
					AppPreferences.mt4 = 1;
					rv.setMT4("SlateDesktop");
				}
			}else {
				AppPreferences.mt4 = -1;
				topui.getResourceView().setMT4("");
			}
			
			// Web Services
			
			if(webServiceBox != null) {				
				if(webServiceBox.isSelected()) {
					if(AppPreferences.webServiceTMTown != null && AppPreferences.webServiceTMTown.length() == 0) {
						ResourceView rv = topui.getResourceView();						
						AppPreferences.webServiceTMTown = "TMTown";
						rv.setTMTownService(AppPreferences.webServiceTMTown);						
					}			
				}else {
					if(AppPreferences.webServiceTMTown.length() > 0) {
						AppPreferences.webServiceTMTown = "";
						topui.getResourceView().setTMTownService(AppPreferences.webServiceTMTown);
					}			
				}
			}

			if(webServiceBox2 != null) {			
				if(webServiceBox2.isSelected()) {
					if(AppPreferences.webServiceProz != null && AppPreferences.webServiceProz.length() == 0) {
						ResourceView rv = topui.getResourceView();
						AppPreferences.prozUIClosed = false;
						AppPreferences.webServiceProz = "Proz";
						rv.setProzService(AppPreferences.webServiceProz);						
					}			
				}else {
					if(AppPreferences.webServiceProz.length() > 0) {
						AppPreferences.webServiceProz = "";
						topui.getResourceView().setProzService(AppPreferences.webServiceProz);
					}			
				}
			}
			if(webServiceBox3 != null) {			
				if(webServiceBox3.isSelected()) {
					if(AppPreferences.webServiceAmazonPolly == -1) {
						ResourceView rv = topui.getResourceView();
						AppPreferences.webServiceAmazonPolly = 1;
						rv.setAmazonTTSService(AppPreferences.webServiceAmazonPolly);						
					}			
				}else {
					if(AppPreferences.webServiceAmazonPolly != -1) {
						AppPreferences.webServiceAmazonPolly = -1;
						topui.getResourceView().setAmazonTTSService(AppPreferences.webServiceAmazonPolly);
					}			
				}
			}
			
			// AI Services ChatGPT	
			AppPreferences.aiServiceChatGPT = aiServiceBox1.isSelected();
			// Claude	
			AppPreferences.aiServiceClaude = aiServiceBox2.isSelected();
			// Gemini
			AppPreferences.aiServiceGemini = aiServiceBox3.isSelected();
			
			if(AppPreferences.aiServiceChatGPT || AppPreferences.aiServiceClaude || AppPreferences.aiServiceGemini) {
				if(AppPreferences.aiServices == -1) {
					ResourceView rv = topui.getResourceView();
					AppPreferences.aiServices = 1;
					rv.setCTLinguist(AppPreferences.aiServices);						
				}			
			}else {
				if(AppPreferences.aiServices != -1) {
					AppPreferences.aiServices = -1;
					topui.getResourceView().setCTLinguist(AppPreferences.aiServices);
				}			
			}			

			AppPreferences.maskNontranslatables = maskNTFragmentsBox.isSelected();
			AppPreferences.correctAA = correctAABox.isSelected();
			AppPreferences.correctAAPriority = correctAAPriorityBox.isSelected();
			boolean sensitive = clipboardBox.isSelected();
			if(sensitive != AppPreferences.clipboard) {
				rview.setClipboardSensitive(sensitive);
				AppPreferences.clipboard = sensitive;
			}			
			AppPreferences.convertCustomTags = convertHTMLTagsExportBox.isSelected();
			AppPreferences.clipboardReplaceNewline = clipboardNewlineBox.isSelected();
			AppPreferences.clipboardHTMLExport = clipboardExportBox.isSelected();
			AppPreferences.clipboardTarget = combo9.getSelectedIndex();
			
			if(rendezVous.isSelected()) {
				if(!AppPreferences.server) {
					AppPreferences.port = Integer.parseInt(port.getText().trim());										
					AppPreferences.server = true;
					MainClass.startServer();															
				}				
			}else {
				if(AppPreferences.server) {
					AppPreferences.server = false;
					MainClass.stopServer();	
				}
			}
			
			if(rendezVousMode.isSelected()) {
				if(!AppPreferences.readonlyServer) {
					AppPreferences.readonlyServer = true;
				}
			}else {
				if(AppPreferences.readonlyServer) {
					AppPreferences.readonlyServer = false;
				}
			}
			
			if(rendezVousRequest.isSelected()) {
				if(!AppPreferences.request) {
					AppPreferences.request = true;
				}
			}else {
				if(AppPreferences.request) {
					AppPreferences.request = false;
				}
			}
			
			AppPreferences.wordStemMemoryLookup = lookUpMemoryWordStemsBox.isSelected();
			AppPreferences.wordStemGlossaryLookup = lookUpGlossaryWordStemsBox.isSelected();
			boolean pm = glossPrefixMatch.isSelected();
			if(pm != AppPreferences.glossaryPrefixMatch) {
				AppPreferences.glossaryPrefixMatch = pm;
				ResourceView rv = topui.getResourceView();  
				if(rv != null) {
					rv.reloadGlossaries();
				}
			}
			AppPreferences.memPrefixLength = Integer.parseInt(prefixLenghTextField.getText().trim());
			AppPreferences.wordDividers = wordSepartorsField.getText();
			AppPreferences.alternativesSeparator = alternativesField.getText();
			AppPreferences.sortMatches = sortMatchesBox.isSelected();
			AppPreferences.consistencyCheckGlossary = consistencyCheckGlossaryBox.isSelected();
			AppPreferences.verticalGlossaryDisplay = itemGlossaryDisplay.isSelected();
			AppPreferences.displayLongestGlossaryMatchOnly = itemGlossaryLongestMatchDisplay.isSelected();			
			AppPreferences.terminalTool = terminalToolBox.isSelected();
			if(autoPilotFixedBox.isSelected())
				AppPreferences.autopilotDelayMode = true;
			else
				AppPreferences.autopilotDelayMode = false;
			AppPreferences.autopilotDelayFixed = Integer.parseInt(autoPilotFixedField.getText().trim());
			AppPreferences.autopilotDelayVariable = Integer.parseInt(autoPilotVariableField.getText().trim());
			if(AppPreferences.autopilot) {
				WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
				if(manager != null)
					manager.setTimerDelay(AppPreferences.autopilotDelayFixed);
			}			
			
			AppPreferences.replaceAtTransfer = replaceChars.isSelected();
			if(AppPreferences.replaceAtTransfer) {
				String s = replaceSourceField.getText();
				if(s.length() > 0)
					AppPreferences.replaceSourceChars = s;
				s = replaceSourceField2.getText();
				if(s.length() > 0)
					AppPreferences.replaceSourceChars += ("/-/" + s);
				s = replaceSourceField3.getText();
				if(s.length() > 0)
					AppPreferences.replaceSourceChars += ("/-/" + s);
				
				s = replaceTargetField.getText();
				if(s.length() > 0)
					AppPreferences.replaceTargetChars = s;
				s = replaceTargetField2.getText();
				if(s.length() > 0)
					AppPreferences.replaceTargetChars += ("/-/" + s);
				s = replaceTargetField3.getText();
				if(s.length() > 0)
					AppPreferences.replaceTargetChars += ("/-/" + s);
				WorkflowView.setReplacementArrays(
						AppPreferences.replaceSourceChars, AppPreferences.replaceTargetChars);
			}
			
			AppPreferences.replacePunctAtTransfer = replacePunctChars.isSelected();
			if(AppPreferences.replacePunctAtTransfer) {
				String s = replacePunctSourceField.getText();
				if(s.length() > 0)
					AppPreferences.replacePunctSourceChars = s;
				s = replacePunctSourceField2.getText();
				if(s.length() > 0)
					AppPreferences.replacePunctSourceChars += ("/-/" + s);
				s = replacePunctSourceField3.getText();
				if(s.length() > 0)
					AppPreferences.replacePunctSourceChars += ("/-/" + s);
				
				s = replacePunctTargetField.getText();
				if(s.length() > 0)
					AppPreferences.replacePunctTargetChars = s;
				s = replacePunctTargetField2.getText();
				if(s.length() > 0)
					AppPreferences.replacePunctTargetChars += ("/-/" + s);
				s = replacePunctTargetField3.getText();
				if(s.length() > 0)
					AppPreferences.replacePunctTargetChars += ("/-/" + s);
				
				WorkflowView.setPunctReplacementArrays(
						AppPreferences.replacePunctSourceChars, AppPreferences.replacePunctTargetChars);
			}
			
			AppPreferences.qaTermMatch = comboQAMatch.getSelectedIndex();
			AppPreferences.qaTermAccuracy = (Integer)comboQAMatchAccuracy.getSelectedItem();
			AppPreferences.qaLengthDifference = (Integer)comboQALengthDifference.getSelectedItem();
			AppPreferences.qaMaxLength = Integer.parseInt(fieldQAMaxLength.getText().trim());
			AppPreferences.qaLengthDifferenceChars = 
					Integer.parseInt(fieldQALengthDifferenceChars.getText().trim());
			AppPreferences.qaSpellCheckAcronymsLength = 
					Integer.parseInt(fieldQAAcronymsLength.getText().trim());	
			AppPreferences.qaRegEx = qaRegExBox.isSelected();
			AppPreferences.qaCaseMatch = qaCaseMatchBox.isSelected();
			AppPreferences.qaGlossaryDuplicates = qaDuplicatesBox.isSelected();
			AppPreferences.qaWholewords = qaWholewordsBox.isSelected();
			AppPreferences.qaCheckedSegments = qaCheckedSegmentsBox.isSelected();
			AppPreferences.qaFilteredSegments = qaFilteredSegmentsBox.isSelected();
			AppPreferences.qaSpellCheckIgnoreAcronyms = 
					qaSpeckCheckUpperCaseWordsBox.isSelected();
			AppPreferences.memCaseMatch = memCaseMatch.isSelected();
			AppPreferences.caseAdaptation = caseAdaptBox.isSelected();
			AppPreferences.caseAdaptationSentence = caseAdaptBoxSentence.isSelected();
			AppPreferences.fragmentAdjustment = fragmentAdjustBox.isSelected();
			AppPreferences.fragmentAdjustmentMT = fragmentAdjustMTBox.isSelected();
			AppPreferences.fuzzyCorrector = fuzzyAutoCorrectionBox.isSelected();
			AppPreferences.matchesToClipboard = matchesToCilpboardBox.isSelected();
			
			AppPreferences.propagate = autopropagateToOtherSegmentsBox.isSelected();
            AppPreferences.propagateAcrossDocuments = autopropagateToOtherFilesBox.isSelected();
            AppPreferences.propagateToCurrentSegment = autopropagateToCurrentSegmentBox.isSelected();
            AppPreferences.propagateNumbers = autopropagateNumbersBox.isSelected();
            AppPreferences.propagateNontranslatables = autopropagateNontranslatablesBox.isSelected();			
            AppPreferences.propagateForwardOnly = autopropagateForwardOnlyBox.isSelected();
            AppPreferences.propagateFromLockedSegments = autopropagateFromLockedSegmentsBox.isSelected();
            AppPreferences.propagateStatus = autopropagateStatusBox.isSelected();
            
            String jm = javaMemoryField.getText().trim();
            if(!jm.equals(AppPreferences.javaMemory)) {
            	// javaMemoryField has another value than the stored memory
            	// so we try to save the new value to the config file
            	try{
                    int i5 = Integer.parseInt(jm);
                    AppPreferences.javaMemory = jm;
                    boolean success = saveConfigFile(i5);
                    if(!success) {
                    	// try to create the file(s)
                    	if(AppPreferences.operatingSystem == 1)
                    		saveUnixConfigFile(i5);
                    	else if(AppPreferences.operatingSystem == 2)
                    		saveUnixConfigFile(i5);
                    	else
                    		saveWindowsConfigFile(i5);
                   }
                   JOptionPane.showMessageDialog(this, 
                			ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE JAVA SETTINGS."));
                }catch(NumberFormatException ex) {
                	JOptionPane.showMessageDialog(this, "Java memory size is not a correct number.",
                			"Number Format Exception", JOptionPane.ERROR_MESSAGE);
                }            	                          
            }                              

			// Update services
            DashboardView dv = topui.getDashboardView();
            if(dv != null) {
            	dv.setServices(true);
            }                        
			// Close window
			closeDialog();
			
		}else if (e.getSource() == jButton4) { //Check prices button clicked
			BillingChooser dlg = new BillingChooser(topui,
					jTextField1,
					ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE YOUR RATE"),
					true);
			Dimension dlgSize = dlg.getPreferredSize();
			Dimension frmSize = topui.getSize();
			Point loc = topui.getLocationOnScreen();
			dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
			dlg.setVisible(true);
		}else if (e.getSource() == jButton5) { //Show app info button clicked
			int item = combo4.getSelectedIndex();
			if (item == 1) {
				String ipath = AppPreferences.packagePath +
				   "infos/editors/OpenOffice.res";
				NewResource dlg = new NewResource(topui,
						  ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("APPLICATION CONNECTION") + " - LibreOffice",
						  ipath,
						  7);
				Dimension dlgSize = dlg.getPreferredSize();
				Dimension frmSize = topui.getSize();
				Point loc = topui.getLocationOnScreen();
				dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
				dlg.setVisible(true);

			}
		}else if (e.getSource() == jButton6) { //Show db info button clicked
			int count = dbases.getItemCount();
			int index = dbases.getSelectedIndex();
			String item = (String)dbases.getSelectedItem();
			if(index < count - 1) {
				String ipath = AppPreferences.packagePath +
						"infos/databases/" + item + ".res";
				NewResource dlg = new NewResource(topui,
						  ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("DATABASE INFORMATION"),
						  ipath,
						  -1);
				Dimension dlgSize = dlg.getPreferredSize();
				Dimension frmSize = topui.getSize();
				Point loc = topui.getLocationOnScreen();
				dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
				dlg.setVisible(true);
			}
		}else if (e.getSource() == segButton) { //Edit rules button clicked
			String item = combo1.getSelectedItem().toString();
			if(item.endsWith(".srx")) {
				Segmentation seg = topui.getSegmentation();		
				
		    	List list = seg.getChildren("srx");
		    	if(list != null) {
		    		XMLElement elem = (XMLElement) list.get(0);
		    		list = elem.getChildren("body"); 
		    		if(list != null) {	    	
			    		elem = (XMLElement) list.get(0);		    		
			    		int i = showXMLElement(elem);
			    		if(i == 1) {
			    			// Save edited rules:
			    			seg.setLanguagePattern(AppPreferences.fileSLang);
			    			seg.saveRules(); 
			    		}
		    		} 
		    	}
			}
		}
	}
	

}
