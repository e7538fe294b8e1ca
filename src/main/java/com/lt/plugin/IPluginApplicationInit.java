/*
 * Plugin contract that receives the Application through onAppCreate for setup.
 */
package com.lt.plugin;

import pluginbase.IPlugin;

import android.app.Application;

/**
 * application初始化接口
 */
public interface IPluginApplicationInit extends IPlugin {
    void onAppCreate(Application application);
}
