/*
 * Keeps one ongoing status notification in step with the safety settings and the service's state.
 * A singleton made on first use holds a snapshot of the last settings, battery state and
 * notification type. updateNotification compares the current values with that snapshot. Only when
 * something differs does it pick a color, icon, title, message and tap intents for the requested
 * type, store a new snapshot and post under the service's fixed notification id. The whole rebuild
 * runs under the instance lock, so concurrent callers take turns on one shared builder.
 */
package com.welviro.SlnkSafe;

import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import logging.Logger;
import app.settings.core.SafeSettings;

import com.cisco.emergency.R;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;

/**
 *  Responsible for showing status of monitoring and alarms via notification
 */
public class SafeNotification extends ContextWrapper
{
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Volatile so that a thread passing the unlocked check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile      SafeNotification instance          = null;
    private                      SafeSettings     safeSettings;
    /**
     * The fields prefixed last hold the values seen at the previous rebuild. Each -1 start differs
     * from any sensitivity that is not -1, so such a setting forces the first call to rebuild.
     */
    private                      NotificationType lastNotifyType     = NotificationType.NOTIFY_NORMAL;
    private                      boolean          lastMonitoring     = false;
    private                      int              lastNoMoveSensitivity = -1;
    private                      int              lastNotVerticalSensitivity = -1;
    private                      int              lastRunningSensitivity = -1;
    private                      int              lastSnoozeMinutes  = -1;
    private                      boolean          lastOnBatteryPower = false;
    private                      PanicState       lastPanicState     = PanicState.PANIC_DISABLED;
    /**
     * Flag bits stored at the latest rebuild. appendAlarmTypes reads this field, not an argument.
     */
    private                      int              alarmFlags         = 0;
    private                      int              snoozeMinutes;
    private                      NotificationHelper notificationHelper;
    /**
     * Made on the first rebuild and reused for every later post, so settings from earlier posts
     * persist unless overwritten.
     */
    private                      NotificationCompat.Builder builder;

    /**
     * Private, so instances come only through getInstance. It wraps the context that
     * SAFE.getAppContext returns and reads the settings singleton once.
     */
    private SafeNotification() {
        super(SAFE.getAppContext());
        this.safeSettings = SafeSettings.getInstance();
        instance = this;
    }

    /**
     * Builds a comma-separated list in a fixed order: running 0x10, tilt 0x100, no movement 0x1,
     * panic 0x1000. A separator is added only when text is already present, so flags 0x1101 give
     * tilt, no movement, panic button. With none of these bits set, the builder stays empty.
     */
    private void appendAlarmTypes(Resources resources, StringBuilder sb) {
        if( (alarmFlags & 0x10)   != 0 ) sb.append(resources.getString(R.string.alarm_running));
        if( (alarmFlags & 0x100)  != 0 ) sb.append((sb.length() > 0 ? ", " : "") + resources.getString(R.string.alarm_tilt));
        if( (alarmFlags & 0x1)    != 0 ) sb.append((sb.length() > 0 ? ", " : "") + resources.getString(R.string.alarm_no_movement));
        if( (alarmFlags & 0x1000) != 0 ) sb.append((sb.length() > 0 ? ", " : "") + resources.getString(R.string.alarm_panic_button));
    }

    /**
     * Double-checked locking. The first test skips the lock once an instance exists, and the
     * second test inside the lock stops two threads that both saw null from each making an
     * instance.
     */
    public static SafeNotification getInstance()
    {
        if (instance == null)
        {
            synchronized (SafeNotification.class)
            {
                if (instance == null)
                    instance = new SafeNotification();
            }
        }

        return instance;
    }

    /**
     * True only when monitoring is enabled and at least one of the three sensitivities is nonzero.
     * With all three at zero, an enabled monitor counts as having no active alarms.
     */
    private boolean hasActiveAlarms() {
        return safeSettings.isSafeEnabled() && (safeSettings.getNoMoveSensitivity()   != 0
                                            || safeSettings.getNotVerticalSensitivity() != 0
                                            || safeSettings.getRunningSensitivity()     != 0);
    }

    // only updates the notification, when something has changed...
    public void updateNotification( NotificationType notificationType, int flags)
    {
        // Synchronizing on this means two calls here never change the shared builder or the
        // snapshot fields at the same time.
        synchronized (this)
        {
            NotificationHelper notificationHelper = this.notificationHelper;
            // When no helper is stored, a new one is made for this call. Its constructor creates
            // the status channel if missing, before anything is posted.
            if (notificationHelper == null) {
                notificationHelper = new NotificationHelper(this);
            }
            // Rebuilds when battery state, enable flag, type, any sensitivity, panic state or
            // snooze timeout differs from the snapshot.
            if (SlnkSafeService.onBatteryPower != this.lastOnBatteryPower ||
                safeSettings.isSafeEnabled()    != this.lastMonitoring ||
                notificationType               != this.lastNotifyType ||
                safeSettings.getNoMoveSensitivity()   != this.lastNoMoveSensitivity ||
                safeSettings.getNotVerticalSensitivity() != this.lastNotVerticalSensitivity ||
                safeSettings.getRunningSensitivity() != this.lastRunningSensitivity ||
                safeSettings.getPanicButton()        != this.lastPanicState  ||
                safeSettings.getSnoozeTimeout()      != this.lastSnoozeMinutes) {

                // The previous flag value is the id passed to cancel. The new flags must be stored
                // before the switch, because appendAlarmTypes reads the field rather than the
                // argument.
                notificationHelper.cancelNotification(this.alarmFlags);
                this.alarmFlags = flags;

                final Resources resources = getResources();
                PendingIntent pendingIntent;
                Intent intent;

                // The builder is created once and reused. Values set in one branch stay on it
                // until a later branch sets them again; only the tap and full-screen intents are
                // cleared first, so a branch that sets none leaves none.
                if( null == builder ) // make sure builder is initialized
                {
                    // The initial icon set here is replaced by setSmallIcon after the switch, and
                    // the title by setContentTitle.
                    this.builder = notificationHelper.buildNotification(resources.getString(R.string.app_name), "slnk_sip_status_channel", R.drawable.stat_notify_safe_monitoring_panic_enabled);
                }
                builder.setContentIntent(null).setFullScreenIntent(null, false);

                // Initialize the message
                StringBuilder sb = new StringBuilder();
                // These defaults apply whenever a branch leaves them unset. For example, a normal
                // notification with panic enabled and no active alarms keeps this
                // disabled-with-panic title.
                int iconResource = R.drawable.stat_notify_safe_paused_panic_enabled;
                int titleResource = R.string.notification_monitoring_disabled_panic_enabled;
                String message = "";

                if (notificationType != NotificationType.NOTIFY_SNOOZING) // the snoozing count down is updated often, don't log this.
                    Logger.info("SlnkSafe", logTag, "updateNotification", "buildNotification - id:" + notificationType);

                switch (notificationType)
                {
                    // Monitoring shows as active only on battery power with monitoring enabled and
                    // a nonzero sensitivity. Every other normal case shows paused or disabled,
                    // based on the panic state and hasActiveAlarms.
                    case NOTIFY_NORMAL:
                        // No alarms or warnings
                        if (SlnkSafeService.onBatteryPower)
                        {
                            if ( this.safeSettings.isSafeEnabled()                                 &&
                                 (this.safeSettings.getNoMoveSensitivity()         != 0 ||
                                  this.safeSettings.getNotVerticalSensitivity()    != 0 ||
                                  this.safeSettings.getRunningSensitivity()        != 0)  ) {

                                // snoozeMinutes is refreshed only on this path and feeds the
                                // start-snooze text below.
                                snoozeMinutes = this.safeSettings.getSnoozeTimeout();
                                builder.setColor(this.getColor(R.color.welviro_blue));
                                titleResource = (safeSettings.getPanicButton() == PanicState.PANIC_DISABLED) ? R.string.notification_monitoring_active_panic_disabled
                                                                                                            : R.string.notification_monitoring_active_panic_enabled;
                                iconResource = (safeSettings.getPanicButton() == PanicState.PANIC_DISABLED) ? R.drawable.stat_notify_safe_monitoring_panic_disabled
                                                                                                           : R.drawable.stat_notify_safe_monitoring_panic_enabled;

                                // A snooze timeout of zero or less gives no tap action, only a
                                // text saying snooze is off. Above zero, a tap sends the snooze
                                // action to the service.
                                if (this.safeSettings.getSnoozeTimeout() > 0)
                                {
                                    // pending intent to handle snooze press.
                                    intent = new Intent();
                                    intent.setAction("com.welviro.slnksafe.SlnkSafeService.SNOOZE_CLICK");
                                    intent.setClass(this, SlnkSafeService.class);

                                    // Same request code and intent as the snoozing branch, so the
                                    // system treats both as one pending intent.
                                    pendingIntent = PendingIntent.getService(this,
                                                                             0,
                                                                             intent,
                                                                             PendingIntent.FLAG_IMMUTABLE);

                                    // Set the notification action to start the slnksafe service via the SNOOZE_CLICK action
                                    builder.setContentIntent(pendingIntent);

                                    message = resources.getString(R.string.snoozing_start_notification_text, snoozeMinutes);
                                }
                                else
                                {
                                    message = resources.getString(R.string.notification_snooze_disabled);
                                }
                            }
                            else
                            {
                                builder.setColor(this.getColor(R.color.welviro_blue));
                                if (this.safeSettings.getPanicButton() != PanicState.PANIC_DISABLED)
                                {
                                    if ( hasActiveAlarms() ) {
                                        iconResource = R.drawable.stat_notify_safe_paused_panic_enabled;
                                        titleResource = R.string.notification_monitoring_paused_panic_enabled;
                                    } else {
                                        iconResource = R.drawable.stat_notify_safe_disabled_panic_enabled;
                                    }
                                }
                                else
                                {
                                    iconResource = R.drawable.stat_notify_safe_paused_panic_disabled;
                                    titleResource = R.string.notification_monitoring_paused_panic_disabled;
                                }
                                message = SlnkSafeService.onBatteryPower ? "" :resources.getString(R.string.notification_charging);
                            }
                        }
                        else
                        {
                            // Off battery the type is still NOTIFY_NORMAL, but the choice between
                            // paused and disabled follows the same panic and hasActiveAlarms
                            // checks as the inactive case above.
                            builder.setColor(this.getColor(R.color.welviro_blue));
                            if (this.safeSettings.getPanicButton() != PanicState.PANIC_DISABLED)
                            {
                                if ( hasActiveAlarms() ) {
                                    iconResource = R.drawable.stat_notify_safe_paused_panic_enabled;
                                    titleResource = R.string.notification_monitoring_paused_panic_enabled;
                                } else {
                                    iconResource = R.drawable.stat_notify_safe_disabled_panic_enabled;
                                }
                            }
                            else
                            {
                                iconResource = R.drawable.stat_notify_safe_paused_panic_disabled;
                                titleResource = R.string.notification_monitoring_paused_panic_disabled;
                            }
                            message = SlnkSafeService.onBatteryPower ? "" :resources.getString(R.string.notification_charging);
                        }
                        break;
                    case NOTIFY_WARNING:
                        // SafeSuite is detecting a Warning condition
                        builder.setColor(this.getColor(R.color.welviro_yellow));

                        // The message lists the detected alarm kinds from the stored flags. For
                        // example, flags 0x100 alone give just the tilt text.
                        appendAlarmTypes(resources, sb);
                        message = sb.toString();

                        titleResource = (safeSettings.getPanicButton() == PanicState.PANIC_DISABLED) ? R.string.notification_warning_panic_disabled
                                                                                                    : R.string.notification_warning_panic_enabled;
                        iconResource = (safeSettings.getPanicButton() == PanicState.PANIC_DISABLED) ? R.drawable.stat_notify_safe_warning_panic_disabled
                                                                                                   : R.drawable.stat_notify_safe_warning_panic_enabled;

                        // One pending intent opens the unlocked alert activity both as the
                        // full-screen intent and on tap. The true argument asks for high-priority
                        // full-screen handling.
                        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), SlnkSafeAlertActivityUnlocked.class), PendingIntent.FLAG_IMMUTABLE);
                        builder.setFullScreenIntent(pendingIntent, true);

                        builder.setContentIntent(pendingIntent);

                        break;
                    case NOTIFY_ALARM:
                        // SafeSuite is detecting an Alarm condition
                        builder.setColor(this.getColor(R.color.welviro_orange_dark));

                        appendAlarmTypes(resources, sb);
                        message = sb.toString();

                        // Panic is detected by finding the panic label in the text built above,
                        // not by testing bit 0x1000 again. When found, the title and icon switch
                        // to the panic ones and the message is emptied.
                        if (message.contains(resources.getString(R.string.alarm_panic_button)))
                        {
                            titleResource = R.string.notification_panic_alarming;
                            iconResource = R.drawable.stat_notify_panic_alarming;
                            message = "";
                        }
                        else
                        {
                            titleResource = (safeSettings.getPanicButton() == PanicState.PANIC_DISABLED) ? R.string.notification_alarming_panic_disabled
                                                                                                         : R.string.notification_alarming_panic_enabled;
                            iconResource = R.drawable.stat_notify_safe_alarming;
                        }
                        intent = new Intent(this, SlnkSafeAlertActivityUnlocked.class);

                        // CLEAR_TOP with SINGLE_TOP reuses a running alert activity instead of
                        // stacking another on top. Request code 1 keeps these flags apart from the
                        // warning's pending intent, which matches this intent otherwise.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        pendingIntent = PendingIntent.getActivity( this, 1, intent, PendingIntent.FLAG_IMMUTABLE);
                        builder.setFullScreenIntent(pendingIntent, true);
                        builder.setContentIntent(pendingIntent);
                        break;

                    case NOTIFY_SNOOZING:
                        // Creates a notification that contains the amount of time left in snoozing and the icon to unsnooze Safe alarm monitoring

                        // Define the notification intent to stop snoozing
                        Intent stopIntent = new Intent();
                        stopIntent.setAction("com.welviro.slnksafe.SlnkSafeService.SNOOZE_CLICK");
                        stopIntent.setClass(this, SlnkSafeService.class);

                        PendingIntent stopPendingIntent = PendingIntent.getService(this,
                                                                                   0,
                                                                                   stopIntent,
                                                                        PendingIntent.FLAG_IMMUTABLE);

                        // Set the notification action to the SNOOZE_CLICK action.
                        builder.setContentIntent(stopPendingIntent);

                        // The seconds left come from the service's static field at the moment of
                        // this rebuild and are formatted into the stop text.
                        message = resources.getString(R.string.snoozing_stop_notification_text, SlnkSafeService.snoozeSecondsLeft);
                        titleResource = (safeSettings.getPanicButton() == PanicState.PANIC_DISABLED)?
                                            R.string.notification_monitoring_paused_panic_disabled : R.string.notification_monitoring_paused_panic_enabled;
                        // With panic enabled, the icon stays at the paused-with-panic default set
                        // before the switch.
                        iconResource  = (safeSettings.getPanicButton() == PanicState.PANIC_DISABLED)?
                                            R.drawable.stat_notify_safe_paused_panic_disabled      : iconResource;
                        builder.setColor(this.getColor(R.color.welviro_blue));
                        break;

                    // While charging, the title and icon depend on the panic state and
                    // hasActiveAlarms. The message is always the charging text.
                    case NOTIFY_CHARGING:
                        // Safe monitoring is paused while the device is charging.
                        if (this.safeSettings.getPanicButton() != PanicState.PANIC_DISABLED)
                        {
                            if ( hasActiveAlarms() ) {
                                titleResource = R.string.notification_monitoring_paused_panic_enabled;
                            } else {
                                titleResource = R.string.notification_monitoring_disabled_panic_enabled;
                                iconResource = R.drawable.stat_notify_safe_disabled_panic_enabled;
                            }
                        }
                        else
                        {
                            iconResource = R.drawable.stat_notify_safe_paused_panic_disabled;
                            titleResource = R.string.notification_monitoring_paused_panic_disabled;
                        }
                        message = resources.getString(R.string.notification_charging);
                        builder.setColor(this.getColor(R.color.welviro_blue));
                        break;
                    // A type with no case of its own gets the app name as title, the monitoring
                    // icon and a null message.
                    default:
                        Logger.warning("SlnkSafe", logTag, "updateNotification", "Unsupported - id:" + notificationType);
                        iconResource = R.drawable.stat_notify_safe_monitoring_panic_enabled; //  default to show something...
                        titleResource = R.string.app_name;
                        message = null;
                        break;
                }

                // The snapshot is saved before posting. If the post below fails, a later call with
                // unchanged values will not rebuild or retry it.
                this.lastMonitoring = safeSettings.isSafeEnabled();
                this.lastNoMoveSensitivity = safeSettings.getNoMoveSensitivity();
                this.lastNotVerticalSensitivity = safeSettings.getNotVerticalSensitivity();
                this.lastRunningSensitivity = safeSettings.getRunningSensitivity();
                this.lastOnBatteryPower = SlnkSafeService.onBatteryPower;
                this.lastPanicState = safeSettings.getPanicButton();
                this.lastNotifyType = notificationType;

                // Each view gets the same title and message, plus fixed content descriptions that
                // accessibility services read for the two text fields.
                RemoteViews collapsedView = new RemoteViews(SAFE.getAppContext().getPackageName(), R.layout.notification_collapsed);
                collapsedView.setTextViewText(R.id.tv_title, resources.getString(titleResource));
                collapsedView.setContentDescription(R.id.tv_title, getString(R.string.notification_title));
                collapsedView.setTextViewText(R.id.tv_summary, message);
                collapsedView.setContentDescription(R.id.tv_summary, getString(R.string.notification_summary));

                RemoteViews expandedView = new RemoteViews(SAFE.getAppContext().getPackageName(), R.layout.notification_collapsed);
                expandedView.setTextViewText(R.id.tv_title, resources.getString(titleResource));
                expandedView.setContentDescription(R.id.tv_title, getString(R.string.notification_title));
                expandedView.setTextViewText(R.id.tv_summary, message);
                expandedView.setContentDescription(R.id.tv_summary, getString(R.string.notification_summary));

                // DecoratedCustomViewStyle shows the custom views inside the system's standard
                // notification frame. The plain title and text are also set alongside them.
                this.builder.setCustomContentView(collapsedView).setCustomBigContentView(expandedView).setContentTitle(resources.getString(titleResource)).setContentText(message)
                            .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                builder.setSmallIcon(iconResource);

                // Ongoing stops the user from swiping the notification away. Private visibility
                // shows only a redacted form on a secure lock screen.
                builder.setOngoing(true);

                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

                builder.setCategory(NotificationCompat.CATEGORY_STATUS);

                // Any exception from building or posting is logged with its stack trace and does
                // not reach the caller.
                try {
                    notificationHelper.postNotification(SlnkSafeService.SLNK_SAFE_ALARM_NOTIFY_ID, builder);
                } catch (Exception e) {
                    Logger.warning("SlnkSafe", logTag, "updateNotification", "Error, updating notification! " + e.toString() + " " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
    }
}
