package com.example.flutter_gphoto;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Robolectric's UsbManager that also keeps each permission request, where the system would show
 * its dialog, and fails to open a device while openFails is set, as the system does for one
 * unplugged meanwhile; set for every test in robolectric.properties, so all stay on one sandbox.
 */
@Implements(UsbManager.class)
public class PermissionRecordingUsbManager extends ShadowUsbManager {
    public final List<PendingIntent> permissionRequests = new ArrayList<>();
    public boolean openFails;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Only recorded; no grant and no broadcast follow, and tests answer through
        // answerPermission.
        permissionRequests.add(pi);
    }

    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        // Null is what UsbManager.openDevice gives when opening fails.
        return openFails ? null : super.openDevice(device);
    }
}
