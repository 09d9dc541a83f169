package translator;

import java.awt.Color;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.Clipboard;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

import translator.tmx.MemoryView;

/*
 * Handles operating system clipboard data and function.
 */
public class ClipboardHandler implements ClipboardOwner {

	// reference to topUI
	private MainView topui;
	/**
	 * targetOut set means the next clipboard change came from this program and must be skipped
	 * once.
	 */
	private boolean targetOut;
	private boolean stringOut;
	/**
	 * While paused, changes are recorded but not handled, so they are not picked up after
	 * unpausing.
	 */
	private boolean pause;
			
	/**
	 * Constructor.
	 */
	ClipboardHandler(MainView topui){
		this.topui = topui;
		// operating system 1 is Mac OS
		if(AppPreferences.operatingSystem == 1){
			// On Mac OS the clipboard is polled, since ownership loss is used on the other systems
			// instead.
			setMacOSClipboardHander();
		}
	}
	
	/**
	 * Returns whether the clipboard feature is paused.
	 */
	public boolean isPaused(){
		return pause;
	}
	
	/**
	 * Pauses and unpauses clipboard feature.
	 */
	public void pause(boolean p){
		pause = p;
	}
	
	/**
	 * Implements clipboard listener for Mac OS.
	 * Sets up a timer that polls the clipboard.
	 */
	private void setMacOSClipboardHander(){
		
		Platform.runLater(new Runnable(){
			public void run(){
			
				// The JavaFX clipboard may only be used on the FX thread, so the whole timeline is
				// created inside runLater.
				final Clipboard fxclipboard = Clipboard.getSystemClipboard();
		
				// Polls every 500 ms and reacts only when the text differs from the last seen
				// value.
				final Timeline repeatTask = new Timeline(//repeating timeline
						new KeyFrame(Duration.millis(500), new EventHandler<ActionEvent>(){
					
							/** 
							 * Implements an action every time a frame elapsed. 
							 */
							private String oldString = "";
							public void handle(ActionEvent event){
								if(fxclipboard.hasString()){	
									String newString = fxclipboard.getString();
									if(newString == null){
										return;
									}
									if(pause){
										oldString = newString;
										return;
									}
			        	    		// discard if already out
			        	    		else if(targetOut == true){
			        	    			// clear flag
			        	    			targetOut = false;
			        	    			oldString = newString;
			        	    		}
			        	    		else if(oldString != null && !oldString.equals(newString)){
			        	    			oldString = newString;
			        	    			// pass the new string on to the Swing thread
			        	    			SwingUtilities.invokeLater(new Runnable() {
			        	    				public void run() {
			        	    					// Handling touches Swing components, so it is moved
			        	    					// to the event dispatch thread.
			        	    					handleClipboardString(newString);
			        	    					// clear flag
			        	    					stringOut = false;
			        	    				}
			        	    			});
			        	    		}
								}
								
						}
					})
				);
				repeatTask.setCycleCount(Timeline.INDEFINITE);
				repeatTask.play();
			}
		});
	}
	
	public void setTargetOut(boolean out){
		targetOut = out;
	}
	
	public void setStringOut(boolean out){
		stringOut = out;
	}
	
	/**
	 * Handles the string on the system clipboard.
	 */
	private void handleClipboardString(String imp){
		
		// count clipboard transfers by source and target pane
		ResourceView rv = topui.getResourceView();
		rv.clipboardCount++;
		// The count is raised before the limit check, so the transfer that reaches the limit is
		// counted too.
		if(rv.reachedTrialVersionClipboardLimit()){
			return;
		}
		
		// check
		if(imp == null || imp.trim().length() == 0){
			return;
		}
		
		// reformat
		imp = stripNonValidXMLCharacters(imp);
		if(AppPreferences.clipboardReplaceNewline){
			imp = stripNewLineCharacters(imp);
		}
		
		// tag flow completion flag
		boolean clipflow = false;
		
		// if in flow clipboard mode (mode 1)
		Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
		if(flow != null){
			int mode = flow.getMode();
			// Mode 1 hands the text to the workflow as the source segment; on success the normal
			// routing below is skipped.
			if(mode == 1){
				Project project = topui.getProjectView().getProject();
				int no = project.getCurrentUnitsNumber();
				boolean isSet = flow.setClipboardSource(imp);
				// check if project edit was successful
				if(isSet){
					// set done
					clipflow = true;
					// delete matchboard, if any
					MatchBoard mb = topui.getMatchBoard();
					if(mb != null){
						mb.clearMatchBoard();
					}
					// bring topui to front, request focus
					topui.toFront();
					topui.requestFocusInWindow();
					// edit last segment and enter translation
					if(no > 0){
						String t = "#" + Integer.toString(no);
						project.edit(t, no);
						project.setExportStartTU(no);
					}
					else{
						project.setExportStartTU(0);
						topui.getWorkflowView().next(0);
					}
					topui.getTargetPane().setCaretPosition(0);
					topui.setPauseButtonColor(new Color(AppPreferences.iconsColor));
				}
			}
		}
		
		// attempt to enter translation into target editor, unless a string has been sent out
		if(!clipflow && !stringOut){
			// clipboard translation bound with external editor
			ExternalEditor ee = topui.getTargetView().getExternalEditor();
			if(AppPreferences.bindExternalEditor && ee != null && ee.isClipboardTransfer()){
				ee.setClipboardTargetSegment(imp);
			}
			// datebase look up
			else if(AppPreferences.clipboard && AppPreferences.clipboardTarget == 0){
				// write out to lookup box
				topui.getResourceView().getLookUpBox().setSelectedItem(imp);
				// search the default scope
				topui.getResourceView().searchDefaulScope();
				// add to clipboard history
				topui.getResourceView().addToClipboardHistory(imp); 
			}
			// target
			else if(AppPreferences.clipboard && AppPreferences.clipboardTarget == 2){
				topui.toFront();
				topui.requestFocusInWindow();
				topui.getTargetView().grabSelection(imp);
				// add to clipboard history
				topui.getResourceView().addToClipboardHistory(imp);
			}
			// TMX
			else if(AppPreferences.clipboard && AppPreferences.clipboardTarget == 1){
				// get reference to memory
				MemoryView mv = topui.getMemoryView();
				// look up translation in memory
				mv.translateSegment(imp, null, null, null, false);
				// add to clipboard history
				topui.getResourceView().addToClipboardHistory(imp);
			}
			// monolingual
			else if(AppPreferences.clipboardTarget == 3){
				topui.getSourceView().addSelectedWord(imp, false);
			}
		}
	}
	
	/**
	 * Handles non-Mac OS strings as they arrive from the clipboard object and passes them
	 * on to the clipboard handler.
	 */	
	public void lostOwnership(java.awt.datatransfer.Clipboard clipboard, Transferable contents) {
		
		// Mac OS is handled by polling, so ownership events there are ignored.
		if(AppPreferences.operatingSystem == 1){
			return;
		}
		
		try{
			// give the clipboard time to receive the new content
			Thread.sleep(250);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		Transferable cntnts = clipboard.getContents(null);
		
		if (cntnts != null && cntnts.isDataFlavorSupported(DataFlavor.stringFlavor)){
			try { 
				String imp = (String)cntnts.getTransferData(DataFlavor.stringFlavor); 
				if(imp != null && imp.length() > 0){
				
					// handle clipboard string
					handleClipboardString(imp);
					
					// put the content back, add self again as owner
					StringSelection ss = new StringSelection(imp);
					// Putting the text back with this object as owner is required to be told of
					// the next change.
					clipboard.setContents(ss, this);
					// clear flag
					stringOut = false;
				}
			} 
			catch(Exception e) { 
				e.printStackTrace();
				try {
					// add self again as owner to keep being told of changes
					clipboard.setContents(cntnts, this);
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	* Strip newline an carriage return Characters.
	*/
    private String stripNewLineCharacters(String in){
        if (in.indexOf("\n") != -1){
            in = in.replaceAll("\r\n|\n"," ");
        }
        return in;
    }
    
	/**
	 * A utility that strips non-valid XML characters from String.
	 */
	private String stripNonValidXMLCharacters(String in){
	    StringBuffer out = new StringBuffer(); // Strip the new string.
	    char current; // Used to reference the current character.
	    for (int i = 0; i < in.length(); i++) {
	        current = in.charAt(i);
	        // Tests one char at a time, so the range above 0xFFFF never matches; surrogate halves
	        // are dropped and characters outside the basic plane are lost.
	        if ((current == 0x9) ||
	            (current == 0xA) ||
	            (current == 0xD) ||
	            ((current >= 0x20) && (current <= 0xD7FF)) ||
	            ((current >= 0xE000) && (current <= 0xFFFD)) ||
	            ((current >= 0x10000) && (current <= 0x10FFFF)))
	            out.append(current);
	    }
	    return out.toString();    
	}
	
}
