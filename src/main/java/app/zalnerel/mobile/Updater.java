/*
 * App updates. android.json on the content host names the newest APK {version, url, sha256}; a
 * newer one is downloaded to cache/update.apk, checked against its sha256 and handed to the system
 * installer in a PackageInstaller session. The installer's answer comes back through
 * InstallReceiver to result(). open also serves WebPack's downloads.
 */
package app.zalnerel.mobile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

final class Updater {
  static final String HOST = "https://content.example";

  volatile boolean busy;
  long lastCheck;
  final Context ctx;
  private static Updater inst;

  private Updater(Context c) { ctx = c.getApplicationContext(); }
  static synchronized Updater get(Context c) { if (inst == null) inst = new Updater(c); return inst; }

  /** A connection to a content URL; the setting "content", when set, stands for HOST. */
  HttpURLConnection open(String url) throws Exception {
    String host = BgService.prefs(ctx).getString("content", "");
    if (host.length() > 0 && url.startsWith(HOST)) url = host + url.substring(HOST.length());
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    return c;
  }

  /** The server knows of version andv: check now if it is newer than this one. */
  void hint(int andv) { if (andv > WebPack.get(ctx).appVersion()) check(true); }

  /** Look for a newer APK on a background thread; without force at most once an hour. */
  void check(boolean force) {
    long now = System.currentTimeMillis();
    if (busy || (!force && lastCheck != 0 && now - lastCheck < 3600000L)) return;
    lastCheck = now;
    busy = true;
    new Thread(new Runnable() { public void run() {
      try { update(); } catch (Exception e) { Log.w("ZalneRel", "app update: " + e); }
      finally { busy = false; }
    }}, "zalnerel update").start();
  }

  void update() throws Exception {
    JSONObject m = new JSONObject(WebPack.readAll(open(HOST + "/android.json").getInputStream(), 65536));
    if (m.optInt("version", 0) <= WebPack.get(ctx).appVersion()) return;
    File f = new File(ctx.getCacheDir(), "update.apk");
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    copy(new DigestInputStream(open(m.getString("url")).getInputStream(), md), new FileOutputStream(f));
    if (!WebPack.hex(md.digest()).equalsIgnoreCase(m.optString("sha256", ""))) { f.delete(); throw new Exception("damaged download"); }
    PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
    int id = pi.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    PackageInstaller.Session s = pi.openSession(id);
    try {
      copy(new FileInputStream(f), s.openWrite("update.apk", 0, f.length()));
      // The installer fills in the status, so the intent must be mutable.
      s.commit(PendingIntent.getBroadcast(ctx, id, new Intent(ctx, InstallReceiver.class), Notifier.mutableFlags()).getIntentSender());
    } finally { s.close(); }
  }

  static void copy(InputStream in, OutputStream out) throws Exception {
    try {
      byte[] buf = new byte[65536];
      for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    } finally { in.close(); out.close(); }
  }

  /** The installer's answer: ask the user to confirm, or offer the APK by hand when it failed. */
  void result(int status, String msg, Intent confirm) {
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Notifier.update(ctx, "Update ready", "Tap to install the new ZalneRel", confirm);
    } else if (status != PackageInstaller.STATUS_SUCCESS) {
      Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(ApkProvider.uri(), "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Notifier.update(ctx, "Update not installed", (msg == null ? "" : msg + ". ") + "Tap to install it yourself", i);
    }
  }
}
