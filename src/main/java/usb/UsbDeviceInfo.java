/*
 * Copies four properties from a UsbDevice once, when constructed, so later changes to the device
 * are not reflected. toMap turns them into the map that Dart receives for getDeviceInfo and in
 * event arguments.
 */
package usb;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * What the Dart side is told of a USB device: its product, manufacturer, serial number and id.
 */
public class UsbDeviceInfo {
    private final String productName;
    private final String manufacturerName;
    private final String serialNumber;
    private final int deviceId;

    public UsbDeviceInfo(UsbDevice device) {
        productName = device.getProductName();
        manufacturerName = device.getManufacturerName();
        serialNumber = device.getSerialNumber();
        deviceId = device.getDeviceId();
    }

    public String getProductName() {
        return productName;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getDeviceId() {
        return deviceId;
    }

    /**
     * Builds a new map on each call, keyed by the names Dart reads. deviceId is stored as a boxed
     * Integer, and null strings are kept as null values.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("productName", productName);
        map.put("manufacturerName", manufacturerName);
        map.put("serialNumber", serialNumber);
        map.put("deviceId", deviceId);
        return map;
    }
}
