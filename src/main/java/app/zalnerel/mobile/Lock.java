/*
 * Keeps an on/off app-lock flag in the BgService preferences and verifies the user with the system
 * screen lock. prompt tries the biometric path on API 28+. If that throws, it falls back to the
 * confirm-credential screen, which is started for a result under REQ_LOCK. Every path that cannot
 * show a prompt calls unlocked() at once, so the activity is never left waiting.
 */
package app.zalnerel.mobile;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Optional app lock: OFF by default. When enabled and the device already has a
 *  secure screen lock, opening the app requires the phone's passcode/biometric
 *  via the system prompt. Does nothing when no device lock exists. */
final class Lock {
    static final int REQ_LOCK = 17;
    static final long GRACE_MS = 30_000;

    static boolean enabled(Context c) {
        return BgService.prefs(c).getBoolean("lock", false);
    }

    static void set(Context c, boolean on) {
        BgService.prefs(c).edit().putBoolean("lock", on).apply();
    }

    static boolean deviceSecure(Context c) {
        KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null) return false;
        // isDeviceSecure exists from API 23; older releases can only report whether the keyguard
        // is secure.
        return Build.VERSION.SDK_INT >= 23 ? km.isDeviceSecure() : km.isKeyguardSecure();
    }

    /** Prompt: biometric (API 28+), else device credential. */
    static void prompt(MainActivity a) {
        if (!deviceSecure(a)) { a.unlocked(); return; }
        if (Build.VERSION.SDK_INT >= 28) {
            // Throwable rather than Exception is caught, so even a linkage error falls back to the
            // keyguard screen.
            try { Bio.prompt(a); return; } catch (Throwable ignored) { /* fall back */ }
        }
        keyguard(a);
    }

    /** System passcode/PIN/pattern fallback. */
    @SuppressWarnings("deprecation")
    static void keyguard(MainActivity a) {
        KeyguardManager km = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
        Intent i = km == null ? null
                : km.createConfirmDeviceCredentialIntent("Unlock ZalneRel", "Use your screen lock to open ZalneRel.");
        if (i == null) { a.unlocked(); return; }
        try { a.startActivityForResult(i, REQ_LOCK); a.asking = true; } catch (Exception e) { a.unlocked(); }
    }
}
