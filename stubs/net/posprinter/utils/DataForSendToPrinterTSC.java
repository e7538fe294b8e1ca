// Replacement for the printer SDK's TSC (label) command set: each public static method gives one
// command line, encoded GBK.
package net.posprinter.utils;

public class DataForSendToPrinterTSC {

    /** SIZE: the label's width and height in mm. */
    public static byte[] sizeBymm(double width, double height) {
        return StringUtils.strTobytes("SIZE " + width + " mm," + height + " mm" + "\r\n");
    }

    /** GAP: the gap between labels and its offset in mm. */
    public static byte[] gapBymm(double gap, double offset) {
        return StringUtils.strTobytes("GAP " + gap + " mm," + offset + " mm" + "\r\n");
    }

    /** CLS: clears the image buffer. */
    public static byte[] cls() {
        return StringUtils.strTobytes("CLS" + "\r\n");
    }

    /** TEXT x,y,"font",rotation,x-multiplication,y-multiplication,"content" */
    public static byte[] text(int x, int y, String font, int rotation, int xMultiplication, int yMultiplication, String content) {
        return StringUtils.strTobytes("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMultiplication + ","
                + yMultiplication + ",\"" + content + "\"\r\n");
    }

    /** PRINT m: prints m copies of the label. */
    public static byte[] print(int m) {
        return StringUtils.strTobytes("PRINT " + m + "\r\n");
    }
}
