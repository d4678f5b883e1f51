/*
 * Connects to the billing library, fetches and caches product details, restores and queries owned
 * purchases, runs purchase flows, and acknowledges or consumes purchases. Every result goes to the
 * native callbacks, posted to the game thread. Each multi-part query (products, history, owned
 * purchases) keeps a map from SKU type to result, where null means "awaiting answer" and a
 * non-empty map means "in progress". Once all types have answered, a check method either reports
 * success or schedules a retry through the shared back-off delay. init() must run first, and
 * products must be requested before purchase, consume or acknowledge, which all need cached
 * SkuDetails. A successful setup chains restorePurchases, then queryPurchases, then
 * onPurchasesUpdated, then processPurchases.
 */
package com.zf3.billing.google;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.platform.core.ServiceRegistry;
import com.platform.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.threads.ThreadManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

/**
 * Google Play Billing wrapper. Reports results to native code.
 *
 * Available public methods:
 *      init()                          - connect to the store
 *      cleanup()                       - cleanup before closing the activity
 *      requestProductsData(consumable, nonConsumable, subs) - request and cache data about products
 *      acknowledge(sku)                - manually acknowledge a purchase
 *      consume(sku)                    - manually consume a purchase
 *      purchase(sku)                   - start purchasing a product
 *      restorePurchases()              - restore purchases for the user
 *      queryPurchases()                - query owned purchases
 *
 * Failed operations are retried with exponential back-off.
 */
public class GoogleIapManager implements BillingClientStateListener, PurchasesUpdatedListener {

    private static final String TAG = "Billing";
    /**
     * Static, so it is shared by every instance. cleanup() removes all its posted callbacks and
     * messages, which drops the 4-hour refresh and every pending retry at once.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Looked up once at construction and may be null. init() and ensureConnected() check it before
     * any billing work starts.
     */
    private final ThreadManager threadManager = ServiceRegistry.getInstance().get(ThreadManager.class);

    /**
     * Rebuilt by ensureConnected() whenever it is null, CLOSED or DISCONNECTED, so other methods
     * must not keep their own reference to it.
     */
    private BillingClient billingClient = null;
    /**
     * Maps SKU type to its details response. A null value means the query is still awaited, and a
     * non-empty map makes requestProductsData drop new calls.
     */
    private final Map<String, BillingResult> skuResponses = new HashMap<>();
    /**
     * Replaced on each requestProductsData call. isConsumable() reads it to choose between
     * reporting a purchase and acknowledging it.
     */
    private final Set<String> consumableSkus = new HashSet<>();
    /**
     * Details cached by SKU. purchase, consume and acknowledge fail with "not available" for any
     * SKU missing here, because the SKU type comes from these details.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Holds the latest product request with its arguments. It is used both for failure retries and
     * for the 4-hour refresh, and is replaced on each new request.
     */
    private Runnable refreshRunnable = null;
    /**
     * Insertion-ordered, so that when a failed result names no SKU, onPurchasesUpdated blames the
     * earliest SKU whose flow was started.
     */
    private final Set<String> purchasingSkus = new LinkedHashSet<>();
    /**
     * Set just before a billing flow is launched. The next resume event clears it instead of
     * querying purchases.
     */
    private boolean purchaseFlowStarted = false;
    /**
     * Purchase tokens with an acknowledge call in flight. A second acknowledgePurchase for the
     * same token returns early, and the token is removed in handleAcknowledgeResponse.
     */
    private final Set<String> acknowledgingTokens = new HashSet<>();
    /**
     * Purchase tokens with a consume call in flight, used the same way as acknowledgingTokens and
     * cleared in handleConsumeResponse.
     */
    private final Set<String> consumingTokens = new HashSet<>();
    /**
     * Per-type history responses for restorePurchases, using the same null-means-pending rule as
     * skuResponses.
     */
    private final Map<String, BillingResult> restoreResponses = new HashMap<>();
    /**
     * Per-type owned-purchase responses for queryPurchases, using the same null-means-pending
     * rule.
     */
    private final Map<String, BillingResult> queryResponses = new HashMap<>();
    /**
     * Shared by all retries. Doubled per scheduled retry and capped at 15 minutes: 1, 2, 4 … 256,
     * 512 s, then 900 s after ten retries.
     */
    private long retryDelayMs = 1000L;

    /**
     * Also makes ensureConnected() return false, so no new client is built after cleanup.
     */
    private boolean finalised = false;          // Stops retries when cleanup has been called.

    public GoogleIapManager() {
    }

    /**
     * Registers for lifecycle events and requests a connection. The outcome arrives later in
     * onBillingSetupFinished or onBillingServiceDisconnected, not as a return value.
     */
    public void init() {
        ZLog.verbose(TAG, "init");
        if (threadManager == null) {
            ZLog.error(TAG, "Failed to initialise billing: thread manager is absent.");
            // Called directly rather than posted, because there is no thread manager to post
            // through.
            onSetupFinished(false);
            return;
        }
        // Registering first means a resume or destroy arriving while the client connects is
        // already handled.
        ServiceRegistry.getInstance().getEventBus().register(this);
        ensureConnected();
    }

    public void cleanup() {
        ZLog.verbose(TAG, "cleanup: disconnecting");
        // Set before disconnecting, so any later scheduleRetry or ensureConnected call refuses
        // further work.
        finalised = true;
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to endConnection().");
        }
        ServiceRegistry.getInstance().getEventBus().unregister(this);
        // A null token removes every runnable and message on the shared main handler, including
        // ones posted by other code through this handler.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Call just before performing any billing operations via billingClient.
     * Checks connection and will attempt to reconnect if needed. Note that
     * connection is established asynchronously, so you should not perform calls
     * right away, but just request connection.
     */
    private synchronized boolean ensureConnected() {
        // Returns true only when the client is ready or reports CONNECTED. False means nothing
        // should be sent now: the caller reports failure or retries, and a connection attempt may
        // have started.
        ZLog.verbose(TAG, "checkConnection:" + describeConnectionState(billingClient));
        if (finalised) {
            ZLog.error(TAG, "Billing client was finalised.");
            return false;
        }
        if (threadManager == null) {
            ZLog.error(TAG, "Thread manager is absent.");
            return false;
        }

        // A closed or disconnected client is rebuilt before connecting.
        if (billingClient == null || billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED ||
                billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
            Context context = ServiceRegistry.getInstance().getContext();
            if (context == null) {
                ZLog.error(TAG, "Context is absent.");
                return false;
            }
            try {
                billingClient = BillingClient.newBuilder(context)
                        .enablePendingPurchases()
                        .setListener(this)
                        .build();
            }
            catch (Exception e) {
                e.printStackTrace();
                ZLog.error(TAG, "Failed to BillingClient.build().");
                // Build failures take the same path as a failed setup, so setup failure is
                // reported and ensureConnectedRunnable is scheduled with back-off.
                onBillingSetupFinished(buildErrorResult("Failed to BillingClient.build()."));
                return false;
            }
        }
        if (billingClient.isReady()) {
            ZLog.verbose(TAG, "Billing client is ready.");
            return true;
        }
        else if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            ZLog.warningMessage(TAG, "Billing client connected but not ready.");
            return true;
        }
        else if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) {
            ZLog.verbose(TAG, "Billing client already connecting.");
            return false;
        }
        ZLog.verbose(TAG, "Connecting.");
        try {
            // Returns false even though the attempt started, because the connection completes
            // asynchronously through the listener.
            billingClient.startConnection(this);
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to startConnection().");
            // An exception is turned into an ERROR setup result, which reports the failure and
            // schedules a reconnect.
            onBillingSetupFinished(buildErrorResult("Failed to startConnection()."));
            return false;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Retries

    /** Resets retry delay to the minimum. Does not stop retries. */
    private synchronized void resetRetryDelay() {
        // Called after each success, so the next failure of any operation waits 1 s again.
        retryDelayMs = 1000L;
    }

    /**
     * Schedules a retry with current delay, replacing an already scheduled
     * run of the same task. After scheduling a retry the delay is doubled for
     * the next retry. Stops retries when cleanup() has been called.
     *
     * @param task Retry task.
     */
    private synchronized void scheduleRetry(Runnable task) {
        // After cleanup nothing is posted and the delay is left unchanged.
        if (finalised) return;
        ZLog.verbose(TAG, "Will retry in " + (retryDelayMs / 1000) + " seconds.");
        // Removal matches by Runnable identity. Field runnables such as refreshRunnable replace
        // their pending run, but a lambda built at the call site is a new object each time and
        // never matches an earlier one.
        mainHandler.removeCallbacks(task);
        mainHandler.postDelayed(task, retryDelayMs);
        // 15 * 60 * 1000 = 900000 ms. For example, 512000 doubles to 1024000 and is clamped to
        // 900000.
        retryDelayMs = Math.min(retryDelayMs * 2, 15 * 60 * 1000);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Lifecycle

    @Subscribe
    public void onActivityResume(GameActivityOnResumeCalled event) {
        ZLog.verbose(TAG, "onActivityResume: " + (purchaseFlowStarted ? "skip" : "query purchases"));
        // Launching the billing flow pauses and resumes the activity, and that one resume must not
        // start a query while the flow is running.
        if (purchaseFlowStarted) {
            // Skip the resume that follows launching the billing flow.
            purchaseFlowStarted = false;
            return;
        }
        // A fresh resume starts back-off from 1 s before querying owned purchases.
        resetRetryDelay();
        queryPurchases();
    }

    @Subscribe
    public void onActivityDestroy(GameActivityOnDestroyCalled event) {
        ZLog.verbose(TAG, "onActivityDestroy");
        // The activity is going away, so the client is disconnected and all retries dropped.
        cleanup();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Query products and purchases

    /**
     * Query product details for given SKUS.
     *
     * @param consumable Consumable inapp SKUs.
     * @param nonConsumable Non-consumable inapp SKUs.
     * @param subs Subscription SKUs.
     */
    public synchronized void requestProductsData(final String[] consumable, final String[] nonConsumable, final String[] subs) {

        // All three arrays must be non-null. An empty array means no SKUs of that kind.
        ZLog.verbose(TAG, "requestProductsData:" +
                "\n\tinapp: " + (consumable.length + nonConsumable.length) +
                "\n\tsubs: " + subs.length);
        // A request still awaiting answers makes this call a no-op. It is neither queued nor
        // merged.
        if (!skuResponses.isEmpty()) {
            ZLog.warningMessage(TAG, "requestProductsData: already in progress");
            return;
        }

        // Only the newest argument set is retried or refreshed, so a pending run with the old
        // arguments is removed.
        if (refreshRunnable != null) {
            mainHandler.removeCallbacks(refreshRunnable);
        }
        refreshRunnable = () -> retryRequestProducts(consumable, nonConsumable, subs);

        // Clearing the cache means SKUs dropped from the new lists become unavailable, and
        // purchases made before new details arrive fail as "not available".
        consumableSkus.clear();
        consumableSkus.addAll(Arrays.asList(consumable));
        skuDetailsMap.clear();

        // Mark which queries are expected, will be checked on each response.
        if (consumable.length > 0 || nonConsumable.length > 0) {
            // Markers are set before any query is sent, so an immediate error response cannot find
            // the map complete with one type still unsent.
            skuResponses.put(BillingClient.SkuType.INAPP, null);
        }
        final boolean canSubs = supportsSubscriptions();
        // SUBS is only expected when requested and supported. Otherwise completion depends on
        // INAPP alone.
        if (subs.length > 0 && canSubs) {
            skuResponses.put(BillingClient.SkuType.SUBS, null);
        }

        // Nothing to query, for example no inapp SKUs and subscriptions unsupported, so success is
        // reported at once without connecting.
        if (skuResponses.isEmpty()) {
            ZLog.verbose(TAG, "No products requested.");
            threadManager.runOnGameThread(this::onRequestProductsSucceeded);
            return;
        }
        // Markers are cleared so a later call is not blocked as "in progress". The same request is
        // then retried with back-off.
        if (!ensureConnected()) {
            skuResponses.clear();
            threadManager.runOnGameThread(this::reportProductsRequestFailed);
            scheduleRetry(refreshRunnable);
            return;
        }

        // Consumable and non-consumable SKUs go in one INAPP query. The difference lives only in
        // consumableSkus.
        if (consumable.length > 0 || nonConsumable.length > 0) {
            final List<String> skuList = new ArrayList<>();
            skuList.addAll(Arrays.asList(consumable));
            skuList.addAll(Arrays.asList(nonConsumable));
            try {
                SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), (result, skuDetailsList) -> onInAppDetailsResult(result, skuDetailsList));
            }
            catch (Exception e) {
                e.printStackTrace();
                ZLog.error(TAG, "Failed to querySkuDetailsAsync(inapp).");
                // A synchronous failure is fed through the normal response handler, so the
                // completion check still runs and can schedule a retry.
                handleSkuDetailsResponse(BillingClient.SkuType.INAPP, buildErrorResult("Failed to querySkuDetailsAsync(inapp)."), null);
            }
        }
        if (subs.length > 0) {
            if (canSubs) {
                try {
                    SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                    skuDetailsParamsBuilder.setSkusList(Arrays.asList(subs)).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), (result, skuDetailsList) -> onSubsDetailsResult(result, skuDetailsList));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ZLog.error(TAG, "Failed to querySkuDetailsAsync(subs).");
                    handleSkuDetailsResponse(BillingClient.SkuType.SUBS, buildErrorResult("Failed to querySkuDetailsAsync(subs)."), null);
                }
            }
            else {
                // No SUBS marker was added in this case, so the request can still succeed on INAPP
                // alone.
                ZLog.warningMessage(TAG, "subscriptions not supported:" + describeResponseCode(billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)));
            }
        }
    }

    private void retryRequestProducts(final String[] consumable, final String[] nonConsumable, final String[] subs) {
        // Invoked through refreshRunnable, either as a retry or as the 4-hour refresh.
        requestProductsData(consumable, nonConsumable, subs);
    }

    /**
     * Restore consumable and non-consumable purchases and acknowledge non-consumables.
     */
    public synchronized void restorePurchases() {
        // Reads purchase history first. Only after every history query answers OK does
        // checkHistoryComplete run queryPurchases, which reports the purchases actually owned.
        ZLog.verbose(TAG, "restorePurchases:");
        // An in-progress restore drops this call.
        if (!restoreResponses.isEmpty()) {
            ZLog.warningMessage(TAG, "restorePurchases: is in progress");
            return;
        }
        if (!ensureConnected()) {
            // No retry is scheduled here. If ensureConnected started a connection, a successful
            // setup calls restorePurchases again.
            threadManager.runOnGameThread(this::reportPurchasesRestoreFailed);
            return;
        }

        // Both markers are set before either query, so an INAPP exception handled synchronously
        // cannot complete the restore before SUBS has been asked.
        restoreResponses.put(BillingClient.SkuType.INAPP, null);
        final boolean canSubs = supportsSubscriptions();
        if (canSubs) {
            restoreResponses.put(BillingClient.SkuType.SUBS, null);
        }

        // Consecutive fire and forget.
        try {
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (result, purchaseHistoryRecordList) -> onInAppHistoryResult(result, purchaseHistoryRecordList));
        }
        catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to queryPurchaseHistoryAsync(inapp).");
            handleHistoryResponse(BillingClient.SkuType.INAPP, buildErrorResult("Failed to queryPurchaseHistoryAsync(inapp)."), null);
        }
        if (canSubs) {
            try {
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (result, purchaseHistoryRecordList) -> onSubsHistoryResult(result, purchaseHistoryRecordList));
            }
            catch (Exception e) {
                e.printStackTrace();
                ZLog.error(TAG, "Failed to queryPurchaseHistoryAsync(subs).");
                handleHistoryResponse(BillingClient.SkuType.SUBS, buildErrorResult("Failed to queryPurchaseHistoryAsync(subs)."), null);
            }
        }
    }

    private synchronized void checkSkuDetailsComplete() {
        // Waits until every expected type has a recorded result.
        if (skuResponses.containsValue(null)) {
            return;
        }
        for (BillingResult result : skuResponses.values()) {
            // The first non-OK result fails the whole request. HashMap order decides which error
            // is reported when both types failed.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                skuResponses.clear();
                threadManager.runOnGameThread(() -> reportProductsFailure(result));
                // Retries the latest argument set with the current back-off delay.
                scheduleRetry(refreshRunnable);
                return;
            }
        }
        skuResponses.clear();
        threadManager.runOnGameThread(this::onRequestProductsSucceeded);
        resetRetryDelay();

        if (refreshRunnable != null) {
            // When everything is fine, refresh again in 4 hours.
            mainHandler.removeCallbacks(refreshRunnable);
            // 4 * 60 * 60 * 1000 = 14400000 ms. Replacing the pending run keeps exactly one
            // refresh scheduled.
            mainHandler.postDelayed(refreshRunnable, 4 * 60 * 60 * 1000);
        }
    }

    private void onInAppDetailsResult(BillingResult result, List<SkuDetails> skuDetailsList) {
        handleSkuDetailsResponse(BillingClient.SkuType.INAPP, result, skuDetailsList);
    }

    private void onSubsDetailsResult(BillingResult result, List<SkuDetails> skuDetailsList) {
        handleSkuDetailsResponse(BillingClient.SkuType.SUBS, result, skuDetailsList);
    }

    private synchronized void handleSkuDetailsResponse(String type, BillingResult result, List<SkuDetails> skuDetailsList) {
        // Success here needs both an OK code and a list. The details are only cached and forwarded
        // on success.
        final boolean ok = (result.getResponseCode() == BillingClient.BillingResponseCode.OK) && (skuDetailsList != null);
        logResult(ok,"onSkuDetailsResponse: " + type + describeResponseCode(result) +
                "\n\t" + type + ": " + ((skuDetailsList != null) ? skuDetailsList.size() : null));
        if (ok) {
            for (SkuDetails details : skuDetailsList) {
                ZLog.verbose(TAG, details.toString());
                skuDetailsMap.put(details.getSku(), details);
                // Each SkuDetails is sent to native code separately, ahead of the overall success
                // report posted by the completion check.
                threadManager.runOnGameThread(() -> onSkuDetailsReceived(details));
            }
        }
        // The result is recorded even on failure, so the completion check can fail the request
        // instead of waiting for ever.
        skuResponses.put(type, result);
        checkSkuDetailsComplete();
    }

    private void retryConsume(String sku) {
        consume(sku);
    }

    private void retryConsumePurchase(Purchase purchase) {
        consume(purchase);
    }

    private void retryAcknowledge(Purchase purchase) {
        acknowledgePurchase(purchase);
    }

    private void reportPurchasesRestoreFailed() {
        // Connection failure before the restore queries were sent.
        onRestorePurchasesFailed("Connection to store failed.");
    }

    private void reportProductsRequestFailed() {
        onRequestProductsFailed("Connection to store failed.");
    }

    private void reportProductsFailure(BillingResult result) {
        onRequestProductsFailed(describeError(result));
    }

    /**
     * Also reported as a restore failure, since queryPurchases is the last stage of a restore.
     */
    private void reportQueryConnectionFailed() {
        onRestorePurchasesFailed("Connection to store failed.");
    }

    private void reportRestoreFailure(BillingResult result) {
        onRestorePurchasesFailed(describeError(result));
    }

    private void reportAcknowledgeFailure(String sku, String message) {
        // Runs on the game thread and forwards the SKU and message to native code.
        onAcknowledgeFailed(sku, message);
    }

    private void reportHistoryFailure(BillingResult result) {
        onRestorePurchasesFailed(describeError(result));
    }

    private void reportConsumeFailure(String sku, String message) {
        onConsumeFailed(sku, message);
    }

    //------------------------------------------------------------------------------------------------------------------
    // History of purchases

    private void onInAppHistoryResult(BillingResult result, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        handleHistoryResponse(BillingClient.SkuType.INAPP, result, purchaseHistoryRecordList);
    }

    private void onSubsHistoryResult(BillingResult result, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        handleHistoryResponse(BillingClient.SkuType.SUBS, result, purchaseHistoryRecordList);
    }

    private synchronized void handleHistoryResponse(String type, BillingResult result, List<PurchaseHistoryRecord> records) {
        // History records are only counted for the log. The restore relies on the later
        // owned-purchase query for its reports.
        final boolean ok = (result.getResponseCode() == BillingClient.BillingResponseCode.OK) && (records != null);
        logResult(ok,"onRestorePurchasesResponse: " + type + describeResponseCode(result) +
                "\n\t" + type + ": " + ((records != null) ? records.size() : null));
        // The result is stored regardless of outcome, so the completion check can decide.
        restoreResponses.put(type, result);
        checkHistoryComplete();
    }

    private synchronized void checkHistoryComplete() {
        // Still waiting for another type's history.
        if (restoreResponses.containsValue(null)) {
            return;
        }
        for (BillingResult result : restoreResponses.values()) {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                restoreResponses.clear();
                threadManager.runOnGameThread(() -> reportHistoryFailure(result));
                // Retries the whole restore through the field runnable, so repeated failures keep
                // one pending restore.
                scheduleRetry(restoreRunnable);
                return;
            }
        }
        restoreResponses.clear();
        // If a query is already in progress it returns early, and the running query produces the
        // report.
        queryPurchases();
    }

    //------------------------------------------------------------------------------------------------------------------
    // Current purchases

    private void onInAppQueryResult(BillingResult result, List<Purchase> purchaseList) {
        handleQueryPurchasesResponse(BillingClient.SkuType.INAPP, result, purchaseList);
    }

    private void onSubsQueryResult(BillingResult result, List<Purchase> purchaseList) {
        handleQueryPurchasesResponse(BillingClient.SkuType.SUBS, result, purchaseList);
    }

    private synchronized void handleQueryPurchasesResponse(String type, BillingResult result, List<Purchase> purchaseList) {
        // Only used for logging. The forwarding below happens whatever the outcome.
        final boolean ok = (result.getResponseCode() == BillingClient.BillingResponseCode.OK) && (purchaseList != null);
        logResult(ok,"onQueryPurchasesResponse: " + type + describeResponseCode(result) +
                "\n\t" + type + ": " + ((purchaseList != null) ? purchaseList.size() : null));
        final BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(result.getResponseCode()).setDebugMessage(result.getDebugMessage());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Rewriting OK to ITEM_ALREADY_OWNED makes onPurchasesUpdated treat these as restored
            // purchases. Non-OK codes pass through and reach its failure branch.
            builder.setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        onPurchasesUpdated(builder.build(), purchaseList);
        // The unmodified result is stored, so completion is judged on the real response code.
        queryResponses.put(type, result);
        checkRestoreComplete();
    }

    private synchronized void checkRestoreComplete() {
        // Still waiting for the other SKU type.
        if (queryResponses.containsValue(null)) {
            return;
        }
        for (BillingResult result : queryResponses.values()) {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                queryResponses.clear();
                threadManager.runOnGameThread(() -> reportRestoreFailure(result));
                // Retries only the owned-purchase query, not the history stage.
                scheduleRetry(queryRunnable);
                return;
            }
        }
        queryResponses.clear();
        // Restore success is also reported when queryPurchases was started on its own, for example
        // from a resume.
        threadManager.runOnGameThread(this::onRestorePurchasesSucceeded);
    }

    /**
     * Query owned purchases and pass them to onPurchasesUpdated() as already
     * owned.
     */
    public synchronized void queryPurchases() {
        // Shared by the restore chain, activity resume and query retries. Each path ends in
        // checkRestoreComplete.
        ZLog.verbose(TAG, "queryPurchases:");
        if (!queryResponses.isEmpty()) {
            ZLog.warningMessage(TAG, "queryPurchases: is in progress");
            return;
        }
        if (!ensureConnected()) {
            // Reported as a restore failure with no retry scheduled here.
            threadManager.runOnGameThread(this::reportQueryConnectionFailed);
            return;
        }
        // Markers are set before sending, for the same reason as in restorePurchases.
        queryResponses.put(BillingClient.SkuType.INAPP, null);
        final boolean canSubs = supportsSubscriptions();
        if (canSubs) {
            queryResponses.put(BillingClient.SkuType.SUBS, null);
        }

        // Consecutive fire and forget.
        try {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchaseList) -> onInAppQueryResult(result, purchaseList));
        }
        catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to queryPurchasesAsync(inapp).");
            handleQueryPurchasesResponse(BillingClient.SkuType.INAPP, buildErrorResult("Failed to queryPurchasesAsync(inapp)."), null);
        }
        if (canSubs) {
            try {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchaseList) -> onSubsQueryResult(result, purchaseList));
            }
            catch (Exception e) {
                e.printStackTrace();
                ZLog.error(TAG, "Failed to queryPurchasesAsync(subs).");
                handleQueryPurchasesResponse(BillingClient.SkuType.SUBS, buildErrorResult("Failed to queryPurchasesAsync(subs)."), null);
            }
        }
    }

    /**
     * Receives the owned purchase for a SKU, or null when none is owned.
     */
    private interface PurchaseCallback {
        void onPurchase(Purchase purchase);
    }

    /**
     * Receives a readable failure message.
     */
    private interface FailureCallback {
        void onFailure(String message);
    }

    /**
     * Uses the cached details only to learn the SKU type. It then lists owned purchases of that
     * type and passes the first one whose SKU list contains sku, or null. Missing details, no
     * connection, a non-OK code and exceptions all go to fail instead.
     */
    private void queryPurchaseForSku(String sku, PurchaseCallback callback, FailureCallback fail) {
        final SkuDetails details = skuDetailsMap.get(sku);
        if (details == null) {
            String message = sku + ": not available";
            ZLog.error(TAG, message);
            fail.onFailure(message);
            return;
        }
        if (!ensureConnected()) {
            fail.onFailure("Connection to store failed.");
            return;
        }
        try {
            // The callback runs on the thread the library delivers on and takes no lock of its
            // own. The methods it calls are synchronized where they touch shared state.
            billingClient.queryPurchasesAsync(details.getType(), (result, purchases) -> {
                final boolean ok = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);
                logResult(ok, "onQueryPurchasesResponse: " + sku + describeResponseCode(result) +
                        "\n\t" + details.getType() + ": " + purchases.size());
                if (!ok) {
                    fail.onFailure(describeError(result));
                    return;
                }
                // Purchases can hold several SKUs, so matching is by membership rather than
                // equality.
                for (Purchase purchase : purchases) {
                    if (!purchase.getSkus().contains(sku)) {
                        continue;
                    }
                    callback.onPurchase(purchase);
                    return;
                }
                // Reached when no owned purchase contains the SKU, which the callers treat as "not
                // owned".
                callback.onPurchase(null);
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            String message = "Failed to queryPurchasesAsync(" + sku + ").";
            ZLog.error(TAG, message);
            fail.onFailure(message);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Processing of new purchases

    @Override
    public synchronized void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

        // ITEM_ALREADY_OWNED purchases are processed as restored.
        final boolean ok = ((result.getResponseCode() == BillingClient.BillingResponseCode.OK) ||
                (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)) && (purchases != null);
        // Lists each purchase's SKUs for the log.
        StringBuilder s = new StringBuilder("onPurchasesUpdated:" + describeResponseCode(result) +
                "\n\tpurchases count: " + ((purchases != null) ? purchases.size() :null));
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                s.append("\n\tskus: [").append(purchase.getSkus().size()).append("] ").append(purchase.getSkus().toString());
            }
        }
        logResult(ok, s.toString());

        // OK means new purchases and ITEM_ALREADY_OWNED means restored ones. Either needs a
        // non-null list.
        if (ok) {
            ZLog.verbose(TAG, "onPurchasesUpdated: purchase initiated successfully");
            processPurchases(purchases, result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        else {

            // Process failing or cancellation.
            List<String> failureSkus = new ArrayList<>();
            // Failure branch: SKUs come from any returned purchases. Otherwise the earliest
            // in-flight SKU is blamed.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    failureSkus.addAll(purchase.getSkus());
                }
            }
            // With zero or several SKUs in flight, the failed SKU cannot be told from the result.
            // Example: in-flight [a, b], USER_CANCELED with a null list logs this warning, then
            // cancels "a" only.
            if (failureSkus.isEmpty() && purchasingSkus.size() != 1) {
                ZLog.warningMessage(TAG, "onPurchasesUpdated: ambiguous purchase result");
            }
            if (failureSkus.isEmpty() && !purchasingSkus.isEmpty()) {
                failureSkus.add(purchasingSkus.iterator().next());
            }
            // Removing the failed SKUs lets the user try them again.
            purchasingSkus.removeAll(failureSkus);

            // An already-owned error re-queries each SKU. An owned PURCHASED item is processed as
            // a purchase, a PENDING one fails, and anything else is reported as owned but not
            // found.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                ZLog.error(TAG, "onPurchasesUpdated: item already owned " + failureSkus.toString());
                for (String sku : failureSkus) {
                    runForSku(sku, () -> reportOwnedNotFound(sku));
                }
            }
            else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                ZLog.verbose(TAG, "onPurchasesUpdated: user canceled purchase " + failureSkus.toString());
                // Cancellation is reported per SKU via onPurchaseCanceled.
                reportPurchasesCancelled(failureSkus);
            }
            else {
                ZLog.error(TAG, "onPurchasesUpdated: purchase failed " + failureSkus.toString());
                // Any other code fails each SKU with the described error.
                notifyPurchaseListFailures(failureSkus, describeError(result));
            }
        }
    }

    private void reportOwnedNotFound(String sku) {
        notifyPurchaseFailure(sku, sku + ": owned purchase was not found");
    }

    /**
     * Runs the runnable only when the SKU is not owned in a final or pending state. A failed
     * ownership query is reported as a purchase failure for the SKU.
     */
    private void runForSku(String sku, Runnable runnable) {
        queryPurchaseForSku(sku,
                purchase -> runIfNotOwned(sku, runnable, purchase),
                fail -> handlePurchaseFailure(sku, fail));
    }

    private void runIfNotOwned(String sku, Runnable runnable, Purchase purchase) {
        if (purchase != null) {
            // An owned, completed purchase is processed as new (restored = false). Example:
            // purchase("x") for an unconsumed consumable reports success rather than starting a
            // second flow.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                ZLog.warningMessage(TAG, sku + ": already purchased");
                processPurchases(Collections.singletonList(purchase), false);
                return;
            }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // A pending purchase blocks a new flow and is reported as failed for each of its
                // SKUs and quantities.
                ZLog.warningMessage(TAG, sku + ": pending user action");
                notifyPurchaseItemsFailed(purchase, "purchase is pending user action");
                return;
            }
            else {
                // UNSPECIFIED_STATE is handled like "not owned" and falls through.
                ZLog.warningMessage(TAG, sku + ": state is unspecified");
                // And run the runnable below.
            }
        }
        runnable.run();
    }

    private void handlePurchaseFailure(String sku, String message) {
        notifyPurchaseFailure(sku, message);
    }

    /**
     * Handles each purchase independently. Pending ones are reported cancelled, other
     * non-purchased states are only logged, and purchased ones are checked and reported or
     * acknowledged.
     */
    private synchronized void processPurchases(List<Purchase> purchases, boolean restored) {
        for (Purchase purchase : purchases) {
            ZLog.verbose(TAG, purchase.toString());
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                ZLog.verbose(TAG, "processPurchases: pending " + purchase.getSkus().toString());
                List<String> skus = new ArrayList<>();
                for (String sku : purchase.getSkus()) {
                    // The set holds each SKU once, so only the first quantity step removes and
                    // collects it. With quantity 3 the SKU is still reported cancelled once.
                    for (int i = 0; i < purchase.getQuantity(); ++i) {
                        if (purchasingSkus.contains(sku)) {
                            purchasingSkus.remove(sku);
                            skus.add(sku);
                        }
                    }
                }
                reportPurchasesCancelled(skus);
            }
            else if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                ZLog.verbose(TAG, "processPurchases: not purchased " + purchase.getSkus().toString());
            }
            else {
                // Purchased SKUs leave the in-flight set whatever the signature check decides.
                purchasingSkus.removeAll(purchase.getSkus());
                if (!verifySignature(purchase)) {
                    ZLog.error(TAG, "processPurchases: invalid signature " + purchase.getSkus().toString());
                    // A bad signature is reported as a failure, and the purchase is neither
                    // acknowledged nor reported as bought.
                    failPurchase(purchase, "invalid signature");
                }
                else if (restored) {
                    handleRestoredPurchase(purchase);
                }
                else {
                    handlePurchasedItem(purchase);
                }
            }
        }
    }

    private void handleRestoredPurchase(final Purchase purchase) {
        // Consumables and already-acknowledged purchases are reported as restored. An
        // unacknowledged non-consumable is acknowledged first, and after that it is reported
        // through handlePurchasedItem as a success.
        if (isConsumable(purchase) || purchase.isAcknowledged()) {
            threadManager.runOnGameThread(() -> reportPurchaseRestored(purchase));
        }
        else {
            acknowledgePurchase(purchase);
        }
        // A purchase that reaches here counts as store progress, so back-off restarts.
        resetRetryDelay();
    }

    private void handlePurchasedItem(final Purchase purchase) {
        // Consumables are reported without being consumed. Consumption only happens through the
        // public consume methods.
        if (isConsumable(purchase) || purchase.isAcknowledged()) {
            threadManager.runOnGameThread(() -> reportPurchaseSucceeded(purchase));
        }
        else {
            acknowledgePurchase(purchase);
        }
        resetRetryDelay();
    }

    private boolean verifySignature(Purchase purchaseData) {
        // Checks the signature against the exact original JSON string, not a re-serialised
        // purchase.
        return SignatureVerifier.verify(purchaseData.getOriginalJson(), purchaseData.getSignature());
    }

    private boolean isConsumable(Purchase purchase) {
        // Consumable purchases are not acknowledged here.
        boolean foundConsumable = false;
        // Trace: [c, n] logs the mixture error and returns false. [n, c] returns true, because n
        // comes before any consumable SKU is seen.
        for (String sku : purchase.getSkus()) {
            if (consumableSkus.contains(sku)) {
                foundConsumable = true;
            }
            else if (foundConsumable){
                ZLog.error(TAG, "Purchase cannot contain a mixture of consumable" +
                        "and non-consumable items: " + purchase.getSkus().toString());
                return false;
            }
        }
        return foundConsumable;
    }

    private void failPurchase(Purchase purchase, String message) {
        // Posts a failure for every SKU and quantity of the purchase.
        notifyPurchaseItemsFailed(purchase, message);
    }

    private boolean supportsSubscriptions() {
        // Reads the current client, so it must only be called once billingClient is set.
        return (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() ==
                BillingClient.BillingResponseCode.OK);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Consuming purchases

    private void handleConsumedPurchase(final Purchase purchase) {
        // Posted per SKU and quantity on the game thread.
        threadManager.runOnGameThread(() -> reportConsumeSucceeded(purchase));
        resetRetryDelay();
    }

    private void handleConsumeError(final Purchase purchase, final String message) {
        // Retries consuming the same Purchase object. Each call builds a new lambda, so earlier
        // pending retries are not replaced.
        threadManager.runOnGameThread(() -> reportConsumeItemsFailed(purchase, message));
        scheduleRetry(() -> retryConsumePurchase(purchase));
    }

    private void handleConsumeSkuError(String sku, String message) {
        threadManager.runOnGameThread(() -> reportConsumeFailure(sku, message));
        // This retry re-queries ownership by SKU rather than reusing an old Purchase.
        scheduleRetry(() -> retryConsume(sku));
    }

    private void reportPurchasesCancelled(List<String> list) {
        // Posted as one task that reports every listed SKU in order.
        threadManager.runOnGameThread(() -> reportCancelledSkus(list));
    }

    private void reportCancelledSkus(List<String> list) {
        for (String sku : list) {
            onPurchaseCanceled(sku);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Acknowledging purchases

    private void handleAcknowledgeError(String sku, String message) {
        // Reports both an acknowledge failure and a purchase failure for the SKU, then retries via
        // a fresh ownership lookup by SKU.
        threadManager.runOnGameThread(() -> reportAcknowledgeFailure(sku, message));
        notifyPurchaseFailure(sku, message);
        scheduleRetry(() -> acknowledgeSku(sku));
    }

    private synchronized void handleAcknowledgeResponse(Purchase purchase, BillingResult result) {
        final boolean ok = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);
        logResult(ok, "onAcknowledgePurchaseResponse:" + describeResponseCode(result) +
                "\n\ttoken: " + purchase.getPurchaseToken() + "\n\tskus: " + purchase.getSkus().toString());
        // The token is freed before branching, so the retry scheduled by failAcknowledge is not
        // dropped as "already acknowledging".
        acknowledgingTokens.remove(purchase.getPurchaseToken());
        if (ok) {
            handleAlreadyAcknowledged(purchase);
        }
        else {
            failAcknowledge(purchase, describeError(result));
        }
    }

    private void handleAlreadyAcknowledged(Purchase purchase) {
        // Acknowledge success is reported first. The purchase itself is reported only after the
        // lookup below confirms it.
        threadManager.runOnGameThread(() -> reportAcknowledgeSucceeded(purchase));

        // Look the purchase up again before reporting it as purchased.
        queryPurchaseForSku(purchase.getSkus().iterator().next(),
                _purchase -> onOwnedPurchaseFound(purchase, _purchase),
                message -> failPurchase(purchase, message));

        resetRetryDelay();
    }

    private void onOwnedPurchaseFound(Purchase purchase, Purchase validPurchase) {
        // Null means the store no longer lists the SKU as owned, so the purchase fails.
        if (validPurchase == null) {
            String message = "purchase not found: " + purchase.getSkus().toString();
            ZLog.error(TAG, message);
            failPurchase(purchase, message);
        }
        else {
            handlePurchasedItem(validPurchase);
        }
    }

    private void failAcknowledge(Purchase purchase, String message) {
        // Reports acknowledge and purchase failures, then retries with the same Purchase object.
        threadManager.runOnGameThread(() -> reportAcknowledgeItemsFailed(purchase, message));
        failPurchase(purchase, message);
        scheduleRetry(() -> retryAcknowledge(purchase));
    }

    private void reportPurchaseRestored(final Purchase purchase) {
        String receipt = buildReceipt(purchase);
        // One native call per SKU and per unit of quantity. Example: quantity 2 of ["coins"] gives
        // two onPurchaseRestored calls with the same order id and receipt.
        for (String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onPurchaseRestored(sku, purchase.getOrderId(), receipt);
            }
        }
    }

    private void reportPurchaseSucceeded(final Purchase purchase) {
        // Same expansion as reportPurchaseRestored, but reports new purchases.
        String receipt = buildReceipt(purchase);
        for (String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onPurchaseSucceeded(sku, purchase.getOrderId(), receipt);
            }
        }
    }

    private void acknowledgeSku(String sku) {
        // Named wrapper so the retry lambda captures only the SKU.
        acknowledge(sku);
    }

    private void runPurchase(String sku) {
        // Reached only after runIfNotOwned has found no owned PURCHASED or PENDING purchase.
        startPurchase(sku);
    }

    private void reportPurchaseItemsFailed(Purchase purchase, String message) {
        // Fails every SKU once per unit of quantity.
        for (String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onPurchaseFailed(sku, message);
            }
        }
    }

    private void notifyPurchaseFailure(String sku, String message) {
        // Posts to the game thread, so callers under the lock never enter native code directly.
        threadManager.runOnGameThread(() -> reportPurchaseFailure(sku, message));
    }

    private void notifyPurchaseItemsFailed(Purchase purchase, String message) {
        // Posts one task that expands the purchase into per-SKU failures.
        threadManager.runOnGameThread(() -> reportPurchaseItemsFailed(purchase, message));
    }

    private void notifyPurchaseListFailures(List<String> skus, String message) {
        // Posts one task covering the whole list.
        threadManager.runOnGameThread(() -> reportPurchaseListFailures(skus, message));
    }

    private void reportPurchaseListFailures(List<String> skus, String message) {
        // One failure per list entry, ignoring quantity.
        for (String sku : skus) {
            onPurchaseFailed(sku, message);
        }
    }

    private void reportAcknowledgeItemsFailed(Purchase purchase, String message) {
        // Per SKU and quantity, like the other purchase-based reporters.
        for (String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onAcknowledgeFailed(sku, message);
            }
        }
    }

    private void reportConsumeSucceeded(final Purchase purchase) {
        // One success per SKU and unit consumed.
        for (String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onConsumeSucceeded(sku);
            }
        }
    }

    private void reportAcknowledgeSucceeded(final Purchase purchase) {
        // One success per SKU and unit acknowledged.
        for (String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onAcknowledgeSucceeded(sku);
            }
        }
    }

    private void reportConsumeItemsFailed(Purchase purchase, String message) {
        // One failure per SKU and unit, repeated on each retry that fails again.
        for (String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onConsumeFailed(sku, message);
            }
        }
    }

    private void onAcknowledgeResult(Purchase purchase, BillingResult result) {
        // Library callback, routed into the synchronized handler.
        handleAcknowledgeResponse(purchase, result);
    }

    private void onConsumeCallback(Purchase purchase, BillingResult result, String token) {
        // Library callback carrying the token the store answered with.
        handleConsumeResponse(purchase, result, token);
    }

    private synchronized void handleConsumeResponse(Purchase purchase, BillingResult result, String token) {
        final boolean ok = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);
        logResult(ok, "onConsumeResponse:" + describeResponseCode(result) +
                "\n\ttoken: " + purchase.getPurchaseToken() + "\n\tskus: " + purchase.getSkus().toString());
        // A token mismatch is only logged. Bookkeeping below uses the requested token.
        if (!purchase.getPurchaseToken().equals(token)) {
            ZLog.warningUntagged("Inconsistent consume purchase token:" +
                                 "\n\trequested:" + purchase.getPurchaseToken() +
                                 "\n\tresponded:" + token);
        }
        // Freed before branching, so the scheduled retry can issue the call again.
        consumingTokens.remove(purchase.getPurchaseToken());
        if (ok) {
            handleConsumedPurchase(purchase);
        }
        else {
            handleConsumeError(purchase, describeError(result));
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Start purchasing, listen to billing setup,

    @Override
    public void onBillingServiceDisconnected() {
        // Let's call ensureConnected with retry.
        ZLog.warningMessage(TAG, "onBillingServiceDisconnected:" + describeConnectionState(billingClient));
        // Native code sees a setup failure, then a reconnect is scheduled with back-off.
        threadManager.runOnGameThread(this::reportSetupFailed);
        scheduleRetry(ensureConnectedRunnable);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Also called internally with a synthetic ERROR result when building or starting the
        // client throws.
        final boolean ok = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);
        logResult(ok, "onBillingSetupFinished:" + describeResponseCode(result) +
                describeConnectionState(billingClient));
        threadManager.runOnGameThread(() -> reportSetupResult(ok));
        if (ok) {
            resetRetryDelay();
            // Each successful setup, including reconnections, starts a full restore.
            restorePurchases();
        }
        else {
            // The shared field runnable means repeated failures keep one pending reconnect.
            scheduleRetry(ensureConnectedRunnable);
        }
    }

    private void reportSetupResult(boolean ok) {
        // Posted wrapper around the native setup callback.
        onSetupFinished(ok);
    }

    private void reportSetupFailed() {
        // Posted wrapper used for disconnections.
        onSetupFinished(false);
    }

    public void purchase(String sku) {
        ZLog.verbose(TAG, "purchase: " + sku);
        // A user-started purchase restarts back-off before the ownership check.
        resetRetryDelay();
        // Ownership is checked first. The flow starts only when no PURCHASED or PENDING purchase
        // for the SKU exists.
        runForSku(sku, () -> runPurchase(sku));
    }

    private synchronized void startPurchase(String sku) {
        // Allows one flow per SKU at a time. The SKU is cleared when a result or failure arrives.
        if (purchasingSkus.contains(sku)) {
            ZLog.warningMessage(TAG, sku + ": already purchasing");
            return;
        }
        final SkuDetails details = skuDetailsMap.get(sku);
        if (details == null) {
            String message = sku + ": not available";
            ZLog.error(TAG, message);
            notifyPurchaseFailure(sku, message);
            return;
        }
        if (!ensureConnected()) {
            notifyPurchaseFailure(sku, "Connection to store failed.");
            return;
        }
        purchasingSkus.add(sku);
        // Set before the UI post, so the resume caused by the flow is already flagged.
        purchaseFlowStarted = true;
        // The flow needs the activity, so it is launched on the UI thread.
        threadManager.runOnUIThread(() -> launchBillingFlow(details, sku));
    }

    private void launchBillingFlow(SkuDetails details, String sku) {
        // An OK result only means the flow started. The purchase outcome arrives later in
        // onPurchasesUpdated.
        Activity activity = ServiceRegistry.getInstance().getActivity();
        final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build();
        BillingResult result;
        try {
            result = billingClient.launchBillingFlow(activity, flowParams);
        }
        catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to launchBillingFlow().");
            // An exception becomes an ERROR result and takes the same failure path.
            result = buildErrorResult("Failed to launchBillingFlow().");
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            ZLog.error(TAG, "purchase failed:" +
                    "\n\tsku:" + sku +
                    describeResponseCode(result));
            // Frees the SKU so the purchase can be tried again.
            purchasingSkus.remove(sku);
            notifyPurchaseFailure(sku, describeError(result));
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Manual methods for acknowledging and consuming

    public synchronized void acknowledge(String sku) {
        // Manual entry point: looks up the owned purchase for the SKU, then acknowledges it.
        // Consumables only trigger a warning.
        ZLog.verbose(TAG, "acknowledge: " + sku);
        if (consumableSkus.contains(sku)) {
            ZLog.warningMessage(TAG, sku + ": acknowledging consumable inapp");
        }
        queryPurchaseForSku(sku,
                purchase -> acknowledgeOrFail(sku, purchase),
                fail -> reportAcknowledgeError(sku, fail));
    }

    private void acknowledgeOrFail(String sku, Purchase purchase) {

        // Not owned: reported as an acknowledge and purchase failure, then retried by SKU.
        if (purchase == null) {
            String message = "acknowledge: " + sku + ": purchase not found";
            ZLog.error(TAG, message);
            handleAcknowledgeError(sku, message);
            return;
        }
        acknowledgePurchase(purchase);
    }

    private void reportAcknowledgeError(String sku, String message) {
        // The failure message from the ownership lookup goes through the same error path.
        handleAcknowledgeError(sku, message);
    }

    public synchronized void consume(final String sku) {
        // This will pick up a purchase item and call consume then.
        ZLog.verbose(TAG, "consume: " + sku);
        if (!consumableSkus.contains(sku)) {
            ZLog.warningMessage(TAG, sku + ": attempt to consume non-consumable purchase");
        }
        queryPurchaseForSku(sku,
                purchase -> consumeIfOwned(sku, purchase),
                fail -> onConsumeSkuFailed(sku, fail));
    }

    private void consumeIfOwned(String sku, Purchase purchase) {
        // Not owned: reported as a consume failure and retried by SKU with back-off.
        if (purchase == null) {
            String message = "consume: " + sku + ": purchase not found";
            ZLog.error(TAG, message);
            handleConsumeSkuError(sku, message);
            return;
        }
        consume(purchase);
    }

    private void reportPurchaseFailure(String sku, String message) {
        // Runs on the game thread, posted by notifyPurchaseFailure.
        onPurchaseFailed(sku, message);
    }

    private void onConsumeSkuFailed(String sku, String message) {
        // Ownership-lookup failures share the not-found error path, including its retry.
        handleConsumeSkuError(sku, message);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Purchase processing

    /**
     * Acknowledge a purchase. Only purchased (not pending) transactions are
     * acknowledged. Upon successful acknowledgement the purchase is reported
     * to native code.
     *
     * @param purchase Purchase item.
     */
    private synchronized void acknowledgePurchase(Purchase purchase) {

        // Checks run in order: purchase state, already acknowledged, already in flight, then
        // connection. Only after all pass is the token recorded and the call sent.
        ZLog.verbose(TAG, "acknowledge: " + purchase.getSkus().toString());

        // Do not acknowledge pending transactions (i.e. not purchased).
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            String message = purchase.getSkus().toString() + ": purchase not confirmed";
            ZLog.error(TAG, message);
            // A non-PURCHASED state is retried, so a pending purchase is checked again later.
            failAcknowledge(purchase, message);
            return;
        }
        if (purchase.isAcknowledged()) {
            ZLog.warningMessage(TAG, "already acknowledged: " + purchase.getPurchaseToken());
            // Already acknowledged is treated as success: reported, then the purchase is
            // re-queried and reported.
            handleAlreadyAcknowledged(purchase);
            return;
        }
        if (acknowledgingTokens.contains(purchase.getPurchaseToken())) {
            ZLog.warningMessage(TAG, "already acknowledging: " + purchase.getPurchaseToken());
            return;
        }
        if (!ensureConnected()) {
            failAcknowledge(purchase, "Connection to store failed.");
            return;
        }
        // Recorded before the async call and removed in handleAcknowledgeResponse, on both success
        // and failure.
        acknowledgingTokens.add(purchase.getPurchaseToken());

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        try {
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> onAcknowledgeResult(purchase, result));
        }
        catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to acknowledgePurchase().");
            // An exception runs the normal response handler, which frees the token and schedules a
            // retry.
            handleAcknowledgeResponse(purchase, buildErrorResult("Failed to acknowledgePurchase()."));
        }
    }

    /**
     * Consume a purchase. Only purchased (not pending) transactions are
     * consumed.
     *
     * @param purchase Purchase item.
     */
    public synchronized void consume(Purchase purchase) {

        // Consumes any PURCHASED purchase without checking consumableSkus. Duplicate calls for a
        // token still in flight are ignored.
        ZLog.verbose(TAG, "consume: " + purchase.getSkus().toString());

        // Do not consume pending transactions (i.e. not purchased).
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // A pending purchase is reported as a consume failure and retried with back-off.
            String message = purchase.getSkus().toString() + ": purchase not confirmed";
            ZLog.error(TAG, message);
            handleConsumeError(purchase, message);
            return;
        }
        if (consumingTokens.contains(purchase.getPurchaseToken())) {
            ZLog.warningMessage(TAG, "already consuming: " + purchase.getPurchaseToken());
            return;
        }
        if (!ensureConnected()) {
            handleConsumeError(purchase, "Connection to store failed.");
            return;
        }
        // Freed in handleConsumeResponse whatever the outcome.
        consumingTokens.add(purchase.getPurchaseToken());

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        try {
            billingClient.consumeAsync(consumeParams, (result, token) -> onConsumeCallback(purchase, result, token));
        }
        catch (Exception e) {
            e.printStackTrace();
            ZLog.error(TAG, "Failed to consumeAsync().");
            // Passing the purchase's own token avoids the mismatch warning on this synthetic
            // failure.
            handleConsumeResponse(purchase, buildErrorResult("Failed to consumeAsync()."), purchase.getPurchaseToken());
        }
    }

    /**
     * Example: a signature S with original JSON J gives {"signature" : "S", "purchase-info" :
     * "<Base64 of J's UTF-8 bytes>"}. NO_WRAP keeps the Base64 on one line inside the string.
     */
    private String buildReceipt(Purchase purchase) {
        // Receipt format:
        // {"signature" : "<signature>", "purchase-info" : "<base64-encoded-original-json>"}
        byte[] receipt;
        try {
            receipt = purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            receipt = new byte[0];
        }
        String encodedReceipt = Base64.encodeToString(receipt, Base64.NO_WRAP);
        return "{\"signature\" : \"" + purchase.getSignature() + "\", \"purchase-info\" : \"" + encodedReceipt + "\"}";
    }

    //------------------------------------------------------------------------------------------------------------------
    // Native calls

    private native void onSetupFinished(boolean ok);
    /**
     * Implemented in native code. Apart from init()'s direct setup report, the methods of this
     * class call them from tasks posted to the game thread.
     */
    private native void onRequestProductsSucceeded();
    private native void onRequestProductsFailed(String message);
    private native void onRestorePurchasesSucceeded();
    private native void onRestorePurchasesFailed(String message);
    /**
     * transactionId is the purchase's order id and receipt is the JSON built by buildReceipt.
     */
    private native void onPurchaseSucceeded(String productId, String transactionId, String receipt);
    private native void onPurchaseRestored(String productId, String transactionId, String receipt);
    private native void onPurchaseFailed(String productId, String message);
    private native void onPurchaseCanceled(String productId);
    private native void onAcknowledgeSucceeded(String productId);
    private native void onConsumeSucceeded(String productId);
    private native void onAcknowledgeFailed(String productId, String message);
    private native void onConsumeFailed(String productId, String message);
    /**
     * Receives the library's SkuDetails object itself, once per product, as each details list
     * arrives.
     */
    private native void onSkuDetailsReceived(SkuDetails skuDetails);

    //------------------------------------------------------------------------------------------------------------------
    // Logging helpers

    private static void logResult(boolean ok, String message) {
        // Failures go to the error log and successes only to the verbose log.
        if (ok) {
            ZLog.verbose(TAG, message);
        }
        else {
            ZLog.error(TAG, message);
        }
    }

    private static String describeError(BillingResult result) {
        // Example output: "Error\n\tresponse code: [n] ERROR", followed by the debug message when
        // there is one.
        return "Error" + describeResponseCode(result);
    }

    private static String describeResponseCode(BillingResult result) {
        // Starts with a newline and tab so it can be appended to other log lines.
        String s = "\n\tresponse code: [" + result.getResponseCode() + "] ";
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                s += "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                s += "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.OK:
                s += "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                s += "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                s += "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                s += "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                s += "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                s += "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                s += "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                s += "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                s += "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                s += "SERVICE_TIMEOUT";
                break;
            default:
                // Codes not listed here still show their numeric value before "UNKNOWN".
                s += "UNKNOWN";
                break;
        }
        // An empty debug message is left out.
        if (!result.getDebugMessage().isEmpty()) {
            s += "\n\tmessage: " + result.getDebugMessage();
        }
        return s;
    }

    private static String describeConnectionState(BillingClient client) {
        if (client == null) {
            // Handles a client that has not been built yet.
            return "\n\tconnection state:" + null;
        }
        // Shows both the raw state value and its name.
        String s = "\n\tconnection state: [" + client.getConnectionState() + "] ";
        switch (client.getConnectionState()) {
            case BillingClient.ConnectionState.CLOSED:
                s += "CLOSED";
                break;
            case BillingClient.ConnectionState.CONNECTED:
                s += "CONNECTED";
                break;
            case BillingClient.ConnectionState.CONNECTING:
                s += "CONNECTING";
                break;
            case BillingClient.ConnectionState.DISCONNECTED:
                s += "DISCONNECTED";
                break;
            default:
                s += "UNKNOWN";
                break;
        }
        return s;
    }

    private BillingResult buildErrorResult(String message) {
        // Creates a synthetic ERROR result, so exceptions from library calls follow the same
        // handlers and retries as real responses.
        return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                .setDebugMessage(message)
                .build();
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Runnables for post() methods.

    private final Runnable ensureConnectedRunnable = () -> ensureConnected();
    /**
     * Kept as fields so each has a single identity. scheduleRetry's removeCallbacks then replaces
     * an earlier pending run instead of stacking duplicates.
     */
    private final Runnable restoreRunnable = this::restorePurchases;
    private final Runnable queryRunnable = this::queryPurchases;
}
