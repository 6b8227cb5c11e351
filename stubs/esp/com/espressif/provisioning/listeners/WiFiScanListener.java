// Stand-in for Espressif's ESP provisioning library (not served here): the answer to a Wi-Fi scan
// made by the machine.
package com.espressif.provisioning.listeners;

import com.espressif.provisioning.WiFiAccessPoint;
import java.util.ArrayList;

public interface WiFiScanListener {
    void onWifiListReceived(ArrayList<WiFiAccessPoint> wifiList);

    void onWiFiScanFailed(Exception e);
}
