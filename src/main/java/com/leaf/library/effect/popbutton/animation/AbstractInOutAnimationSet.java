package com.leaf.library.effect.popbutton.animation;

import android.view.animation.AnimationSet;

/**
 * An animation that brings a view in (IN) or takes it out (OUT). The parts share the set's
 * interpolator; after OUT the view stays where the animation left it.
 */
public abstract class AbstractInOutAnimationSet extends AnimationSet {

    public enum Direction {
        IN, OUT
    }

    public AbstractInOutAnimationSet(Direction direction, long duration) {
        super(true);
        setDuration(duration);
        setFillAfter(direction == Direction.OUT);
    }
}
