/*
 * Sets up the fake phone first, then runs the analytics hooks with preInit before initSdk, builds
 * the host activity and a name-to-plug-in map, and feeds each call line through reflection. After
 * every line it answers pending permission prompts and drains the main looper, so replies a call
 * produces later are printed under that call before the next line runs.
 */
package com.lt.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lt.plugin.ble.Ble;
import com.lt.plugin.uapp.UApp;
import com.lt.plugin.xprinter.XPrinter;

import core.HostActivity;
import core.PluginCallback;

import net.posprinter.service.PosprinterService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

/**
 * The example host: does the hybrid-app host's part under Robolectric. It runs the app-start hooks,
 * starts one HostActivity, makes one instance of each plug-in, then calls each line of the calls
 * file (-Dcalls=PATH, default examples/calls.txt), "Plugin.method {json}", by name and prints every
 * reply. As a phone would: Bluetooth is on with BLE, the printer service binds to its own binder,
 * and permission prompts are answered "allow".
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Intent extras of the platform's permission request: the prompt's names are read from them,
     * and the answer is written back into them.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // BLE support and an enabled adapter let the plug-ins pass their availability checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent service = new Intent(app, PosprinterService.class);
        // Binding to the printer service returns the binder of a real service instance that
        // Robolectric creates.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PosprinterService.class),
                Robolectric.buildService(PosprinterService.class, service).create().get().onBind(service));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        UApp uApp = new UApp();
        uApp.preInit(app);
        uApp.initSdk(app);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Keys are the names that call lines use before the dot.
        Map<String, Object> plugins = Map.of("Ble", new Ble(), "XPrinter", new XPrinter(), "UApp", uApp);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            // Splits off the method name at the first whitespace run; the rest, if any, is the
            // JSON argument.
            String[] call = line.trim().split("\\s+", 2);
            // A blank line trims to "" and splits to one empty element, so it is skipped like a #
            // comment.
            if (call[0].isEmpty() || call[0].startsWith("#"))
                continue;
            String name = call[0];
            String[] pluginAndMethod = name.split("\\.", 2);
            Object plugin = plugins.get(pluginAndMethod[0]);
            try {
                // A line without a dot, such as "XPrinter", or one naming an unknown plug-in, ends
                // here and prints the no-such-method error.
                if (plugin == null || pluginAndMethod.length < 2)
                    throw new NoSuchMethodException();
                // Only public methods taking exactly these three parameter types can be called.
                Method method = plugin.getClass().getMethod(pluginAndMethod[1], JSONObject.class, HostActivity.class, PluginCallback.class);
                PluginCallback callback = (code, data, keep) ->
                        System.out.println(name + " -> code=" + code + " keep=" + keep + " data=" + data);
                // Example: "Ble.scan {}" invokes scan on the Ble instance with an empty
                // JSONObject; a line with no JSON gets "{}" as well.
                method.invoke(plugin, new JSONObject(call.length > 1 ? call[1] : "{}"), host, callback);
            } catch (NoSuchMethodException e) {
                System.out.println(name + " -> error: no such plug-in or method");
            } catch (InvocationTargetException e) {
                // Prints the exception that the plug-in method itself threw, unwrapped from the
                // reflection wrapper.
                System.out.println(name + " -> error: " + e.getCause());
            } catch (Exception e) {
                System.out.println(name + " -> error: " + e);
            }
            allowPermissionPrompts(app, host);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Grants what a permission prompt asks for and answers it as the system does.
     */
    private static void allowPermissionPrompts(Application app, HostActivity host) {
        ShadowActivity.IntentForResult started;
        // Each started request is consumed; ones without permission names, such as an
        // enable-Bluetooth intent, are dropped unanswered.
        while ((started = shadowOf(host).getNextStartedActivityForResult()) != null) {
            String[] names = started.intent.getStringArrayExtra(NAMES);
            if (names == null)
                continue;
            // Granting the permissions to the app also keeps later permission checks passing, not
            // just this one answer.
            shadowOf(app).grantPermissions(names);
            int[] results = new int[names.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        }
    }
}
