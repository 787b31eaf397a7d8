package com.leaf.library.effect.popbutton.animation;

import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.leaf.library.effect.popbutton.InOutImageButton;

/**
 * Moves the button from the bottom-left corner its margins count from to its place (IN), or back
 * (OUT), growing and fading in, or shrinking and fading out, on the way.
 */
public class PopupButtonAnimationSet extends AbstractInOutAnimationSet {

    public PopupButtonAnimationSet(Direction direction, long duration, InOutImageButton button) {
        super(direction, duration);
        float dx = 0, dy = 0;
        if (button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            dx = -params.leftMargin;
            dy = params.bottomMargin;
        }
        float from = direction == Direction.IN ? 0f : 1f;
        float to = 1f - from;
        addAnimation(new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        addAnimation(new TranslateAnimation(dx * to, dx * from, dy * to, dy * from));
        addAnimation(new AlphaAnimation(from, to));
    }
}
