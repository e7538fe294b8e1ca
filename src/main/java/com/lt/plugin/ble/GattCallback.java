/*
 * Receives GATT events for one connection and routes each to the plugin callback that Ble stored
 * for it, looked up by characteristic UUID, descriptor UUID or device address. Connection state
 * changes update Ble.connectedGatts and answer the connect callback held here; a successful
 * discovery fills Ble.servicesByDevice. Events with no stored callback are dropped without a
 * reply.
 */
package com.lt.plugin.ble;

import core.CallbackHelper;
import core.JsonUtils;
import core.PluginCallback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;

import org.json.JSONArray;

class GattCallback extends BluetoothGattCallback {
    private final Ble ble;
    /**
     * The connect call's callback; only connection state events answer it.
     */
    private final PluginCallback callback;

    GattCallback(Ble ble, PluginCallback callback) {
        this.ble = ble;
        this.callback = callback;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Looked up by characteristic UUID alone, so the device address only appears in the JSON;
        // without a setNotify entry the change is dropped.
        PluginCallback callback = this.ble.notifyCallbacks.get(characteristic.getUuid().toString());
        if (callback == null)
            return;

        CallbackHelper.resultKeep(0,
                this.ble.characteristicToJson(gatt.getDevice().getAddress(), characteristic).toString(),
                callback, true);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The entry stays after replying; a later read of the same UUID replaces it.
        PluginCallback callback = this.ble.readCharacteristicCallbacks.get(characteristic.getUuid().toString());
        if (callback == null) {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            CallbackHelper.resultKeep(0,
                    this.ble.characteristicToJson(gatt.getDevice().getAddress(), characteristic).toString(),
                    callback, true);
        } else {
            // Failure text carries the raw GATT status number.
            CallbackHelper.resultKeep(1, "read characteristic status:" + status,
                    callback, true);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        PluginCallback callback = this.ble.writeCharacteristicCallbacks.get(characteristic.getUuid().toString());
        if (callback == null)
            return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The reply's value is the hex of the bytes write placed on the characteristic before
            // sending.
            CallbackHelper.resultKeep(0,
                    this.ble.characteristicToJson(gatt.getDevice().getAddress(), characteristic).toString(),
                    callback, true);
        } else {
            CallbackHelper.resultKeep(1, "write characteristic status:" + status,
                    callback, true);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        // Any non-success status ends the attempt. The GATT is closed, dropped from the connected
        // map, and a final failure reply is sent.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            gatt.close();
            this.ble.connectedGatts.remove(address);
            CallbackHelper.result(1, address + " connect status:" + status,
                    this.callback);
            return;
        }
        // Only a connected state with success status stores the GATT. It is replied with
        // resultKeep, and the same callback can later get the disconnect reply below. Other
        // states, such as connecting, are ignored.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            this.ble.connectedGatts.put(address, gatt);
            CallbackHelper.resultKeep(0, "", this.callback,
                    true);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // STATE_DISCONNECTED is 0, so the text reads "<address> connect new state:0".
            gatt.close();
            this.ble.connectedGatts.remove(address);
            CallbackHelper.result(1, address + " connect new state:" + newState,
                    this.callback);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Keyed by descriptor UUID only, so reads of one descriptor UUID on different devices
        // share a slot.
        PluginCallback callback = this.ble.readDescriptorCallbacks.get(descriptor.getUuid().toString());
        if (callback == null)
            return;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            CallbackHelper.resultKeep(0,
                    this.ble.descriptorToJson(gatt.getDevice().getAddress(), descriptor).toString(),
                    callback, true);
        } else {
            CallbackHelper.resultKeep(1, "read descriptor status:" + status,
                    callback, true);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // CCCD writes from setNotify land here too, but are answered only if a write call stored
        // the CCCD UUID.
        PluginCallback callback = this.ble.writeDescriptorCallbacks.get(descriptor.getUuid().toString());
        if (callback == null)
            return;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            CallbackHelper.resultKeep(0,
                    this.ble.descriptorToJson(gatt.getDevice().getAddress(), descriptor).toString(),
                    callback, true);
        } else {
            CallbackHelper.resultKeep(1, "write descriptor status:" + status,
                    callback, true);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        String deviceUuid = gatt.getDevice().getAddress();
        // Removed so each request gets one reply; the 512 request from connectDevice finds nothing
        // unless requestMtu is pending.
        PluginCallback callback = this.ble.mtuCallbacks.remove(deviceUuid);
        if (callback != null) {
            // Replies {"mtu": n, "status": s}; code is 0 only for GATT_SUCCESS, and the mtu value
            // is sent even on failure.
            CallbackHelper.result(status == BluetoothGatt.GATT_SUCCESS ? 0 : 1, JsonUtils.toJson(JsonUtils.builder(2)
                            .put("mtu", mtu)
                            .put("status", status)
                            .build()),
                    callback);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        String address = gatt.getDevice().getAddress();
        // Removed before the status check, so a failed discovery also clears the pending entry;
        // callback is null if no discoverServices call was waiting.
        PluginCallback callback = this.ble.discoverServicesCallbacks.remove(address);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            // Cached only on success; a failed discovery keeps any earlier list.
            this.ble.servicesByDevice.put(address, services);
            JSONArray json = new JSONArray();
            try {
                if (services != null) {
                    for (BluetoothGattService service : services) {
                        // The reply is a JSON array of lowercase service UUID strings.
                        json.put(service.getUuid().toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            CallbackHelper.result(0, json.toString(), callback);
        } else {
            CallbackHelper.result(1, address + " discover services status:" + status,
                    callback);
        }
    }
}
