/*
 * Avatars and server icons for notifications. BgService fetches them over the link by file id;
 * they are cached as files named by that id in a cache folder. large picks the picture to show.
 */
package app.zalnerel.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

final class Pics {
  /** A file id that can be fetched and cached: a plain file name, so never a path. */
  static boolean valid(String id) { return id != null && id.matches("[A-Za-z0-9_-][A-Za-z0-9._-]{0,127}"); }

  static File file(Context c, String id) { return new File(new File(c.getCacheDir(), "pics"), id); }

  static boolean have(Context c, String id) { return valid(id) && file(c, id).isFile(); }

  static void put(Context c, String id, byte[] data) {
    if (!valid(id)) return;
    File f = file(c, id);
    f.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); } catch (Exception ignored) {}
  }

  /** The cached av, else the cached def, else a letter avatar for name. */
  static Bitmap large(Context c, String name, long id, String av, String def) {
    for (String p : new String[]{ av, def }) {
      Bitmap b = have(c, p) ? BitmapFactory.decodeFile(file(c, p).getPath()) : null;
      if (b != null) return b;
    }
    return Notifier.letterAvatar(c, name, id);
  }
}
