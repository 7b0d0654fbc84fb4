/*
 * Checks whether the identity service can be used and creates clients of it. isImaInstalled asks
 * PackageManager for the package, isMdaInstalled asks ServiceLocator for a service that answers
 * the binder action, and isMdaSupported needs both to be true. createClient hands off to
 * MdaClientFactory without running either check.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageManager;

import app.mda.MdaClient;
import app.mda.MdaClientFactory;

/**
 * Checks for the identity app (IMA, package {@link ServiceLocator#IDENTITY_PACKAGE}) and its
 * MdaIdentityService, and creates clients of that service.
 */
public final class ImaUtils {
    /** Version of the service API this client is written against. */
    private static final String SDK_VERSION = "4";

    private ImaUtils() {
    }

    /** True when the identity app's package is installed (visible to this app). */
    public static boolean isImaInstalled(Context context) {
        try {
            // Flags of 0 ask only for the bare package info; absence shows only through the thrown
            // NameNotFoundException.
            context.getPackageManager().getPackageInfo(ServiceLocator.IDENTITY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when an installed identity app provides the MdaIdentityService. */
    public static boolean isMdaInstalled(Context context) {
        return ServiceLocator.findServiceComponent(context) != null;
    }

    /**
     * True when Critical Alarm sessions can be used: the identity app and its service are
     * installed. Whether the service's API version allows them is known only once connected.
     */
    public static boolean isMdaSupported(Context context) {
        return isImaInstalled(context) && isMdaInstalled(context);
    }

    public static MdaClient createClient(Context context) {
        return MdaClientFactory.create(context);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
