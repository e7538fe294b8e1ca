// Replacement for the printer SDK's ESC/POS command set for 76 mm (impact) printers: each public
// static method gives one command's bytes.
package net.posprinter.utils;

public class DataForSendToPrinterPos76 {

    /** ESC @ */
    public static byte[] initializePrinter() {
        return DataForSendToPrinterPos58.initializePrinter();
    }

    /** LF */
    public static byte[] printAndFeedLine() {
        return DataForSendToPrinterPos58.printAndFeedLine();
    }

    /** ESC r n: 0 black, 1 red. */
    public static byte[] selectColor(int n) {
        return new byte[]{27, 114, (byte) n};
    }
}
