/*
 * Base activity for settings screens. It installs a toolbar, keeps an in-memory map of row values,
 * and routes events to the BasePreferenceFragment screens it hosts. notifyChanged passes a change
 * to every added, visible preference fragment. onActivityResult searches each fragment's
 * preference tree for the ringtone row whose request code matches and gives it the picked URI. The
 * ringtone catalog is created on first request.
 */
package base;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.welviro.preferenceui.RingtoneCatalog;
import com.welviro.preferenceui.SlnkRingtonePreference;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity hosting preference screens. It holds the values of the rows in remote mode, tells the
 * shown screen about changed rows, and hands ringtone picker results to the row that asked.
 */
public abstract class PreferenceListener extends BaseActivity {

  /**
   * Held in memory for this activity instance. A later put of a key replaces its value, and an
   * unknown key reads null.
   */
  private final Map<String, Object> remoteValues = new HashMap<>();
  private RingtoneCatalog ringtoneCatalog;

  /**
   * @return True to make the toolbar found in the root layout the action bar.
   */
  protected abstract boolean isToolbarEnabled();

  /**
   * @return The id of the layout that holds the toolbar.
   */
  public abstract int getRootLayoutId();

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    // Runs before super.onPostCreate, so BaseActivity already finds the toolbar as the action bar
    // when it sets the Up arrow.
    if (isToolbarEnabled()) {
      ViewGroup root = findViewById(getRootLayoutId());
      // Only direct children of the root are checked, and the first Toolbar found is used. A
      // missing root is skipped.
      for (int i = 0; root != null && i < root.getChildCount(); i++) {
        View child = root.getChildAt(i);
        if (child instanceof Toolbar) {
          setSupportActionBar((Toolbar) child);
          break;
        }
      }
    }
    super.onPostCreate(savedInstanceState);
  }

  public RingtoneCatalog getRingtoneCatalog() {
    if (ringtoneCatalog == null) {
      ringtoneCatalog = new RingtoneCatalog(this);
    }
    return ringtoneCatalog;
  }

  public Object getRemoteValue(String key) {
    return remoteValues.get(key);
  }

  public void setRemoteValue(String key, Object value) {
    remoteValues.put(key, value);
  }

  /**
   * Tells the shown preference screen that a row's value changed.
   */
  public void notifyChanged(String key, Object value) {
    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
      // Hidden or detached fragments are skipped, so only the screen on show handles the change.
      if (fragment instanceof BasePreferenceFragment && fragment.isAdded() && !fragment.isHidden()) {
        ((BasePreferenceFragment) fragment).onPreferenceChanged(key, value);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled pick, or one without data, leaves the row unchanged.
    if (resultCode != RESULT_OK || data == null) {
      return;
    }
    // picked is null when the user chose silent, and it is passed on as is.
    Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
      if (fragment instanceof BasePreferenceFragment) {
        SlnkRingtonePreference row =
            findRingtoneRow(((BasePreferenceFragment) fragment).getPreferenceScreen(), requestCode);
        if (row != null) {
          row.setRingtoneUri(picked);
          // Only the first row with this request code gets the URI, so request codes must differ
          // across rows and screens.
          return;
        }
      }
    }
  }

  /**
   * Depth-first search that descends into each nested group, such as a category, before moving on
   * to the next sibling.
   */
  private static SlnkRingtonePreference findRingtoneRow(PreferenceGroup group, int requestCode) {
    for (int i = 0; group != null && i < group.getPreferenceCount(); i++) {
      Preference preference = group.getPreference(i);
      if (preference instanceof SlnkRingtonePreference
          && ((SlnkRingtonePreference) preference).getRequestCode() == requestCode) {
        return (SlnkRingtonePreference) preference;
      }
      if (preference instanceof PreferenceGroup) {
        SlnkRingtonePreference found = findRingtoneRow((PreferenceGroup) preference, requestCode);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
