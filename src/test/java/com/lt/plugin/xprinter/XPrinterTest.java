/*
 * Drives XPrinter end to end under Robolectric. bindService hands it the binder of a created
 * PosprinterService, and a loopback ServerSocket acts as the network printer. Every byte XPrinter
 * sends can then be read back from the accepted socket and compared with ESC/POS or TSC bytes
 * built by hand. A test first calls init and idles the main looper so the bound service is usable,
 * then connects to the server's port, idles again and accepts; connectNet does this in that order.
 * Replies are checked as "status|flag|text" strings, often as a sublist that skips the two setup
 * replies.
 */
package com.lt.plugin.xprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.lt.plugin.Replies;

import core.HostActivity;

import net.posprinter.service.PosprinterService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class XPrinterTest {
    /**
     * Chinese text in commands is expected in GBK, so "价格" becomes four bytes, two for each
     * character.
     */
    private static final Charset GBK = Charset.forName("GBK");

    private HostActivity host;
    private final XPrinter printer = new XPrinter();
    private final Replies replies = new Replies();
    private ServerSocket server;
    /**
     * The server's end of the one connection XPrinter opens; it stays null in tests that never
     * connect, hence the check in tearDown.
     */
    private Socket printerSide;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // As on a phone: binding reaches the service's own binder, and unbinding reports nothing.
        Intent intent = new Intent(app, PosprinterService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PosprinterService.class),
                Robolectric.buildService(PosprinterService.class, intent).create().get().onBind(intent));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Port 0 lets the system pick a free port, which connectNetPort then reads back through
        // getLocalPort. The backlog of 1 is enough because XPrinter opens one connection before
        // each accept.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        // Closing both ends keeps each test's port and connection from outliving it.
        server.close();
        if (printerSide != null)
            printerSide.close();
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private static void idle() {
        // Runs whatever init and the connect calls posted to the main looper; until then, calls
        // made right after them would not see that work done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectNet() throws Exception {
        printer.init(json("{}"), host, replies);
        idle();
        printer.connectNetPort(json("{\"address\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}"), host, replies);
        idle();
        // The service's binder opens the socket on the calling thread before connectNetPort
        // returns, so the connection is already waiting and accept returns at once.
        printerSide = server.accept();
        // A 5 s read timeout makes a missing byte fail the test with SocketTimeoutException
        // instead of hanging.
        printerSide.setSoTimeout(5000);
    }

    private byte[] received(int count) throws Exception {
        // readNBytes returns fewer than count bytes only at end of stream, which then fails the
        // array comparison in assertReceived.
        return printerSide.getInputStream().readNBytes(count);
    }

    /**
     * Builds the expected bytes in order: a String adds its GBK bytes, and an Integer adds one
     * byte, its low 8 bits through write(int).
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String)
                out.writeBytes(((String) part).getBytes(GBK));
            else
                out.write((Integer) part);
        }
        return out.toByteArray();
    }

    private void assertReceived(byte[] expected) throws Exception {
        assertArrayEquals(expected, received(expected.length));
    }

    @Test
    public void initBindsThePrinterService() throws Exception {
        printer.checkLinkedState(json("{}"), host, replies);
        printer.init(json("{}"), host, replies);
        idle();
        // Before init, checkLinkedState answers status 2 with the not-initialised text; init
        // itself then answers 0.
        assertEquals("[2|false|没有成功调用 init 初始化, 0|false|]", replies.all.toString());
    }

    @Test
    public void connectNetPortThenCheckLinkedState() throws Exception {
        connectNet();
        printer.checkLinkedState(json("{}"), host, replies);
        // Three successes, for init, connectNetPort and checkLinkedState, show that the port
        // counts as linked.
        assertEquals("[0|false|, 0|false|, 0|false|]", replies.all.toString());
    }

    @Test
    public void writeSendsTheExactBytes() throws Exception {
        connectNet();
        // For write, data is a JSON array inside a string; 255 fits a byte and arrives as -1
        // (0xFF).
        printer.write(json("{\"data\":\"[27,64,255]\"}"), host, replies);
        assertReceived(new byte[]{27, 64, -1});
        // For writeSendData, data is an array of arrays, sent back to back in the given order.
        printer.writeSendData(json("{\"data\":[[27,64],[10],[65,66]]}"), host, replies);
        assertReceived(new byte[]{27, 64, 10, 65, 66});
        // 256 does not fit a byte, so this write answers status 2 "failed". subList(2, 5) skips
        // the init and connect replies.
        printer.write(json("{\"data\":\"[256]\"}"), host, replies);
        assertEquals("[0|false|, 0|false|, 2|false|failed]", replies.all.subList(2, 5).toString());
    }

    @Test
    public void writePosCommandsByName() throws Exception {
        connectNet();
        // A command is looked up by its name and by its number of arguments. Here "3" is a string
        // that still ends up as the byte 3.
        printer.writePos58(json("{\"cmds\":[{\"cmd\":\"initializePrinter\"},{\"cmd\":\"selectAlignment\",\"arg\":[1]},"
                + "{\"cmd\":\"text\",\"arg\":[\"价格\"]},{\"cmd\":\"printAndFeedForward\",\"arg\":[\"3\"]},"
                + "{\"cmd\":\"setHorizontalTabPositions\",\"arg\":[[8,16]]}]}"), host, replies);
        // initializePrinter gives 27 64 and selectAlignment 1 gives 27 97 1, followed by the
        // text's GBK bytes. printAndFeedForward 3 gives 27 100 3, and the tab positions 8 and 16
        // give 27 68 8 16 closed by 0.
        assertReceived(bytes(27, 64, 27, 97, 1, "价格", 27, 100, 3, 27, 68, 8, 16, 0));
        // The double 1.0 is taken as the int 1, giving 27 114 1.
        printer.writePos76(json("{\"cmds\":[{\"cmd\":\"selectColor\",\"arg\":[1.0]},{\"cmd\":\"text\",\"arg\":[\"A\"]}]}"), host, replies);
        assertReceived(bytes(27, 114, 1, "A"));
        // printAndFeedLine is a bare line feed (10), and cutPaper 0 gives 29 86 0.
        printer.writePos80(json("{\"cmds\":[{\"cmd\":\"printAndFeedLine\"},{\"cmd\":\"cutPaper\",\"arg\":[0]}]}"), host, replies);
        assertReceived(bytes(10, 29, 86, 0));
        // Each writePos call answers once for its whole batch, not once per command.
        assertEquals(Collections.nCopies(3, "0|false|"), replies.all.subList(2, 5));
    }

    @Test
    public void writeTSCCommandsByName() throws Exception {
        connectNet();
        printer.writeTSC(json("{\"cmds\":[{\"cmd\":\"sizeBymm\",\"arg\":[60,40.5]},{\"cmd\":\"cls\"},"
                + "{\"cmd\":\"text\",\"arg\":[10,20,\"TSS24.BF2\",0,1,1,\"价格\"]},{\"cmd\":\"print\",\"arg\":[1]}]}"), host, replies);
        // Each TSC command is text ending in CRLF; the sizes print as floats ("60.0"), and the
        // text's Chinese part is GBK.
        assertReceived(bytes("SIZE 60.0 mm,40.5 mm\r\nCLS\r\nTEXT 10,20,\"TSS24.BF2\",0,1,1,\"价格\"\r\nPRINT 1\r\n"));
        assertEquals("0|false|", replies.last());
    }

    @Test
    public void writeBitmapFromBase64() throws Exception {
        // 4 x 2 dots: row 0 black, white, black, white; row 1 all black.
        BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            image.setRGB(x, 0, x % 2 == 0 ? 0x000000 : 0xffffff);
            // The grey 0x101010 has a grey value of 16, which is below both the threshold of 128
            // and the image's mean, so row 1 is all black in both modes.
            image.setRGB(x, 1, 0x101010);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // NO_WRAP keeps line breaks out of the string that is spliced into the JSON below.
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        connectNet();
        // The image is printed twice: once with Threshold, right-aligned on a 16-dot page, and
        // once with Grey, centred on an 8-dot page.
        printer.writePos58(json("{\"cmds\":[{\"cmd\":\"printRasterBmp\",\"arg\":[0,\"" + base64 + "\",\"Threshold\",\"Right\",16]},"
                + "{\"cmd\":\"printRasterBmp\",\"arg\":[0,\"" + base64 + "\",\"Grey\",\"Center\",8]}]}"), host, replies);
        // Each image starts with 29 118 48 0, then bytes per row and row count, both
        // little-endian. First image: rows are 16 dots, or 2 bytes, and the offset is 12, so dots
        // 12 and 14 give 0x0a and dots 12 to 15 give 0x0f. Second image: the mean grey is (255·2 +
        // 16·4)/8 = 71.75 and the offset is 2 on a 1-byte row, so dots 2 and 4 give 0x28 and dots
        // 2 to 5 give 0x3c.
        assertReceived(bytes(29, 118, 48, 0, 2, 0, 2, 0, 0, 0x0a, 0, 0x0f, 29, 118, 48, 0, 1, 0, 2, 0, 0x28, 0x3c));
        assertEquals("0|false|", replies.last());
    }

    @Test
    public void disconnectCurrentAndNetPort() throws Exception {
        connectNet();
        printer.disconnectCurrentPort(json("{}"), host, replies);
        printer.checkLinkedState(json("{}"), host, replies);
        printer.connectNetPort(json("{\"address\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}"), host, replies);
        idle();
        printer.disconnectNetPort(json("{}"), host, replies);
        printer.checkLinkedState(json("{}"), host, replies);
        printer.write(json("{\"data\":\"[1]\"}"), host, replies);
        // In order: the disconnect succeeds, and checkLinkedState then fails with no port open.
        // The reconnect and disconnectNetPort succeed, and the check fails again. The final write
        // answers with the not-connected text rather than "failed".
        assertEquals("[0|false|, 2|false|failed, 0|false|, 0|false|, 2|false|failed, 2|false|没有成功连接设备]",
                replies.all.subList(2, 8).toString());
    }

    @Test
    public void bluetoothAndUsbPorts() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setName("Printer");
        // The Robolectric shadows now show an enabled adapter with one bonded device named
        // "Printer".
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        printer.init(json("{}"), host, replies);
        idle();
        printer.getBtAvailableDevice(json("{}"), host, replies);
        printer.onDiscovery(json("{\"portType\":\"Bluetooth\"}"), host, replies);
        printer.onDiscovery(json("{\"portType\":\"USB\"}"), host, replies);
        printer.onDiscovery(json("{}"), host, replies);
        printer.connectBtPort(json("{\"address\":\"AA:BB:CC:DD:EE:FF\"}"), host, replies);
        idle();
        printer.checkLinkedState(json("{}"), host, replies);
        printer.writeDataByUSB(json("{\"data\":[[1]]}"), host, replies);
        printer.connectUsbPort(json("{\"address\":\"/dev/bus/usb/001/002\"}"), host, replies);
        idle();
        printer.checkLinkedState(json("{}"), host, replies);
        String bonded = "0|false|[\"Printer\\nAA:BB:CC:DD:EE:FF\"]";
        // In order: init, then the bonded list as "name\naddress" from getBtAvailableDevice and
        // again from a Bluetooth discovery. USB discovery and discovery without a portType both
        // give []. connectBtPort and the next check succeed. writeDataByUSB fails because the open
        // port is Bluetooth. connectUsbPort fails with no such device and has already closed the
        // Bluetooth port, so the last check fails too.
        assertEquals(Arrays.asList("0|false|", bonded, bonded, "0|false|[]", "0|false|[]", "0|false|", "0|false|",
                "2|false|failed", "2|false|failed", "2|false|failed"), replies.all);
    }

    @Test
    public void setAndRemoveListener() throws Exception {
        printer.setListener(json("{}"), host, replies);
        printer.removeListener(json("{}"), host, replies);
        // setListener answers with the flag true and removeListener with false, each with status 0
        // and no text.
        assertEquals("[0|true|, 0|false|]", replies.all.toString());
    }

    @Test
    public void commandErrorsReplyOnceAndSendNothing() throws Exception {
        printer.init(json("{}"), host, replies);
        idle();
        printer.writePos58(json("{\"cmds\":[{\"cmd\":\"initializePrinter\"}]}"), host, replies);
        // Without a connected port, writePos58 answers status 2 and sends nothing.
        assertEquals("2|false|没有成功连接设备", replies.last());
        connectNet();
        // Clearing the replies lets the list below cover only the error cases and the final write.
        replies.all.clear();
        // Each bad command follows a valid initializePrinter in the same batch.
        String[] cmds = {
                "{\"cmd\":\"initializePrinter\",\"arg\":[1]}",
                "{\"cmd\":\"InitializePrinter\"}",
                "{\"cmd\":\"selectAlignment\",\"arg\":[\"left\"]}",
                "null",
                "{\"cmd\":\"\"}",
                "{\"cmd\":\"setHorizontalTabPositions\",\"arg\":[\"x\"]}",
        };
        for (String cmd : cmds)
            printer.writePos58(json("{\"cmds\":[{\"cmd\":\"initializePrinter\"}," + cmd + "]}"), host, replies);
        printer.writeTSC(json("{\"cmds\":[{\"cmd\":\"text\",\"arg\":[\"A\"]}]}"), host, replies);
        printer.write(json("{\"data\":\"[7]\"}"), host, replies);
        // If any batch had sent its 27 64 before failing, the first byte read here would be 27,
        // not 7. So a failing batch sends nothing at all.
        assertReceived(new byte[]{7});
        // One status-1 reply per batch. Lookup matches the exact, case-sensitive name together
        // with the argument count. "left" does not convert to int, a null entry and an empty name
        // are refused, and the tab command fails while running with a null message. TSC text with
        // one argument does not exist.
        assertEquals(Arrays.asList(
                "1|false|包含 1 个参数的 initializePrinter 指令不存在，请注意区分大小写。",
                "1|false|包含 0 个参数的 InitializePrinter 指令不存在，请注意区分大小写。",
                "1|false|selectAlignment 指令的参数 left 转换为 int 出错",
                "1|false|不应存在 null 参数",
                "1|false|指令名称不能为空",
                "1|false|setHorizontalTabPositions 指令执行出错：null",
                "1|false|包含 1 个参数的 text 指令不存在，请注意区分大小写。",
                "0|false|"), replies.all);
    }
}
