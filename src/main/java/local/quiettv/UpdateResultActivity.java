/*
 * A short-lived activity that receives a PackageInstaller session result. When user action is
 * pending, it starts the installer's own confirmation intent. Success and failure are each
 * reported in a toast, and the activity finishes at once in every case.
 */
package local.quiettv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.Toast;

/** Receives the installer session's outcome: asks Android to confirm while user action is pending, otherwise reports it. */
public final class UpdateResultActivity extends Activity {
  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    // An intent without a status is treated as a failure.
    int status = getIntent().getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
      // NEW_TASK is added before starting the confirmation intent; a null confirmation intent just
      // finishes quietly.
      try { if (confirm != null) startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
      catch (Exception e) { Toast.makeText(this, "Android couldn’t open the installer. Try the update again.", Toast.LENGTH_LONG).show(); }
    } else if (status == PackageInstaller.STATUS_SUCCESS) Toast.makeText(this, "Update installed.", Toast.LENGTH_LONG).show();
    else {
      String message = getIntent().getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      // Example: a status message "INSTALL_FAILED" gives "Update not installed: INSTALL_FAILED"
      // followed by the reassurance line.
      Toast.makeText(this, "Update not installed" + (message == null ? "." : ": " + message) + "\nYour current version and data are safe.", Toast.LENGTH_LONG).show();
    }
    // Every branch ends here, so no empty window stays on screen.
    finish();
  }
}
