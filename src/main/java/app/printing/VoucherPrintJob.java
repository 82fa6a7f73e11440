package app.printing;

import kotlin.jvm.internal.Intrinsics;

/**
 * A print job made of an app name, a code and the body text. The code labels retries as "ticket
 * <code>", and the test print uses "PRUEBA USB". Only text is null-checked here; a null appName or
 * code hashes as 0.
 */
public final class VoucherPrintJob {
    public final String appName;
    public final String code;
    public final String text;

    public VoucherPrintJob(String appName, String code, String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.appName = appName;
        this.code = code;
        this.text = text;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VoucherPrintJob)) {
            return false;
        }
        VoucherPrintJob voucherPrintJob = (VoucherPrintJob) other;
        if (!Intrinsics.areEqual(this.appName, voucherPrintJob.appName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.code, voucherPrintJob.code)) {
            return false;
        }
        return Intrinsics.areEqual(this.text, voucherPrintJob.text);
    }

    public int hashCode() {
        return ((((this.appName == null ? 0 : this.appName.hashCode()) * 31) + (this.code == null ? 0 : this.code.hashCode())) * 31) + this.text.hashCode();
    }

    public String toString() {
        return "VoucherPrintJob(appName=" + this.appName + ", code=" + this.code + ", text=" + this.text + ")";
    }
}
