/*
 * Alert levels for the web API. getName returns the declared constant name, for example
 * "SAFE_WARNING".
 */
package logging;

/**
 * Alert types reported to the web API.
 */
public enum AlarmType {
    SAFE_NONE,
    SAFE_WARNING,
    SAFE_ALARM;

    public String getName() {
        return name();
    }
}
