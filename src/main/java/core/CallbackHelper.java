/*
 * Funnels every reply into resultKeep, the only method that touches the callback. result fixes
 * keep to false, success fixes code 0, and the typed helpers turn their value into text, so
 * successInt(5, cb) sends (0, "5", false).
 */
package core;

/**
 * Replies through a PluginCallback. A null callback is skipped.
 */
public class CallbackHelper {

    public static void resultKeep(int code, String data, PluginCallback callback, boolean keep) {
        if (callback != null)
            callback.reply(code, data, keep);
    }

    public static void result(int code, String data, PluginCallback callback) {
        resultKeep(code, data, callback, false);
    }

    public static void success(String data, PluginCallback callback) {
        result(0, data, callback);
    }

    public static void successBoolean(boolean value, PluginCallback callback) {
        success(String.valueOf(value), callback);
    }

    public static void successInt(int value, PluginCallback callback) {
        success(String.valueOf(value), callback);
    }
}
