package app.callback;

/**
 * Trigger events for request response.
 */
public interface ResponseListener {
    /**
     * Represents the response.
     * @param transactionId transaction ID
     */
    void onResponse(String transactionId, String response);

    /**
     * Represents the error.
     * @param transactionId transaction ID
     */
    void onResponseError(int code, String transactionId);

}
