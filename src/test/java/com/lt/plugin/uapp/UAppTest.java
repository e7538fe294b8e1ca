/*
 * Checks, under Robolectric, that each UApp entry point reaches the analytics SDK classes and
 * answers its caller. The SDK classes here write every call to the Android log under their own
 * tag, so each test reads those lines back through ShadowLog and compares them. It also compares
 * the replies UApp recorded in Replies, which take the form "status|flag|text". A HostActivity
 * built before each test is the host of every plugin call.
 */
package com.lt.plugin.uapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.lt.plugin.Replies;

import core.HostActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UAppTest {
    /**
     * JUnit makes a new test instance for each test method, so uApp and replies start fresh every
     * time and replies.all begins empty.
     */
    private final UApp uApp = new UApp();
    private HostActivity host;
    private final Replies replies = new Replies();

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so the plugin gets a host
        // in the same state as on screen.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * Joins the messages of all log entries for the tag with newlines, oldest first. Gives "" when
     * nothing was logged, which onEventWithoutNameFails relies on.
     */
    private static String logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void appStartHooksReachTheSdkWithTheStringResources() {
        Application app = RuntimeEnvironment.getApplication();
        uApp.preInit(app);
        uApp.initSdk(app);
        // The order shows that preInit logs before init and that setLogEnabled comes after init.
        // deviceType=1 is UMConfigure.DEVICE_TYPE_PHONE.
        assertEquals("preInit appKey=your-app-key channel=official\n"
                + "init appKey=your-app-key channel=official deviceType=1\nsetLogEnabled false", logs("UMConfigure"));
        assertEquals("setCatchUncaughtExceptions false\nsetPageCollectionMode AUTO", logs("MobclickAgent"));
    }

    @Test
    public void onEventSendsTheNameWithOrWithoutAttributes() throws Exception {
        uApp.onEvent(new JSONObject("{\"name\":\"open\"}"), host, replies);
        uApp.onEvent(new JSONObject("{\"name\":\"pay\",\"data\":{\"amount\":3}}"), host, replies);
        // The attributes overload takes a Map<String, String>, so the JSON number 3 arrives as the
        // string "3" and prints as {amount=3} through Map.toString.
        assertEquals("onEvent open\nonEvent pay {amount=3}", logs("MobclickAgent"));
        // Each onEvent call answers exactly once, with status 0 and empty text, whether or not it
        // had data.
        assertEquals("[0|false|, 0|false|]", replies.all.toString());
    }

    @Test
    public void onEventWithoutNameFails() throws Exception {
        uApp.onEvent(new JSONObject("{\"data\":{\"a\":1}}"), host, replies);
        // A missing name ends the call with status 1 before any SDK call, which the empty
        // MobclickAgent log below confirms.
        assertEquals("[1|false|缺少 name 参数]", replies.all.toString());
        assertTrue(logs("MobclickAgent").isEmpty());
    }

    @Test
    public void getDeviceInfoGivesAndroidIdAndMac() throws Exception {
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        WifiManager wifi = (WifiManager) host.getApplicationContext().getSystemService(WifiManager.class);
        // The expected MAC is read from the same shadow WifiManager, so the test holds whatever
        // default address Robolectric supplies.
        String mac = wifi.getConnectionInfo().getMacAddress();
        uApp.getDeviceInfo(new JSONObject(), host, replies);
        // Strips the "0|false|" prefix of the last reply and parses the rest as the JSON object
        // with device_id and mac.
        JSONObject info = new JSONObject(replies.last().substring("0|false|".length()));
        assertEquals("a1b2c3", info.getString("device_id"));
        assertEquals(mac, info.getString("mac"));
    }

    @Test
    public void getChannelGivesTheChannelString() throws Exception {
        uApp.getChannel(new JSONObject(), host, replies);
        assertEquals("0|false|{\"channel\":\"official\"}", replies.last());
    }
}
