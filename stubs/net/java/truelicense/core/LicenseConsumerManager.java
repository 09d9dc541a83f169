/*
 * Stand-in for the licence library's consumer manager, which is not served by any registry.
 * It declares only what License.java calls. The one implementation (LicensingSchema) refuses
 * every check, so the program always runs in trial mode.
 */
package net.java.truelicense.core;

import java.util.Date;
import javax.security.auth.x500.X500Principal;

public interface LicenseConsumerManager {

    /** What view() describes of an installed licence. */
    interface Content {
        String getInfo();
        X500Principal getHolder();
        Date getNotAfter();
    }

    void verify() throws LicenseManagementException;

    Content view() throws LicenseManagementException;

    void uninstall() throws LicenseManagementException;
}
