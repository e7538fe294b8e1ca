// Replacement for the printer SDK's ESC/POS command set for 80 mm printers: each public static
// method gives one command's bytes.
package net.posprinter.utils;

import android.graphics.Bitmap;

import net.posprinter.utils.BitmapToByteData.AlignType;
import net.posprinter.utils.BitmapToByteData.BmpType;

public class DataForSendToPrinterPos80 {

    /** ESC @ */
    public static byte[] initializePrinter() {
        return DataForSendToPrinterPos58.initializePrinter();
    }

    /** LF */
    public static byte[] printAndFeedLine() {
        return DataForSendToPrinterPos58.printAndFeedLine();
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] selectAlignment(int n) {
        return DataForSendToPrinterPos58.selectAlignment(n);
    }

    /** GS V m: 0 full cut, 1 partial cut. */
    public static byte[] cutPaper(int m) {
        return new byte[]{29, 86, (byte) m};
    }

    /** GS v 0: a raster bit image. */
    public static byte[] printRasterBmp(int m, Bitmap bitmap, BmpType bmpType, AlignType alignType, int pageWidth) {
        return DataForSendToPrinterPos58.printRasterBmp(m, bitmap, bmpType, alignType, pageWidth);
    }
}
