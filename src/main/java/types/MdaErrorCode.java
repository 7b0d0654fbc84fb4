/*
 * Each constant carries the long the service uses. fromCode scans values() in order and maps any
 * unknown code, such as 42, to failure instead of throwing.
 */
package types;

/**
 * Result codes of the identity-service client. The service answers each session call with one of
 * these codes as a long (see {@link #fromCode(long)}); the others are raised by the client itself.
 */
public enum MdaErrorCode {
    success(0),
    failure(1),
    inconsistentServiceResponse(2),
    apiNotAvailable(3),
    noConnectionToService(4),
    noServiceProviderInstalled(5),
    serviceBindingFailed(6),
    exceptionConnectingToService(7),
    timeout(8),
    mdaIsNotInstalled(9);

    /**
     * Must stay unique, because fromCode returns the first constant whose code matches.
     */
    private final long code;

    MdaErrorCode(long code) {
        this.code = code;
    }

    /** Maps a code from the service; a code this client does not know is a {@link #failure}. */
    public static MdaErrorCode fromCode(long code) {
        for (MdaErrorCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return failure;
    }
}
