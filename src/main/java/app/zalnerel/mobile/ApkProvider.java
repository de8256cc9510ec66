/*
 * Exposes the cached update APK as a single read-only content URI: uri() builds the address that
 * openFile accepts, both openFile and query resolve it to update.apk in the cache directory, and
 * query reports its name and size only while that file exists.
 */
package app.zalnerel.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

// Serves the downloaded update APK to the package installer through a content URI.
// Read-only, one fixed file; any other path is refused.
public class ApkProvider extends ContentProvider {
  static final String AUTH = "app.zalnerel.mobile.apk";
  static Uri uri() { return Uri.parse("content://" + AUTH + "/ZalneRel.apk"); }
  File apk() { return new File(getContext().getCacheDir(), "update.apk"); }

  @Override public boolean onCreate() { return true; }
  @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }

  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    // Only the exact path from uri() is accepted; any mode containing w, such as "w" or "rw", is
    // refused, while a null mode passes as a read.
    if (!"/ZalneRel.apk".equals(u.getPath()) || (mode != null && mode.contains("w")))
      throw new FileNotFoundException();
    return ParcelFileDescriptor.open(apk(), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String so) {
    MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    File f = apk();
    // When the file is absent, the cursor still has both columns but no rows, so callers see an
    // empty result rather than an error.
    if (f.exists()) c.addRow(new Object[]{"ZalneRel.apk", f.length()});
    return c;
  }
  @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
