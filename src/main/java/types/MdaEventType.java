/*
 * Maps the service's int event ids to constants. fromId returns the first constant with a matching
 * id, so ids must stay unique, and an unknown id such as 7 becomes unknown.
 */
package types;

/** Events the identity service sends to subscribed clients, by the int id on the wire. */
public enum MdaEventType {
    unknown(0),
    userSignedIn(1),
    userSignedOut(2);

    private final int id;

    MdaEventType(int id) {
        this.id = id;
    }

    /** Ids this client does not know give {@link #unknown}. */
    public static MdaEventType fromId(int id) {
        for (MdaEventType value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return unknown;
    }
}
