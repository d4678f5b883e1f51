package engine;

import com.android.billingclient.api.SkuDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for GoogleIapManager's natives: records each report. */
@Implements(com.zf3.billing.google.GoogleIapManager.class)
public class ShadowGoogleIapManager {
    @Implementation
    protected void onSetupFinished(boolean ok) { Engine.record("onSetupFinished", ok); }

    @Implementation
    protected void onRequestProductsSucceeded() { Engine.record("onRequestProductsSucceeded"); }

    @Implementation
    protected void onRequestProductsFailed(String message) { Engine.record("onRequestProductsFailed", message); }

    @Implementation
    protected void onRestorePurchasesSucceeded() { Engine.record("onRestorePurchasesSucceeded"); }

    @Implementation
    protected void onRestorePurchasesFailed(String message) { Engine.record("onRestorePurchasesFailed", message); }

    @Implementation
    protected void onPurchaseSucceeded(String productId, String transactionId, String receipt) {
        Engine.record("onPurchaseSucceeded", productId, transactionId, receipt);
    }

    @Implementation
    protected void onPurchaseRestored(String productId, String transactionId, String receipt) {
        Engine.record("onPurchaseRestored", productId, transactionId, receipt);
    }

    @Implementation
    protected void onPurchaseFailed(String productId, String message) { Engine.record("onPurchaseFailed", productId, message); }

    @Implementation
    protected void onPurchaseCanceled(String productId) { Engine.record("onPurchaseCanceled", productId); }

    @Implementation
    protected void onAcknowledgeSucceeded(String productId) { Engine.record("onAcknowledgeSucceeded", productId); }

    @Implementation
    protected void onConsumeSucceeded(String productId) { Engine.record("onConsumeSucceeded", productId); }

    @Implementation
    protected void onAcknowledgeFailed(String productId, String message) {
        Engine.record("onAcknowledgeFailed", productId, message);
    }

    @Implementation
    protected void onConsumeFailed(String productId, String message) { Engine.record("onConsumeFailed", productId, message); }

    @Implementation
    protected void onSkuDetailsReceived(SkuDetails skuDetails) { Engine.record("onSkuDetailsReceived", skuDetails.getSku()); }
}
