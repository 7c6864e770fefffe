/*
 * Empty package-private final class; its only constructor calls super and holds no state.
 */
package com.pellanex.xbrowser;

final class AccessTag {

    AccessTag() {
        super();
    }

}
