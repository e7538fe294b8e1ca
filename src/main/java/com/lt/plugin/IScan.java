package com.lt.plugin;

import pluginbase.BiCallback;
import pluginbase.IPlugin;
import pluginbase.PluginHost;
import pluginbase.ResultCallback;

import android.content.Context;
import android.graphics.Bitmap;

import scanner.ScanConfig;

/**
 * 扫码
 */
public interface IScan extends IPlugin {

    /**
     * errorListener is given back the same PluginHost and success callback.
     */
    void scanQrCode(PluginHost options, ScanConfig config, ResultCallback<String> successListener, BiCallback<PluginHost, ResultCallback<String>> errorListener);

    /**
     * Decodes a code from a Bitmap and returns the text synchronously.
     */
    String scanBitmap(Context context, Bitmap bitmap);

}
