/*
 * AppCompatButton subclass with no behaviour of its own; only the two-argument constructor used by
 * layout inflation exists.
 */
package com.welviro.preferenceui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button styled from its layout attributes and the app theme.
 */
public class StyledButton extends AppCompatButton {

    public StyledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
