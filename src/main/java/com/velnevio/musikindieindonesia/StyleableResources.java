package com.velnevio.musikindieindonesia;

/**
 * The styleable attribute arrays custom views read, kept under one name.
 */
final class StyleableResources {

    private StyleableResources() {
    }

    static final class Styleable {

        /** Index 0 aspectMode, 1 heightRatio, 2 referenceView, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
