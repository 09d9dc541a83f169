package translator.text;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import translator.ui.Colors;

/**
 * Editor kit of the segment panes and the small segment fields of the entry editors. Its text
 * runs wrap inside long words, paint the attributes of TargetStyleConstants (a border around
 * terms and placeables, a red wavy underline for spelling mistakes, a dotted underline for
 * pattern matches) and, while the document property "invisibles" is set, show spaces, no-break
 * spaces, tabs and line ends.
 */
public class SegmentEditorKit extends StyledEditorKit {

    private static final ViewFactory factory = new SegmentViewFactory();

    @Override
    public ViewFactory getViewFactory() {
        return factory;
    }

    static class SegmentViewFactory implements ViewFactory {

        @Override
        public View create(Element elem) {
            String kind = elem.getName();
            if (kind != null) {
                if (kind.equals(AbstractDocument.ContentElementName)) {
                    return new SegmentLabelView(elem);
                } else if (kind.equals(AbstractDocument.ParagraphElementName)) {
                    return new ParagraphView(elem);
                } else if (kind.equals(AbstractDocument.SectionElementName)) {
                    return new BoxView(elem, View.Y_AXIS);
                } else if (kind.equals(StyleConstants.ComponentElementName)) {
                    return new ComponentView(elem);
                } else if (kind.equals(StyleConstants.IconElementName)) {
                    return new IconView(elem);
                }
            }
            // Elements with an unknown or null name are shown as text runs.
            return new SegmentLabelView(elem);
        }
    }

    /**
     * A text run that may break anywhere when a word is longer than the line, and paints the
     * extra segment attributes.
     */
    static class SegmentLabelView extends LabelView {

        SegmentLabelView(Element elem) {
            super(elem);
        }

        @Override
        public float getMinimumSpan(int axis) {
            // A zero minimum lets the paragraph break a word that does not fit on a line.
            if (axis == View.X_AXIS) {
                // Without this, a word wider than the line would overflow instead of breaking.
                return 0;
            }
            return super.getMinimumSpan(axis);
        }

        @Override
        public void paint(Graphics g, Shape a) {
            // The text is painted first, so the border and underlines are drawn on top of it.
            super.paint(g, a);
            AttributeSet attr = getAttributes();
            Rectangle r = a instanceof Rectangle ? (Rectangle) a : a.getBounds();
            // A copy, so the colour, stroke and font set below do not leak into later painting. It
            // is disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                if (TargetStyleConstants.isTermBorder(attr)) {
                    Color back = TargetStyleConstants.getTermBackground(attr);
                    if (back == null) {
                        // Runs without a term background use the text colour for the border.
                        back = getForeground();
                    }
                    g2.setColor(Colors.termBorderBright ? back.brighter() : back.darker());
                    // Width and height minus one keep the outline inside the run's bounds.
                    g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                }
                // The bottom of the run minus the descent gives the baseline.
                int baseline = r.y + r.height - (int) getGlyphPainter().getDescent(this);
                if (TargetStyleConstants.isColorUnderline(attr)) {
                    // Red wavy line under the run.
                    g2.setColor(Color.RED);
                    int y = baseline + 1;
                    boolean up = true;
                    // Each 2-pixel step alternates between baseline + 1 and baseline + 3. The loop
                    // stops when fewer than 2 pixels remain, so a run 7 pixels wide gets 3 steps
                    // covering 6 pixels.
                    for (int x = r.x; x + 2 <= r.x + r.width; x += 2) {
                        g2.drawLine(x, up ? y : y + 2, x + 2, up ? y + 2 : y);
                        up = !up;
                    }
                }
                if (TargetStyleConstants.isPatternUnderline(attr)) {
                    g2.setColor(getForeground());
                    // Dash pattern 1 on, 2 off, giving a dotted line.
                    g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[]{1f, 2f}, 0f));
                    g2.drawLine(r.x, baseline + 1, r.x + r.width - 1, baseline + 1);
                }
                // Any non-null value of the property turns the marks on.
                if (getDocument().getProperty("invisibles") != null) {
                    paintInvisibles(g2, a);
                }
            } finally {
                g2.dispose();
            }
        }

        /**
         * A middle dot for a space, a degree sign for a no-break space, an arrow for a tab and a
         * pilcrow for a line end, in a pale foreground colour.
         */
        private void paintInvisibles(Graphics2D g2, Shape a) {
            int p0 = getStartOffset();
            int p1 = getEndOffset();
            Segment text = getText(p0, p1);
            Color fg = getForeground();
            // Alpha 128 makes the marks about half transparent.
            g2.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 128));
            g2.setFont(getFont());
            int ascent = g2.getFontMetrics().getAscent();
            for (int i = 0; i < text.count; i++) {
                char c = text.array[text.offset + i];
                String mark;
                if (c == ' ') {
                    mark = "\u00b7";
                } else if (c == '\u00a0') {
                    mark = "\u00b0";
                } else if (c == '\t') {
                    mark = "\u2192";
                } else if (c == '\n') {
                    mark = "\u00b6";
                } else {
                    continue;
                }
                try {
                    // Each mark is drawn where its character starts. A bad offset ends the
                    // remaining marks of this run.
                    Shape s = modelToView(p0 + i, a, Position.Bias.Forward);
                    Rectangle cr = s.getBounds();
                    g2.drawString(mark, cr.x, cr.y + ascent);
                } catch (BadLocationException ex) {
                    return;
                }
            }
        }
    }
}
