/*
 * Picks the preview fragment that matches the communication mode in the global settings.
 */
package com.sydalix.controller.view.fragment;

import com.sydalix.controller.util.GlobalSettings;

public class PreviewFragmentFactory {
    public static BasePreviewFragment getPreviewFragment() {
        BasePreviewFragment fragment = null;
        switch (GlobalSettings.getInstance().getCommunicationMode()) {
            case GlobalSettings.WIFI_MODE:
                fragment = new WifiPreviewFragment();
                break;
            case GlobalSettings.BULETOOTH_MODE:
                fragment = new BluetoothPreviewFragment();
                break;
        }
        // A mode other than WIFI_MODE or BULETOOTH_MODE leaves fragment null, so callers must
        // handle a null result.
        return fragment;
    }
}
