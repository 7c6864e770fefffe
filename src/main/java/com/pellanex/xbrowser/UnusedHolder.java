/*
 * Declares an empty final class with no members.
 */
package com.pellanex.xbrowser;

final class UnusedHolder {
}
