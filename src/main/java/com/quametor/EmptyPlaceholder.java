/*
 * Declares no fields or methods, only a package-private no-argument constructor.
 */
package com.quametor;

class EmptyPlaceholder {
    EmptyPlaceholder() {
    }
}
