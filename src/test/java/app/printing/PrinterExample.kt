/*
 * Runs the whole printer flow once and prints each answer for reading. It prepares without
 * permission, grants it, prints a test voucher and a voucher, then dumps the status logs and every
 * byte the printer received. It asserts nothing.
 */
package app.printing

import app.printing.PrinterShadow.Companion.call
import app.printing.PrinterShadow.Companion.plugIn
import app.printing.PrinterShadow.Companion.received
import com.example.pandapos_self_service.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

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

        // Android grants the permission and answers through the bridge's PendingIntent.
        PrinterShadow.answerPermission(activity, plugIn(name, hasPermission = true), true)
        println("permission granted: ready=${activity.printerBridge.currentStatus().ready}")

        show("printTestVoucher", call(handler, "printTestVoucher", mapOf("appName" to "Caja 1")))
        show("printVoucher", call(handler, "printVoucher", mapOf("jobName" to "Venta", "ticket" to "A12", "text" to "Ticket A12\nTotal: 4.990")))
        val status = call(handler, "getPrinterDebugStatus")
        show("getPrinterDebugStatus", status)
        (status.last["logs"] as List<*>).forEach { println("  $it") }
        println("printer received ${received.size()} bytes:")
        // Decoded with the bridge's own charset so accented text shows as printed, and each init
        // sequence is shown as [ESC @].
        println(String(received.toByteArray(), UsbPrinterBridge.charset).replace("\u001B@", "[ESC @]"))
    }

    /**
     * The logs are dropped from each answer here and printed separately, one per line.
     */
    private fun show(method: String, answers: Answers) = println("$method -> ${answers.last - "logs"}")
}
