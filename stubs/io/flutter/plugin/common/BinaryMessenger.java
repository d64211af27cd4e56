// Stand-in for the Flutter engine's BinaryMessenger: the host's link to Dart, in the plainest form.
package io.flutter.plugin.common;

/** Carries calls between a channel on this side and Dart; the host program implements it. */
public interface BinaryMessenger {
    /** A call that goes to Dart, as MethodChannel.invokeMethod sends it. */
    void send(String channel, MethodCall call);

    /** Where a channel's handler of Dart's calls is registered, or cleared with null. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
