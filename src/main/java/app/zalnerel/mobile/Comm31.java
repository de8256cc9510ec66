/*
 * Chooses and clears the audio communication device through AudioManager calls that exist only
 * from API 31, so callers must guard with an SDK check, as Earpiece does.
 */
package app.zalnerel.mobile;

// Android 12+ communication device choice: a wired, USB or Bluetooth headset wins over the built-in earpiece.
final class Comm31 {
  static void pickEarpiece(android.media.AudioManager am) {
    android.media.AudioDeviceInfo din = null, head = null;
    // If several headset types are listed, the last one in iteration order is kept.
    for (android.media.AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
      int t = d.getType();
      if (t == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) din = d;
      else if (t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
            || t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            || t == android.media.AudioDeviceInfo.TYPE_USB_HEADSET
            || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || t == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET) head = d;
    }
    // Falls back to the built-in earpiece when no headset is available.
    if (head == null) head = din;
    // With neither present, the current communication device is left unchanged.
    if (head != null) am.setCommunicationDevice(head);
  }
  static void clear(android.media.AudioManager am) { am.clearCommunicationDevice(); }
}
