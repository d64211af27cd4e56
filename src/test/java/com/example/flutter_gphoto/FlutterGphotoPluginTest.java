/*
 * Drives the plug-in through FlutterHost the way the engine and Dart would, one job per test,
 * followed by the refusal and failure paths. Each test builds a fresh FlutterHost, so the plug-in
 * is attached again and usb is that plug-in's interface object. FileLogger keeps static state, so
 * closeLog runs after every test to stop one test's open log from reaching the next. Camera work
 * follows a fixed order: plug in, request permission, grant, open, set up the interface, then
 * claim it.
 */
package com.example.flutter_gphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import camera.UsbCameraStandIn;

import com.example.GPhoto2UsbInterface.GPhoto2UsbInterface;
import com.example.GPhoto2UsbInterface.UsbBroadcastReceiver;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job through the plug-in as the engine attaches and calls it, then the paths they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FlutterGphotoPluginTest {
    /**
     * Gives each log test its own directory, which is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FlutterHost host = new FlutterHost();
    /**
     * Field initializers run in order, so host has already attached the plug-in and
     * gPhoto2UsbInterface is set here.
     */
    private final GPhoto2UsbInterface usb = host.plugin.gPhoto2UsbInterface;

    @After
    public void closeLog() {
        FileLogger.closeLogFile();
    }

    /**
     * Plugs the device in, lets Dart ask for permission, then has the system grant it and
     * broadcast the answer; returns the device for later broadcasts.
     */
    private UsbDevice permitted(UsbDevice device) {
        host.plugIn(device);
        host.call("requestUsbPermission", null);
        host.answerPermission(device, true);
        return device;
    }

    /** Opened, endpoints found, and the interface claimed. */
    private void openAndClaim() {
        // claimInterface reads usb.connection and usb.usbInterface, so open and setupInterface
        // must run before it.
        permitted(UsbCameraStandIn.create());
        host.call("open", null);
        host.call("setupInterface", null);
        host.claimInterface();
    }

    /**
     * Returns the newest message sent to Dart; it throws if nothing has been sent yet.
     */
    private MethodCall lastToDart() {
        return host.toDart.get(host.toDart.size() - 1);
    }

    @Test
    public void start_answersDartAndRegistersTheReceiver() {
        // With no device opened, the descriptor answer is -1.
        assertEquals(-1, host.call("getFileDescriptor", null));
        // takePicture has no case in the switch, so the host's NOT_IMPLEMENTED marker comes back.
        assertSame(FlutterHost.NOT_IMPLEMENTED, host.call("takePicture", null));
        // No earlier call is needed: the attach broadcast already reaches Dart as a call named
        // after the action, with true as its argument and no device extra.
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals("ACTION_USB_DEVICE_ATTACHED", lastToDart().method);
        assertEquals(true, lastToDart().arguments);
    }

    @Test
    public void fileLog_appendsFormattedLines() throws Exception {
        assertEquals(true, host.call("initLogFile", folder.getRoot().getPath()));
        FileLogger.warn("CAM", "hello");
        List<String> lines = Files.readAllLines(new File(folder.getRoot(), "libgphoto2_log_all.log").toPath());
        // The expected line is date, time with milliseconds, the thread name, the level letter W,
        // then tag and message.
        assertTrue(lines.get(0), lines.get(0).matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} " + Thread.currentThread().getName() + " W/CAM: hello"));
    }

    @Test
    public void setLibGphotoHome_handsTheFilesDirectory() {
        assertEquals(true, host.call("setLibGphotoHome", null));
    }

    @Test
    public void requestUsbPermission_asksWithThePluginsIntent() {
        host.plugIn(UsbCameraStandIn.create());
        assertEquals(true, host.call("requestUsbPermission", null));
        assertEquals(1, host.permissionRequests().size());
        // The saved intent is the one the plug-in wrapped; its action and package must match for
        // the answer to come back to this app's receiver.
        Intent asked = shadowOf(host.permissionRequests().get(0)).getSavedIntent();
        assertEquals(UsbBroadcastReceiver.PERMISSION_ACTION, asked.getAction());
        assertEquals(host.context.getPackageName(), asked.getPackage());
    }

    @Test
    public void events_reachDart() {
        UsbDevice camera = permitted(UsbCameraStandIn.create());
        // The grant broadcast is the first message to Dart, carrying the device's map.
        MethodCall granted = host.toDart.get(0);
        assertEquals("permissionCallback", granted.method);
        assertEquals("Stand-in Camera", ((Map<?, ?>) granted.arguments).get("productName"));
        // A detach that carries the device sends its map, so Dart can match it by deviceId.
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        assertEquals("ACTION_USB_DEVICE_DETACHED", lastToDart().method);
        assertEquals(camera.getDeviceId(), ((Map<?, ?>) lastToDart().arguments).get("deviceId"));
    }

    @Test
    public void getDeviceInfo_mapsThePermittedCamera() {
        permitted(UsbCameraStandIn.create());
        Map<?, ?> info = (Map<?, ?>) host.call("getDeviceInfo", null);
        assertEquals("Stand-in Camera", info.get("productName"));
        assertEquals("Stand-in Maker", info.get("manufacturerName"));
        assertEquals("SN0001", info.get("serialNumber"));
    }

    @Test
    public void open_keepsTheConnectionAndItsDescriptor() {
        permitted(UsbCameraStandIn.create());
        assertEquals(true, host.call("open", null));
        assertEquals(usb.connection.getFileDescriptor(), host.call("getFileDescriptor", null));
    }

    @Test
    public void setupInterface_findsTheBulkEndpoints() {
        permitted(UsbCameraStandIn.create());
        assertEquals(true, host.call("setupInterface", null));
        // These are the addresses UsbCameraStandIn gives its bulk IN and bulk OUT endpoints.
        assertEquals(0x81, usb.bulkInEndpoint.getAddress());
        assertEquals(0x02, usb.bulkOutEndpoint.getAddress());
    }

    @Test
    public void initUsb_handsTheCameraToTheNativeLibrary() {
        openAndClaim();
        // Both calls answer 0 once the interface is claimed.
        assertEquals(0, host.call("initUsb", null));
        assertEquals(0, host.call("initUsbWithId", null));
    }

    @Test
    public void transfers_goThroughTheConnection() throws Exception {
        openAndClaim();
        byte[] command = {1, 2, 3};
        // bulkWrite answers the number of bytes written, here 3, and readOutgoingData shows those
        // same bytes reached the connection.
        assertEquals(3, usb.bulkWrite(command, 100));
        byte[] sent = new byte[3];
        shadowOf(usb.connection).readOutgoingData(sent);
        assertArrayEquals(command, sent);
        // Asking for 4 bytes into an 8-byte buffer answers 4; the control transfer likewise
        // answers its length of 8.
        assertEquals(4, usb.bulkRead(new byte[8], 4, 100));
        assertEquals(8, usb.controlTransfer(0x80, 6, 0x100, 0, new byte[8], 8, 100));
    }

    @Test
    public void close_releasesAndForgetsTheCamera() {
        openAndClaim();
        assertNull(host.call("close", null));
        // After close, writes answer -1 and no device info is left.
        assertEquals(-1, usb.bulkWrite(new byte[] {1}, 100));
        assertNull(host.call("getDeviceInfo", null));
    }

    @Test
    public void fileLog_rules() throws Exception {
        // An empty path answers false and leaves no writer open.
        assertEquals(false, host.call("initLogFile", ""));
        assertNull(FileLogger.writer);
        host.call("initLogFile", folder.getRoot().getPath());
        // An error writes the message line followed by the exception's toString on the next line;
        // anything logged after closeLogFile is dropped.
        FileLogger.error("CAM", "failed", new IllegalStateException("no card"));
        host.call("closeLogFile", null);
        FileLogger.info("CAM", "after close");
        List<String> lines = Files.readAllLines(new File(folder.getRoot(), "libgphoto2_log_all.log").toPath());
        assertTrue(lines.get(0).endsWith(" E/CAM: failed"));
        assertEquals("java.lang.IllegalStateException: no card", lines.get(1));
        assertFalse(String.join("\n", lines).contains("after close"));
    }

    @Test
    public void requestUsbPermission_asksOnlyForAnUnpermittedCamera() {
        assertEquals(false, host.call("requestUsbPermission", null));
        // A device whose only interface is class 8 is refused without any permission request being
        // recorded.
        host.plugIn(UsbCameraStandIn.create(8, UsbCameraStandIn.bulkIn(), UsbCameraStandIn.bulkOut()));
        assertEquals(false, host.call("requestUsbPermission", null));
        assertEquals(0, host.permissionRequests().size());
        // The helper makes the single request; asking again for the already permitted camera
        // answers true without asking the system again.
        permitted(UsbCameraStandIn.create());
        assertEquals(true, host.call("requestUsbPermission", null));
        assertEquals(1, host.permissionRequests().size());
    }

    @Test
    public void beforePermission_noOpenAndNoInfo() {
        host.plugIn(UsbCameraStandIn.create());
        host.call("requestUsbPermission", null);
        // Permission was asked for but never answered, so open fails and no info is given.
        assertEquals(false, host.call("open", null));
        assertNull(host.call("getDeviceInfo", null));
    }

    @Test
    public void open_whenTheSystemCannotOpenTheCamera_isFalse() {
        permitted(UsbCameraStandIn.create());
        // With openFails set, openDevice returns null, and open answers false.
        host.usbManagerShadow().openFails = true;
        assertEquals(false, host.call("open", null));
    }

    @Test
    public void setupInterface_withoutBulkOut_isFalse() {
        // An interface with a bulk IN endpoint but no bulk OUT endpoint cannot be set up.
        permitted(UsbCameraStandIn.create(UsbCameraStandIn.PTP_CLASS, UsbCameraStandIn.bulkIn()));
        assertEquals(false, host.call("setupInterface", null));
    }

    @Test
    public void bulkRead_largerThanTheBuffer_refusesWithoutTransfer() throws Exception {
        openAndClaim();
        // A length of 8 into a 4-byte buffer answers -1, and the empty outgoing stream shows
        // nothing was sent.
        assertEquals(-1, usb.bulkRead(new byte[4], 8, 100));
        assertEquals(0, shadowOf(usb.connection).getOutgoingDataStream().available());
    }

    @Test
    public void deniedOrDetachedWithoutDevice_sendsNull() {
        UsbDevice camera = host.plugIn(UsbCameraStandIn.create());
        // A denial grants nothing, and Dart gets permissionCallback with null; a detach without a
        // device extra also sends null.
        host.answerPermission(camera, false);
        assertEquals("permissionCallback", lastToDart().method);
        assertNull(lastToDart().arguments);
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals("ACTION_USB_DEVICE_DETACHED", lastToDart().method);
        assertNull(lastToDart().arguments);
    }
}
