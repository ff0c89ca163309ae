/*
 * Routes player broadcasts by their command extra to static RezkaActivity entry points. Seek and
 * select commands unpack their own extras; every other command, including a missing one, is
 * forwarded as the raw command string.
 */
package local.rezkaag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PlayerCommandReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if ("playerSeek".equals(intent.getStringExtra("command"))) {
      // A missing value arrives as NaN; relative defaults to false.
      RezkaActivity.seekFromPhone(intent.getDoubleExtra("value", Double.NaN),
          intent.getBooleanExtra("relative", false), intent.getStringExtra("page"),
          intent.getStringExtra("session"));
    } else if ("playerSelect".equals(intent.getStringExtra("command"))) {
      RezkaActivity.selectPhoneControl(intent.getStringExtra("group"),
          intent.getStringExtra("value"), intent.getStringExtra("page"));
    } else {
      RezkaActivity.remotePlayerCommand(intent.getStringExtra("command"));
    }
  }
}
