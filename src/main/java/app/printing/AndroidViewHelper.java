/*
 * Static wrappers around single Android view, text and receiver calls. Both register methods pass
 * RECEIVER_NOT_EXPORTED, so the receivers get broadcasts from the app itself and the system but
 * not from other apps. The two auto-size methods read every size as pixels.
 */
package app.printing;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import g0.a_2;
import i0.q_2;

public abstract class AndroidViewHelper {
    public static void markImportantForAutofill(q_2 view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void registerNotExportedReceiver(Context context, UsbPermissionReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void registerNotExportedReceiverWithHandler(Context context, a_2 receiver, IntentFilter filter) {
        // The null permission means senders need no permission, and the null scheduler handler
        // makes onReceive run on the main thread.
        context.registerReceiver(receiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void setUniformAutoSizeText(TextView view, int min, int max, int step) {
        // Because of COMPLEX_UNIT_PX, min, max and step are pixel values; for example 10, 30 and 2
        // let the text pick sizes 10, 12, and so on up to 30 px.
        view.setAutoSizeTextTypeUniformWithConfiguration(min, max, step, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariation(TextView view, String settings) {
        view.setFontVariationSettings(settings);
    }

    public static void setAutoSizePresetSizes(TextView textView, int[] presetSizes) {
        // The preset array lists the only pixel sizes that auto-sizing may pick.
        textView.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, TypedValue.COMPLEX_UNIT_PX);
    }
}
