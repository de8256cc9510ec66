/*
 * Saves downloaded content into Downloads/ZalneRel and hands the result to the system. open fills
 * in the MainActivity.Saver output stream and its uri or file, depending on the release. The
 * caller writes the data, then calls finish to publish it and optionally view to launch a viewer.
 * Names pass through safeName first, and the MIME type comes from the extension.
 */
package app.zalnerel.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;

public class Files {
  // Sanitizes a file name for saving.
  static String safeName(String fn) {
    if (fn == null || fn.trim().length() == 0) fn = "file";
    // Path separators, reserved characters and control characters all become underscores.
    fn = fn.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
    // Keeps the last 120 characters so the extension survives, so a 130-character name loses its
    // first 10.
    if (fn.length() > 120) fn = fn.substring(fn.length() - 120);
    return fn;
  }

  static String mime(String fn) {
    String m = null;
    int x = fn.lastIndexOf('.');
    // Uses only the text after the last dot, lower-cased, so "Photo.JPG" looks up "jpg".
    if (x >= 0) m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fn.substring(x + 1).toLowerCase());
    return m != null ? m : "application/octet-stream";
  }

  // Saver: API29+ MediaStore Downloads/ZalneRel with no permission; older java.io
  static void open(Context c, MainActivity.Saver s) throws Exception {
    if (Build.VERSION.SDK_INT >= 29) {
      ContentValues v = new ContentValues();
      v.put(MediaStore.MediaColumns.DISPLAY_NAME, s.name);
      v.put(MediaStore.MediaColumns.MIME_TYPE, mime(s.name));
      v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/ZalneRel");
      // The entry stays pending, and hidden from other apps, until finish clears the flag.
      v.put(MediaStore.MediaColumns.IS_PENDING, 1);
      s.uri = c.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
      if (s.uri == null) throw new Exception("no uri");
      s.out = c.getContentResolver().openOutputStream(s.uri);
    } else {
      File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ZalneRel");
      if (!dir.exists() && !dir.mkdirs()) throw new Exception("no folder");
      File f = new File(dir, s.name);
      String base = s.name, ext = ""; int dot = base.lastIndexOf('.');
      // Requiring dot > 0 treats a name such as ".profile" as having no extension.
      if (dot > 0) { ext = base.substring(dot); base = base.substring(0, dot); }
      // On collision it tries "name (1).ext", "name (2).ext" and so on, up to 999.
      for (int i = 1; f.exists() && i < 1000; i++) f = new File(dir, base + " (" + i + ")" + ext);
      s.file = f;
      s.out = new FileOutputStream(f);
    }
  }

  static void finish(Context c, MainActivity.Saver s) {
    if (Build.VERSION.SDK_INT >= 29 && s.uri != null) {
      ContentValues v = new ContentValues();
      v.put(MediaStore.MediaColumns.IS_PENDING, 0);
      c.getContentResolver().update(s.uri, v, null, null);
    } else if (s.file != null) {
      // Before API 29 the file is announced to the media scanner so it appears in gallery and
      // download apps.
      c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(s.file)));
    }
  }

  // Opens the saved MediaStore file in a viewer app; fails silently.
  static void view(Context c, MainActivity.Saver s) {
    try {
      Uri u = s.uri;
      // open sets uri only on API 29 and later, so on older releases nothing is opened.
      if (u == null) return;
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(u, mime(s.name));
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      c.startActivity(i);
    } catch (Exception e) { /* no app */ }
  }
}
