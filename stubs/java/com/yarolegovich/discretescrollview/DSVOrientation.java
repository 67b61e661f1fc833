// Stand-in for the DiscreteScrollView library (com.yarolegovich.discretescrollview), written for this
// project. It does only what the app calls: the direction the picker scrolls in.
package com.yarolegovich.discretescrollview;

public enum DSVOrientation {
    HORIZONTAL, VERTICAL
}
