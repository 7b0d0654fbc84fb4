/*
 * Subclasses only supply the logo. The layout must contain an ImageView with the id about_logo, or
 * setImageResource is called on null.
 */
package base;

import android.os.Bundle;
import android.widget.ImageView;

import com.cisco.emergency.R;

/**
 * About screen: the app's logo, supplied by the subclass, above the app's name.
 */
public abstract class BaseAboutActivity extends BaseActivity {

    protected abstract int getLogoResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        ImageView logo = findViewById(R.id.about_logo);
        logo.setImageResource(getLogoResId());
    }
}
