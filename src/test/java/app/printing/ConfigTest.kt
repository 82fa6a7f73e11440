/*
 * Checks how the bridge reads its JSON config asset. Entries are kept only when valid, limits
 * below a floor are raised, and a missing, blank, unparsable or all-invalid config falls back to
 * the defaults. loadedLine picks the single log line that sums up what was loaded.
 */
package app.printing

import android.hardware.usb.UsbConstants
import app.printing.PrinterShadow.Companion.contextWithConfig
import app.printing.PrinterShadow.Companion.plugIn
import app.printing.PrinterShadow.Companion.timeouts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private fun loadedLine(bridge: UsbPrinterBridge) =
        bridge.currentStatus().logs.map { it.toString() }.single { "Configuracion de impresora cargada" in it }

    @Test
    fun printerObjectDropsInvalidEntriesAndRaisesLimits() {
        val bridge = UsbPrinterBridge(contextWithConfig(
            """{"printer": {"usbPrinterProfiles": [{"vendorId": 0, "productId": 5}, {"vendorId": 7, "productId": 8}],
               "serialPorts": [" /nonexistent/ttyS9 ", ""], "usbChunkSize": 1, "usbTimeoutMs": 1}}""",
        ))
        // Of the two profiles only vendor 7, product 8 survives (vendorId 0 is dropped), and the
        // port list keeps just the trimmed path, with the empty entry dropped.
        assertTrue(loadedLine(bridge).endsWith("usbProfiles=1 serialPorts=/nonexistent/ttyS9."))
        val printer = plugIn("/dev/bus/usb/001/002", true, 7, 8, UsbConstants.USB_CLASS_VENDOR_SPEC)
        assertEquals("USB ESC/POS Printer", bridge.findKnownProfile(printer)!!.label)
        assertNull(bridge.findKnownProfile(plugIn("/dev/bus/usb/001/003", true, 8137, 8214)))

        bridge.diagnose(true)
        val answers = Answers()
        bridge.printTicket(VoucherPrintJob("app", "A1", "x".repeat(300)), "voucher A1", answers)
        assertEquals(true, answers.last["success"])
        // usbChunkSize 1 and usbTimeoutMs 1 were raised: the first write carries 256 bytes of a
        // 311-byte payload, and every bulk transfer used a 500 ms timeout.
        assertTrue(bridge.currentStatus().logs.any { it.toString().endsWith("enviados 256 bytes, offset actual 256/311.") })
        assertEquals(setOf(500), timeouts.toSet())
    }

    @Test
    fun missingBlankBrokenOrEmptyConfigGivesDefaults() {
        val printer = plugIn("/dev/bus/usb/001/002", true, 8137, 8214)
        // The last case parses but holds only invalid entries (vendorId -1, a blank port), and it
        // still ends with the default profile and ports rather than empty lists.
        for (json in listOf(null, "  ", "{", """{"usbPrinterProfiles": [{"vendorId": -1, "productId": 2}], "serialPorts": [" "]}""")) {
            val bridge = UsbPrinterBridge(contextWithConfig(json))
            assertTrue(loadedLine(bridge).endsWith("usbProfiles=1 serialPorts=" + PrinterConfig.defaultSerialPorts.joinToString() + "."))
            assertNotNull(bridge.findKnownProfile(printer))
        }
    }
}
