/*
 * Drives the three entry points once and prints what each produces instead of asserting. It prints
 * the URL the launcher activity loads, the URL of the activity that a Unity-side call starts, and
 * the title, text and action labels of the notification posted by the test screen's button. The
 * loaded URLs are read through VireActivityTest's helpers, so the printed values come from the
 * same path its assertions check.
 */
package com.gartalin.vire_library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.provider.Settings;

import com.prirovia.localnotifications.R;
import com.prirovia.localnotifications.TestActivity;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android (here Robolectric) and the Unity stand-in do their part, and it prints what the
 * plug-ins show. Not part of the plain test run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() {
        // The device's id, which Robolectric's device leaves unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");
        // setup() runs create, start and resume, so the WebView has loaded its URL by the time
        // get() returns. The device id must already be set at that point.
        Activity launched = Robolectric.buildActivity(VIRE_Activity.class).setup().get();
        System.out.println("Launcher's VIRE_Activity loads: " + VireActivityTest.loadedUrl(launched));

        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The call does not show anything itself; it starts an activity, which is read back on the
        // next line.
        VIRE.start_Ad_Activity(unity, true, "example-app-id", "example-advertising-id", "1.0");
        // startedUrl asserts that the started activity is VIRE_Activity, then builds it from the
        // captured intent so that its extras take effect.
        System.out.println("VIRE_Activity started by Unity loads: " + VireActivityTest.startedUrl(unity, VIRE_Activity.class));

        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        test.findViewById(R.id.generate_notif_button).performClick();
        // get(0) expects the click to have posted at least one notification; an empty list throws
        // here.
        Notification notification = shadowOf(test.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // actions[0] and actions[1] are the confirm and decline labels, in the order the builder
        // added them.
        System.out.println("TestActivity's button posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT)
                + " [" + notification.actions[0].title + "] [" + notification.actions[1].title + "]");
    }
}
