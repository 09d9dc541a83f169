/*
 * Stand-in for the licence library's checked exception (not served by any registry).
 */
package net.java.truelicense.core;

public class LicenseManagementException extends Exception {

    public LicenseManagementException(String message) {
        super(message);
    }
}
