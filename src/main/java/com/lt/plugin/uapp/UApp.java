/*
 * Bridges plugin calls to the analytics SDK: preInit registers the app key and channel read from
 * string resources, and initSdk starts the SDK with logging off, uncaught-exception capture off
 * and automatic page collection. The three plugin methods then record custom events, report device
 * identifiers and return the channel, each answering through the plugin callback.
 */
package com.lt.plugin.uapp;

import core.PluginCallback;
import core.HostActivity;
import core.CallbackHelper;
import core.JsonUtils;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lt.plugin.IUApp;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import analytics.AppSdk;

import org.json.JSONObject;

import analytics.AppKeys;

public class UApp implements IUApp {

    @Override
    public void preInit(Application application) {
        // Both values come from the string resources that AppKeys identifies, so getChannel later
        // reports the same channel the SDK was registered with.
        UMConfigure.preInit(application,
                application.getString(AppKeys.APP_KEY),
                application.getString(AppKeys.CHANNEL));
    }

    @Override
    public void initSdk(Context context) {
        AppSdk.init(context);

        UMConfigure.setLogEnabled(false);
        MobclickAgent.setCatchUncaughtExceptions(false);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    /**
     * A missing or empty name replies code 1 and records nothing.
     */
    public void onEvent(JSONObject arg, HostActivity context, PluginCallback callback) {
        String eventName = arg.optString("name");
        if (TextUtils.isEmpty(eventName)) {
            CallbackHelper.result(1, "缺少 name 参数", callback);
            return;
        }

        JSONObject data = arg.optJSONObject("data");

        // An absent or empty data object records a bare event, so {"name":"pay"} and
        // {"name":"pay","data":{}} are sent the same way.
        if (data == null || data.length() == 0) {
            MobclickAgent.onEvent(context, eventName);
        } else {
            Map<String, String> event = new HashMap<>(data.length());
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value is flattened to a string, so {"amount":12.5} is sent as "12.5" and a
                // nested object is sent as its JSON text.
                String value = data.optString(key, "");
                event.put(key, value);
            }
            MobclickAgent.onEvent(context, eventName, event);
        }

        CallbackHelper.success("", callback);
    }

    public void getDeviceInfo(JSONObject arg, HostActivity context, PluginCallback callback) {
        Map<String, String> map = new HashMap<>(2);
        // A null context gives an empty JSON object. If the second lookup throws, the keys already
        // put are still returned, so device_id can appear without mac.
        if (context != null) {
            try {
                map.put("device_id", DeviceConfig.getDeviceIdForGeneral(context));
                map.put("mac", DeviceConfig.getMac(context));
            } catch (Exception e) {
                Log.d("YM/友盟", "获取失败");
                e.printStackTrace();
            }
        }
        CallbackHelper.success(JsonUtils.toJson(map), callback);
    }

    /**
     * Replies {"channel": value} from the same resource that preInit passed to the SDK.
     */
    public void getChannel(JSONObject arg, HostActivity context, PluginCallback callback) {
        CallbackHelper.success(JsonUtils.toJson(JsonUtils.builder(1)
                .put("channel", context.getString(AppKeys.CHANNEL))
                .build()), callback);
    }
}
