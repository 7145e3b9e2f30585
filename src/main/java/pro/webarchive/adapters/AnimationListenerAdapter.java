/*
 * Implements all three animation callbacks as no-ops, so a listener can be an anonymous subclass
 * that overrides only the callback it uses.
 */
package pro.webarchive.adapters;

import android.view.animation.Animation;

/**
 * Empty AnimationListener; subclasses override only what they need.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
