/*
 * Comparator over UsbDevice that scores each device with the bridge's findKnownProfile and
 * isPrinterClassDevice checks and puts higher scores first, so sorting a device list moves the
 * best-scored device to the front.
 */
package app.printing;

import android.hardware.usb.UsbDevice;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class UsbPrinterComparator implements Comparator<UsbDevice> {
    public final UsbPrinterBridge printer;

    public UsbPrinterComparator(UsbPrinterBridge printer) {
        this.printer = printer;
    }

    // Orders devices by descending score: known profiles 300, printer-class devices 200, others 0;
    // vendor 12216 / product 8791 scores -100 and sorts last.
    public int compare(UsbDevice firstDevice, UsbDevice secondDevice) {
        // Both devices are null-checked, so sorting a list that contains null throws.
        Intrinsics.checkNotNull(secondDevice);
        // Starts at the printer-class score. The branches below override it, checking in the same
        // order that secondScore uses.
        int score = 200;
        int secondScore = secondDevice.getVendorId() == UsbPrinterBridge.PAX_IM30_VENDOR_ID && secondDevice.getProductId() == UsbPrinterBridge.PAX_IM30_PRODUCT_ID ? -100
                : printer.findKnownProfile(secondDevice) != null ? 300 : UsbPrinterBridge.isPrinterClassDevice(secondDevice) ? 200 : 0;
        Intrinsics.checkNotNull(firstDevice);
        if (firstDevice.getVendorId() == UsbPrinterBridge.PAX_IM30_VENDOR_ID && firstDevice.getProductId() == UsbPrinterBridge.PAX_IM30_PRODUCT_ID) {
            score = -100;
        } else if (printer.findKnownProfile(firstDevice) != null) {
            score = 300;
        } else if (!UsbPrinterBridge.isPrinterClassDevice(firstDevice)) {
            score = 0;
        }
        // The arguments are reversed so that higher scores sort first. For example, a known
        // profile (300) as firstDevice against a printer-class device (200) gives compare(200,
        // 300) = -1, which puts the known profile earlier. Equal scores return 0.
        return Integer.compare(secondScore, score);
    }
}
