// Stand-in for the USB serial plugin's monitor, which no registry serves here: e is its log tag,
// j its event listener or null, d gives the fields of a device.
package g0;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;

public class c_2 {
    public interface Listener {
        void a(Object event);
    }

    public final String e;
    public Listener j;

    public c_2(String e, Listener j) {
        this.e = e;
        this.j = j;
    }

    public HashMap d(UsbDevice device) {
        HashMap map = new HashMap();
        map.put("deviceName", device.getDeviceName());
        map.put("vendorId", device.getVendorId());
        map.put("productId", device.getProductId());
        map.put("deviceClass", device.getDeviceClass());
        return map;
    }
}
