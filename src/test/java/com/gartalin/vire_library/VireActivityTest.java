/*
 * Checks the ad activities under Robolectric. It covers the URL each activity loads and the JSON
 * after its "#?data=" marker, and how page callbacks, load errors, timeouts and lifecycle steps
 * return to UnityPlayerActivity. It also covers the browser and notification calls. The helpers
 * build activities, find the WebView as the first child of the content view, and decode the
 * marker's payload. startedUnity drains the main looper before reading the next started intent, so
 * that starts posted from callbacks are counted.
 */
package com.gartalin.vire_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VireActivityTest {

    /**
     * The bundle_id the tests expect whenever no other bundle id is passed in.
     */
    private static final String PACKAGE = "com.prirovia.rollercoastersunset";

    /**
     * Assumes the content view's first child is the WebView; any other layout makes the cast fail.
     */
    static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * Skips the seven characters of "#?data=" and URL-decodes the rest as JSON, so
     * "…#?data=%7B%7D" gives {}. Without the marker, indexOf returns -1, the substring starts at
     * 6, and parsing throws.
     */
    private static JSONObject data(String url) throws Exception {
        return new JSONObject(URLDecoder.decode(url.substring(url.indexOf("#?data=") + 7), "UTF-8"));
    }

    private static Activity unity() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    // Builds the activity that Unity's call started, as Android would, and returns the URL it loads.
    static String startedUrl(Activity unity, Class<? extends Activity> expected) {
        // getNextStartedActivity consumes the intent, so each started activity can be read only
        // once.
        Intent started = shadowOf(unity).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return loadedUrl(Robolectric.buildActivity(expected, started).setup().get());
    }

    private static boolean startedUnity(Activity activity) {
        // Runs work posted to the main thread, so a start that a callback posted is already
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null means nothing was started. A start of any other class does not count as a return to
        // the game.
        return next != null && UnityPlayerActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private static VIRE_Activity launch() {
        return Robolectric.buildActivity(VIRE_Activity.class).setup().get();
    }

    @Test
    public void launcherLoadsAdRoomWithDeviceFactsAndManifestVrMode() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");
        String url = loadedUrl(launch());

        assertTrue(url, url.startsWith(VIRE_Activity.AD_ROOM_URL + "#?data="));
        JSONObject data = data(url);
        // The launcher is built with no explicit VR setting, and disable_vr comes out false.
        assertFalse(data.getBoolean("disable_vr"));
        assertEquals(PACKAGE, data.getString("bundle_id"));
        assertEquals("5f1e2d3c4b5a6978", data.getString("device_id"));
        assertTrue(data.getInt("screen_width") > 0);
        assertTrue(data.has("device_ram") && data.has("device_cpu") && data.has("gyroscope") && data.has("model"));
        // With no app id given, app_uuid is present but empty.
        assertEquals("", data.getString("app_uuid"));
    }

    @Test
    public void unityStartsAdActivityWhoseExplicitDisableVrWinsOverMetaData() throws Exception {
        Activity unity = unity();
        // Passing true shows up as disable_vr true, although a plain launch reads false, so the
        // explicit value wins.
        VIRE.start_Ad_Activity(unity, true, "app-7", "ad-9", "2.1");
        JSONObject data = data(startedUrl(unity, VIRE_Activity.class));
        assertTrue(data.getBoolean("disable_vr"));
        assertEquals("app-7", data.getString("app_uuid"));
        assertEquals("ad-9", data.getString("advertising_id"));
        assertEquals("2.1", data.getString("version_name"));
        assertEquals(PACKAGE, data.getString("bundle_id"));
    }

    @Test
    public void testAdActivityLoadsTestUrlWithTestBundleId() throws Exception {
        Activity unity = unity();
        // Passing a test URL and bundle id starts TEST_Activity instead of VIRE_Activity, and the
        // payload uses the given bundle id.
        VIRE.test_Ad_Activity(unity, false, "app-7", "ad-9", "2.1", "https://ads.example/test/", "com.example.game");
        String url = startedUrl(unity, TEST_Activity.class);
        assertTrue(url, url.startsWith("https://ads.example/test/#?data="));
        JSONObject data = data(url);
        assertEquals("com.example.game", data.getString("bundle_id"));
        assertFalse(data.getBoolean("disable_vr"));
        assertEquals("app-7", data.getString("app_uuid"));

        // The test URL is the test activity's own: a later launch loads the ad room again.
        String later = loadedUrl(launch());
        // Checked against the literal ad room address rather than the constant, so the expected
        // value is pinned here.
        assertTrue(later, later.startsWith("https://server.vire.co/content/vire.ad.room/#?data="));
    }

    @Test
    public void testAdActivityWithoutBundleIdUsesPackageName() throws Exception {
        Activity unity = unity();
        // A null bundle id falls back to the package name.
        VIRE.test_Ad_Activity(unity, false, "app-7", "ad-9", "2.1", "https://ads.example/test/", null);
        JSONObject data = data(startedUrl(unity, TEST_Activity.class));
        assertEquals(PACKAGE, data.getString("bundle_id"));
    }

    @Test
    public void pageSignalsAndLoadErrorReturnToTheGame() {
        // Each of the three page signals, and a load error, ends with UnityPlayerActivity being
        // started.
        VIRE_Activity finished = launch();
        finished.adFinished();
        assertTrue(startedUnity(finished));

        VIRE_Activity skipped = launch();
        skipped.skipAd();
        assertTrue(startedUnity(skipped));

        VIRE_Activity noAd = launch();
        noAd.noAdAvailable();
        assertTrue(startedUnity(noAd));

        VIRE_Activity failed = launch();
        WebView view = webView(failed);
        // A host lookup failure reported through the WebView's client, with a null request, sends
        // the user back to the game like the page signals do.
        shadowOf(view).getWebViewClient().onReceivedError(view, null, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertTrue(startedUnity(failed));
    }

    @Test
    public void pageLoadTimeoutStartsTheGameUnlessThePageIsReadyInTime() throws Exception {
        // Each of the four activities starts a page load. Only the page that neither finished nor
        // reported ready ends in the game, together with the one whose finish was followed at once
        // by a new start.
        VIRE_Activity silent = launch();
        VIRE_Activity finished = launch();
        VIRE_Activity ready = launch();
        VIRE_Activity redirected = launch();
        for (VIRE_Activity activity : new VIRE_Activity[] {silent, finished, ready, redirected}) {
            WebView view = webView(activity);
            shadowOf(view).getWebViewClient().onPageStarted(view, loadedUrl(activity), null);
        }
        WebView view = webView(finished);
        shadowOf(view).getWebViewClient().onPageFinished(view, loadedUrl(finished));
        ready.preloaderRoomReady();
        // The first page finishes and the next one starts before the main thread runs the cancel.
        view = webView(redirected);
        shadowOf(view).getWebViewClient().onPageFinished(view, loadedUrl(redirected));
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://server.vire.co/next/", null);
        // Idling runs everything the callbacks posted before the real-time waits begin.
        shadowOf(Looper.getMainLooper()).idle();

        // These are real sleeps, so the timeout runs on wall time. Unity is not started after 2
        // seconds but is started after 4, which places the timeout between those two.
        Thread.sleep(2000);
        assertFalse(startedUnity(silent));
        Thread.sleep(2000);
        assertTrue(startedUnity(silent));
        // A finish followed straight away by a new page start does not stop the timeout, unlike a
        // finish on its own.
        assertTrue(startedUnity(redirected));
        assertFalse(startedUnity(finished));
        assertFalse(startedUnity(ready));
    }

    @Test
    public void resumeAfterBackButtonOrLeavingStartsTheGame() {
        ActivityController<VIRE_Activity> back = Robolectric.buildActivity(VIRE_Activity.class).setup();
        // setup alone does not return to the game.
        assertFalse(startedUnity(back.get()));
        // After this call, pausing and resuming the activity is enough to start Unity.
        back.get().startUnityOnBackButton();
        back.pause().resume();
        assertTrue(startedUnity(back.get()));

        ActivityController<VIRE_Activity> left = Robolectric.buildActivity(VIRE_Activity.class).setup();
        // Leaving the activity through stop and coming back through restart returns to the game
        // without any prior call.
        left.pause().stop().restart().start().resume();
        assertTrue(startedUnity(left.get()));
    }

    @Test
    public void startBrowserOpensBrowsableView() {
        VIRE_Activity activity = launch();
        // The offer URL must come back as a browsable VIEW intent carrying exactly that URI.
        activity.startBrowser("https://shop.example/offer");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://shop.example/offer"), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /**
     * Reads the notification with id 0, so these tests expect the activity to post under id 0.
     */
    private static Notification sendNotification(String icon) {
        VIRE_Activity activity = launch();
        activity.sendNotification("https://shop.example/offer", icon, "New room", "Come and see");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void sendNotificationPostsDownloadedIconAndOpensUrl() {
        // A file URI to a real image serves as the icon URL, and a bitmap small icon shows the
        // image was fetched and used.
        String icon = new File("src/main/res/drawable/ic_vire_ad.png").toURI().toString();
        Notification notification = sendNotification(icon);

        assertEquals("New room", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come and see", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Icon.TYPE_BITMAP, notification.getSmallIcon().getType());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://shop.example/offer"), tap.getData());
    }

    @Test
    public void sendNotificationFallsBackToPlaceholderIconWhenDownloadFails() {
        // A file that does not exist makes the fetch fail, so the icon falls back to the
        // ic_vire_ad resource.
        String icon = new File("target/no-such-icon.png").toURI().toString();
        Notification notification = sendNotification(icon);

        assertEquals(Icon.TYPE_RESOURCE, notification.getSmallIcon().getType());
        assertEquals(R.drawable.ic_vire_ad, notification.getSmallIcon().getResId());
    }

    @Test
    public void adRoomReadyIsLogged() {
        launch().adRoomReady();
        // The message is matched exactly under the VIRE_Lib tag.
        assertTrue(ShadowLog.getLogsForTag("VIRE_Lib").stream().anyMatch(log -> log.msg.equals("adRoomReady()")));
    }
}
