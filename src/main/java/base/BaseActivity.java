/*
 * Sets the Up arrow in onPostCreate, after subclasses have installed their toolbar as the action
 * bar, in onCreate or earlier in their own onPostCreate. Without an action bar, nothing is
 * changed.
 */
package base;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity with the app's action bar; the Up arrow shows unless a subclass turns it off.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled());
        }
    }
}
