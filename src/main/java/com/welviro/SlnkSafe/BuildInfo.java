package com.welviro.SlnkSafe;

import java.util.Date;

/**
 * Provides the date the app was built.
 */
public final class BuildInfo
{
    /**
     * Date the app was built.
     */
    public static final Date buildDate = new Date(1705110635896L);
}
