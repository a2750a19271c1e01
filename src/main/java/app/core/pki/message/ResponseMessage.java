/*
 * Holds a decoded reply's pkiStatus and payload. The constructor is package-private, so replies
 * are built only in this package, and callers cast the Object payload, which is a CMSSignedData in
 * a CertificateClient.
 */
package app.core.pki.message;

import app.core.pki.common.ResultCode;

/**
 * A SCEP reply: its pkiStatus and what it carries.
 */
public abstract class ResponseMessage {
    private final ResultCode result;
    private final Object payload;

    ResponseMessage(ResultCode result, Object payload) {
        this.result = result;
        this.payload = payload;
    }

    /**
     * @return the pkiStatus.
     */
    public ResultCode getResult() {
        return result;
    }

    /**
     * @return the opened content, or null when the status is not SUCCESS.
     */
    public Object getPayload() {
        return payload;
    }
}
