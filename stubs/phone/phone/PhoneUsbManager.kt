// Part of the phone stand-in (Robolectric is the host): Android's USB service keeps the app's
// permission request until the user answers it; Robolectric's own UsbManager shadow drops it.
package phone

import android.app.PendingIntent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class PhoneUsbManager : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        pendingRequest = device to pendingIntent
    }

    companion object {
        /** The permission request the user has not answered yet. */
        var pendingRequest: Pair<UsbDevice, PendingIntent>? = null
    }
}
