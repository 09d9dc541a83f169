/*
 * Collects translation results for the current source segment from glossaries, local and remote
 * memories and the Proz service, then merges them into one assembled translation. translateSegment
 * counts the searches it expects, sets startLatch to that count and starts background
 * SwingWorkers. Skipped searches and finishing workers call countDownLatch, and the call that
 * brings the count to zero runs setTranslation. While searches run, results gather in
 * fragmentsSet, bestFuzzies and perfectTUs through addTranslationResult, addFragmentMatch and
 * addBestFuzzies. setTranslation feeds them to AssembleParser, highlights matches in the source
 * pane, picks an auto-insert candidate and starts AI and MT lookups. setTranslateText must run
 * before a search, and clearAutoMatch resets the collected state between segments.
 */
package translator;

import java.awt.Color;
import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;

import translator.hunspell.HunSpellChecker;
import translator.server.RemoteMemory;
import translator.tmx.Memory;
import translator.tmx.TMX;
import translator.tmx.TMXResult;
import translator.web.Proz;

public class TranslateEvent 
{
	private MainView topui;
        /**
         * Raw segment text sent to the memories; it is also the fallback for the glossary and
         * auto-assembling lookups when those were passed as null.
         */
        private String memoryLookupText; 
	private String glossaryLookupText; 
	private String autoAssemblingLookupText; 
        /**
         * Tagged form of the query; it is given to AssembleParser.translate and is the preferred
         * prompt text for the AI service.
         */
        private String queryTagged; 
        /**
         * Normalised forms of the lookup texts: punctuation matching AppPreferences.punctuation is
         * removed, the text is trimmed and whitespace is collapsed. The memory form is the key for
         * the parser cache and exact-match lookups.
         */
        private String memoryLookupTextCleaned; 
	private String glossaryLookupTextCleaned; 
	/**
	 * Workers are removed by cancelAllThreads, and the queue is cleared when the latch reaches
	 * zero or a new search starts.
	 */
	private ConcurrentLinkedQueue localWorkers; //collect all SwingWorkers for local service
	/**
	 * The latch count drops by one each time a service finishes or is skipped, and setTranslation
	 * runs when it reaches zero.
	 */
	private CountDownLatch startLatch; //number of services still searching
	/**
	 * Rebuilt by every setTranslation call; each key is a fragment source and each value is an
	 * insertion-ordered set of matches in ranking order.
	 */
	private Map autoMatchesMap;  //source fragment: set of FragmentMatch objects
	/**
	 * Each element is the whole array from one result; getBestFuzzies merges them.
	 */
	private List bestFuzzies; //list of Object[] of fuzzy matches
	private List perfectTUs; //list of TMXResult objects with perfect match objects
        private HashSet<FragmentMatch> fragmentsSet; //collected fragment matches
	private int fuzzyMatchAccuracy = 0; //accuracy of the best fuzzy match 
        private int assembledAccuracy = 0;
	private int contextAccuracy = 0; 
	/**
	 * Copied from the parser after each assembly and exposed through hasTagsTransferred.
	 */
	private boolean tagsInserted = false; //indicates if HTML tags have been transferred into auto-assambling match board result
	private boolean isBestFuzzyMatch = false;
	private String autoTranslation = null;
	private int autoTranslationAccuracy = 0; //accuracy of the best option in autoinsertion 
	/**
	 * Highest priority seen so far; addPerfectTU compares against it to decide whether a new
	 * perfect match goes to the front of perfectTUs.
	 */
	private int perfectTUPriority = 0; //collect the highest priority of perfect matches from memories
        private TranslationResult translationResult;
        int resultsCount = 0;
       
	public TranslateEvent(MainView topui) {
		this.topui = topui;
                // A zero-count latch keeps getCount at 0 and countDownLatch harmless before the
                // first translateSegment call.
                startLatch = new CountDownLatch(0);
		localWorkers = new ConcurrentLinkedQueue();
		bestFuzzies = new ArrayList();
		perfectTUs = new ArrayList();
		fragmentsSet = new HashSet();
	}
        
        /**
         * memoryLookupText must not be null, because it is cleaned without a null check; the
         * glossary text is only cleaned when it is given, and the other getters then fall back to
         * the memory text.
         */
        public void setTranslateText(String memoryLookupText, String glossaryLookupText, String autoAssemblingLookupText, String queryTagged) {
                this.memoryLookupText = memoryLookupText; 
        	this.glossaryLookupText = glossaryLookupText; 
        	this.autoAssemblingLookupText = autoAssemblingLookupText; 
		this.queryTagged = queryTagged;
                // All cleaned keys pass through the same four steps, so the same segment always
                // yields the same cache key.
                memoryLookupTextCleaned = memoryLookupText.replaceAll(AppPreferences.punctuation,""); 
         	memoryLookupTextCleaned = memoryLookupTextCleaned.trim(); 
         	memoryLookupTextCleaned = XMLHelper.normalizeSpace(memoryLookupTextCleaned); 
                // Any whitespace run left after normalizeSpace, such as a tab followed by two
                // spaces, becomes one space, so "a \t  b" turns into "a b".
                memoryLookupTextCleaned = memoryLookupTextCleaned.replaceAll("\\s+", " ");
                if(glossaryLookupText != null) {
			glossaryLookupTextCleaned = glossaryLookupText.replaceAll(AppPreferences.punctuation,""); 
			glossaryLookupTextCleaned = glossaryLookupTextCleaned.trim(); 
			glossaryLookupTextCleaned = XMLHelper.normalizeSpace(glossaryLookupTextCleaned); 
			glossaryLookupTextCleaned = glossaryLookupTextCleaned.replaceAll("\\s+", " ");
		}
	}
        
        public String getMemoryLookupText() {
                return memoryLookupText;
        }
        
        public String getMemoryLookupTextCleaned() {
                return memoryLookupTextCleaned;
        }
        
        /**
         * Returns the memory text when no separate glossary text was set.
         */
        public String getGlossaryLookupText() {
                if(glossaryLookupText != null) {
			return glossaryLookupText;
		}
		else {
			return memoryLookupText;
		}
        }
        
        /**
         * Same fallback, applied to the cleaned forms.
         */
        public String getGlossaryLookupTextCleaned() {
		if(glossaryLookupTextCleaned != null) {
			return glossaryLookupTextCleaned;
		}
		else {
			return memoryLookupTextCleaned;
		}
        }
        
        /**
         * Auto-assembling text falls back to the memory text as well; setTranslation repeats this
         * choice when it picks the text to assemble.
         */
        public String getAutoAssemblingLookupText() {
                if(autoAssemblingLookupText != null) {
			return autoAssemblingLookupText;
		}
		else {
			return memoryLookupText;
		}
         }
     
          
        /**
	 * It is called when all searches have finished.
	 * It:  
	 * - highlights matched fragments in the source pane,
	 * - assembles the collected fragment matches, perfect matches and best fuzzy matches,
	 * - provides final accuracy estimations,
	 * - selects the translation for auto-insertion,
	 * - shows the results in the Match Board and starts AI and MT services.
	 */
    public synchronized void setTranslation()
	{
        	// When no workflow is loaded nothing is assembled or shown, and the collected results
        	// stay in place.
        	Workflow w = topui.getWorkflowView().getWorkflowManager().getWorkflow(); 
        	
        	if(w != null)
                {
        		// Focus moves to the target pane only when no external editor is bound, so an
        		// external editor keeps the input.
        		if(!AppPreferences.bindExternalEditor) {
        			topui.getTargetPane().requestFocus();
        		}
    		
        		// The parser receives perfect matches and merged fuzzies first; fragment matches
        		// are added to it one by one in the ranking loop below.
        		AssembleParser parser = new AssembleParser(this);
	
        		parser.setPrefectTUS(perfectTUs);
	
        		// The merged array is computed once and reused for both the parser and the
        		// TranslationResult, so both see the same fuzzy order.
        		Object[] fuzzies = getBestFuzzies();
        		parser.setBestFuzzies(fuzzies);
        		
        		Prompter prompt = topui.getSourceView().getPrompter();
        		// A fragment is highlighted only when it is longer than minLen. With word
        		// separators this skips one-letter fragments; without them any non-empty fragment
        		// qualifies.
        		int minLen = 1;
        		if(AppPreferences.noWordSeparatorSourceLanguage) {
        			minLen = 0;
        		}
                
        		JTextPane tpane = topui.getSourcePane();
        		StyledDocument doc = (StyledDocument)tpane.getDocument();
        		Style styleGlossary = doc.getStyle("Terms");
        		Style styleGlossaryLow = doc.getStyle("TermsLow");
        		Style styleGlossaryHigh = doc.getStyle("TermsHigh");
        		Style styleMemory = doc.getStyle("Phrases");
        		Style styleMemoryLow = doc.getStyle("PhrasesLow");
        		Style styleMemoryHigh = doc.getStyle("PhrasesHigh");
    		
        		Style stylePlaceables = doc.getStyle("Placeable");
        		// The background colour of the Placeable style marks non-translatable text;
        		// occurrences starting on a run with this exact RGB value are not highlighted.
        		Color pc = (Color) stylePlaceables.getAttribute(StyleConstants.Background);
        		int nonTranslatableRGB = pc.getRGB();	
        		String seg = null;
        		String AISegment = null;
        		try {
        			int len = doc.getLength();
        			AISegment = doc.getText(0, len); //get plain text of source panel text pane
        			// A lowercased copy of the whole document is searched, so matching ignores
        			// case and each offset found can be used directly as a document offset.
        			seg = AISegment.toLowerCase();
        		} catch (BadLocationException ex) {
        			Logger.getLogger(TranslateEvent.class.getName()).log(Level.SEVERE, null, ex);
        			// An empty text turns off highlighting below, because the highlight loop
        			// requires seg to be non-empty.
        			seg = "";
        		}
        		
            	// A new map on each call stops matches from an earlier call (for example through
            	// addNewFragmentsToMatchBoard) piling up in the same sets.
            	autoMatchesMap = new LinkedHashMap(); 
        		if(fragmentsSet.size() > 0) {
        			ArrayList<FragmentMatch> sortedFragments = new ArrayList<FragmentMatch>(fragmentsSet);
    		    	// Ranks fragments by weight, then priority, then alternative index, then
    		    	// source length, all in descending order. For example, two matches of weight 5
    		    	// with priorities 2 and 1 put the priority-2 match first. When every key ties,
    		    	// or a source is null, the order comes from HashSet iteration because the sort
    		    	// is stable.
    		    	Collections.sort(sortedFragments, new Comparator<FragmentMatch>() {
    		        	public int compare(FragmentMatch o1, FragmentMatch o2) {
    				        Integer i1 = o1.getWeight(); //check veights first
    				        Integer i2 = o2.getWeight();  
            				int i = i2.compareTo(i1); //descending order
            				if(i == 0) {
            					i1 = o1.getPriority(); //check priority
            					i2 = o2.getPriority();  
            					i = i2.compareTo(i1); //descending order 
            					if(i == 0) {
            						i1 = o1.getAltenative(); //check altenative index
            						i2 = o2.getAltenative();  
            						i = i2.compareTo(i1); //descending order 
    	    					    if(i == 0) {
    	    					    	String s1 = o1.getSource(); //check length of segment
    	    					    	String s2 = o2.getSource(); 
    	    					    	if(s1 != null && s2 != null) {
    	    					    		i1 = s1.length();
    	    					    		i2 = s2.length();  
    	    					    		i = i2.compareTo(i1); //in descending order
    	    					    	}
    	    					    }
            					}
            				}
            				return i;
            	        }
            	     });

                    // First pass, from best to worst: feeds the parser and the Prompter and groups
                    // matches by source text.
                    for(Iterator iterator = sortedFragments.iterator(); iterator.hasNext();) { 
			    	    FragmentMatch fmatch = (FragmentMatch) iterator.next(); 
			    	    String source = fmatch.getSource();
                    	// Matches without a source are not grouped or sent to the parser, but the
                    	// reverse highlighting loop still sees them.
                    	if(source == null || source.length() == 0) { 
                    		continue;
                    	}
                        boolean lowQualityHit = false;
	        			int mtype = fmatch.getMatchTypeInt();
	        			int contextL = fmatch.getContexLevel();
	        			// With hitToAutoThreshold at 2, a type-3 match with context level 0 and 2
	        			// hits counts as low quality and is kept out of the parser and the
	        			// Prompter, while the same match with 3 hits passes; either way it is
	        			// still grouped below.
	        			int hits = fmatch.getHitsNumber();
	        			
	        			//if matched as a hit or a collocation without context, it will not go to the Assembler || for the Prompter
	        			if(mtype == 3 && contextL == 0 && hits <= AppPreferences.hitToAutoThreshold) {
	        				lowQualityHit = true;
	        			}
	        			// Only matches with a positive type go to the assembler.
	        			if(mtype > 0 && !lowQualityHit) {
	        				parser.addFragmentMatch(fmatch);
	        			}

	        			if(prompt != null && !lowQualityHit) {
                            boolean segmentMatch = fmatch.isSegmentMatch();
                            String target = fmatch.getTarget();
                            if(target != null) {
                				if(segmentMatch) {
                					// The boolean passed to getAssembledPhrases tells the Prompter
                					// whether the target is a subsegment (true) or a whole-segment
                					// translation (false).
                					prompt.getAssembledPhrases(target, false); //add segment translation to auto replacement base
                				}
                				else {
                					prompt.getAssembledPhrases(target, true); //add subsegment translation to auto replacement base
            					}
            				}
	        			}
	        			// ASSIGN AUTOMATIC TRANSLATION OPTIONS TO SUBSEGMENTS BELOW

	        			Set mset = (Set) autoMatchesMap.get(source);
    		        	// Because the sorted list is walked in order and each set keeps insertion
    		        	// order, the first element of each source's set is its best-ranked match;
    		        	// an equal match added twice is stored once.
    		        	if(mset == null) {
    		        		Set mset2 = new LinkedHashSet(4);
    		        		mset2.add(fmatch); 
    		        		autoMatchesMap.put(source, mset2);
    		        	}
    		        	else {
    		        		mset.add(fmatch);
    		        	}
                    }  //sortedFragments iterator
        			
        		    // Second pass, from worst to best: the best-ranked fragments are styled last,
        		    // so where occurrences overlap their style replaces that of weaker matches.
        		    for(int i = sortedFragments.size()-1; i >=0; i--) { 
		    	    	FragmentMatch fmatch = sortedFragments.get(i); 
        				String frag = fmatch.getFragment();
        				String src = fmatch.getSource();
        				int mtype = fmatch.getMatchTypeInt();
        				int priority = fmatch.getPriority();
        				// Highlighting needs a non-empty source text, a match type other than 7
        				// and a fragment longer than minLen.
        				if(seg.length() > 0 && mtype !=7 && frag != null && frag.length() > minLen) { //if not from modified fuzzy match
        					frag = frag.toLowerCase(); //terms and phrases are in plain text
                        	int rt = fmatch.getResourceType();
                        	// When the fragment text is not found in the pane, the match's source
                        	// text is searched for instead.
                        	int wi = seg.indexOf(frag, 0);
                        	if(wi == -1 && src != null && src.length() > 0) {
                        		frag = src.toLowerCase();
                        		wi = seg.indexOf(frag);
                        	}
                        	// Walks every non-overlapping occurrence, so "aa" in "aaaa" is styled
                        	// at offsets 0 and 2.
                        	while(wi != -1) { //character offset where the first occurrence of str was found
    	        				Element elem = doc.getCharacterElement(wi);
    	        				AttributeSet as = elem.getAttributes();
    	        				Color c = StyleConstants.getBackground(as);
    	        				if(c != null) {
    		        				int cRGB = c.getRGB();
    	        					// An occurrence that starts on placeable-coloured text is
    	        					// skipped, and the search resumes after it.
    	        					if(cRGB == nonTranslatableRGB) {
    	        						wi = seg.indexOf(frag, wi+frag.length()); //find the next occurrence
    	        						continue;
    	        					}
    	        				}
    	        				
                        		// Resource type 1 uses the Phrases styles under
                        		// hideMatchColorInSource; every other type uses the Terms styles
                        		// under hideMatchColorInSource2.
                        		if(rt == 1) {
                        			if(!AppPreferences.hideMatchColorInSource) {
                        				// Priority 0 selects the Low style, 2 the High style and
                        				// any other value the plain style; passing false merges
                        				// the attributes with the existing ones instead of
                        				// replacing them.
                        				if(priority == 0) {
                						doc.setCharacterAttributes(wi, frag.length(), styleMemoryLow, false);
                					}
                        				else if(priority == 2) {
                        					doc.setCharacterAttributes(wi, frag.length(), styleMemoryHigh, false);
                        				}
                        				else {
                        					doc.setCharacterAttributes(wi, frag.length(), styleMemory, false);
                        				}
                        			}
                        		}
                        		else {
                        			if(!AppPreferences.hideMatchColorInSource2) {
                        				if(priority == 0) {
                    						doc.setCharacterAttributes(wi, frag.length(), styleGlossaryLow, false);
                    					}
                        				else if(priority == 2) {
                        					doc.setCharacterAttributes(wi, frag.length(), styleGlossaryHigh, false);
                        				}
                        				else {
                        					doc.setCharacterAttributes(wi, frag.length(), styleGlossary, false);
                        				}
                        			}
                        		}
                        		
    	        				wi = seg.indexOf(frag, wi+frag.length()); //find the next occurrence
                        	}
        				}
        			} //fragmenlist iterator
        		}
                
        		if(prompt != null)
        		{
        			// The Prompter is handed to the parser only when the source view has one.
        			parser.setAutocomplete(prompt);
        		}
        		
        		
        		String s;
        		if(autoAssemblingLookupText != null) 
        		{
                    s = autoAssemblingLookupText;
        		}
        		else 
        		{
            		s = memoryLookupText;
        		}        		
                // Assembly uses the auto-assembling text when one was set, otherwise the raw
                // memory text, together with the tagged query.
                String[] presult = parser.translate(s, queryTagged);
                
                // The accuracy and context values read here are what the getters expose and what
                // the auto-insertion and AI rules below test.
                assembledAccuracy = parser.getAccuracy();
                contextAccuracy = parser.getContextPercent();
                tagsInserted = parser.tagsInserted();
				// Best fuzzy accuracy seen in this call; it stays 0 when no fuzzy match exists or
				// when the assembled result is used directly.
				int fuzzyAccuracy4AI = 0;
				String sourceMT;
				if(AppPreferences.correctAA) {
                    // With correctAA, MT receives the parser's corrected source instead of the raw
                    // lookup text.
                    sourceMT = parser.getSegmentForMTCorrection(); //source text corrected for MT
				}
				else {
					sourceMT = memoryLookupText;
				}

				translationResult = new TranslationResult(autoMatchesMap, presult, fuzzies, assembledAccuracy, contextAccuracy);
				// Index 1 of the assembled result holds the candidate translation used for
				// auto-insertion.
				String[] aaResult = translationResult.getAAResult();

				Project project = topui.getProjectView().getProject();
                boolean autoinsert = false;
				boolean skipPopup = false;
				// In QA filter workflows a segment without matches is never skipped automatically.
				boolean isQA = project.isQAFilterWorkflow();
				
		        // The fuzzy route is taken when there is no assembled result or its accuracy is
		        // below autoapply. For example, with autoapply 90 an assembled accuracy of 85
		        // falls through to the fuzzy check.
		        if(aaResult == null || assembledAccuracy < AppPreferences.autoapply)
		        {
		        	String auto = null;
		        	Object[] totalBest = translationResult.getFuzzyResult();

		        	// Slot 0 of the merged fuzzies is the most accurate one; each entry keeps its
		        	// accuracy as an Integer at index 0 and its translation as a String at index
		        	// 2.
		        	Object o = totalBest[0];
		        	if(o != null) {
		    	  		Object[] ob = (Object[])o;
		    	  		Integer oi = (Integer)ob[0]; //accuracy
		    	  		int acc = oi.intValue();
	    	  		
		    	  		if(acc > fuzzyAccuracy4AI) {
		    	  			fuzzyAccuracy4AI = acc; //AI service prompt criterion
		    	  		} 
		    	  		
		    	  		// With fuzzyautoapply 85, a best fuzzy of 90 is chosen for auto-insertion
		    	  		// and its accuracy is recorded, while a best fuzzy of 80 only sets the AI
		    	  		// criterion.
		    	  		if(acc >= AppPreferences.fuzzyautoapply) {
			    	  		auto = (String)ob[2]; //actual translation
			    	  		if(auto != null) {
			    	    		isBestFuzzyMatch = true;
			    	    		fuzzyMatchAccuracy = acc; 
			    	    		
			    		            autoinsert = true; //enable auto-inst of the best fuzzy match
					        	    autoTranslation = auto;
					        	    autoTranslationAccuracy = fuzzyMatchAccuracy; 
		        				}
		    	  		}
		    	  	}
		        	
		        	// The assembled result is only a fallback here: it is used when autoInsertion
		        	// is on and no fuzzy translation was chosen, even though its accuracy is below
		        	// autoapply.
		        	if(AppPreferences.autoInsertion && auto == null) //enable immediate auto-insertion of assembled result
		        	{
		        		if(aaResult != null) {
				        	auto = aaResult[1];
				        	if(auto != null) {
				        	    autoinsert = true; //enable auto-inst of the assembled result
		        	    	    autoTranslation = auto;
		        	    	    autoTranslationAccuracy = assembledAccuracy;
				        	}
		        		}
		        	}
		        	// When nothing can be inserted, skipNoMatches moves straight to the next
		        	// segment and no popup or network lookups follow.
		        	if(!autoinsert && AppPreferences.skipNoMatches && !isQA)
		        	{
		        		skipPopup = true;
		        		// Autosave and the QA tags check are suspended through static flags before
		        		// autoNext is called.
		        		WorkflowManager.suspendAutosave = true;
		        		WorkflowManager.suspendQATagsCheck = true;
		        		topui.getWorkflowView().autoNext(); //go to the next segment
		        	}
		        }
		        else
		        {
		        	// The assembled result met autoapply, so it is inserted without looking at
		        	// fuzzy matches.
		        	String auto = aaResult[1];
		        	if(auto != null) {
		        	    autoinsert = true; //enable auto-inst of the assembled result
		        	    autoTranslation = auto;
		        	    autoTranslationAccuracy = assembledAccuracy;
		        	}
		        }
		        
		        if(!skipPopup) {
            		// The Match Board is filled before the AI and MT requests start, so local
            		// results show without waiting for network services.
            		topui.getMatchBoard().showMatches(this);
            		// Showing the popup before running network-run resources 
		        	
                    ResourceView rview = topui.getResourceView();
		            if(AppPreferences.chatGPTAction == 1)
		            {
		            	String se;
		                // The AI prompt prefers the tagged query; otherwise it gets the same text
		                // as MT.
		                if(queryTagged != null) {
		                	se = queryTagged;
		                }
		                else {
		                	se = sourceMT;
		                }
		            	boolean promptAI = false;
		            	// Activation 1 prompts only when the target segment is empty; 2 when the
		            	// assembled accuracy is below 100; 3, 4 and 5 also require the best fuzzy
		            	// to be below 90, 80 or 70; any other value always prompts. For example,
		            	// with mode 4, a fuzzy of 85 and assembled 60 there is no prompt, since 85
		            	// is not below 80.
		            	if(AppPreferences.aiServiceActivation == 1)
		            	{
		            		if(project.isCurrentSegmentEmpty())
		            			promptAI = true;
		            	}
		            	else if(AppPreferences.aiServiceActivation == 2) //do not take best fuzzy match criterion into account
		            	{
		            		if(assembledAccuracy < 100)
		            			promptAI = true;
		            	}
		                else
		                if(AppPreferences.aiServiceActivation == 3)
		                {
		                    if(fuzzyAccuracy4AI < 90 && assembledAccuracy < 100)
		                        promptAI = true;
		                }
		                else
		                if(AppPreferences.aiServiceActivation == 4)
		                {
		                    if(fuzzyAccuracy4AI < 80 && assembledAccuracy < 100)
		                        promptAI = true;
		                }
		                else
		                if(AppPreferences.aiServiceActivation == 5)
		                {
		                    if(fuzzyAccuracy4AI < 70 && assembledAccuracy < 100)
		                        promptAI = true;
		                }
		            	else
		            	{
		                	promptAI = true;
		            	}
		                
		                if(promptAI)
		                    rview.translateAIService(se);
		            }
		        	
		            // MT is asked for every segment that was not skipped, whatever the AI settings
		            // are.
		            rview.translateMT(sourceMT);
		            
		            // The auto-assembling popup opens when it is enabled, unless something is
		            // being auto-inserted and skipAutoMatches is set.
		            if(AppPreferences.popupAutoassemblingPanel && (!autoinsert || !AppPreferences.skipAutoMatches)) {
		            	topui.getMemoryView().showAutoTranslationPopUp();
		            }
		        }
                } //w != null
	}
	
	
	public void countDownLatch()
	{
            // Called once by each service that finishes or is skipped; the caller that brings the
            // count to zero clears the worker queue and assembles. A call when the count is
            // already zero also runs setTranslation, which translateSegment uses when it expects
            // no searches.
            if(startLatch != null)
            {
        		startLatch.countDown();
    			long c =  startLatch.getCount();
        		if(c == 0) {
        			localWorkers.clear();
        			setTranslation();
        		}
            }
	}
	
	
	/**
	 * Clears the Match Board keeping its Machine Translation results
	 * and recomputes the translation.
	 */
	public synchronized void addNewFragmentsToMatchBoard() 
	{
			// Rebuilds the results after new fragments arrive while the MT results already on the
			// board are kept.
			MatchBoard mb = topui.getMatchBoard();
			
			if(mb != null) {
				List MTResults = mb.getMTResultsList();
			    // The MT list is copied before clearMatchBoard, so the entries can be put back
			    // afterwards even if the board's own list is emptied.
			    List MTResultsCopy = new ArrayList(MTResults.size());
			    
			    for(Iterator iterator = MTResults.iterator(); iterator.hasNext();) { 
			    	Object next = iterator.next();
			    	MTResultsCopy.add(next);
	        	}			    
				
			    mb.clearMatchBoard();
				if(!MTResultsCopy.isEmpty()) {
					mb.resetMTMatches(MTResultsCopy);
				}
			}
			// Runs whether or not a Match Board exists.
			setTranslation();
	}

        public synchronized void cancelAllThreads() 
	{	
            // Each worker is taken off the queue as it is cancelled; a cancelled worker's done
            // method returns early, so it never counts the latch down.
            if(localWorkers != null) 
            {
                for(Iterator it = localWorkers.iterator(); it.hasNext();)
                {
                    Object object = it.next();
                    it.remove();
                    SwingWorker worker = (SwingWorker)object;
                    if(worker != null) 
                        worker.cancel(true);
                }
            }
            // Among remote memories, only those that search automatically are cancelled, since
            // only they were started by translateSegment.
            List remoteMemories = topui.getMemoryView().getRemoteMemories();
            if(remoteMemories != null)
            {
                for(Iterator it = remoteMemories.iterator(); it.hasNext();)
                {
                    Object object = it.next();
                    RemoteMemory rm = (RemoteMemory)object;
                    if(rm.auto) //will be searched through threads
                        rm.cancelSearch();
                }
            }
	}
	
        
/**
 * Starts the searches in glossaries, local and remote memories and web services for the current segment.
 */
	public void translateSegment(boolean auto) 
	{
            // Total number of countDownLatch calls this search expects: one per glossary, local
            // memory and remote memory, plus one for Proz when exact fragment matching is on.
            int threads = 0;
                
            boolean localTM = false;
            boolean remoteTM = false;
            boolean localGlossaries = false;
            
            List glossaries = topui.getResourceView().getGlossaries();
            if(glossaries != null) 
            {
        		int gsize = glossaries.size();
        		if(gsize > 0) {
        			localGlossaries = true;
            		threads += gsize;
            		
            		// Workers from an earlier search are dropped from the queue here without being
            		// cancelled.
            		if(localWorkers.size() > 0) 
            			localWorkers.clear();
        		}
            }

            // The local memory list is used without a null check, unlike the glossary and remote
            // lists.
            List localMemories = topui.getMemoryView().getLocalMemories();
            int len = localMemories.size();
            if(len > 0) 
            {
        		localTM = true;
        		threads += len;
    		
        		if(localWorkers.size() > 0) 
        			localWorkers.clear();
            }

            List remoteMemories = topui.getMemoryView().getRemoteMemories();
            if(remoteMemories != null) 
            {
        		 len = remoteMemories.size();
        		if(len > 0) 
        		{
        			remoteTM = true;
        			threads += len;
        		}
            }
                
    		Proz proz = topui.getResourceView().getProzService();
    		if(proz != null)
    		{
    			if(AppPreferences.prozExactFragmentsMatching) {
    				threads++;
    			}
    		}
                
                // For example, 2 glossaries, 3 local memories, 1 remote memory and Proz fragment
                // matching give a count of 7.
                startLatch = new CountDownLatch(threads); //this latch is decreased when each service finishes its search
                // With no services at all, the latch is counted down at once so setTranslation
                // still runs.
                if(threads ==0)
                        countDownLatch();
                
                
        	if(localGlossaries) 
        	{ 
        		for(Iterator it = glossaries.iterator(); it.hasNext();) 
        		{
        			Object object = it.next();
        			GlossaryResource gr = (GlossaryResource)object;
        			
        			// A stopped glossary counts down immediately to keep the expected total.
        			boolean matchingStopped = gr.isAutomaticMatchingStopped(); 
        			if(!matchingStopped)
        				searchGlossary(gr);
        			else
        				countDownLatch();
        		}

        	}

        	if(localTM) 
        	{ 
        		// The global prefix-match flag is reset and then set again if any local memory
        		// asks for prefix matching.
        		AppPreferences.memoryPrefixMatch = false;
        		
        		for(Iterator it = localMemories.iterator(); it.hasNext();) 
        		{
        			Object object = it.next();
        			Memory m = (Memory)object;
        			
        			topui.getMemoryView().clearTMPane(m);
        			
        			if(m.getPrefixMatch())
        				AppPreferences.memoryPrefixMatch = true;
        			
        			// Mode 1 shows cached pre-translation results on automatic runs and searches
        			// on manual ones; mode 0 always searches; mode 2 searches only on request;
        			// other cases only count down. Each branch counts the latch down once.
        			int mode = m.getWorkflowMode();
        			if(mode == 1) //pre-translation
        			{
            			if(auto)
            				showPretranslated(m);
            			else
            				translate(m);
        			}
        			else if(mode == 0) //automatic search
        			{
        				translate(m);
        			}
        			else if(mode == 2 && !auto) //search only by request
        			{
        				translate(m);
        			}
        			else
        				countDownLatch(); //no search in other cases
        		}
        	}	
    		
        	if(remoteTM)
        	{ 
        		for(Iterator it = remoteMemories.iterator(); it.hasNext();) 
        		{
        			Object object = it.next();
        			RemoteMemory rm = (RemoteMemory)object;
        			
        			if(rm.auto) {
        				// Only automatic remote memories are searched; the others count down
        				// immediately.
        				rm.search(memoryLookupText, null);
        			}
        			else { //no automatic search
        				countDownLatch();	
        			}
        		}
        	}
        		
    		if(proz != null)
    		{
    			if(AppPreferences.prozExactFragmentsMatching) {
    				searchProz(memoryLookupText, proz);
    			}
    		}
           
    		// The web service lookup is not part of the latch count, so assembly does not wait for
    		// it.
    		topui.getResourceView().translateWebService(memoryLookupText);

        	} //translateSegment(boolean auto) 
	
        
        /**
         * It selects exact matches from local memories for the current segment
         * and assembles them.
         * Returns the exact match if it is also a perfect match (accuracy 101),
         * or null otherwise.
         */
    
        public String translateForExactMatches(String processedQuery, XMLElement unit) {
                // Synchronous check used without the background workers: collects perfect matches
                // from every local memory and asks the parser whether one has the same source as
                // the processed query.
                String exactMatch = null;
                boolean local = false;
                
                if(!perfectTUs.isEmpty()) {
                    perfectTUs.clear();
		}
                perfectTUPriority = 0;
                
                // A search still in progress is cancelled so its workers cannot add results to the
                // lists used here.
                long count = startLatch.getCount();
		if(count > 0) //dual check
			cancelAllThreads();
                
                List localMemories = topui.getMemoryView().getLocalMemories();
                
                int len = localMemories.size();
		if(len > 0) {
			local = true;
			if(localWorkers.size() > 0) 
				localWorkers.clear();
		}
                
                if(local) {
			for(Iterator it = localMemories.iterator(); it.hasNext();) {
				Object object = it.next();
				Memory m = (Memory)object;
                                                        			
                                TMX tmx = m.getTMX();
				SegmentParser cparser = tmx.getParser();
                                String full = getMemoryLookupText();
                                String clean = getMemoryLookupTextCleaned();
                                // A blank cleaned segment is never looked up.
                                if(clean.trim().length() > 0) {
                                        // The parser cache is tried first; translateExact runs
                                        // only when the cache has no entry for the cleaned text.
                                        TMXResult result = cparser.getFromCache(clean);
                                        if(result == null) {
                                                result = cparser.translateExact(full, clean, unit); //checks for perfect matches or returns null
                                        }
                                        if(result != null) {
                                                        TranslationUnit ptu = result.getPerfectTranslationUnit();
                                                        if(ptu != null) { //perfect match
                                                                // Only results that carry a perfect translation unit
                                                                // are collected, highest priority first.
                                                                addPerfectTU(result); //collect perfect matches with the highest priorities
                                                        }
                                        }
                                }
                        }
                }
                        
                if(perfectTUs.size() > 0) { //assemple if exact matches are available in memories
                        AssembleParser parser = new AssembleParser(this);
                        parser.setPrefectTUS(perfectTUs);
                        String e = parser.selectExactMatch(processedQuery);  //check if one of them has the same source as processedQuery
                        // These accuracy fields are overwritten here, so the getters report this
                        // check until the next assembly.
                        assembledAccuracy = parser.getAccuracy();
                        contextAccuracy = parser.getContextPercent();
                         if(e != null && assembledAccuracy == 101) { //accuracy = 101 indicates that this is not only an exact match but also a perfect match
                                exactMatch = e;
                        }      		
                }
                return exactMatch;
            }
            
        /**
         * It checks if local memories with the 'compare targets' option
         * have a result with a different target for the current segment.
         */
    
        public boolean translateForTargetsDifferenceCheck(XMLElement unit) {
                // Same synchronous lookup as the exact-match check, limited to memories with
                // target comparison turned on.
                boolean difference = false;
                boolean local = false;
                       
                long count = startLatch.getCount();
		if(count > 0) //dual check
			cancelAllThreads();
                
                List localMemories = topui.getMemoryView().getLocalMemories();
                
                int len = localMemories.size();
		
                if(len > 0) {
			local = true;
			if(localWorkers.size() > 0) 
				localWorkers.clear();
		}
                

                if(local) {
			for(Iterator it = localMemories.iterator(); it.hasNext();) {
				Object object = it.next();
				Memory m = (Memory)object;
                                if(m.isCompareTargets()) { //check only memories where target comparison is selected
                                        TMX tmx = m.getTMX();
                                        SegmentParser cparser = tmx.getParser();
                                        String full = getMemoryLookupText();
                                        String clean = getMemoryLookupTextCleaned();
                                        if(clean.trim().length() > 0) {
                                                TMXResult result = cparser.getFromCache(clean);
                                                if(result == null) {
                                                        result = cparser.translateExact(full, clean, unit); //checks for perfect matches or returns null
                                                }
                                                if(result != null) {
                                                        if(result.targetDifferent) {
                                                                // The loop stops at the first memory that reports a
                                                                // different target, so later memories are not
                                                                // queried.
                                                                difference = true;
                                                                break;
                                                        }
                                                }
                                        }
                                }
                        }
                }
                return difference;    		

            }	
        
	
       private void searchGlossary(GlossaryResource glossary) {
        	SwingWorker worker = new SwingWorker() {
	            @Override
	            public String doInBackground() {
	            	// The glossary receives this object, so it can report matches through its
	            	// public methods while the worker runs.
	            	glossary.findGlossaryMatches(TranslateEvent.this);
	                return null;
	            }
                    
                    @Override
                    protected void done() {
                            // A cancelled worker does not count down, so assembly never starts
                            // from a cancelled search.
                            if (isCancelled()) return;
                            countDownLatch();
                    }

	        };
                localWorkers.add(worker);
                worker.execute();	
       }
       
        /**
         * Shows cached pre-translation results for one memory. When the cache has nothing, it
         * falls back to a full search through translate, which counts the latch down itself, so
         * the latch drops once on either path.
         */
        public void showPretranslated(final Memory mem) {
        	
         	SwingWorker worker = new SwingWorker() {
	            @Override
	            public String doInBackground() {
	            	// Runs off the event thread; the result is stored in the worker's field for
	            	// done, which runs on the event thread.
	            	result = showPretranslatedBase(mem);
                	return null;
	            }
                    
                    TMXResult result;
                    
                    @Override
                    protected void done() {
                            if (isCancelled()) return;
                       	    
                    		StringBuilder sb = new StringBuilder();
                    		
                        	if(result != null)
                        	{
                            	String s3 = result.getHTMLResults();
                    			sb.append(s3);
                        	}
		  
                        	HTMLDocument cmemoryDoc = mem.getMemoryDoc();
                            try {
                            	// The memory pane's HTML is replaced, and the caret moves to the
                            	// top so the first match is visible.
                            	cmemoryDoc.setInnerHTML(cmemoryDoc.getDefaultRootElement(), sb.toString());
                                mem.getMemoryPane().setCaretPosition(0);
                                    } catch(BadLocationException ex) {
                                        ex.printStackTrace();
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    } catch (IndexOutOfBoundsException ex) {
                                        ex.printStackTrace();
                                    } finally {
                                     	    // Results are added and the latch counted down only
                                     	    // when a cached result produced HTML; otherwise the
                                     	    // memory is searched in full.
                                     	    if(result != null && sb.length() > 0) {
                                 	    		addTranslationResult(memoryLookupText, result, mem.isAutoAssemblingStopped());
                                 	    		countDownLatch();
                                     	    }
                                 	    else {
                                 	    		translate(mem); //search for one specific memory (if pre-tr search does not find anything due to an error etc.)
                                 	    }
                                    }	            
                    } //done         
	            
                }; //SwingWorker
                
	        localWorkers.add(worker);
	        worker.execute();
        	
        } //showPretranslated
        
        /**
         * Reads only the parser cache for the cleaned text and, on a hit, stores the result on the
         * TMX; it returns null on a miss without searching.
         */
        public TMXResult showPretranslatedBase(Memory ctm) 	{
        	TMXResult result = null;
        	TMX tmx = ctm.getTMX();
        	SegmentParser cparser = tmx.getParser();
        	String clean = getMemoryLookupTextCleaned();
        	result = cparser.getFromCache(clean); 
        	if(result != null) {
        		tmx.setTMXResult(result);
        	}
        	return result;
        }
        
    	/**
         * It collects fragment matches, best fuzzy matches and perfect matches
         * from the result of a memory search for a source segment.
         */
	public synchronized void addTranslationResult(String segment, TMXResult result, boolean autoAssemblingStopped) 
    {

    	// When auto-assembling is stopped for the memory, its fragment matches are left out, but
    	// its fuzzy and perfect matches are still collected.
    	if(!autoAssemblingStopped) {
        	List fragmentMatches = result.getFragmentMatches();
    		putAutoMatches(fragmentMatches);
    	}
	    		
        Object[] bf = result.getBestFuzzies(); //new result
        addBestFuzzies(bf);
        
		TranslationUnit ptu = result.getPerfectTranslationUnit();

		if(ptu != null)
		{
			addPerfectTU(result); //collect perfect matches with the highest priorities
		}
		
	}

	public void addPerfectTU(TMXResult result) //select the best perfect match and re-sort 'perfectTUs' accordingly
	{
		// Only the head of the list is kept as the highest priority. For example, priorities
		// arriving as 1, 3, 2 give the order 3, 1, 2: 1 goes to the front, 3 beats 1 and goes to
		// the front, and 2 does not beat 3 so it is appended. Equal priorities are appended.
		int priority = result.getPriority();
		//a result with a higher priority than all previous ones goes first
		if(priority > perfectTUPriority) {
        	perfectTUs.add(0, result);
        	perfectTUPriority = priority;
		}
		else {
			perfectTUs.add(result);
		}
	}
	
        /**
	 * Searches the given memory in background, shows its results in the memory pane
	 * and adds them to the translation results.
	 */
        public void translate(Memory ctm) 
        {	
        	// Searches one memory in a worker, shows its HTML or the memory size when nothing
        	// matched, adds the result and then counts the latch down.
        	SwingWorker worker = new SwingWorker() {
	            @Override
	            public String doInBackground() {
	            	result = searchBase(ctm);
	                return null;
	        	}
                        
                TMXResult result = null;

	            @Override
	            protected void done() {
                        if (isCancelled()) return;
                    	StringBuilder sb = new StringBuilder();
                    	
                    	if(result != null)
                    	{
                        	String matches = result.getHTMLResults();
                    	  	// The size notice replaces the matches when the result has none or its
                    	  	// HTML is empty.
                    	  	if(result.hasMatches() && matches.length() > 0)
                    	  	{
                    	  	  	sb.append(matches);
                    	  	}
                    	  	else
                    	  	{
                    	  		//no matches found
                    	  		String s = ctm.getMemorySizeHTML();
                    	  		sb.append(s);
                    	  	}
                    	}
                    	
                    	HTMLDocument cmemoryDoc = ctm.getMemoryDoc();
	                    try {
	        				cmemoryDoc.setInnerHTML(cmemoryDoc.getDefaultRootElement(), sb.toString());
	        				ctm.getMemoryPane().setCaretPosition(0);
	        	        } catch(BadLocationException ex) {
	                        ex.printStackTrace();
	                    } catch (IOException ex) {
	                        ex.printStackTrace();
	                    } catch (IndexOutOfBoundsException ex) {
	                        ex.printStackTrace();
	                    } finally {
	                    	// The finally block makes sure the latch is counted down even when
	                    	// displaying the HTML fails, so assembly is not blocked by one memory.
	                    	if(result != null) {
	                            addTranslationResult(memoryLookupText, result, ctm.isAutoAssemblingStopped());
	                    	}
	                 		countDownLatch();
	         	    	}
			  } //done 
	        };  
	        localWorkers.add(worker);
	        worker.execute();
	}

    	private void searchProz(final String query, final Proz proz)
        {
            // An empty query does not start a worker; it counts down at once to keep the total.
            if(query.length() > 0)
            {
                    SwingWorker worker = new SwingWorker() {
                        @Override
                        public String doInBackground() {
                            proz.tanslate(query);
                            return null;
                        }
                        @Override
                        protected void done() {
                                if (isCancelled()) return;
                                countDownLatch();
                        }
                    };
                    localWorkers.add(worker);
                    worker.execute();	
            }
            else {
                    countDownLatch();
            }
        }
	
	public void addBestFuzzies(Object[] b) 
	{
		// Null arrays are ignored, so results without fuzzy matches add nothing.
		if(b != null) {
            bestFuzzies.add(b);
		}
	}
	
	public Object[] getBestFuzzies()
	{
	      //merge fuzzies of all results into one array sorted by accuracy (element 0) in descending order
  	  
		Object[] totalBest = new Object[AppPreferences.fuzzies];
		
		for(int k=0; k < bestFuzzies.size(); k++)
		{
			Object[] fuzz = (Object[])bestFuzzies.get(k);
			if(fuzz != null)
			{
		  		Object[] farray = fuzz;
		  		for(int kk=0; kk < farray.length; kk++)
		  		{
		  			Object[] arr = (Object [])farray[kk];
			    	if(arr != null) 
			    	{
			    		Integer oi = (Integer)arr[0];
			    	    int pro = oi.intValue();
			    	    // Each entry is placed in the first empty slot, or in front of the first
			    	    // entry with lower accuracy, and the rest shift down one place. With 3
			    	    // slots and accuracies 80, 95, 70, 85 the array goes [80], [95,80],
			    	    // [95,80,70], [95,85,80], and 70 falls off the end. An equal accuracy goes
			    	    // after the existing entry.
			    	    for(int i=0; i < totalBest.length; i++)
			    		{
			    			Object object = totalBest[i];
			    		    if(object == null) {
			    		    	totalBest[i] = (Object)arr;
			    		    	break;
			    	  	    }
			    		    
			    		    Object[] arrtotal = (Object[])object;
			    	  	    int bpro = ((Integer)arrtotal[0]).intValue();
			    	  	    if(pro > bpro)
			    	  	    {
			    	  	    	// Shifting carries each displaced entry one slot down until an
			    	  	    	// empty slot is filled or the array ends.
			    	  	    	for(int j=i; j < totalBest.length; j++)
			    	  	    	{
			    	  	    		object = totalBest[j];
			    	  	    		totalBest[j] = (Object)arr;
			    	  	    		if(object == null) {
			    	  	    			break;
			    	  	    		} 
			    	  	    		arr = (Object [])object;
			    	  	    	}	
			    	  	    	break;
			    	  	    }
			    		}  
			    	}
		  		}
			}
		}
		return totalBest;
	}
	
	
	private TMXResult searchBase(Memory ctm)
	{
		TMXResult result = null;
		TMX tmx = ctm.getTMX();
		SegmentParser cparser = tmx.getParser();
		// Returns null when the memory has no parser or the cleaned text is blank; otherwise the
		// full search result is stored on the TMX and returned.
		if(cparser != null)
		{	
                    Project p = topui.getProjectView().getProject();
                    // The current translation unit is passed to the parser together with the raw
                    // and cleaned text.
                    XMLElement e = p.getCurrentTransUnit();
		    String full = getMemoryLookupText();
		    String clean = getMemoryLookupTextCleaned();
			if(clean.trim().length() > 0) {
			    result = cparser.translate(full, clean, e, false);
			    tmx.setTMXResult(result);
			}
		}
		return result;
	}

	private void putAutoMatches(List fragmentMatches) 
    {
	 	  	// Duplicates, by FragmentMatch equality, are stored only once.
	 	  	Iterator iterator = fragmentMatches.iterator(); //list of FragmentMatch objects
	 	  	while(iterator.hasNext()) {
	 	  		FragmentMatch next = (FragmentMatch)iterator.next();
	 	  		fragmentsSet.add(next);
	 	  	}
	}
    
        
    /**
     * A duplicate with priority 2 replaces the stored equal match, so the set then holds the
     * priority-2 instance; duplicates with any other priority are dropped.
     */
    public synchronized void addFragmentMatch(FragmentMatch fmatch) {
    //put matches into the same collection using priority mechanism
        //add new
        boolean b = fragmentsSet.add(fmatch);
        //if there is the same FragmentMatch with lower priority re-put it
        if(!b && fmatch.getPriority() == 2) {
            b = fragmentsSet.remove(fmatch);
            if(b) {
                fragmentsSet.add(fmatch);
            }
        }
    }
    
    /**
     * Applies the grouping, Prompter and highlighting steps of setTranslation to one match that
     * arrives after assembly. It relies on autoMatchesMap having been built by an earlier
     * setTranslation call.
     */
    public synchronized void addAssembledFragmentMatch(FragmentMatch fmatch) {
//duplicates the processing made by setTranslation() for a single match
        //add new
        boolean b = fragmentsSet.add(fmatch);
        //if there is the same FragmentMatch with lower priority re-put it
        if(!b && fmatch.getPriority() == 2) {
            b = fragmentsSet.remove(fmatch);
             if(b) {
                fragmentsSet.add(fmatch);
            }
        }
        String source = fmatch.getSource();
        if(source == null || source.length() == 0) {
            return;
        }
        
       	boolean lowQualityHit = false;
		int mtype = fmatch.getMatchTypeInt();
		int contextL = fmatch.getContexLevel();
		int hits = fmatch.getHitsNumber();
				
		//if matched as a hit or a collocation without context, it will not go to the Prompter
        //but WILL go to automatic fragments highlighting
		if(mtype == 3 && contextL == 0 && hits <= AppPreferences.hitToAutoThreshold) {
            lowQualityHit = true;
		}
                
            
        // Low-quality hits are kept out of the Prompter here, but unlike setTranslation they are
        // still highlighted below.
        Prompter prompt = topui.getSourceView().getPrompter();
        if(prompt != null && !lowQualityHit) {
            boolean segmentMatch = fmatch.isSegmentMatch(); //highest priority for seg matching
            String target = fmatch.getTarget();
            if(target != null) {
                if(segmentMatch) {
                    prompt.getAssembledPhrases(target, false); //add segment translation to auto replacement base
                }
                else {
                    prompt.getAssembledPhrases(target, true); //add subsegment translation to auto replacement base
                }
                    	}
                    }

        // The match joins its source's set after any matches already there, so it does not
        // displace the best-ranked first element.
        Set mset = (Set) autoMatchesMap.get(source);
        if(mset == null) {
            Set mset2 = new LinkedHashSet(4);
            mset2.add(fmatch); 
            autoMatchesMap.put(source, mset2);
        }
        else {
            mset.add(fmatch);
        }
        
        // color the source
        
 		int minLen = 1;
		if(AppPreferences.noWordSeparatorSourceLanguage) {
			minLen = 0;
		}

		JTextPane tpane = topui.getSourcePane();
		StyledDocument doc = (StyledDocument)tpane.getDocument();
		Style styleGlossary = doc.getStyle("Terms");
		Style styleGlossaryLow = doc.getStyle("TermsLow");
		Style styleGlossaryHigh = doc.getStyle("TermsHigh");
		Style styleMemory = doc.getStyle("Phrases");
		Style styleMemoryLow = doc.getStyle("PhrasesLow");
		Style styleMemoryHigh = doc.getStyle("PhrasesHigh");
	
		Style stylePlaceables = doc.getStyle("Placeable");
		Color pc = (Color) stylePlaceables.getAttribute(StyleConstants.Background);
		int nonTranslatableRGB = pc.getRGB();	
		// The Pattern style is applied on top of the normal match style for type-8 matches.
		Style stylePattern = doc.getStyle("Pattern");        		
		String seg = null;
        		try {
        			int len = doc.getLength();
        			seg = doc.getText(0, len).toLowerCase(); //get plain text of source panel text pane
        		} catch (BadLocationException ex) {
        			Logger.getLogger(TranslateEvent.class.getName()).log(Level.SEVERE, null, ex);
        			seg = "";
        		}
        		
                String frag = fmatch.getFragment();
                int priority = fmatch.getPriority();
                // Unlike setTranslation, there is no fallback to the source text when the fragment
                // is not found in the pane.
                if(seg.length() > 0 && mtype !=7 && frag != null && frag.length() > minLen) { //if not from modified fuzzy match
                    frag = frag.toLowerCase(); //terms and phrases are in plain text
                    int rt = fmatch.getResourceType();
                    int wi = seg.indexOf(frag, 0);
                    while(wi != -1) { //character offset where the first occurrence of str was found
    	        		Element elem = doc.getCharacterElement(wi);
    	        		AttributeSet as = elem.getAttributes();
    	        		Color c = StyleConstants.getBackground(as);
    	        		if(c != null) {
    		        		int cRGB = c.getRGB();
    	        			if(cRGB == nonTranslatableRGB) {
    	        				wi = seg.indexOf(frag, wi+frag.length()); //find the next occurrence
    	        				continue;
    	        			}
    	        		}
    	        				
                        if(rt == 1) {
                            if(!AppPreferences.hideMatchColorInSource) {
                                if(priority == 0) {
                                    doc.setCharacterAttributes(wi, frag.length(), styleMemoryLow, false);
                        		}
                                else if(priority == 2) {
                        			doc.setCharacterAttributes(wi, frag.length(), styleMemoryHigh, false);
                        		}
                                else {
                        			doc.setCharacterAttributes(wi, frag.length(), styleMemory, false);
                    			}
                       		}
                        }
                        else {
                            if(!AppPreferences.hideMatchColorInSource2) {
                                if(priority == 0) {
                				doc.setCharacterAttributes(wi, frag.length(), styleGlossaryLow, false);
                                }
                                else if(priority == 2) {
                                    doc.setCharacterAttributes(wi, frag.length(), styleGlossaryHigh, false);
                            }
                                else {
                                    doc.setCharacterAttributes(wi, frag.length(), styleGlossary, false);
                                }
                       		}
                        }
                        // Because attributes are merged, the Pattern attributes are added over the
                        // Phrases or Terms style just applied.
                        if(mtype == 8) {
            				doc.setCharacterAttributes(wi, frag.length(), stylePattern, false);
                        }
                        		
    	        		wi = seg.indexOf(frag, wi+frag.length()); //find the next occurrence
                    } //while(wi
        		} //source highlighting
        		
        		
    } //addAssembledFragmentMatch
    
    public int getResultCount() {
    	return fragmentsSet.size();
    }
    
    /**
     * Returns the live set, so changes made by callers affect later assemblies.
     */
    public Set getFragments() {
    	return fragmentsSet;
    }
	        
    /**
     * Returns the map held by the last TranslationResult, not the field; it is null before the
     * first assembly and after clearAutoMatch.
     */
    public Map getAutoMatchesMap() {
        if(translationResult != null) {
            return translationResult.getMatchesMap();
        }
        return null;
    }
       
                
    public String getBestTranslation()
	{
		// Holds the chosen fuzzy or assembled translation, whichever setTranslation picked.
		return autoTranslation; //may be null
	}

	public int getAssembledAccuracy()
	{
		return assembledAccuracy;
	}
	
	public int getBestAccuracy() {
		// Accuracy of whichever candidate was chosen for auto-insertion.
		return autoTranslationAccuracy; 
	}
	
	public int getContextAccuracy()
	{
		return contextAccuracy;
	}
	
	public int getFuzzyAccuracy() {
		return fuzzyMatchAccuracy;
	}

	
	public boolean hasTagsTransferred() {
		return tagsInserted;
	}

	public boolean isBestFuzzyMatch() {
		return isBestFuzzyMatch;
	}
	
	public TranslationResult getTranslationResult() {
		return translationResult;
	}

    	public synchronized void clearAutoMatch() 
	{
			// Resets the spell checker's list, the Prompter phrases and the Match Board, then the
			// collected matches and every score, so the next segment starts empty.
			HunSpellChecker checker = topui.getSpellChecker();
			if(checker != null) {
					checker.clearMisspelledWords();
			}
			
			Prompter auto = topui.getSourceView().getPrompter();
			if(auto != null) {
					auto.clearPhrases();
			}
			MatchBoard mb = topui.getMatchBoard();
			if(mb != null) {
				mb.clearMatchBoard();
			}
			if(!bestFuzzies.isEmpty()) { 
				bestFuzzies.clear();
			}
			if(!perfectTUs.isEmpty()) {
					perfectTUs.clear();
			}
                        if(!fragmentsSet.isEmpty()) { 
                            fragmentsSet.clear();
			}            
            // autoMatchesMap is rebuilt by setTranslation rather than here, and the latch is left
            // as it is.
            translationResult = null;
            perfectTUPriority = 0;
			fuzzyMatchAccuracy = 0;
			assembledAccuracy = 0;
			contextAccuracy = 0;
			resultsCount = 0;
			autoTranslation = null;
			autoTranslationAccuracy = 0;
			isBestFuzzyMatch = false;
			tagsInserted = false;
	 }
         
    /**
     * For each fragment whose source is found in the given source and whose target is found in the
     * given target, adds the pair to the super glossary. Pairs longer than 3 characters are also
     * widened to whole words, and the widened pair is added when it differs.
     */
    public void adjustSegmentFragments(String source, String target) {
        Project project = topui.getProjectView().getProject();
        if(project == null) {
        	return;
        }
        BreakIterator sourceWordsIterator = project.getSourceBreakIterator();
    	BreakIterator targetWordsIterator = project.getTargetBreakIterator();
        Iterator it = fragmentsSet.iterator();
        while(it.hasNext()) {
            FragmentMatch fm = (FragmentMatch)it.next();
            String skey = fm.getSource();
            String svalue = fm.getTarget();
            if(skey == null || svalue == null) {
                continue;
            }
            // Only the first occurrence in each text is considered.
            int i = source.indexOf(skey);
            int j = target.indexOf(svalue);
            if(i != -1 && j != -1) {
        	AssembleParser.addToSuperGlossary(skey, svalue);
        	
        	if(skey.length() > 3 && svalue.length() > 3) {

            		sourceWordsIterator.setText(source);
            		// following returns the first word boundary after the fragment's end. In "big
            		// house" with "house" at offset 4 the end is offset 9, the end of the text, so
            		// following returns DONE and the end offset is used. preceding(4) returns 3,
            		// so the text " house" trims back to "house".
            		int f = sourceWordsIterator.following(i + skey.length()); 
        			if(f == BreakIterator.DONE) {
            			f = i + skey.length(); //end of source segment
        			}
            		int p = sourceWordsIterator.preceding(i); 
        			if(p == BreakIterator.DONE) {
            			p = i; //start of source segment
        			}
            		String skey2 = source.substring(p, f).trim(); //contains all words showed in source segment

            		targetWordsIterator.setText(target);
            		f = targetWordsIterator.following(j + svalue.length()); 
        			if(f == BreakIterator.DONE) {
            			f = j + svalue.length(); //end of target segment
        			}
            		p = targetWordsIterator.preceding(j); 
        			if(p == BreakIterator.DONE) {
            			p = j; //start of target segment
        			}
        			
            		String svalue2 = target.substring(p, f).trim(); //contains all words showed in target segment
        		
            		// A pair is widened only when at least one side grew. For "unhappy people"
            		// with "happy" at offset 2, the boundaries 0 and 8 give "unhappy".
            		if(skey2.length() == skey.length() && svalue2.length() == svalue.length()) {
                		continue;
            		}
            		
            		AssembleParser.addToSuperGlossary(skey2, svalue2);
        	}            	
            }
        }
    }     
         
} //class
