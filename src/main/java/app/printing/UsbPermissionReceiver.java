/*
 * Broadcast receiver whose constructor type chooses both the branch in onReceive and the class
 * that owner is cast to. In the permission branch it reads the device and the grant flag from the
 * intent. On success it resolves a UsbPrinterTarget, initializes it, stores it as the bridge's
 * active target and reprints the queued jobs. Each failure updates the bridge status and fails all
 * queued jobs with the same message. In the other branch, attach and detach broadcasts become a
 * map tagged with the event and are passed to usbMonitor.j.a.
 */
package app.printing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

// Type 0 handles the USB printer permission response for a UsbPrinterBridge;
// any other type forwards USB attach/detach events for a g0.c_2 monitor.
public final class UsbPermissionReceiver extends BroadcastReceiver {
    /**
     * 0 selects the permission branch and any other value selects the monitor branch. owner must
     * be of the matching class, or the cast in onReceive throws.
     */
    public final int type;
    public final Object owner;

    public UsbPermissionReceiver(int type, Object owner) {
        this.type = type;
        this.owner = owner;
    }

    public void onReceive(Context context, Intent intent) {
        switch (type) {
            case 0:
                UsbPrinterBridge owner = (UsbPrinterBridge) this.owner;
                Intrinsics.checkNotNullParameter(context, "receiverContext");
                Intrinsics.checkNotNullParameter(intent, "intent");
                // Only this action is processed; an intent with any other action returns without
                // changing the bridge.
                if (Intrinsics.areEqual(intent.getAction(), "com.example.pandapos_self_service.USB_PRINTER_PERMISSION")) {
                    UsbDevice device;
                    // The typed overload exists only from API 33, so older versions use the
                    // untyped getParcelableExtra. Both return null when the extra is absent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = AndroidSdkHelper.getUsbDeviceExtra(intent);
                    } else {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
                    // The default is false, so an intent without the grant flag is treated as a
                    // denial.
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // The name used in the log and status is the device's own name, or else
                    // pendingPermissionDevice, or else "desconocido" when both are null.
                    String deviceName = device != null && device.getDeviceName() != null ? device.getDeviceName() : owner.pendingPermissionDevice != null ? owner.pendingPermissionDevice : "desconocido";

                    owner.log("Respuesta de permiso USB recibida. device=" + deviceName + " granted=" + granted);
                    // Cleared before branching, so it is reset whether permission was granted or
                    // not.
                    owner.pendingPermissionDevice = null;
                    // A grant that arrives without a device in the intent takes the denial branch.
                    if (granted && device != null) {
                        UsbPrinterTarget target = owner.findBulkOutCandidate(device);
                        if (target == null) {
                            owner.updateStatus(false, "usb", "Android concedio permiso, pero no se encontro un canal de impresion USB compatible.", deviceName);
                            UsbPrinterBridge.failPendingJobs(owner, "Android concedio permiso, pero no se encontro un canal de impresion USB compatible.");
                        } else {
                            String targetDeviceName = target.deviceName;
                            boolean initialized = owner.initializeUsb(target);
                            if (initialized) {
                                // activeUsbTarget is set only after initializeUsb succeeds, so a
                                // failed initialization leaves it unchanged.
                                owner.activeUsbTarget = target;
                                owner.updateStatus(true, "usb", "Impresora USB lista para usar en " + targetDeviceName + ".", targetDeviceName);
                                ArrayList<PendingPrintJob> pendingJobs = owner.pendingJobs;
                                if (!pendingJobs.isEmpty()) {
                                    owner.log("Se reintentaran " + pendingJobs.size() + " impresion(es) pendientes.");
                                    // The queue is copied and cleared before the loop, so any job
                                    // added to pendingJobs during the loop goes into the emptied
                                    // list rather than changing the list being iterated, which
                                    // would throw ConcurrentModificationException.
                                    List<PendingPrintJob> snapshot = CollectionsKt.toList(pendingJobs);
                                    pendingJobs.clear();

                                    for (PendingPrintJob pendingJob : snapshot) {
                                        VoucherPrintJob printJob = pendingJob.job;
                                        // Each retry reports to the result stored with its job;
                                        // for example, a job with code "A12" is labelled "ticket
                                        // A12".
                                        owner.printTicket(printJob, "ticket ".concat(printJob.code), pendingJob.result);
                                    }
                                }
                            } else {
                                owner.updateStatus(false, "usb", "No fue posible inicializar la impresora USB detectada.", targetDeviceName);
                                UsbPrinterBridge.failPendingJobs(owner, "No fue posible inicializar la impresora USB detectada.");
                            }
                        }
                    } else {
                        owner.updateStatus(false, "usb", "Se detecto una impresora USB, pero Android no concedio permiso para usarla.", deviceName);
                        UsbPrinterBridge.failPendingJobs(owner, "Se detecto una impresora USB, pero Android no concedio permiso para usarla.");
                    }
                }
                return;
            default:
                g0.c_2 usbMonitor = (g0.c_2) this.owner;
                // The monitor's tag is used only for the log output below.
                String tag = usbMonitor.e;
                String action = intent.getAction();
                // A null action, or any action other than attach or detach, falls through and does
                // nothing.
                if (action != null) {
                    switch (action) {
                        case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                            Log.d(tag, "ACTION_USB_ATTACHED");
                            // Events are dropped while usbMonitor.j is null.
                            if (usbMonitor.j != null) {
                                UsbDevice device;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    device = AndroidSdkHelper.getUsbDeviceExtra(intent);
                                } else {
                                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                }

                                if (device != null) {
                                    HashMap map = usbMonitor.d(device);
                                    // The map from usbMonitor.d gets an "event" key holding the
                                    // attach action before it is passed to j.a.
                                    map.put("event", UsbManager.ACTION_USB_DEVICE_ATTACHED);
                                    usbMonitor.j.a(map);
                                } else {
                                    Log.e(tag, "ACTION_USB_ATTACHED but no EXTRA_DEVICE");
                                }
                            }
                            break;

                        // Mirrors the attach branch and differs only in the action that is logged
                        // and stored under "event".
                        case UsbManager.ACTION_USB_DEVICE_DETACHED:
                            Log.d(tag, "ACTION_USB_DETACHED");
                            if (usbMonitor.j != null) {
                                UsbDevice device;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    device = AndroidSdkHelper.getUsbDeviceExtra(intent);
                                } else {
                                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                                }

                                if (device != null) {
                                    HashMap map = usbMonitor.d(device);
                                    map.put("event", UsbManager.ACTION_USB_DEVICE_DETACHED);
                                    usbMonitor.j.a(map);
                                } else {
                                    Log.e(tag, "ACTION_USB_DETACHED but no EXTRA_DEVICE");
                                }
                            }
                            break;

                    }
                }
            return;
        }
    }
}
