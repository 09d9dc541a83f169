/*
 * Builds a translation unit whose target holds one mrk element per tracked change, then checks how
 * TrackingChanges rewrites that target. Accepting all changes unwraps the insertion and removes
 * the deletion. Rejecting one chosen insertion removes only that mark. Each test builds its own
 * unit, so no state is shared. text() flattens the target and brackets any element still present,
 * so the assertions show which marks survived.
 */
package translator;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;

import org.junit.Test;

import sun.reflect.ReflectionFactory;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * Accepting and rejecting tracked changes in the target of a unit through TrackingChanges, as the
 * Changes tab and the Task menu do.
 */
public class TrackedChangeTest {

    /** The Changes tab without its window. */
    private static TrackingChanges tracking() throws Exception {
        // newConstructorForSerialization creates the instance by running only Object's
        // constructor, so no TrackingChanges constructor runs and no window is built; its fields
        // keep their default values.
        Constructor<?> k = ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(TrackingChanges.class, Object.class.getDeclaredConstructor());
        return (TrackingChanges) k.newInstance();
    }

    /**
     * The mtype value is what marks the element as the added or the deleted change in the tests
     * below.
     */
    private static XMLElement mrk(String type, String text) {
        XMLElement e = new DefaultXMLElement();
        e.setName("mrk");
        e.setAttribute("mtype", type);
        e.addChild(text);
        return e;
    }

    /** A unit whose target reads "Hello [+big ]world[- old]." */
    private static XLIFFUnit unit(XMLElement added, XMLElement deleted) {
        XLIFFUnit tu = new XLIFFUnit(0, 0, 1, 0);
        tu.setName("trans-unit");
        XMLElement target = new DefaultXMLElement();
        target.setName("target");
        // Text and marks alternate so the flattened result shows where each mark sat; when a mark
        // is removed, the text on either side joins up, as in "Hello world".
        target.addChild("Hello ");
        target.addChild(added);
        target.addChild("world");
        target.addChild(deleted);
        target.addChild(".");
        tu.addChild(target);
        return tu;
    }

    /**
     * Walks the children depth first, appending plain text as it is and element children inside
     * square brackets, so "Hello world[ old]." means the deletion mark is still present.
     */
    private static String text(XMLElement e) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = e.getChildren().iterator(); it.hasNext(); ) {
            Object o = it.next();
            sb.append(o instanceof XMLElement ? "[" + text((XMLElement) o) + "]" : o);
        }
        return sb.toString();
    }

    @Test
    public void acceptAllKeepsInsertionAndDropsDeletion() throws Exception {
        XLIFFUnit tu = unit(mrk("x-added", "big "), mrk("x-deleted", " old"));
        // The third argument true chooses accepting: "big " stays as plain text, and " old"
        // disappears together with its mark.
        tracking().manageTUChanges(new XLIFF(), tu.getTarget(), true);
        assertEquals("Hello big world.", text(tu.getTarget()));
    }

    @Test
    public void rejectingTheSelectedInsertionDropsOnlyIt() throws Exception {
        XMLElement added = mrk("x-added", "big ");
        XLIFFUnit tu = unit(added, mrk("x-deleted", " old"));
        // Built as the XLIFF workflow lists the change in the Changes tab.
        TrackedChange change = new TrackedChange(tu);
        // The change points at the very mark object inside the target, which is how reject locates
        // what to remove.
        change.setElement(added);
        change.setID("xt1");
        change.setActionType(true);
        // reject is not public, so it is reached by reflection; invoke wraps anything it throws in
        // InvocationTargetException.
        Method reject = TrackingChanges.class.getDeclaredMethod("reject", TrackedChange.class, XLIFF.class);
        reject.setAccessible(true);
        reject.invoke(tracking(), change, new XLIFF());
        // Only the insertion and its text are gone, and the deletion mark stays in brackets.
        assertEquals("Hello world[ old].", text(tu.getTarget()));
    }
}
