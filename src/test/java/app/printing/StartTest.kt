/*
 * Checks what creating and destroying the activity does. The new bridge logs its receiver
 * registration and its default config, the handler's owner is the activity, and exactly one
 * UsbPermissionReceiver stays registered until destroying the activity removes it.
 */
package app.printing

import com.example.pandapos_self_service.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun activityCreatesBridgeAndHandlerAndClosesBridge() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val bridge = controller.get().printerBridge
        val status = bridge.currentStatus()
        assertEquals("Iniciando busqueda de impresoras disponibles.", status.message)
        assertTrue(status.logs.any { it.toString().endsWith("Receiver de permiso USB registrado.") })
        // With no config asset the defaults apply: one USB profile and the two default serial
        // ports.
        assertTrue(status.logs.any { it.toString().contains("usbProfiles=1 serialPorts=/dev/ttyS1, /dev/ttyS2") })
        assertEquals(controller.get(), controller.get().channelHandler.owner)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(1, app.registeredReceivers.count { it.broadcastReceiver is UsbPermissionReceiver })
        controller.destroy()
        assertEquals(0, app.registeredReceivers.count { it.broadcastReceiver is UsbPermissionReceiver })
    }
}
