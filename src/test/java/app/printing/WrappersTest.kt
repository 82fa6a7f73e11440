/*
 * Checks that each AndroidSdkHelper and AndroidViewHelper method makes its framework call with the
 * expected arguments. Each result is read back from the framework object or from Robolectric's
 * record of registrations.
 */
package app.printing

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.ColorSpace
import android.graphics.ImageFormat
import android.hardware.HardwareBuffer
import android.hardware.SyncFence
import android.hardware.usb.UsbManager
import android.view.SurfaceControl
import android.view.View
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import app.printing.PrinterShadow.Companion.plugIn
import g0.a_2
import i0.q_2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WrappersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun sdkHelperMakesEachFrameworkCall() {
        val registered = mutableListOf<Pair<Int, OnBackInvokedCallback>>()
        val callback = OnBackInvokedCallback {}
        // The dispatcher records each registration, so the check covers the priority the helper
        // passes as well as the callback.
        AndroidSdkHelper.registerBackCallback(object : OnBackInvokedDispatcher {
            override fun registerOnBackInvokedCallback(priority: Int, callback: OnBackInvokedCallback) {
                registered += priority to callback
            }

            override fun unregisterOnBackInvokedCallback(callback: OnBackInvokedCallback) = Unit
        }, callback)
        assertEquals(listOf(OnBackInvokedDispatcher.PRIORITY_DEFAULT to callback), registered)

        val device = plugIn("/dev/bus/usb/001/002", false)
        assertEquals(device, AndroidSdkHelper.getUsbDeviceExtra(Intent().putExtra(UsbManager.EXTRA_DEVICE, device)))
        // An intent without the device extra gives null, not an error.
        assertNull(AndroidSdkHelper.getUsbDeviceExtra(Intent()))

        val builder = AndroidSdkHelper.newImageReaderBuilder(64, 32)
        AndroidSdkHelper.limitMaxImages(builder)
        AndroidSdkHelper.setReaderUsage(builder)
        AndroidSdkHelper.setPrivateImageFormat(builder)
        val reader = builder.build()
        // Reading back the built reader checks all four calls: the size, a cap of 7 images,
        // GPU-sampled usage and the private format.
        assertEquals(listOf(64, 32, 7, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE, ImageFormat.PRIVATE), listOf(reader.width, reader.height, reader.maxImages, reader.usage, reader.imageFormat))

        val surface = SurfaceControl.Builder().setHidden(true)
        AndroidSdkHelper.unhideSurface(surface)
        // SurfaceControl.Builder has no getter for its flags, so the private mFlags field is read
        // reflectively to see that HIDDEN was cleared.
        val flags = SurfaceControl.Builder::class.java.getDeclaredField("mFlags").apply { isAccessible = true }
        assertEquals(0, flags.getInt(surface) and SurfaceControl.HIDDEN)

        AndroidSdkHelper.awaitSyncFence(SyncFence.createEmpty())
        // The default resolve flags carry no bits.
        assertEquals(0L, AndroidSdkHelper.defaultResolveInfoFlags().value)
        val view = View(context)
        AndroidSdkHelper.disableAutoHandwriting(view)
        assertFalse(view.isAutoHandwritingEnabled)
    }

    @Test
    fun viewHelperMakesEachFrameworkCall() {
        val engineView = q_2(context)
        AndroidViewHelper.markImportantForAutofill(engineView)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, engineView.importantForAutofill)

        val receiver = object : a_2() {
            override fun onReceive(context: Context, intent: Intent) = Unit
        }
        // Registration is confirmed by finding this exact receiver instance among the registered
        // receivers.
        AndroidViewHelper.registerNotExportedReceiverWithHandler(context, receiver, IntentFilter("app.printing.TEST"))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.any { it.broadcastReceiver === receiver })
        // assertSame relies on ColorSpace.get returning the one shared sRGB instance.
        assertSame(ColorSpace.get(ColorSpace.Named.SRGB), AndroidViewHelper.getSrgbColorSpace())

        val text = TextView(context)
        AndroidViewHelper.setUniformAutoSizeText(text, 10, 40, 2)
        // Uniform auto-size with a minimum of 10, a maximum of 40 and a step of 2 is read back
        // from the view.
        assertEquals(listOf(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, 10, 40, 2), listOf(text.autoSizeTextType, text.autoSizeMinTextSize, text.autoSizeMaxTextSize, text.autoSizeStepGranularity))
        AndroidViewHelper.setAutoSizePresetSizes(text, intArrayOf(12, 24))
        assertArrayEquals(intArrayOf(12, 24), text.autoSizeTextAvailableSizes)
        AndroidViewHelper.setFontVariation(text, "'wght' 700")
        // The variation string is stored exactly as given.
        assertEquals("'wght' 700", text.fontVariationSettings)
    }
}
