/*
 * Empty final class that declares no fields, methods or constructors.
 */
package com.welviro.SlnkSafe;

public final class SafeReserved
{
}
