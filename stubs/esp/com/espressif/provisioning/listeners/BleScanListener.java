// Stand-in for Espressif's ESP provisioning library (not served here): the BLE scan callbacks that
// EspBleProvisioningClient implements. The calls come from the simulated machine in
// ../SimulatedCoffeeMachine.kt.
package com.espressif.provisioning.listeners;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public interface BleScanListener {
    void scanStartFailed();

    void onPeripheralFound(BluetoothDevice device, ScanResult scanResult);

    void scanCompleted();

    void onFailure(Exception e);
}
