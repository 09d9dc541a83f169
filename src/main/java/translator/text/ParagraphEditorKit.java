package translator.text;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editor kit of the document tabs. Each paragraph is set in from the sides and spaced from the
 * next, in place of the margin that the tab gives its text otherwise; text runs are those of the
 * segment kit.
 */
public class ParagraphEditorKit extends SegmentEditorKit {

    /**
     * One factory for all panes. It holds no state, and each call makes a new view.
     */
    private static final ViewFactory factory = new ParagraphViewFactory();

    @Override
    public ViewFactory getViewFactory() {
        return factory;
    }

    static class ParagraphViewFactory extends SegmentViewFactory {

        @Override
        public View create(Element elem) {
            String kind = elem.getName();
            // Only paragraphs get the spaced view. Every other element falls back to the segment
            // factory, so text runs still wrap and paint their marks.
            if (kind != null && kind.equals(AbstractDocument.ParagraphElementName)) {
                return new SpacedParagraphView(elem);
            }
            return super.create(elem);
        }
    }

    static class SpacedParagraphView extends ParagraphView {

        SpacedParagraphView(Element elem) {
            super(elem);
        }

        @Override
        protected void setPropertiesFromAttributes() {
            super.setPropertiesFromAttributes();
            // Must follow super, which sets the insets from the paragraph attributes and would
            // otherwise overwrite these. Top, left, bottom, right: 8 above and below, 32 at each
            // side.
            setInsets((short) 8, (short) 32, (short) 8, (short) 32);
        }
    }
}
