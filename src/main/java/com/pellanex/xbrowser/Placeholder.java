/*
 * Declares an empty final class that has no members.
 */
package com.pellanex.xbrowser;

final class Placeholder {
}
