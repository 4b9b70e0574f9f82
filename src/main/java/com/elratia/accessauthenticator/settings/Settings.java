/*
 * Holds one configuration snapshot: a shared secret, the primary and backup authentication manager
 * addresses, an Insite address and a device ID. Only the backup list can be replaced after
 * construction.
 */
package com.elratia.accessauthenticator.settings;

import java.net.URL;
import java.util.List;

public class Settings {
    private String secret;
    private URL authManagerAddress;
    /**
     * May be null. The settings manager's validation fills it from the Insite address, but only
     * while it is null and an Insite address is set.
     */
    private List<URL> backupManagerAddresses;
    private URL insiteAddress;
    private int deviceId;

    public Settings(String secret, URL authManagerAddress, List<URL> backupManagerAddresses, URL insiteAddress, int deviceId) {
        this.secret = secret;
        this.authManagerAddress = authManagerAddress;
        this.backupManagerAddresses = backupManagerAddresses;
        this.insiteAddress = insiteAddress;
        this.deviceId = deviceId;
    }

    public String getSecret() {
        return secret;
    }

    public URL getAuthManagerAddress() {
        return authManagerAddress;
    }

    public void setBackupManagerAddresses(List<URL> backupManagerAddresses) {
        this.backupManagerAddresses = backupManagerAddresses;
    }

    /**
     * Returns the stored list itself, so changes made through it alter these settings.
     */
    public List<URL> getBackupManagerAddresses() {
        return backupManagerAddresses;
    }

    public URL getInsiteAddress() {
        return insiteAddress;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
