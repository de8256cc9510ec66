package app.zalnerel.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

// Over-the-air web content updater. A downloaded pack is only installed if its
// signature verifies against the public key baked into this APK below; anything
// unsigned, damaged or off-format is ignored.
final class WebPack {

    // Base64(SPKI DER) of the ECDSA P-256 public key used to verify packs.
    static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECUOuwVgJJjuTeiYH5A3x5ZGU1Gp06kHyD98/" +
            "UwoGur4/HpSTKx1wZdLLAlsvlE1VUv4gLowviPlpErGx1wf9cQ==";

    // Hard zip-bomb style ceilings.
    static final long MAX_BYTES = 24L * 1024 * 1024;
    static final int  MAX_FILES = 400;

    volatile boolean busy;
    final Context ctx;
    private static WebPack inst;

    private WebPack(Context c) { ctx = c.getApplicationContext(); }
    static synchronized WebPack get(Context c) { if (inst == null) inst = new WebPack(c); return inst; }

    SharedPreferences prefs() { return ctx.getSharedPreferences("webpack", Context.MODE_PRIVATE); }

    // ---- version bookkeeping ----
    File root() { return new File(ctx.getFilesDir(), "webpack"); }

    int builtIn() {
        try {
            // A missing or unparseable pack.json counts as version 0.
            String s = readAll(ctx.getAssets().open("www/pack.json"), 4096);
            return new JSONObject(s).optInt("version", 0);
        } catch (Exception e) { return 0; }
    }

    int appVersion() {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    // The active pack dir only if it is newer than the built-in AND still
    // compatible (minapk <= running app); otherwise null = use the built-in.
    File activeDir() {
        SharedPreferences p = prefs();
        int v = p.getInt("active", 0);
        // An installed pack is ignored once the APK's own assets are as new or newer, or when its
        // minapk exceeds the running versionCode.
        if (v <= builtIn() || p.getInt("minapk", 0) > appVersion()) return null;
        File d = new File(root(), String.valueOf(v));
        return new File(d, "index.html").isFile() ? d : null;
    }

    // The version that will actually render.
    int current() { return activeDir() != null ? prefs().getInt("active", 0) : builtIn(); }

    // Boot-time rollback: a pending pack that never reaches pageReady() is
    // counted as a failed start; after 2 misses roll back to the previous one.
    void onPageStart() {
        SharedPreferences p = prefs();
        int act = p.getInt("active", 0), pend = p.getInt("pending", 0);
        // Counting applies only to a freshly installed pack still awaiting pageReady(). Active 0
        // means the built-in content, which is never rolled back.
        if (act == 0 || pend != act) return;
        int t = p.getInt("tries", 0) + 1;
        // The first two starts are only counted. On the third start still pending (t = 3), the
        // pack is marked bad and the saved previous version and its minapk become active again.
        if (t > 2) {
            p.edit().putInt("bad", act)
             .putInt("active", p.getInt("previous", 0))
             .putInt("minapk", p.getInt("prevMinapk", 0))
             .remove("pending").remove("tries").apply();
        } else p.edit().putInt("tries", t).apply();
    }

    void pageReady() {
        SharedPreferences p = prefs();
        // Confirms the pending pack so that later starts stop counting toward rollback.
        if (p.getInt("pending", 0) != 0) p.edit().remove("pending").remove("tries").apply();
    }

    // ---- download + verify + atomic swap (background thread) ---------------
    // A non-positive version always checks; otherwise only if it is newer than
    // what renders now. Nothing is staged unless the manifest and pack pass every
    // check, and staging + rename means a crash can't leave a half-written active dir.
    void check(int need) {
        if (busy) return;
        // A need of 0 or less skips this test and always checks.
        if (need > 0 && need <= current()) return;     // already that or better
        busy = true;
        new Thread(new Runnable() { public void run() {
            try { update(); } catch (Exception e) { Log.w("ZalneRel", "content update: " + e); }
            finally { busy = false; }
        }}, "zalnerel content").start();
    }

    void update() throws Exception {
        Updater up = Updater.get(ctx);
        HttpURLConnection c = up.open("https://content.example/web.json");
        JSONObject m = new JSONObject(readAll(c.getInputStream(), 65536));
        int v = m.optInt("version", 0), minapk = m.optInt("minapk", 0);
        long size = m.optLong("size", 0);

        // Only the rolled-back version is blocked; any higher version is still accepted.
        if (v <= current() || v == prefs().getInt("bad", 0)) return;   // nothing newer, or blocked
        if (minapk > appVersion() || size <= 0 || size > MAX_BYTES) return;

        String url = m.optString("url", "");
        // A URL outside the content host is replaced by the fixed download path.
        if (!url.startsWith("https://content.example/")) url = "https://content.example/download/web.zip";
        InputStream is = up.open(url).getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[65536]; int n;
        try {
            while ((n = is.read(buf)) > 0) {
                bo.write(buf, 0, n);
                // The cap is tested after writing, so the buffer can pass MAX_BYTES by up to one 64
                // KiB read before this throws.
                if (bo.size() > MAX_BYTES) throw new Exception("too big");
            }
        } finally { is.close(); }
        byte[] data = bo.toByteArray();

        // 1) integrity (cheap, catches truncation/tamper before the crypto)
        String want = m.optString("sha256", "");
        byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
        // A missing sha256 reads as "", which never equals the 64-character digest, so the pack is
        // rejected.
        if (!hex(d).equalsIgnoreCase(want)) throw new Exception("damaged download");
        // 2) authenticity: reject anything not signed for the baked-in key.
        byte[] sig = Base64.decode(m.optString("sig", ""), Base64.DEFAULT);
        // verify() turns any failure, such as a malformed signature or key, into false.
        if (!verify(data, sig, Base64.decode(PUBLIC_KEY, Base64.DEFAULT)))
            throw new Exception("not signed by ZalneRel");

        // 3) unpack into staging, then atomic rename into place
        File staging = new File(root(), v + ".new");
        // Clears leftovers from an earlier attempt at this version that was cut short.
        deleteAll(staging);
        unzip(data, staging);
        if (!new File(staging, "index.html").isFile()) { deleteAll(staging); throw new Exception("incomplete pack"); }

        File active = new File(root(), String.valueOf(v));
        // A directory with the same version name is removed first so the rename has a free target.
        deleteAll(active);
        if (!staging.renameTo(active)) { deleteAll(staging); throw new Exception("couldn't save"); }

        SharedPreferences p = prefs();
        // The old active and minapk are saved before being overwritten. pending plus tries = 0
        // start the boot rollback count.
        p.edit().putInt("previous", p.getInt("active", 0))
                .putInt("prevMinapk", p.getInt("minapk", 0))
                .putInt("active", v).putInt("minapk", minapk)
                .putInt("pending", v).putInt("tries", 0).apply();

        // This also deletes leftover ".new" staging directories and the built-in placeholder
        // names.
        File[] kids = root().listFiles();                // keep only new + previous
        if (kids != null) for (File f : kids) {
            String name = f.getName();
            if (!name.equals(String.valueOf(v)) && !name.equals(String.valueOf(p.getInt("previous", 0))))
                deleteAll(f);
        }
        MainActivity.contentReady(v);
    }

    // ---- primitives --------------------------------------------------------
    static boolean verify(byte[] data, byte[] sig, byte[] pubDer) {
        try {
            KeyFactory kf = KeyFactory.getInstance("EC");
            PublicKey k = kf.generatePublic(new X509EncodedKeySpec(pubDer));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(k); s.update(data); return s.verify(sig);
        } catch (Exception e) { return false; }
    }

    // Unzip with zip-slip + bomb guards. Every entry must resolve INSIDE dest.
    static void unzip(byte[] data, File dest) throws Exception {
        // The trailing separator stops a sibling such as "5.new-x" from passing the prefix test.
        String destPath = dest.getCanonicalPath() + File.separator;
        int count = 0; long total = 0;
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dest, e.getName());
                // Rejects entries that escape dest through ".." or absolute names.
                if (!out.getCanonicalPath().startsWith(destPath))
                    throw new Exception("bad path in pack: " + e.getName());
                if (e.isDirectory()) { out.mkdirs(); continue; }
                // Directories do not count toward MAX_FILES.
                if (++count > MAX_FILES) throw new Exception("too many files");
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        total += n;
                        // The total across all entries is limited to 4 × 24 MiB = 96 MiB
                        // uncompressed.
                        if (total > MAX_BYTES * 4) throw new Exception("too big");
                        os.write(buf, 0, n);
                    }
                } finally { os.close(); }
            }
        } finally { zin.close(); }
    }

    static void deleteAll(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteAll(k);
        f.delete();
    }

    static String readAll(InputStream is, int max) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        // The size is checked before writing, so the result can exceed max by one buffer. With max
        // 4096, a single 8192-byte read is kept whole.
        try { while ((n = is.read(buf)) > 0) { if (bo.size() >= max) break; bo.write(buf, 0, n); } }
        finally { is.close(); }
        return bo.toString("UTF-8");
    }

    /**
     * The & 0xff keeps negative bytes to two hex digits. A 32-byte SHA-256 digest gives 64
     * characters.
     */
    static String hex(byte[] d) { StringBuilder sb = new StringBuilder(); for (byte x : d) sb.append(String.format("%02x", x & 0xff)); return sb.toString(); }
}
