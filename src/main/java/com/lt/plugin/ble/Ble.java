/*
 * Exposes Bluetooth Low Energy operations to a plugin host: each public method takes a JSON
 * request, checks it, and answers through a PluginCallback via CallbackHelper, with code 0 for
 * success and 1 for errors. A shared BleScanCallback collects scan results, and a handler task
 * stops the scan 30 seconds after the latest start. connect creates a GattCallback per connection
 * attempt, and that class fills connectedGatts and servicesByDevice and answers the callbacks that
 * read, write, setNotify, requestMtu and discoverServices leave in the maps below. A device must
 * be connected and its services discovered before characteristics, descriptors, read, write or
 * notify can find anything.
 */
package com.lt.plugin.ble;

import core.BiCallback;
import core.CallbackHelper;
import core.HostActivity;
import core.JsonUtils;
import core.PluginCallback;
import core.ResultCallback;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import util.HexUtil;

import com.lt.plugin.IBle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import model.BleArgs;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ble implements IBle {

    /**
     * The standard 16-bit Client Characteristic Configuration descriptor UUID on the Bluetooth
     * base UUID; setNotify writes the enable value into this descriptor.
     */
    private final static UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Cache for hasBleFeature: -1 means not checked yet, 1 means a default adapter exists and the
     * system reports FEATURE_BLUETOOTH_LE, 0 otherwise. It is computed once per instance.
     */
    private int bleFeatureState = -1;

    @Override
    public void scan(JSONObject data, HostActivity host, PluginCallback callback) {
        // Detaches any earlier listener first, so a previous scan's callback gets no more results
        // while permissions are asked. When Bluetooth is not ready (no BLE feature, or adapter not
        // STATE_ON) error 1 is sent with no prompt.
        scanCallback.setListener(null);
        if (isBluetoothReady(host))
            requestPermissions(host, (granted, never) -> onScanPermissionResult(callback, granted, never));
        else
            CallbackHelper.result(1, "device is not available", callback);
    }

    /**
     * Set to true only after permission is granted and startScan is called, and back to false by
     * stopLeScan.
     */
    private boolean scanning = false;

    public void isScanning(JSONObject data, HostActivity host, PluginCallback callback) {
        CallbackHelper.successBoolean(this.scanning, callback);
    }

    /**
     * removeTimeout is false only from the timeout task, which is already running; stopScan passes
     * true so the pending 30 second task is dropped.
     */
    public void stopLeScan(boolean removeTimeout) {
        if (removeTimeout)
            this.handler.removeCallbacks(this.stopScanTask);
        // The listener is cleared before stopping, so results that still arrive reach no plugin
        // callback.
        scanCallback.setListener(null);
        // While Bluetooth is off the adapter has no scanner, and the scan has already ended.
        BluetoothLeScanner scanner = this.bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.stopScan(this.scanCallback);
        this.scanning = false;
    }

    public void stopScan(JSONObject data, HostActivity host, PluginCallback callback) {
        stopLeScan(true);
        CallbackHelper.successBoolean(true, callback);
    }

    /**
     * Any existing GATT for the same address is closed first, so connectedGatts holds at most one
     * connection per address. The connect result arrives later through GattCallback. An exception
     * here is logged and replied as an error.
     */
    public void connect(JSONObject data, HostActivity host, PluginCallback callback) {
        BleArgs deviceArgs = JsonUtils.fromJson(data.toString(), BleArgs.class);
        // The validate helpers return true when the request is invalid and have already sent error
        // 1, so callers only need to return.
        if (validateDeviceArgs(deviceArgs, callback))
            return;

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address (it expects
            // the uppercase colon form, such as "AA:BB:CC:DD:EE:FF"); the catch below turns that
            // into error 1.
            BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(deviceArgs.uuid);
            if (device == null) {
                CallbackHelper.result(1, deviceArgs.uuid + " device not found", callback);
                return;
            }
            BluetoothGatt gatt = this.connectedGatts.remove(device.getAddress());
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }

            // connectGatt runs later on the UI thread; nothing is replied here on the success
            // path, since the answer comes from connectDevice on failure or from GattCallback.
            host.runOnUiThread(() -> connectDevice(callback, device, host));
        } catch (Exception e) {
            e.printStackTrace();
            CallbackHelper.result(1, e.getMessage(), callback);
        }
    }

    public void disconnect(JSONObject data, HostActivity host, PluginCallback callback) {
        BleArgs deviceArgs = JsonUtils.fromJson(data.toString(), BleArgs.class);
        if (validateDeviceArgs(deviceArgs, callback))
            return;

        // The given uuid is used as the key directly, so it matches only when it equals
        // getAddress() of the device, the form GattCallback stores. Cached services are dropped
        // only when a GATT was found, and success with an empty string is always sent, even if
        // nothing was connected.
        BluetoothGatt gatt = this.connectedGatts.remove(deviceArgs.uuid);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            this.servicesByDevice.remove(deviceArgs.uuid);
        }
        CallbackHelper.success("", callback);
    }

    public void isConnected(JSONObject data, HostActivity host, PluginCallback callback) {
        BleArgs deviceArgs = JsonUtils.fromJson(data.toString(), BleArgs.class);
        if (validateDeviceArgs(deviceArgs, callback))
            return;

        // GattCallback adds the entry only on STATE_CONNECTED, so this is false while a connect is
        // still pending.
        CallbackHelper.successBoolean(this.connectedGatts.containsKey(deviceArgs.uuid), callback);
    }

    public void discoverServices(JSONObject data, HostActivity host, PluginCallback callback) {
        BleArgs deviceArgs = JsonUtils.fromJson(data.toString(), BleArgs.class);
        if (validateDeviceArgs(deviceArgs, callback))
            return;

        BluetoothGatt gatt = this.connectedGatts.get(deviceArgs.uuid);
        if (gatt == null) {
            CallbackHelper.result(1, deviceArgs.uuid + " device not connected", callback);
            return;
        }

        // The callback is stored before starting, so the entry exists when onServicesDiscovered
        // arrives. A false return means no event will come, so the entry is removed and error 1
        // sent. A second call for the same address before the first completes replaces the earlier
        // callback.
        this.discoverServicesCallbacks.put(deviceArgs.uuid, callback);
        if (!gatt.discoverServices()) {
            this.discoverServicesCallbacks.remove(deviceArgs.uuid);
            CallbackHelper.result(1, deviceArgs.uuid + "failed to discoverServices", callback);
        }
    }

    public void discoverCharacteristics(JSONObject data, HostActivity host, PluginCallback callback) {
        BleArgs deviceArgs = JsonUtils.fromJson(data.toString(), BleArgs.class);
        if (validateServiceArgs(deviceArgs, callback))
            return;

        // Only a successful onServicesDiscovered fills servicesByDevice, so null means discovery
        // has not completed for this address.
        List<BluetoothGattService> services = findServices(deviceArgs.uuid);
        if (services == null) {
            CallbackHelper.result(1, deviceArgs.uuid + " 's services not exist, call discoverServices first please.", callback);
            return;
        }

        // Service UUIDs are compared against UUID.toString(), which is lowercase, with
        // case-sensitive equals, so an uppercase serviceUUID finds nothing and gives this error.
        List<BluetoothGattCharacteristic> characteristics = findCharacteristics(services, deviceArgs.serviceUUID);
        if (characteristics == null) {
            CallbackHelper.result(1, deviceArgs.serviceUUID + " 's characteristics not exist, call discoverServices first please.", callback);
            return;
        }

        JSONArray array = new JSONArray();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            // Each value field is the hex of the characteristic's last cached value, which can be
            // empty before any read.
            array.put(characteristicToJson(deviceArgs.uuid, characteristic));
        }

        CallbackHelper.success(array.toString(), callback);
    }

    public void discoverDescriptors(JSONObject data, HostActivity host, PluginCallback callback) {
        BleArgs deviceArgs = JsonUtils.fromJson(data.toString(), BleArgs.class);
        if (validateCharacteristicArgs(deviceArgs, callback))
            return;

        List<BluetoothGattService> services = findServices(deviceArgs.uuid);
        if (services == null) {
            CallbackHelper.result(1, deviceArgs.uuid + " 's services not exist, call discoverServices first please.", callback);
            return;
        }

        List<BluetoothGattCharacteristic> characteristics = findCharacteristics(services, deviceArgs.serviceUUID);
        if (characteristics == null) {
            CallbackHelper.result(1, deviceArgs.serviceUUID + " 's characteristics not exist, call discoverServices first please.", callback);
            return;
        }

        // Returns the descriptors of the first characteristic whose lowercase UUID string equals
        // the request.
        List<BluetoothGattDescriptor> descs = findDescriptors(characteristics, deviceArgs.characteristicUUID);
        if (descs == null) {
            CallbackHelper.result(1, deviceArgs.characteristicUUID + " 's descriptors not exist, call discoverServices first please.", callback);
            return;
        }

        JSONArray array = new JSONArray();
        for (BluetoothGattDescriptor descriptor : descs) {
            array.put(descriptorToJson(deviceArgs.uuid, descriptor));
        }

        CallbackHelper.success(array.toString(), callback);
    }

    public void getName(JSONObject data, HostActivity host, PluginCallback callback) {
        CallbackHelper.success(this.bluetoothAdapter.getName(), callback);
    }

    public void getState(JSONObject data, HostActivity host, PluginCallback callback) {
        // Codes: 1 on, 2 off, 3 turning on or off, 4 missing permission, 5 any other adapter
        // state, 6 no BLE. Permissions are tested first, so a device lacking both reports 4; the
        // feature test also keeps a null adapter from being queried.
        int state;
        if (!hasPermissions(host)) {
            state = 4;
        } else if (!hasBleFeature(host)) {
            state = 6;
        } else {
            switch (this.bluetoothAdapter.getState()) {
                case BluetoothAdapter.STATE_OFF:
                    state = 2;
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    state = 3;
                    break;
                case BluetoothAdapter.STATE_ON:
                    state = 1;
                    break;
                default:
                    state = 5;
                    break;
            }
        }
        CallbackHelper.successInt(state, callback);
    }

    public void getBondedDevices(JSONObject data, HostActivity host, PluginCallback callback) {
        Set<BluetoothDevice> bondedDevices = this.bluetoothAdapter.getBondedDevices();
        JSONArray array = new JSONArray();
        // A JSONException ends the loop, and the devices already added are still sent. rssi is
        // fixed at 0.
        if (bondedDevices != null && bondedDevices.size() > 0) {
            try {
                for (BluetoothDevice device : bondedDevices) {
                    JSONObject deviceData = new JSONObject();
                    if (device == null)
                        continue;
                    deviceData.put("uuid", device.getAddress());
                    String name = device.getName();
                    if (name == null)
                        name = "";
                    deviceData.put("name", name);
                    deviceData.put("rssi", 0);
                    array.put(deviceData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CallbackHelper.success(array.toString(), callback);
    }

    public void getPeripheral(JSONObject data, HostActivity host, PluginCallback callback) {
        // Returns what scanCallback has gathered; it is cleared whenever a granted scan starts.
        CallbackHelper.success(this.scanCallback.devicesToJson().toString(), callback);
    }

    public void requestEnable(JSONObject data, HostActivity host, PluginCallback callback) {
        // enableBluetooth replies true at once if the adapter is already on, otherwise after the
        // user answers the system prompt.
        enableBluetooth(host, enabled -> replyWithBoolean(callback, enabled));
    }

    public void read(JSONObject data, HostActivity host, PluginCallback callback) {
        BleArgs deviceArgs = JsonUtils.fromJson(data.toString(), BleArgs.class);
        if (validateCharacteristicArgs(deviceArgs, callback))
            return;

        BluetoothGatt gatt = this.connectedGatts.get(deviceArgs.uuid);
        if (gatt == null) {
            CallbackHelper.result(1, deviceArgs.uuid + " device not connected", callback);
            return;
        }

        // optString gives "" for a missing key, so an absent descriptorUUID selects the
        // characteristic read.
        String descriptorUuid = data.optString("descriptorUUID");
        if (TextUtils.isEmpty(descriptorUuid)) {
            // findCharacteristic relies on servicesByDevice, so discoverServices must have
            // succeeded for this address.
            BluetoothGattCharacteristic characteristic = findCharacteristic(deviceArgs.uuid, deviceArgs.serviceUUID, deviceArgs.characteristicUUID);
            if (characteristic == null) {
                CallbackHelper.result(1, deviceArgs.characteristicUUID + " characteristic not exist", callback);
                return;
            }
            // Keyed by characteristic UUID only, not by device, so reads of the same UUID on two
            // devices share one slot and the later callback replaces the earlier. The entry is not
            // removed after the reply.
            this.readCharacteristicCallbacks.put(deviceArgs.characteristicUUID, callback);
            if (!gatt.readCharacteristic(characteristic)) {
                this.readCharacteristicCallbacks.remove(deviceArgs.characteristicUUID);
                CallbackHelper.result(1, "failed to readCharacteristic", callback);
            }
        } else {
            BluetoothGattDescriptor descriptor = findDescriptor(deviceArgs.uuid, deviceArgs.serviceUUID, deviceArgs.characteristicUUID, descriptorUuid);
            if (descriptor == null) {
                CallbackHelper.result(1, descriptorUuid + " descriptor not exist", callback);
                return;
            }
            // Keyed by descriptor UUID alone, with the same sharing and replacement as
            // characteristic reads.
            this.readDescriptorCallbacks.put(descriptorUuid, callback);
            if (!gatt.readDescriptor(descriptor)) {
                this.readDescriptorCallbacks.remove(descriptorUuid);
                CallbackHelper.result(1, "failed to readDescriptor", callback);
            }
        }
    }

    public void write(JSONObject data, HostActivity host, PluginCallback callback) {
        BleArgs deviceArgs = JsonUtils.fromJson(data.toString(), BleArgs.class);
        if (validateCharacteristicArgs(deviceArgs, callback))
            return;

        String value = data.optString("value");
        if (TextUtils.isEmpty(value)) {
            CallbackHelper.result(1, "missing value", callback);
            return;
        }

        // The hex text is decoded by HexUtil.fromHex; a null or zero-length result is rejected
        // before any GATT lookup.
        byte[] valueBytes = HexUtil.fromHex(value);
        if (valueBytes == null || valueBytes.length == 0) {
            CallbackHelper.result(1, "failed to parse hex value string to byte array", callback);
            return;
        }

        BluetoothGatt gatt = this.connectedGatts.get(deviceArgs.uuid);
        if (gatt == null) {
            CallbackHelper.result(1, deviceArgs.uuid + " device not connected", callback);
            return;
        }

        String descriptorUuid = data.optString("descriptorUUID");
        if (TextUtils.isEmpty(descriptorUuid)) {
            BluetoothGattCharacteristic characteristic = findCharacteristic(deviceArgs.uuid, deviceArgs.serviceUUID, deviceArgs.characteristicUUID);
            if (characteristic == null) {
                CallbackHelper.result(1, deviceArgs.characteristicUUID + " characteristic not exist", callback);
                return;
            }
            // The callback is stored and the value placed on the characteristic object before
            // writeCharacteristic, which sends that object's current value; onCharacteristicWrite
            // then looks the callback up by UUID.
            this.writeCharacteristicCallbacks.put(deviceArgs.characteristicUUID, callback);
            characteristic.setValue(valueBytes);
            if (!gatt.writeCharacteristic(characteristic)) {
                this.writeCharacteristicCallbacks.remove(deviceArgs.characteristicUUID);
                CallbackHelper.result(1, "failed to writeCharacteristic", callback);
            }
        } else {
            BluetoothGattDescriptor descriptor = findDescriptor(deviceArgs.uuid, deviceArgs.serviceUUID, deviceArgs.characteristicUUID, descriptorUuid);
            if (descriptor == null) {
                CallbackHelper.result(1, descriptorUuid + " descriptor not exist", callback);
                return;
            }
            this.writeDescriptorCallbacks.put(descriptorUuid, callback);
            descriptor.setValue(valueBytes);
            if (!gatt.writeDescriptor(descriptor)) {
                this.writeDescriptorCallbacks.remove(descriptorUuid);
                CallbackHelper.result(1, "failed to writeDescriptor", callback);
            }
        }
    }

    public void setNotify(JSONObject data, HostActivity host, PluginCallback callback) {
        BleArgs deviceArgs = JsonUtils.fromJson(data.toString(), BleArgs.class);
        if (validateCharacteristicArgs(deviceArgs, callback))
            return;

        BluetoothGatt gatt = this.connectedGatts.get(deviceArgs.uuid);
        if (gatt == null) {
            CallbackHelper.result(1, deviceArgs.uuid + " device not connected", callback);
            return;
        }

        BluetoothGattCharacteristic characteristic = findCharacteristic(deviceArgs.uuid, deviceArgs.serviceUUID, deviceArgs.characteristicUUID);
        if (characteristic == null) {
            CallbackHelper.result(1, deviceArgs.characteristicUUID + " characteristic not exist", callback);
            return;
        }

        // Indication is chosen only when the text has indicate and lacks notify. Properties 34
        // (read 2 + indicate 32) give "34:read,indicate", so ENABLE_INDICATION_VALUE; 48 (notify
        // 16 + indicate 32) keeps notification.
        String propertiesStr = describeProperties(characteristic.getProperties());
        byte[] descValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        if (propertiesStr.contains("indicate") && !propertiesStr.contains("notify"))
            descValue = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        // setCharacteristicNotification only enables local delivery to onCharacteristicChanged;
        // the peripheral starts sending after the CCCD write below.
        if (gatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigDescriptorUuid);
            if (descriptor == null) {
                CallbackHelper.result(1, clientConfigDescriptorUuid + " CCCD client config descriptor not exist", callback);
                return;
            }
            // Change events reach this callback through onCharacteristicChanged. The CCCD write
            // result goes to onDescriptorWrite, which replies only if writeDescriptorCallbacks
            // holds the CCCD UUID, so on success the caller hears nothing until the first change
            // event.
            this.notifyCallbacks.put(deviceArgs.characteristicUUID, callback);
            //在 CCCD client config 描述符中启用通知或指示
            if (!descriptor.setValue(descValue)) {
                CallbackHelper.result(1, "setValue CCCD value failed", callback);
            } else {
                gatt.writeDescriptor(descriptor);
            }
        } else {
            CallbackHelper.result(1, "setCharacteristicNotification failed", callback);
            return;
        }
    }

    public void requestMtu(JSONObject data, HostActivity host, PluginCallback callback) {
        BleArgs deviceArgs = JsonUtils.fromJson(data.toString(), BleArgs.class);
        if (validateDeviceArgs(deviceArgs, callback))
            return;

        BluetoothGatt gatt = this.connectedGatts.get(deviceArgs.uuid);
        if (gatt == null) {
            CallbackHelper.result(1, deviceArgs.uuid + " device not connected", callback);
            return;
        }

        // onMtuChanged removes this entry, so each request gets one reply; a second request for
        // the address while one is pending replaces the callback.
        this.mtuCallbacks.put(deviceArgs.uuid, callback);
        if (!gatt.requestMtu(deviceArgs.mtu)) {
            mtuCallbacks.remove(deviceArgs.uuid);
            CallbackHelper.result(1, deviceArgs.uuid + " failed to requestMtu", callback);
        }
    }

    public void requestPermission(JSONObject data, HostActivity host, PluginCallback callback) {
        // Only the granted flag is replied; the second flag from askPermissions is dropped.
        requestPermissions(host, (granted, never) -> replyWithPermissionResult(callback, granted, never));
    }

    /**
     * Address to open GATT. GattCallback adds it on STATE_CONNECTED; it is removed by a new
     * connect to the address, by disconnect, by a failing status or by STATE_DISCONNECTED.
     */
    final Map<String, BluetoothGatt> connectedGatts = new HashMap<>();
    /**
     * Address to the service list from the latest successful discovery; removed only by disconnect
     * when a GATT was found.
     */
    final Map<String, List<BluetoothGattService>> servicesByDevice = new HashMap<>();
    /**
     * notifyCallbacks and the four read and write maps are keyed by characteristic or descriptor
     * UUID string and keep entries after replying; the discoverServices and MTU maps are keyed by
     * address and lose the entry when the result arrives.
     */
    final Map<String, PluginCallback> notifyCallbacks = new HashMap<>();
    final Map<String, PluginCallback> discoverServicesCallbacks = new HashMap<>();
    final Map<String, PluginCallback> mtuCallbacks = new HashMap<>();
    final Map<String, PluginCallback> readCharacteristicCallbacks = new HashMap<>();
    final Map<String, PluginCallback> readDescriptorCallbacks = new HashMap<>();
    final Map<String, PluginCallback> writeCharacteristicCallbacks = new HashMap<>();
    final Map<String, PluginCallback> writeDescriptorCallbacks = new HashMap<>();

    private static void replyWithBoolean(PluginCallback callback, Boolean value) {
        CallbackHelper.successBoolean(value, callback);
    }

    private static void replyWithPermissionResult(PluginCallback callback, Boolean granted, Boolean never) {
        CallbackHelper.successBoolean(granted, callback);
    }

    /**
     * On grant the collected devices are cleared before the callback becomes the listener, so
     * getPeripheral then lists only this scan's devices.
     */
    private void onScanPermissionResult(PluginCallback callback, Boolean granted, Boolean never) {
        if (granted) {
            this.scanCallback.clear();
            this.scanCallback.setListener(callback);
            this.bluetoothAdapter.getBluetoothLeScanner().startScan(this.scanCallback);
            this.scanning = true;
            // The scan is stopped automatically after 30 seconds, counted from the latest start
            this.handler.removeCallbacks(this.stopScanTask);
            this.handler.postDelayed(this.stopScanTask, 30 * 1000);
        } else {
            CallbackHelper.result(1, "no permission", callback);
        }
    }

    /**
     * Builds {uuid, serviceUUID, characteristicUUID, permissions, properties, value}; value is hex
     * of the cached bytes, which a read or change event has just filled. A JSONException is logged
     * and the partly filled object still returned.
     */
    final JSONObject characteristicToJson(String deviceUuid, BluetoothGattCharacteristic characteristic) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("uuid", deviceUuid);
            obj.put("serviceUUID", characteristic.getService().getUuid());
            obj.put("characteristicUUID", characteristic.getUuid());
            obj.put("permissions", describePermissions(characteristic.getPermissions()));
            obj.put("properties", describeProperties(characteristic.getProperties()));
            obj.put("value", HexUtil.toHex(characteristic.getValue()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Tests each flag by masking and returns the raw number, a colon, then names in fixed order;
     * 17 (READ 1 + WRITE 16) gives "17:read,write", and 0 gives "0:".
     */
    private String describePermissions(int permissions) {
        List<String> list = new ArrayList<>();
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ) == BluetoothGattCharacteristic.PERMISSION_READ)
            list.add("read");
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) == BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED)
            list.add("readEncrypted");
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) == BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM)
            list.add("readEncryptedMITM");
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE) == BluetoothGattCharacteristic.PERMISSION_WRITE)
            list.add("write");
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) == BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED)
            list.add("writeEncrypted");
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) == BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM)
            list.add("writeEncryptedMITM");
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) == BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED)
            list.add("writeSigned");
        if ((permissions & BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) == BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM)
            list.add("writeSignedMITM");
        return permissions + ":" + String.join(",", list);
    }

    /**
     * Same shape as describePermissions: 18 (READ 2 + NOTIFY 16) gives "18:read,notify". setNotify
     * depends on the words indicate and notify appearing in this text.
     */
    private String describeProperties(int properties) {
        List<String> list = new ArrayList<>();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
            list.add("read");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE)
            list.add("write");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) == BluetoothGattCharacteristic.PROPERTY_BROADCAST)
            list.add("broadcast");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) == BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS)
            list.add("extendedProperties");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE)
            list.add("indicate");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
            list.add("notify");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) == BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)
            list.add("signedWrite");
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
            list.add("writeNoResponse");
        return properties + ":" + String.join(",", list);
    }

    /**
     * Walks the cached services for the address, then the named service's characteristics,
     * returning the first exact lowercase UUID match, or null when any level is missing.
     */
    private BluetoothGattCharacteristic findCharacteristic(String deviceUuid, String serviceUuid, String characteristicUuid) {
        List<BluetoothGattService> services = findServices(deviceUuid);
        if (services == null)
            return null;
        List<BluetoothGattCharacteristic> characteristics = findCharacteristics(services, serviceUuid);
        if (characteristics == null)
            return null;
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().toString().equals(characteristicUuid))
                return characteristic;
        }
        return null;
    }

    /**
     * Service and characteristic UUIDs come from the descriptor's parent chain, so the output ties
     * the descriptor to where it was found.
     */
    final JSONObject descriptorToJson(String deviceUuid, BluetoothGattDescriptor descriptor) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("uuid", deviceUuid);
            obj.put("serviceUUID", descriptor.getCharacteristic().getService().getUuid());
            obj.put("characteristicUUID", descriptor.getCharacteristic().getUuid());
            obj.put("descriptorUUID", descriptor.getUuid());
            obj.put("value", HexUtil.toHex(descriptor.getValue()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Null when the characteristic is not cached or has no descriptor whose lowercase UUID string
     * equals descriptorUuid.
     */
    private BluetoothGattDescriptor findDescriptor(String deviceUuid, String serviceUuid, String characteristicUuid, String descriptorUuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(deviceUuid, serviceUuid, characteristicUuid);
        if (characteristic == null)
            return null;
        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        if (descriptors == null)
            return null;
        for (BluetoothGattDescriptor descriptor : descriptors) {
            if (descriptor.getUuid().toString().equals(descriptorUuid))
                return descriptor;
        }
        return null;
    }

    /**
     * Returns the characteristics of the first matching service only; a second instance of the
     * same service UUID is never searched.
     */
    private List<BluetoothGattCharacteristic> findCharacteristics(List<BluetoothGattService> services, String serviceUuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().toString().equals(serviceUuid))
                return service.getCharacteristics();
        }
        return null;
    }

    private List<BluetoothGattService> findServices(String deviceUuid) {
        return this.servicesByDevice.get(deviceUuid);
    }

    private List<BluetoothGattDescriptor> findDescriptors(List<BluetoothGattCharacteristic> characteristics, String characteristicUuid) {
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic.getUuid().toString().equals(characteristicUuid))
                return characteristic.getDescriptors();
        }
        return null;
    }

    /**
     * Every entry of requiredPermissions must be granted; one missing makes getState report 4.
     */
    private boolean hasPermissions(Context host) {
        for (String p : this.requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(host, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private String[] requiredPermissions() {
        String[] permission;
        // Android 12 (API 31) and later add BLUETOOTH, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE and
        // BLUETOOTH_SCAN to the location pair; earlier versions ask only for location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_SCAN,
            };
        } else {
            permission = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
        }
        return permission;
    }

    private boolean validateDeviceArgs(BleArgs data, PluginCallback callback) {
        // Null data means the JSON did not map to BleArgs; both cases send the same error.
        if (data == null || TextUtils.isEmpty(data.uuid)) {
            CallbackHelper.result(1, "missing device uuid (mac) address", callback);
            return true;
        }
        return false;
    }

    private boolean validateServiceArgs(BleArgs data, PluginCallback callback) {
        // Checks device first, then serviceUUID, so only the first missing field is reported.
        if (validateDeviceArgs(data, callback)) {
            return true;
        }
        if (TextUtils.isEmpty(data.serviceUUID)) {
            CallbackHelper.result(1, "missing serviceUUID", callback);
            return true;
        }
        return false;
    }

    private boolean validateCharacteristicArgs(BleArgs data, PluginCallback callback) {
        // Builds on the service check, so a request missing several fields reports the device uuid
        // first.
        if (validateServiceArgs(data, callback)) {
            return true;
        }
        if (TextUtils.isEmpty(data.characteristicUUID)) {
            CallbackHelper.result(1, "missing characteristicUUID", callback);
            return true;
        }
        return false;
    }

    private boolean isBluetoothReady(Context c) {
        // Only STATE_ON counts, so an adapter that is turning on is refused with error 1 by scan.
        return this.hasBleFeature(c) && this.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    private boolean hasBleFeature(Context host) {
        if (this.bleFeatureState < 0) {
            // A null default adapter caches 0, so later checks return false without touching the
            // adapter.
            this.bleFeatureState = this.bluetoothAdapter != null && host.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ? 1 : 0;
        }
        return this.bleFeatureState == 1;
    }

    private void onScanTimeout() {
        // Runs from stopScanTask; false because the posted task is the one now running.
        this.stopLeScan(false);
    }

    private void connectDevice(PluginCallback callback, BluetoothDevice device, HostActivity host) {
        // A new GattCallback per attempt carries this call's callback, so connection events for
        // the GATT answer the caller that started it.
        android.bluetooth.BluetoothGattCallback bleCallback = new GattCallback(this, callback);
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect is false; on API 23 and later the LE transport is forced for devices
            // that also support classic Bluetooth.
            gatt = device.connectGatt(host, false, bleCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(host, false, bleCallback);
        }
        if (gatt == null) {
            CallbackHelper.resultKeep(1,
                    "failed to connectGatt", callback, true);
            return;
        }
        // Asks for 512 at once without an mtuCallbacks entry, so onMtuChanged replies only if a
        // requestMtu call for the address is pending.
        gatt.requestMtu(512);
        Log.d("YM_BLE", "Trying to create a new connection.");
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs Ble, so
     * stopScanTask runs there.
     */
    Handler handler = new Handler();

    /**
     * One Runnable instance is kept so removeCallbacks cancels exactly the timeout that was
     * posted.
     */
    private final Runnable stopScanTask = this::onScanTimeout;
    private final BluetoothAdapter bluetoothAdapter;

    public Ble() {
        // getDefaultAdapter returns null on devices without Bluetooth; hasBleFeature caches that
        // case as no feature.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * One instance serves every scan, and stopScan must receive the same object that startScan
     * got.
     */
    private final BleScanCallback scanCallback = new BleScanCallback();

    private static void onEnableActivityResult(HostActivity host, ResultCallback<Boolean> callback, int requestCode, int resultCode, Intent data) {
        // The listener is removed on the first result, so later activity results are not routed
        // here; any request code is accepted and only RESULT_OK counts as enabled.
        host.setActivityResultListener(null);
        boolean ok = resultCode == Activity.RESULT_OK;
        if (callback != null)
            callback.onResult(ok);
    }

    public void enableBluetooth(HostActivity host, ResultCallback<Boolean> callback) {
        if (this.bluetoothAdapter.isEnabled()) {
            if (callback != null)
                callback.onResult(true);
            return;
        }
        try {
            host.setActivityResultListener((requestCode, resultCode, data) -> onEnableActivityResult(host, callback, requestCode, resultCode, data));
            // Request code 1 is passed, but onEnableActivityResult does not check it.
            host.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        } catch (Exception e) {
            // If starting the prompt throws, the listener is removed so it does not catch an
            // unrelated result, and false is reported.
            host.setActivityResultListener(null);
            if (callback != null)
                callback.onResult(false);
        }
    }

    public void requestPermissions(HostActivity host, BiCallback<Boolean, Boolean> callback) {
        // Asks for the same set hasPermissions checks, so a full grant makes getState's permission
        // test pass.
        host.askPermissions(callback, this.requiredPermissions());
    }
}
