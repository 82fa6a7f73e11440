/*
 * Routes method calls by name to the owning MainActivity's UsbPrinterBridge. preparePrinter and
 * getPrinterDebugStatus reply with a map from toMap. The two voucher methods pass the raw
 * arguments on. The test method builds a fixed test voucher itself and sends it through
 * printTicket.
 */
package app.printing;

import M.Q_2;

import android.util.Log;

import com.example.pandapos_self_service.MainActivity;

import i0.x_2;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import r0.k_2;
import s0.n_2;

/**
 * Handles the printer method calls of a {@link MainActivity} owner, and also serves as the reply
 * handler for key event messages when the owner is another handler wrapping an {@link x_2}.
 */
public final class PrinterChannelHandler implements n_2, s0.c_2 {
    public final Object owner;

    public PrinterChannelHandler(Object owner) {
        this.owner = owner;
    }

    public void j(Q_2 call, k_2 result) {
        // The cast happens before the method name is read, so calling j on a handler whose owner
        // is not a MainActivity throws ClassCastException, even for an unknown method.
        MainActivity context = (MainActivity) this.owner;
        Intrinsics.checkNotNullParameter(call, "call");
        Object arguments = call.g;
        String method = (String) call.f;
        // A null method name goes to result.b(), the same as any unknown name in the default
        // branch.
        if (method == null) {
            result.b();
            return;
        }
        switch (method) {
            case "preparePrinter": {
                UsbPrinterBridge printerBridge = context.getPrinterBridge();
                // Only preparePrinter runs diagnose(true); getPrinterDebugStatus reads
                // currentStatus without running a check.
                result.d(printerBridge.diagnose(true).toMap());
                return;
            }
            case "getPrinterDebugStatus": {
                UsbPrinterBridge printerBridge = context.getPrinterBridge();
                result.d(printerBridge.currentStatus().toMap());
                return;
            }
            // printText and printVoucher share one path, and the arguments object is passed to
            // printVoucher without any parsing here.
            case "printText":
            case "printVoucher": {
                UsbPrinterBridge printerBridge = context.getPrinterBridge();
                printerBridge.printVoucher(arguments, result);
                return;
            }
            case "printTestVoucher": {
                UsbPrinterBridge printerBridge = context.getPrinterBridge();
                // A non-map argument, a missing key and a blank value all fall back to
                // "TiendaFacil". For example, {"appName": "  Kiosco  "} gives "Kiosco", while
                // {"appName": "   "} gives "TiendaFacil".
                Map args = arguments instanceof Map ? (Map) arguments : null;
                Object value = args != null ? args.get("appName") : null;
                String text = value != null ? value.toString() : null;
                String appName = text == null ? null : StringsKt.trim(text).toString();
                if (appName == null) {
                    appName = "";
                }
                if (StringsKt.isBlank(appName)) {
                    appName = "TiendaFacil";
                }
                // One Date instance feeds both the date and the time lines, so they show the same
                // instant.
                Date date = new Date();
                List<String> lines = CollectionsKt.listOf(new String[]{"TiendaFacil Autoservicio", "Prueba directa de impresora", "Fecha: " + printerBridge.dateFormat.format(date), "Hora: " + printerBridge.stampFormat.format(date), "", "Si este comprobante sale impreso, la impresora y el canal USB/serial quedaron operativos."});
                String voucherText = String.join("\n", lines);
                // The test print always uses the code "PRUEBA USB" and the label "prueba de
                // impresion".
                printerBridge.printTicket(new VoucherPrintJob(appName, "PRUEBA USB", voucherText), "prueba de impresion", result);
                return;
            }
            default:
                result.b();
        }
    }

    // Reply to a key event message: reports whether the framework handled the event.
    public void n(Object reply) {
        // Here owner must be another PrinterChannelHandler, whose own owner must be an x_2; both
        // casts are unconditional.
        PrinterChannelHandler handler = (PrinterChannelHandler) this.owner;
        // Stays false when the reply is null or its "handled" value cannot be read as a boolean,
        // so x_2.a receives false in those cases.
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((x_2) handler.owner).a(handled);
    }
}
