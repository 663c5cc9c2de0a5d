/*
 * Toggles one view between shown and hidden using two animations loaded from resource ids. toggle
 * picks the direction from the view's current visibility, sets the matching flag and starts that
 * animation, so isAnimating reports true right away. The show listener makes the view VISIBLE when
 * its animation starts. The hide listener makes it INVISIBLE when its animation ends, unless
 * visibilityPending is set. A single shared end listener is called after either direction
 * finishes.
 */
package com.privaria.camera.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.privaria.camera.anim.FadeAnimation.OnFadeEndListener;

public class ViewToggleAnimator {
    private Animation showAnimation;
    private Animation hideAnimation;
    private final View view;
    private boolean showing;
    private boolean hiding;
    private OnFadeEndListener listener;
    /**
     * Cleared when either animation starts; if it is true when the hide ends, the view keeps its
     * current visibility.
     */
    private boolean visibilityPending;

    public ViewToggleAnimator(View view, int showAnimationId, int hideAnimationId) {
        this.view = view;
        // Both resource ids must refer to view animations, because they are loaded through the
        // view's own context.
        showAnimation = AnimationUtils.loadAnimation(view.getContext(), showAnimationId);
        hideAnimation = AnimationUtils.loadAnimation(view.getContext(), hideAnimationId);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                visibilityPending = false;
                showing = true;
                // Set at the start rather than the end so the view is drawn while it animates in.
                ViewToggleAnimator.this.view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showing = false;
                if (listener != null)
                    listener.onAnimationFinished();
            }
        });
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                visibilityPending = false;
                hiding = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!visibilityPending)
                    ViewToggleAnimator.this.view.setVisibility(View.INVISIBLE);
                hiding = false;
                if (listener != null)
                    listener.onAnimationFinished();
            }
        });
    }

    public boolean isAnimating() {
        return (showing || hiding);
    }

    /**
     * Shows the view if it is not visible, hides it otherwise.
     *
     * @return true if the view is (being) shown
     */
    public boolean toggle(OnFadeEndListener onFadeEndListener) {
        // While animating, the new listener is ignored and the call only reports the direction:
        // true mid-show, false mid-hide.
        if (isAnimating()) {
            // already animating: only report the current direction
            return showing;
        }
        // Both INVISIBLE and GONE count as hidden and lead to the show branch.
        if (view.getVisibility() == View.VISIBLE) {
            setListener(onFadeEndListener);
            // Set before startAnimation so a second toggle made before onAnimationStart runs is
            // still treated as busy.
            hiding = true;
            view.startAnimation(hideAnimation);
            return false;
        } else {
            setListener(onFadeEndListener);
            showing = true;
            view.startAnimation(showAnimation);
            return true;
        }
    }

    public boolean toggle() {
        // Passing null clears any listener left over from an earlier toggle.
        return toggle(null);
    }

    public void setListener(OnFadeEndListener listener) {
        // The listener is not cleared after it fires, so it runs again on later animations until
        // it is replaced.
        this.listener = listener;
    }
}
