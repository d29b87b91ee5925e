package ru.dordelia.fatesecrets.iab;

/**
 * Callback that notifies when a purchase is finished.
 */
public interface OnPurchaseFinishedListener {
    /**
     * Called to notify that an in-app purchase finished.
     *
     * @param info The purchase information.
     * @param result The result of the purchase.
     */
    public void onPurchaseFinished(Purchase info, IabResult result);
}
