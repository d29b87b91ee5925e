package ru.dordelia.fatesecrets.iab;

import java.util.List;

/**
 * Callback that notifies when a multi-item consumption operation finishes.
 */
public interface OnConsumeMultiFinishedListener {
    /**
     * Called to notify that a consumption has finished.
     *
     * @param purchases Purchases that were consumed.
     * @param results Results of each consumption operation.
     */
    public void onConsumeMultiFinished(List purchases, List results);
}
