package app.callback;

/**
 * Receives the results of a payment.
 */
public interface PaymentListener {
    /**
     * Represents the payment result.
     */
    void onResult(int code, String orderId);

    /**
     * Receives a result code.
     */
    void onCode(int nOrdId);
}
