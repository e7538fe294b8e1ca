// Replacement for the printer SDK's ProcessData: hands the byte arrays to send when they are sent.
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
