/*
 * Checks the voucher, free-text and test-voucher methods. Line endings are normalized, text wraps
 * at 42 columns in the printer's code page, and blank text or a missing printer fails. A test
 * voucher built while permission is pending waits in the queue with its own timestamped text.
 */
package app.printing

import app.printing.PrinterShadow.Companion.call
import app.printing.PrinterShadow.Companion.contextWithConfig
import app.printing.PrinterShadow.Companion.plugIn
import app.printing.PrinterShadow.Companion.received
import com.example.pandapos_self_service.MainActivity
import java.io.File
import java.text.SimpleDateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintVoucherTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val init = String(UsbPrinterBridge.initCommand, Charsets.ISO_8859_1)

    @Test
    fun voucherIsSentOverUsb() {
        plugIn("/dev/bus/usb/001/002", hasPermission = true)
        val answer = call(activity.channelHandler, "printVoucher", mapOf("jobName" to "Caja", "ticket" to "A12", "text" to "Hola\r\nmundo\rfin")).last
        assertEquals(true, answer["success"])
        assertEquals("Orden de impresion enviada automaticamente por USB.", answer["message"])
        assertEquals("usb", answer["backend"])
        // CRLF and a lone CR both become LF, and the payload ends in a blank line. The doubled
        // init is one from connecting and one from the job.
        assertEquals(init + init + "Hola\nmundo\nfin\n\n", String(received.toByteArray(), Charsets.ISO_8859_1))
    }

    @Test
    fun serialPayloadWrapsAt42ColumnsInThePrintersCodePage() {
        val port = File.createTempFile("ttyS", null).apply { deleteOnExit() }
        activity.printerBridge = UsbPrinterBridge(contextWithConfig("""{"serialPorts": ["${port.path}"]}"""))
        // Worked wrap: Año plus four palabra is 35 characters and a fifth would make 43, so the
        // line breaks there. The 50-character word cannot fit after palabra palabra, so it is cut
        // into 42 and 8.
        val text = "Año " + "palabra ".repeat(6) + "x".repeat(50)
        val answer = call(activity.channelHandler, "printText", mapOf("voucherText" to text)).last
        assertEquals(true, answer["success"])
        val lines = listOf("Año palabra palabra palabra palabra", "palabra palabra", "x".repeat(42), "x".repeat(8), "")
        // The expected bytes are IBM437, not UTF-8, so ñ takes a single byte.
        val expected = UsbPrinterBridge.initCommand + lines.joinToString("\n", postfix = "\n").toByteArray(charset("IBM437"))
        assertEquals(expected.toList(), port.readBytes().toList())
        // Index 3 is the ñ after the init and the A, which IBM437 encodes as 0xA4.
        assertEquals(0xA4.toByte(), port.readBytes()[3])
    }

    @Test
    fun blankTextOrNoPrinterIsAFailure() {
        // When both text and voucherText are blank, the call fails with the no-content message.
        val blank = call(activity.channelHandler, "printVoucher", mapOf("text" to "  ", "voucherText" to " ")).last
        assertEquals(false, blank["success"])
        assertEquals("El comprobante no tiene contenido para imprimir.", blank["message"])

        activity.printerBridge = UsbPrinterBridge(contextWithConfig("""{"serialPorts": ["/nonexistent/ttyS9"]}"""))
        val none = call(activity.channelHandler, "printVoucher", mapOf("text" to "Hola")).last
        assertEquals(false, none["success"])
        // With no printer, the failure repeats the bridge's status message rather than a fixed
        // text.
        assertEquals(activity.printerBridge.currentStatus().message, none["message"])
        assertEquals("none", none["backend"])
    }

    @Test
    fun testVoucherWaitsForPermissionWithTrimmedAppNameAndOneInstant() {
        plugIn("/dev/bus/usb/001/002", hasPermission = false)
        // Rounded down to the whole second, since the printed time carries only seconds.
        val before = System.currentTimeMillis() / 1000 * 1000
        val answers = call(activity.channelHandler, "printTestVoucher", mapOf("appName" to "  Caja 1 "))
        assertTrue(answers.answers.isEmpty())
        val queued = activity.printerBridge.pendingJobs.single().job
        assertEquals("Caja 1", queued.appName)
        assertEquals("PRUEBA USB", queued.code)
        val lines = queued.text.split("\n")
        assertEquals("TiendaFacil Autoservicio", lines[0])
        // Parsing the date and time lines together checks that they come from one instant between
        // the call and now.
        val printedAt = SimpleDateFormat("'Fecha: 'dd/MM/yyyy'\nHora: 'HH:mm:ss").parse(lines[2] + "\n" + lines[3])!!.time
        assertTrue(printedAt in before..System.currentTimeMillis())

        // Null arguments fall back to the default app name.
        call(activity.channelHandler, "printTestVoucher", null)
        assertEquals("TiendaFacil", activity.printerBridge.pendingJobs.last().job.appName)
    }

    @Test
    fun testVoucherIsPrinted() {
        plugIn("/dev/bus/usb/001/002", hasPermission = true)
        val answer = call(activity.channelHandler, "printTestVoucher", mapOf("appName" to "Caja")).last
        assertEquals(true, answer["success"])
        val printed = String(received.toByteArray(), Charsets.ISO_8859_1)
        assertTrue(printed.contains("Prueba directa de impresora\nFecha: "))
        assertTrue(printed.contains("\n\nSi este comprobante sale impreso, la\nimpresora y el canal USB/serial quedaron\noperativos.\n\n"))
    }
}
