package translator;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.ai.CTLinguist;
import translator.browser.WebResourceFX;
import translator.database.DatabaseView;
import translator.mt.AmazonTranslate;
import translator.mt.Bing;
import translator.mt.DeepL;
import translator.mt.Google;
import translator.mt.IBMWatson;
import translator.mt.MyMemory;
import translator.mt.SlateDesktop;
import translator.mt.Yandex;
import translator.web.AmazonTTS;
import translator.web.Proz;
import translator.web.TMTown;

public class ResourceView {

    private MainView topui;
    
    /**
     * Points at the service most recently created by any of the setters below.
     */
    private Resource resource;

    private GlossaryResource glossary;
    /**
     * Holds web resources of any kind; only WebResourceFX entries are considered for MT lookups.
     */
    private List webresources;
    /**
     * Maps a location string to its Translatable, and is created lazily on the first add.
     */
    private HashMap translatables;
    /**
     * Fallback editor used when neither the current tab nor the active resource is Translatable.
     */
    private Translatable translatable;
    
    private MT mt;
    private MT mt2;
    private MT mt3;
    private MT mt4;
    private MT mt5;
    private MT mt6;
    private MT mt7;
    private MT mt8;
    
    private TMTown tmTown;
    private Proz proz;
    private CTLinguist linguist;
    private AmazonTTS amazonTTS;

    private Terminal terminal;
    
    /**
     * Kept as a field, unlike the other menu items, so the reload item stays reachable after the
     * menu is built.
     */
    JMenuItem reloadGloss;

    /**
     * Mirrors the Glossaries-folder checkbox and sets its initial state each time the menu is
     * built.
     */
    private boolean mergeGlossaries;

	/**
	 * Browses and adds all glossaries to menu.
	 *
	 * @param file glossary folder
	 * @param jMenu menu to fill
	 * @param startLevel start level
	 */
	private void setGlossaries(File file, JMenu jMenu, int startLevel) {
		File[] files = file.listFiles();
		// Sorting gives a stable, name-ordered menu regardless of the order the file system
		// returns entries in.
		Arrays.sort(files); //sort file lists
		int level = startLevel;
		for(int i = 0; i < files.length; i++) {
			file = files[i];
			String fileName = file.getName();
			if(file.isDirectory()) {
				String name;
				String menuName = "";
				// At the top level, only the folder named Glossaries is descended into. Other
				// folders are skipped, but .res files at the top level still get menu items.
				if(level == 0) {
					if(!fileName.equals("Glossaries")) {
						continue;
					}
					else {
						name = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES");
						menuName = "MenuGlossaryGlossaries";
					}
				}
				else if(fileName.equals("Examples")) {
					name = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXAMPLES");
				}
				else {
					name = fileName;
				}
				JMenu jm = new JMenu(name);
				if(!menuName.isEmpty()) {
					jm.setName(menuName);
				}
				if(level > 0) {
					FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FOLDER, jm.getFont().getSize(), jm.getForeground());
					jm.setIcon(ficon);
				}
				// Folders are inserted at index 0, so they sit above the file items. Since the
				// list is sorted ascending and each folder goes to the top, folders end up in
				// reverse name order.
				jMenu.insert(jm, 0);
				// Recursion passes the entry index plus one as the child's start level, so every
				// nested call has a level above zero. The Glossaries filter and the action items
				// below run only for the top call.
				setGlossaries(file, jm, i+1);
			}
			else {
				if(fileName.endsWith(".res")) {
					final String fname = fileName.substring(0, fileName.lastIndexOf("."));
					final String dictionaryPath = file.getPath();
					JMenuItem jch = new JMenuItem(new AbstractAction(fname) {
						String name = fname;
						String path = dictionaryPath;
						@Override
						public void actionPerformed(ActionEvent event) {
							topui.getResourceLoader().prepareResources(path);
						}
					});	
					FontIcon ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, jch.getFont().getSize(), jch.getForeground());
					jch.setIcon(ficon);

					// The separator goes in every sixth index of the whole sorted listing, not
					// every sixth .res item. Folders and non-.res files count toward i too, so
					// groups can hold fewer than six items.
					if(i > 0 && i % 6 == 0) jMenu.addSeparator();
					jMenu.add(jch);
				}
			}
		}
		//Glossary actions
		if (level == 0) {
			//Glossary info
			JMenuItem jminfo = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("EDIT GLOSSARY INFO")) {
				@Override
				public void actionPerformed(ActionEvent event) {
					String ipath = null;
					Resource r = topui.getTabView().getCurrentResource();
					if(r != null && (r instanceof GlossaryResource)) {
						glossary = (GlossaryResource)r;
					}
					else {
						// chooseGlossary is expected to leave its pick in the glossary field. If
						// nothing is chosen the field stays null and nothing is edited.
						chooseGlossary();
					}
					if(glossary != null) {
						ipath = glossary.getInfoPath();
						if(ipath != null) {
							editGlossaryInfo(ipath);
						}
						// Cleared after use so the next action starts fresh and cannot reuse this
						// choice.
						glossary = null;
					}
				}
			});
			jminfo.setName("MenuGlossaryEditGlossaryInfo");
			//Save glossary
			JMenuItem jmsave = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("SAVE GLOSSARY")) {
				@Override
				public void actionPerformed(ActionEvent event) {
					saveGlossaries();
				}
			});
			jmsave.setName("MenuGlossarySaveGlossary");

			//Save Glossary As
			JMenuItem jmsaveas = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("SAVE GLOSSARY AS")+"...") {
				@Override
				public void actionPerformed(ActionEvent event) {
					TabView tv = topui.getTabView();
					Resource r = tv.getCurrentResource();
					if(r != null && (r instanceof DictionaryResource)) {
						DictionaryResource d  = (DictionaryResource)r;
						//save as
						d.saveAsResource();
					}
					else {
						chooseGlossary();
						if(glossary != null)
							glossary.saveAsResource(); //saves DicitionaryResource
						// Reset even when nothing was chosen, for the same reason as in the info
						// action.
						glossary = null;
					}
				}
			});
			jmsaveas.setName("MenuGlossarySaveGlossaryAs");

			JMenuItem newGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("NEW GLOSSARY")+"...");
			newGloss.setName("MenuGlossaryNewGlossary");
			newGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					newGlossary(true); //new Glossary
				}
			});	
			JMenuItem addGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("ADD GLOSSARY")+"...");
			addGloss.setName("MenuGlossaryAddGlossary");
			addGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					newGlossary(false); //import glossary
				}
			});	
			JCheckBoxMenuItem mergeGlossariesCheckBox = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("GLOSSARIES FOLDER"));
			mergeGlossariesCheckBox.setName("MenuGlossaryMergeGlossaries");
			mergeGlossariesCheckBox.setSelected(mergeGlossaries);
			//Merges glossaries from Glossaries Folder
			mergeGlossariesCheckBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					int i = e.getStateChange();
					// A state change of 1 is ItemEvent.SELECTED; any other change clears the flag.
					if(i == 1) {
						mergeGlossaries = true;
					}
					else {
						mergeGlossaries = false;
					}
				}
			});	
			JMenuItem joinGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("JOIN GLOSSARY")+"...");
			joinGloss.setName("MenuGlossaryJoinGlossary");
			joinGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							joinGlossary();
						}
					});
				}
			});	
			JMenuItem importExcelGlossary = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("IMPORT MS EXCEL GLOSSARY..."));
			importExcelGlossary.setName("MenuGlossaryImportMSExcelGlossary");
			importExcelGlossary.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							importExcelGlossary();
						}
					});
				}
			});	

			JMenuItem mergeGlossTargets = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("MERGE GLOSSARY TARGETS"));
			mergeGlossTargets.setName("MenuGlossaryMergeAlternativeTranslations");
			mergeGlossTargets.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							mergeGlossaryTargets();
						}
					});
				}
			});	
			JMenuItem sortGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("SORT GLOSSARY"));
			sortGloss.setName("MenuGlossarySortGlossEntriesAlphabetically");
			sortGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
    						sortGlossary(0);
						}
					});
				}
			});	
			JMenuItem sortGlossLength = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("SORT GLOSSARY BY LENGTH"));
			sortGlossLength.setName("MenuGlossarySortGlossEntriesByLengthAlphabetically");
			sortGlossLength.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
    						sortGlossary(1);
						}
					});
				}
			});	
			JMenuItem removeDuplicateEntries = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("REMOVE DUPLICATE ENTRIES"));
			removeDuplicateEntries.setName("MenuGlossaryRemoveDuplicateEntries");
			removeDuplicateEntries.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							removeDuplicateEntries();
						}
					});
				}
			});	
			JMenuItem removeSourceEqualsTargetEntries = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("REMOVE SOURCE=TARGET"));
			removeSourceEqualsTargetEntries.setName("MenuGlossaryRemoveSrcEqualsTrg");
			removeSourceEqualsTargetEntries.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							removeSourceEqualsTargetEntries();
						}
					});
				}
			});	
			reloadGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("RELOAD GLOSSARY"));
			reloadGloss.setName("MenuGlossaryReloadGlossary");
			// The accelerator is set only when a key stroke is configured for this entry.
			KeyStroke ks = KeyPreferences.getKeyStroke("k90");
			if(ks != null) reloadGloss.setAccelerator(ks);
			reloadGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							//reload glossaries
							reloadGlossary();
							//search current selected unit
							Project p = topui.getProjectView().getProject();
							if(p != null) {
								int i = p.getCurrenTUIndex();
								// After reloading, the current unit is edited again as "#<index>"
								// so glossary matches are refreshed. An index of -1 means no unit
								// is selected, and then nothing is re-edited.
								if(i != -1) {
									p.edit("#"+Integer.toString(i));
								}
							}
						}
					});
				}
			});	
			JMenuItem editGloss = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("EDIT GLOSSARY"));
			editGloss.setName("MenuGlossaryEditGlossary");
			editGloss.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					viewGlossary();
				}
			});

			jMenu.addSeparator();
			jMenu.add(newGloss);
			jMenu.addSeparator();
			jMenu.add(addGloss);
			jMenu.add(mergeGlossariesCheckBox);
			jMenu.add(joinGloss);
			jMenu.add(importExcelGlossary);
			jMenu.addSeparator();
			jMenu.add(mergeGlossTargets);
			jMenu.add(sortGloss);
			jMenu.add(sortGlossLength);
			jMenu.addSeparator();
			jMenu.add(removeDuplicateEntries);
			jMenu.add(removeSourceEqualsTargetEntries);
			jMenu.addSeparator();
			jMenu.add(reloadGloss);
			jMenu.add(editGloss);
			jMenu.add(jminfo);
			jMenu.addSeparator();
			jMenu.add(jmsave);
			jMenu.add(jmsaveas);
		}
	}
        
	/**
	 * Creates and prepares TMTown
	 *
	 * @param resource ID
	 */	
	public void setTMTownService(final String id) {
		// A null or empty id disables TMTown. Any other id builds and connects a new instance on
		// every call, and resource is left pointing at it.
		if(id != null && id.length() > 0) {
			TMTown t = new TMTown();
			// The main view is set before connecting so the service has it during
			// connectToService.
			t.setMainView(topui);
			t.connectToService();
			tmTown = t;
			resource = t;
		}
		else {
			tmTown = null;
		}
	}
	
	/**
	 * Gets TMTown
	 *
	 * @return TMTown
	 */	
	public TMTown getTMTownService() {
		return tmTown;
	}
	
	/**
	 * Creates and prepares Proz.com
	 *
	 * @param resource ID
	 */	
	public void setProzService(final String id) {
		// Same rule as TMTown: a null or empty id disables Proz, and anything else replaces it
		// with a freshly connected instance.
		if(id != null && id.length() > 0) {
			Proz p = new Proz();
			p.setMainView(topui);
			p.connectToService();
			proz = p;
			resource = p;
		}
		else {
			proz = null;
		}
	}
	
	/**
	 * Gets Proz.com
	 *
	 * @return Proz
	 */	
	public Proz getProzService() {
		return proz;
	}
	
	/**
	 * Creates and prepares CTLinguist
	 *
	 * @param resource ID number
	 */	
	public void setCTLinguist(final int cpt) {
		// Only -1 disables the linguist; any other value, including 0, enables it. The speak
		// button is added on every enabling call.
		if(cpt != -1) {
			CTLinguist chat = new CTLinguist();
			chat.setMainView(topui);
			linguist = chat;
			resource = chat;
			topui.getSourceView().addSpeakButton();
		}
		else {
			linguist = null;
		}
	}

	/**
	 * Gets CTLinguist if already available.
	 *
	 * @return CTLinguist
	 */	
	public CTLinguist getCTLinguist() {
		return linguist;
	}
	
	/**
	 * Creates and prepares Amazon TTS
	 *
	 * @param resource ID number
	 */	
	public void setAmazonTTSService(final int tts) {
		// Only -1 disables Amazon TTS; any other value creates and connects a new instance.
		if(tts != -1) {
			AmazonTTS atts = new AmazonTTS();
			atts.setMainView(topui);
			atts.connectToService();
			amazonTTS = atts;
			resource = atts;
		}
		else {
			amazonTTS = null;
		}
	}

	/**
	 * Gets Amazon TTS Service if already available.
	 *
	 * @return AmazonTTS
	 */	
	public AmazonTTS getAmazonTTSService() {
		return amazonTTS;
	}
	
	
	/**
	 * Creates and prepares MT,<br>
	 * Google
	 */	
	public void setMT(final String mtr) {
		// Each MT setter follows this rule: a null or empty argument clears that slot, and any
		// other value replaces it with a new instance. The argument's content is not otherwise
		// used.
		if(mtr != null && mtr.length() > 0) {
			//initiate MT
			Google g = new Google();
			g.setMainView(topui);
			mt = g;
			resource = g;
			// The stored key is applied only when it is non-empty. Otherwise the service keeps
			// whatever key it starts with.
			if(AppPreferences.googleAPIKey.length() > 0)
				mt.setAPIKey(AppPreferences.googleAPIKey);
		}
		else {
			mt = null;
		}
	}
	
	/**
	 * Creates and prepares MT2,<br>
	 * Bing
	 */	
	public void setMT2(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT2
			Bing g = new Bing();
			g.setMainView(topui);
			mt2 = g;
			resource = g;
			if(AppPreferences.bingAPIKey.length() > 0)
				mt2.setAPIKey(AppPreferences.bingAPIKey);
		}
		else {
			mt2 = null;
		}
	}

	/**
	 * Creates and prepares MT3,<br>
	 * MyMemory
	 */
	public void setMT3(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT3	
			MyMemory g = new MyMemory();
			g.setMainView(topui);
			mt3 = g;
			resource = g;
		}
		else {
			mt3 = null;
		}
	}
	
	/**
	 * Creates and prepares MT4.
	 */
	public void setMT4(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT4	
			SlateDesktop g = new SlateDesktop();
			g.setMainView(topui);
			mt4 = g;
			resource = g;
		}
		else {
			mt4 = null;
		}
	}
	
	/**
	 * Creates and prepares MT5.
	 */
	public void setMT5(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT5
			Yandex y = new Yandex();
			y.setMainView(topui);
			mt5 = y;
			resource = y;
			if(AppPreferences.yandexAPIKey.length() > 0)
				mt5.setAPIKey(AppPreferences.yandexAPIKey);
		}
		else {
			mt5 = null;
		}
	}
	
	/**
	 * Creates and prepares MT6,<br>
	 * DeepL Translator
	 */
	public void setMT6(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT6
			DeepL d = new DeepL();
			d.setMainView(topui);
			mt6 = d;
			resource = d;
			if(AppPreferences.deeplAPIKey.length() > 0)
				mt6.setAPIKey(AppPreferences.deeplAPIKey);
		}
		else {
			mt6 = null;
		}
	}
	
	/**
	 * Creates and prepares MT7,<br>
	 * IBM Watson Language Translator
	 */
	public void setMT7(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT7
			IBMWatson d = new IBMWatson();
			d.setMainView(topui);
			mt7 = d;
			resource = d;
			if(AppPreferences.watsonAPIKey.length() > 0)
				mt7.setAPIKey(AppPreferences.watsonAPIKey);
		}
		else {
			mt7 = null;
		}
	}
	
	/**
	 * Creates and prepares MT8,<br>
	 * Amazon Translate
	 */
	public void setMT8(final String mtr) {
		if(mtr != null && mtr.length() > 0) {
			//initiate MT8
			AmazonTranslate d = new AmazonTranslate();
			d.setMainView(topui);
			mt8 = d;
			resource = d;
			if(AppPreferences.amazonAPIAccessKey.length() > 0)
				mt8.setAPIKey(AppPreferences.amazonAPIAccessKey);
		}
		else {
			mt8 = null;
		}
	}
	
	/**
	 * Gets MT (Google).
	 *
	 * @return MT
	 */
	public MT getMT() {
		return mt;
	}
	
	/**
	 * Gets MT2 (Bing).
	 *
	 * @return MT
	 */
	public MT getMT2() {
		return mt2;
	}
	
	/**
	 * Gets MT3 (MyMemory).
	 *
	 * @return MT3
	 */
	public MT getMT3() {
		return mt3;
	}
	
	/**
	 * Gets MT4, Slate Desktop.
	 *
	 * @return MT4
	 */
	public MT getMT4() {
		return mt4;
	}
	
	/**
	 * Gets MT5, Yandex.
	 *
	 * @return MT5
	 */
	public MT getMT5() {
		return mt5;
	}
	
	/**
	 * Gets MT6, DeepL Translator.
	 *
	 * @return MT6
	 */
	public MT getMT6() {
		return mt6;
	}
	
	/**
	 * Gets MT7, IBM WatsonLanguage Translator.
	 *
	 * @return MT7
	 */
	public MT getMT7() {
		return mt7;
	}
	
	/**
	 * Gets MT8, Amazon Translate.
	 *
	 * @return MT8
	 */
	public MT getMT8() {
		return mt8;
	}

	/**
	 * Gets an MT web resource (WebResourceFX) whose address contains the given address.
	 *
	 * @param String address
	 * @return WebResourceFX or null
	 */
	public WebResourceFX getMTWebResource(String address) {
		if(webresources != null) {
			Iterator iterator = webresources.iterator();
			while(iterator.hasNext()) {
				Object next = iterator.next();
				if(next instanceof WebResourceFX) {
					WebResourceFX wr = (WebResourceFX)next;
					if(wr.isMTWebResurces()) {
						String addr = wr.getResourceAddress();
						// This is a substring match that returns the first MT web resource in list
						// order. An empty address matches any resource whose address is not null,
						// because indexOf("") is 0.
						if(addr != null && addr.indexOf(address) != -1) {
							return wr;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Opens a Terminal
	 */	
	public void openTerminal() {
		// Each call builds a new Terminal, and the previous one is only dereferenced.
		terminal= new Terminal(topui);
	}
	
	/**
	 * Closes Terminal
	 */	
	public void closeTerminal() {
		// This drops the reference only; nothing is called on the Terminal.
		terminal= null;
	}
	
	/**
	 * Prepares Database
	 *
	 * @param String database
	 */	
	public void setDatabase(String base) {
		// For example, a base of "Sales" reads packagePath + "infos/databases/Sales.res".
		String ipath = AppPreferences.packagePath+"infos/databases/"+base+".res";
		ResourceInfo ri = new ResourceInfo(ipath);
		DatabaseView dview = topui.getDatabaseView();
		dview.prepareDatabase(ri);
	}
	
	
	
	/**
	 * Returns the open Translatable resources by location
	 *
	 * @return HashMap
	 */	
	public HashMap getTranslatables() {
		return translatables;
	}
	
	/**
	 * Adds a new Translatable resource
	 *
	 * @param Translatable
	 */	
	public void addTranslatable(Translatable t) {
		if(translatables == null) {
			translatables = new HashMap();
		}
		String loc = t.getLocation();
		if(loc != null) {
			// Entries are keyed by location, so adding a second Translatable with the same
			// location replaces the first. One with a null location is never stored.
			translatables.put(loc, t);
		}
	}
	
	public Translatable getTranslatable(String path) {
		if(translatables != null) {
			Set set = translatables.keySet();
			Iterator it = set.iterator();
			while(it.hasNext()) {
				Object object = it.next();
				String loc = object.toString();
				// The scan compares each key's string form with path and returns the first stored
				// match.
				if(path.equals(loc)) {
					Translatable tr = (Translatable)translatables.get(loc);
					if(tr != null) {
						return tr;
					}
				}
			}
		}
		return null;
	}

	
	/**
	 * Removes Translatable resource
	 *
	 * @param Translatable
	 */	
	public void removeTranslatable(Translatable t) {
		if(translatables != null) {
			String loc = t.getLocation();
			if(loc != null) {
				// A Translatable with a null location was never stored, so there is nothing to
				// remove.
				translatables.remove(loc);
			}
		}
	}
	
	/**
	 * Prepares the OpenOffice editor resource if editor is 1,
	 * otherwise sets Translatable to null.
	 *
	 * @param int editor
	 */	
	public void setTranslatable(int editor) {
		if(editor == 1) {
			String ipath = AppPreferences.packagePath+"infos/editors/OpenOffice.res";
			topui.getResourceLoader().prepareResources(ipath);
		}
		else {
			// Any value other than 1 turns off the external editor and drops the stored
			// Translatable. Choosing 1 only loads the OpenOffice info and does not assign
			// translatable here.
			AppPreferences.editorAPI = 0;
			translatable = null;
		}
	}
	
	/**
	 * Gets a Translatable resource (Text Editor) if already initialized.
	 *
	 * @return Translatable
	 */	
	public Translatable[] getTranslatable() {
		// The result always has length 2. Slot 0 is filled first; slot 1 is set only when both
		// sides of a synchronized pair are Translatable.
		Translatable[] tr = new Translatable[2];
		//get left and right resources if they are editable
		//get current resource first
		Resource resource = topui.getTabView().getCurrentResource();
		if(resource != null) {
			if(resource instanceof Translatable) { //current tabbed resource
				tr[0] = (Translatable)resource;
				// A directly Translatable tab returns at once with slot 1 left null.
				return tr;
			}
			else if(resource instanceof SynchronizedResource) { //tabbed resources
				SynchronizedResource jr = (SynchronizedResource)resource;
				Object o1 = jr.getLeftResource();
				Object o2 = jr.getRightResource();
				if(o1 instanceof Translatable) {
					tr[0] = (Translatable)o1;
				}
				if(o2 instanceof Translatable) {
					if(tr[0] == null) {
						tr[0] = (Translatable)o2;
					}
					else {
						tr[1] = (Translatable)o2;
					}
				}
			}
		}
		// Both slots are null only when neither the tab nor its pair gave an editable side, so the
		// active resource is tried next.
		if(tr[0] == null && tr[1] == null) { //no tabbed resources
			//get left and right resources of the active resource if they are editable
			resource = topui.getActiveResource();
			if(resource != null) {
				if(resource instanceof Translatable) {
					tr[0] = (Translatable)resource;
					return tr;
				}
				else if(resource instanceof SynchronizedResource) {
					SynchronizedResource jr = (SynchronizedResource)resource;
					Object o1 = jr.getLeftResource();
					Object o2 = jr.getRightResource();
					if(o1 instanceof Translatable) {
						tr[0] = (Translatable)o1;
					}
					if(o2 instanceof Translatable) {
						if(tr[0] == null) {
							tr[0] = (Translatable)o2;
						}
						else {
							tr[1] = (Translatable)o2;
						}
					}
				}
			}
		}
		if(tr[0] == null && tr[1] == null) {
			// This fallback can still leave both slots null when no editor resource has been
			// stored.
			tr[0] = translatable;
		}
		return tr;
	}

}
