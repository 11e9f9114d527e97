/*
 * An ImageView that reads a tint colour-state list from its XML attributes and applies it as a
 * colour filter in SRC_IN mode. The tint is applied once during construction. It is applied again
 * on each drawable-state change, but only when the list is stateful, so states such as pressed can
 * get their own colour.
 */
package com.mivorio.dev800077.app907749;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    /**
     * Stays null when no tint attribute was given or its resource could not be found. Every tint
     * path then does nothing.
     */
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTint(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list gives the same colour in every state, so the filter set in initTint
        // is kept as it is.
        if ( this.tintList != null ){
            if ( this.tintList.isStateful() ){
                this.applyTint();
            }
        }
    }

    private void applyTint(){
        if ( this.tintList != null ){
            // TRANSPARENT is used when the list has no colour for the current drawable state.
            this.setColorFilter( this.tintList.getColorForState( this.getDrawableState(), Color.TRANSPARENT), this.tintMode );
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // With no context there are no attributes to read, so the view keeps no tint.
        if (context == null) { return; }
        try {
            final TintTypedArray styledAttributes =
                    TintTypedArray.obtainStyledAttributes(context, attrs,
                            R.styleable.TintableImageView, defStyleAttr, 0);
            // A reference to a colour resource yields its id. An inline colour value yields 0 and
            // is read directly in the else branch.
            final int tintResId = styledAttributes.getResourceId(R.styleable.TintableImageView_tint, 0);

            try {
                if (tintResId != 0) {
                    // AppCompatResources resolves colour-state-list XML consistently across API
                    // levels.
                    this.tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    this.tintList = styledAttributes.getColorStateList(R.styleable.TintableImageView_tint);
                }
            } finally {
                // Recycled in finally so the typed array is released even when resolving the
                // colour throws.
                styledAttributes.recycle();
            }

            // A missing colour resource raises NotFoundException, which the catch absorbs. The
            // view is then built with tintList left unchanged.
            this.applyTint();
        } catch (Resources.NotFoundException ignore) { }
    }
}
