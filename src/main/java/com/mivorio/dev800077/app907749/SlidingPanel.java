/*
 * A LinearLayout that reads an animation duration from its XML attributes and prepares a fade
 * animation with that duration once, in the constructor. The animation's listener hides the panel
 * with GONE whenever a run of the animation ends. A nested parcelable state type carries a
 * visibility value along with the base view state, and writes and reads the two in the same order.
 */
package com.mivorio.dev800077.app907749;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Holds the animation length in milliseconds. The constructor overwrites it with the styled
     * attribute, which falls back to the same 300.
     */
    private int duration = 300;
    private boolean expanded = false;

    private Animation slideAnimation = null;

    /**
     * Only onAnimationEnd acts. Every completed run of slideAnimation leaves the panel GONE,
     * whatever its visibility was when the run began.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationStart(Animation animation) {

        }

    };

    public SlidingPanel(Context context, AttributeSet attrs) {

        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the attribute is not set.
        duration = typedArray.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        typedArray.recycle(); // always do this when done

        // The fade is loaded once per view. setDuration overrides any duration the resource
        // declares, and the listener must be attached here for the hide at the end to happen.
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        slideAnimation.setDuration(duration);
        slideAnimation.setAnimationListener(animationListener);
    }


    /**
     * Stores the panel's visibility as an int next to the superclass state, so it can travel
     * through a Parcel.
     */
    static class SavedState extends View.BaseSavedState {
        int visibility;

        private SavedState(Parcel source) {
            super(source);
            // Must read in the same order writeToParcel writes: the super state first, then the
            // visibility int.
            visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
