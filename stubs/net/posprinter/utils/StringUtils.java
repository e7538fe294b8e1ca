// Replacement for the printer SDK's StringUtils: text as the printer's GBK bytes.
package net.posprinter.utils;

import java.nio.charset.Charset;

public class StringUtils {
    public static byte[] strTobytes(String text) {
        return text.getBytes(Charset.forName("GBK"));
    }
}
