/*
 * Checks how the channel handler answers the engine. getPrinterDebugStatus reports the bridge's
 * state without starting a diagnosis, unknown or null method names get only the not-implemented
 * answer, and the key-event reply turns a JSON reply into a boolean.
 */
package app.printing

import app.printing.PrinterShadow.Companion.call
import com.example.pandapos_self_service.MainActivity
import i0.x_2
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    @Test
    fun debugStatusReportsWithoutDiagnosing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // status is the single map answered. Its logs must equal the bridge's own log list, and
        // none may mention the diagnosis, so reading the status never probes printers.
        val status = call(activity.channelHandler, "getPrinterDebugStatus").last
        assertEquals(false, status["ready"])
        assertEquals("Iniciando busqueda de impresoras disponibles.", status["message"])
        assertEquals(activity.printerBridge.currentStatus().logs, status["logs"])
        assertTrue((status["logs"] as List<*>).none { it.toString().contains("Iniciando diagnostico") })
    }

    @Test
    fun otherOrMissingMethodIsNotImplemented() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (method in listOf("openDrawer", null)) {
            val answers = call(activity.channelHandler, method)
            assertTrue(answers.notImplemented)
            assertTrue(answers.answers.isEmpty())
        }
    }

    @Test
    fun keyEventReplyPassesHandledOrFalse() {
        val handled = mutableListOf<Boolean>()
        val reply = PrinterChannelHandler(PrinterChannelHandler(x_2 { handled += it }))
        // Only a boolean true under handled passes true; a string value and a null reply both pass
        // false, giving the expected true, false, false.
        reply.n(JSONObject("""{"handled": true}"""))
        reply.n(JSONObject("""{"handled": "maybe"}"""))
        reply.n(null)
        assertEquals(listOf(true, false, false), handled)
    }
}
