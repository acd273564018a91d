/*
 * Tests NotificationGenerator end to end through Robolectric's notification manager, along with
 * the test screen's fab and notification button. The decline action's intent is actually sent, and
 * the main looper is idled so the broadcast reaches onReceive before the notification is looked up
 * again.
 */
package com.prirovia.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

    private static ShadowNotificationManager notifications(Context context) {
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    @Test
    public void generatedNotificationOpensUrlOnTapOrConfirmAndDeclineRemovesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The id 42 is both the notification id posted and the key that is looked up below.
        NotificationGenerator.generateNotification(context, 42, "Daily ride", "Your coaster awaits", "https://game.example/ride", "Ride", "Later");

        Notification notification = notifications(context).getNotification(42);
        assertEquals("Daily ride", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your coaster awaits", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://game.example/ride"), tap.getData());
        assertEquals("Ride", notification.actions[0].title);
        // assertSame shows that confirm reuses the very PendingIntent of a tap, not merely an
        // equal one.
        assertSame(notification.contentIntent, notification.actions[0].actionIntent);
        assertEquals("Later", notification.actions[1].title);

        // Sending the decline intent and idling delivers the broadcast, and the receiver cancels
        // id 42, so the lookup returns null.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications(context).getNotification(42));
    }

    @Test
    public void testScreenShowsSnackbarAndPostsTestNotification() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // A non-null support action bar shows the screen set up its toolbar.
        assertNotNull(activity.getSupportActionBar());

        activity.findViewById(R.id.fab).performClick();
        // The snackbar is shown only after the main looper runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Replace with your own action", snackbar.getText().toString());

        activity.findViewById(R.id.generate_notif_button).performClick();
        // The button posts synchronously, so no idle is needed before the notification is read.
        Notification notification = notifications(activity).getAllNotifications().get(0);
        assertEquals("Test notification", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
