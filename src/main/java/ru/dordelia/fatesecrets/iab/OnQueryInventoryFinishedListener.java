package ru.dordelia.fatesecrets.iab;

/**
 * Listener that notifies when an inventory query operation completes.
 */
public interface OnQueryInventoryFinishedListener {
    /**
     * Called to notify that an inventory query operation completed.
     *
     * @param result The result of the operation.
     * @param inv The inventory.
     */
    public void onQueryInventoryFinished(IabResult result, Inventory inv);
}
