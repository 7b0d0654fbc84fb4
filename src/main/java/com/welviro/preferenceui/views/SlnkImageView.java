/*
 * AppCompatImageView that adds no behaviour of its own; only the constructor used by layout
 * inflation is provided.
 */
package com.welviro.preferenceui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view styled from its layout attributes and the app theme.
 */
public class SlnkImageView extends AppCompatImageView {

    public SlnkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
