/*
 * Checks that a playing media session from the chosen music package fills the home screen's music
 * card, and that the card's buttons send commands to that session. A dynamic proxy implements the
 * hidden ISessionController interface and records the name of each method called on it. A
 * MediaController is built on a token made by reflection, and the shadow controller supplies the
 * package, metadata and playback state. The controller is registered with the session manager
 * before the listener service connects, and only then is the home activity opened. Last, choosing
 * another music app in settings must save its package and launch it.
 */
package local.quiettv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;

import android.os.Binder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class MusicTest {
    @Test public void playingSessionOfTheChosenAppFillsTheCardAndTakesItsButtons() throws Exception {
        // The music app's session, as the system hands its controller to the listener: it records the commands.
        List<String> calls = new ArrayList<>();
        // The interface is not in the public SDK, so it is loaded by name and implemented with a
        // proxy.
        Class<?> binder = Class.forName("android.media.session.ISessionController");
        Object session = Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[] {binder}, (proxy, method, args) -> {
            // asBinder, equals and hashCode are answered without being recorded, so only other
            // calls reach calls.
            if (method.getName().equals("asBinder")) return new Binder();
            if (method.getName().equals("equals")) return proxy == args[0];
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            calls.add(method.getName());
            // Primitive return types need a non-null value, or unboxing null would throw
            // NullPointerException.
            if (method.getReturnType() == boolean.class) return false;
            if (method.getReturnType() == long.class) return 0L;
            if (method.getReturnType() == int.class) return 0;
            return null;
        });
        MediaController controller = new MediaController(Tv.app(), MediaSession.Token.class
                .getConstructor(int.class, binder).newInstance(10123, session));
        shadowOf(controller).setPackageName("com.apple.android.music");
        shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Clair de Lune")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Debussy").putLong(MediaMetadata.METADATA_KEY_DURATION, 300_000).build());
        // A position of 61,000 ms in a 300,000 ms track gives the 1:01 / 5:00 shown. Speed 0 keeps
        // the position from moving with the clock.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 61_000, 0,
                SystemClock.elapsedRealtime()).build());
        shadowOf((MediaSessionManager) Tv.app().getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        // onListenerConnected is called directly, so the service reads the controllers registered
        // above.
        Robolectric.buildService(MusicSessionService.class).create().get().onListenerConnected();

        MainActivity home = Tv.home();
        String screen = Tv.screen(home);
        assertTrue(screen, screen.contains("Clair de Lune\nDebussy"));
        assertTrue(screen.contains("APPLE MUSIC · PLAYING"));
        assertTrue(screen.contains("1:01 / 5:00"));
        for (String button : new String[] {"Pause", "Next track", "Previous track"}) {
            ArrayList<android.view.View> found = new ArrayList<>();
            // The transport buttons are found by content description rather than by visible text.
            home.getWindow().getDecorView().findViewsWithText(found, button, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            found.get(0).performClick();
        }
        Tv.idle();
        // retainAll drops getters and every other recorded call, keeping only transport commands
        // in click order. Pause rather than play is expected because the state is playing.
        calls.retainAll(List.of("play", "pause", "next", "previous"));
        assertEquals(List.of("pause", "next", "previous"), calls);

        Tv.install("com.spotify.tv.android", "Spotify");
        Tv.press(home.getWindow().getDecorView(), "⚙");
        Tv.pressInDialog("Music");
        Tv.pressInDialog("Spotify");
        // Picking the app must both store its package and start it.
        assertEquals("com.spotify.tv.android", Tv.prefs().getString("music_package", ""));
        assertEquals("com.spotify.tv.android", shadowOf(Tv.app()).getNextStartedActivity().getComponent().getPackageName());
    }
}
