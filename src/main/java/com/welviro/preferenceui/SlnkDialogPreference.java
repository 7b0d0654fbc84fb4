/*
 * Abstract base for dialog-style preferences. Its constructors read the remote, icon-tint and tint
 * flags from XML attributes. Binding applies the shared row style and icon tint and allows
 * dividers on both sides of the row. Subclasses supply the dialog through abstract hooks for
 * building it, binding its content, handling button clicks, closing and dismissal. dismissDialog
 * closes the dialog quietly and then calls the dismissal hook.
 */
package com.welviro.preferenceui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import preferencesupport.AttributeReader;
import preferencesupport.Attrs;
import preferencesupport.PrefsDefaults;

public abstract class SlnkDialogPreference extends DialogPreference {

	private boolean remote = false;
	private int iconTintAttr;
	private int iconTintRes;

	/**
	 * Chains through the three- and four-argument constructors, passing PrefsDefaults.DIALOG_STYLE
	 * as both the style attribute and the style resource, so all attribute reading happens once,
	 * in the last constructor.
	 */
	public SlnkDialogPreference(Context context, AttributeSet attrs) {
		this(context, attrs, PrefsDefaults.DIALOG_STYLE);
		this.setIconSpaceReserved(false);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		PreferenceUiUtils.applyRowStyle(holder.itemView);
		PreferenceUiUtils.applyIconTint(iconTintAttr, iconTintRes, holder.itemView);
		// Allows dividers both above and below the row, overriding whatever super.onBindViewHolder
		// set.
		holder.setDividerAllowedAbove(true);
		holder.setDividerAllowedBelow(true);
	}

	public void dismissDialog(DialogInterface dialog) {
		// The subclass hook onDialogDismissed runs only after dismissQuietly has returned.
		PreferenceUiUtils.dismissQuietly(dialog);
		onDialogDismissed(dialog);
	}

	public SlnkDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, defStyleAttr);
		this.setIconSpaceReserved(false);
	}

	public SlnkDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.setIconSpaceReserved(false);

		AttributeReader reader = new AttributeReader(getContext(), attrs);
		this.remote = reader.getBoolean(Attrs.REMOTE_PREFERENCE, Attrs.REMOTE_PREFERENCE_ENABLED, false);
		// Both ids fall back to 0 and are passed as read to PreferenceUiUtils.applyIconTint on
		// every bind.
		this.iconTintRes = reader.getResourceId(Attrs.SLNK_PREFERENCE, Attrs.SLNK_PREFERENCE_ICON_TINT_RES, 0);
		this.iconTintAttr = reader.getResourceId(Attrs.SLNK_PREFERENCE, Attrs.SLNK_PREFERENCE_ICON_TINT_ATTR, 0);

		// Both tint flags default to false when their attributes are not set.
		PreferenceUiUtils.applyTintEnabled(this, reader.getBoolean(Attrs.SLNK_DIALOG_PREFERENCE, Attrs.SLNK_DIALOG_PREFERENCE_TINT_ENABLED, false));

		PreferenceUiUtils.applyIconTintEnabled(this, reader.getBoolean(Attrs.SLNK_DIALOG_PREFERENCE, Attrs.SLNK_DIALOG_PREFERENCE_ICON_TINT_ENABLED, false));
	}

	public abstract void onDialogCreated(Dialog dialog);

	public abstract void bindDialogContent(View view);

	public abstract void onDialogClosed(boolean positiveResult);

	public abstract void onPositiveClick(DialogInterface dialog, int which);

	public abstract void onNegativeClick(DialogInterface dialog, int which);

	public abstract AlertDialog.Builder configureDialogBuilder(AlertDialog.Builder builder);

	public abstract void onDialogDismissed(DialogInterface dialog);

}
