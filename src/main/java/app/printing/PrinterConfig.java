/*
 * Immutable printer settings: the USB vendor and product pairs treated as known profiles, a list
 * of serial device paths, and a USB chunk size and a timeout in milliseconds. The static lists
 * hold the default single profile and eight serial paths. Equality and hashing cover all four
 * instance fields.
 */
package app.printing;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PrinterConfig {
    /**
     * The only default profile, given as decimal vendor and product IDs.
     */
    public static final List<KnownUsbPrinterProfile> defaultUsbPrinterProfiles = CollectionsKt.listOf(new KnownUsbPrinterProfile(8137, 8214, "POS Receipt Printer / Sewoo CB125"));
    /**
     * Eight paths in a fixed order: four ttyS ports, then two ttyUSB ports, then two ttyMT ports.
     */
    public static final List<String> defaultSerialPorts = CollectionsKt.listOf(new String[]{"/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4", "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyMT1", "/dev/ttyMT2"});
    public final List<KnownUsbPrinterProfile> usbPrinterProfiles;
    public final List<String> serialPorts;
    public final int usbChunkSize;
    public final int usbTimeoutMs;

    /**
     * Only the two lists are checked for null. Chunk size and timeout are stored as given, so zero
     * or negative values are not rejected here.
     */
    public PrinterConfig(List<KnownUsbPrinterProfile> usbPrinterProfiles, List<String> serialPorts, int usbChunkSize, int usbTimeoutMs) {
        Intrinsics.checkNotNullParameter(usbPrinterProfiles, "usbPrinterProfiles");
        Intrinsics.checkNotNullParameter(serialPorts, "serialPorts");
        this.usbPrinterProfiles = usbPrinterProfiles;
        this.serialPorts = serialPorts;
        this.usbChunkSize = usbChunkSize;
        this.usbTimeoutMs = usbTimeoutMs;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrinterConfig)) {
            return false;
        }
        PrinterConfig printerConfig = (PrinterConfig) other;
        if (!Intrinsics.areEqual(this.usbPrinterProfiles, printerConfig.usbPrinterProfiles)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.serialPorts, printerConfig.serialPorts)) {
            return false;
        }
        if (this.usbChunkSize != printerConfig.usbChunkSize) {
            return false;
        }
        return this.usbTimeoutMs == printerConfig.usbTimeoutMs;
    }

    public int hashCode() {
        // Combines the fields with multiplier 31 in the same order that equals compares them.
        return (((((this.usbPrinterProfiles.hashCode() * 31) + this.serialPorts.hashCode()) * 31) + Integer.hashCode(this.usbChunkSize)) * 31) + Integer.hashCode(this.usbTimeoutMs);
    }

    public String toString() {
        return "PrinterConfig(usbPrinterProfiles=" + this.usbPrinterProfiles + ", serialPorts=" + this.serialPorts + ", usbChunkSize=" + this.usbChunkSize + ", usbTimeoutMs=" + this.usbTimeoutMs + ")";
    }
}
