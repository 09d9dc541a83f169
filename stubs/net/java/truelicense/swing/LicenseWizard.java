/*
 * Stand-in for the licence library's import wizard (not served by any registry). It cannot
 * install a licence: it only tells the user so, and the manager it is given keeps refusing.
 */
package net.java.truelicense.swing;

import java.awt.Component;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import net.java.truelicense.core.LicenseConsumerManager;

public class LicenseWizard {

    private final Component parent;

    public LicenseWizard(LicenseConsumerManager manager, JDialog parent) {
        this.parent = parent;
    }

    public LicenseWizard(LicenseConsumerManager manager, JFrame parent) {
        this.parent = parent;
    }

    public void showModalDialog() {
        JOptionPane.showMessageDialog(parent, "Licence files cannot be imported in this build.",
                "License", JOptionPane.WARNING_MESSAGE);
    }
}
