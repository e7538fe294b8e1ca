/*
 * Pairs a scanned BluetoothDevice with its signal strength. device and rssi are fixed at
 * construction, while advertisedName stays public and can be changed later.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan.
 */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;
    public String advertisedName;

    public BleDevice(BluetoothDevice device, int rssi, String advertisedName) {
        this.device = device;
        this.rssi = rssi;
        this.advertisedName = advertisedName;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}
