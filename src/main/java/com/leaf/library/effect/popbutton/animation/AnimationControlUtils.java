/*
 * Plays an expand or collapse animation on every InOutImageButton child of a ViewGroup. Each
 * button gets its own PopupButtonAnimationSet with a shared duration, a start offset staggered by
 * child index, and an interpolator. Expanding uses an overshoot curve and runs the children first
 * to last. Collapsing uses an anticipate curve and runs them last to first.
 */
package com.leaf.library.effect.popbutton.animation;

import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.leaf.library.effect.popbutton.InOutImageButton;

public class AnimationControlUtils {
    private static final int DURATION = 600;

    /**
     * 按设定的方向播放所有动画
     */
    public static void startAnimations(ViewGroup group, AbstractInOutAnimationSet.Direction direction) {
        // A null direction throws NullPointerException at this switch.
        switch (direction) {
            case IN:
                startAnimationsIn(group);
                break;
            case OUT:
                startAnimationsOut(group);
                break;
        }
    }

    /**
     * 用动画展出所有子项目
     */
    private static void startAnimationsIn(ViewGroup group) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (group.getChildAt(i) instanceof InOutImageButton) {
                InOutImageButton inOutImageButton = (InOutImageButton) group.getChildAt(i);
                PopupButtonAnimationSet animationSet = new PopupButtonAnimationSet(AbstractInOutAnimationSet.Direction.IN, DURATION, inOutImageButton);
                // The offset spreads starts over 0–100 ms by child index, using integer division;
                // with 3 children that is 0, 50 and 100 ms. The index counts all children,
                // including ones that are not buttons, and the childCount > 1 guard avoids
                // dividing by zero.
                animationSet.setStartOffset(childCount > 1 ? i * 100 / (childCount - 1) : 0);
                animationSet.setInterpolator(new OvershootInterpolator(2f));
                inOutImageButton.startAnimation(animationSet);
            }
        }
    }

    /**
     * 用动画关闭所有子项目
     */
    private static void startAnimationsOut(ViewGroup group) {
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (group.getChildAt(i) instanceof InOutImageButton) {
                InOutImageButton inOutImageButton = (InOutImageButton) group.getChildAt(i);
                PopupButtonAnimationSet animationSet = new PopupButtonAnimationSet(AbstractInOutAnimationSet.Direction.OUT, DURATION, inOutImageButton);
                // The stagger is reversed so the last child leaves first; with 3 children the
                // offsets are 100, 50 and 0 ms.
                animationSet.setStartOffset(childCount > 1 ? (childCount - 1 - i) * 100 / (childCount - 1) : 0);
                animationSet.setInterpolator(new AnticipateInterpolator(2f));
                inOutImageButton.startAnimation(animationSet);
            }
        }
    }


}
