/*
 * Measures an image view so its drawable keeps its intrinsic aspect ratio inside the space it is
 * offered, optionally shrunk to a fraction of a chosen ancestor's size. The constructor reads the
 * limiting mode, ancestor id and ratios from XML attributes once, into final fields. onMeasure
 * turns the spec sizes into content bounds by removing padding, may tighten them from the
 * ancestor, then forces an exact size from the drawable's proportions. With no drawable, no
 * limiting flag or a non-positive intrinsic size, it measures like a plain ImageView.
 */
package com.mivorio.dev800077.app907749;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Both flags may be set at once (limitedBy 3), which fits the drawable inside both bounds.
     */
    private final boolean widthLimited;
    private final boolean heightLimited;
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height; when both are 1.0 the ancestor walk is skipped
     * even if parentId is set.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // limitedBy holds the flags: 1 = width, 2 = height
        widthLimited = ((styleAttrs.getInt(R.styleable.AspectRatioImageView_limitedBy, 0) & 1) == 1);
        heightLimited = ((styleAttrs.getInt(R.styleable.AspectRatioImageView_limitedBy, 0) & 2) == 2);
        // NO_ID means no ancestor was set, and the ancestor walk below is skipped.
        parentId = styleAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled, so every attribute is read into a field before this
        // call.
        styleAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // The spec mode is not read, so an AT_MOST or UNSPECIFIED size bounds the content just
        // like an EXACTLY one.
        double maxWidth = wSpecSize - hPadding;
        double maxHeight = hSpecSize - vPadding;
        if ((parentId != View.NO_ID) && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View)getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double maxParentWidth = -1.0, maxParentHeight = -1.0;
                        // A positive params.width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the measured width, which is
                        // 0 until the ancestor has been measured. Example: measured 1000,
                        // widthRatio 0.5, padding 20 gives 480.
                        if (params.width > 0) {
                            maxParentWidth = params.width * widthRatio - hPadding;
                        }
                        else {
                            maxParentWidth = parent.getMeasuredWidth() * widthRatio - hPadding;
                        }
                        if (params.height > 0) {
                            maxParentHeight = params.height * heightRatio - vPadding;
                        }
                        else {
                            maxParentHeight = parent.getMeasuredHeight() * heightRatio - vPadding;
                        }

                        // Ancestor bounds can only shrink the spec bounds, and a non-positive one
                        // is ignored.
                        if ((maxParentWidth > 0.0) && (maxWidth > maxParentWidth)) {
                            maxWidth = maxParentWidth;
                        }
                        if ((maxParentHeight > 0.0) && (maxHeight > maxParentHeight)) {
                            maxHeight = maxParentHeight;
                        }
                    }
                    // The nearest ancestor with the id wins; farther ones are never checked.
                    break;
                }
                else {
                    // The root's parent is the window's ViewRootImpl, not a View: the walk ends there.
                    parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
                }
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (widthLimited && heightLimited) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth <= 0.0 || drawableHeight <= 0.0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Takes the smaller scale so the drawable fits both bounds. Example: bounds
                // 300x200, drawable 600x300 give scales 0.5 and 0.667, so 0.5 yields 300x150
                // before padding.
                double resizeRatio = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
                // EXACTLY specs make ImageView take this size; adding 0.5 before the int cast
                // rounds to the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawableWidth * resizeRatio + 0.5) + hPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(drawableHeight * resizeRatio + 0.5) + vPadding, MeasureSpec.EXACTLY));
                return;
            }

            if (widthLimited) {
                double drawableWidth = drawable.getIntrinsicWidth();
                // A drawable without an intrinsic width reports -1, leaving no ratio to keep.
                if (drawableWidth <= 0.0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double drawableHeight = drawable.getIntrinsicHeight();
                // The width spec passes through unchanged and the height follows the ratio.
                // Example: maxWidth 300, drawable 600x400 gives 200 plus vertical padding.
                int newHeight = (int)(0.5 + maxWidth * drawableHeight / drawableWidth) + vPadding;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                return;
            }

            if (heightLimited) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight <= 0.0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double drawableWidth = drawable.getIntrinsicWidth();
                // Mirror of the width case: maxHeight 200, drawable 600x400 gives width 300 plus
                // horizontal padding.
                int newWidth = (int)(0.5 + maxHeight * drawableWidth / drawableHeight) + hPadding;
                super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
