package translator.html;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.ParagraphView;

/**
 * HTML paragraph whose minimum width is zero. A plain paragraph cannot be narrower than its
 * longest word, so one long run without spaces (a URL, a path, text in a script without spaces)
 * widens its whole table column and the page. This paragraph lets the table give it less room;
 * the lines then wrap at the width it gets, and what still does not fit runs past the edge.
 */
public class CTParagraphView extends ParagraphView {

    public CTParagraphView(Element elem) {
        super(elem);
    }

    @Override
    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        SizeRequirements req = super.calculateMinorAxisRequirements(axis, r);
        if (axis == View.X_AXIS) {
            // The minor axis of a paragraph is X, so this is the width that table layout asks for.
            req.minimum = 0;
        }
        return req;
    }

    @Override
    public float getMinimumSpan(int axis) {
        // Both methods are overridden: the first sets the computed requirements and this one
        // answers the parent's query.
        if (axis == View.X_AXIS) {
            return 0;
        }
        return super.getMinimumSpan(axis);
    }
}
