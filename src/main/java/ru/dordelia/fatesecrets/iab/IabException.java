package ru.dordelia.fatesecrets.iab;

/**
 * Exception thrown when something went wrong with in-app billing. Every exception has an
 * associated IabResult (an error).
 */
public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * The result's message becomes the exception message, and cause may be null, as the
     * one-argument constructor passes.
     */
    public IabException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return result; }
}
