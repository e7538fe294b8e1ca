// Replacement for the printer SDK's PosprinterService: a bound service whose binder opens one port
// at a time (Ethernet: a TCP socket to address:port; Bluetooth: an RFCOMM SPP socket to the
// address; USB: the bulk OUT endpoint of the UsbManager device of that name) and writes to it.
// Each task runs on the caller's thread and answers before it returns.
package net.posprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.utils.PosPrinterDev;
import net.posprinter.utils.PosPrinterDev.PortType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PosprinterService extends Service {
    private static final String TAG = "PosprinterService";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int TIMEOUT_MS = 5000;

    private final PrinterBinder binder = new PrinterBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        binder.closePort(null);
        super.onDestroy();
    }

    private interface PortOpener {
        PosPrinterDev open() throws Exception;
    }

    private class PrinterBinder extends Binder implements IMyBinder {
        private PosPrinterDev port;

        /**
         * Whether a port of the given type (any type for null) is open.
         */
        private synchronized boolean isOpen(PortType type) {
            return port != null && (type == null || port.portType == type);
        }

        /**
         * Closes the open port, if it is of the given type (any type for null). Returns whether one
         * was closed.
         */
        private synchronized boolean closePort(PortType type) {
            if (!isOpen(type))
                return false;
            port.close();
            port = null;
            return true;
        }

        private void connect(TaskCallback callback, PortOpener opener) {
            closePort(null);
            try {
                PosPrinterDev opened = opener.open();
                synchronized (this) {
                    port = opened;
                }
                callback.OnSucceed();
            } catch (Exception e) {
                Log.e(TAG, "connect failed", e);
                callback.OnFailed();
            }
        }

        private void send(TaskCallback callback, PortType type, List<byte[]> data) {
            try {
                synchronized (this) {
                    if (!isOpen(type))
                        throw new IOException("no open port");
                    for (byte[] b : data)
                        port.write(b);
                }
                callback.OnSucceed();
            } catch (Exception e) {
                Log.e(TAG, "write failed", e);
                callback.OnFailed();
            }
        }

        private void answer(TaskCallback callback, boolean succeeded) {
            if (succeeded)
                callback.OnSucceed();
            else
                callback.OnFailed();
        }

        @Override
        public void ConnectNetPort(String ip, int port, TaskCallback callback) {
            connect(callback, () -> {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
                } catch (IOException e) {
                    socket.close();
                    throw e;
                }
                return new PosPrinterDev(PortType.Ethernet, socket.getOutputStream(), socket);
            });
        }

        @Override
        public void ConnectBtPort(String address, TaskCallback callback) {
            connect(callback, () -> {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                adapter.cancelDiscovery();
                socket.connect();
                return new PosPrinterDev(PortType.Bluetooth, socket.getOutputStream(), socket);
            });
        }

        @Override
        public void ConnectUsbPort(Context context, String usbDeviceName, TaskCallback callback) {
            connect(callback, () -> {
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                UsbDevice device = manager.getDeviceList().get(usbDeviceName);
                if (device == null)
                    throw new IOException("no USB device " + usbDeviceName);
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface usbInterface = device.getInterface(i);
                    for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                                && endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                            return openUsb(manager, device, usbInterface, endpoint);
                    }
                }
                throw new IOException("no bulk OUT endpoint on " + usbDeviceName);
            });
        }

        private PosPrinterDev openUsb(UsbManager manager, UsbDevice device, UsbInterface usbInterface, UsbEndpoint endpoint) throws IOException {
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null || !connection.claimInterface(usbInterface, true))
                throw new IOException("cannot open " + device.getDeviceName());
            OutputStream out = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (connection.bulkTransfer(endpoint, b, off, len, TIMEOUT_MS) < 0)
                        throw new IOException("USB transfer failed");
                }
            };
            return new PosPrinterDev(PortType.USB, out, connection::close);
        }

        @Override
        public void DisconnectCurrentPort(TaskCallback callback) {
            answer(callback, closePort(null));
        }

        @Override
        public void DisconnetNetPort(TaskCallback callback) {
            answer(callback, closePort(PortType.Ethernet));
        }

        @Override
        public void CheckLinkedState(TaskCallback callback) {
            answer(callback, isOpen(null));
        }

        @Override
        public void Write(byte[] data, TaskCallback callback) {
            send(callback, null, Collections.singletonList(data));
        }

        @Override
        public void WriteSendData(TaskCallback callback, ProcessData processData) {
            send(callback, null, processData.processDataBeforeSend());
        }

        @Override
        public void writeDataByUSB(TaskCallback callback, ProcessData processData) {
            send(callback, PortType.USB, processData.processDataBeforeSend());
        }

        @Override
        public List<String> getBtAvailableDevice() {
            List<String> list = new ArrayList<>();
            Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            if (devices != null) {
                for (BluetoothDevice device : devices)
                    list.add((device.getName() == null ? "" : device.getName()) + "\n" + device.getAddress());
            }
            return list;
        }

        @Override
        public List<String> OnDiscovery(PortType portType, Context context) {
            if (portType == PortType.USB) {
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                return new ArrayList<>(manager.getDeviceList().keySet());
            }
            if (portType == PortType.Bluetooth)
                return getBtAvailableDevice();
            return new ArrayList<>();
        }
    }
}
