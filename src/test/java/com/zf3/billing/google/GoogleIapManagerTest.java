/*
 * Drives GoogleIapManager with BillingClient.StandIn, a GameScreen and the Engine call log,
 * checking the order of callbacks the engine gets. The callbacks cover setup, product queries,
 * purchases, acknowledge, consume and reconnection. screen.settle lets queued work run before each
 * assertion. Engine.reset clears the log between stages, so each assertion sees only that stage's
 * calls. Timed retries are moved forward on the main looper's clock through advance.
 */
package com.zf3.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.platform.core.ServiceRegistry;
import com.zaldelix.ctr.GameScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GoogleIapManagerTest {
    private static final String[] NONE = new String[0];
    private GameScreen screen;
    private GoogleIapManager billing;

    @Before
    public void setUp() {
        // Reset before the screen and manager are made, so no arranged failure or grant carries
        // over from an earlier test.
        BillingClient.StandIn.reset();
        screen = new GameScreen();
        Engine.reset();
        billing = new GoogleIapManager();
    }

    @After
    public void tearDown() {
        billing.cleanup();
        GameScreen.closeAll();
    }


    /**
     * Moves the main looper's clock forward by the given time, running every task that falls due,
     * then settles the screen so results passed on from those tasks reach the log.
     */
    private void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        screen.settle();
    }

    private static List<String> reports() {
        List<String> names = new ArrayList<>();
        for (Engine.Call call : Engine.calls()) {
            // Calls with arguments are shown as the name plus the argument list, for example
            // onSetupFinished[true].
            names.add(call.args.isEmpty() ? call.name : call.name + call.args);
        }
        return names;
    }

    /**
     * Leaves the manager connected with coins, unlock and gems requested and the call log empty,
     * ready for purchase tests.
     */
    private void connected() {
        billing.init();
        screen.settle();
        billing.requestProductsData(new String[] {"coins"}, new String[] {"unlock", "gems"}, NONE);
        screen.settle();
        Engine.reset();
    }

    @Test
    public void initConnectsReportsSetupThenRestores() {
        billing.init();
        screen.settle();
        assertEquals(List.of("onSetupFinished[true]", "onRestorePurchasesSucceeded"), reports());
        // Engine callbacks arrive on the GL thread, not on the test or main thread.
        assertTrue(Engine.last("onSetupFinished").thread.startsWith("GLThread"));
    }

    @Test
    public void withoutAThreadManagerSetupFailsAtOnce() {
        // With the registry reset, no thread manager is available, so init reports failure at
        // once, without any settle.
        ServiceRegistry.getInstance().reset();
        GoogleIapManager alone = new GoogleIapManager();
        alone.init();
        assertEquals(List.of("onSetupFinished[false]"), reports());
    }

    @Test
    public void productsAreReportedRetriedWithDoublingDelayAndRefreshed() {
        billing.init();
        screen.settle();
        Engine.reset();
        billing.requestProductsData(new String[] {"coins"}, new String[] {"unlock"}, new String[] {"vip"});
        // The second request adds nothing to the reports: only the first request's three products
        // appear.
        billing.requestProductsData(new String[] {"other"}, NONE, NONE);
        screen.settle();
        assertEquals(List.of("onSkuDetailsReceived[coins]", "onSkuDetailsReceived[unlock]",
                "onSkuDetailsReceived[vip]", "onRequestProductsSucceeded"), reports());
        assertTrue(Engine.last("onSkuDetailsReceived").thread.startsWith("GLThread"));

        Engine.reset();
        BillingClient.StandIn.fail("querySkuDetailsAsync", BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        // Four hours on, the periodic refresh runs and fails once. After that, retries wait 1000
        // ms and then 2000 ms. The second failure lands at 1000 ms, and success comes only once
        // 1999 plus 1 more ms have passed.
        advance(Duration.ofHours(4));
        assertEquals(1, Engine.calls("onRequestProductsFailed").size());
        BillingClient.StandIn.fail("querySkuDetailsAsync", BillingClient.BillingResponseCode.ERROR);
        advance(Duration.ofMillis(1000));
        assertEquals(2, Engine.calls("onRequestProductsFailed").size());
        advance(Duration.ofMillis(1999));
        assertEquals(0, Engine.calls("onRequestProductsSucceeded").size());
        advance(Duration.ofMillis(1));
        assertEquals(1, Engine.calls("onRequestProductsSucceeded").size());
    }

    @Test
    public void purchasesEndCanceledRefusedOrFailed() {
        connected();
        billing.purchase("vip");
        screen.settle();
        // vip was not among the products requested in connected, so buying it fails with "not
        // available".
        assertEquals(List.of("onPurchaseFailed[vip, vip: not available]"), reports());

        Engine.reset();
        billing.purchase("coins");
        screen.settle();
        // Nothing was granted, so the purchase flow ends as canceled.
        assertEquals(List.of("onPurchaseCanceled[coins]"), reports());

        Engine.reset();
        BillingClient.StandIn.grant("unlock", Purchase.PurchaseState.PURCHASED);
        billing.purchase("unlock");
        screen.settle();
        // A granted purchase that fails its signature check is reported as failed, not as
        // succeeded.
        assertEquals(List.of("onPurchaseFailed[unlock, invalid signature]"), reports());

        Engine.reset();
        BillingClient.StandIn.grant("coins", Purchase.PurchaseState.PENDING);
        billing.purchase("coins");
        screen.settle();
        // A pending purchase is reported as canceled, not as succeeded.
        assertEquals(List.of("onPurchaseCanceled[coins]"), reports());
    }

    @Test
    public void acknowledgeAndConsumeOwnedAndNotOwned() {
        connected();
        BillingClient.StandIn.grant("unlock", Purchase.PurchaseState.PURCHASED);
        billing.purchase("unlock");
        BillingClient.StandIn.grant("coins", Purchase.PurchaseState.PURCHASED);
        billing.purchase("coins");
        screen.settle();
        Engine.reset();

        // Acknowledge reports its own success first and also reports onPurchaseSucceeded for the
        // same product.
        billing.acknowledge("unlock");
        screen.settle();
        assertEquals("onAcknowledgeSucceeded[unlock]", reports().get(0));
        assertEquals("unlock", Engine.last("onPurchaseSucceeded").arg(0));
        billing.consume("coins");
        screen.settle();
        assertEquals(List.of("coins"), Engine.last("onConsumeSucceeded").args);

        Engine.reset();
        // gems was requested but never bought, so both calls fail with "purchase not found", each
        // message prefixed by its operation name.
        billing.acknowledge("gems");
        billing.consume("gems");
        screen.settle();
        assertEquals(List.of("gems", "acknowledge: gems: purchase not found"), Engine.last("onAcknowledgeFailed").args);
        assertEquals(List.of("gems", "consume: gems: purchase not found"), Engine.last("onConsumeFailed").args);
    }

    @Test
    public void disconnectionReportsSetupFailedAndReconnectsUntilCleanup() {
        billing.init();
        screen.settle();
        Engine.reset();
        // A disconnection reports setup failure. 1000 ms later the reconnection reports setup
        // success and a restore again.
        BillingClient.StandIn.disconnect();
        screen.settle();
        assertEquals(List.of("onSetupFinished[false]"), reports());
        advance(Duration.ofMillis(1000));
        assertEquals(List.of("onSetupFinished[false]", "onSetupFinished[true]", "onRestorePurchasesSucceeded"), reports());

        Engine.reset();
        BillingClient.StandIn.fail("querySkuDetailsAsync", BillingClient.BillingResponseCode.ERROR);
        billing.requestProductsData(new String[] {"coins"}, NONE, NONE);
        screen.settle();
        // Cleanup after a failed query stops every later retry: five hours on, the single failure
        // is the only logged call.
        billing.cleanup();
        advance(Duration.ofHours(5));
        assertEquals(List.of("onRequestProductsFailed"), List.of(Engine.calls().get(0).name));
        assertEquals(1, Engine.calls().size());
    }
}
