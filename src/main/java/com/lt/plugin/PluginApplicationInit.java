/*
 * Abstract base supplying empty application-initialisation hooks that plugins override
 * selectively.
 */
package com.lt.plugin;

import android.app.Application;
import android.content.Context;

public abstract class PluginApplicationInit implements IPluginApplicationInit {

    /**
     * Empty by default; takes an extra Context beside the Application.
     */
    public void init(Application application, Context customContext){}

    @Override
    public void onAppCreate(Application application) {

    }
}
