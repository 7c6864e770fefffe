/*
 * An empty, package-private final class that has no members at all.
 */
package com.pellanex.xbrowser;

final class ReservedHolder
{
}
