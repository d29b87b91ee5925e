package ru.dordelia.fatesecrets.iab;

/**
 * Callback for setup process. This listener's {@link #onSetupFinished} method is called
 * when the setup process is complete.
 */
public interface OnSetupFinishedListener {
    /**
     * Called to notify that setup is complete.
     *
     * @param result The result of the setup process.
     */
    public void onSetupFinished(IabResult result);
}
