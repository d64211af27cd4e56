/*
 * Forwards USB permission results and attach/detach broadcasts, registered by GPhoto2UsbInterface,
 * to Flutter over the MethodChannel. A grant sends "permissionCallback" with the device's info
 * map, a denial sends it with null, an attach sends true with no device details, and a detach
 * sends the device map or null. The device from the latest permission or detach broadcast is kept
 * in the device field.
 */
package com.example.GPhoto2UsbInterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.example.flutter_gphoto.FileLogger;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import usb.UsbDeviceInfo;

public class UsbBroadcastReceiver extends BroadcastReceiver {
    public MethodChannel channel;
    /**
     * Must match both the action of the wrapped permission intent and the registered filter, or
     * the result is never matched here.
     */
    public static final String PERMISSION_ACTION = "com.android.example.USB_PERMISSION";
    public UsbDevice device;

    public UsbBroadcastReceiver(MethodChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        FileLogger.info("GPHOTO", "onReceive：" + action);

        // Actions other than the three cases fall through with no effect.
        switch (action) {
            // USB 权限处理
            case PERMISSION_ACTION: {
                synchronized (this) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        // Tiramisu 及以上版本
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                    } else {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
                    // 是否有访问 USB 设备的权限
                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // permissionGranted为true，获得设备的访问权限
                    if (permissionGranted) {
                        // A grant that carries no device sends nothing to Flutter.
                        if (device != null) {
                            FileLogger.info("GPHOTO", "USB permission granted.");
                            UsbDeviceInfo deviceInfo = new UsbDeviceInfo(device);
                            Map<String, Object> deviceInfoMap = deviceInfo.toMap();
                            FileLogger.info("GPHOTO", "Device Info - Product: " + deviceInfo.getProductName() + ", Manufacturer: " + deviceInfo.getManufacturerName() + ", Serial: " + deviceInfo.getSerialNumber() + ", DeviceId: " + deviceInfo.getDeviceId());
                            channel.invokeMethod("permissionCallback", deviceInfoMap);
                        }
                    } else {
                        FileLogger.info("GPHOTO", "USB permission denied.");
                        channel.invokeMethod("permissionCallback", null);
                    }
                }
                break;
            }
            // USB连接
            case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                FileLogger.info("GPHOTO", "USB线已连接");
                // The attach event carries no device details; finding the device is left to
                // requestUsbPermission.
                channel.invokeMethod("ACTION_USB_DEVICE_ATTACHED", true);
                break;
            }
            // USB断开连接
            case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                } else {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }
                // 设备为null时传递null
                Map<String, Object> deviceInfo = device != null ? new UsbDeviceInfo(device).toMap() : null;
                FileLogger.info("GPHOTO", "USB线已断开连接" + (device != null ? device.getDeviceId() : "不能获取唯一序列号"));
                channel.invokeMethod("ACTION_USB_DEVICE_DETACHED", deviceInfo);
                break;
            }

        }
    }

}
