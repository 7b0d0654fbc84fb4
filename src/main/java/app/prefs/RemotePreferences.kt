/*
 * Serves preference reads and writes from a local helper or, in remote mode, the hosting context's
 * listener. Remote getters prefer the listener's value, fall back to the helper, and push any
 * value found back to the listener. Every put notifies the listener in both modes. Sets travel as
 * comma-joined strings. Without a listener, remote reads use the helper and remote writes are
 * dropped.
 */
package app.prefs

import android.content.Context
import androidx.preference.PreferenceDataStore
import base.PreferenceListener
import com.welviro.preferenceui.PreferenceHelper

/**
 * Preference store that, when remote mode is enabled, reads and writes values through the
 * hosting context's [PreferenceListener] instead of the local preference helper.
 */
class RemotePreferences(
    context: Context,
    private val remoteEnabled: Boolean
) : PreferenceDataStore() {
    private val helper = PreferenceHelper.getInstance(context.applicationContext)
    /**
     * Null when the context is not a PreferenceListener, which turns every listener call into a
     * no-op.
     */
    private val listener = context as? PreferenceListener

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return if (remoteEnabled) {
            (listener?.getRemoteValue(key) as? Boolean ?: helper.getBoolean(key, defValue)).also {
                listener?.setRemoteValue(key, it)
            }
        } else {
            helper.getBoolean(key, defValue)
        }
    }

    override fun getInt(key: String, defValue: Int): Int {
        return if (remoteEnabled) {
            (listener?.getRemoteValue(key) as? Int ?: helper.getInt(key, defValue)).also {
                listener?.setRemoteValue(key, it)
            }
        } else {
            helper.getInt(key, defValue)
        }
    }

    override fun getString(key: String, defValue: String?): String? {
        return if (remoteEnabled) {
            (listener?.getRemoteValue(key)?.toString() ?: helper.getString(key, defValue ?: "")).also {
                listener?.setRemoteValue(key, it)
            }
        } else {
            helper.getString(key, defValue ?: "")
        }
    }

    override fun getStringSet(key: String, defValue: Set<String>?): Set<String>? {
        return if (remoteEnabled) {
            val value =
                listener?.getRemoteValue(key)?.toString() ?: helper.getStringSetValue(key)
            if (value != null) {
                listener?.setRemoteValue(key, value)
                // Stored "a,b" becomes {a, b}; an element containing a comma splits apart, and ""
                // yields a set holding one empty string.
                value.split(",").toSet()
            } else defValue?.also {
                listener?.setRemoteValue(key, it.joinToString(","))
            }
        } else {
            helper.getStringSetValue(key)?.split(",")?.toSet() ?: defValue
        }
    }

    override fun putBoolean(key: String, value: Boolean) {
        if (remoteEnabled) {
            listener?.setRemoteValue(key, value)
        } else {
            helper.putBoolean(key, value)
        }
        listener?.notifyChanged(key, value)
    }

    override fun putInt(key: String, value: Int) {
        if (remoteEnabled) {
            listener?.setRemoteValue(key, value)
        } else {
            helper.putInt(key, value)
        }
        listener?.notifyChanged(key, value)
    }

    override fun putString(key: String, value: String?) {
        if (remoteEnabled) {
            listener?.setRemoteValue(key, value)
        } else {
            helper.putString(key, value)
        }
        listener?.notifyChanged(key, value)
    }

    override fun putStringSet(key: String, set: Set<String>?) {
        // Sets are stored as a comma-joined string
        val value = set?.joinToString(",")
        if (remoteEnabled) {
            listener?.setRemoteValue(key, value)
        } else {
            helper.putString(key, value)
        }
        listener?.notifyChanged(key, value)
    }
}
