/*
 * Tracks one media session from the user's chosen music app and exposes it through static
 * accessors. As a notification listener it can query active sessions with its own component. On
 * connect it registers for session-list changes and for changes to the chosen app, and select
 * picks a controller, registers callbacks on the main thread and stores it in the shared static
 * field. Changes, failures and disconnection all end in a CHANGED broadcast to this package, after
 * which readers call the static methods, which return defaults when no session is attached.
 */
package local.quiettv;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;

import java.util.List;
import java.util.Locale;

public class MusicSessionService extends NotificationListenerService {
    public static final String CHANGED = "local.quiettv.MUSIC_CHANGED";
    /**
     * Static so the accessors work without the service instance; null when no matching session is
     * attached, and written only by select and detach.
     */
    private static MediaController controller;
    private SharedPreferences preferences; private MediaSessionManager manager;
    /**
     * Reacts only to the music app key, so other preference writes do not requery sessions.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener choice = (p,k) -> { if (MusicApps.KEY.equals(k)) refresh(); };
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MediaController.Callback callback = new MediaController.Callback() {
        @Override public void onMetadataChanged(MediaMetadata metadata) { changed(); }
        @Override public void onPlaybackStateChanged(PlaybackState state) { changed(); }
        // A destroyed session is dropped and the list searched again, so another session of the
        // same app can take its place.
        @Override public void onSessionDestroyed() { detach(); refresh(); }
    };
    private final MediaSessionManager.OnActiveSessionsChangedListener sessions = this::select;

    @Override public void onListenerConnected() {
        preferences = getSharedPreferences("quiet", MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(choice);
        manager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
        // getting sessions throws SecurityException when listener access is not granted; the
        // broadcast still goes out so readers see the no-session state.
        try { manager.addOnActiveSessionsChangedListener(sessions, new ComponentName(this, MusicSessionService.class), main); refresh(); }
        catch (SecurityException ignored) { changed(); }
    }
    private void refresh() {
        try { select(manager.getActiveSessions(new ComponentName(this, MusicSessionService.class))); }
        catch (Exception e) { changed(); }
    }
    private void select(List<MediaController> active) {
        MediaController chosen = null; String wanted = MusicApps.selected(this);
        // Among sessions of the wanted package a playing one wins at once, otherwise the last
        // match is kept: paused then playing picks the second, and two paused sessions also pick
        // the second.
        if (active != null) for (MediaController session : active)
            if (session.getPackageName().equals(wanted)) { chosen = session; if (session.getPlaybackState() != null && session.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) break; }
        // The same session as before keeps its existing callback registration instead of
        // registering it twice.
        if (chosen != null && controller != null && chosen.getSessionToken().equals(controller.getSessionToken())) { changed(); return; }
        // The old controller is detached first so its callback stops firing before the field is
        // replaced.
        detach(); controller = chosen;
        if (controller != null) controller.registerCallback(callback, main);
        changed();
    }
    private void detach() { if (controller != null) { try { controller.unregisterCallback(callback); } catch (Exception ignored) {} controller = null; } }
    /**
     * setPackage limits delivery to receivers inside this app.
     */
    private void changed() { sendBroadcast(new Intent(CHANGED).setPackage(getPackageName())); }
    @Override public void onListenerDisconnected() {
        if (preferences != null) preferences.unregisterOnSharedPreferenceChangeListener(choice);
        if (manager != null) manager.removeOnActiveSessionsChangedListener(sessions);
        detach(); changed();
    }
    public static boolean available() { return controller != null; }
    public static MediaMetadata metadata() { try { return controller != null ? controller.getMetadata() : null; } catch (Exception ignored) { return null; } }
    public static PlaybackState playback() { try { return controller != null ? controller.getPlaybackState() : null; } catch (Exception ignored) { return null; } }
    /**
     * Buffering counts as playing, so toggle pauses during buffering rather than calling play
     * again.
     */
    public static boolean playing() { PlaybackState state = playback(); return state != null && (state.getState() == PlaybackState.STATE_PLAYING || state.getState() == PlaybackState.STATE_BUFFERING); }
    public static String title() { MediaMetadata metadata = metadata(); return metadata != null && metadata.getDescription().getTitle() != null ? metadata.getDescription().getTitle().toString() : "Music"; }
    public static String artist() { MediaMetadata metadata = metadata(); if (metadata == null) return ""; String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST); return artist != null ? artist : ""; }
    public static Bitmap art() {
        MediaMetadata metadata = metadata(); if (metadata == null) return null;
        Bitmap bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (bitmap == null) bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        // Album art, then general art, then the description icon; null only when all three are
        // absent.
        return bitmap != null ? bitmap : metadata.getDescription().getIconBitmap();
    }
    public static String artUri() {
        MediaMetadata metadata = metadata(); if (metadata == null) return "";
        for (String key : new String[] {MediaMetadata.METADATA_KEY_ALBUM_ART_URI,
                MediaMetadata.METADATA_KEY_ART_URI, MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI}) {
            String uri = metadata.getString(key); if (uri != null && !uri.isEmpty()) return uri;
        }
        return "";
    }
    public static String time() {
        MediaMetadata metadata = metadata(); PlaybackState state = playback(); if (metadata == null || state == null) return "";
        long duration = metadata.getLong(MediaMetadata.METADATA_KEY_DURATION), position = state.getPosition();
        // Extrapolates from the last reported position: 60,000 ms reported 5,000 ms ago at speed
        // 1.0 gives 65,000 ms.
        if (state.getState() == PlaybackState.STATE_PLAYING) position += (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
        // Clamped to at least zero and, when a duration is known, to at most the duration;
        // MediaMetadata.getLong gives 0 for a missing duration, which then prints as 0:00.
        position = Math.max(0L, duration > 0 ? Math.min(duration, position) : position);
        return format(position) + " / " + format(duration);
    }
    /**
     * Whole seconds only: 65,000 ms becomes 65 s and prints as 1:05.
     */
    private static String format(long milliseconds) { long seconds = Math.max(0L, milliseconds / 1000L); return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60); }
    public static void toggle() { if (controller != null) { if (playing()) controller.getTransportControls().pause(); else controller.getTransportControls().play(); } }
    public static void next() { if (controller != null) controller.getTransportControls().skipToNext(); }
    public static void previous() { if (controller != null) controller.getTransportControls().skipToPrevious(); }
}
