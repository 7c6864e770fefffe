/*
 * Declares an empty package-private final class with no members.
 */
package com.pellanex.xbrowser;

final class EmptyMarker
{
}
