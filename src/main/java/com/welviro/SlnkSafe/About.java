/*
 * Provides the safe logo drawable to the shared about screen as its logo.
 */
package com.welviro.SlnkSafe;

import base.BaseAboutActivity;
import com.cisco.emergency.R;

public class About extends BaseAboutActivity {

    @Override
    protected int getLogoResId() {
        return R.drawable.safe_logo;
    }

}
