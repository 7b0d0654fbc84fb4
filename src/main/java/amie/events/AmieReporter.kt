/*
 * Stamps a non-empty JSON bundle with the time and metric type, then broadcasts its text in an
 * explicit intent to one fixed receiver, tagged with the caller's package name.
 */
package amie.events

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

object AmieReporter {

    fun report(
        type: MetricType,
        atlasBundle: JsonBundle,
        context: Context,
    ) {
        // Checked before the two stamp keys are added; an empty bundle is logged and not sent.
        if (atlasBundle.size() == 0) {
            Log.e("AtlasInterface", "AMiE bundle should not be empty")
            return
        }
        val timestamp = System.currentTimeMillis()
        atlasBundle.addLong("timestamp", timestamp)
        atlasBundle.addString("type", type.name)
        val intent = Intent().apply {
            putExtra("data_owner", DataOwnerResolver.getDataOwner(context))
            putExtra("timestamp", timestamp)
            putExtra("data", atlasBundle.toString())
            putExtra("type", type.name)
            action = "welviro.amie.intent.action.APP_UPDATES"
            component = ComponentName(
                "com.welviro.amieagent",
                "com.welviro.amieagent.receivers.SpectraAppEventsReceiver"
            )
        }
        // Send exceptions are logged and swallowed, never reaching the caller.
        try {
           context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e("AtlasInterface", "Please update device OS to latest version available")
        }
    }
}
