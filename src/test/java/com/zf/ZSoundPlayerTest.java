/*
 * Checks how ZSoundPlayer handles sound effects and music under Robolectric. SoundPool is replaced
 * by a shadow that hands out stream ids from 100 upward and logs every pause, resume, stop and
 * volume call. Id 1 is loaded with type 0 and id 2 with type 1, and the tests show the first
 * playing through SoundPool and the second through MediaPlayer. MediaPlayer shadows are collected
 * in creation order. SoundPool calls are checked only after a short sleep, so assertions read a
 * copied snapshot of the log.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ZSoundPlayerTest.RecordingSoundPool.class, FileAssets.class})
public class ZSoundPlayerTest {
    /** Gives each play its own stream id and records what is done to the streams. */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Static, so it is shared by every shadow instance and cleared in setUp. It is guarded by
         * its own monitor because calls may be recorded on a thread other than the test's.
         */
        static final List<String> actions = new ArrayList<>();
        /**
         * Per-shadow counter, so in each test the first play gets 100, the next 101, and so on.
         */
        private int nextStream = 100;

        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
            // Keeps the base shadow's own bookkeeping before this shadow records the play.
            super._play(soundId, left, right, priority, loop, rate);
            synchronized (actions) {
                actions.add("play " + nextStream);
            }
            return nextStream++;
        }

        @Implementation
        protected void pause(int stream) { record("pause " + stream); }

        @Implementation
        protected void resume(int stream) { record("resume " + stream); }

        @Implementation
        protected void stop(int stream) { record("stop " + stream); }

        @Implementation
        protected void setVolume(int stream, float left, float right) { record("volume " + stream + " " + left); }

        private static void record(String action) {
            synchronized (actions) {
                actions.add(action);
            }
        }
    }

    private final List<ShadowMediaPlayer> music = new ArrayList<>();
    private ZSoundPlayer player;

    @Before
    public void setUp() {
        RecordingSoundPool.actions.clear();
        // Every media source reports a 1000 ms duration and 0 preparation delay, so music players
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects each MediaPlayer shadow, so music.get(0) is the first music player ZSoundPlayer
        // made.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> music.add(shadow));
        Context context = RuntimeEnvironment.getApplication();
        player = new ZSoundPlayer(context.getAssets());
        player.load(1, 0, "tap.ogg");
        player.load(2, 1, "theme.ogg");
    }

    // Waits 200 ms for pending player work to reach the shadow, then copies the log under its lock
    // so the caller gets a stable list.
    private static List<String> actions() throws InterruptedException {
        Thread.sleep(200);
        synchronized (RecordingSoundPool.actions) {
            return new ArrayList<>(RecordingSoundPool.actions);
        }
    }

    @Test
    public void soundsPlayStopByCountAndTakeTheirVolume() throws InterruptedException {
        player.play(1, 0, 1f);
        player.play(1, 0, 1f);
        // A loop of -1 gives a third stream, 102. stop(1, 2) then stops only the first two, 100
        // and 101, leaving 102 for stopAllEffects.
        player.play(1, -1, 1f);
        assertEquals(List.of("play 100", "play 101", "play 102"), actions());
        player.setVolume(1, 0.5f);
        player.stop(1, 2);
        // Indices 3 to 8 skip the three play entries at the head of the log.
        assertEquals(List.of("volume 100 0.5", "volume 101 0.5", "volume 102 0.5", "stop 100", "stop 101"),
                actions().subList(3, 8));
        player.stopAllEffects();
        assertEquals(List.of("stop 102"), actions().subList(8, 9));
    }

    @Test
    public void aCallAndAManualSuspendResumeOnlyWhenBothEnd() throws InterruptedException {
        player.play(1, 0, 1f);
        player.play(2, 0, 1f);
        assertEquals(List.of("play 100"), actions());
        ShadowMediaPlayer theme = music.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, theme.getState());

        // The play after callStarted records nothing, so effects are dropped while a call is in
        // progress.
        player.callStarted();
        player.play(1, 0, 1f);
        player.suspend();
        assertEquals(List.of("play 100", "pause 100"), actions());
        assertEquals(ShadowMediaPlayer.State.PAUSED, theme.getState());
        player.callFinished();
        // Ending the call alone resumes nothing: the log stays at two entries because the manual
        // suspend still holds.
        assertEquals(2, actions().size());
        player.resume();
        assertEquals("resume 100", actions().get(2));
        assertEquals(ShadowMediaPlayer.State.STARTED, theme.getState());
    }

    @Test
    public void oneMusicAtATimeLoopingItsCountAtTheVolumeSet() {
        // Music is played with a loop count of 2; the second play of the same id creates no new
        // player.
        player.play(2, 2, 1f);
        player.play(2, 0, 1f);
        assertEquals(1, music.size());
        player.setMusicVolume(0.25f);
        assertEquals(0.25f, player.getMusicVolume(), 0f);
        assertEquals(0.25f, music.get(0).getLeftVolume(), 0f);

        // The first completion restarts playback because a loop remains; the second ends it, and
        // suspend plus resume do not restart finished music.
        music.get(0).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.STARTED, music.get(0).getState());
        music.get(0).invokeCompletionListener();
        player.suspend();
        player.resume();
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, music.get(0).getState());
        player.stop(2, 1);
        // Stop releases the player, so the next play builds a second one, which picks up the
        // stored 0.25 volume.
        assertEquals(ShadowMediaPlayer.State.END, music.get(0).getState());
        player.play(2, 0, 1f);
        assertEquals(2, music.size());
        assertEquals(0.25f, music.get(1).getLeftVolume(), 0f);
    }

    @Test
    public void ringingAndOffHookPauseSoundAndTheViewAndIdleResumes() {
        List<String> view = new ArrayList<>();
        GLSurfaceView surface = new GLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override public void onPause() { view.add("pause"); }
            @Override public void onResume() { view.add("resume"); }
        };
        ZPhoneStateListener listener = new ZPhoneStateListener(surface, player);
        // Ringing and off-hook each pause the view, giving two pauses before the single resume on
        // idle.
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "");
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertTrue(player.suspendedByCall);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(List.of("pause", "pause", "resume"), view);
        assertTrue(!player.suspendedByCall);
    }
}
