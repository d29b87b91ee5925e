/*
 * Wraps a billing response code and its message. Only code 0 counts as success, and every billing
 * callback in MainActivity checks it with isSuccess.
 */
package ru.dordelia.fatesecrets.iab;

/**
 * The outcome of a billing operation: the store's response code and a message.
 */
public class IabResult {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() { return response; }
    public String getMessage() { return message; }
    public boolean isSuccess() { return response == BILLING_RESPONSE_RESULT_OK; }
}
