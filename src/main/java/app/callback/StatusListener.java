/*
 * Callback pair: one signals a status change, the other reports a failure with a code and message.
 */
package app.callback;

/**
 * Listener for notifications relating to connection state.
 */
public interface StatusListener {
    /**
     * Trigger events for connect.
     */
    void onStatusChanged();
    void onStatusError(int code, String message);
}
