/*
 * Drives a real Ble instance under Robolectric against a shadow adapter, scanner and GATT,
 * answering permission prompts and activity results by hand, and checks each call by the exact
 * "code|keep|data" replies that Replies records. setUp gives every test BLE support, an enabled
 * adapter, a fresh HostActivity and a fresh Ble. connectAndDiscover builds the one-service
 * peripheral that the read, write, notify and MTU tests share.
 */
package com.lt.plugin.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;

import com.lt.plugin.Replies;

import bluetooth.AdvertisementData;
import core.HostActivity;
import util.HexUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Fixed peripheral address; every device lookup and expected reply uses it.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Left without its closing brace so tests can append fields: ARGS + "}" is the full object,
     * and ARGS + ",\"value\":\"01\"}" adds a value.
     */
    private static final String ARGS = "{\"uuid\":\"" + ADDRESS + "\",\"serviceUUID\":\"" + SERVICE
            + "\",\"characteristicUUID\":\"" + CHARACTERISTIC + "\"";

    /**
     * Extras that carry a permission prompt's names and answers between the started request and
     * onRequestPermissionsResult.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Application app;
    private BluetoothAdapter adapter;
    private HostActivity host;
    private Ble ble;
    private final Replies replies = new Replies();
    /**
     * Kept apart from replies because connect holds its callback open and later reports the
     * disconnect there.
     */
    private final Replies connectReplies = new Replies();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Default preconditions are BLE present and the adapter on; tests change them where they
        // want a failure.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ble = new Ble();
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * Answers the pending permission prompt as the system does.
     */
    private void answerPermissions(boolean grant) {
        // Throws when no prompt is pending, since the next started request is then null.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting the permissions to the app as well makes later permission checks pass, not just
        // this one answer.
        if (grant)
            shadowOf(app).grantPermissions(names);
        // Answers the request as the system would, which reaches
        // HostActivity.onRequestPermissionsResult.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(NAMES, names)
                .putExtra(RESULTS, results));
    }

    /**
     * Adds its own reply to replies: the "0|false|true" that getStateCodes expects second.
     */
    private void grantAll() throws Exception {
        ble.requestPermission(json("{}"), host, replies);
        answerPermissions(true);
    }

    private static ScanResult scanResult(BluetoothDevice device, byte[] record, int rssi) {
        // ScanResult's parcel: device, scan record bytes, rssi, timestamp, then six ints.
        Parcel p = Parcel.obtain();
        // Each 1 marks the value after it as present.
        p.writeInt(1);
        device.writeToParcel(p, 0);
        p.writeInt(1);
        p.writeByteArray(record);
        p.writeInt(rssi);
        p.writeLong(0);
        for (int i = 0; i < 6; i++)
            p.writeInt(0);
        // Rewinds so that createFromParcel reads from the first written value.
        p.setDataPosition(0);
        return ScanResult.CREATOR.createFromParcel(p);
    }

    /**
     * Set by connectAndDiscover, so tests can give them values or check what Ble wrote into them.
     */
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor cccd;

    /**
     * Connects to a peripheral with one service, one characteristic and its CCCD, and discovers
     * its services.
     */
    private BluetoothGatt connectAndDiscover() throws Exception {
        ble.connect(json("{\"uuid\":\"" + ADDRESS + "\"}"), host, connectReplies);
        // The first GATT that the shadow device recorded is the one connect opened.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        // Drives the connected state, which connect reports on connectReplies.
        shadowOf(gatt).notifyConnection(ADDRESS);

        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        cccd = new BluetoothGattDescriptor(UUID.fromString(CCCD),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(cccd);
        service.addCharacteristic(characteristic);
        // Must be registered before discoverServices so that discovery finds the service.
        shadowOf(gatt).addDiscoverableService(service);
        ble.discoverServices(json("{\"uuid\":\"" + ADDRESS + "\"}"), host, replies);
        return gatt;
    }

    @Test
    public void getStateCodes() throws Exception {
        ble.getState(json("{}"), host, replies);
        grantAll();
        ble.getState(json("{}"), host, replies);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        ble.getState(json("{}"), host, replies);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        ble.getState(json("{}"), host, replies);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // The no-feature case is checked on a fresh Ble.
        new Ble().getState(json("{}"), host, replies);
        // Expected codes in order: 4 before any permission, true from grantAll, 1 once granted
        // with the adapter on, 2 for STATE_OFF, 3 for STATE_TURNING_ON and 6 without the BLE
        // feature.
        assertEquals("[0|false|4, 0|false|true, 0|false|1, 0|false|2, 0|false|3, 0|false|6]", replies.all.toString());
    }

    @Test
    public void requestPermissionAnswersGrantedOrDenied() throws Exception {
        ble.requestPermission(json("{}"), host, replies);
        answerPermissions(false);
        ble.requestPermission(json("{}"), host, replies);
        answerPermissions(true);
        // A denial answers false and a grant true, each with keep false.
        assertEquals("[0|false|false, 0|false|true]", replies.all.toString());
    }

    @Test
    public void requestEnableThroughTheActivityResult() throws Exception {
        // With the adapter already on, the reply true comes at once and no request is started.
        ble.requestEnable(json("{}"), host, replies);
        shadowOf(adapter).setEnabled(false);
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            ble.requestEnable(json("{}"), host, replies);
            Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
            // The reply follows the result code, true for RESULT_OK and false for RESULT_CANCELED,
            // even though the shadow adapter stays off.
            shadowOf(host).receiveResult(request, result, null);
        }
        assertEquals("[0|false|true, 0|false|true, 0|false|false]", replies.all.toString());
    }

    @Test
    public void scanStreamsDevicesUntilStoppedOrTimedOut() throws Exception {
        ble.scan(json("{}"), host, replies);
        answerPermissions(true);
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A type 0x01 structure that the parser skips, then a length-7 complete-name structure
        // carrying "Thermo".
        byte[] record = {2, 0x01, 0x06, 7, 0x09, 'T', 'h', 'e', 'r', 'm', 'o'};
        ScanResult result = scanResult(adapter.getRemoteDevice(ADDRESS), record, -60);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // A repeat of the same device adds no reply, so one keep-true reply carries the whole
        // list.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        String devices = "[{\"uuid\":\"" + ADDRESS + "\",\"name\":\"Thermo\",\"rssi\":-60}]";
        assertEquals(Collections.singletonList("0|true|" + devices), replies.all);

        Replies others = new Replies();
        // getPeripheral returns the same list without keeping the callback open; stopScan answers
        // true, and isScanning then answers false.
        ble.getPeripheral(json("{}"), host, others);
        ble.isScanning(json("{}"), host, others);
        ble.stopScan(json("{}"), host, others);
        ble.isScanning(json("{}"), host, others);
        // A late result from the stopped scan adds no reply, and no scanner callback remains
        // registered.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(adapter.getRemoteDevice("11:22:33:44:55:66"), record, -70));
        assertEquals(1, replies.all.size());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        ble.scan(json("{}"), host, replies);
        answerPermissions(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The expected isScanning answers, true 20 s after the restart and false 30 s after it,
        // put the scan timeout above 20 s and at most 30 s. They also show that the second scan
        // dropped the first scan's timer, which would otherwise have stopped scanning before the
        // 40 s mark.
        ble.scan(json("{}"), host, replies);
        answerPermissions(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        ble.isScanning(json("{}"), host, others);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ble.isScanning(json("{}"), host, others);
        assertEquals("[0|false|" + devices + ", 0|false|true, 0|false|true, 0|false|false, 0|false|true, 0|false|false]",
                others.all.toString());
        // The timeout also unregisters the scanner callback.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanWithoutBluetoothOrPermissionFails() throws Exception {
        ble.scan(json("{}"), host, replies);
        answerPermissions(false);
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, the reply comes at once without any prompt, so availability is
        // checked ahead of permissions.
        ble.scan(json("{}"), host, replies);
        assertEquals("[1|false|no permission, 1|false|device is not available]", replies.all.toString());
    }

    @Test
    public void getBondedDevicesAndGetName() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        adapter.setName("Phone");
        // Bonded devices come straight from the adapter, and their rssi is reported as 0.
        ble.getBondedDevices(json("{}"), host, replies);
        ble.getName(json("{}"), host, replies);
        assertEquals("[0|false|[{\"uuid\":\"" + ADDRESS + "\",\"name\":\"Printer\",\"rssi\":0}], 0|false|Phone]",
                replies.all.toString());
    }

    @Test
    public void connectIsConnectedDisconnect() throws Exception {
        String args = "{\"uuid\":\"" + ADDRESS + "\"}";
        ble.connect(json(args), host, connectReplies);
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        // False until notifyConnection, after which connect's open callback gets "0|true|" with
        // empty data.
        ble.isConnected(json(args), host, replies);
        shadowOf(gatt).notifyConnection(ADDRESS);
        ble.isConnected(json(args), host, replies);
        // disconnect replies with empty success data. The connect callback then gets code 1 with
        // new state 0 and keep false, and the GATT is closed.
        ble.disconnect(json(args), host, replies);
        ble.isConnected(json(args), host, replies);
        assertEquals("[0|false|false, 0|false|true, 0|false|, 0|false|false]", replies.all.toString());
        assertEquals("[0|true|, 1|false|" + ADDRESS + " connect new state:0]", connectReplies.all.toString());
        assertTrue(shadowOf(gatt).isClosed());

        ble.connect(json(args), host, connectReplies);
        // A new connect makes a second GATT, hence index 1.
        gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(1);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // A drop to STATE_DISCONNECTED with the non-zero status 8 also leaves the device reported
        // as not connected.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothGatt.STATE_DISCONNECTED);
        ble.isConnected(json(args), host, replies);
        assertEquals("0|false|false", replies.last());
    }

    @Test
    public void discoverServicesCharacteristicsAndDescriptors() throws Exception {
        connectAndDiscover();
        // Removing characteristicUUID from ARGS leaves only the device and the service.
        ble.discoverCharacteristics(json(ARGS.replace(",\"characteristicUUID\":\"" + CHARACTERISTIC + "\"", "") + "}"), host, replies);
        ble.discoverDescriptors(json(ARGS + "}"), host, replies);
        String ids = "\"uuid\":\"" + ADDRESS + "\",\"serviceUUID\":\"" + SERVICE + "\",\"characteristicUUID\":\"" + CHARACTERISTIC + "\"";
        // Expected numbers: permissions 17 = PERMISSION_READ 1 + PERMISSION_WRITE 16, and
        // properties 26 = PROPERTY_READ 2 + PROPERTY_WRITE 8 + PROPERTY_NOTIFY 16; value is empty
        // because none was set.
        assertEquals("[0|false|[\"" + SERVICE + "\"], "
                + "0|false|[{" + ids + ",\"permissions\":\"17:read,write\",\"properties\":\"26:read,write,notify\",\"value\":\"\"}], "
                + "0|false|[{" + ids + ",\"descriptorUUID\":\"" + CCCD + "\",\"value\":\"\"}]]", replies.all.toString());
    }

    @Test
    public void readAndWriteCharacteristicAndDescriptor() throws Exception {
        BluetoothGatt gatt = connectAndDiscover();
        characteristic.setValue(new byte[]{1, 2});
        cccd.setValue(new byte[]{0, 0});
        Replies read = new Replies();
        // Reads reply with keep true and the value as lowercase hex, 0102 for {1, 2}.
        ble.read(json(ARGS + "}"), host, read);
        ble.read(json(ARGS + ",\"descriptorUUID\":\"" + CCCD + "\"}"), host, read);
        Replies written = new Replies();
        // Hex is taken in either case: "0A0b" writes {10, 11} and is echoed as "0a0b".
        ble.write(json(ARGS + ",\"value\":\"0A0b\"}"), host, written);
        assertArrayEquals(new byte[]{10, 11}, shadowOf(gatt).getLatestWrittenBytes());
        ble.write(json(ARGS + ",\"descriptorUUID\":\"" + CCCD + "\",\"value\":\"0100\"}"), host, written);

        // substring(7) strips the seven-character "0|true|" prefix, leaving the JSON.
        assertEquals("0102", json(read.all.get(0).substring(7)).getString("value"));
        assertEquals("0000", json(read.all.get(1).substring(7)).getString("value"));
        assertEquals(CCCD, json(read.all.get(1).substring(7)).getString("descriptorUUID"));
        assertEquals("0a0b", json(written.all.get(0).substring(7)).getString("value"));
        assertEquals("0100", json(written.all.get(1).substring(7)).getString("value"));
        assertEquals(CCCD, json(written.all.get(1).substring(7)).getString("descriptorUUID"));
        assertTrue(read.all.get(0).startsWith("0|true|") && written.all.get(1).startsWith("0|true|"));
    }

    @Test
    public void setNotifyDeliversCharacteristicChanges() throws Exception {
        BluetoothGatt gatt = connectAndDiscover();
        Replies notified = new Replies();
        ble.setNotify(json(ARGS + "}"), host, notified);
        // Until the shadow allows notification for the characteristic, setNotify fails at once
        // with keep false.
        assertEquals("[1|false|setCharacteristicNotification failed]", notified.all.toString());

        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        notified.all.clear();
        ble.setNotify(json(ARGS + "}"), host, notified);
        // Once notification is allowed, the CCCD gets the notification enable value, and no reply
        // is sent yet.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        assertTrue(notified.all.isEmpty());

        String other = "0000ffff-0000-1000-8000-00805f9b34fb";
        // A second characteristic with only the indicate property gets the indication enable value
        // in its CCCD instead.
        BluetoothGattCharacteristic indicated = new BluetoothGattCharacteristic(UUID.fromString(other),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        BluetoothGattDescriptor indicatedCccd = new BluetoothGattDescriptor(UUID.fromString(CCCD), 0);
        indicated.addDescriptor(indicatedCccd);
        characteristic.getService().addCharacteristic(indicated);
        shadowOf(gatt).allowCharacteristicNotification(indicated);
        // Its own Replies keeps this call's replies out of notified.
        ble.setNotify(json(ARGS.replace(CHARACTERISTIC, other) + "}"), host, new Replies());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, indicatedCccd.getValue());

        characteristic.setValue(new byte[]{5});
        // A change on the notifying characteristic gives exactly one keep-true reply carrying the
        // new value as hex.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, new byte[]{5});
        assertEquals(1, notified.all.size());
        assertTrue(notified.last().startsWith("0|true|"));
        assertEquals("05", json(notified.last().substring(7)).getString("value"));
    }

    @Test
    public void requestMtuRepliesOnce() throws Exception {
        connectAndDiscover();
        ble.requestMtu(json("{\"uuid\":\"" + ADDRESS + "\",\"mtu\":185}"), host, replies);
        // substring(8) strips the eight-character "0|false|" prefix; the single reply closes the
        // callback.
        JSONObject mtu = json(replies.last().substring(8));
        assertEquals(185, mtu.getInt("mtu"));
        assertEquals(0, mtu.getInt("status"));
        assertTrue(replies.last().startsWith("0|false|"));
    }

    @Test
    public void validationAndStateErrors() throws Exception {
        Replies r = new Replies();
        ble.connect(json("{}"), host, r);
        ble.connect(json("{\"uuid\":\"AA-BB\"}"), host, r);
        ble.discoverCharacteristics(json("{\"uuid\":\"" + ADDRESS + "\"}"), host, r);
        ble.discoverDescriptors(json("{\"uuid\":\"" + ADDRESS + "\",\"serviceUUID\":\"" + SERVICE + "\"}"), host, r);
        // Argument checks come first: with no connection, a missing value and bad hex (non-hex
        // "0g", odd-length "012") fail before read and requestMtu report "device not connected".
        ble.write(json(ARGS + "}"), host, r);
        ble.write(json(ARGS + ",\"value\":\"0g\"}"), host, r);
        ble.write(json(ARGS + ",\"value\":\"012\"}"), host, r);
        ble.read(json(ARGS + "}"), host, r);
        ble.requestMtu(json("{\"uuid\":\"" + ADDRESS + "\",\"mtu\":185}"), host, r);
        // discoverCharacteristics on an unconnected device reports missing services rather than a
        // missing connection.
        ble.discoverCharacteristics(json(ARGS + "}"), host, r);
        assertEquals(Arrays.asList(
                "1|false|missing device uuid (mac) address",
                "1|false|AA-BB is not a valid Bluetooth address",
                "1|false|missing serviceUUID",
                "1|false|missing characteristicUUID",
                "1|false|missing value",
                "1|false|failed to parse hex value string to byte array",
                "1|false|failed to parse hex value string to byte array",
                "1|false|" + ADDRESS + " device not connected",
                "1|false|" + ADDRESS + " device not connected",
                "1|false|" + ADDRESS + " 's services not exist, call discoverServices first please."), r.all);

        connectAndDiscover();
        r.all.clear();
        String other = "0000ffff-0000-1000-8000-00805f9b34fb";
        // Unknown service, characteristic and descriptor UUIDs each get their own error naming
        // that UUID.
        ble.discoverCharacteristics(json(ARGS.replace(SERVICE, other) + "}"), host, r);
        ble.read(json(ARGS.replace(CHARACTERISTIC, other) + "}"), host, r);
        ble.write(json(ARGS + ",\"descriptorUUID\":\"" + other + "\",\"value\":\"01\"}"), host, r);
        assertEquals(Arrays.asList(
                "1|false|" + other + " 's characteristics not exist, call discoverServices first please.",
                "1|false|" + other + " characteristic not exist",
                "1|false|" + other + " descriptor not exist"), r.all);
    }

    @Test
    public void propertiesAndPermissionsAreDescribedByName() {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // 0xff sets all eight property bits; the expected text gives the number first, then every
        // property name.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC), 0xff, 0x1ff);
        service.addCharacteristic(c);
        // characteristicToJson is called directly, without any connection.
        JSONObject json = ble.characteristicToJson(ADDRESS, c);
        assertEquals("255:read,write,broadcast,extendedProperties,indicate,notify,signedWrite,writeNoResponse",
                json.optString("properties"));
        assertEquals("511:read,readEncrypted,readEncryptedMITM,write,writeEncrypted,writeEncryptedMITM,writeSigned,writeSignedMITM",
                json.optString("permissions"));
    }

    @Test
    public void hexConversion() {
        assertEquals("00ff7f", HexUtil.toHex(new byte[]{0, -1, 127}));
        assertEquals("", HexUtil.toHex(null));
        // 0xab is 171, stored as 171 - 256 = -85; 0xcd likewise becomes -51.
        assertArrayEquals(new byte[]{-85, -51}, HexUtil.fromHex("aBCd"));
        assertNull(HexUtil.fromHex("abc"));
        assertNull(HexUtil.fromHex("zz"));
    }

    @Test
    public void advertisedLocalName() {
        byte[] shortened = {3, 0x08, 'A', 'B'};
        byte[] both = {3, 0x08, 'A', 'B', 4, 0x09, 'A', 'B', 'C'};
        byte[] cutShort = {3, 0x08, 'A', 'B', 9, 0x09, 'A', 'B', 'C'};
        assertEquals("AB", AdvertisementData.parse(shortened).getLocalName());
        // With both names present, the complete name wins.
        assertEquals("ABC", AdvertisementData.parse(both).getLocalName());
        // In cutShort the second structure claims 9 bytes after its length byte at index 4, more
        // than remain, so only the shortened name "AB" is kept.
        assertEquals("AB", AdvertisementData.parse(cutShort).getLocalName());
        // A record holding only a non-name structure gives null.
        assertNull(AdvertisementData.parse(new byte[]{2, 0x01, 0x06}).getLocalName());
    }
}
