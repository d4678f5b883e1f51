/*
 * Checks the Tapjoy-backed billing inside a started game through the engine reports it produces.
 * Points granted with TapjoyConnect.StandIn.award pay for the candy item; a purchase made before
 * the connection is canceled; an unknown item stays stored; an interrupted purchase is finished on
 * the next start; a failed spend cancels. Every case clears Engine's record and the Tapjoy state
 * first and closes leftover screens after.
 */
package com.zaldelix.ctr.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tapjoy.TapjoyConnect;
import com.zaldelix.ctr.CtrActivity;
import com.zaldelix.ctr.GameScreen;
import com.zaldelix.ctr.billing.tapjoy.CtrBillingTapjoy;
import com.zf.ZPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class CtrBillingTapjoyTest {
    /**
     * Preferences key holding the pending item; the tests read an empty string as nothing pending.
     */
    private static final String STORED = "PREFS_TAPJOY_ITEM";

    @Before
    public void setUp() {
        Engine.reset();
        TapjoyConnect.StandIn.reset();
    }

    @After
    public void tearDown() {
        GameScreen.closeAll();
    }

    /**
     * Typed Object so a view from a bare create-only controller can be passed as well as a
     * GameScreen's.
     */
    private static CtrBillingTapjoy billing(Object view) {
        return ReflectionHelpers.getField(view, "billing");
    }

    /**
     * Keeps only calls whose names do not start with native, each as name plus argument list, e.g.
     * purchased[tapjoy_candy, 25].
     */
    private static List<String> reports() {
        List<String> names = new ArrayList<>();
        for (Engine.Call call : Engine.calls()) {
            if (!call.name.startsWith("native")) {
                names.add(call.name + call.args);
            }
        }
        return names;
    }

    /**
     * Counts Tapjoy-tagged log lines equal to the message, which is how SDK lifecycle calls show
     * up here.
     */
    private static int sdk(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tapjoy")) {
            count += item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startConnectsAndAwardedPointsBuyTheCandy() {
        GameScreen screen = new GameScreen();
        CtrBillingTapjoy tapjoy = billing(screen.view);
        assertTrue(tapjoy.available());
        assertTrue(tapjoy.pricesReceived);

        // The 25 awarded points must come back in the purchased report, and the stored key must be
        // emptied once the item is paid for.
        TapjoyConnect.StandIn.award(25);
        tapjoy.purchase("tapjoy_candy");
        screen.settle();
        assertEquals(List.of("purchaseTransactionStarted[tapjoy_candy]", "purchased[tapjoy_candy, 25]"), reports());
        assertEquals("", ZPreferences.instance.getStringForKey(STORED));

        Engine.reset();
        // The points are now spent, so a second purchase is expected to start and then neither buy
        // nor cancel.
        tapjoy.purchase("tapjoy_candy");
        screen.settle();
        assertEquals(List.of("purchaseTransactionStarted[tapjoy_candy]"), reports());

        Engine.reset();
        tapjoy.restoreTransactions(false);
        screen.settle();
        assertEquals(List.of("transactionsRestored[]"), reports());
    }

    @Test
    public void buyingBeforeTheConnectionIsCanceled() {
        // Only create runs, so the billing is not yet available.
        ActivityController<CtrActivity> created = Robolectric.buildActivity(CtrActivity.class).create();
        CtrBillingTapjoy tapjoy = billing(ReflectionHelpers.getField(created.get(), "view"));
        assertFalse(tapjoy.available());
        tapjoy.purchase("tapjoy_candy");
        // Pausing with the purchase pending is expected to cancel it without sending appPause to
        // the SDK.
        tapjoy.onPause();
        // Polls up to 50 times, idling the main looper and sleeping 20 ms, about one second,
        // before the report is checked.
        for (int i = 0; i < 50 && Engine.calls("purchaseCanceled").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(List.of("purchaseCanceled[tapjoy_candy]"), reports());
        assertEquals(0, sdk("appPause"));
        created.destroy();
    }

    @Test
    public void anUnknownItemStaysStoredAndAnInterruptedPurchaseIsFoundAgain() {
        GameScreen first = new GameScreen();
        billing(first.view).purchase("gold");
        first.settle();
        assertEquals(List.of(), reports());
        assertEquals("gold", ZPreferences.instance.getStringForKey(STORED));

        billing(first.view).purchase("tapjoy_candy");
        first.settle();
        // The first screen is destroyed with tapjoy_candy still pending; points awarded after that
        // let the next start report it bought with 10.
        first.controller.pause().stop().destroy();

        Engine.reset();
        TapjoyConnect.StandIn.award(10);
        GameScreen second = new GameScreen();
        second.settle();
        assertEquals(List.of("purchased[tapjoy_candy, 10]"), reports());
    }

    @Test
    public void aFailedSpendCancelsAndTheLifecycleReachesTheSdk() {
        GameScreen screen = new GameScreen();
        CtrBillingTapjoy tapjoy = billing(screen.view);
        TapjoyConnect.StandIn.award(10);
        // Spending the 10 awarded points directly leaves none, so the purchase's own spend is
        // expected to fail and cancel.
        TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(10, new com.tapjoy.TapjoySpendPointsNotifier() {
            @Override public void getSpendPointsResponse(String currencyName, int pointTotal) { }
            @Override public void getSpendPointsResponseFailed(String error) { }
        });
        tapjoy.purchase("tapjoy_candy");
        screen.settle();
        assertEquals(List.of("purchaseTransactionStarted[tapjoy_candy]", "purchaseCanceled[tapjoy_candy]"), reports());

        // pause-resume and then pause-stop-destroy give two pauses, one resume and one shutdown in
        // the SDK log.
        screen.controller.pause().resume();
        screen.controller.pause().stop().destroy();
        assertEquals(2, sdk("appPause"));
        assertEquals(1, sdk("appResume"));
        assertEquals(1, sdk("sendShutDownEvent"));
    }
}
