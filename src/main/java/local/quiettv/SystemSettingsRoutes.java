package local.quiettv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.widget.Toast;

final class SystemSettingsRoutes {
  static Intent action(String action) {
    return new Intent(action);
  }

  static Intent oem(String className) {
    return new Intent().setComponent(new ComponentName("com.android.tv.settings", className));
  }

  static boolean allowed(Activity activity, Intent intent) {
    try {
      ResolveInfo resolved = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
      if (resolved == null) return false;
      ActivityInfo info = resolved.activityInfo;
      if (info == null || !info.exported || !info.enabled || !info.applicationInfo.enabled) return false;
      if (info.permission != null && activity.checkSelfPermission(info.permission) != PackageManager.PERMISSION_GRANTED) return false;
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  static boolean open(Activity activity, Intent... intents) {
    for (Intent intent : intents) {
      if (allowed(activity, intent)) try {
        activity.startActivity(intent);
        return true;
      } catch (RuntimeException ignored) {}
    }
    Toast.makeText(activity, "System settings are unavailable on this device", Toast.LENGTH_LONG).show();
    return false;
  }

  static void all(Activity activity) { open(activity, action(Settings.ACTION_SETTINGS)); }
  static void bluetooth(Activity activity) {
    open(activity, action(Settings.ACTION_BLUETOOTH_SETTINGS), action("android.settings.CONNECTED_DEVICE_SETTINGS"), action(Settings.ACTION_SETTINGS));
  }
  static void pair(Activity activity) {
    open(activity, action("android.settings.BLUETOOTH_PAIRING_SETTINGS"),
      action("com.google.android.intent.action.CONNECT_INPUT"),
      oem("com.android.tv.settings.accessories.AddAccessoryActivity"),
      action(Settings.ACTION_BLUETOOTH_SETTINGS), action(Settings.ACTION_SETTINGS));
  }
  static void audio(Activity activity) {
    open(activity, action("android.settings.AUDIO_OUTPUT_SETTINGS"), action(Settings.ACTION_SOUND_SETTINGS), action(Settings.ACTION_SETTINGS));
  }
  static void network(Activity activity) {
    open(activity, action("android.settings.NETWORK_SETTINGS_TV_OEM_LINK"), action(Settings.ACTION_WIFI_SETTINGS), action(Settings.ACTION_SETTINGS));
  }
  static void apps(Activity activity) {
    open(activity, action(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS), action(Settings.ACTION_SETTINGS));
  }
  static void storage(Activity activity) {
    open(activity, action("android.settings.INTERNAL_STORAGE_SETTINGS"), action(Settings.ACTION_SETTINGS));
  }
}
