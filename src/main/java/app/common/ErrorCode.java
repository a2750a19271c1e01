/*
 * Pairs each failure a task can report from the client side with a fixed number and text.
 * Listeners receive getCode() as their error code, and the tests compare against it to tell these
 * failures from server errors.
 */
package app.common;

/**
 * Errors that the tasks report when a call fails on this side.
 */
public enum ErrorCode {
    ERROR_IDENTITY_API(9001, "Identity request failed"),
    ERROR_CERTIFICATE_API(9002, "Certificate request failed"),
    ERROR_CERTIFICATE_STATUS_UPDATE_API(9003, "Certificate status update failed"),
    ERROR_IDENTITY_STATUS_API(9004, "Identity status request failed"),
    ERROR_CERTIFICATE_RENEWAL_API(9005, "Certificate renewal failed");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * @return error code.
     */
    public int getCode() {
        return code;
    }

    /**
     * @return error message.
     */
    public String getMessage() {
        return message;
    }
}
