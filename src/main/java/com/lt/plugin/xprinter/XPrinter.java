/*
 * Drives a printer through a bound printer service. Connect calls bind the service and then ask
 * its binder to open a Bluetooth, network or USB port, and write calls push bytes or command lists
 * through that binder. Command lists are translated by reflection: each command's name and
 * argument count select a static method of a library command class, the JSON arguments are coerced
 * to that method's parameter types, and the returned byte arrays are sent as one batch. The binder
 * and connected fields are shared state. init or a connect call must succeed before any other
 * call, and every write except writeDataByUSB also needs a completed connect.
 */
package com.lt.plugin.xprinter;

import core.IPrinter;
import core.ResultCallback;
import core.CallbackHelper;
import core.PluginCallback;
import core.HostActivity;
import core.JsonUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import printer.CmdList;
import printer.PortAddress;
import printer.NetPort;
import printer.Discovery;
import printer.DataPayload;
import printer.SendData;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.BitmapToByteData.AlignType;
import net.posprinter.utils.BitmapToByteData.BmpType;
import net.posprinter.utils.DataForSendToPrinterPos58;
import net.posprinter.utils.DataForSendToPrinterPos76;
import net.posprinter.utils.DataForSendToPrinterPos80;
import net.posprinter.utils.DataForSendToPrinterTSC;
import net.posprinter.utils.PosPrinterDev.PortType;
import net.posprinter.utils.StringUtils;

import org.json.JSONObject;

/**
 * Printer plugin. Every call goes through the binder from the bound printer service. Writes also
 * need the connected flag, which only a successful Connect* call sets and a disconnect clears.
 */
public class XPrinter implements IPrinter {
    /**
     * Set when the service connects and cleared when it disconnects, its binding dies or it binds
     * null; checkInitialized treats null as not initialized.
     */
    private IMyBinder binder;
    ServiceConnection serviceConnection;
    private boolean connected = false;

    private PluginCallback listener;

    /**
     * Declared methods of each command class, loaded on the first write of that kind and reused
     * afterwards.
     */
    private Method[] tscMethods = null;
    private Method[] pos58Methods = null;
    private Method[] pos76Methods = null;
    private Method[] pos80Methods = null;

    /**
     * Compared by identity in executeCommands to choose how each JSON argument is converted.
     */
    private Class<?> intType = int.class;
    private Class<?> doubleType = double.class;
    private Class<?> bitmapType = Bitmap.class;
    private Class<?> stringType = String.class;
    private Class<?> bmpTypeClass = BmpType.class;
    private Class<?> alignTypeClass = AlignType.class;
    private Class<?> byteArrayType = byte[].class;

    /**
     * Maps the bind outcome to code 0 or 1. The service connection can report again after a
     * disconnect, so one init may reach this more than once.
     */
    private static void reportInitResult(PluginCallback callback, Boolean bound) {
        CallbackHelper.result(bound ? 0 : 1, "", callback);
    }

    /**
     * Only a successful bind goes on to open the port, using a task callback that sets connected
     * when the connect succeeds.
     */
    private void onBtPortBound(PortAddress arg, PluginCallback callback, Boolean bound) {
        if (bound) {
            binder.ConnectBtPort(arg.address, createTaskCallback(callback, true));
        } else {
            CallbackHelper.result(1, "bind to service failed", callback);
        }
    }

    private void onNetPortBound(NetPort arg, PluginCallback callback, Boolean bound) {
        if (bound) {
            binder.ConnectNetPort(arg.address, arg.port, createTaskCallback(callback, true));
        } else {
            CallbackHelper.result(1, "bind to service failed", callback);
        }
    }

    private void onUsbPortBound(HostActivity context, PortAddress arg, PluginCallback callback, Boolean bound) {
        if (bound) {
            binder.ConnectUsbPort(context, arg.address, createTaskCallback(callback, true));
        } else {
            CallbackHelper.result(1, "bind to service failed", callback);
        }
    }

    /**
     * Binds through the application context. An earlier connection is unbound first, so each init
     * or connect replaces the binding and binder is reassigned when the new one arrives. The
     * callback gets true on connect and false on disconnect, binding death or null binding, so it
     * can fire more than once.
     */
    private void bindPrinterService(Context context, final ResultCallback<Boolean> callback) {
        Context appContext = context.getApplicationContext();
        if (serviceConnection != null) {
            appContext.unbindService(serviceConnection);
            serviceConnection = null;
        }

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                binder = null;
                callback.onResult(false);
                Log.e("XPrinter", "onServiceDisconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder = (IMyBinder) service;
                callback.onResult(true);
                Log.d("XPrinter", "onServiceConnected");
            }

            @Override
            public void onBindingDied(ComponentName name) {
                binder = null;
                callback.onResult(false);
                Log.e("XPrinter", "onBindingDied");
            }

            @Override
            public void onNullBinding(ComponentName name) {
                binder = null;
                callback.onResult(false);
                Log.e("XPrinter", "onNullBinding");
            }
        };

        // Explicit intent to the library's printer service; BIND_AUTO_CREATE starts the service if
        // it is not running.
        Intent intent = new Intent(appContext, PosprinterService.class);

        //绑定打印服务
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Every command is converted before anything is sent. The first null entry, empty name,
     * unmatched name and count, bad argument or throwing method replies code 1 and returns, so no
     * part of the list reaches the printer.
     */
    private void executeCommands(Method[] methods, PluginCallback callback,
                                 CmdList arg, boolean skipText) {

        List<byte[]> dataList = new ArrayList<>(arg.cmds.size());

        for (CmdList.Cmd cmd : arg.cmds) {
            if (cmd == null) {
                CallbackHelper.result(1, "不应存在 null 参数", callback);
                return;
            }

            if (TextUtils.isEmpty(cmd.cmd)) {
                CallbackHelper.result(1, "指令名称不能为空", callback);
                return;
            }

            // A missing arg array counts as zero arguments and can only match a method with no
            // parameters.
            int paramCount = cmd.arg == null ? 0 : cmd.arg.length;

            // With skipText, a one-argument "text" command is encoded directly by
            // StringUtils.strTobytes instead of by reflection.
            if (skipText && paramCount == 1 && "text".equals(cmd.cmd)) {
                dataList.add(StringUtils.strTobytes(cmd.arg[0].toString()));
                continue;
            }

            Method method = null;
            Class<?>[] paramTypes = null;

            //遍历指令
            for (Method it : methods) {
                if (cmd.cmd.equals(it.getName())) {
                    paramTypes = it.getParameterTypes();
                    if (paramTypes.length == paramCount) {
                        method = it;
                        break;
                    }
                }
            }

            if (method == null) {
                CallbackHelper.result(1, "包含 " + paramCount + " 个参数的 " + cmd.cmd +
                        " 指令不存在，请注意区分大小写。", callback);
                return;
            }

            //转换参数
            for (int i = 0; i < paramTypes.length; i++) {
                Class<?> paramType = paramTypes[i];
                Object paramValue = cmd.arg[i];
                try {
                    if (paramType == intType) {
                        //int 类型
                        if (paramValue instanceof Double) {
                            paramValue = ((Double) paramValue).intValue();
                        } else if (paramValue instanceof Float) {
                            paramValue = ((Float) paramValue).intValue();
                        } else {
                            paramValue = Integer.parseInt("" + paramValue);
                        }
                    } else if (paramType == doubleType) {
                        //double 类型
                        if (!(paramValue instanceof Double)) {
                            paramValue = Double.parseDouble("" + paramValue);
                        }
                    } else if (paramType == stringType) {
                        //string 类型
                        paramValue = "" + paramValue;
                    } else if (paramType == bitmapType) {
                        //Bitmap 类型
                        byte[] b = Base64.decode(paramValue.toString(), Base64.DEFAULT);
                        // Bitmap arguments are Base64 image bytes. Invalid Base64 throws and is
                        // reported, but bytes that do not decode as an image give a null Bitmap,
                        // which is passed on to the command method.
                        paramValue = BitmapFactory.decodeByteArray(b, 0, b.length);
                    } else if (paramType == byteArrayType) {
                        // Uses the same JsonUtils.toBytes conversion that write applies to its
                        // data field.
                        paramValue = JsonUtils.toBytes(paramValue.toString());
                    } else if (paramType == bmpTypeClass) {

                        // Any value other than "Dithering" or "Grey", including null or different
                        // casing, falls back to Threshold.
                        if ("Dithering".equals(paramValue)) {
                            paramValue = BmpType.Dithering;
                        } else if ("Grey".equals(paramValue)) {
                            paramValue = BmpType.Grey;
                        } else {
                            paramValue = BmpType.Threshold;
                        }

                    } else if (paramType == alignTypeClass) {

                        // Any value other than "Center" or "Right" falls back to Left.
                        if ("Center".equals(paramValue)) {
                            paramValue = AlignType.Center;
                        } else if ("Right".equals(paramValue)) {
                            paramValue = AlignType.Right;
                        } else {
                            paramValue = AlignType.Left;
                        }

                    } else {
                        // Any other parameter type needs a value that is already an instance of
                        // it; a mismatch throws ClassCastException and is reported with the value
                        // and target type.
                        paramValue = paramType.cast(paramValue);
                    }

                    cmd.arg[i] = paramValue;
                } catch (Exception ce) {
                    ce.printStackTrace();
                    CallbackHelper.result(1, cmd.cmd + " 指令的参数 " + paramValue +
                            " 转换为 " + paramType + " 出错", callback);
                    return;
                }
            }

            //执行转换后的指令
            try {
                byte[] b;
                // The methods are static, so they are invoked with a null receiver. The
                // zero-parameter branch passes no arguments, which also covers a null arg array.
                if (paramTypes.length > 0) {
                    b = (byte[]) method.invoke(null, cmd.arg);
                } else {
                    b = (byte[]) method.invoke(null);
                }
                // Results are kept in command order, so the printer receives them in the order
                // given. A method that returns something other than byte[] fails the cast and is
                // reported.
                dataList.add(b);
            } catch (Exception e) {
                e.printStackTrace();
                CallbackHelper.result(1, cmd.cmd + " 指令执行出错：" + e.getLocalizedMessage(), callback);
                return;
            }
        }

        // Reached only after every command converted; the whole list goes out in one WriteSendData
        // call.
        sendData(dataList, callback);
    }

    /**
     * initConnect is true only for Connect* calls. Later successes therefore never set connected,
     * a failed connect clears it, and failures reply with code 2.
     */
    private TaskCallback createTaskCallback(PluginCallback callback, final boolean initConnect) {
        return new TaskCallback() {
            @Override
            public void OnSucceed() {
                if (initConnect) {
                    //用于标记通讯已连接
                    connected = true;
                }

                CallbackHelper.result(0, "", callback);
            }

            @Override
            public void OnFailed() {
                if (initConnect) {
                    connected = false;
                }
                // Code 2 is also what checkInitialized and checkConnected reply, so callers see
                // the same code for a failed task and a refused call.
                CallbackHelper.result(2, "failed", callback);
            }
        };
    }

    /**
     * The binder pulls the list through processDataBeforeSend, and the reply comes from a task
     * callback that leaves connected unchanged. Callers must have checked that binder is non-null.
     */
    private void sendData(final List<byte[]> dataList, PluginCallback callback) {
        TaskCallback taskCallback = createTaskCallback(callback, false);
        ProcessData processData = new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                return dataList;
            }
        };
        binder.WriteSendData(taskCallback, processData);
    }

    /**
     * Returns true when the caller must stop, after already replying code 2.
     */
    private boolean checkInitialized(PluginCallback callback) {
        boolean failed = binder == null;
        if (failed) {
            CallbackHelper.result(2, "没有成功调用 init 初始化", callback);
        }
        return failed;
    }

    /**
     * Same convention as checkInitialized, applied to the connected flag.
     */
    private boolean checkConnected(PluginCallback callback) {
        boolean failed = !connected;
        if (failed) {
            CallbackHelper.result(2, "没有成功连接设备", callback);
        }
        return failed;
    }

    /**
     * Needs only the binder. The reply comes from the link check's task callback and does not
     * change connected.
     */
    public void checkLinkedState(JSONObject args, HostActivity context, PluginCallback callback) {

        if (checkInitialized(callback)) {
            return;
        }

        TaskCallback taskCallback = createTaskCallback(callback, false);
        binder.CheckLinkedState(taskCallback);
    }

    /**
     * If parsing yields null, the call returns without replying. Each connect rebinds the service
     * itself, so no prior init is needed.
     */
    public void connectBtPort(JSONObject args, HostActivity context, PluginCallback callback) {

        PortAddress arg = JsonUtils.fromJson(args.toString(), PortAddress.class);
        if (arg == null) {
            return;
        }

        bindPrinterService(context, bound -> onBtPortBound(arg, callback, bound));
    }

    /**
     * Same flow as connectBtPort, with the address and port taken from NetPort.
     */
    public void connectNetPort(JSONObject args, HostActivity context, PluginCallback callback) {
        NetPort arg = JsonUtils.fromJson(args.toString(), NetPort.class);
        if (arg == null) {
            return;
        }
        bindPrinterService(context, bound -> onNetPortBound(arg, callback, bound));
    }

    /**
     * Same flow, except that the USB connect also passes the activity to the binder.
     */
    public void connectUsbPort(JSONObject args, HostActivity context, PluginCallback callback) {
        PortAddress arg = JsonUtils.fromJson(args.toString(), PortAddress.class);
        if (arg == null) {
            return;
        }
        bindPrinterService(context, bound -> onUsbPortBound(context, arg, callback, bound));
    }

    /**
     * connected is cleared before the disconnect is attempted, so later writes are refused even if
     * the disconnect fails.
     */
    public void disconnectCurrentPort(JSONObject args, HostActivity context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }

        connected = false;
        TaskCallback taskCallback = createTaskCallback(callback, false);
        binder.DisconnectCurrentPort(taskCallback);
    }

    /**
     * Same as disconnectCurrentPort, but uses the network-specific disconnect.
     */
    public void disconnectNetPort(JSONObject args, HostActivity context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }

        connected = false;
        TaskCallback taskCallback = createTaskCallback(callback, false);
        binder.DisconnetNetPort(taskCallback);
    }

    /**
     * Replies right away with the binder's device list serialized to JSON.
     */
    public void getBtAvailableDevice(JSONObject args, HostActivity context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }

        CallbackHelper.success(JsonUtils.toJson(binder.getBtAvailableDevice()), callback);
    }

    /**
     * Binds the service without opening a port; replies code 0 once bound or 1 if binding fails.
     */
    public void init(JSONObject args, HostActivity context, PluginCallback callback) {
        bindPrinterService(context, bound -> reportInitResult(callback, bound));
    }

    public void onDiscovery(JSONObject args, HostActivity context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }

        Discovery arg = JsonUtils.fromJson(args.toString(), Discovery.class);
        if (arg == null) return;

        PortType portType;

        // Matching is exact and case sensitive, so any other value, for example "usb", becomes
        // PortType.Unknown.
        if ("USB".equals(arg.portType)) {
            portType = PortType.USB;
        } else if ("Bluetooth".equals(arg.portType)) {
            portType = PortType.Bluetooth;
        } else if ("Ethernet".equals(arg.portType)) {
            portType = PortType.Ethernet;
        } else {
            portType = PortType.Unknown;
        }

        CallbackHelper.success(JsonUtils.toJson(binder.OnDiscovery(portType, context)), callback);
    }

    public void removeListener(JSONObject args, HostActivity context, PluginCallback callback) {

        listener = null;
        CallbackHelper.result(0, "", callback);
    }

    /**
     * Stores the callback and replies code 0 through resultKeep with keep set to true.
     */
    public void setListener(JSONObject args, HostActivity context, PluginCallback callback) {
        listener = callback;
        CallbackHelper.resultKeep(0, "", callback, true);
    }

    /**
     * Sends one byte array converted from the data field by JsonUtils.toBytes. If parsing yields
     * null, the call returns without replying.
     */
    public void write(JSONObject args, HostActivity context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }

        DataPayload arg = JsonUtils.fromJson(args.toString(), DataPayload.class);
        if (arg == null) {
            return;
        }
        byte[] b = JsonUtils.toBytes(arg.data);
        TaskCallback taskCallback = createTaskCallback(callback, false);
        binder.Write(b, taskCallback);
    }

    /**
     * Sends a prepared list through the USB-specific write, checking only that the binder exists
     * and not the connected flag.
     */
    public void writeDataByUSB(JSONObject args, HostActivity context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }

        SendData arg = JsonUtils.fromJson(args.toString(), SendData.class);
        if (arg == null) {
            return;
        }

        TaskCallback taskCallback = createTaskCallback(callback, false);
        binder.writeDataByUSB(taskCallback, new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                return arg.getData();
            }
        });
    }

    /**
     * The three POS writes differ only in the command class they use. A missing or empty cmds list
     * returns without replying.
     */
    public void writePos58(JSONObject args, HostActivity context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }

        CmdList cmds = JsonUtils.fromJson(args.toString(), CmdList.class);
        if (cmds == null || cmds.cmds == null || cmds.cmds.size() == 0) {
            return;
        }

        // getDeclaredMethods returns methods in no guaranteed order, so which overload matches
        // first is not fixed.
        if (pos58Methods == null) {
            pos58Methods = DataForSendToPrinterPos58.class.getDeclaredMethods();
        }

        executeCommands(pos58Methods, callback, cmds, true);
    }

    public void writePos76(JSONObject args, HostActivity context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }

        CmdList cmds = JsonUtils.fromJson(args.toString(), CmdList.class);
        if (cmds == null || cmds.cmds == null || cmds.cmds.size() == 0) {
            return;
        }

        if (pos76Methods == null) {
            pos76Methods = DataForSendToPrinterPos76.class.getDeclaredMethods();
        }

        executeCommands(pos76Methods, callback, cmds, true);
    }

    public void writePos80(JSONObject args, HostActivity context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }

        CmdList cmds = JsonUtils.fromJson(args.toString(), CmdList.class);
        if (cmds == null || cmds.cmds == null || cmds.cmds.size() == 0) {
            return;
        }

        if (pos80Methods == null) {
            pos80Methods = DataForSendToPrinterPos80.class.getDeclaredMethods();
        }

        executeCommands(pos80Methods, callback, cmds, true);
    }

    /**
     * Skips command translation and sends the parsed byte arrays unchanged.
     */
    public void writeSendData(JSONObject args, HostActivity context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }

        SendData arg = JsonUtils.fromJson(args.toString(), SendData.class);
        if (arg == null) {
            return;
        }

        sendData(arg.getData(), callback);
    }

    /**
     * Passes skipText as false, so "text" must match a method of the TSC command class like any
     * other command name.
     */
    public void writeTSC(JSONObject args, HostActivity context, PluginCallback callback) {
        if (checkInitialized(callback)) {
            return;
        }
        if (checkConnected(callback)) {
            return;
        }

        CmdList cmds = JsonUtils.fromJson(args.toString(), CmdList.class);
        if (cmds == null || cmds.cmds == null || cmds.cmds.size() == 0) {
            return;
        }

        if (tscMethods == null) {
            tscMethods = DataForSendToPrinterTSC.class.getDeclaredMethods();
        }

        executeCommands(tscMethods, callback, cmds, false);
    }
}
