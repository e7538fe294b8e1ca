/*
 * Converts between bytes and hex text one nibble at a time through a digit table. fromHex turns
 * toHex's output back into the same bytes, while toHex always writes lowercase.
 */
package util;

public class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Lowercase hex, two digits a byte; "" for null.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift undoes sign extension: byte -1 gives nibbles 15 and 15, so
            // "ff".
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Takes either case. Returns null for an odd length or a non-hex character.
     */
    public static byte[] fromHex(String hex) {
        if (hex == null || hex.length() % 2 != 0)
            return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for a non-hex character, which the check below catches.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                return null;
            // Example: "aB" gives high 10 and low 11, which is 171, stored as byte -85.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
