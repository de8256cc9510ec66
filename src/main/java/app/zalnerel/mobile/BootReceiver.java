/*
 * Forwards the boot broadcast to BgService.sync with the receiving context and keeps no state of
 * its own.
 */
package app.zalnerel.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
  // Re-syncs the background service after boot.
  @Override public void onReceive(Context c, Intent i) { BgService.sync(c); }
}
