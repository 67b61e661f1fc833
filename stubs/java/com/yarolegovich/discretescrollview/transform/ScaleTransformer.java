// Stand-in for the DiscreteScrollView library (com.yarolegovich.discretescrollview), written for this
// project. It does only what the app calls: it scales items down as they move away from the centre.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

/**
 * Full size (1) at the centre, falling linearly to the minimum scale one item away and beyond.
 */
public class ScaleTransformer implements DiscreteScrollItemTransformer {
    private final float minScale;

    private ScaleTransformer(float minScale) {
        this.minScale = minScale;
    }

    @Override
    public void transformItem(View item, float position) {
        float closeness = 1f - Math.min(1f, Math.abs(position));
        float scale = minScale + (1f - minScale) * closeness;
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {
        private float minScale = 0.8f;

        public Builder() {
        }

        public Builder setMinScale(float minScale) {
            this.minScale = minScale;
            return this;
        }

        public ScaleTransformer build() {
            return new ScaleTransformer(minScale);
        }
    }
}
