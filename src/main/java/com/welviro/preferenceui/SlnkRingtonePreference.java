package com.welviro.preferenceui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.Random;

import base.PreferenceListener;
import preferencesupport.AttributeReader;
import preferencesupport.Attrs;
import app.prefs.RemotePreferences;

/**
 * Ringtone row stored as a uri string. A click opens the system picker, and setRingtoneUri takes
 * the picked uri.
 */
public class SlnkRingtonePreference extends SlnkPreference {

  private Object defaultUri;
  private boolean remote;
  private int requestCode;
  private int ringtoneType;
  private RingtoneCatalog ringtoneCatalog;
  private String existingUri;

  public SlnkRingtonePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The context must be a PreferenceListener that supplies the catalog. readAttributes uses it,
    // so this comes first.
    ringtoneCatalog = ((PreferenceListener) getContext()).getRingtoneCatalog();
    readAttributes(attrs);
    setPreferenceDataStore(new RemotePreferences(getContext(), remote));
    // existingUri starts from the stored value, or from the type's default uri when nothing is
    // stored.
    existingUri = getPreferenceDataStore().getString(getKey(), defaultUri.toString());
    setSummaryProvider(this::getSummaryText);
  }

  /**
   * Reads the attributes from xml and sets default values
   * 
   * @param attrs
   *          Attributes from xml
   */
  private void readAttributes(AttributeSet attrs) {
    AttributeReader reader = new AttributeReader(getContext(), attrs);
    defaultUri = reader.getRawValue(Attrs.PREFERENCE_DEFAULT, Attrs.PREFERENCE_DEFAULT_VALUE);
    remote = reader.getBoolean(Attrs.REMOTE_PREFERENCE, Attrs.REMOTE_PREFERENCE_ENABLED, false);
    ringtoneType = reader.getInt(Attrs.SLNK_PREFERENCE, Attrs.SLNK_PREFERENCE_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
    // This replaces the XML default, so defaultUri is always the catalog uri for ringtoneType.
    defaultUri = ringtoneCatalog.getUriForType(ringtoneType).toString();
  }

  /**
   * Resolves a stored ringtone value, falling back to the default uri when
   * it cannot be resolved.
   * 
   * @param candidateUri
   *          May be null, the silent value, a content uri or another value
   *          looked up in the catalog
   * @return The resolved uri string
   */
  private String resolveUri(String candidateUri) {
    String resolvedUri = null;
    // A null or empty value falls through to the default below.
    if (!TextUtils.isEmpty(candidateUri)) {
      // the string is silent value
      if (candidateUri.equalsIgnoreCase(ringtoneCatalog.SILENT)) {
        resolvedUri = candidateUri;
      }
      // its a content uri
      else if (candidateUri.startsWith("content://")) {
        resolvedUri = ringtoneCatalog.resolveContent(getContext(), candidateUri, defaultUri.toString());
      }
      // its not a content uri
      else {
        // look for the ringtone in the catalog
        String contentUri = ringtoneCatalog.resolveFile(candidateUri);
        // A non-content value found in the catalog is rewritten as its content uri, stored, and
        // resolved again.
        if (contentUri != null) {
          persistString(contentUri);
          resolvedUri = resolveUri(contentUri);
          existingUri = contentUri;
        }
      }
    }

    // resolution failed. we are going to try a default value
    if (resolvedUri == null) {
      String defaultResolved = defaultUri.toString();
      persistString(defaultResolved);
      resolvedUri = resolveUri(defaultResolved);
      existingUri = defaultResolved;
    }

    return resolvedUri;
  }

  /**
   * Stores the picked ringtone; a null uri selects silent.
   * 
   * @param contentUri
   *          The selected content uri for this preference instance
   */
  public void setRingtoneUri(Uri contentUri) {
    if(contentUri != null){
      existingUri = contentUri.toString();
    }else{
      // A null uri from the picker means silent and is stored as the catalog's SILENT value.
      existingUri = ringtoneCatalog.SILENT;
    }
    persistString(existingUri);
    // requestCode returns to 0 once a result is applied.
    requestCode = 0;
    notifyChanged();
  }

  /**
   * Opens the system ringtone picker through the hosting activity.
   */
  @Override
  protected void onClick() {
    super.onClick();

    Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse(defaultUri.toString()));

    if(existingUri != null){

      if(existingUri.equalsIgnoreCase(ringtoneCatalog.SILENT)){
        // silent is passed as a null existing uri
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
      }else{
        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));
      }

    } else {
      // With no current value, the picker preselects the default.
      ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(defaultUri.toString()));
    }

    // The request code is random in 101..200 and exposed through getRequestCode so the result can
    // be matched to this row.
    requestCode = new Random().nextInt(100)+101;
    ((PreferenceListener) getContext()).startActivityForResult(ringtoneIntent, requestCode);
  }

  private CharSequence getSummaryText(Preference preference) {
    SlnkRingtonePreference ringtonePreference = (SlnkRingtonePreference) preference;
    // Building the summary can write storage, because resolveUri persists any replacement it
    // makes.
    return ringtonePreference.getResolvedUri();
  }

  public int getRequestCode() {
    return requestCode;
  }

  protected String getResolvedUri() {
    return resolveUri(existingUri);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return defaultUri;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
  }

  @Override
  protected void onSetInitialValue(Object initialValue) {
    // The passed value is ignored, and the type's default uri is always used.
    initialValue = defaultUri;
    super.onSetInitialValue(initialValue);
  }
}
