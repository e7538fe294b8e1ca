/*
 * Single reply method through which every plug-in result reaches the host.
 */
package core;

/**
 * The host's callback for one plug-in call: code 0 and data on success, a non-zero code and a
 * message on failure. keep true leaves the callback open for later replies.
 */
public interface PluginCallback {
    void reply(int code, String data, boolean keep);
}
