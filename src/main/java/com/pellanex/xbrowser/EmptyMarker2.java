/*
 * An empty class, passed only as an extra argument to delegating constructors.
 */
package com.pellanex.xbrowser;

final class EmptyMarker2 {
}
