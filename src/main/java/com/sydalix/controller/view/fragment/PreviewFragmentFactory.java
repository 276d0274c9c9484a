package com.sydalix.controller.view.fragment;

import com.sydalix.controller.util.GlobalSettings;

public class PreviewFragmentFactory {
    public static BasePreviewFragment getPreviewFragment() {
        BasePreviewFragment fragment = null;
        // Mode 1 gives the Wi-Fi fragment, 2 the Bluetooth one; any other mode returns null.
        switch (GlobalSettings.getInstance().getCommunicationMode()) {
            case 1:
                fragment = new WifiPreviewFragment();
                break;
            case 2:
                fragment = new BluetoothPreviewFragment();
                break;
        }
        return fragment;
    }
}
