// Stand-in for the support library's shrunk notification builder v.c (not served by a reachable
// registry). Each call is handed on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class v {
    public static class c {
        private final Notification.Builder builder;

        public c(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Auto-cancel. */
        public c a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Accent colour. */
        public c b(int color) {
            builder.setColor(color);
            return this;
        }

        /** Small icon. */
        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Large icon. */
        public c a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Priority. */
        public c c(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Title. */
        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Intent started by a tap. */
        public c a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            // Builds directly on the platform builder, unlike the support library, which chooses
            // its building path by API level.
            return builder.build();
        }
    }
}
