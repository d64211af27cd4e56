package com.example.flutter_gphoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.example.GPhoto2UsbInterface.GPhoto2UsbInterface;
import com.example.GPhoto2UsbInterface.UsbBroadcastReceiver;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Flutter engine's, Dart's and the Android system's part for the tests and the example: attaches
 * the plug-in, sends Dart's calls, keeps what reaches Dart, plugs the camera in and answers for the
 * permission dialog.
 */
public class FlutterHost implements BinaryMessenger {
    /** The answer of a call that the plug-in does not implement. */
    public static final Object NOT_IMPLEMENTED = new Object();

    /**
     * Robolectric's application; the plug-in gets the same context through the binding.
     */
    public final Context context = RuntimeEnvironment.getApplication();
    public final UsbManager usbManager = context.getSystemService(UsbManager.class);
    public final List<MethodCall> toDart = new ArrayList<>();
    public final FlutterGphotoPlugin plugin = new FlutterGphotoPlugin();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public FlutterHost() {
        // Field initializers, handlers included, run before this line, so the plug-in can register
        // its handler while attaching.
        plugin.onAttachedToEngine(new FlutterPluginBinding(context, this));
    }

    @Override
    public void send(String channel, MethodCall call) {
        toDart.add(call);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Dart's call on the plug-in's channel; answers what the plug-in answers. */
    public Object call(String method, Object arguments) {
        // One element, so the anonymous Result can store the answer; this works because the
        // plug-in answers before onMethodCall returns.
        Object[] answer = new Object[1];
        // Works only while attached; after onDetachedFromEngine the channel's handler is null.
        handlers.get("flutter_gphoto").onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        return answer[0];
    }

    /** What the native library does on a device before its transfers: claim the opened camera's interface. */
    public void claimInterface() {
        GPhoto2UsbInterface usb = plugin.gPhoto2UsbInterface;
        // Needs open and setupInterface first, which set connection and usbInterface.
        usb.connection.claimInterface(usb.usbInterface, true);
    }

    public UsbDevice plugIn(UsbDevice device) {
        // Added without permission, so requestUsbPermission finds a camera it must ask for.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        return device;
    }

    public PermissionRecordingUsbManager usbManagerShadow() {
        // This cast works only because robolectric.properties sets PermissionRecordingUsbManager
        // as the UsbManager's shadow.
        return Shadow.extract(usbManager);
    }

    public List<PendingIntent> permissionRequests() {
        return usbManagerShadow().permissionRequests;
    }

    /** What the system does when the user answers the permission dialog for the device. */
    public void answerPermission(UsbDevice device, boolean granted) {
        if (granted) {
            // Granted before the broadcast, so the receiver already sees the permission.
            usbManager.grantPermission(device);
        }
        broadcast(new Intent(UsbBroadcastReceiver.PERMISSION_ACTION)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    public void broadcast(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
        // Robolectric delivers broadcasts on the main looper; idling runs the receiver before this
        // returns, so toDart is up to date.
        ShadowLooper.idleMainLooper();
    }
}
