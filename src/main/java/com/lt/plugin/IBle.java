/*
 * Contract for the BLE plug-in: scan gets JSON arguments, the host activity and the callback for
 * its replies.
 */
package com.lt.plugin;

import core.HostActivity;
import core.PluginCallback;

import org.json.JSONObject;

import pluginbase.IPlugin;

/**
 * Bluetooth LE
 */
public interface IBle extends IPlugin {

    void scan(JSONObject data, HostActivity host, PluginCallback callback);
}
