package app.callback;

/**
 * Listener for errors that occurred during transmission.
 */
public interface ErrorListener {
    /**
     * Error code when receiving data.
     */
    void onError(int code, String message);


    /**
     * Received error information.
     */
    void onMessage(String message);
}
