package com.mivorio.dev800077.app907749;

/**
 * Resource tables the custom views read their XML attributes with.
 */
final class AppResources {

    static final class StyleableAttrs {
        // 0: tint
        static final int[] TintableImageView = R.styleable.TintableImageView;
        // 0: animationDuration
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        // 0: limitedBy, 1: heightRatio, 2: parentId, 3: widthRatio
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
