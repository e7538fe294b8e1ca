// Replacement for the printer SDK's PosPrinterDev: one open printer port, the stream that reaches
// the printer and what closes it.
package net.posprinter.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public class PosPrinterDev {
    public enum PortType {USB, Bluetooth, Ethernet, Unknown}

    public final PortType portType;
    private final OutputStream out;
    private final Closeable connection;

    public PosPrinterDev(PortType portType, OutputStream out, Closeable connection) {
        this.portType = portType;
        this.out = out;
        this.connection = connection;
    }

    public void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    public void close() {
        try {
            connection.close();
        } catch (IOException ignored) {
        }
    }
}
