package local.quiettv;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads, verifies, then hands the Quiet TV and local.rezkaag packages to Android's installer. */
public final class UpdateActivity extends Activity {
  public static final String ORIGIN = "https://updates.example";
  private ExecutorService io = Executors.newSingleThreadExecutor();
  private TextView status, action; private ProgressBar progress; private boolean busy;

  private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density * .72f); }
  private TextView text(String s, int size, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color); t.setIncludeFontPadding(false); return t; }

  @Override public void onCreate(Bundle b) {
    super.onCreate(b); L10n.init(this);
    GamepadInput.attach(getWindow()); getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    FrameLayout root = new FrameLayout(this); root.setBackground(GlassStyle.background());
    LinearLayout sheet = new LinearLayout(this); sheet.setOrientation(LinearLayout.VERTICAL); sheet.setPadding(dp(30), dp(28), dp(30), dp(28));
    root.addView(sheet, new FrameLayout.LayoutParams(Math.min(getResources().getDisplayMetrics().widthPixels - dp(80), dp(760)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    TextView back = text("‹  Settings", 16, 0xffbac2ca); back.setPadding(0, 0, 0, dp(22)); back.setFocusable(true); back.setOnClickListener(v -> finish()); sheet.addView(back);
    sheet.addView(text("Software Update", 34, 0xfff3f4f6));
    TextView intro = text("A smoother TV, with your settings kept.", 16, 0xffa9b2bc); intro.setPadding(0, dp(10), 0, dp(25)); sheet.addView(intro);

    LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(26), dp(24), dp(26), dp(24)); card.setBackground(GlassStyle.card(dp(22), false)); sheet.addView(card);
    card.addView(text("Quiet TV", 27, 0xffffffff));
    String ver = ""; try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
    TextView current = text("Version " + ver + " · Installed", 14, 0xffaab4be); current.setPadding(0, dp(8), 0, dp(23)); card.addView(current);
    status = text("Ready to check for updates.", 20, 0xffedf1f5); status.setMaxLines(4); card.addView(status);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)); pp.topMargin = dp(17); card.addView(progress, pp);
    TextView note = text("Signed releases only. Android asks before installing.\nYour apps, preferences and viewing history stay in place.", 13, 0xffaab4be); note.setLineSpacing(dp(4), 1f); note.setPadding(0, dp(18), 0, 0); card.addView(note);

    action = row("Check for Updates", "Check this TV and download the latest release", this::begin); LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); ap.topMargin = dp(18); sheet.addView(action, ap);
    TextView home = row("Back to Home", "Return to your apps", () -> { startActivity(new Intent(this, MainActivity.class)); finish(); }); LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); hp.topMargin = dp(10); sheet.addView(home, hp);
    setContentView(root); action.requestFocus();
    if (Intent.ACTION_VIEW.equals(getIntent().getAction())) new Handler().post(this::begin);
  }

  private TextView row(String title, String detail, Runnable go) {
    TextView t = text(title + "  ›\n" + detail, 18, 0xfff1f2f4); t.setLineSpacing(dp(7), 1f); t.setPadding(dp(20), dp(15), dp(20), dp(15)); t.setBackground(GlassStyle.card(dp(16), false)); t.setFocusable(true); t.setClickable(true); t.setOnClickListener(v -> go.run());
    t.setOnFocusChangeListener((v, f) -> v.setBackground(GlassStyle.card(dp(16), f))); return t;
  }

  private void begin() {
    if (busy) return; busy = true; progress.setVisibility(View.VISIBLE); action.setEnabled(false); status.setText("Checking for updates…");
    io.execute(() -> {
      ArrayList<File> files = new ArrayList<>(); ArrayList<String> names = new ArrayList<>();
      try {
        JSONObject manifest = new JSONObject(new String(fetch("/tv-release.json", 128 * 1024), "UTF-8"));
        JSONArray apps = manifest.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
          JSONObject a = apps.getJSONObject(i); String packageName = a.getString("package"); String path = a.getString("path");
          if (!packageName.equals("local.quiettv") && !packageName.equals("local.rezkaag")) throw new IOException("Unexpected package");
          if (!path.matches("/APKs/[A-Za-z0-9-]+\\.apk")) throw new IOException("Invalid download path");
          PackageInfo installed = null; try { installed = getPackageManager().getPackageInfo(packageName, 0); } catch (PackageManager.NameNotFoundException ignored) {}
          if (installed == null && a.optBoolean("onlyIfInstalled", false)) continue; if (installed != null && version(installed) >= a.getLong("versionCode")) continue;
          runOnUiThread(() -> status.setText(packageName.equals("local.quiettv") ? "Downloading Quiet TV…" : "Preparing your existing library for transfer…"));
          byte[] apk = fetch(path, 32 * 1024 * 1024);
          StringBuilder hash = new StringBuilder(); for (byte d : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format(Locale.ROOT, "%02x", d & 0xff));
          if (!hash.toString().equals(a.getString("sha256"))) throw new IOException("Download checksum mismatch");
          File f = new File(getCacheDir(), packageName + "-update.apk"); try (FileOutputStream out = new FileOutputStream(f)) { out.write(apk); }
          PackageInfo download = getPackageManager().getPackageArchiveInfo(f.getPath(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
          if (download == null || !packageName.equals(download.packageName) || version(download) != a.getLong("versionCode")) throw new IOException("APK metadata mismatch");
          if (installed != null && !sameSigners(getPackageManager().getPackageInfo(packageName, Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES), download)) throw new IOException("Signing certificate changed. Update cancelled; existing data preserved.");
          files.add(f); names.add(packageName);
        }
        if (files.isEmpty()) { runOnUiThread(() -> status.setText("Your TV is up to date.")); return; }
        if (!getPackageManager().canRequestPackageInstalls()) { runOnUiThread(this::requestPermission); return; }
        if (Build.VERSION.SDK_INT < 29 && files.size() > 1) { files.subList(1, files.size()).clear(); names.subList(1, names.size()).clear(); } // multi-package sessions need Android 10
        install(files, names); runOnUiThread(() -> status.setText("Download verified. Confirm the installation in Android."));
      } catch (Exception e) { runOnUiThread(() -> status.setText("Couldn’t complete the update. Check your connection and try again.\nYour current version and data are safe.")); }
      finally { busy = false; runOnUiThread(() -> { progress.setVisibility(View.GONE); action.setEnabled(true); }); for (File f : files) f.delete(); }
    });
  }

  private void requestPermission() {
    new QuietDialog.Builder(this).setTitle("Allow Quiet TV updates").setMessage("Android needs your permission to install updates from Quiet TV. Enable Allow from this source, then return and press Update.")
      .setPositiveButton("Open Android permission", (d, i) -> {
        try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); }
        catch (Exception e) { status.setText("Permission screen unavailable on this TV. Download the APK from the website and open it in the TV Downloads app."); }
      }).setNegativeButton("Cancel", null).show();
  }

  private long version(PackageInfo p) { return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode; }
  private boolean sameSigners(PackageInfo a, PackageInfo b) {
    if (Build.VERSION.SDK_INT < 28) return a.signatures != null && b.signatures != null && new HashSet<>(Arrays.asList(a.signatures)).equals(new HashSet<>(Arrays.asList(b.signatures)));
    if (a.signingInfo == null || b.signingInfo == null) return false;
    Signature[] x = a.signingInfo.getApkContentsSigners(), y = b.signingInfo.getApkContentsSigners(); return new HashSet<>(Arrays.asList(x)).equals(new HashSet<>(Arrays.asList(y)));
  }

  private byte[] fetch(String path, int limit) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + path).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(25000);
    try { if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Server returned " + c.getResponseCode()); try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[16384]; for (int n; (n = in.read(buf)) != -1;) { if (out.size() + n > limit) throw new IOException("Download too large"); out.write(buf, 0, n); }
      return out.toByteArray(); } } finally { c.disconnect(); }
  }

  private void install(ArrayList<File> files, ArrayList<String> names) throws Exception {
    PackageInstaller installer = getPackageManager().getPackageInstaller(); ArrayList<Integer> sessions = new ArrayList<>(); int multiple = -1;
    try {
      for (int i = 0; i < files.size(); i++) {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL); params.setAppPackageName(names.get(i)); params.setSize(files.get(i).length()); if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        int id = installer.createSession(params); sessions.add(id);
        try (PackageInstaller.Session s = installer.openSession(id); InputStream in = new FileInputStream(files.get(i)); OutputStream out = s.openWrite("base.apk", 0, files.get(i).length())) {
          byte[] b = new byte[16384]; for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n); s.fsync(out);
        }
      }
      if (Build.VERSION.SDK_INT >= 29 && sessions.size() > 1) { PackageInstaller.SessionParams parent = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL); parent.setMultiPackage(); multiple = installer.createSession(parent); try (PackageInstaller.Session composite = installer.openSession(multiple)) { for (int id : sessions) composite.addChildSessionId(id); commit(composite, multiple); } }
      else try (PackageInstaller.Session single = installer.openSession(sessions.get(0))) { commit(single, sessions.get(0)); }
    } catch (Exception e) { for (int id : sessions) try { installer.abandonSession(id); } catch (Exception ignored) {} if (multiple >= 0) try { installer.abandonSession(multiple); } catch (Exception ignored) {} throw e; }
  }
  private void commit(PackageInstaller.Session session, int id) {
    PendingIntent result = PendingIntent.getActivity(this, id, new Intent(this, UpdateResultActivity.class).setAction("local.quiettv.UPDATE_RESULT"), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
    session.commit(result.getIntentSender());
  }
  @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
