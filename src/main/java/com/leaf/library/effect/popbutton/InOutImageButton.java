package com.leaf.library.effect.popbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A button that AnimationControlUtils pops out of, and folds back into, the corner its margins count
 * from.
 */
public class InOutImageButton extends ImageButton {

    public InOutImageButton(Context context) {
        super(context);
    }

    public InOutImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
