package com.lt.plugin;

import core.BiCallback;
import pluginbase.IPlugin;
import core.HostActivity;
import core.ResultCallback;

import android.content.Context;
import android.graphics.Bitmap;

import scanner.ScanConfig;

/**
 * 扫码
 */
public interface IScan extends IPlugin {

    /**
     * errorListener is given back the same HostActivity and success callback.
     */
    void scanQrCode(HostActivity host, ScanConfig config, ResultCallback<String> successListener, BiCallback<HostActivity, ResultCallback<String>> errorListener);

    /**
     * Decodes a code from a Bitmap and returns the text synchronously.
     */
    String scanBitmap(Context context, Bitmap bitmap);

}
