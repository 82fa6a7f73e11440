/*
 * Holds a UsbDeviceConnection together with a UsbInterface and a UsbEndpoint on that connection.
 * close releases the interface and then closes the connection, so the session cannot be used for
 * transfers after close. Equality and hashing compare the three framework objects with their own
 * equals and hashCode.
 */
package app.printing;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.Closeable;

import kotlin.jvm.internal.Intrinsics;

public final class UsbPrinterSession implements Closeable {
    public final UsbDeviceConnection connection;
    public final UsbInterface usbInterface;
    public final UsbEndpoint endpoint;

    public UsbPrinterSession(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpoint) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.endpoint = endpoint;
    }

    public void close() {
        // Errors while releasing the interface are ignored; the connection is closed regardless.
        try {
            this.connection.releaseInterface(this.usbInterface);
        } catch (Throwable th) {
        }
        // This runs after the release attempt, so the interface is released while the connection
        // is still open.
        this.connection.close();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UsbPrinterSession)) {
            return false;
        }
        UsbPrinterSession usbPrinterSession = (UsbPrinterSession) other;
        if (!Intrinsics.areEqual(this.connection, usbPrinterSession.connection)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.usbInterface, usbPrinterSession.usbInterface)) {
            return false;
        }
        return Intrinsics.areEqual(this.endpoint, usbPrinterSession.endpoint);
    }

    public int hashCode() {
        // Combines the fields with multiplier 31 in the same order that equals compares them.
        return (((this.connection.hashCode() * 31) + this.usbInterface.hashCode()) * 31) + this.endpoint.hashCode();
    }

    public String toString() {
        return "UsbPrinterSession(connection=" + this.connection + ", usbInterface=" + this.usbInterface + ", endpoint=" + this.endpoint + ")";
    }
}
