/*
 * A plain Button subclass with only the inflation constructor, so XML layouts can name it.
 */
package com.meldelix.alravan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The game's Button, used in layouts. */
public class AlravanButton extends Button {

    public AlravanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
