/*
 * Checked exception carrying a message for settings that fail validation.
 */
package com.elratia.accessauthenticator.settings;

public class SettingsException extends Exception {
    public SettingsException(String error) {
        super(error);
    }
}
