/*
 * Shows a full-screen web page with an ad, then hands control to the Unity player activity.
 * onCreate reads intent extras and the VR setting, then builds a WebView whose page receives
 * device and app details as URL-encoded JSON after the address. It also exposes this activity's
 * annotated methods to the page's scripts. A timer restarted on each page start launches Unity if
 * the page neither finishes nor reports readiness in time. Load errors, the page's finish, skip or
 * no-ad calls, and resuming after a stop also launch Unity. Those calls come from script and timer
 * threads, so Unity launch, URL loading and timer cancellation are posted to the main looper.
 */
package com.gartalin.vire_library;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VIRE_Activity extends Activity {

    private static final String TAG = "VIRE_Lib";

    /**
     * Intent extra keys: VIRE writes them, and onCreate reads each one only when it is present, so
     * the field defaults below survive a missing extra.
     */
    static final String EXTRA_DISABLE_VR = "co.vire.DISABLE_VR";
    static final String APP_ID = "co.vire.APP_ID";
    static final String APP_VERSION = "co.vire.APP_VERSION";
    static final String AD_ID = "co.vire.AD_ID";

    /**
     * Copied into adRoomUrl when an instance is created, so changing it affects only activities
     * created afterwards.
     */
    public static String AD_ROOM_URL = "https://server.vire.co/content/vire.ad.room/";

    /**
     * Milliseconds each page start allows before the timeout path launches Unity, unless
     * onPageFinished or preloaderRoomReady cancels the timer first.
     */
    private static final long LOAD_TIMEOUT_MILLIS = 3000;

    /**
     * Sent to the page inverted, as disable_vr, after onCreate sets it from the extra or the
     * meta-data.
     */
    public boolean enableVR = false;
    public String app_id = "";
    public String app_version = "";
    public String advertisingId = "";
    /**
     * Empty unless a subclass fills it before onCreate, which otherwise falls back to the package
     * name.
     */
    public String bundleid = "";
    public String adRoomUrl = AD_ROOM_URL;
    /**
     * Set in onStop so that the next onResume launches Unity instead of showing the page again.
     */
    private boolean app_loose_focus = false;
    /**
     * Set by the page through startUnityOnBackButton; it also makes onResume launch Unity.
     */
    private boolean startUnityOnResume = false;

    private WebView webView = null;
    /**
     * Timer for the page currently loading. Each page start replaces it, and cancelPageLoadTimer
     * clears it only if no newer timer has taken its place.
     */
    private Timer pageLoadTimer = null;

    private Context context;

    /**
     * Makes the view fill its parent on black with the navigation and status bars hidden. From
     * KitKat on it adds immersive mode and a hardware layer; on older versions it uses a software
     * layer.
     */
    private static void setViewSettings(View view) {
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        view.setSystemUiVisibility(flags);
        view
                .setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.BLACK);
    }

    /**
     * Builds the WebView with script, DOM storage and autoplay without a gesture enabled. It
     * registers this activity as the script bridge and wires page start, finish and error events
     * to the timer and the Unity launch; the timeout given here is captured for every later page
     * start.
     */
    private WebView makeWebView(final long timeout) {
        WebView webview = new WebView(this);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webview.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Methods marked @JavascriptInterface below become callable from page script under this
        // name; the WebView calls them on its own thread, not the main one.
        webview.addJavascriptInterface(this, "Vire");

        webview.getSettings().setBuiltInZoomControls(false);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Defers to the default, which lets links load inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "Canceling pageLoadTimer for " + url);
                cancelPageLoadTimer();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "Start pageLoadTimer for " + url);
                // Every page start restarts the countdown; startPageLoadTimer cancels the previous
                // timer itself.
                startPageLoadTimer(timeout);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e(TAG, "onReceivedError " + error.toString());
                // Called for failed sub-resource requests as well as the main page, so any such
                // error hands over to Unity.
                StartUnityApplication();
            }

        });

        setViewSettings(webview);
        return webview;
    }

    /**
     * Replaces any running timer with a new one whose single task calls pageLoadTimeoutReached on
     * the timer's own thread after timeout milliseconds.
     */
    private void startPageLoadTimer(final long timeout) {

        // Cancel the previous page's timer right away.
        if (pageLoadTimer != null) {
            pageLoadTimer.cancel();
        }

        pageLoadTimer = new Timer("PageLoadTimeoutTimer");
        pageLoadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                pageLoadTimeoutReached();
            }
        }, timeout);
    }

    private void cancelPageLoadTimer() {

        // Cancel only the timer running now, not one that a later page starts.
        final Timer timer = pageLoadTimer;
        // The cancel is deferred to the main looper because callers run on the script bridge,
        // WebView and timer threads; the snapshot above is the timer it acts on.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                synchronized (VIRE_Activity.this) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    // Example: if page B's start replaced the field after this post was queued,
                    // pageLoadTimer no longer equals timer, so B's timer stays referenced and
                    // keeps running.
                    if (pageLoadTimer == timer) {
                        pageLoadTimer = null;
                    }
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // On the first resume both flags are false and the page stays. After any onStop, or once
        // the page has asked for it, resuming goes straight to Unity.
        if(startUnityOnResume || app_loose_focus){
            StartUnityApplication();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");

        // Any departure sets this, whether to a browser opened by startBrowser or to Unity itself.
        app_loose_focus = true;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "VIRE_Activity starts");

        if (getIntent().hasExtra(APP_ID)){
            app_id = getIntent().getStringExtra(APP_ID);
        }

        if (getIntent().hasExtra(AD_ID)){
            advertisingId = getIntent().getStringExtra(AD_ID);
        }

        if (getIntent().hasExtra(APP_VERSION)){
            app_version = getIntent().getStringExtra(APP_VERSION);
        }

        // TEST_Activity sets bundleid before calling here; a plain launch leaves it empty and gets
        // the app's package name.
        if(bundleid == null || bundleid.isEmpty()){
            bundleid = getPackageName();
        }

        // An explicit EXTRA_DISABLE_VR wins; otherwise read the activity's meta-data.
        if (getIntent().hasExtra(EXTRA_DISABLE_VR)) {
            // The extra means the opposite of the field: true gives enableVR false, which the page
            // later receives as disable_vr true.
            enableVR = !getIntent().getBooleanExtra(EXTRA_DISABLE_VR, false);
        } else {
            try {
                ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(),
                        PackageManager.GET_META_DATA);
                Bundle b = ai.metaData;
                // Keep the default VR mode setting of the container activity.
                if (b != null){
                    // A missing key defaults to true, but with no meta-data bundle at all enableVR
                    // keeps its false default.
                    enableVR = b.getBoolean("enable_vr", true);
                }

            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Failed to get meta-data");
            }
        }

        // loadUrl only posts, so the page starts loading after onCreate returns, once the window
        // and content view are in place.
        webView = makeWebView(LOAD_TIMEOUT_MILLIS);
        loadUrl(webView, appendUrlHash(adRoomUrl));

        // Must come before setContentView, because the platform rejects a window feature request
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(webView);

    }

    /**
     * Starts UnityPlayerActivity on the main looper only if the package manager can resolve it,
     * otherwise only logs. This activity does not finish itself here.
     */
    private void StartUnityApplication(){

        Log.i(TAG, "Starting Unity");

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(VIRE_Activity.this, UnityPlayerActivity.class);
                if(intent.resolveActivityInfo(VIRE_Activity.this.getPackageManager(), 0) != null)
                {
                    startActivity(intent);
                }else{
                    Log.e(TAG, "Couldn't find UnityPlayerActivity");
                }
            }
        });
    }

    @JavascriptInterface
    public void adRoomReady() {
        Log.i(TAG, "adRoomReady()");
    }

    @JavascriptInterface
    public void preloaderRoomReady() {
        Log.i(TAG, "preloaderRoomReady");
        // Cancels the timeout, so a page that is slow to finish is not cut off once its preloader
        // reports readiness.
        cancelPageLoadTimer();
    }

    @JavascriptInterface
    public void startBrowser(String url){
        // Leaving for the browser fires onStop, so returning to this activity launches Unity.
        Log.i(TAG, "startBrowser " + url);

        Intent intent = makeBrowsableIntent(url);
        startActivity(intent);

    }

    @JavascriptInterface
    public void sendNotification(String url, String icon, String title, String text){
        // Downloads the icon on the calling bridge thread, falls back to the bundled drawable, and
        // posts an auto-cancelling notification whose tap opens url.
        Log.i(TAG, "sendNotification + url " + url + " icon " + icon + " title " + title + " text " + text);

        Bitmap adBitmap = getAdBitmap(icon);
        Icon ad_icon = adBitmap != null ? Icon.createWithBitmap(adBitmap) : null;
        if(ad_icon == null){
            ad_icon = Icon.createWithResource(this, R.drawable.ic_vire_ad);
            Log.i(TAG, "load default icon for notification");
        }

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = makeBrowsableIntent(url);

        // A request code taken from the current time keeps pending intents apart; the cast keeps
        // the low 32 bits of the milliseconds.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

        Notification notification = new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(ad_icon)
                .setLargeIcon(ad_icon)
                .setContentIntent(pIntent).build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The id is always 0, so each new notification replaces the previous one from this
        // activity.
        nManager.notify(0, notification);
    }

    /**
     * Clearing component and selector leaves the target chosen only by the view action, the
     * browsable category and the URI.
     */
    private static Intent makeBrowsableIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    /**
     * Returns null when the URL is malformed (MalformedURLException is an IOException), the
     * connection fails or the stream does not decode; sendNotification then uses the default icon.
     */
    private Bitmap getAdBitmap(String icon){

        Bitmap adBitmap = null;

        Log.i(TAG, "load Icon " + icon);
        try {
            URL url = new URL(icon);
            InputStream in = url.openConnection().getInputStream();
            try {
                adBitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.i(TAG, "Notification Bitmap Error " + e);
        }

        return adBitmap;

    }

    /**
     * noAdAvailable, adFinished and skipAd all end in the same Unity launch and differ only in
     * their log text.
     */
    @JavascriptInterface
    public void noAdAvailable() {
        Log.i(TAG, "No ad available, starting Unity");
        StartUnityApplication();
    }

    @JavascriptInterface
    public void adFinished() {
        Log.i(TAG, "adFinished ");
        StartUnityApplication();
    }

    @JavascriptInterface
    public void skipAd() {
        Log.i(TAG, "skipAd");
        StartUnityApplication();
    }

    @JavascriptInterface
    public void startUnityOnBackButton() {
        Log.i(TAG, "startUnityOnBackButton");
        startUnityOnResume = true;
    }

    /**
     * Public and posted, so it can be called from any thread; the load runs on the main looper
     * after messages already queued.
     */
    public void loadUrl (final WebView wv, final String url){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wv.loadUrl(url);
            }
        });
    }

    /**
     * Runs on the timer thread. Cancelling first clears pageLoadTimer before Unity is started.
     */
    private void pageLoadTimeoutReached() {

        Log.e(TAG, "pageLoadTimeoutReached");

        cancelPageLoadTimer();

        StartUnityApplication();
    }

    /**
     * Collects display size, total RAM, gyroscope presence, device id, CPU name, build details and
     * the app fields into JSON, then appends it URL-encoded after "#?data=". Example: a base
     * ending in room/ becomes room/#?data=%7B...%7D. On a JSON or encoding error it logs and
     * returns the URL unchanged.
     */
    private String appendUrlHash(String url){

        JSONObject json = new JSONObject();

        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);

            ActivityManager actManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memoryInfo);

            boolean gyroExists = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);

            String deviceID = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            //Device informations
            json.put("disable_vr", !enableVR);
            json.put("device_id", deviceID);
            // Total RAM in bytes.
            json.put("device_ram", memoryInfo.totalMem);
            json.put("device_hardware", Build.HARDWARE);
            // May be null; JSONObject.put with a null value removes the key, so device_cpu is then
            // absent.
            json.put("device_cpu", getCpuName());
            json.put("app_uuid", app_id);

            json.put("model", Build.MODEL);
            json.put("sdk", Build.VERSION.SDK_INT);
            json.put("screen_width", displayMetrics.widthPixels);
            json.put("screen_height", displayMetrics.heightPixels);
            json.put("gyroscope", gyroExists);
            json.put("bundle_id", bundleid);
            json.put("version_name", app_version);
            json.put("advertising_id", advertisingId);

            Log.i(TAG, json.toString());

            // URLEncoder uses form encoding, so spaces in values such as the model become '+'.
            url += "#?data=" + URLEncoder.encode(json.toString(), "UTF-8");

        } catch (JSONException e) {
            e.printStackTrace();
            Log.wtf(TAG, "Json is broken", e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.wtf(TAG, "Encoding is unsupported", e);
        }

        return url;
    }

    /**
     * Reads only the first line of /proc/cpuinfo and returns the text after the first colon and
     * its following whitespace; "model\t: X" gives "X". It returns null when the line has no colon
     * followed by whitespace, or when the file cannot be opened or read.
     */
    private String getCpuName() {
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            br.close();
            String[] array = text.split(":\\s+", 2);
            if (array.length >= 2) {
                return array[1];
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
