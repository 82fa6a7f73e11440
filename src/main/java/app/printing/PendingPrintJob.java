/*
 * Pairs a VoucherPrintJob with the k_2 result that goes with it. When USB permission is granted
 * and the printer initializes, UsbPermissionReceiver hands both to printTicket. Equality compares
 * both fields.
 */
package app.printing;

import r0.k_2;

public final class PendingPrintJob {
    public final VoucherPrintJob job;
    public final k_2 result;

    public PendingPrintJob(VoucherPrintJob job, k_2 result) {
        this.job = job;
        this.result = result;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingPrintJob)) {
            return false;
        }
        PendingPrintJob pendingPrintJob = (PendingPrintJob) other;
        if (!this.job.equals(pendingPrintJob.job)) {
            return false;
        }
        return this.result.equals(pendingPrintJob.result);
    }

    public int hashCode() {
        // Hash follows the equals fields, job first and then result.
        return (this.job.hashCode() * 31) + this.result.hashCode();
    }

    public String toString() {
        return "PendingPrintJob(job=" + this.job + ", result=" + this.result + ")";
    }
}
