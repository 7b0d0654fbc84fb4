/*
 * A preference that displays only as a divider row: it uses the Layouts.DIVIDER layout and
 * reserves no icon space.
 */
package com.welviro.preferenceui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import preferencesupport.Layouts;

public class SlnkDividerPreference extends Preference {

    public SlnkDividerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setIconSpaceReserved(false);
        this.setLayoutResource(Layouts.DIVIDER);
    }
}
