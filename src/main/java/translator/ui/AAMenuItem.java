/*
 * A menu item built from an Action that uses the basic menu item UI whenever the look-and-feel
 * preference is "Windows".
 */
package translator.ui;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.plaf.basic.BasicMenuItemUI;

import translator.AppPreferences;

public class AAMenuItem extends JMenuItem {

    public AAMenuItem(Action action) {
        super();
        setAction(action);
    }

    @Override
    public void updateUI() {

        // JMenuItem calls updateUI while it is being built and again on look-and-feel changes, so
        // this check runs each time.
        if (AppPreferences.laf.equals("Windows")) {
            setUI(new BasicMenuItemUI());
        } else {
            super.updateUI();
        }

    }
}
