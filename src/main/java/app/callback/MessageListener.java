package app.callback;

/**
 * Listener for incoming and outgoing messages.
 */
public interface MessageListener {
    /**
     * Receiving data.
     */
    void onMessageReceived(String data);


    /**
     * Error on receiving data.
     */
    void onMessageError(int code, String message);
}
