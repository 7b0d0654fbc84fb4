/*
 * Finds the service by asking PackageManager for services that answer SERVICE_ACTION within
 * IDENTITY_PACKAGE, and builds a ComponentName from the first match. ImaUtils treats any non-null
 * result as the service being installed.
 */
package utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import logging.MdaLogger;

import java.util.List;

/**
 * Finds the identity app's MdaIdentityService. The identity (sign-in) app is an outside app,
 * package {@link #IDENTITY_PACKAGE}; its service is found by {@link #SERVICE_ACTION}, the
 * interface name of the service's binder. The app's manifest must make that package visible
 * (a {@code <queries>} entry) on Android 11 and later.
 */
public final class ServiceLocator {
    /** Package of the identity app that hosts the service. */
    public static final String IDENTITY_PACKAGE = "com.imprivata.imda";
    /** Action the identity service's intent filter answers; the binder's interface descriptor. */
    public static final String SERVICE_ACTION = "com.imprivata.imda.sdk.aidl.IMdaIdentityService";

    private ServiceLocator() {
    }

    /** Returns the identity service's component, or null when no installed service answers. */
    public static ComponentName findServiceComponent(Context context) {
        try {
            // setPackage limits resolution to that one package, so a service in another app that
            // declares the same action is never returned.
            Intent intent = new Intent(SERVICE_ACTION).setPackage(IDENTITY_PACKAGE);
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
            if (services != null) {
                for (ResolveInfo resolveInfo : services) {
                    ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                    // The package name is checked again on each result, and a ResolveInfo without
                    // serviceInfo is skipped.
                    if (serviceInfo != null && IDENTITY_PACKAGE.equals(serviceInfo.packageName)) {
                        return new ComponentName(serviceInfo.packageName, serviceInfo.name);
                    }
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException from the package manager is logged and reported the same way as
            // not found, as null.
            MdaLogger.errorWithCause("Failed to look up MdaIdentityService", e);
        }
        return null;
    }
}
