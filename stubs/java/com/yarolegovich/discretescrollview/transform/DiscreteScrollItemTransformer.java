// Stand-in for the DiscreteScrollView library (com.yarolegovich.discretescrollview), written for this
// project. It does only what the app calls: the hook that changes an item by its place in the picker.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    /**
     * position is the item's distance from the picker's centre in items: 0 centred, -1 one item
     * before it, 1 one item after it.
     */
    void transformItem(View item, float position);
}
