/*
 * Collects Bluetooth LE scan results into a map keyed by device address, and pushes the whole
 * device list to the front end as JSON each time a new address appears. setListener supplies the
 * PluginCallback that receives these updates. clear empties the map so devices already seen are
 * reported again. Batch results and scan failures are only passed to the superclass.
 */
package com.lt.plugin.ble;

import core.PluginCallback;
import core.CallbackHelper;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import bluetooth.AdvertisementData;
import bluetooth.BleDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BleScanCallback extends ScanCallback {
    /**
     * 扫描事件监听
     */
    private PluginCallback listener = null;
    /**
     * 扫描到的蓝牙设备
     */
    private final Map<String, BleDevice> devices = new HashMap<>();

    BleScanCallback() {

    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        //扫描回调,每扫描到一个设备都会接收到这个回调
        //如果数据有变化,发送数据给前端
        if (!devices.containsKey(result.getDevice().getAddress())) {
            // Name starts empty; it is then taken from the advertisement's local name, or left
            // empty when there is no scan record.
            BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), "");
            if (result.getScanRecord() != null) {
                device.advertisedName = AdvertisementData.parse(result.getScanRecord().getBytes()).getLocalName();
            } else {
                device.advertisedName = "";
            }
            //保存到devices中
            devices.put(result.getDevice().getAddress(), device);
            // Sends code 0 with all devices seen so far, so the third new device produces a
            // three-entry array.
            CallbackHelper.resultKeep(0, devicesToJson().toString(), listener, true);
        }
    }

    /**
     * 清除设备
     */
    void clear() {
        // Emptying the map lets known addresses trigger a fresh report on their next scan result.
        devices.clear();
    }

    /**
     * 将保存的设备转到json用于传到前端
     */
    JSONArray devicesToJson() {
        JSONArray array = new JSONArray();
        // A JSON error stops the loop and returns the entries built so far.
        try {
            for (Map.Entry<String, BleDevice> entry : devices.entrySet()) {
                JSONObject json = new JSONObject();
                BleDevice value = entry.getValue();
                json.put("uuid", value.getDevice().getAddress());
                String name = value.getDevice().getName();
                // Prefers the system name, then the advertised name, then an empty string, so
                // "name" is never null.
                if (TextUtils.isEmpty(name)) {
                    name = value.advertisedName;
                }
                if (name == null) {
                    name = "";
                }
                json.put("name", name);
                json.put("rssi", value.getRssi());
                array.put(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * 设置蓝牙设备搜索监听
     *
     * @param listener 监听(通过该对象向前端返回数据)
     */
    void setListener(PluginCallback listener) {
        this.listener = listener;
    }
}
