/*
 * Query constants for the phone app's calls provider. Pass CONTENT_URI with SELECTION as the
 * selection and no selection arguments to get only the emergency-call rows.
 */
package common;

import android.net.Uri;

/**
 * The phone app's calls provider: one row per call, with isEmergency set for emergency calls.
 */
public final class EmergencyCallsContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.cisco.phone.calls/calls");

    /**
     * Selects the emergency calls.
     */
    public static final String SELECTION = "isEmergency = 1";

    private EmergencyCallsContract() {
    }
}
