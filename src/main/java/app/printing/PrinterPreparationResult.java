/*
 * Result of a printer readiness check: a ready flag, a backend name, a message, a device path and
 * a list of log entries. toMap turns it into a five-entry map keyed by field name, which
 * PrinterChannelHandler sends back as its reply. Equality and hashing cover all five fields.
 */
package app.printing;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PrinterPreparationResult {
    public final boolean ready;
    public final String backend;
    public final String message;
    public final String devicePath;
    /**
     * logs is a raw List, so its element type is not fixed by this class.
     */
    public final List logs;

    public PrinterPreparationResult(boolean ready, String backend, String message, String devicePath, List logs) {
        // Only message is checked for null in the constructor.
        Intrinsics.checkNotNullParameter(message, "message");
        this.ready = ready;
        this.backend = backend;
        this.message = message;
        this.devicePath = devicePath;
        this.logs = logs;
    }

    /**
     * The ready flag is boxed with Boolean.valueOf. A null backend or devicePath becomes a null
     * value under its key rather than a missing key, so the map always has exactly these five
     * keys.
     */
    public final Map toMap() {
        Pair[] pair = new Pair[5];
        pair[0] = new Pair("ready", Boolean.valueOf(this.ready));
        pair[1] = new Pair("backend", this.backend);
        pair[2] = new Pair("message", this.message);
        pair[3] = new Pair("devicePath", this.devicePath);
        pair[4] = new Pair("logs", this.logs);
        return MapsKt.mapOf(pair);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrinterPreparationResult)) {
            return false;
        }
        PrinterPreparationResult printerPreparationResult = (PrinterPreparationResult) other;
        if (this.ready != printerPreparationResult.ready) {
            return false;
        }
        if (!Intrinsics.areEqual(this.backend, printerPreparationResult.backend)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, printerPreparationResult.message)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.devicePath, printerPreparationResult.devicePath)) {
            return false;
        }
        return Intrinsics.areEqual(this.logs, printerPreparationResult.logs);
    }

    public int hashCode() {
        // Only devicePath has an explicit null case, and a null devicePath hashes as 0.
        int hash = ((((((Boolean.hashCode(this.ready) * 31) + this.backend.hashCode()) * 31) + this.message.hashCode()) * 31) + (this.devicePath == null ? 0 : this.devicePath.hashCode())) * 31;
        return hash + this.logs.hashCode();
    }

    public String toString() {
        return "PrinterPreparationResult(ready=" + this.ready + ", backend=" + this.backend + ", message=" + this.message + ", devicePath=" + this.devicePath + ", logs=" + this.logs + ")";
    }
}
