/*
 * Checked exception for identity-service failures. Callers read getErrorCode to tell the cause
 * apart, and the message stays free text.
 */
package exceptions;

import types.MdaErrorCode;

/** A failed identity-service call, carrying the client's or the service's error code. */
public class MdaException extends Exception {
    private final MdaErrorCode errorCode;

    public MdaException(MdaErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public MdaErrorCode getErrorCode() {
        return errorCode;
    }
}
