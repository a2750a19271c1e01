package app.callback;

/**
 * Layer connection information.
 */
public interface ConnectionListener {
    /**
     * Information to respond connection.
     */
    void onConnected();

    /**
     * Information to respond disconnection.
     */
    void onDisconnected(int code, String reason);
}
