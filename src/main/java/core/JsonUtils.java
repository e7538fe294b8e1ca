/*
 * Wraps one shared Gson for reading and writing JSON. toBytes builds on fromJson to turn
 * byte-array text into bytes, and a small chained builder makes string-keyed maps.
 */
package core;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class JsonUtils {
    private static final Gson gson = new Gson();

    /**
     * Returns null for empty or malformed JSON.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    /**
     * Parses a JSON array of whole numbers 0..255, such as "[27,64]" or "[27.0, 64.0]". Returns
     * null when the text is not such an array.
     */
    public static byte[] toBytes(String json) {
        // Parsing as doubles lets "27.0" through, so it can be checked as a whole number below.
        double[] values = fromJson(json, double[].class);
        if (values == null)
            return null;
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            double v = values[i];
            // A single negative, above-255 or fractional value rejects the whole array; e.g.
            // "[27.5]" and "[256]" both give null.
            if (v < 0 || v > 255 || v != Math.rint(v))
                return null;
            // Values 128..255 wrap to negative bytes: 255 becomes -1.
            bytes[i] = (byte) v;
        }
        return bytes;
    }

    public static MapBuilder builder(int capacity) {
        return new MapBuilder(capacity);
    }

    public static class MapBuilder {
        private final Map<String, Object> map;

        MapBuilder(int capacity) {
            map = new HashMap<>(capacity);
        }

        public MapBuilder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        /**
         * Returns the builder's own map, so later put calls on the builder still change it.
         */
        public Map<String, Object> build() {
            return map;
        }
    }
}
