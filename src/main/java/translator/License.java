/*
 * Enforces the license lifecycle through one shared license manager, recording the outcome in
 * AppPreferences. validateLicense moves lastLicenseCheckResult among "full", "grace" and "trial",
 * sets isTrialVersion and shows dialogs on state changes. Class initialization starts a one-thread
 * scheduler that repeats this check every hour after a one-hour delay. Every purchase-style dialog
 * goes through showBuyDialog, which opens a URL when the first button is chosen. Both import
 * wizards validate again as soon as the wizard closes.
 */
package translator;

import com.ctndev.truelicense.maven.keymgr.LicensingSchema;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.java.truelicense.core.LicenseConsumerManager;
import net.java.truelicense.core.LicenseManagementException;
import net.java.truelicense.swing.LicenseWizard;

public final class License {

    public static final boolean allowLicenseUninstall = false;
    public static final boolean checkSystemId = true;
    /**
     * 60 * 60 = 3600 seconds, so the first scheduled check runs one hour after class
     * initialization.
     */
    private static final long workerDelaySecondsInitial = 60L * 60L;
    private static final long workerDelaySecondsPeriodic = 60L * 60L;
    /**
     * Number of days after the license's notAfter date during which the full version still works;
     * used by getGracePeriodEnd and quoted in dialog text.
     */
    private static final int gracePeriodDays = 14;
    /**
     * Created once at class initialization and shared by every verify, view, uninstall and wizard
     * call below.
     */
    private static final LicenseConsumerManager licenseManager = LicensingSchema.manager();
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Written only in validateLicense's full-license branch while the pre-expiry warning is still
     * unshown, so it keeps its last value (initially 0) otherwise.
     */
    private static long daysUntilExpiration = 0;

    static {
        // TimerTask is used here only as a Runnable; the scheduler calls validateLicense hourly
        // and ignores its boolean result.
        scheduler.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                validateLicense();
            }
        }, workerDelaySecondsInitial, workerDelaySecondsPeriodic, TimeUnit.SECONDS);
    }

    /**
     * The body is wrapped in a 400-pixel HTML paragraph so long text wraps. The buy button is
     * index 0 and the default; index 0 equals YES_OPTION, so "Close" (1) or closing the window
     * (-1) opens nothing.
     */
    private static void showBuyDialog(String title, String bodyText, String buyButtonText, String buttonUri) {
        Object[] options = {buyButtonText, "Close"};
        int click = JOptionPane.showOptionDialog(
                null,
                "<html><p style='width:400px;'>" + bodyText + "</p></html>",
                title,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[0]);
        if (click == JOptionPane.YES_OPTION) {
            try {
                // A malformed buttonUri is logged at SEVERE and no browser is opened.
                URI uri = new URI(buttonUri);
                ResourceView.browse(uri);
            } catch (URISyntaxException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Shown only when a license verifies while the previous recorded result was "trial".
     */
    private static void showJustActivatedDialog() {
        JOptionPane.showMessageDialog(
                null,
                "Your license file has been imported, and the CafeTran Espresso full version has been unlocked. The restrictions on TM and glossary size have been removed.\n\nThe license file may now be moved or deleted, since it is not needed for CafeTran to stay unlocked.\n\nPlease restart the program to launch the full version.",
                "License import successful",
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Reached only on the transition to "trial", so it appears once; later failed checks skip the
     * block because the stored result is already "trial".
     */
    private static void showLicenseExpiredDialog() {
        showBuyDialog("License file expired",
                "The license file that you most recently imported into this version "
                + "of CafeTran Espresso expired more than " + gracePeriodDays
                + " days ago. Therefore, the restrictions on TM and glossary size "
                + "found in trial versions of this software (1000 translation units "
                + "and 500 terms, respectively), have been reinstated.<br><br>"
                + "To remove these restrictions, you should go to CafeTran.com to obtain a new "
                + "license file, and then import that license file into this program using "
                + "the appropriate option under the About menu.<br><br>",
                "Visit your account page at CafeTran.com", AppPreferences.account_url);
    }

    private static void showLicenseGracePeriodStartDialog(String gracePeriodEndDateStr) {
        showBuyDialog("License file expired",
                "Your current license file has expired. To ensure ongoing, unrestricted use of this copy "
                + "of CafeTran Espresso, you should visit CafeTran.com to obtain a new license file. "
                + "After you obtain the license file, you should import it into this software using "
                + "the option provided under the About menu item.<br><br>"
                + "If you do not obtain and import a new license file by " + gracePeriodEndDateStr
                + ", the restrictions on TM and glossary size that are present in trial versions "
                + "of CafeTran Espresso will be reinstated.<br><br>",
                "Visit your account page at CafeTran.com", AppPreferences.account_url);
    }

    /**
     * getNotAfter falls back to the current time if the license cannot be viewed, so the date
     * shown would then be "now".
     */
    private static void showUpcomingGracePeriodDialog() {
        showBuyDialog("License file expires soon",
                "Your current CafeTran Espresso license file is valid through " + getNotAfter().toString() + ".<br><br>"
                + "After that time, you will have " + gracePeriodDays + " days "
                + "to visit the CafeTran.com website to obtain a new license file, "
                + "and then to import that license file into this copy of CafeTran Espresso.<br><br>"
                + "If a new license file is not imported within " + gracePeriodDays + " days of the expiration, "
                + "the restrictions on TM and glossary size that are present in trial versions "
                + "of CafeTran Espresso will be reinstated.<br><br>",
                "Visit your account page at CafeTran.com", AppPreferences.account_url);
    }

    private static void showWrongSystemDialog() {
        showBuyDialog("Wrong system",
                "The CafeTran Espresso license file you have imported is valid, however, "
                + "the local SystemID does not match the SystemID associated with the license file.<br><br>"
                + "CafeTran may be installed on two systems for each license purchase."
                + " You may request an additional license file  for use on a second computer by "
                + "contacting CafeTran support.<br><br>",
                "Request license file", AppPreferences.contact_url);
    }

    /**
     * For users with a verified license who still ask about licensing; links to the purchase page
     * rather than the account page.
     */
    public static void showVerifyViewLicensingOptionsDialog() {
        showBuyDialog("Valid license file",
                "Your current CafeTran Espresso license file is valid through " + getNotAfter().toString() + ".<br><br>"
                + "Would you still like to visit CafeTran.com to view licensing options?<br><br>",
                "View licensing options at CafeTran.com", AppPreferences.purchase_url);
    }

    /**
     * Returns true for a verified, system-matched, non-blocked license, or while inside the grace
     * period; false in every other case.
     */
    public static boolean validateLicense() {
        Date now = new Date();
        try {
            licenseManager.verify();
        } catch (LicenseManagementException e) {
            // With a stored result of "trial", a failed verification returns false quietly, with
            // no dialog and no state change.
            if (!AppPreferences.lastLicenseCheckResult.equals("trial")) {
                Date notAfter = getNotAfter();
                Date gracePeriodEnd = getGracePeriodEnd();

                // With notAfter as day 0, the grace end is day 14; a check on day 5 lands here.
                // Only the first check after leaving "full" switches to "grace" and shows the
                // dialog; later checks return true silently.
                if (now.after(notAfter) && now.before(gracePeriodEnd)) {
                    if (AppPreferences.lastLicenseCheckResult.equals("full")) {
                        AppPreferences.lastLicenseCheckResult = "grace";
                        showLicenseGracePeriodStartDialog(gracePeriodEnd.toString());
                    }
                    return true;
                } else if (now.after(gracePeriodEnd)) {
                    AppPreferences.isTrialVersion = true;
                    AppPreferences.lastLicenseCheckResult = "trial";
                    AppPreferences.licensePreGracePeriodWarningShown = false;
                    showLicenseExpiredDialog();
                    return false;
                }
            }
            return false;
        }
        // Verification passed; the license's stored system ID must also match this machine.
        if (validateSystemId()) {
            if (AppPreferences.lastLicenseCheckResult.equals("full")
                    && !AppPreferences.licensePreGracePeriodWarningShown) {
                Date notAfter = getNotAfter();
                long diff = notAfter.getTime() - now.getTime();
                // Integer division truncates: 7.9 days left gives 7 and triggers the warning,
                // while 8.5 days gives 8 and does not.
                daysUntilExpiration = (diff / (1000 * 60 * 60 * 24));
                if (daysUntilExpiration <= 7) {
                    showUpcomingGracePeriodDialog();
                    // Keeps the warning from repeating on every hourly check; the flag is reset
                    // whenever the state drops to "trial".
                    AppPreferences.licensePreGracePeriodWarningShown = true;
                }
            }
            // Tested before the result is overwritten with "full", so the activation message
            // appears once per upgrade from trial.
            if (AppPreferences.lastLicenseCheckResult.equals("trial")) {
                showJustActivatedDialog();
            }
            AppPreferences.isTrialVersion = false;
            AppPreferences.lastLicenseCheckResult = "full";
            // Machines that are refused the full version
            String[] blockedSystemIDs = {
                "1529893012:103890397:-1775378484",
                "-1658377545"
            };
            String systemIdBase;
            // Only the part before the first colon is compared; "a:b:c" gives "a". An entry
            // containing a colon can therefore match only bidValue.
            int colonIndex = AppPreferences.systemID.indexOf(':');
            if (colonIndex != -1) {
                systemIdBase = AppPreferences.systemID.substring(0, colonIndex);
            } else {
                systemIdBase = AppPreferences.systemID;
            }
            // A null BID is compared as the empty string.
            String bidValue = AppPreferences.BID != null ? AppPreferences.BID : "";
            for (String blockedSystemID : blockedSystemIDs) {
                if (blockedSystemID.equals(systemIdBase)
                        || blockedSystemID.equals(bidValue)) {
                    AppPreferences.isTrialVersion = true;
                    AppPreferences.lastLicenseCheckResult = "trial";
                    AppPreferences.licensePreGracePeriodWarningShown = false;
                    // Stores the matched base ID in BID so it is kept for later checks.
                    AppPreferences.BID = systemIdBase;
                    // After removal, later verify calls fail, and with "trial" stored they return
                    // false without dialogs.
                    uninstallCurrentLicense();
                    return false;
                }
            }
            return true;
        } else {
            // The dialog is shown first, then the state is reset to trial and the license removed.
            showWrongSystemDialog();
            AppPreferences.isTrialVersion = true;
            AppPreferences.lastLicenseCheckResult = "trial";
            AppPreferences.licensePreGracePeriodWarningShown = false;
            uninstallCurrentLicense();
            return false;
        }

    }

    private static boolean validateSystemId() {
        boolean valid;
        String licenseInfo;
        try {
            // A failure to view the license counts as a mismatch.
            licenseInfo = licenseManager.view().getInfo();
        } catch (LicenseManagementException e) {
            System.out.println(e.getMessage());
            return false;
        }
        // The license info must equal "SystemId:" plus this machine's ID exactly; any other text
        // fails.
        valid = licenseInfo.equals("SystemId:" + AppPreferences.systemID);
        return valid;
    }

    /**
     * Errors are printed and swallowed, so callers carry on as if removal succeeded.
     */
    private static void uninstallCurrentLicense() {
        try {
            licenseManager.uninstall();
        } catch (LicenseManagementException e) {
            System.out.println(e.getMessage());
        }
    }

    public static String getHolder() {
        String licenseHolder = "";
        try {
            // Removes a leading "CN=" from the holder's distinguished name, e.g. "CN=Name, O=Org"
            // becomes "Name, O=Org"; returns "" if viewing fails.
            licenseHolder = licenseManager.view().getHolder().getName().replaceAll("^CN=", "");
        } catch (LicenseManagementException e) {
            System.out.println(e.getMessage());
        }
        return licenseHolder;
    }

    public static Date getNotAfter() {
        // Defaults to the current time when the license cannot be viewed.
        Date notAfterDate = new Date();
        try {
            notAfterDate = licenseManager.view().getNotAfter();
        } catch (LicenseManagementException e) {
            System.out.println(e.getMessage());
        }
        return notAfterDate;
    }

    public static Date getGracePeriodEnd() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getNotAfter());
        // Calendar handles month and year rollover, so 14 days from the 25th lands correctly in
        // the next month.
        cal.add(Calendar.DAY_OF_MONTH, gracePeriodDays);
        return cal.getTime();
    }

    public static long getDaysUntilExpiration() {
        return daysUntilExpiration;
    }

    public static void showLicenseFileImportWizard(JDialog parentDialog) {

        final LicenseWizard wizard;
        wizard = new LicenseWizard(licenseManager, parentDialog);
        // The modal dialog blocks until closed; validating afterwards applies a newly imported
        // license immediately.
        wizard.showModalDialog();
        validateLicense();
    }

    public static void showLicenseFileImportWizard(JFrame parentFrame) {

        final LicenseWizard wizard;
        wizard = new LicenseWizard(licenseManager, parentFrame);
        wizard.showModalDialog();
        validateLicense();
    }

    public static boolean isPerpetual() {
        // More than 365 * 50 = 18250 days remaining is treated as a license that never expires.
        return getDaysUntilExpiration() > 365*50;
    }
}
