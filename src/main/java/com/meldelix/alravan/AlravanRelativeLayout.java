/*
 * A RelativeLayout subclass with only the constructor that layout inflation uses, so XML can refer
 * to it.
 */
package com.meldelix.alravan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The game's RelativeLayout, used as a layout root. */
public class AlravanRelativeLayout extends RelativeLayout {

    public AlravanRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
