/*
 * Shadows UsbDeviceConnection so every bulk transfer lands in received, with its timeout added to
 * timeouts. Helpers drive the code under test: plugIn adds devices to the shadow UsbManager,
 * answerPermission delivers the permission broadcast, contextWithConfig serves a chosen config
 * asset, and call invokes the channel handler. The captured bytes are static and shared by all
 * tests, so each plugIn clears them, and a test sees only what was written since its last plugIn.
 */
package app.printing

import M.Q_2
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.ApkAssets
import android.content.res.AssetManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import r0.k_2

// The stand-in USB receipt printer of the tests and the example: bulkTransfer keeps the bytes.
@Implements(UsbDeviceConnection::class)
class PrinterShadow : ShadowUsbDeviceConnection() {
    @Implementation
    public override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        received.write(buffer, offset, length)
        timeouts += timeout
        // Reporting the full length as written means every chunk succeeds, so a short write never
        // occurs here.
        return length
    }

    companion object {
        val received = ByteArrayOutputStream()
        val timeouts = mutableListOf<Int>()

        // Plugs in a device with one interface of the given class holding one bulk OUT endpoint.
        fun plugIn(
            name: String,
            hasPermission: Boolean,
            vendorId: Int = 1155,
            productId: Int = 22304,
            interfaceClass: Int = UsbConstants.USB_CLASS_PRINTER,
        ): UsbDevice {
            val usbInterface = UsbInterface(0, 0, "printer", interfaceClass, 1, 2)
            // Endpoint address 0x01 has the direction bit 0x80 clear, so it is a bulk OUT endpoint
            // with 64-byte packets.
            usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            val configuration = UsbConfiguration(1, "config", 0, 50)
            configuration.setInterfaces(arrayOf(usbInterface))
            val device = UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "printer", "1.0", arrayOf(configuration), "1", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String?) = "1"
                })
            received.reset()
            timeouts.clear()
            val context: Context = RuntimeEnvironment.getApplication()
            // Re-adding the same name updates its permission, which is how tests grant permission
            // to a device that is already plugged in.
            shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, hasPermission)
            return device
        }

        // Answers the bridge's USB permission request as Android does: its PendingIntent, the answer filled in.
        fun answerPermission(context: Context, device: UsbDevice?, granted: Boolean) {
            val request = Intent("com.example.pandapos_self_service.USB_PRINTER_PERMISSION").setPackage(context.packageName)
            // FLAG_NO_CREATE only looks up the PendingIntent the bridge made for this action,
            // package and request code 0, and gives null if the bridge never asked. Extras filled
            // in by send reach a PendingIntent only when it is mutable.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, request, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            val answer = Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
            if (device != null) answer.putExtra(UsbManager.EXTRA_DEVICE, device)
            checkNotNull(pendingIntent) { "no mutable permission PendingIntent" }.send(context, 0, answer)
            // The broadcast is delivered on the main looper, so idling it runs the bridge's
            // receiver before this method returns.
            shadowOf(Looper.getMainLooper()).idle()
        }

        // A Context whose assets hold the given printer config (or none when null).
        fun contextWithConfig(json: String?): Context {
            val apk = File.createTempFile("config", ".apk").apply { deleteOnExit() }
            ZipOutputStream(apk.outputStream()).use { zip ->
                if (json != null) {
                    zip.putNextEntry(ZipEntry("assets/pandapos_printer_config.json"))
                    zip.write(json.toByteArray())
                }
            }
            // The temporary zip serves as an APK holding only the config asset, or nothing. Every
            // other Context call still reaches the application.
            val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
            return object : ContextWrapper(RuntimeEnvironment.getApplication()) {
                override fun getAssets() = assets
            }
        }

        // Sends a method call through the handler and keeps what it answered.
        fun call(handler: PrinterChannelHandler, method: String?, arguments: Any? = null): Answers =
            Answers().also { handler.j(Q_2(method, arguments), it) }
    }
}

/**
 * Answers given during call are in the returned object at once. Later ones, such as those sent
 * after a permission grant, arrive in the same object.
 */
class Answers : k_2 {
    val answers = mutableListOf<Any?>()
    var notImplemented = false

    override fun d(result: Any?) {
        answers += result
    }

    override fun b() {
        notImplemented = true
    }

    /**
     * Casts the newest answer to a map and throws when there is none, so tests that expect silence
     * check answers instead.
     */
    val last get() = answers.last() as Map<*, *>
}
