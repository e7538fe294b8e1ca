package com.lt.plugin;

import pluginbase.IPlugin;

import webview.WebViewBridge;

/**
 * webView
 */
public interface IPluginWebView extends IPlugin {

    /**
     * 注册webview到插件中
     */
    void registerWebView(WebViewBridge function);
}
