/*
 * A focus policy that reads every answer from its own copy of the list, by the component's
 * position in it; the container argument is never used.
 */
package translator.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

/**
 * Focus moves through the given components in the order of the vector, and wraps from the last
 * to the first (and back).
 */
public class CTFocusTraversalPolicy extends FocusTraversalPolicy {

    private final Vector order;

    public CTFocusTraversalPolicy(Vector order) {
        // new Vector(order) copies the list, so later changes to the caller's vector do not change
        // the focus order.
        this.order = new Vector(order);
    }

    @Override
    public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
        // With three components, the last one (index 2) gives (2 + 1) % 3 = 0, the first; a
        // component not in the list gives indexOf -1 and so also lands on the first.
        int idx = (order.indexOf(aComponent) + 1) % order.size();
        return (Component) order.get(idx);
    }

    @Override
    public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
        int idx = order.indexOf(aComponent) - 1;
        // A component not in the list gives -1 - 1 = -2, which also falls here and picks the last
        // component.
        if (idx < 0) {
            idx = order.size() - 1;
        }
        return (Component) order.get(idx);
    }

    @Override
    public Component getDefaultComponent(Container focusCycleRoot) {
        return (Component) order.get(0);
    }

    @Override
    public Component getLastComponent(Container focusCycleRoot) {
        return (Component) order.lastElement();
    }

    @Override
    public Component getFirstComponent(Container focusCycleRoot) {
        return (Component) order.get(0);
    }
}
