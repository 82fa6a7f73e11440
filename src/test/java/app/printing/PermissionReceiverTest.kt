/*
 * Checks the USB permission round trip. A job requested while permission is pending waits in the
 * bridge's queue, and the broadcast answer either initializes the printer and prints the job or
 * fails every queued job. Attach and detach broadcasts must also reach the monitor's listener.
 */
package app.printing

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import app.printing.PrinterShadow.Companion.call
import app.printing.PrinterShadow.Companion.plugIn
import app.printing.PrinterShadow.Companion.received
import com.example.pandapos_self_service.MainActivity
import g0.c_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionReceiverTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val name = "/dev/bus/usb/001/002"

    // Queues a voucher behind the permission request, then answers it.
    private fun answerPermission(granted: Boolean, device: UsbDevice?): Answers {
        plugIn(name, hasPermission = false)
        call(activity.channelHandler, "preparePrinter")
        val voucher = call(activity.channelHandler, "printVoucher", mapOf("ticket" to "A12", "text" to "Hola"))
        // No answer yet: the voucher reply arrives later, through this same Answers object, once
        // the permission broadcast is handled.
        assertTrue(voucher.answers.isEmpty())
        // Re-plugging with permission also resets received, so only bytes written after the grant
        // are captured.
        if (granted) plugIn(name, hasPermission = true)
        PrinterShadow.answerPermission(activity, device, granted)
        return voucher
    }

    @Test
    fun grantedPermissionInitializesAndPrintsQueuedJob() {
        // The device argument is built before the helper runs, so the helper's own plugIn calls
        // set the permission state that counts.
        val voucher = answerPermission(true, plugIn(name, hasPermission = false))
        assertEquals(true, (voucher.last)["success"])
        val status = activity.printerBridge.currentStatus()
        assertEquals(true, status.ready)
        assertEquals("Orden de impresion enviada automaticamente por USB.", status.message)
        assertEquals(UsbPrinterTarget(0, 0, name), activity.printerBridge.activeUsbTarget)
        assertTrue(activity.printerBridge.pendingJobs.isEmpty())
        val init = String(UsbPrinterBridge.initCommand, Charsets.ISO_8859_1)
        // Two init commands: one when the granted device is initialized and one opening the queued
        // job, then the text with its trailing blank line.
        assertEquals(init + init + "Hola\n\n", String(received.toByteArray(), Charsets.ISO_8859_1))
    }

    @Test
    fun deniedOrMissingDeviceFailsQueuedJobs() {
        val denied = answerPermission(false, plugIn(name, hasPermission = false)).last
        assertEquals(false, denied["success"])
        assertEquals("Se detecto una impresora USB, pero Android no concedio permiso para usarla.", denied["message"])
        assertEquals(false, activity.printerBridge.currentStatus().ready)

        // Granted, but with no device extra: the job still fails, the pending device is cleared
        // and the queue is emptied.
        val noDevice = answerPermission(true, null).last
        assertEquals(false, noDevice["success"])
        assertEquals(null, activity.printerBridge.pendingPermissionDevice)
        assertTrue(activity.printerBridge.pendingJobs.isEmpty())
    }

    @Test
    fun attachAndDetachAreForwardedToTheMonitorListener() {
        val events = mutableListOf<Any?>()
        val monitor = c_2("UsbSerial", c_2.Listener { events += it })
        val receiver = UsbPermissionReceiver(1, monitor)
        val device = plugIn(name, hasPermission = false)
        val context: Context = activity
        receiver.onReceive(context, Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        receiver.onReceive(context, Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // An attach with no device extra is dropped, so only two events arrive. Each event is a
        // map holding the action under event and the device name.
        receiver.onReceive(context, Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertEquals(listOf(UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED), events.map { (it as Map<*, *>)["event"] })
        assertEquals(name, (events[0] as Map<*, *>)["deviceName"])

        // With the listener cleared, a further attach is ignored and nothing throws.
        monitor.j = null
        receiver.onReceive(context, Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        assertEquals(2, events.size)
    }
}
