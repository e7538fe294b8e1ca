// Replacement for the printer SDK's IMyBinder: the printer service's binder, one open port at a
// time. Each task answers OnSucceed, or OnFailed on an error or with no open port.
package net.posprinter.posprinterface;

import android.content.Context;

import net.posprinter.utils.PosPrinterDev.PortType;

import java.util.List;

public interface IMyBinder {
    void ConnectNetPort(String ip, int port, TaskCallback callback);

    void ConnectBtPort(String address, TaskCallback callback);

    void ConnectUsbPort(Context context, String usbDeviceName, TaskCallback callback);

    void DisconnectCurrentPort(TaskCallback callback);

    void DisconnetNetPort(TaskCallback callback);

    void CheckLinkedState(TaskCallback callback);

    void Write(byte[] data, TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData processData);

    void writeDataByUSB(TaskCallback callback, ProcessData processData);

    /**
     * The bonded Bluetooth devices, each as "name\naddress".
     */
    List<String> getBtAvailableDevice();

    /**
     * USB: the attached devices' names; Bluetooth: as getBtAvailableDevice; others: none.
     */
    List<String> OnDiscovery(PortType portType, Context context);
}
