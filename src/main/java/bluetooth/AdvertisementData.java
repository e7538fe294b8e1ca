/*
 * Walks a raw BLE scan record and keeps only the local names. parse builds an instance by stepping
 * from one structure to the next, and getLocalName then picks the better of the two names.
 */
package bluetooth;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The advertising AD structures of a scan record: each is a length byte, then a type byte and
 * length - 1 data bytes.
 */
public class AdvertisementData {
    private static final int TYPE_SHORTENED_LOCAL_NAME = 0x08;
    private static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;

    private String completeName;
    private String shortenedName;

    /**
     * A zero length or a structure cut short ends the walk.
     */
    public static AdvertisementData parse(byte[] bytes) {
        AdvertisementData data = new AdvertisementData();
        int i = 0;
        // A null array yields an empty instance, whose getLocalName returns null.
        while (bytes != null && i < bytes.length) {
            int length = bytes[i] & 0xff;
            // Example: in {3, 0x08, 'A', 'B', 9, ...}, the structure at i = 4 needs 4 + 1 + 9 = 14
            // bytes but only 9 exist, so the walk stops and keeps only "AB".
            if (length == 0 || i + 1 + length > bytes.length)
                break;
            int type = bytes[i + 1] & 0xff;
            // A later structure of the same type overwrites the earlier name.
            String value = new String(Arrays.copyOfRange(bytes, i + 2, i + 1 + length), StandardCharsets.UTF_8);
            if (type == TYPE_COMPLETE_LOCAL_NAME)
                data.completeName = value;
            else if (type == TYPE_SHORTENED_LOCAL_NAME)
                data.shortenedName = value;
            i += 1 + length;
        }
        return data;
    }

    /**
     * The complete local name, or else the shortened one; null when there is none.
     */
    public String getLocalName() {
        return completeName != null ? completeName : shortenedName;
    }
}
