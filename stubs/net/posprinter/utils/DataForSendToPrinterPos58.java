// Replacement for the printer SDK's ESC/POS command set for 58 mm printers: each public static
// method gives one command's bytes.
package net.posprinter.utils;

import android.graphics.Bitmap;

import net.posprinter.utils.BitmapToByteData.AlignType;
import net.posprinter.utils.BitmapToByteData.BmpType;

public class DataForSendToPrinterPos58 {

    /** ESC @ */
    public static byte[] initializePrinter() {
        return new byte[]{27, 64};
    }

    /** LF */
    public static byte[] printAndFeedLine() {
        return new byte[]{10};
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] selectAlignment(int n) {
        return new byte[]{27, 97, (byte) n};
    }

    /** ESC d n: print and feed n lines. */
    public static byte[] printAndFeedForward(int n) {
        return new byte[]{27, 100, (byte) n};
    }

    /** GS ! n: width times in the high nibble, height times in the low one (0 = normal). */
    public static byte[] selectCharacterSize(int n) {
        return new byte[]{29, 33, (byte) n};
    }

    /** ESC D n1..nk NUL: horizontal tab positions. */
    public static byte[] setHorizontalTabPositions(byte[] positions) {
        byte[] b = new byte[positions.length + 3];
        b[0] = 27;
        b[1] = 68;
        System.arraycopy(positions, 0, b, 2, positions.length);
        return b;
    }

    /** GS v 0 m xL xH yL yH d1..dk: a raster bit image, m the scale mode (0 normal). */
    public static byte[] printRasterBmp(int m, Bitmap bitmap, BmpType bmpType, AlignType alignType, int pageWidth) {
        byte[] dots = BitmapToByteData.toDots(bitmap, bmpType, alignType, pageWidth);
        int x = (Math.max(pageWidth, bitmap.getWidth()) + 7) / 8;
        int y = bitmap.getHeight();
        byte[] b = new byte[8 + dots.length];
        byte[] head = {29, 118, 48, (byte) m, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8)};
        System.arraycopy(head, 0, b, 0, head.length);
        System.arraycopy(dots, 0, b, head.length, dots.length);
        return b;
    }
}
