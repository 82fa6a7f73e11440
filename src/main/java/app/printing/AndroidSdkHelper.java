/*
 * Static wrappers that each forward to a single Android framework call: reading the USB device
 * extra from an intent, setting up an ImageReader builder, creating a visible SurfaceControl,
 * waiting on a SyncFence, registering a back callback and a few view settings.
 * UsbPermissionReceiver calls getUsbDeviceExtra only after checking that the SDK level is at least
 * TIRAMISU, because the typed getParcelableExtra overload exists only from API 33.
 */
package app.printing;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class AndroidSdkHelper {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Registers at default priority, so a callback registered on the same dispatcher with a
        // higher priority is invoked first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static UsbDevice getUsbDeviceExtra(Intent intent) {
        // Returns null when the intent carries no EXTRA_DEVICE, and callers check for null before
        // using the device.
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
    }

    public static void limitMaxImages(ImageReader.Builder builder) {
        // Caps the reader at 7 images acquired at the same time.
        builder.setMaxImages(7);
    }

    public static void setReaderUsage(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void setPrivateImageFormat(ImageReader.Builder builder) {
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void unhideSurface(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void noOp() {
    }

    public static void awaitSyncFence(SyncFence fence) {
        // Blocks the calling thread with no timeout until the fence signals.
        fence.awaitForever();
    }

    public static PackageManager.ResolveInfoFlags defaultResolveInfoFlags() {
        // A flags value of 0 requests no extra resolve options.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }
}
