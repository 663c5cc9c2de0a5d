/*
 * An alpha animation that acts as its own listener and fades a single view in or out, adjusting
 * the view's visibility at each end. animateView stores the target view and skips the run if the
 * view is already in the requested state or is still running another animation. Otherwise it makes
 * the view visible and starts itself. When the animation ends, onAnimationEnd hides a view that
 * faded to zero, calls and clears any end listener, and resets the animating flag.
 */
package com.privaria.camera.anim;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Base fade animation
 */
public class FadeAnimation extends AlphaAnimation implements Animation.AnimationListener {
    private final String logTag = "Vpai_FadeAnimation";

    private float fromAlpha;
    private float toAlpha;
    private OnFadeEndListener listener;
    private View view;

    public boolean animating;

    public FadeAnimation(float fromAlpha, float toAlpha) {
        super(fromAlpha, toAlpha);
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
        this.animating = false;
        // Keeps the final alpha applied after the animation ends, so a fade-in stays opaque
        // instead of snapping back.
        setFillAfter(true);
        setAnimationListener(this);
    }

    public void animateView(View view) {
        this.view = view;
        if (view == null)
            return;
        Log.d(logTag, "FadeAnimation >> " + fromAlpha + ", " + this.toAlpha + ", visibe: " + this.view.getVisibility());
        // A fade-in (or a constant alpha) on a view that is already VISIBLE is skipped; for
        // example, 0 to 1 on a visible view returns here.
        if (fromAlpha <= toAlpha && this.view.getVisibility() == View.VISIBLE) {
            Log.d(logTag, "FadeAnimation return as View.VISIBLE");
            return;
        }
        // A fade-out on a view that is INVISIBLE or GONE is skipped, so equal alphas never run in
        // either visibility state.
        if (fromAlpha >= toAlpha && this.view.getVisibility() != View.VISIBLE) {
            Log.d(logTag, "FadeAnimation return as View.INVISIBLE");
            return;
        }
        if (this.view.getAnimation() != null) {
            Log.d(logTag, "FadeAnimation >> status: " + this.view.getAnimation().hasStarted() + ", " + this.view.getAnimation().hasEnded());
            // An unfinished animation already on the view takes precedence, and this call is
            // dropped rather than queued.
            if (!this.view.getAnimation().hasEnded())
                return;
        }

        this.view.clearAnimation();
        // The view must be VISIBLE for the fade-in to be drawn at all.
        this.view.setVisibility(View.VISIBLE);
        this.animating = true;
        this.view.startAnimation(this);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        Log.d(logTag, "FadeAnimation  onAnimationStart >> " + fromAlpha + ", " + this.toAlpha
                + ", visibe: " + view.getVisibility() + ", mView:" + view);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(logTag, "FadeAnimation  onAnimationEnd >> " + fromAlpha + ", " + this.toAlpha
                + ", visibe: " + view.getVisibility() + ", mView:" + view);
        // Only an exact target of 0 hides the view; a fade to 0.2 leaves it shown at that alpha
        // because of fill-after.
        if (toAlpha == 0 && view != null) { // hide view
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onAnimationFinished();
            // Cleared after firing, so each listener is called at most once.
            listener = null;
        }
        this.animating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }


    public interface OnFadeEndListener {
        void onAnimationFinished();
    }
}
