/*
 * Receives Dart's method calls on the "flutter_gphoto" channel and answers each with exactly one
 * result. onAttachedToEngine must run before any call: it registers this object as the channel's
 * handler and builds the shared GPhoto2UsbInterface on the same channel, which lets that object
 * send events back to Dart. Log calls go to FileLogger's static methods. Every other known call
 * goes to the one interface object, so state left by earlier calls, such as the permitted device,
 * carries over to later ones.
 */
package com.example.flutter_gphoto;

import com.example.GPhoto2UsbInterface.GPhoto2UsbInterface;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import usb.UsbDeviceInfo;

/**
 * The class the Flutter engine attaches: it opens the "flutter_gphoto" channel and hands each call
 * from Dart to GPhoto2UsbInterface or FileLogger.
 */
public class FlutterGphotoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    GPhoto2UsbInterface gPhoto2UsbInterface;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_gphoto");
        channel.setMethodCallHandler(this);
        gPhoto2UsbInterface = new GPhoto2UsbInterface(binding.getApplicationContext(), channel);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        GPhoto2UsbInterface usb = gPhoto2UsbInterface;
        switch (call.method) {
            case "initLogFile" -> result.success(FileLogger.initLogFile((String) call.arguments));
            case "closeLogFile" -> {
                FileLogger.closeLogFile();
                result.success(null);
            }
            case "setLibGphotoHome" -> result.success(usb.setLibGphotoHome());
            // Dart gets a boolean: true whenever requestUsbPermission returns anything non-null;
            // the tests show false with no device or with no PTP-class interface.
            case "requestUsbPermission" -> result.success(usb.requestUsbPermission() != null);
            case "getDeviceInfo" -> {
                UsbDeviceInfo info = usb.getDeviceInfo();
                // With no permitted device, for example before permission is granted or after
                // close, Dart gets null instead of a map.
                result.success(info != null ? info.toMap() : null);
            }
            case "open" -> result.success(usb.open());
            case "setupInterface" -> result.success(usb.setupInterface(usb.usbDevice));
            // Both calls use the device the interface object holds, so permission must have been
            // granted first.
            case "initUsb" -> result.success(usb.initUsb(usb, usb.usbDevice.getProductId()));
            // Reads both bulk endpoint addresses, so setupInterface must have found them
            // beforehand; the descriptor comes from open.
            case "initUsbWithId" -> result.success(usb.initUsbWithId(usb.fileDescriptor,
                    usb.bulkInEndpoint.getAddress(), usb.bulkOutEndpoint.getAddress()));
            case "getFileDescriptor" -> result.success(usb.getFileDescriptor());
            case "close" -> {
                usb.close();
                result.success(null);
            }
            // An unknown method name is answered with notImplemented rather than an error.
            default -> result.notImplemented();
        }
    }
}
