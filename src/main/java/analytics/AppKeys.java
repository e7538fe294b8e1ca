/*
 * Points the analytics key and channel at the plug-in's generated string resource ids.
 */
package analytics;

import com.lt.plugin.R;

/**
 * Ids of the string resources that hold the analytics app key and channel.
 */
public class AppKeys {
    public static final int APP_KEY = R.string.uapp_app_key;
    public static final int CHANNEL = R.string.uapp_channel;
}
