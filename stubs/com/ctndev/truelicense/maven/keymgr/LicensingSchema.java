/*
 * Stand-in for the maker's licence key manager, which is never served. Its manager refuses every
 * licence: verify, view and uninstall all throw, so License.validateLicense() answers false and
 * the program runs in trial mode with its trial limits in force. It holds no key.
 */
package com.ctndev.truelicense.maven.keymgr;

import net.java.truelicense.core.LicenseConsumerManager;
import net.java.truelicense.core.LicenseManagementException;

public final class LicensingSchema {

    private LicensingSchema() {
    }

    public static LicenseConsumerManager manager() {
        return new LicenseConsumerManager() {
            @Override
            public void verify() throws LicenseManagementException {
                throw new LicenseManagementException("No licence is installed.");
            }

            @Override
            public Content view() throws LicenseManagementException {
                throw new LicenseManagementException("No licence is installed.");
            }

            @Override
            public void uninstall() throws LicenseManagementException {
                throw new LicenseManagementException("No licence is installed.");
            }
        };
    }
}
