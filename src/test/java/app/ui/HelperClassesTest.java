/*
 * Checks small UI helpers against the app's real resources and theme. It covers ColorHelper's
 * alpha, blend and lightness arithmetic and its theme lookups, the attributes behind AttrIds,
 * agreement between two ResourceIds classes, FrameScheduler dispatch onto the main looper, and the
 * numeric-list and divider preferences on the motion-sensor settings screen. An About activity
 * supplies the manifest theme for the lookups that need an activity.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cisco.emergency.R;
import com.welviro.SlnkSafe.About;
import com.welviro.SlnkSafe.settings.SettingsActivity;
import com.welviro.preferenceui.PreferenceHelper;
import com.welviro.preferenceui.SlnkDividerPreference;
import com.welviro.preferenceui.SlnkNumericListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import app.frame.ChoreographerProvider;
import app.frame.FrameScheduler;
import app.settings.ui.MotionSensorFragment;
import app.ui.attrs.AttrIds;
import app.ui.colors.ColorHelper;
import kotlin.coroutines.EmptyCoroutineContext;

@RunWith(RobolectricTestRunner.class)
public class HelperClassesTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** An activity of the app, themed as the manifest says. */
    private Activity themed() {
        return Robolectric.buildActivity(About.class).setup().get();
    }

    @Test
    public void colorsMixAndThemeLookupsGiveTheStatedValues() {
        Activity activity = themed();
        // withAlpha scales the existing alpha instead of replacing it: 0xFF with 128 gives 0x80,
        // and 0x80 with 128 gives 128 × 128 / 255, about 64, which is 0x40.
        assertEquals(0x80FF0000, ColorHelper.withAlpha(Color.RED, 128));
        assertEquals(0x40FF0000, ColorHelper.withAlpha(0x80FF0000, 128));
        // A ratio of 0 gives back the first colour unchanged.
        assertEquals(Color.WHITE, ColorHelper.blend(Color.WHITE, Color.BLACK, 0f));
        // Opaque black composited over white stays black.
        assertEquals(Color.BLACK, ColorHelper.compositeOver(Color.WHITE, Color.BLACK));
        assertTrue(ColorHelper.isLight(Color.WHITE));
        assertFalse(ColorHelper.isLight(Color.TRANSPARENT));
        assertFalse(ColorHelper.isLight(Color.BLACK));

        // desktop_panel resolves to 0xFFF2F2F2; for colorSecondary the given fallback, red, comes
        // back.
        assertEquals(0xFFF2F2F2, ColorHelper.getThemeColor(activity, R.attr.desktop_panel, Color.RED));
        assertEquals(Color.RED, ColorHelper.getThemeColor(activity, R.attr.colorSecondary, Color.RED));
        // The same separator colour is reached by attribute name within a style and by attribute
        // id through a view's themed context.
        assertEquals(0xFFBDBDBD, ColorHelper.getAttrColor(context, R.style.AppTheme, "postit_separator"));
        assertEquals(0xFFBDBDBD, ColorHelper.resolveViewColor(new View(activity), R.attr.postit_separator));
    }

    @Test
    public void themeGivesTheAttributeIdsValues() {
        Activity activity = themed();
        // A non-null peekValue shows the theme defines each attribute; the icon attribute must
        // point at the panic icon drawable.
        assertNotNull(activity.getTheme().obtainStyledAttributes(new int[] {AttrIds.panelAttr}).peekValue(0));
        assertNotNull(activity.getTheme().obtainStyledAttributes(new int[] {AttrIds.dividerAttr}).peekValue(0));
        assertEquals(R.drawable.panic_icon,
                activity.getTheme().obtainStyledAttributes(new int[] {AttrIds.iconAttr}).getResourceId(0, 0));
    }

    @Test
    public void pinnedResourceIdMatchesTheLiteral() {
        // Two ResourceIds classes in different packages must hold the same id, and that id must
        // resolve to the string "Settings".
        assertEquals(app.res.ResourceIds.resourceId, app.resources.ResourceIds.resourceId);
        assertEquals("Settings", context.getString(app.resources.ResourceIds.resourceId));
    }

    @Test
    public void frameSchedulerRunsBlocksOnTheMainLooper() {
        FrameScheduler scheduler = ChoreographerProvider.INSTANCE.getFrameScheduler();
        assertNotNull(scheduler);
        AtomicReference<Looper> ranOn = new AtomicReference<>();
        // dispatch only posts the block, so the looper has to be idled before ranOn is set.
        scheduler.dispatch(EmptyCoroutineContext.INSTANCE, () -> ranOn.set(Looper.myLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper(), ranOn.get());
    }

    @Test
    public void numericListStoresAnIntAndDividerShowsItsLayout() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_fragment_content, new MotionSensorFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_content);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) shown;

        SlnkNumericListPreference timeout = fragment.findPreference("safe_no_move_timeout");
        // Setting the text value "60" stores the integer 60, and the summary becomes the entry
        // label shown for 60.
        timeout.setValue("60");
        assertEquals(60, PreferenceHelper.getInstance(context).getInt("safe_no_move_timeout"));
        assertEquals(timeout.getEntries()[timeout.findIndexOfValue("60")], timeout.getSummary());

        // Each rendered row is mapped back to its preference through its adapter position, and the
        // last divider row found is kept.
        View divider = null;
        for (int i = 0; i < fragment.getListView().getChildCount(); i++) {
            View row = fragment.getListView().getChildAt(i);
            Preference pref = fragment.getPreferenceScreen().getPreference(
                    fragment.getListView().getChildAdapterPosition(row));
            if (pref instanceof SlnkDividerPreference) {
                divider = row;
            }
        }
        assertNotNull(divider);
        // The divider row's first child is painted with a ColorDrawable in the theme's separator
        // colour 0xFFBDBDBD.
        assertEquals(0xFFBDBDBD, ((android.graphics.drawable.ColorDrawable)
                ((android.view.ViewGroup) divider).getChildAt(0).getBackground()).getColor());
    }
}
