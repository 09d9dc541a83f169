package translator.text;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import translator.AppPreferences;

/**
 * Guards the styled document of a segment pane. It is installed as the document filter of the
 * pane's own document, so the styles and listeners the views put on that document stay in place.
 * Protected ranges (tags) cannot be typed into or deleted. With change tracking on, typed text is
 * marked as an insertion (attribute track="add") and deleted text is kept and marked as a deletion
 * (track="delete"); deleting text that was itself inserted while tracking removes it for real. The
 * segment workflow reads these marks when it saves the target.
 */
public class ProtectedDocument extends DocumentFilter {

    private JTextPane pane;
    private AbstractDocument document;
    /**
     * Each range is the position of its last character and its length. The last character is
     * tracked because a position does not move for text inserted right after it, so text typed
     * just behind a tag does not become part of the tag.
     */
    private List<Object[]> ranges = new ArrayList<>();
    private boolean track;

    public ProtectedDocument(JTextPane pane) {
        this.pane = pane;
        document = (AbstractDocument) pane.getDocument();
        // Replaces any filter already on this document. removeProtection takes it off again.
        document.setDocumentFilter(this);
    }

    /**
     * Protects the characters from from to to, both included.
     */
    public void protect(int from, int to) {
        try {
            Position last = document.createPosition(to);
            // Only the last position is kept, and the start is recomputed from the length. For
            // example, protect(5, 9) stores last 9 and length 5, giving start 9 - 5 + 1 = 5. Text
            // typed before the tag moves both together.
            ranges.add(new Object[]{last, to - from + 1});
        } catch (BadLocationException ex) {
            Logger.getLogger(ProtectedDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Drops all protected ranges; called before the pane text is replaced.
     */
    public void reset() {
        ranges.clear();
    }

    /**
     * Turns change tracking on or off.
     */
    public void trackChanges(boolean track) {
        this.track = track;
    }

    /**
     * Removes this filter from the document; the pane is then edited without any protection or
     * tracking.
     */
    public void removeProtection() {
        ranges.clear();
        track = false;
        // Leaves a filter installed later by someone else in place.
        if (document.getDocumentFilter() == this) {
            document.setDocumentFilter(null);
        }
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
        if (isInside(offset)) {
            UIManager.getLookAndFeel().provideErrorFeedback(pane);
            return;
        }
        if (track) {
            attr = getTrackAttributes(attr, true);
        }
        fb.insertString(offset, string, attr);
    }

    @Override
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        if (isProtected(offset, length)) {
            UIManager.getLookAndFeel().provideErrorFeedback(pane);
            return;
        }
        if (track) {
            // Read before trackRemove, because removing tracked insertions moves the caret.
            int caret = pane.getCaretPosition();
            int removed = trackRemove(fb, offset, length);
            // Backspace leaves the caret in front of the marked text, Delete behind it, so that
            // repeated keys go on to the next character.
            if (caret == offset + length) {
                pane.setCaretPosition(offset);
            } else if (caret == offset) {
                // Skips the text that stays marked as deleted. Deleting one original character
                // gives removed 0, so the caret goes to offset + 1. Deleting one tracked insertion
                // gives removed 1, so the caret stays at offset.
                pane.setCaretPosition(offset + length - removed);
            }
        } else {
            fb.remove(offset, length);
        }
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        boolean insert = text != null && text.length() > 0;
        // An empty replacement is a pure deletion, so only the removed range is checked.
        if (isProtected(offset, length) || (insert && isInside(offset))) {
            UIManager.getLookAndFeel().provideErrorFeedback(pane);
            return;
        }
        if (track) {
            // The replaced text stays, marked as deleted, and the new text follows it.
            int removed = 0;
            if (length > 0) {
                removed = trackRemove(fb, offset, length);
            }
            if (insert) {
                // The new text goes behind the kept deleted text. Only the removed characters
                // shift it back.
                fb.insertString(offset + length - removed, text, getTrackAttributes(attrs, true));
            }
        } else {
            fb.replace(offset, length, text, attrs);
        }
    }

    /**
     * Marks the range as deleted, run by run from its end. Runs inserted while tracking are
     * removed instead. Returns the number of characters removed.
     */
    private int trackRemove(FilterBypass fb, int offset, int length) throws BadLocationException {
        StyledDocument doc = (StyledDocument) document;
        AttributeSet deleted = getTrackAttributes(null, false);
        int removed = 0;
        // Walks backwards so that removing a run does not shift the offsets of runs still to be
        // visited.
        int pos = offset + length;
        while (pos > offset) {
            Element e = doc.getCharacterElement(pos - 1);
            // Clamped so that only the part of the run inside the range is touched.
            int start = Math.max(e.getStartOffset(), offset);
            Object t = e.getAttributes().getAttribute("track");
            if ("add".equals(t)) {
                fb.remove(start, pos - start);
                removed += pos - start;
            } else if (!"delete".equals(t)) {
                // Changes attributes directly on the document, not through this filter. Passing
                // false keeps the run's other attributes. Runs already marked "delete" are left as
                // they are.
                doc.setCharacterAttributes(start, pos - start, deleted, false);
            }
            pos = start;
        }
        return removed;
    }

    /**
     * The given attributes plus the insertion or deletion mark and its colour.
     */
    private AttributeSet getTrackAttributes(AttributeSet attr, boolean add) {
        SimpleAttributeSet a = new SimpleAttributeSet();
        if (attr != null) {
            a.addAttributes(attr);
        }
        if (add) {
            a.addAttribute("track", "add");
            StyleConstants.setForeground(a, new Color(AppPreferences.trackingAddColor));
            StyleConstants.setUnderline(a, true);
        } else {
            a.addAttribute("track", "delete");
            StyleConstants.setForeground(a, new Color(AppPreferences.trackingDeleteColor));
            StyleConstants.setStrikeThrough(a, true);
        }
        return a;
    }

    /**
     * True when an insertion at offset would land inside a protected range; offsets just before
     * the first or just after the last character are outside.
     */
    private boolean isInside(int offset) {
        Iterator<Object[]> it = ranges.iterator();
        while (it.hasNext()) {
            Object[] r = it.next();
            int last = ((Position) r[0]).getOffset();
            int start = last - (Integer) r[1] + 1;
            // With start 5 and last 9, offsets 6 to 9 are refused. Offset 5 lands before the tag
            // and 10 after it.
            if (offset > start && offset <= last) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the range offset..offset+length-1 touches a protected range.
     */
    private boolean isProtected(int offset, int length) {
        // An empty range never touches a tag.
        if (length <= 0) {
            return false;
        }
        Iterator<Object[]> it = ranges.iterator();
        while (it.hasNext()) {
            Object[] r = it.next();
            int last = ((Position) r[0]).getOffset();
            int start = last - (Integer) r[1] + 1;
            // An overlap test. With a tag at 5..9, remove(3, 2) covers 3..4 and passes, while
            // remove(4, 2) covers 4..5 and is refused.
            if (offset <= last && offset + length > start) {
                return true;
            }
        }
        return false;
    }
}
