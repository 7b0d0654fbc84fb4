/*
 * An empty final class with no members or behavior of its own.
 */
package com.welviro.SlnkSafe;

public final class SafeMarker
{
}
