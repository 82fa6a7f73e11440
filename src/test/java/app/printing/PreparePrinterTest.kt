/*
 * Checks how preparePrinter picks a backend. Known USB profiles come first, then printer-class
 * devices, then any other device with a bulk OUT endpoint; the terminal and HID devices are
 * skipped, and a configured serial port is used when no USB device fits. A ready backend has been
 * sent the init command.
 */
package app.printing

import android.hardware.usb.UsbConstants
import app.printing.PrinterShadow.Companion.call
import app.printing.PrinterShadow.Companion.contextWithConfig
import app.printing.PrinterShadow.Companion.plugIn
import app.printing.PrinterShadow.Companion.received
import com.example.pandapos_self_service.MainActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreparePrinterTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun usbPrinterAsksForPermissionThenReceivesInit() {
        plugIn("/dev/bus/usb/001/002", hasPermission = false)
        val asking = call(activity.channelHandler, "preparePrinter").last
        assertEquals(false, asking["ready"])
        assertEquals("usb", asking["backend"])
        assertEquals("Impresora USB detectada. Solicitando permiso del sistema para usarla.", asking["message"])
        // The bridge remembers which device it asked about. Asking again after the grant finds
        // permission and initializes that device.
        assertEquals("/dev/bus/usb/001/002", activity.printerBridge.pendingPermissionDevice)

        plugIn("/dev/bus/usb/001/002", hasPermission = true)
        val ready = call(activity.channelHandler, "preparePrinter").last
        assertEquals(true, ready["ready"])
        assertEquals("usb", ready["backend"])
        assertEquals("/dev/bus/usb/001/002", ready["devicePath"])
        // Exactly one init command reached the printer since the re-plug, so connecting writes
        // init once.
        assertArrayEquals(UsbPrinterBridge.initCommand, received.toByteArray())
    }

    @Test
    fun devicesAreOrderedKnownProfileThenPrinterClassThenOthersWithTheTerminalLast() {
        val bridge = activity.printerBridge
        // The terminal gets the default printer-class interface yet still sorts last, so its
        // vendor and product ids outrank the interface class.
        val terminal = plugIn("/dev/bus/usb/001/001", true, UsbPrinterBridge.PAX_IM30_VENDOR_ID, UsbPrinterBridge.PAX_IM30_PRODUCT_ID)
        val other = plugIn("/dev/bus/usb/001/002", true, 1, 2, UsbConstants.USB_CLASS_VENDOR_SPEC)
        val printerClass = plugIn("/dev/bus/usb/001/003", true)
        val known = plugIn("/dev/bus/usb/001/004", true, 8137, 8214, UsbConstants.USB_CLASS_VENDOR_SPEC)
        // The known ids sit on a vendor-specific interface but sort first, because a configured
        // profile matches them.
        val sorted = listOf(terminal, other, printerClass, known).sortedWith(UsbPrinterComparator(bridge))
        assertEquals(listOf(known, printerClass, other, terminal), sorted)
    }

    @Test
    fun theTerminalIsSkippedAndHidDevicesAreNoFallback() {
        val port = File.createTempFile("ttyS", null).apply { deleteOnExit() }
        // Replacing printerBridge takes effect because the handler reads the activity's current
        // bridge. The temp file serves as an existing serial port.
        activity.printerBridge = UsbPrinterBridge(contextWithConfig("""{"serialPorts": ["${port.path}"]}"""))
        plugIn("/dev/bus/usb/001/001", true, UsbPrinterBridge.PAX_IM30_VENDOR_ID, UsbPrinterBridge.PAX_IM30_PRODUCT_ID)
        plugIn("/dev/bus/usb/001/002", true, 1, 2, UsbConstants.USB_CLASS_HID)
        val serial = call(activity.channelHandler, "preparePrinter").last
        assertEquals(true, serial["ready"])
        assertEquals("serial", serial["backend"])
        assertEquals(port.path, serial["devicePath"])
        // Neither USB device was written to, and the serial file holds exactly the init command.
        assertEquals(0, received.size())
        assertArrayEquals(UsbPrinterBridge.initCommand, port.readBytes())
    }

    @Test
    fun genericBulkOutDeviceIsUsedAsFallback() {
        // A vendor-specific device with unknown ids is still used, because its interface holds a
        // bulk OUT endpoint.
        plugIn("/dev/bus/usb/001/002", true, 1, 2, UsbConstants.USB_CLASS_VENDOR_SPEC)
        val ready = call(activity.channelHandler, "preparePrinter").last
        assertEquals(true, ready["ready"])
        assertArrayEquals(UsbPrinterBridge.initCommand, received.toByteArray())
    }

    @Test
    fun withoutUsbOrSerialPrinterNoneIsReady() {
        activity.printerBridge = UsbPrinterBridge(contextWithConfig("""{"serialPorts": ["/nonexistent/ttyS9"]}"""))
        val none = call(activity.channelHandler, "preparePrinter").last
        assertFalse(none["ready"] as Boolean)
        assertEquals("none", none["backend"])
        // With no serial path present, the backend is none and the log names the missing port.
        assertTrue((none["logs"] as List<*>).any { it.toString().endsWith("Serial /nonexistent/ttyS9: no existe.") })
    }
}
