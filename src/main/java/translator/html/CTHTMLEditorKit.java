/*
 * Swing HTML editor kit whose view factory renders paragraph, heading and DT elements with
 * CTParagraphView, leaves other HTML tags to the standard HTML factory, and gives elements without
 * an HTML tag name a plain LabelView.
 */
package translator.html;

import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class CTHTMLEditorKit extends HTMLEditorKit {

    @Override
    public ViewFactory getViewFactory() {
        // A new factory is returned on each call; it holds no state of its own.
        return new SegmentFactory();
    }

    public class SegmentFactory extends HTMLEditorKit.HTMLFactory {

        @Override
        public View create(Element elem) {
            Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
            if (o instanceof HTML.Tag) {
                HTML.Tag kind = (HTML.Tag) o;
                if (kind == HTML.Tag.P || kind == HTML.Tag.H1 || kind == HTML.Tag.H2 || kind == HTML.Tag.H3 || kind == HTML.Tag.H4 || kind == HTML.Tag.H5 || kind == HTML.Tag.H6 || kind == HTML.Tag.DT) {
                    return new CTParagraphView(elem);
                } else {
                    return super.create(elem);
                }
            }
            // Reached when the name attribute is missing or is not an HTML.Tag.
            return new LabelView(elem);
        }
    }
}
