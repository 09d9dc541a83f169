/*
 * Builds the Task menu of bulk operations and carries each one out over the units of the project
 * currently open in the project view. Most segment handlers pick a routine by the document loaded,
 * checking XLIFF first, then TTX, then TMX, and run it over the units the view currently exposes;
 * XLIFF routines usually skip locked or non-translatable units. Segment actions are then followed
 * by showActionResults and projectToSave, which flag the documents as unsaved and set the autosave
 * status. TMX cleanup actions work on the project's own memory or, when there is none, on each
 * local memory reported ready after MemoryView's task dialog. Three checkbox items write straight
 * into static AppPreferences flags.
 */
package translator;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import translator.hunspell.HunSpellChecker;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.tmx.SegmentSplitter;
import translator.tmx.TMX;
import translator.tmx.TMXUnit;
import translator.tmx.TMXUnitVariant;
import translator.tmx.TMXView;
import translator.ttx.ProcessTTXUnit;
import translator.ttx.TTX;
import translator.ttx.TTXUnit;
import translator.xliff.AltTrans;
import translator.xliff.ProcessXLIFFUnit;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

public class TaskView {
	
	/**
	 * Main window: it supplies the project, memory, resource and workflow views, the spell checker
	 * and the frequencer, and is the parent of every message dialog shown here.
	 */
	private MainView topui;
	/**
	 * Built once by the constructor through setActionMenu; getMenu hands out this same instance on
	 * every call.
	 */
	private JMenu actionMenu;
	/**
	 * Captured once at construction, but getProject() is asked again inside each action, so every
	 * action works on whatever project is loaded when the item is clicked.
	 */
	private ProjectView prview;
	
	/**
	 * topui must already return a project view here, because prview is read before the menu is
	 * built and every handler depends on it.
	 */
	public TaskView(MainView topui) {
		this.topui = topui;
		this.prview = topui.getProjectView();
		setActionMenu();		
	}
	
	public JMenu getMenu() {
		return actionMenu;
	}
	
	/**
	 * Every item gets a label looked up in translator/Bundle for the user's locale, plus a fixed
	 * component name that stays the same whatever the language. Items are created first and
	 * attached to submenus only at the end, so the order of the add calls below decides the
	 * visible order.
	 */
	private void setActionMenu() {
		actionMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("TASK"));		

		JMenuItem removeTargetsMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REMOVE TARGET SEGMENTS"));		
		removeTargetsMenu.setName("MenuTaskRemoveTargetSegments");
		// Each segment action runs in three steps: the change itself, then showActionResults, then
		// projectToSave. The last step marks the documents unsaved, so a new action added here
		// needs all three steps to be kept in the same place.
		removeTargetsMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				removeTargets();
				showActionResults();
				projectToSave();
			}
		});
		
		JMenuItem removeTargetsAsSourcesMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REMOVE TARGET THE SAME AS SOURCE"));		
		removeTargetsAsSourcesMenu.setName("MenuTaskRemoveTargetSegmentsSameAsSource");
		removeTargetsAsSourcesMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				removeTargetSameAsSource();
				showActionResults();
				projectToSave();
			}
		});	
		
		JMenuItem removeNotesMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REMOVE NOTES"));
		removeNotesMenu.setName("MenuTaskRemoveNotes");
		removeNotesMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				removeNotes();
				showActionResults();
				projectToSave();
			}
		});	
		
		JMenuItem removeATMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REMOVE ALTERNATIVE TRANSLATIONS"));
		removeATMenu.setName("MenuTaskRemoveAlternativeTranslations");
		removeATMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				removeATs();
				showActionResults();
				projectToSave();
			}
		});
		
		JMenuItem resetMatchStatusMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("RESET SEGMENTS MATCH STATUS"));		
		resetMatchStatusMenu.setName("MenuTaskResetSegmentsMatchStatus");
		resetMatchStatusMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				resetMatchStatus();
				showActionResults();
				projectToSave();
			}
		});	
		JMenuItem resetStateMenu = new JMenuItem(
    		ResourceBundle.getBundle("translator/Bundle",
    		AppPreferences.getUserLocale()).getString("RESET SEGMENTS STATUS"));
		resetStateMenu.setName("MenuTaskResetSegmentsStatus");
		resetStateMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				resetState();
				showActionResults();
				projectToSave();
		}
		});
		
		JMenuItem checkedStatusMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("SET CHECKED STATUS FOR SEGMENTS"));
		checkedStatusMenu.setName("MenuTaskSetCheckedForTargetSegs");
		checkedStatusMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				// State code 1 is the "checked" level: setStateXliff maps it to signed-off,
				// ManuallyConfirmed, m:confirmed=1 or Studio Translated, depending on the XLIFF
				// flavour.
				setState(1);
				showActionResults();
				projectToSave();
			}
		});	
		JMenuItem translatedStatusMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("SET APPROVED STATUS FOR SEGMENTS"));
		translatedStatusMenu.setName("MenuTaskSetTranslatedForTargetSegs");
		translatedStatusMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				// State code 2 is the "approved" level: setStateXliff maps it to approved="yes",
				// Reviewer1Confirmed or Studio ApprovedTranslation; MXLIFF and TMX units get no
				// attribute change for this code.
				setState(2);
				showActionResults();
				projectToSave();
			}
		});
		
		JMenuItem lockMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("LOCK SEGMENTS"));
		lockMenu.setName("MenuTaskLockSegments");
		lockMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				// Locking applies to any XLIFF project, while setLock lets unlocking through only
				// for CafeTran XLIFF.
				setLock(true);
				showActionResults();
				projectToSave();
			}
		});	
		
		JMenuItem unlockMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("UNLOCK SEGMENTS"));
		unlockMenu.setName("MenuTaskUnlockSegments");
		unlockMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				setLock(false);
				showActionResults();
				projectToSave();
			}
		});

		JMenuItem bookmarkMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("BOOKMARK SEGMENTS"));
		bookmarkMenu.setName("MenuTaskBookmarkSegments");
		bookmarkMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				setBookmark();
				showActionResults();
				projectToSave();
			}
		});	
		
		JMenuItem unbookmarkMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REMOVE BOOKMARKS"));
		unbookmarkMenu.setName("MenuTaskUnBookmarkSegments");
		unbookmarkMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				unsetBookmark();
				showActionResults();
				projectToSave();
			}
		});	
		
		JMenuItem acceptAllChangesMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("ACCEPT ALL TRACKED CHANGES"));
		acceptAllChangesMenu.setName("MenuTaskAcceptAllChanges");
		acceptAllChangesMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {			
				manageTrackedChanges(true);
				showActionResults();
				projectToSave();
			}
		});	
		
		JMenuItem rejectAllChangesMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REJECT ALL TRACKED CHANGES"));
		rejectAllChangesMenu.setName("MenuTaskRejectAllChanges");
		rejectAllChangesMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {			
				manageTrackedChanges(false);
				showActionResults();
				projectToSave();
			}
		});
		
		JMenuItem trimLeadingSpacesTargetMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("TRIM LEADING TARGET SPACES"));
		trimLeadingSpacesTargetMenu.setName("MenuTaskTrimLeadingSpacesInTargetSegs");
		trimLeadingSpacesTargetMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {								
				trimLeadingTargetSpaces();
				showActionResults();
				projectToSave();
			}
		});
		
		JMenuItem trimTrailingSpacesTargetMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("TRIM TRAILING TARGET SPACES"));
		trimTrailingSpacesTargetMenu.setName("MenuTaskTrimTrailingSpacesInTargetSegs");
		trimTrailingSpacesTargetMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {								
				trimTailingTargetSpaces();
				showActionResults();
				projectToSave();
			}
		});

		JMenuItem copySourceToTargetsMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("TRANSFER SOURCE SEGMENTS TO TARGET SEGMENTS"));		
		copySourceToTargetsMenu.setName("MenuTaskTransferSourceToTarget");
		copySourceToTargetsMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				copySourceToTarget();
				showActionResults();
				projectToSave();
			}
		});	
		
		JMenuItem copyNoLettersToTargetsMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("TRANSFER SEGMENTS WITH NO LETTERS TO TARGET"));
		copyNoLettersToTargetsMenu.setName("MenuTaskTransferSegsWithNoLettersToTarget");
		copyNoLettersToTargetsMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				copyNoLettersToTarget();
				showActionResults();
				projectToSave();
			}
		});	
		
		JMenuItem copyNonTranslatablesToTargetMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("TRANSFER NON-TRANSLATABLE SEGMENTS TO TARGET"));		
		copyNonTranslatablesToTargetMenu.setName("MenuTaskTransferNonTranslatableSegsToTarget");
		copyNonTranslatablesToTargetMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				copyNonTranslatablesToTarget();
				showActionResults();
				projectToSave();
			}
		});
		
		JMenuItem deleteTMXUnitsMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REMOVE TMX FILTERED TRANSLATION UNITS"));		
		deleteTMXUnitsMenu.setName("MenuTaskRemoveTMXUnitsFiltered");
		deleteTMXUnitsMenu.addActionListener(new ActionListener() {
			// With a TMX project this deletes the units in the view's filtered or glued list.
			// Otherwise, for an XLIFF project, it deletes from each ready local memory the
			// exact-source units whose target equals the XLIFF target. deleteUnitsTMX returns -1
			// when there is nothing to work on, and that result, like 0, shows no count message.
			public void actionPerformed(ActionEvent e) {
				TMX tmx = prview.getProject().getTMX();
				if (tmx != null) {	
					int d = deleteUnitsTMX(tmx, null);
					// The segment filter is reset even when no unit was deleted or -1 came back,
					// so the view never keeps showing units that were taken out of the memory.
					topui.resetSegmentsFilter();
					if (d > 0) {
						String m = Integer.toString(d) + " Translation Units deleted.";
						JOptionPane.showMessageDialog(topui, m);
					}
				} else {
					XLIFF xliff = prview.getProject().getXLIFF();
					if (xliff != null) {
						MemoryView mv = topui.getMemoryView();
						List mems = mv.getLocalMemories();	
						if (mems.size() > 0) {						
							// The task dialog is opened before the loop; afterwards only memories
							// whose isTaskReady is true are processed, and each one gets its own
							// count message.
							mv.startTaskDialog(mems);						
							Iterator it = mems.iterator();						
							while (it.hasNext()) {
								Memory m = (Memory)it.next();
								if (m.isTaskReady()) {
									tmx = m.getTMX();
									if (tmx != null) {										
										int d = deleteUnitsTMX(tmx, xliff);
										if (d > 0) {
											String mes = Integer.toString(d) + " Translation Units deleted in " + m.getName();
											JOptionPane.showMessageDialog(topui, mes);
										}
									}
								}
							}									
							topui.resetSegmentsFilter();
						}
					}
				}
			}
		});
		
		JMenuItem deleteDuplicateTMXUnitsMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REMOVE TMX DUPLICATE TRANSLATION UNITS"));		
		deleteDuplicateTMXUnitsMenu.setName("MenuTaskRemoveDuplicateTMXUnits");
		deleteDuplicateTMXUnitsMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				// Unlike the filtered delete, this fallback to local memories runs whenever the
				// project has no TMX, whether or not an XLIFF is loaded.
				TMX tmx = prview.getProject().getTMX();
				if (tmx != null) {	
					deleteDuplicateUnitsTMX(tmx);
				} else {
					MemoryView mv = topui.getMemoryView();
					List mems = mv.getLocalMemories();	
					if (mems.size() > 0) {						
						mv.startTaskDialog(mems);						
						Iterator it = mems.iterator();						
						while (it.hasNext()) {
							Memory m = (Memory)it.next();
							if (m.isTaskReady()) {
								tmx = m.getTMX();
								if (tmx != null) {									
									deleteDuplicateUnitsTMX(tmx);
								}
							}
						}
					}
				}
			}
		});
				
		JMenuItem deleteDuplicateSourceTMXUnitsMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REMOVE TMX DUPLICATE SOURCE TRANSLATION UNITS"));		
		deleteDuplicateSourceTMXUnitsMenu.setName("MenuTaskRemoveTMXUnitsWithDupeSrcSegs");
		deleteDuplicateSourceTMXUnitsMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				TMX tmx = prview.getProject().getTMX();
				if (tmx != null) {	
					deleteDuplicateSourceSegmentsTMX(tmx);
				} else {
					MemoryView mv = topui.getMemoryView();
					List mems = mv.getLocalMemories();	
					if (mems.size() > 0) {						
						mv.startTaskDialog(mems);						
						Iterator it = mems.iterator();						
						while (it.hasNext()) {
							Memory m = (Memory)it.next();
							if (m.isTaskReady()) {
								tmx = m.getTMX();
								if (tmx != null) {									
									deleteDuplicateSourceSegmentsTMX(tmx);
								}
							}
						}
					}
				}
			}
		});
		
		JMenuItem deleteTMXUnitsSourceLikeTargetMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REMOVE TMX TRANSLATION UNITS WITH SOURCE=TARGET"));		
		deleteTMXUnitsSourceLikeTargetMenu.setName("MenuTaskRemoveTMXUnitsWithSrcEqualTrg");
		deleteTMXUnitsSourceLikeTargetMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				TMX tmx = prview.getProject().getTMX();
				if (tmx != null) {				
					deleteUnitsTMXTargetSameAsSource(tmx);
				}  else {
					MemoryView mv = topui.getMemoryView();
					List mems = mv.getLocalMemories();	
					if (mems.size() > 0) {						
						mv.startTaskDialog(mems);						
						Iterator it = mems.iterator();						
						while (it.hasNext()) {
							Memory m = (Memory)it.next();
							if (m.isTaskReady()) {
								tmx = m.getTMX();
								if (tmx != null) {									
									deleteUnitsTMXTargetSameAsSource(tmx);
								}
							}
						}
					}
				}
			}
		});
		
		JMenuItem deleteTMXUnitsNoLettersMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REMOVE TMX TRANSLATION UNITS WITH NO LETTERS"));		
		deleteTMXUnitsNoLettersMenu.setName("MenuTaskRemoveTMXUnitsWithNoLetters");
		deleteTMXUnitsNoLettersMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				TMX tmx = prview.getProject().getTMX();
				if (tmx != null) {
					deleteNoLettersUnitsTMX(tmx);
				}  else {
					MemoryView mv = topui.getMemoryView();
					List mems = mv.getLocalMemories();	
					if (mems.size() > 0) {						
						mv.startTaskDialog(mems);						
						Iterator it = mems.iterator();						
						while (it.hasNext()) {
							Memory m = (Memory)it.next();
							if (m.isTaskReady()) {
								tmx = m.getTMX();
								if (tmx != null) {									
									deleteNoLettersUnitsTMX(tmx);
								}
							}
						}
					}
				}
			}
		});

		JMenuItem replaceInternalTagsWithSpaceTMXUnitsMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REPLACE TMX INTERNAL TAGS WITH SPACE"));		
		replaceInternalTagsWithSpaceTMXUnitsMenu.setName("MenuTaskReplaceTMXInternalTagsWithSpace");
		replaceInternalTagsWithSpaceTMXUnitsMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				TMX tmx = prview.getProject().getTMX();
				if (tmx != null) {				
					replaceInternalTagsWithSpace(tmx);
				} else {
					MemoryView mv = topui.getMemoryView();
					List mems = mv.getLocalMemories();
					if (mems.size() > 0) {						
						mv.startTaskDialog(mems);						
						Iterator it = mems.iterator();						
						while (it.hasNext()) {
							Memory m = (Memory)it.next();
							if (m.isTaskReady()) {
								tmx = m.getTMX();
								if (tmx != null) {									
									replaceInternalTagsWithSpace(tmx);
								}
							}
						}
					}
				}
			}
		});
		
		JMenuItem splitTMXUnitsMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("SPLIT TMX UNITS"));		
		splitTMXUnitsMenu.setName("MenuTaskSplitTMXUnits");
		splitTMXUnitsMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {	
				SegmentSplitter dlg = new SegmentSplitter(topui,
						ResourceBundle.getBundle("translator/Bundle", 
						AppPreferences.getUserLocale()).getString("SPLIT TMX UNITS"));
				Dimension dlgSize = dlg.getPreferredSize();
				Dimension frmSize = topui.getSize();
				Point loc = topui.getLocationOnScreen();
				// Centres the dialog on the main window: x = (frame width − dialog width) / 2 +
				// frame x. For example, a frame 1000 wide at x 100 and a dialog 400 wide give 300
				// + 100 = 400.
				dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
				dlg.setVisible(true);	
			}
		});
		
		JMenuItem setTMXUnitsPropertyMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("SET PROPERTY FOR TMX UNITS"));		
		setTMXUnitsPropertyMenu.setName("MenuTaskSetPropertyForTMXUnits");
		setTMXUnitsPropertyMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {		
				// Type and value are read right after the chooser is built. Both must be non-null,
				// and an empty type ends the action before any memory is touched.
				PropertyChooser chooser = new PropertyChooser(topui, 
						ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
						.getString("CHOOSE PROPERTY"));
				String type = chooser.getPropertyType();
				String value = chooser.getPropertyValue();
				if (type != null && value != null) {
					if (type.length() == 0) return;
					TMX tmx = prview.getProject().getTMX();
					if (tmx != null) {
						setPropertyForUnitsTMX(tmx, type, value);
					} else {
						MemoryView mv = topui.getMemoryView();
						List mems = mv.getLocalMemories();	
						if (mems.size() > 0) {						
							mv.startTaskDialog(mems);						
							Iterator it = mems.iterator();						
							while (it.hasNext()) {
								Memory m = (Memory)it.next();
								if (m.isTaskReady()) {
									tmx = m.getTMX();
									if (tmx != null) {											
										setPropertyForUnitsTMX(tmx, type, value);
									}
								}
							}
						}
					}
				}
			}
		});
		
		JMenuItem removeTMXUnitsPropertyMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("REMOVE PROPERTY FROM TMX UNITS"));		
		removeTMXUnitsPropertyMenu.setName("MenuTaskRemovePropertyFromTMXUnits");
		removeTMXUnitsPropertyMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {		
				// Here an empty type is not rejected. A type of "*" makes
				// removePropertyForUnitsTMX drop every prop element, and an empty value or "*"
				// drops every prop of the chosen type.
				PropertyChooser chooser = new PropertyChooser(topui, 
						ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
						.getString("CHOOSE PROPERTY"));
				String type = chooser.getPropertyType();
				String value = chooser.getPropertyValue();
				if (type != null && value != null) {					
					TMX tmx = prview.getProject().getTMX();
					if (tmx != null) {
						removePropertyForUnitsTMX(tmx, type, value);
					} else {
						MemoryView mv = topui.getMemoryView();
						List mems = mv.getLocalMemories();	
						if (mems.size() > 0) {						
							mv.startTaskDialog(mems);						
							Iterator it = mems.iterator();						
							while (it.hasNext()) {
								Memory m = (Memory)it.next();
								if (m.isTaskReady()) {
									tmx = m.getTMX();
									if (tmx != null) {											
										removePropertyForUnitsTMX(tmx, type, value);
									}
								}
							}
						}
					}
				}
			}
		});
		
		JMenuItem mispelledWordsMenu = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("LIST WORDS WITH UNKNOWN SPELLING"));
		mispelledWordsMenu.setName("MenuTaskListWordsWithUnknownSpelling");
		mispelledWordsMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {								
				// invokeLater queues the scan as a separate event on the Swing event thread, so it
				// starts only after this menu action has returned.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()	{
						extractMisspelledWords();		
					}
				});
			}
		});
		
		JMenuItem extractFrequentWordsMenu1 = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("FREQUENT WORDS SORTED BY FREQUENCY"));
		extractFrequentWordsMenu1.setName("MenuTaskFrequentWordsSortFrequency");
		extractFrequentWordsMenu1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {								
				SwingUtilities.invokeLater(new Runnable() {
					public void run()	{
						// The sort code goes straight to Frequencer.showAllFreqWords: 0 for by
						// frequency, 1 for by length and 2 for alphabetical, matching the three
						// item labels.
						extractFrequentWords(0);
					}
				});
			}
		});
		
		JMenuItem extractFrequentWordsMenu2 = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("FREQUENT WORDS SORTED BY LENGTH"));
		extractFrequentWordsMenu2.setName("MenuTaskFrequentWordsSortLength");
		extractFrequentWordsMenu2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				SwingUtilities.invokeLater(new Runnable() {
					public void run()	{
						extractFrequentWords(1);
					}
				});				
			}
		});
		
		JMenuItem extractFrequentWordsMenu3 = new JMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("FREQUENT WORDS SORTED ALPHABETICALLY"));
		extractFrequentWordsMenu3.setName("MenuTaskFrequentWordsSortAlphabetical");
		extractFrequentWordsMenu3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				SwingUtilities.invokeLater(new Runnable() {
					public void run()	{
						extractFrequentWords(2);
					}
				});				
			}
		});

		
		final JCheckBoxMenuItem uniqueFWOnly = new JCheckBoxMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("SHOW ONLY UNKNOWN FREQUENT WORDS"));
		uniqueFWOnly.setName("MenuTaskFrequentWordsShowOnlyUnknown");
		// The checkbox only writes the static AppPreferences.uniqueFrequentTerms flag; any code
		// that reads the flag sees the new value from the next time it reads it.
		uniqueFWOnly.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					AppPreferences.uniqueFrequentTerms = true;
				} else {
					AppPreferences.uniqueFrequentTerms = false;
				}
			}
		});
		// The initial state is set after the listener is attached, so a stored true fires the
		// listener once and writes the same value back; the next two checkboxes set their state
		// before attaching.
		uniqueFWOnly.setSelected(AppPreferences.uniqueFrequentTerms);
		
		final JCheckBoxMenuItem freqToGlossaryMenu = new JCheckBoxMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("ADD FREQUENT WORDS TO GLOSSARY"));
		freqToGlossaryMenu.setName("MenuTaskFrequentWordsAddToGlossary");
		freqToGlossaryMenu.setSelected(AppPreferences.frequentTermsToGlossary);
		freqToGlossaryMenu.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					AppPreferences.frequentTermsToGlossary = true;
				} else {
					AppPreferences.frequentTermsToGlossary = false;
				}
			}
		});		
		
		final JCheckBoxMenuItem extractFWMenu = new JCheckBoxMenuItem(
				ResourceBundle.getBundle("translator/Bundle",
				AppPreferences.getUserLocale()).getString("EXTRACT FREQUENT WORDS FROM CURRENT SEGMENT"));
		extractFWMenu.setName("MenuTaskFrequentWordsExactFromCurrentSeg");
		// Mirrors AppPreferences.frequencer, the flag behind the "extract frequent words from
		// current segment" option.
		extractFWMenu.setSelected(AppPreferences.frequencer);
		extractFWMenu.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					AppPreferences.frequencer = true;
				} else {
					AppPreferences.frequencer = false;
				}
			}
		});		
		
		// The submenus are filled only after every item exists. The TMX submenu lists the four
		// cleanup deletions before the filtered delete, with a separator ahead of the tag, split
		// and property tools.
		JMenu fwMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", 
				AppPreferences.getUserLocale()).getString("FREQUENT WORDS"));
		fwMenu.setName("MenuTaskFrequentWords");
		fwMenu.add(extractFrequentWordsMenu1);
		fwMenu.add(extractFrequentWordsMenu2);
		fwMenu.add(extractFrequentWordsMenu3);
    	fwMenu.addSeparator();
        fwMenu.add(extractFWMenu);
        fwMenu.add(uniqueFWOnly);
        fwMenu.add(freqToGlossaryMenu);
        
        JMenu tmxMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", 
        		AppPreferences.getUserLocale()).getString("TMX MEMORY"));
        tmxMenu.add(deleteDuplicateTMXUnitsMenu);
        tmxMenu.add(deleteDuplicateSourceTMXUnitsMenu);
        tmxMenu.add(deleteTMXUnitsSourceLikeTargetMenu);
        tmxMenu.add(deleteTMXUnitsNoLettersMenu);
        tmxMenu.add(deleteTMXUnitsMenu);
        tmxMenu.addSeparator();
        tmxMenu.add(replaceInternalTagsWithSpaceTMXUnitsMenu);
        tmxMenu.add(splitTMXUnitsMenu);
        tmxMenu.add(setTMXUnitsPropertyMenu);
        tmxMenu.add(removeTMXUnitsPropertyMenu);
        
		actionMenu.add(fwMenu);
		actionMenu.add(tmxMenu);
    	actionMenu.addSeparator();
        actionMenu.add(mispelledWordsMenu);
    	actionMenu.addSeparator();
        actionMenu.add(copyNoLettersToTargetsMenu);
        actionMenu.add(copyNonTranslatablesToTargetMenu);
        actionMenu.add(copySourceToTargetsMenu);
    	actionMenu.addSeparator();
        actionMenu.add(removeTargetsMenu);
        actionMenu.add(removeTargetsAsSourcesMenu);
        actionMenu.add(removeNotesMenu);
        actionMenu.add(removeATMenu);
        actionMenu.addSeparator();
    	actionMenu.add(resetMatchStatusMenu);
        actionMenu.add(resetStateMenu);
    	actionMenu.addSeparator();
        actionMenu.add(checkedStatusMenu);
        actionMenu.add(translatedStatusMenu);
    	actionMenu.add(lockMenu);
    	actionMenu.add(unlockMenu);
    	actionMenu.add(bookmarkMenu);
    	actionMenu.add(unbookmarkMenu);
    	actionMenu.addSeparator();
    	actionMenu.add(acceptAllChangesMenu);
    	actionMenu.add(rejectAllChangesMenu);
    	actionMenu.add(trimLeadingSpacesTargetMenu);
    	actionMenu.add(trimTrailingSpacesTargetMenu);
	}
	
	/**
	 * Only XLIFF and TTX are handled; with a TMX-only project this action changes nothing, though
	 * the menu handler still runs showActionResults and projectToSave.
	 */
	private void copyNonTranslatablesToTarget() {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {
			copyNonTranslatablesToTargetXliff(xliff);
		} else {
			TTX ttx = prview.getProject().getTTX();
			if (ttx != null){
				copyNonTranslatablesToTargetTTX(ttx);
			}
		}
	}
	
	private void copyNoLettersToTarget() {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {
			copyNoLettersToTargetXliff(xliff);
		} else {
			TTX ttx = prview.getProject().getTTX();
			if (ttx != null){
				copyNoLettersToTargetTTX(ttx);
			}
		}
	}
	
	private void copySourceToTarget() {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {
			copySourceToTargetXliff(xliff);
		} else {
			TTX ttx = prview.getProject().getTTX();
			if (ttx != null){
				copySourceToTargetTTX(ttx);
			}
		}
	}
	
	/**
	 * Applies to XLIFF projects only. A missing TrackingChanges object is created through
	 * topui.setTrackingChanges and fetched again, so the first use needs no earlier setup. Each
	 * editable unit's target is then accepted or rejected as a whole.
	 */
	private void manageTrackedChanges(boolean accept) {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {
			List tunits = xliff.getView().getViewUnits();
			if (tunits == null)	return;
			TrackingChanges trackingChanges = topui.getTrackingChanges();
			if (trackingChanges == null) {
				topui.setTrackingChanges(); 
				trackingChanges = topui.getTrackingChanges();
			}
			// The document is marked unsaved before the loop, even if no unit turns out to have a
			// target or tracked changes.
			xliff.saved = false;
			Iterator it = tunits.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o != null && o instanceof XLIFFUnit) {
					XLIFFUnit tu = (XLIFFUnit)o;
					if(tu.locked || !tu.translate) continue;
					XMLElement target = tu.getTarget();
					if (target != null) {
						trackingChanges.manageTUChanges(xliff, target, accept);
					}
				}
			}
		}
	}
	
	private void resetMatchStatus() {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {			
			resetMatchStatusXliff(xliff);
		} else {
			TTX ttx = prview.getProject().getTTX();
			if (ttx != null){
				resetMatchStatusTTX(ttx);
			}
		}
	}
	
	/**
	 * Falls through XLIFF, TTX and then TMX, so a project with both an XLIFF and a TMX only has
	 * its XLIFF states reset.
	 */
	private void resetState() {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {			
			resetStateXliff(xliff);
		} else {
			TTX ttx = prview.getProject().getTTX();
			if (ttx != null){
				resetStateTTX(ttx);
			} else	{
				TMX tmx = prview.getProject().getTMX();
				if (tmx != null){
					resetStateTMX(tmx);
				}
			}
		}
	}
	
	private void setState(int state) {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {
			setStateXliff(xliff, state);
		} else {
			TTX ttx = prview.getProject().getTTX();
			if (ttx != null){
				setStateTTX(ttx, state);
			} else	{
				TMX rtmx = prview.getProject().getTMX();
				if (rtmx != null) {
					setStateTMX(rtmx, state);
				}
			}
		}
	}
	
	/**
	 * Locking works on any XLIFF, while unlocking (locked false) goes ahead only for CafeTran
	 * XLIFF; TTX and TMX projects are left alone either way.
	 */
	private void setLock(boolean locked) {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null && (locked || xliff.isCafeTranXLIFF)) {
			lockXliff(xliff, locked);
		}
	}
	
	/**
	 * Bookmarks are written only into CafeTran XLIFF; any other XLIFF gets a warning dialog and no
	 * change, and non-XLIFF projects get nothing at all.
	 */
	private void setBookmark() {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {
			if (xliff.isCafeTranXLIFF) {
				bookmarkXliff(xliff);
			} else {
				String m = "Projects created in other tools may not support bookmarks!";
				JOptionPane.showMessageDialog(topui, m);
			}
		}
	}
	
	private void unsetBookmark() {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {
			if (xliff.isCafeTranXLIFF) {
			unbookmarkXliff(xliff);
			} else {
				String m = "Projects created in other tools may not support bookmarks!";
				JOptionPane.showMessageDialog(topui, m);			
			}
		}
	}
	
	private void removeTargets() {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {
			removeTargetsXliff(xliff);
		} else {
			TTX ttx = prview.getProject().getTTX();
			if (ttx != null){
				removeTargetsTTX(ttx);
			} else {
				TMX tmx = prview.getProject().getTMX();
				if (tmx != null) {
					removeTargetsTMX(tmx);
				}
			}			
		}		
	}
	
	private void removeTargetSameAsSource() {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {
			removeTargetSameAsSourceXliff(xliff);
		} else {
			TTX ttx = prview.getProject().getTTX();
			if (ttx != null){
				removeTargetSameAsSourceTTX(ttx);
			} else {
				TMX tmx = prview.getProject().getTMX();
				if (tmx != null){
					removeTargetSameAsSourceTMX(tmx);
				}
			}
		}
	}
	
	private void removeNotes() {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {
			removeNotesXliff(xliff);
		}
	}
	
	private void removeATs() {
		XLIFF xliff = prview.getProject().getXLIFF();
		if (xliff != null) {
			removeATsXliff(xliff);
		}
	}
	
	/**
	 * A target-language dictionary is required before any document is scanned; without one, only
	 * the "No spell checking dictionary!" message appears.
	 */
	private void extractMisspelledWords() {
		HunSpellChecker sp = topui.getSpellChecker();
		if (sp != null && sp.hasTargetDictionary()) {
			XLIFF xliff = prview.getProject().getXLIFF();
			if (xliff != null) {
				extractMisspelledWordsXliff(xliff);
			} else {
				TTX ttx = prview.getProject().getTTX();
				if (ttx != null){
					extractMisspelledWordsTTX(ttx);
				} else {
					TMX tmx = prview.getProject().getTMX();
					if (tmx != null) {
						extractMisspelledWordsTMX(tmx);
					}
				}
			}
		} else {
			JOptionPane.showMessageDialog(topui, "No spell checking dictionary!");
		}
	}
	
	//segment manipulators
		
	private void removeNotesXliff(XLIFF xliff) {
		// getViewUnits returns the units the XLIFF view currently shows, so a filter narrows every
		// XLIFF action to the visible units; a null list returns before the document is marked
		// unsaved.
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				if(tu.locked || !tu.translate) continue;
				XMLElement target = tu.getTarget();
				if (target != null) {
					// For external-tool XLIFF, the unit's mrk-tag comment is also removed, using
					// the first doc-info child of the document; a document without doc-info skips
					// this step.
					if (xliff.isExternalToolXLIFF) {
						List list = xliff.getChildren("doc-info");
						if (!list.isEmpty()) {
							XMLElement docInfo = (XMLElement)list.get(0);
							tu.removeMrkTagComment(docInfo);
						}
					}
					List notes = tu.getNotes();
					if (notes != null && notes.size() > 0) {
						// A lone note is kept only if its first content is exactly "propagated".
						// For example, a single note "propagated" stays, while a single note
						// "check term" is removed.
						if (notes.size() == 1) {
							boolean remove = true;
							DefaultXMLElement c = (DefaultXMLElement)notes.get(0);
							Object no = c.getContent(0);
							if (no != null) {
								String con = no.toString();
								if (con.length() > 0 && con.equals("propagated")) {
									remove = false;
								}
							}
							if (remove) {
								tu.removeNote(c);
							}
						} else {
							// Notes to drop are gathered first and removed in a second pass, so
							// the notes list is not changed while it is being iterated;
							// "propagated" notes survive here as well.
							List removeNotes = new ArrayList(notes.size());
							Iterator ai = notes.iterator();
							while (ai.hasNext()) {
								boolean remove = true;
								DefaultXMLElement c = (DefaultXMLElement)ai.next();
								Object no = c.getContent(0);
								if (no != null) {
									String con = no.toString();
									if (con.length() > 0 && con.equals("propagated")) {
										remove = false;
									}
								}
								if (remove) {
									removeNotes.add(c);
								}
							}
							Iterator ai1 = removeNotes.iterator();
							while (ai1.hasNext()) {
								DefaultXMLElement c = (DefaultXMLElement)ai1.next();
								tu.removeNote(c);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Every alt-trans child of each editable unit is removed, giving up all stored alternative
	 * translations in the visible units.
	 */
	private void removeATsXliff(XLIFF xliff) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				if(tu.locked || !tu.translate) continue;				
				List ats = tu.getAltTrans();
				if (ats != null && ats.size() > 0) {
					Iterator ai = ats.iterator();
					while (ai.hasNext()) {
						AltTrans alt = (AltTrans)ai.next();
						tu.removeChild(alt);
					}
				}
			}
		}
	}
	
	/**
	 * Clears the targets of editable visible units and resets their match data, state and edit
	 * flags. removeAttr is false for external-tool and TXML documents and is passed to
	 * removeMatch, which decides what it strips based on that flag.
	 */
	private void removeTargetsXliff(XLIFF xliff) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		boolean removeAttr = true;
		if (xliff.isExternalToolXLIFF || xliff.isTXML) removeAttr = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				if(tu.locked || !tu.translate) continue;
				XMLElement target = tu.getTarget();
				if (target != null) {	
					if (xliff.isExternalToolXLIFF) {
						// A target holding an internal lock (an x element whose id starts with
						// "locked") keeps its text, but the state and flag resets further down
						// still apply to that unit.
						if (!hasInternalLock(target)) {
							// In segmented targets only the mrk elements carrying a mid lose their
							// content; updateParentTargetSegment is then called so the parent
							// target matches the emptied marks.
							List marks = target.getChildren("mrk");
							if (marks.size() > 0) {
								Iterator iterator = marks.iterator();
								while (iterator.hasNext()) {
									XMLElement next = (XMLElement)iterator.next();
									String nID = next.getAttribute("mid");
									if (nID != null) {	
										next.getChildren().clear();
									}
								}
								tu.updateParentTargetSegment();
								tu.removeMatch(removeAttr);
							} else {
								target.getChildren().clear();
								tu.removeMatch(removeAttr);
							}
						}
					} else {
						target.getChildren().clear();
						tu.removeMatch(removeAttr);
					}
					// CafeTran targets go back to state "new", and the first note reading
					// "propagated" is removed; the break stops after that one note, so later
					// "propagated" notes remain.
					if (xliff.isCafeTranXLIFF) {
						target.setAttribute("state", "new");
						List notes = tu.getNotes();
						Iterator ai = notes.iterator();
						while (ai.hasNext()) {
							DefaultXMLElement c = (DefaultXMLElement)ai.next();
							Object no = c.getContent(0);
							if (no != null) {
								String con = no.toString();
								if (con.length() > 0 && con.equals("propagated")) {
									tu.removeChild(c);
									break;
								}
							}
						}
					}
					// State 0, together with cleared autopropagated and edited flags, returns the
					// unit to untranslated in the editor model, whichever branch above ran.
					tu.setState(0);
					tu.autopropagated = false;
					tu.edited = false;					
				}
			}
		}
	}
	
	/**
	 * TTX units have no lock or translate flags to check, so every visible unit with a target is
	 * cleared.
	 */
	private void removeTargetsTTX(TTX ttx) {
		List tunits = ttx.getView().getViewUnits();
		if (tunits == null)	return;
		ttx.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof TTXUnit) {
				TTXUnit tu = (TTXUnit)o;
				XMLElement target = tu.getTarget();
				if (target != null) {					
					target.getChildren().clear();
					tu.removeMatch(false);
					tu.setState(0);
				}
			}
		}
	}
	
	/**
	 * The units come from the static filtered list if one is set, otherwise the view's glued
	 * units, otherwise every unit in the memory. Only the target-language variant is emptied, and
	 * tu.state goes back to false.
	 */
	private void removeTargetsTMX(TMX tmx) {
		Collection tunits = TMXView.getFilteredUnits();
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null) {
				tunits = tmx.getTranslationUnits();
			}
		}		
		tmx.saved = false;
		if (tunits != null) {			
			TranslationUnitMap map = tmx.getTUMap();
			String tlang = map.getTargetLang();
			Iterator it = tunits.iterator();
			while (it.hasNext()) {
				TMXUnit tu = (TMXUnit)it.next();
				TMXUnitVariant tuv = tu.getTUV(tlang);
				if (tuv != null) {					
					tuv.getChildren().clear();
					tu.state = false;
				}
			}
		}
		
	}	

	/**
	 * Source and target texts are compared case-sensitively; a unit that lacks either language
	 * variant is left untouched.
	 */
	private void removeTargetSameAsSourceTMX(TMX tmx) {
		Collection tunits = TMXView.getFilteredUnits();
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null) {
				tunits = tmx.getTranslationUnits();
			}
		}	
		tmx.saved = false;
		if (tunits != null) {			
			TranslationUnitMap map = tmx.getTUMap();
			String slang = map.getSourceLang();
			String tlang = map.getTargetLang();
			Iterator it = tunits.iterator();
			while (it.hasNext()) {
				TMXUnit tu = (TMXUnit)it.next();
				TMXUnitVariant tuvs = tu.getTUV(slang);
				TMXUnitVariant tuvt = tu.getTUV(tlang);
				if (tuvs != null && tuvt != null) {					
					String s = tuvs.getSegmentText();
					String t = tuvt.getSegmentText();
					if (t.equals(s)) {
						tuvt.getChildren().clear();
						tu.state = false;
					}					
				}
			}
		}		
	}
	
	/**
	 * Splits units at the given source and target markers, either in the project's TMX or in every
	 * local memory reported ready after the task dialog.
	 */
	public void splitTMXUnits(String sPos, String tPos) {
		TMX tmx = prview.getProject().getTMX();
		if (tmx != null) {	
			splitSegments(tmx, sPos, tPos);
		} else {
			MemoryView mv = topui.getMemoryView();
			List mems = mv.getLocalMemories();
			if (mems.size() > 0) {						
				mv.startTaskDialog(mems);						
				Iterator it = mems.iterator();						
				while (it.hasNext()) {
					Memory m = (Memory)it.next();
					if (m.isTaskReady()) {
						tmx = m.getTMX();
						if (tmx != null) {									
							splitSegments(tmx, sPos, tPos);
						}
					}
				}
			}
		}	
	}
	
	/**
	 * The list is walked by index because split halves are inserted into it during the loop. The
	 * inserted unit is examined on the next pass, so a segment holding several markers is split
	 * again and again. For example, with marker ". " the source "A. B. C" becomes "A. " and "B.
	 * C", then "B. " and "C".
	 */
	public void splitSegments(TMX tmx, String sPos, String tPos) {	
		List tunits = tmx.getBody().getTransUnits();
		tmx.saved = false;
		if (tunits != null) {			
			TranslationUnitMap map = tmx.getTUMap();
			String slang = map.getSourceLang();
			String tlang = map.getTargetLang();
			int checkno = 0;
			while (checkno<tunits.size())	{
				Object o = tunits.get(checkno);
				if (o != null && o instanceof TMXUnit) {	
					TMXUnit tucheck = (TMXUnit)o;
					// Units lacking either language variant are skipped; the index must still move
					// forward here because the continue bypasses the increment at the end of the
					// loop.
					if (tucheck.getTUV(slang) == null || tucheck.getTUV(tlang) == null) {
						checkno++;
						continue;
					}
					XMLElement orgSource = tucheck.getTUV(slang).getSegment();					
					XMLElement orgTarget = tucheck.getTUV(tlang).getSegment();
					if (orgSource != null && orgTarget != null) {
						String orgSourceString = tucheck.getTUV(slang).getSegmentText();								
						String orgTargetString = tucheck.getTUV(tlang).getSegmentText();								
						// Both markers must be found; each caret is then moved to just after its
						// marker, so the marker stays at the end of the first half.
						int scaret = orgSourceString.indexOf(sPos);
						int tcaret = orgTargetString.indexOf(tPos);				
						if(scaret!=-1 && tcaret!=-1) {	
							scaret = scaret + sPos.length();
							tcaret = tcaret + tPos.length();							
							// A marker that ends the text in either language would leave an empty
							// second half, so such units are not split.
							if (scaret != orgSourceString.length() &&
								tcaret != orgTargetString.length()) {								
								TMXUnit tusplit = prepareTUSplit(tmx, tucheck);
								XMLElement splitSource = tusplit.getTUV(slang).getSegment();
								XMLElement splitTarget = tusplit.getTUV(tlang).getSegment();								
								String newSourceOrg, newSplitSourceOrg, newTargetOrg, newSplitTargetOrg;
								// scaret is 0 only when sPos is empty; the first half then becomes
								// a single space rather than an empty segment.
								if (scaret == 0) {
									newSourceOrg = " "; 
								} else if (scaret == orgSourceString.length()) {
									newSourceOrg = orgSourceString;
								} else {
									newSourceOrg = orgSourceString.substring(0,scaret);									
								}
								if (scaret == orgSourceString.length()) {
									newSplitSourceOrg = " "; 
								} else {
									newSplitSourceOrg = orgSourceString.substring(scaret);									
								}
								// makeSplitTU replaces all child content, so inline tags in the
								// original segment are dropped and only the plain halves remain.
								makeSplitTU(orgSource, newSourceOrg);
								makeSplitTU(splitSource, newSplitSourceOrg);
								// An empty target is not split; the new unit then keeps the empty
								// target segment that prepareTUSplit gave it.
								if (orgTargetString.length() > 0) {
									newTargetOrg = orgTargetString.substring(0,tcaret);							
									newSplitTargetOrg = orgTargetString.substring(tcaret);							
									makeSplitTU(orgTarget, newTargetOrg);
									makeSplitTU(splitTarget, newSplitTargetOrg);
								}
								// Inserting at checkno + 1 places the second half directly after
								// its original, which keeps the order of the memory.
								tunits.add(checkno+1, tusplit);								
							}
						}
					}
				}
				checkno++;				
			}
		}
	}
	
	/**
	 * Builds the empty second half of a split: it has the same memory ID, tuid and id copied with
	 * "*" appended, creationid copied, and creationdate set to now. It holds a source and a target
	 * variant in the memory's two languages, each with an empty seg.
	 */
	private TMXUnit prepareTUSplit(TMX tmx, TMXUnit tucheck) {
		String slang = tmx.getTUMap().getSourceLang();
		String tlang = tmx.getTUMap().getTargetLang();
		Calendar cal = Calendar.getInstance();
		// The pattern writes year, month and day, a literal T, hours, minutes and seconds, and
		// then a literal Z.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"); 
		String date = sdf.format(cal.getTime()).toString();				 
		TMXUnit tunit = new TMXUnit(tmx.getID());
		tunit.setName("tu");		
		String tuid = tucheck.getAttribute("tuid");
		if (tuid != null) {              
			tunit.setAttribute("tuid", tuid + "*");
		}
		String createid = tucheck.getAttribute("creationid");
		if(createid != null) {              
			tunit.setAttribute("creationid", createid);
		}
		tunit.setAttribute("creationdate", date);                

		DefaultXMLElement tus = new DefaultXMLElement();
		tus.setName("source");
		DefaultXMLElement tut = new DefaultXMLElement();
		tut.setName("target");
		String id = tucheck.getAttribute("id");
		if(id != null) {              
			tunit.setAttribute("id", id + "*");
		}              
		TMXUnitVariant sourceTUV = new TMXUnitVariant();
		sourceTUV.setName("tuv");
		sourceTUV.setAttribute("xml:lang", slang);

		DefaultXMLElement seg = new DefaultXMLElement(0, 1);
		seg.setName("seg");
		sourceTUV.setSegment(seg);
		tunit.addTUV(sourceTUV);              
		TMXUnitVariant targetTUV = new TMXUnitVariant();
		targetTUV.setName("tuv");
		targetTUV.setAttribute("xml:lang", tlang);
		seg = new DefaultXMLElement(0, 1);
		seg.setName("seg");
		seg.setContent(0,"");
		targetTUV.setSegment(seg);
		tunit.addTUV(targetTUV);              
		
		return tunit;
	}
	
	/**
	 * Clearing the children first makes the given text the element's only content, replacing any
	 * text and inline tags it had.
	 */
	private void makeSplitTU(XMLElement elem, String text) {
		List list = elem.getChildren();
		list.clear();
		elem.setContent(0, text);
	}	
	
	/**
	 * The units come from the static filtered list, or otherwise the whole memory; glued units are
	 * not consulted here. When map.isCaseMatching() is false, "Hello" against "hello" counts as
	 * equal and the unit is deleted.
	 */
	private void deleteUnitsTMXTargetSameAsSource(TMX tmx) {	
		Collection tunits = TMXView.getFilteredUnits();
		if (tunits ==  null) {
			tunits = tmx.getTranslationUnits();			
		}
		if (tunits == null) {						
			return;
		}
		
		TranslationUnitMap map = tmx.getTUMap();
		Collection col = tmx.getTranslationUnits();
		boolean caseMatch = map.isCaseMatching();
		String slang = map.getSourceLang();
		String tlang = map.getTargetLang();
		int d = 0;

		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			TMXUnit tu = (TMXUnit)it.next();						
			TMXUnitVariant tuvs = tu.getTUV(slang);
			TMXUnitVariant tuvt = tu.getTUV(tlang);
			if (tuvs != null && tuvt != null) {
				String s = tuvs.getSegmentText();
				String t = tuvt.getSegmentText();
				if (caseMatch) {
					if (t.equals(s)) {
						// Removal goes through the iterator, so it changes the collection it came
						// from; with a filter active the unit is also removed from the memory
						// itself.
						it.remove();
						// When no filter is active, tunits is the memory's own collection and
						// it.remove already took the unit out, so the second removal is skipped.
						if (tunits != col) col.remove(tu);
						d++;						
					}
				} else {
					if (t.equalsIgnoreCase(s)) {
						it.remove();
						if (tunits != col) col.remove(tu);
						d++;						
					}
				}
			}
		}
		// The view is refreshed only after a deletion, but the filter reset and the count dialog
		// always happen, including "0 Translation Units deleted.".
		if (d > 0) tmx.getView().refreshView();
		topui.resetSegmentsFilter();
		String m = Integer.toString(d) + " Translation Units deleted.";
		JOptionPane.showMessageDialog(topui, m);					
	}

	/**
	 * Same clearing as removeTargetsXliff, but applied only to units whose target text equals the
	 * source text exactly, case included.
	 */
	private void removeTargetSameAsSourceXliff(XLIFF xliff) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		boolean removeAttr = true;
		if (xliff.isExternalToolXLIFF || xliff.isTXML) removeAttr = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				if(tu.locked || !tu.translate) continue;
				XMLElement target = tu.getTarget();
				if (target != null) {	
					String s = tu.getSourceText();
					String t = tu.getTargetText();
					if (t.equals(s)) {
						if (xliff.isExternalToolXLIFF) {
							if (!hasInternalLock(target)) {
								List marks = target.getChildren("mrk");
								if (marks.size() > 0) {
									Iterator iterator = marks.iterator();
									while (iterator.hasNext()) {
										XMLElement next = (XMLElement)iterator.next();
										String nID = next.getAttribute("mid");
										if (nID != null) {	
											next.getChildren().clear();
										}
									}
									tu.updateParentTargetSegment();
									tu.removeMatch(removeAttr);
								} else {
									target.getChildren().clear();
									tu.removeMatch(removeAttr);
								}
							}
						} else {
							target.getChildren().clear();
							tu.removeMatch(removeAttr);
						}
						if (xliff.isCafeTranXLIFF) {
							target.setAttribute("state", "new");
							List notes = tu.getNotes();
							Iterator ai = notes.iterator();
							while (ai.hasNext()) {
								DefaultXMLElement c = (DefaultXMLElement)ai.next();
								Object no = c.getContent(0);
								if (no != null) {
									String con = no.toString();
									if (con.length() > 0 && con.equals("propagated")) {
										tu.removeChild(c);
										break;
									}
								}
							}						
						}						
						tu.edited = false;
						tu.autopropagated = false;
						tu.setState(0);						
					}
				}
			}
		}
	}

	/**
	 * TTX version of the same-as-source clearing, without lock checks; removeMatch always gets
	 * false.
	 */
	private void removeTargetSameAsSourceTTX(TTX ttx) {
		List tunits = ttx.getView().getViewUnits();
		if (tunits == null)	return;
		ttx.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof TTXUnit) {
				TTXUnit tu = (TTXUnit)o;
				XMLElement target = tu.getTarget();
				if (target != null) {	
					String s = tu.getSourceText();
					String t = tu.getTargetText();	
					if (t.equals(s)) {
						target.getChildren().clear();
						tu.removeMatch(false);
						tu.setState(0);
					}
				}
			}
		}
	}
	
	/**
	 * Units whose source is entirely covered by placeables (isTranslatable false) get their
	 * processed source string written as both source and target through updateTU.
	 */
	private void copyNonTranslatablesToTargetXliff(XLIFF xliff) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		ProcessXLIFFUnit process = new ProcessXLIFFUnit(xliff);
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				if(tu.locked || !tu.translate) continue;
				XMLElement target = tu.getTarget();
				// External-tool targets with an internal lock are skipped, so locked inline
				// content is never overwritten.
				if (target != null && xliff.isExternalToolXLIFF && hasInternalLock(target)) continue;				
				String sourceText = tu.getSourceText();
				boolean b = isTranslatable(sourceText);
				if (!b) {
					process.processTU(tu);
					String s = process.getSourceString();
					if (s != null) {
						String t = s;
						process.updateTU(tu, s, t);
					}
				}
			}
		}
	}
	
	private void copyNonTranslatablesToTargetTTX(TTX ttx) {
		List tunits = ttx.getView().getViewUnits();
		if (tunits == null)	return;
		ttx.saved = false;
		ProcessTTXUnit process = new ProcessTTXUnit(ttx);
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof TTXUnit) {
				TTXUnit tu = (TTXUnit)o;
				String sourceText = tu.getSourceText();
				boolean b = isTranslatable(sourceText);
				if (!b) {
					process.processTU(tu);
					String s = process.getSourceString();
					if (s != null) {
						String t = s;
						process.updateTU(tu, s, t);
					}
				}
			}
		}
	}
		
	private void copyNoLettersToTargetXliff(XLIFF xliff) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		// The pattern is compiled from the preference on every call, and find() accepts a match
		// anywhere in the source. Which segments qualify therefore depends entirely on how that
		// preference pattern is written and anchored.
		Pattern noLetterPattern =  Pattern.compile(AppPreferences.noLettersRegEx);
		ProcessXLIFFUnit process = new ProcessXLIFFUnit(xliff);
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				if(tu.locked || !tu.translate) continue;
				XMLElement target = tu.getTarget();
				if (target != null && xliff.isExternalToolXLIFF && hasInternalLock(target)) continue;
				String sourceText = tu.getSourceText();
				// The source text comes from getSourceText, while the copied text comes from
				// ProcessXLIFFUnit's getSourceString; a null from the latter leaves the unit
				// unchanged.
				Matcher m = noLetterPattern.matcher(sourceText);
				boolean b = m.find();				
				if (b) {
					process.processTU(tu);
					String s = process.getSourceString();
					if (s != null) {
						String t = s;
						process.updateTU(tu, s, t);
					}
				}
			}
		}
	}
	
	private void copyNoLettersToTargetTTX(TTX ttx) {
		List tunits = ttx.getView().getViewUnits();
		if (tunits == null)	return;
		ttx.saved = false;
		Pattern noLetterPattern =  Pattern.compile(AppPreferences.noLettersRegEx);
		ProcessTTXUnit process = new ProcessTTXUnit(ttx);
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof TTXUnit) {
				TTXUnit tu = (TTXUnit)o;
				String sourceText = tu.getSourceText();
				Matcher m = noLetterPattern.matcher(sourceText);
				boolean b = m.find();				
				if (b) {
					process.processTU(tu);
					String s = process.getSourceString();
					if (s != null) {
						String t = s;
						process.updateTU(tu, s, t);
					}
				}
			}
		}
	}
	
	/**
	 * Copies the source into the target for every editable visible unit, except external-tool
	 * targets that hold internal locks.
	 */
	private void copySourceToTargetXliff(XLIFF xliff) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		ProcessXLIFFUnit process = new ProcessXLIFFUnit(xliff);
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				if(tu.locked || !tu.translate) continue;
				XMLElement target = tu.getTarget();
				if (target != null && xliff.isExternalToolXLIFF && hasInternalLock(target)) continue;
				process.processTU(tu);
				String s = process.getSourceString();
				if (s != null) {
					String t = s;
					process.updateTU(tu, s, t);
				}
			}
		}
	}
	
	/**
	 * TTX version: every visible unit gets its processed source as target, with no lock checks.
	 */
	private void copySourceToTargetTTX(TTX ttx) {
		List tunits = ttx.getView().getViewUnits();
		if (tunits == null)	return;
		ttx.saved = false;
		ProcessTTXUnit process = new ProcessTTXUnit(ttx);
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof TTXUnit) {
				TTXUnit tu = (TTXUnit)o;
				process.processTU(tu);
				String s = process.getSourceString();
				if (s != null) {
					String t = s;
					process.updateTU(tu, s, t);
				}
			}
		}
	}
	
	//misc commands
	
	private void showActionResults() {		
		// Runs right after each segment action and before projectToSave, passing the fixed "#0"
		// argument to Project.edit.
		prview.getProject().edit("#0");
	}
	
	/**
	 * Marks every XLIFF in a multi-file project, or else the single XLIFF, with
	 * setTranslatedStatus, then saves the project. It returns true only when the project has an
	 * XLIFF; TMX or TTX projects return false and are not saved.
	 */
	public boolean setTranslatedStatus() {
		boolean statusSet = false;
		Project project = prview.getProject();
		if (project != null) {			
			XLIFF xliff = project.getXLIFF();
			if (xliff != null) {				
				List projects = project.getProjects();
				if (projects != null) {
					Iterator it = projects.iterator();
					while (it.hasNext()) {
						Object object = it.next();						
						if (object instanceof XLIFF) {
							XLIFF xlf = (XLIFF)object;
							xlf.setTranslatedStatus();
							xlf.saved = false;
						}
					}
				} else {
					xliff.setTranslatedStatus();
					xliff.saved = false;
				}
				project.translatedStatusSet = true;
				project.saveProject(false);
				statusSet = true;
			}
		}
		return statusSet;
	}
	
	/**
	 * Depth-first search for an x element whose id starts with "locked", for example an x with id
	 * "locked3" nested inside a g element. Non-matching x elements and all other elements are
	 * searched recursively, and the first hit returns true at once.
	 */
	private boolean hasInternalLock(XMLElement xml) {
		boolean locked = false;
		List xlist = xml.getChildren();		
		for (int i=0; i<xlist.size(); i++) {
			Object object = xlist.get(i);			
			if (object instanceof XMLElement) {
				XMLElement e = (XMLElement)object;
				String name = e.getName();
				if (name.equals("x")) {										
					String lattr = e.getAttribute("id");
					if (lattr != null) {
						if (lattr.startsWith("locked")) {
							locked=true;
							return locked;
						}
					}
				}
				locked = hasInternalLock(e);
				if (locked){
					return locked;
				}
			}
		}
		return locked;
	}
	
	/**
	 * Runs a regex find-and-replace through the resource view, with search type 0 and find mode 5
	 * set temporarily, then restores both saved values. \A\s+ matches whitespace only at the very
	 * start of the text, so "  Hello" becomes "Hello".
	 */
	private void trimLeadingTargetSpaces() {
		int type = AppPreferences.searchType;
		AppPreferences.searchType = 0;
		int mode = topui.getResourceView().getFindMode();
    	topui.getResourceView().setFindMode(5);
    	String s = "\\A\\s+";
		String r = "";
    	topui.getResourceView().lookUpResource(s, r, null);
    	
    	AppPreferences.searchType = type;
    	topui.getResourceView().setFindMode(mode);
	}
	
	private void trimTailingTargetSpaces() {
		int type = AppPreferences.searchType;
		AppPreferences.searchType = 0;
		int mode = topui.getResourceView().getFindMode();
    	topui.getResourceView().setFindMode(5);
    	// \s+\z matches whitespace only at the very end of the text, so "Hello \n" becomes
    	// "Hello"; line breaks count as whitespace here too.
    	String s = "\\s+\\z";
		String r = "";
    	topui.getResourceView().lookUpResource(s, r, null);
    	
    	AppPreferences.searchType = type;
    	topui.getResourceView().setFindMode(mode);
	}
	
	/**
	 * Clears match data on editable units that have a target; removeMatch gets false for
	 * external-tool and TXML documents and true for all others, as in removeTargetsXliff.
	 */
	private void resetMatchStatusXliff(XLIFF xliff) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o; 
				if(tu.locked || !tu.translate) continue;
				XMLElement target = tu.getTarget();
				if (target != null) {
					if (xliff.isExternalToolXLIFF || xliff.isTXML) {
						tu.removeMatch(false);
					} else {
						tu.removeMatch(true);
					}					
				}
			}
		}
	}	

	private void resetMatchStatusTTX(TTX ttx) {
		List tunits = ttx.getView().getViewUnits();
		if (tunits == null)	return;
		ttx.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof TTXUnit) {
				TTXUnit tu = (TTXUnit)o;
				XMLElement target = tu.getTarget();
				if (target != null) tu.removeMatch(false);
			}
		}
	}	
	
	/**
	 * Each XLIFF flavour gets its own "not started" marker: CafeTran and external-tool targets get
	 * state "new" and lose approved, MXLIFF gets m:confirmed 0, MQ gets NotStarted and Studio gets
	 * Draft. Every editable unit then has its internal state set to 0.
	 */
	private void resetStateXliff(XLIFF xliff) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				if(tu.locked || !tu.translate) continue;
				if (xliff.isCafeTranXLIFF) {
					XMLElement tarXML = tu.getTarget();
					if (tarXML != null) {
						tarXML.setAttribute("state", "new");
					}
					LinkedHashMap map = tu.getAttributes();
					if (map != null) {
						map.remove("approved");
					}
				} else {
					if (xliff.isMXLIFF) {	       		
						tu.setAttribute("m:confirmed", "0");
					} else if (xliff.isMQXLIFF) {
						tu.setAttribute("mq:status", "NotStarted");
					} else if (xliff.isStudioXLIFF) {
						tu.setSDLStatus("Draft");
					} else if (xliff.isExternalToolXLIFF) {
						XMLElement tarXML = tu.getTarget();
						if (tarXML != null) {
							tarXML.setAttribute("state", "new");
						}
						LinkedHashMap map = tu.getAttributes();
						if (map != null) {
							map.remove("approved");
						}
					}
				}
				tu.setState(0);
			}
		}
	}
	
	private void resetStateTTX(TTX ttx) {
		List tunits = ttx.getView().getViewUnits();
		if (tunits == null)	return;
		ttx.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof TTXUnit) {
				TTXUnit tu = (TTXUnit)o;
				tu.setState(0);
			}
		}
	}	
	
	/**
	 * Returns every unit in the filtered, glued or full set to state false; tunits is iterated
	 * without a null check.
	 */
	private void resetStateTMX(TMX tmx) {
		Collection tunits = TMXView.getFilteredUnits();
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null) {
				tunits = tmx.getTranslationUnits();
			}
		}
		tmx.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof TMXUnit) {
				TMXUnit tu = (TMXUnit)o;
				tu.state = false;
			}
		}		
	}
	
	/**
	 * Code 1 marks units as checked and code 2 as approved, written in each flavour's own
	 * attribute. MQ and MXLIFF write to the parent unit when there is one, and because tu is
	 * reassigned, the closing setState(i) also lands on that parent.
	 */
	private void setStateXliff(XLIFF xliff, int i) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {			
			Object o = it.next();			
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				if(tu.locked || !tu.translate) continue;
				if (xliff.isCafeTranXLIFF) {
					XMLElement tarXML = tu.getTarget();
					if (i == 1 && tarXML != null) {
						tarXML.setAttribute("state", "signed-off");
					} else
					if (i == 2) {
						tu.setAttribute("approved", "yes");					
					}
				} else {	
					if (xliff.isMQXLIFF) {
						XLIFFUnit tuParent = tu.getParentTU();
						if (tuParent != null) {
							 tu = tuParent;
						}
						if (i == 1) {
							String stateAttr = tu.getAttribute("mq:status");
							// The attribute is written only when it differs from the target value,
							// so units already in that status keep their attribute untouched.
							if (stateAttr == null || !stateAttr.equals("ManuallyConfirmed")) {
								tu.setAttribute("mq:status", "ManuallyConfirmed");
							}
						} else if (i == 2) {
							String stateAttr = tu.getAttribute("mq:status");
							if (stateAttr == null || !stateAttr.equals("Reviewer1Confirmed")) {
								tu.setAttribute("mq:status", "Reviewer1Confirmed");
							}
						}
					} else if (xliff.isMXLIFF) { 	
						XLIFFUnit tuParent = tu.getParentTU();
						if (tuParent != null) {
							 tu = tuParent;
						}
						if (i == 1) {
							String stateAttr = tu.getAttribute("m:confirmed");
							if (stateAttr == null || !stateAttr.equals("1")) {
							      tu.setAttribute("m:confirmed", "1");
							}
			        }
					} else if (xliff.isStudioXLIFF) {
						if (i == 1) {
					       tu.setSDLStatus("Translated");
					    } else if (i == 2) {
					       tu.setSDLStatus("ApprovedTranslation");
					    }
					} else if (xliff.isExternalToolXLIFF) {
						XMLElement tarXML = tu.getTarget();
						if (i == 1 && tarXML != null) {
							tarXML.setAttribute("state", "signed-off");
						} else
						if (i == 2) {
							tu.setAttribute("approved", "yes");					
						}
					}
				}
				tu.setState(i);
			}
		}
	}
	
	private void setStateTTX(TTX ttx, int i) {
		List tunits = ttx.getView().getViewUnits();
		if (tunits == null)	return;
		ttx.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {			
			Object o = it.next();			
			if (o != null && o instanceof TTXUnit) {
				TTXUnit tu = (TTXUnit)o;				
				tu.setState(i);				
			}
		}
	}
	
	/**
	 * Only code 1 changes TMX units, setting state to true; code 2 leaves them as they are, though
	 * the memory is still marked unsaved.
	 */
	private void setStateTMX(TMX tmx, int i) {
		Collection tunits = TMXView.getFilteredUnits();
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null) {
				tunits = tmx.getTranslationUnits();
			}
		}
		tmx.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();			
			if (o != null && o instanceof TMXUnit) {
				TMXUnit tu = (TMXUnit)o;
				if (i == 1) {
					tu.state = true;					
				}
			}
		}
	}
	
	/**
	 * Every visible unit is handled, including locked or non-translatable ones, because the lock
	 * flag itself is what changes; the CafeTran flag is passed on to each unit's setLock.
	 */
	private void lockXliff(XLIFF xliff, boolean locked) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();			
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				tu.setLock(locked, xliff.isCafeTranXLIFF);								
			}
		}
	}
	
	/**
	 * Sets the in-memory bookmark flag on all visible units; the property:bookmark attribute is
	 * written only when the document declares the xmlns:property namespace.
	 */
	private void bookmarkXliff(XLIFF xliff) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();			
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				tu.bookmark = true;
				String s = xliff.getAttribute("xmlns:property");
				if( s!= null) tu.setAttribute("property:bookmark", "true");								
			}
		}
	}
	
	/**
	 * Clears the bookmark flag and, for documents declaring xmlns:property, removes the
	 * property:bookmark attribute from the unit's attribute map.
	 */
	private void unbookmarkXliff(XLIFF xliff) {
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		xliff.saved = false;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();			
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				tu.bookmark = false;
				String s = xliff.getAttribute("xmlns:property");
				if( s!= null) {
					HashMap map = tu.getAttributes();
					if(map != null) {
						map.remove("property:bookmark");
					}
				}								
			}
		}
	}	

	/**
	 * Two modes. Without an XLIFF, the view's filtered units (or else its glued units) are removed
	 * from the memory. With an XLIFF, each filtered XLIFF unit is exact-matched by source in the
	 * memory. For example, an XLIFF pair "Save"→"Speichern" deletes a memory unit with source
	 * "Save" only if its target is also "Speichern".
	 */
	private int deleteUnitsTMX(TMX tmx, XLIFF xliff) {
		Collection col;
		int d = 0;		
		if (xliff == null) {			
			TMXView view = tmx.getView();
			List tunits = view.getFilteredUnits();
			if (tunits ==  null) {
				tunits = tmx.getView().getGluedUnits();	
				// -1 tells the caller there was no unit list to delete from; the menu handler
				// shows no count message for it.
				if (tunits == null) return -1;
			}
			col = tmx.getTranslationUnits();
			Iterator it = tunits.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				// remove returns true only for units actually present in the memory, so d counts
				// real deletions only.
				boolean rem = col.remove(o);
				if (rem) d++;
			}
		} else {
			col = tmx.getTranslationUnits();
			SegmentParser parser = tmx.getParser();
			TranslationUnitMap map = tmx.getTUMap();
			String tlang = map.getTargetLang();			
			List atunits = xliff.getView().getFilteredUnits();
			if (atunits == null) {
				// XLIFF-driven deletion needs an active XLIFF filter; without one, the user is
				// told and -1 is returned for this memory.
				JOptionPane.showMessageDialog(topui, "No Filter!");
				return -1;
			}
			Iterator iterator = atunits.iterator();
			while (iterator.hasNext()) {
				XLIFFUnit next = (XLIFFUnit)iterator.next();
				String source = next.getSourceText();
				String target = next.getTargetText();
				TranslationUnit tu = parser.getExactMatchTU(source);
				if (tu != null && tu instanceof TMXUnit) {
					TMXUnit tux = (TMXUnit)tu;
					String segment = tux.getSegment(tlang);					
					if (target.equals(segment)) {						
						col.remove(tux);
						// The unit is also dropped from the translation-unit map, so later
						// exact-match lookups no longer find it.
						map.removeTU(tux);
						d++;
					}					
				}
			}
		}
		if (d>0) {
			tmx.getView().refreshView();
		}
		return d;
	}
	
	/**
	 * Only the source-language text is tested against the no-letters preference pattern; units
	 * without a source variant are kept.
	 */
	private void deleteNoLettersUnitsTMX(TMX tmx) {
		Collection tunits = TMXView.getFilteredUnits();
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null) {
				tunits = tmx.getTranslationUnits();
			}
		}
		if (tunits == null)	return;
		Pattern noLetterPattern =  Pattern.compile(AppPreferences.noLettersRegEx);
		TranslationUnitMap map = tmx.getTUMap();
		Collection col = tmx.getTranslationUnits();
		String slang = map.getSourceLang();
		int d = 0;			
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof TMXUnit) {
				TMXUnit tu = (TMXUnit)o;
				TMXUnitVariant tuvs = tu.getTUV(slang);
				if (tuvs != null) {
					String sourceText = tuvs.getSegmentText();					
					Matcher m = noLetterPattern.matcher(sourceText);
					boolean b = m.find();				
					if (b) {						
						// The removal goes through the iterator of the chosen unit list; when that
						// list is a filter or glued view, col.remove also takes the unit out of
						// the memory.
						it.remove();
						if (tunits != col) col.remove(tu);
						d++;
					}
				}
			}
		}
		if (d>0) {
			tmx.getView().refreshView();
		}
		// The filter is reset after deleting because the filtered list still referred to units
		// that are now gone.
		topui.resetSegmentsFilter();
		String m = Integer.toString(d) + " Translation Units deleted.";
		JOptionPane.showMessageDialog(topui, m);			
	}
	
	//delete all source duplicates
	private void deleteDuplicateSourceSegmentsTMX(TMX tmx) {
		// Units sharing a source are chained through their link. The head of each chain is kept,
		// every follower is queued for deletion and the links are cut. For example, a chain A→B→C
		// loses B and C, and A is left with no link.
		Collection tunits = tmx.getTranslationUnits();		
		List toRemove = new ArrayList();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();			
			if (o != null && o instanceof TranslationUnit)	{
				TranslationUnit tu = (TranslationUnit)o;				
				while (tu.hasLink()) {
					TranslationUnit tu1 = tu.getLink();
					toRemove.add(tu1);
					tu.setLink(null);
					tu = tu1;
				}
			}
		}
		// Deletion happens after the scan, so the memory collection is not changed while its
		// iterator is in use.
		for (int i = 0; i < toRemove.size(); i++) {
			Object object = toRemove.get(i);
			tunits.remove(object);
		}
		if (toRemove.size() > 0) tmx.getView().refreshView();
		topui.resetSegmentsFilter();
		String m = Integer.toString(toRemove.size()) + " Translation Units deleted.";
		JOptionPane.showMessageDialog(topui, m);
	}

	//delete linked units whose target duplicates another one in the chain, relinking the rest
	private void deleteDuplicateUnitsTMX(TMX tmx) {
		Collection tunits = tmx.getTranslationUnits();
		TranslationUnitMap map = tmx.getTUMap();
		String tlang = map.getTargetLang();
		List toRemove = new ArrayList();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();			
			if (o != null && o instanceof TranslationUnit) {
				// For each head unit, its followers are keyed by target text in insertion order.
				// put returns an earlier follower with the same target; that earlier one is
				// queued, while the key keeps its first position. With head H "x" and chain B "y",
				// C "x", D "y": B is replaced by D, C is dropped for matching H, and H is relinked
				// to D.
				LinkedHashMap<String, TranslationUnit> uq = new LinkedHashMap<String, TranslationUnit>(4);
				TranslationUnit tunit = (TranslationUnit)o;				
				String target = tunit.getSegment(tlang);
				TranslationUnit tu = tunit;
				while (tu.hasLink()) {
					TranslationUnit tu1 = tu.getLink();
					String t = tu1.getSegment(tlang);
					TranslationUnit tux = uq.put(t, tu1);
					if (tux != null) toRemove.add(tux);
					// Links are cut during the walk; the surviving followers are chained again
					// below, so no follower stays linked to one that is about to be deleted.
					tu.setLink(null);					
					tu = tu1;
				}
				if (!uq.isEmpty()) {
					TranslationUnit tux = uq.get(target);
					if (tux != null) {
						toRemove.add(tux);
						uq.remove(target);						
					}
				}
				// Survivors are relinked in map order: the first one hangs from the head unit and
				// each later one from the survivor before it.
				if (uq.size() > 0) {
					tu = null;					
					for (Map.Entry<String, TranslationUnit> entry : uq.entrySet()) {
						TranslationUnit translationUnit = entry.getValue();
						if (tu != null) {
							tu.setLink(translationUnit);
						} else {
							tunit.setLink(translationUnit);
						}
						tu = translationUnit;
					}					
				}
			}
		}
		for (int i=0; i<toRemove.size(); i++) {
			Object object = toRemove.get(i);			
			tunits.remove(object);
		}
		if (toRemove.size() > 0) tmx.getView().refreshView();
		topui.resetSegmentsFilter();		
		String m = Integer.toString(toRemove.size()) + " Translation Units deleted.";
		JOptionPane.showMessageDialog(topui, m);
	}

	/**
	 * In each unit, the first prop whose type matches case-insensitively gets the new value.
	 * Otherwise a new prop is inserted as the unit's first child. d counts units touched, one per
	 * unit, not props.
	 */
	private void setPropertyForUnitsTMX(TMX tmx, String type, String value) {
		Collection tunits = TMXView.getFilteredUnits();
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null) {
				tunits = tmx.getTranslationUnits();
			}
		}
		if (tunits != null) {
			int d = 0;
			Iterator it = tunits.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o != null && o instanceof TMXUnit) {					
					TMXUnit tu = (TMXUnit)o;
					List properties = tu.getChildren("prop");
					boolean set = false;
					Iterator it1 = properties.iterator();
					while (it1.hasNext()) {
						DefaultXMLElement elem = (DefaultXMLElement)it1.next();
						String etype = elem.getAttribute("type");
						if (etype != null && etype.equalsIgnoreCase(type)) {
							elem.setContent(0, value);
							set = true;
							d++;
							break;
						}
					}
					if (!set) {
						DefaultXMLElement prop = new DefaultXMLElement();
						prop.setName("prop");
						prop.setAttribute("type", type);
						prop.setContent(0, value);
						tu.getChildren().add(0, prop);
						d++;
					}
				}
			}
			if (d>0) tmx.getView().refreshView();
			topui.resetSegmentsFilter();
			String m = Integer.toString(d) + " properties set.";
			JOptionPane.showMessageDialog(topui, m);
		}
	}
	
	/**
	 * A type of "*" removes every prop. An empty value or "*" removes all props of the given type,
	 * and any other value must match the prop's first content case-insensitively. Props are
	 * removed through the child iterator while it is walking them.
	 */
	private void removePropertyForUnitsTMX(TMX tmx, String type, String value) {
		Collection tunits = TMXView.getFilteredUnits();
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null) {
				tunits = tmx.getTranslationUnits();
			}
		}
		if (tunits != null) {
			int d = 0;
			boolean removeAll = false;
			if (type.equals("*")) removeAll = true;
			Iterator it = tunits.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (o != null && o instanceof TMXUnit) {					
					TMXUnit tu = (TMXUnit)o;
					List list = tu.getChildren();
					Iterator it1 = list.iterator();
					while (it1.hasNext()) {
						Object object = it1.next();
						if (object instanceof DefaultXMLElement) {
							DefaultXMLElement elem = (DefaultXMLElement)object;
							String name = elem.getName();
							if (name != null && name.equals("prop")) {	
								if (removeAll) {
									it1.remove();
									d++;
								} else {
									String etype = elem.getAttribute("type");
									if (etype != null && etype.equalsIgnoreCase(type)) {
										if (value.length() == 0 || value.equals("*")) {
											it1.remove();
											d++;
										} else {
											// A prop with no first content gives a null value and
											// is kept.
											Object econtent = elem.getContent(0);
											String evalue = econtent != null ? econtent.toString() : null;
											if (evalue != null && evalue.equalsIgnoreCase(value)) {
												it1.remove();
												d++;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			if (d>0) tmx.getView().refreshView();
			topui.resetSegmentsFilter();
			String m = Integer.toString(d) + " properties removed.";
			JOptionPane.showMessageDialog(topui, m);
		}
	}
	
	/**
	 * In each variant, an element child becomes one space, and text matching the tag pattern is
	 * replaced by a space. The segment is then rebuilt as one string with runs of spaces
	 * collapsed. For example, "a <ph1/> b" gives "a   b" and then "a b". r counts each
	 * replacement.
	 */
	private void replaceInternalTagsWithSpace(TMX tmx) {
		Pattern pattern = Pattern.compile("<.+?[0-9]+[/]*>");
		Pattern pattern2 = Pattern.compile("[ ]{2,}");
		Collection tunits = tmx.getTranslationUnits();
		int r = 0;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof TMXUnit) {	
				TMXUnit tu = (TMXUnit)o;				
				Collection col = tu.getTMXUnitVariants();
				Iterator it1 = col.iterator();
				while (it1.hasNext()) {
					TMXUnitVariant tuv = (TMXUnitVariant)it1.next();
					XMLElement seg = tuv.getSegment();
					List children = seg.getChildren();
					StringBuffer sb = new StringBuffer();
					boolean hit = false;					
					ListIterator it2 = children.listIterator();
					while (it2.hasNext()) {
						Object object = it2.next();
						if (object instanceof XMLElement) {
							sb.append(" ");
							hit = true;
							r++;
						} else {
							String s = object.toString();
							Matcher m = pattern.matcher(s);
							while (m.find()) {
								m.appendReplacement(sb, " ");
								hit = true;
								r++;
							}
						    // appendTail runs for every text child, so text with no tag-like match
						    // is still copied into the buffer unchanged.
						    m.appendTail(sb);
						}
					}				
					// Segments with no replacement keep their original children, so their inline
					// elements and text are not rebuilt.
					if (hit) {
						children.clear();
						String s = sb.toString();					
						Matcher m = pattern2.matcher(s);
					    s = m.replaceAll(" ");
					    seg.setContent(0, s);
					}
				}			
				// The same rewrite is applied to every unit reached through the link chain, so
				// linked duplicates are cleaned along with their head unit.
				while (tu.hasLink()) {
					tu = (TMXUnit)tu.getLink();
					col = tu.getTMXUnitVariants();
					it1 = col.iterator();
					while (it1.hasNext())	{
						TMXUnitVariant tuv = (TMXUnitVariant)it1.next();
						XMLElement seg = tuv.getSegment();
						List children = seg.getChildren();
						StringBuffer sb = new StringBuffer();
						boolean hit = false;					
						ListIterator it2 = children.listIterator();
						while (it2.hasNext()) {
							Object object = it2.next();
							if (object instanceof XMLElement) {
								sb.append(" ");
								hit = true;
								r++;
							} else {
								String s = object.toString();
								Matcher m = pattern.matcher(s);
								while (m.find()) {
									m.appendReplacement(sb, " ");
									hit = true;
									r++;
								}
							    m.appendTail(sb);
							}
						}				
						if (hit) {
							children.clear();
							String s = sb.toString();					
							Matcher m = pattern2.matcher(s);
						    s = m.replaceAll(" ");
						    seg.setContent(0, s);
						}
					}
				}
			}
		}
		// The view is refreshed and the filter reset even when r is 0, unlike the delete routines,
		// which refresh only after a change.
		tmx.getView().refreshView();
		topui.resetSegmentsFilter();
		String m = Integer.toString(r) + " internal tags replaced with space.";
		JOptionPane.showMessageDialog(topui, m);
	}
	
	/**
	 * Sets the workflow autosave status to 1, then flags every XLIFF, TMX and TTX in a multi-file
	 * project as unsaved. For a single-file project it flags the XLIFF, or else the TMX.
	 */
	private void projectToSave() {	
		topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
		Project project = prview.getProject();
		List projects = project.getProjects();		
		if (projects != null) {
			Iterator it = projects.iterator();
			while (it.hasNext()) {
				Object object = it.next();						
				if (object instanceof XLIFF) {
					XLIFF xlf = (XLIFF)object;
					xlf.saved = false;
				} else {
					if (object instanceof TMX) {
						TMX tmx = (TMX)object;
						tmx.saved = false;
					} else {
						if (object instanceof TTX) {
							TTX ttx = (TTX)object;
							ttx.saved = false;
						}
					}
				}
			}
		} else {
			XLIFF xliff = project.getXLIFF();
			if (xliff != null) {
				xliff.saved = false;
			} else {
				TMX tmx = project.getTMX();
				if (tmx != null) {
					tmx.saved = false;
				}
			}			
		}		
	}
	
	/**
	 * The frequencer is created on first use through topui.setFrequencer, so the frequent-word
	 * items need no earlier setup.
	 */
	private void extractFrequentWords(int sort) {
		Frequencer fr = topui.getFrequencer();
		if (fr == null) {
			topui.setFrequencer();
			fr = topui.getFrequencer();
		}
		fr.showAllFreqWords(sort);
	}

	public static boolean isTranslatable(String segment) {
		//return false if every non-space character is covered by a placeable
		boolean b = false;
		
		// positions collects every character index covered by a placeable. Plain placeables mark
		// only their first occurrence (indexOf), while entries starting with '|' are regexes whose
		// every match is marked.
		Set positions = new HashSet(segment.length());
		Set set = Placeables.getPlaceablesSet();			
		Iterator it = set.iterator();		
		while (it.hasNext()) {		
			String place = it.next().toString();
			if (place.charAt(0) != '|')	{
				int start = segment.indexOf(place);			
				if (start != -1) {
					int len = start + place.length();
					for (int i = start; i < len; i++) {
						positions.add(i);
					}
				}
			} else {			
				place = place.substring(1);			
				Pattern ppattern = Pattern.compile(place);
				Matcher m = ppattern.matcher(segment);
				while (m.find()) {
					place = m.group();
					int start = m.start();
					int len = start + place.length();
					for(int i = start; i < len; i++) {
						positions.add(i);
					}				
				}
			}
		}
		
		// If nothing matched, the segment is translatable. Otherwise it is translatable once any
		// uncovered character is not a space character. For example, with a placeable regex for
		// digits, "123 456" is not translatable and "123 abc" is; an empty segment is
		// translatable.
		if (positions.size()>0) {
			int slen = segment.length();
			for (int i = 0; i < slen; i++) {
				char c = segment.charAt(i);
				// Character.isSpaceChar accepts only Unicode space separators, so an uncovered tab
				// or line break still makes the segment translatable.
				if(!positions.contains(i) && !Character.isSpaceChar(c)) { 
					b = true;
					return b;
				}
			}
		} else {
			b = true;			
		}
		return b;
	}	

	/**
	 * Scans the targets of editable visible units. Units in state 1 are skipped unless
	 * AppPreferences.qaCheckedSegments is set. The HashSet removes repeated words, and the TreeSet
	 * sorts them for showMistakes.
	 */
	private void extractMisspelledWordsXliff(XLIFF xliff) {		
		HunSpellChecker sp = topui.getSpellChecker();
		List tunits = xliff.getView().getViewUnits();
		if (tunits == null)	return;
		Set words = new HashSet();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit)o;
				if(tu.locked || !tu.translate) continue;
				int state = tu.getState();
				if (state == 1 && !AppPreferences.qaCheckedSegments) continue;
				String target = tu.getTargetText();
				if (target != null && target.length() != 0) {	
					List mwords = sp.getMispelledWords(target);
					if (!mwords.isEmpty()) {
						for (int i = 0; i < mwords.size(); i++) {
							String s = (String)mwords.get(i);
							words.add(s);
						}
					}
				}
			}
		}		
		if (!words.isEmpty()) {
			Set twords = new TreeSet(words);
			sp.showMistakes(twords);
		} else {
			String message = ResourceBundle.getBundle("translator/Bundle", 
					AppPreferences.getUserLocale())
					.getString("YOUR SPELLING IS PERFECT!");
			JOptionPane.showMessageDialog(topui, message);
		}
	}
	
	/**
	 * TTX version of the scan, with no lock checks; the state-1 skip and the sorted, de-duplicated
	 * result work the same way.
	 */
	private void extractMisspelledWordsTTX(TTX ttx) {
		HunSpellChecker sp = topui.getSpellChecker();
		List tunits = ttx.getView().getViewUnits();
		if (tunits == null)	return;
		Set words = new HashSet();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null && o instanceof TTXUnit) {
				TTXUnit tu = (TTXUnit)o;
				int state = tu.getState();
				if (state == 1 && !AppPreferences.qaCheckedSegments) continue;
				String target = tu.getTargetText();
				if (target != null && target.length() != 0) {	
					List mwords = sp.getMispelledWords(target);
					if (!mwords.isEmpty()) {
						for (int i = 0; i < mwords.size(); i++) {
							String s = (String)mwords.get(i);
							words.add(s);
						}
					}
				}
			}
		}		
		if (!words.isEmpty()) {
			Set twords = new TreeSet(words);
			sp.showMistakes(twords);
		} else {
			String message = ResourceBundle.getBundle("translator/Bundle", 
					AppPreferences.getUserLocale())
					.getString("YOUR SPELLING IS PERFECT!");
			JOptionPane.showMessageDialog(topui, message);
		}
	}
	
	/**
	 * TMX version: the target-language text of every unit in the filtered, glued or full set is
	 * checked, with no state filter.
	 */
	private void extractMisspelledWordsTMX(TMX tmx) {
		HunSpellChecker sp = topui.getSpellChecker();		
		Collection tunits = TMXView.getFilteredUnits();
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null) {
				tunits = tmx.getTranslationUnits();
			}
		}
		Set words = new HashSet();
		if (tunits != null) {			
			TranslationUnitMap map = tmx.getTUMap();
			String tlang = map.getTargetLang();
			Iterator it = tunits.iterator();
			while (it.hasNext()) {
				TMXUnit tu = (TMXUnit)it.next();
				TMXUnitVariant tuv = tu.getTUV(tlang); 
				if (tuv != null) {	
					String target = tuv.getSegmentText();
					if (target != null && target.length() != 0) {
						List mwords = sp.getMispelledWords(target);
						if (!mwords.isEmpty()) {
							for (int i = 0; i < mwords.size(); i++) {
								String s = (String)mwords.get(i);
								words.add(s);
							}
						}
					}
				}
			}
		}		
		if (!words.isEmpty()) {
			Set twords = new TreeSet(words);
			sp.showMistakes(twords);
		} else {
			String message = ResourceBundle.getBundle("translator/Bundle", 
					AppPreferences.getUserLocale())
					.getString("YOUR SPELLING IS PERFECT!");
			JOptionPane.showMessageDialog(topui, message);
		}
	}
}
