/*
 * Identifies a USB print target by device name, the index of an interface on that device and the
 * index of an output endpoint within that interface. UsbPermissionReceiver stores it as the
 * bridge's active target once initializeUsb accepts it.
 */
package app.printing;

import kotlin.jvm.internal.Intrinsics;

public final class UsbPrinterTarget {
    public final String deviceName;
    public final int interfaceIndex;
    public final int outEndpointIndex;

    /**
     * The constructor takes both indexes first and the name last, unlike the field order. Because
     * both indexes are ints, swapping them still compiles, so callers must keep interface before
     * endpoint.
     */
    public UsbPrinterTarget(int interfaceIndex, int outEndpointIndex, String deviceName) {
        this.deviceName = deviceName;
        this.interfaceIndex = interfaceIndex;
        this.outEndpointIndex = outEndpointIndex;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UsbPrinterTarget)) {
            return false;
        }
        UsbPrinterTarget usbPrinterTarget = (UsbPrinterTarget) other;
        if (!Intrinsics.areEqual(this.deviceName, usbPrinterTarget.deviceName)) {
            return false;
        }
        if (this.interfaceIndex != usbPrinterTarget.interfaceIndex) {
            return false;
        }
        return this.outEndpointIndex == usbPrinterTarget.outEndpointIndex;
    }

    public int hashCode() {
        // The hash follows the equals field order: name, interface index, then endpoint index.
        return (((this.deviceName.hashCode() * 31) + Integer.hashCode(this.interfaceIndex)) * 31) + Integer.hashCode(this.outEndpointIndex);
    }

    public String toString() {
        return "UsbPrinterTarget(deviceName=" + this.deviceName + ", interfaceIndex=" + this.interfaceIndex + ", outEndpointIndex=" + this.outEndpointIndex + ")";
    }
}
