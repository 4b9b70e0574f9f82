/*
 * Contract by which a host switches between a top and a bottom panel and saves settings given as a
 * Settings object or a Uri.
 */
package com.elratia.accessauthenticator;

import android.net.Uri;

import com.elratia.accessauthenticator.settings.Settings;

public interface SettingsListener {
    public static enum ActiveView {
        TOP,
        BOTTOM;

        /**
         * TOP maps to 0 and BOTTOM to 1; fromValue reverses this, and any other number gives TOP.
         */
        int toValue() {
            return this.ordinal();
        }

        static ActiveView fromValue(int value) {
            switch (value) {
                case 1:
                    return BOTTOM;
                default:
                    return TOP;
            }
        }
    }

    void setActiveView(ActiveView view);
    void setActiveView(ActiveView view, boolean animate);

    void storeSettings(Settings settings);
    void storeSettings(Uri dataBlock);
}
