package local.quiettv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;

public final class MusicApps {
    public static final String KEY = "music_package";
    public static String selected(Context context) {
        return context.getSharedPreferences("quiet", Context.MODE_PRIVATE).getString(KEY, "com.apple.android.music");
    }
    public static Intent launch(Context context, String packageName) {
        Intent tv = context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
        return tv != null ? tv : context.getPackageManager().getLaunchIntentForPackage(packageName);
    }
    public static String label(Context context, String packageName) {
        try { return context.getPackageManager().getApplicationLabel(context.getPackageManager()
                .getApplicationInfo(packageName, 0)).toString(); }
        catch (Exception ignored) {
            if (packageName.startsWith("com.spotify")) return "Spotify";
            if (packageName.contains("youtube")) return "YouTube Music";
            return packageName.equals("com.apple.android.music") ? "Apple Music" : packageName;
        }
    }
    public static List<String> installed(Context context) {
        LinkedHashSet<String> apps = new LinkedHashSet<>();
        for (String candidate : new String[] {"com.apple.android.music", "com.spotify.tv.android",
                "com.spotify.music", "com.google.android.youtube.tvmusic",
                "com.google.android.apps.youtube.music"}) if (launch(context, candidate) != null) apps.add(candidate);
        return new ArrayList<>(apps);
    }
    public static List<String> otherApps(Context context) {
        // Sort by user-facing label first, then by package name.
        TreeMap<String, String> ordered = new TreeMap<>();
        for (String category : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(category), 0);
            for (ResolveInfo resolve : activities) {
                String packageName = resolve.activityInfo.packageName;
                if (!packageName.equals(context.getPackageName()) && launch(context, packageName) != null)
                    ordered.put(label(context, packageName) + "\u0000" + packageName, packageName);
            }
        }
        return new ArrayList<>(new LinkedHashSet<>(ordered.values()));
    }
}
