// Stand-in for the camera (a device): builds the UsbDevice that a PTP camera shows on USB, one
// configuration holding one interface with the given class and endpoints, for the example and the tests.
package camera;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public final class UsbCameraStandIn {
    public static final int PTP_CLASS = UsbConstants.USB_CLASS_STILL_IMAGE;
    public static final int PRODUCT_ID = 0x0428;

    private UsbCameraStandIn() {
    }

    public static UsbEndpoint bulkIn() {
        return new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    }

    public static UsbEndpoint bulkOut() {
        return new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    }

    /** A PTP camera: a class 6 interface with a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice create() {
        return create(PTP_CLASS, bulkIn(), bulkOut());
    }

    public static UsbDevice create(int interfaceClass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "PTP", interfaceClass, 1, 1);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0xC0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        String serial = "SN0001";
        UsbDevice.Builder builder = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04A9, PRODUCT_ID, 0, 0, 0,
                "Stand-in Maker", "Stand-in Camera", "1.0", new UsbConfiguration[] {configuration}, serial,
                false, false, false, false, false);
        return builder.build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        });
    }
}
