/*
 * Finds an attached USB camera that exposes a still-image interface, asks the user for access to
 * it, opens it and hands the connection's file descriptor to the native gphoto2 library. The
 * constructor registers a UsbBroadcastReceiver that reports the permission result and
 * attach/detach events over the Flutter MethodChannel. The usual order is requestUsbPermission,
 * which calls findUsbDevice, then the granted callback, then open. bulkRead, bulkWrite and
 * controlTransfer all use the shared connection set by open, and the bulk methods also need the
 * endpoints chosen by setupInterface; calling them before open throws NullPointerException.
 */
package com.example.GPhoto2UsbInterface;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.example.flutter_gphoto.FileLogger;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import usb.UsbDeviceInfo;

public class GPhoto2UsbInterface {
    static{
        // Loads the native library once, when the class is first initialized, so the native
        // methods declared below can be bound.
        System.loadLibrary("gphoto2");
    }

    public native int gpSettingSetLibGphotoHome(String libGphoto2HomePath);
    public native int initUsb(GPhoto2UsbInterface usbInterface, int productId);
    public native int initUsbWithId(int fd, int bulkInAddr, int bulkOutAddr);
    /**
     * Called by open with the connection's descriptor; its return value is not checked there.
     */
    public native int setLibUSBFd(int fd);

    public Context context;
    public UsbManager usbManager;
    public UsbEndpoint bulkInEndpoint = null;
    public UsbEndpoint bulkOutEndpoint = null;
    public UsbInterface usbInterface = null;
    /**
     * Set only by open; close closes it but leaves the reference in place.
     */
    public UsbDeviceConnection connection = null;
    public UsbDevice usbDevice = null;
    public PendingIntent permissionIntent = null;

    /**
     * Stays -1 until open succeeds.
     */
    public int fileDescriptor = -1;

    public GPhoto2UsbInterface(Context ctx, MethodChannel channel) {
        context = ctx;
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        FileLogger.debug("USB", "===================================== " + sdkInt);
        Intent intent = new Intent(UsbBroadcastReceiver.PERMISSION_ACTION);
        // Making the intent explicit to this package means the permission result is delivered only
        // to this app's receiver.
        intent.setPackage(context.getPackageName());
        // FLAG_MUTABLE：intent的一部分（例如 Intent 包含的操作等）可能会被修改。
        if (sdkInt >= android.os.Build.VERSION_CODES.S) {
            permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }

        IntentFilter filter = new IntentFilter(UsbBroadcastReceiver.PERMISSION_ACTION);
        // 添加USB插拔的广播
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        BroadcastReceiver receiver = new UsbBroadcastReceiver(channel);
        // From Android 13 a dynamically registered receiver must declare whether it is exported;
        // not exported still receives the system USB broadcasts.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    // bulk read 表示批量读取
    // 可以设置timeout超时参数来控制读取操作的时间
    public int bulkRead(byte[] data, int len, int timeout) throws UnsupportedEncodingException {
        int out = -1;

        if (data.length < len) {
            // 如果提供的 data 数组长度小于要读取的长度 len,则返回 -1 表示读取失败
            return out;
        } else {
            // 从设备读取数据，并将其存储到提供的字节数组 data 中
            out = connection.bulkTransfer(bulkInEndpoint, data, len, timeout);
        }
        // 返回实际传输的长度，失败时为负数
        return out;
    }

    //  bulk write 表示批量写入
    public int bulkWrite(byte[] data, int timeout) {
        // Always sends the whole array, so callers size the array to the exact payload.
        return connection.bulkTransfer(bulkOutEndpoint, data, data.length, timeout);
    }

    /**
     * Only usbDevice is reset; usbInterface and the endpoints stay set, and setupInterface returns
     * false while usbInterface is non-null.
     */
    public void close() {
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        usbDevice = null;
    }

    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // 由libgphoto2底层使用的控制传输
        return connection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }

    public int getFileDescriptor() {
        return fileDescriptor;
    }

    // 每次调用getDeviceInfo()时，都会先检查usbDevice是否为null,以及用户是否有权限访问设备
    // 只有在usbDevice存在并且用户有权限访问时才创建UsbDeviceInfo对象
    public UsbDeviceInfo getDeviceInfo() {
        // usbManager is dereferenced only when usbDevice is non-null, and findUsbDevice assigns
        // usbManager before it can set usbDevice.
        return usbDevice != null && usbManager.hasPermission(usbDevice) ? new UsbDeviceInfo(usbDevice) : null;
    }

    /**
     * True if any interface of any configuration is still-image class; the break leaves only the
     * inner loop, but result stays true once set. A null device gives false.
     */
    public final boolean isPtpDevice(UsbDevice device) {
        boolean result = false;
        if (device != null) {
            for (int i = 0; i < device.getConfigurationCount(); i++) {
                UsbConfiguration configuration = device.getConfiguration(i);
                for (int k = 0; k < configuration.getInterfaceCount(); k++) {
                    // getInterfaceClass() 6：静止图像捕获设备。
                    if (configuration.getInterface(k).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * If several interfaces match, the last one wins, and each endpoint field keeps the last bulk
     * endpoint seen in its direction. Returns true only when both directions were found, though
     * usbInterface stays assigned even on false.
     */
    public final boolean setupInterface(UsbDevice device) {
        boolean result = false;
        if (device != null && usbInterface == null) {
            for (int i = 0; i < device.getConfigurationCount(); i++) {
                UsbConfiguration configuration = device.getConfiguration(i);
                for (int j = 0; j < configuration.getInterfaceCount(); j++) {
                    if (configuration.getInterface(j).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
                        usbInterface = configuration.getInterface(j);
                        for (int k = 0; k < usbInterface.getEndpointCount(); k++) {
                            UsbEndpoint endpoint = usbInterface.getEndpoint(k);
                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    FileLogger.info("GPHOTO", "setInterfacebEndpoints - IN: " + k);
                                    bulkInEndpoint = usbInterface.getEndpoint(k);
                                }
                                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    FileLogger.info("GPHOTO", "setInterfacebEndpoints - OUT: " + k);
                                    bulkOutEndpoint = usbInterface.getEndpoint(k);
                                }
                            }
                        }
                    }
                }
            }
            if (bulkInEndpoint != null && bulkOutEndpoint != null && usbInterface != null) {
                result = true;
            }
        }
        return result;
    }

    public boolean setLibGphotoHome(){
        // 获取应用程序的内部存储目录
        File internalStorageDir = context.getFilesDir();

        //文件和目录的实际路径
        String libGphotoHome = internalStorageDir.getPath();
        FileLogger.info("GPHOTO", "内部应用专属目录：" + libGphotoHome);

        // The native call reports success as 0.
        return gpSettingSetLibGphotoHome(libGphotoHome) == 0;
    }

    /**
     * Does nothing once a device is already chosen; otherwise it takes the first device of
     * per-interface class that has a still-image interface, in the map's iteration order.
     */
    public void findUsbDevice() {
        if (usbDevice == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            Collection<UsbDevice> usbDevices = usbManager.getDeviceList().values();

            FileLogger.debug("GPHOTO", "usbDevices 数量: " + usbDevices.size());

            // getDeviceClass：设备类
            // getDeviceClass() == 0 && isPtpDevice(device) 表示设备类 0 并且为 PTP 设备。
            for (UsbDevice device : usbDevices) {
                FileLogger.debug("GPHOTO", "遍历到UsbDevice:" + device + ", deviceClass:" + device.getDeviceClass());
                if (device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE && isPtpDevice(device)) {
                    usbDevice = device;
                    // 这里只取了第一个USB PTP设备!
                    break;
                }
            }
        }
    }

    public boolean open() {
        FileLogger.debug("USB", "执行open");
        // A non-null device info means a device was found and permission is held.
        if(getDeviceInfo() == null){
            return false;
        }
        if(usbDevice == null){
            return  false;
        }
        // openDevice returns null when the device can't be opened, e.g. when it was unplugged.
        connection = usbManager.openDevice(usbDevice);
        if(connection == null){
            return false;
        }
        // 返回此连接使用的底层USB文件描述符。
        fileDescriptor = connection.getFileDescriptor();
        // Libgphoto2 then uses this descriptor rather than opening the device itself.
        setLibUSBFd(fileDescriptor);
        return true;
    }

    /**
     * Returns at once if access is already granted; otherwise the grant arrives later through the
     * receiver's permissionCallback, and open must wait for it. Returns null when no camera is
     * attached.
     */
    public UsbDevice requestUsbPermission(){
        FileLogger.info("GPHOTO", "=====================进入：requestUsbPermission," + context.getApplicationInfo().targetSdkVersion+","+android.os.Build.VERSION_CODES.P);

        if(getDeviceInfo()!=null){
            return usbDevice;
        }
        findUsbDevice();
        // usbDevice可能在上一个方法被set，这里判断一下
        if(usbDevice != null){
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
        return usbDevice;
    }
}
