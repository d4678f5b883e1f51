/*
 * Covers sign-in through PlayGamesAccessPointAccessor and cloud saves through
 * GoogleSaveGamesBridge. The GameScreen's activity lifecycle is driven by its controller, and
 * Snapshots.StandIn arranges save conflicts. The test object subscribes on the default EventBus to
 * count sign-out requests. Results reach the engine's call log only after the main looper idles,
 * so most steps idle before asserting. The numeric ids given to the accessor and bridges come back
 * as the first argument of their callbacks.
 */
package com.zf3.googleplayservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.snapshot.Snapshots;
import com.platform.core.ServiceRegistry;
import com.zaldelix.ctr.CtrActivity;
import com.zaldelix.ctr.GameScreen;
import com.zf.gpg.support.GameHelper;
import com.zf3.cloud.GoogleSaveGamesBridge;
import com.zf3.googleplayservices.events.PlayGamesSignOutRequested;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * Filled by onSignOut. The object is registered in setUp and unregistered in tearDown, so
     * events do not reach it across tests.
     */
    private final List<Object> signOuts = new ArrayList<>();

    @Subscribe
    public void onSignOut(PlayGamesSignOutRequested event) {
        signOuts.add(event);
    }

    @Before
    public void setUp() {
        Engine.reset();
        Snapshots.StandIn.reset();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        GameScreen.closeAll();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen is created before signIn; aSignInBeforeTheFirstStartDoesNothing shows that a
     * sign-in before the activity first starts has no effect.
     */
    private static GameScreen signedIn(PlayGamesAccessPointAccessor accessor) {
        GameScreen screen = new GameScreen();
        accessor.signIn();
        idle();
        return screen;
    }

    @Test
    public void signInThroughTheAccessorReachesTheEngineAndSignOutClears() {
        PlayGamesAccessPointAccessor accessor = new PlayGamesAccessPointAccessor(11L);
        GameScreen screen = signedIn(accessor);
        assertEquals(List.of(11L, true), Engine.last("onSignInCompleted").args);
        assertTrue(accessor.signedIn());

        // Back from the background, the player is signed in again and the engine hears it.
        Engine.reset();
        // A full background and foreground cycle: the signed-in state survives it and the engine
        // is told again.
        screen.controller.pause().stop().restart().resume();
        idle();
        assertTrue(accessor.signedIn());
        assertEquals(List.of(11L, true), Engine.last("onSignInCompleted").args);

        accessor.signOut();
        idle();
        assertEquals(1, signOuts.size());
        assertFalse(accessor.signedIn());
        // After a sign-out, returning to the foreground does not sign the player back in.
        screen.controller.pause().stop().restart().resume();
        idle();
        assertFalse(accessor.signedIn());

        accessor.signIn();
        idle();
        // Stopping the activity drops the signed-in state.
        screen.controller.pause().stop();
        assertFalse(accessor.signedIn());
        accessor.cleanup();
    }

    @Test
    public void aSignInBeforeTheFirstStartDoesNothing() {
        // The activity is created but never started, so the sign-in request below has no effect.
        ActivityController<CtrActivity> created = Robolectric.buildActivity(CtrActivity.class).create();
        PlayGamesAccessPointAccessor accessor = new PlayGamesAccessPointAccessor(12L);
        accessor.signIn();
        idle();
        assertEquals(0, Engine.calls("onSignInCompleted").size());
        assertFalse(accessor.signedIn());
        accessor.cleanup();
        created.destroy();
    }

    @Test
    public void anActivityResultReachesTheHelper() {
        PlayGamesAccessPointAccessor accessor = new PlayGamesAccessPointAccessor(13L);
        GameScreen screen = new GameScreen();
        // A canceled resolution result reports failure at once, with no idle. An OK result reports
        // success only after the looper runs.
        shadowOf(screen.activity).callOnActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(13L, false), Engine.last("onSignInCompleted").args);
        shadowOf(screen.activity).callOnActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of(13L, true), Engine.last("onSignInCompleted").args);
        accessor.cleanup();
    }

    @Test
    public void cloudStorageKeepsTypedValuesAndCommitsThemToTheSavedGame() {
        PlayGamesAccessPointAccessor accessor = new PlayGamesAccessPointAccessor(14L);
        signedIn(accessor);
        GoogleSaveGamesBridge bridge = new GoogleSaveGamesBridge(21L);
        idle();
        assertEquals(List.of(21L), Engine.last("onReady").args);
        assertTrue(bridge.isAvailable());
        bridge.setBool("sound", true);
        bridge.setInt("stars", 3);
        // 2^40 is outside int range, so this checks that long values are kept whole.
        bridge.setLong("time", 1L << 40);
        bridge.setFloat("ratio", 0.5f);
        bridge.setDouble("score", 2.25);
        bridge.setString("name", "om nom");
        assertEquals(3, bridge.getInt("stars", 0));
        assertEquals(1L << 40, bridge.getLong("time", 0));
        assertEquals(0.5f, bridge.getFloat("ratio", 0f), 0f);
        assertEquals(2.25, bridge.getDouble("score", 0), 0);
        assertEquals("om nom", bridge.getString("name", ""));
        assertTrue(bridge.getBool("sound", false));
        // Reading a key as a different type returns the default: "name" holds a string, so 7 comes
        // back.
        assertEquals(7, bridge.getInt("name", 7));
        assertEquals("none", bridge.getString("absent", "none"));
        // Commit writes the values to the saved game, so a second bridge reads all six back after
        // its onReady.
        bridge.commit();
        idle();
        bridge.cleanup();

        Engine.reset();
        GoogleSaveGamesBridge reader = new GoogleSaveGamesBridge(22L);
        idle();
        assertEquals(List.of(22L), Engine.last("onReady").args);
        // Six keys, one for each typed setter above.
        assertEquals(6, reader.allKeys().length);
        // Visitor id 5 gets one callback per key, chosen by the type of the stored value.
        reader.acceptVisitor(5L);
        for (String visit : new String[] {"onBool", "onInt", "onLong", "onFloat", "onDouble", "onString"}) {
            assertEquals(visit, 1, Engine.calls(visit).size());
        }
        assertEquals(List.of("name", "om nom"), Engine.last("onString").args);

        // After sign-out, the reader's data is gone and it reports itself unavailable.
        accessor.signOut();
        idle();
        assertFalse(reader.hasKey("stars"));
        assertFalse(reader.isAvailable());
        reader.cleanup();
        accessor.cleanup();
    }

    @Test
    public void aSyncCutOffBeforeTheSaveOpensIsDoneAgainAtTheNextSignIn() {
        PlayGamesAccessPointAccessor accessor = new PlayGamesAccessPointAccessor(16L);
        GameScreen screen = signedIn(accessor);
        GoogleSaveGamesBridge writer = new GoogleSaveGamesBridge(41L);
        idle();
        writer.setInt("stars", 5);
        writer.commit();
        idle();
        writer.cleanup();

        Engine.reset();
        GoogleSaveGamesBridge bridge = new GoogleSaveGamesBridge(42L);
        // The bridge is made just as the activity stops, so its open is cut off and onReady does
        // not come. Restarting runs the open again and delivers the stored 5.
        screen.controller.pause().stop();
        idle();
        assertEquals(0, Engine.calls("onReady").size());
        screen.controller.restart().resume();
        idle();
        assertEquals(List.of(42L), Engine.last("onReady").args);
        assertEquals(5, bridge.getInt("stars", 0));
        bridge.cleanup();
        accessor.cleanup();
    }

    @Test
    public void aConflictIsResolvedAndReopenedAndMoreThanThreeOpensGiveUp() {
        PlayGamesAccessPointAccessor accessor = new PlayGamesAccessPointAccessor(15L);
        signedIn(accessor);
        // One conflict on "storage" is resolved and the save reopened, which takes up to four idle
        // passes before onReady fires once.
        Snapshots.StandIn.conflict("storage", 1);
        GoogleSaveGamesBridge bridge = new GoogleSaveGamesBridge(31L);
        for (int i = 0; i < 4; i++) {
            idle();
        }
        assertEquals(1, Engine.calls("onReady").size());

        bridge.setInt("stars", 9);
        // Three conflicts in a row on commit mean more than three opens, so the commit gives up
        // and stars is never stored. A new reader gets the default 0.
        Snapshots.StandIn.conflict("storage", 3);
        bridge.commit();
        for (int i = 0; i < 12; i++) {
            idle();
        }
        bridge.cleanup();
        GoogleSaveGamesBridge reader = new GoogleSaveGamesBridge(32L);
        idle();
        assertEquals(0, reader.getInt("stars", 0));
        reader.cleanup();
        accessor.cleanup();
    }
}
