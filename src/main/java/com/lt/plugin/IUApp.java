/*
 * Analytics plug-in contract with two start-up hooks, one taking the Application and one a
 * Context.
 */
package com.lt.plugin;

import android.app.Application;
import android.content.Context;

import pluginbase.IPlugin;

/**
 * Analytics: the host calls both hooks at app start, preInit first.
 */
public interface IUApp extends IPlugin {

    void preInit(Application application);

    void initSdk(Context context);
}
