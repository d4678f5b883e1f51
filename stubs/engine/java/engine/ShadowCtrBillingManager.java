package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for CtrBillingManager's natives: records each billing report. */
@Implements(com.zaldelix.ctr.billing.CtrBillingManager.class)
public class ShadowCtrBillingManager {
    @Implementation
    protected void purchaseCanceled(String item) { Engine.record("purchaseCanceled", item); }

    @Implementation
    protected void purchased(String item, int amount) { Engine.record("purchased", item, amount); }

    @Implementation
    protected void purchaseTransactionStarted(String item) { Engine.record("purchaseTransactionStarted", item); }

    @Implementation
    protected void transactionsRestored() { Engine.record("transactionsRestored"); }
}
