/*
 * Value type naming a USB device by vendor ID and product ID, plus a display label. Equality and
 * hashing cover all three fields, so two profiles with the same IDs but different labels are not
 * equal.
 */
package app.printing;

import kotlin.jvm.internal.Intrinsics;

public final class KnownUsbPrinterProfile {
    public final int vendorId;
    public final int productId;
    public final String label;

    public KnownUsbPrinterProfile(int vendorId, int productId, String label) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.label = label;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KnownUsbPrinterProfile)) {
            return false;
        }
        KnownUsbPrinterProfile knownUsbPrinterProfile = (KnownUsbPrinterProfile) other;
        if (this.vendorId != knownUsbPrinterProfile.vendorId) {
            return false;
        }
        if (this.productId != knownUsbPrinterProfile.productId) {
            return false;
        }
        // The label comparison treats two null labels as equal.
        return Intrinsics.areEqual(this.label, knownUsbPrinterProfile.label);
    }

    public int hashCode() {
        // Combines the fields with multiplier 31 in the same order that equals checks them, so
        // equal profiles always hash the same.
        return (((Integer.hashCode(this.vendorId) * 31) + Integer.hashCode(this.productId)) * 31) + this.label.hashCode();
    }

    public String toString() {
        return "KnownUsbPrinterProfile(vendorId=" + this.vendorId + ", productId=" + this.productId + ", label=" + this.label + ")";
    }
}
