package app.printing

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import app.printing.PrinterShadow.Companion.call
import app.printing.PrinterShadow.Companion.plugIn
import app.printing.PrinterShadow.Companion.received
import com.example.pandapos_self_service.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start's example: Robolectric is the Android host, this class plays the engine, and
// PrinterShadow is the USB receipt printer.
@RunWith(RobolectricTestRunner::class)
class PrinterExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val handler = activity.channelHandler
        val name = "/dev/bus/usb/001/002"
        plugIn(name, hasPermission = false)
        show("preparePrinter", call(handler, "preparePrinter"))

        // Android's answer to the permission request: the bridge's PendingIntent with the device filled in.
        val device = plugIn(name, hasPermission = true)
        val request = Intent("com.example.pandapos_self_service.USB_PRINTER_PERMISSION").setPackage(activity.packageName)
        PendingIntent.getBroadcast(activity, 0, request, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(activity, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        shadowOf(Looper.getMainLooper()).idle()
        println("permission granted: ready=${activity.printerBridge.currentStatus().ready}")

        show("printTestVoucher", call(handler, "printTestVoucher", mapOf("appName" to "Caja 1")))
        show("printVoucher", call(handler, "printVoucher", mapOf("jobName" to "Venta", "ticket" to "A12", "text" to "Ticket A12\nTotal: 4.990")))
        val status = call(handler, "getPrinterDebugStatus")
        show("getPrinterDebugStatus", status)
        (status.last["logs"] as List<*>).forEach { println("  $it") }
        println("printer received ${received.size()} bytes:")
        println(String(received.toByteArray(), UsbPrinterBridge.charset).replace("\u001B@", "[ESC @]"))
    }

    private fun show(method: String, answers: Answers) = println("$method -> ${answers.last - "logs"}")
}
