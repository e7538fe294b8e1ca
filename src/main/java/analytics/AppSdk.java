/*
 * Resolves both AppKeys strings on the given context and hands them to UMConfigure.init for a
 * phone-type device.
 */
package analytics;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

/**
 * Starts the analytics SDK with the app key and channel of the string resources.
 */
public class AppSdk {

    public static void init(Context context) {
        UMConfigure.init(context, context.getString(AppKeys.APP_KEY), context.getString(AppKeys.CHANNEL),
                UMConfigure.DEVICE_TYPE_PHONE, "");
    }
}
