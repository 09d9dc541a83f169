package translator;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * Groups document edits into CompoundEdits before they reach the UndoManager, so a single undo
 * reverts a whole sequence rather than one keystroke.
 */
public class MyUndoListener implements UndoableEditListener {
	
	protected UndoManager undo = new UndoManager();
	private CompoundEdit compound;
	private boolean space = false;
	private boolean compoundEditBreak = false;
	private boolean compoundEditEnd = true;
	
    /**
     * Every edit starts a new compound unless compoundEditEnd(false) was called before it.
     * compoundEditEnd goes back to true at the end, so the merge flag lasts for exactly one edit.
     */
    public void undoableEditHappened(UndoableEditEvent e) {
		
		// In the break case the current edit closes the pending compound and is pushed with it.
		// The next compound then starts empty.
		if (compoundEditBreak) {
			// on doit terminer la séquence, mais l'action a déjà été modifiée
			if (compound != null) {
				compound.addEdit(e.getEdit());
				compound.end();
				undo.addEdit(compound);
				compound = new CompoundEdit();
			}
			else {
				compound = new CompoundEdit();
				compound.addEdit(e.getEdit());
			}
			compoundEditBreak = false;
		}
		else if (compoundEditEnd) {
			// on doit explicitement terminer la séquence
			if (compound != null) {
				compound.end();
				undo.addEdit(compound);
			}
			compound = new CompoundEdit();
			compound.addEdit(e.getEdit());
		}
		else {
			// on ajoute normalement (la fusion est automatique)
			if (compound == null) {
				compound = new CompoundEdit();
				compound.addEdit(e.getEdit());
			}		
			else 
				compound.addEdit(e.getEdit());
		}
		compoundEditEnd = true;
    }

    /**
     * This method is not registered as the listener interface method. It groups edits by words and
     * spaces: letters join the current compound, a run of spaces starts its own compound, and
     * pastes and removals stand alone.
     */
    public void undoableEditHappenedOld(UndoableEditEvent e) {
		
		if (e.getEdit() instanceof AbstractDocument.DefaultDocumentEvent) {
			AbstractDocument.DefaultDocumentEvent event = (AbstractDocument.DefaultDocumentEvent)e.getEdit();
			if (event.getType() == DocumentEvent.EventType.INSERT) {
				// identifier la longueur
				int length = event.getLength();
				int offset = event.getOffset();
				Document doc = event.getDocument();
				try {
					String s = doc.getText(offset, length);
					int len = s.trim().length();
					if (length == 1 && len > 0) {
						// ajoute une lettre: ajouter dans le composite actuel
						if (compound == null) 
							compound = new CompoundEdit();
						else if (space) {
							// une action atomique suit 1 ou plusieurs espaces 
							// --> début de nouvelle séquence
							compound.end();
							undo.addEdit(compound);
							compound = new CompoundEdit();
						}
						compound.addEdit(event);
						space = false;
					}
					else if (len == 0) {
						// ajoute des espaces
						if (compound != null) {
							if (space) {
								// suite d'espaces: ajouter au composite précédent
								compound.addEdit(event);
								// Only this branch returns early, because the space flag is
								// already true.
								return;
							}
							else {
								// une action atomique précède 1 ou plusieurs espaces 
								// --> fin de la séquence précédente
								compound.end();
								undo.addEdit(compound);
								compound = null;
							}
						}
						// début de nouvelle séquence
						compound = new CompoundEdit();
						compound.addEdit(event);
						space = true;
					}
					else {
						// ajout d'une séquence de plusieurs caractères:
						// créer une nouvelle séquence distincte pour cette action atomique
						if (compound != null) {
							// fermer la séquence actuelle
							compound.end();
							undo.addEdit(compound);
							compound = null;
						}
						// début de nouvelle séquence
						compound = new CompoundEdit();
						compound.addEdit(event);
						space = false;
					}
				} 
			catch (BadLocationException ex) {
					Logger.getLogger(MyUndoListener.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			else if (event.getType() == DocumentEvent.EventType.REMOVE) {
				// traitement séparé (l'ajout est simple)
				if (compound != null) {
					compound.end();
					undo.addEdit(compound);
					compound = null;
				}
				// Removals bypass the compound and go to the manager as separate undo steps.
				undo.addEdit(e.getEdit());
			}
			else {
				// ajout pour les autres événements (changement d'attributs)
				if (compound == null) compound = new CompoundEdit();
				compound.addEdit(e.getEdit());
			}
		}
		else {
			// ici ce sont toutes les actions autres que les événements de document
			if (compound == null) {
				compound = new CompoundEdit();
			}
			else if (e.getEdit().isSignificant()) {
				// si le bloc actuel est déjà actif, le terminer
				compound.end();
				undo.addEdit(compound);
				compound = new CompoundEdit();
			}
			compound.addEdit(e.getEdit());
		}
    }
	
	public void compoundEditBreak(boolean value) {
		compoundEditBreak = value;
	}
	
	public void compoundEditEnd(boolean value) {
		compoundEditEnd = value;
	}
	
	/**
	 * The open compound has to be closed and pushed first. Otherwise the latest typing would not
	 * be undone, and an older step would be undone in its place.
	 */
	public void undoAction() {
		if (compound != null) {
			compound.end();
			undo.addEdit(compound);
			compound = null;
		}
		try {
			if (undo.canUndo()) {
				undo.undo();
			}
		} catch (CannotUndoException ex) {
			System.out.println("Unable to undo: " + ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Redo flushes the pending compound first, so new typing discards the stale redo history.
	 */
	public void redoAction() {
		if (compound != null) {
			compound.end();
			undo.addEdit(compound);
			compound = null;
		}
		try {
			if (undo.canRedo()) {
				undo.redo();
			}
		} catch (CannotRedoException ex) {
			System.out.println("Unable to redo: " + ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * The pending compound is killed, and the break flag makes the next edit start a fresh
	 * sequence. The compound reference itself is cleared.
	 */
	protected void resetUndoManager() {
		undo.discardAllEdits();
		if (compound != null) {
			compoundEditBreak = true;
			compound.die();			
			compound = null;
		}
	}
	
	public void setLimit(int limit) {
		undo.setLimit(limit);
	}

}
