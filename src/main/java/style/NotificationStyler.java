/*
 * Changes the given builder in place and returns nothing, so it must be called before build().
 * DecoratedCustomViewStyle keeps the system header around any custom content view.
 */
package style;

import androidx.core.app.NotificationCompat;

/**
 * Gives every notification the same look: the decorated custom view style, without a time stamp.
 */
public final class NotificationStyler {

    private NotificationStyler() {
    }

    public static void apply(NotificationCompat.Builder builder) {
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setShowWhen(false);
    }
}
