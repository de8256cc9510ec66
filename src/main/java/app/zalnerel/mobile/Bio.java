/*
 * Shows a system authentication prompt for MainActivity and reports the outcome back to it. The
 * authenticators offered depend on the Android release, and Lock.keyguard is the fallback wherever
 * the prompt cannot offer a screen-lock option itself. Any other error, including the user
 * cancelling, does nothing and leaves the activity locked.
 */
package app.zalnerel.mobile;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

// Biometric or screen-lock prompt; calls a.unlocked() on success.
final class Bio {
  static void prompt(final MainActivity a) {
    BiometricPrompt.Builder b = new BiometricPrompt.Builder(a)
        .setTitle("Unlock ZalneRel")
        .setSubtitle("Use your fingerprint, face or screen lock");
    // API 30 and later accept weak biometrics or the device PIN, pattern or password, all within
    // the one prompt.
    if (Build.VERSION.SDK_INT >= 30) b.setAllowedAuthenticators(
        BiometricManager.Authenticators.BIOMETRIC_WEAK
      | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    else if (Build.VERSION.SDK_INT == 29) b.setDeviceCredentialAllowed(true);
    else b.setNegativeButton("Use PIN", a.getMainExecutor(), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface d, int w) { Lock.keyguard(a); }
    });
    b.build().authenticate(new CancellationSignal(), a.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
      public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { a.unlocked(); }
      // API 28 has no device-credential option in the prompt -> fall back to the keyguard PIN
      public void onAuthenticationError(int code, CharSequence msg) {
        if (Build.VERSION.SDK_INT == 28 && (code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
            || code == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT
            || code == BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE))
          Lock.keyguard(a);
      }
    });
  }
}
