/*
 * Plain mutable fields: any absent value stays null, and mtu stays 0.
 */
package model;

/**
 * The JSON arguments of the BLE calls. uuid is the device's MAC address.
 */
public class BleArgs {
    public String uuid;
    public String serviceUUID;
    public String characteristicUUID;
    public int mtu;
}
