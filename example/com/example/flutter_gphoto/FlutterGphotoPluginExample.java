package com.example.flutter_gphoto;

import android.hardware.usb.UsbDevice;

import camera.UsbCameraStandIn;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example of the start, not a test: the plug-in attached under Robolectric, the stand-in camera
 * plugged in, and Dart's calls sent in the order an app makes them.
 * Run: mvn -q test -Dtest=FlutterGphotoPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterGphotoPluginExample {
    @Test
    public void run() throws Exception {
        // Prints each call to Dart instead of keeping it in toDart, so the run shows every event
        // as it happens.
        FlutterHost host = new FlutterHost() {
            @Override
            public void send(String channel, MethodCall call) {
                System.out.println("to Dart: " + call.method + " " + call.arguments);
            }
        };
        UsbDevice camera = host.plugIn(UsbCameraStandIn.create());
        File logDir = new File(host.context.getFilesDir(), "logs");

        say(host, "initLogFile", logDir.getPath());
        say(host, "setLibGphotoHome", null);
        say(host, "requestUsbPermission", null);
        // Permission has to be granted here; before it, open answers false and getDeviceInfo null.
        host.answerPermission(camera, true);
        // The order matters: setupInterface finds the endpoints whose addresses initUsbWithId
        // reads.
        for (String method : new String[] {"getDeviceInfo", "open", "setupInterface", "initUsb", "initUsbWithId",
                "getFileDescriptor"}) {
            say(host, method, null);
        }
        // Needs the connection from open and the interface from setupInterface.
        host.claimInterface();
        say(host, "close", null);
        say(host, "closeLogFile", null);
        System.out.println("log file:");
        // Read after closeLogFile; anything logged after closing is not written.
        Files.readAllLines(new File(logDir, FileLogger.LOG_FILE_NAME).toPath()).forEach(System.out::println);
    }

    private static void say(FlutterHost host, String method, Object arguments) {
        System.out.println(method + " -> " + host.call(method, arguments));
    }
}
