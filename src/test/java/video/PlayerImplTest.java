/*
 * Tests PlayerImpl on Robolectric's ShadowMediaPlayer, which prepares and plays registered media
 * on the main looper's simulated clock. open() registers a 2000 ms clip, attaches a listener that
 * logs one name per callback to events, and idles the looper until the clip is prepared. The tests
 * then advance the clock or fire an error, and check the order of events and the player's state.
 */
package video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerImplTest {
    private final List<String> events = new ArrayList<>();

    private final Player.PlayerListener listener = new Player.PlayerListener() {
        @Override public void onPrepared(Player player) { events.add("prepared"); }
        @Override public void onProgress(Player player, int position, int duration) { events.add("progress"); }
        @Override public void onError(Player player, Throwable error, int what, int extra) { events.add("error"); }
        @Override public void onCompletion(Player player, int position, int duration) { events.add("completion"); }
        @Override public void onSeekComplete(Player player) { events.add("seek"); }
    };

    private PlayerImpl open(String name) {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("file:///" + name);
        // This must come before open, because the shadow knows a data source only once its length
        // (2000 ms) and its preparation delay (0) are registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
        PlayerImpl player = new PlayerImpl();
        player.setPlayerListener(listener);
        player.open(context, uri);
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void preparesReportsProgressAndCompletes() {
        PlayerImpl player = open("clip.mp4");
        assertEquals("prepared", events.get(0));
        assertTrue(player.isPrepared());
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(events.contains("progress"));
        // 1200 + 2000 ms passes the clip's 2000 ms end, so completion must be the last event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("completion", events.get(events.size() - 1));
        player.start();
        assertTrue(player.isPlaying());
    }

    @Test
    public void anErrorResetsThePlayer() {
        PlayerImpl player = open("broken.mp4");
        // Fires the shadow's error listener with what 1 and extra 2.
        shadowOf(player).invokeErrorListener(1, 2);
        assertTrue(events.contains("error"));
        // MediaPlayer calls the completion listener after an error whose listener returns false,
        // so this shows the error was reported as handled.
        assertFalse(events.contains("completion"));
        assertFalse(player.isPrepared());
    }
}
