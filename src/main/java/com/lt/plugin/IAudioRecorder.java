/*
 * Plugin contract recording audio from an Activity, returning the File via callback.
 */
package com.lt.plugin;

import pluginbase.IPlugin;
import core.ResultCallback;

import android.app.Activity;

import java.io.File;

/**
 * 音频录制
 */
public interface IAudioRecorder extends IPlugin {

    void recordAudio(Activity activity, ResultCallback<File> listener);

}
