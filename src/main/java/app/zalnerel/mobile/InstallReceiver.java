/*
 * A missing status extra is treated as STATUS_FAILURE, and the confirmation intent is read only
 * for STATUS_PENDING_USER_ACTION. Every other status passes null to Updater along with the status
 * message.
 */
package app.zalnerel.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// Result of an APK install session: passes status, message and, on pending user action, the confirmation intent to Updater.
public class InstallReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent i) {
    int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    Intent conf = st == PackageInstaller.STATUS_PENDING_USER_ACTION
      ? i.getParcelableExtra(Intent.EXTRA_INTENT) : null;
    Updater.get(c).result(st, i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), conf);
  }
}
