/*
 * Static entry points that a host activity calls to open the ad screen. Each method packs the VR
 * flag, app id, advertising id and app version into intent extras under the keys that
 * VIRE_Activity reads. The test variant targets TEST_Activity instead and adds an ad URL and a
 * bundle id, which that activity applies before the normal setup runs.
 */
package com.gartalin.vire_library;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class VIRE {

    public static void start_Ad_Activity(Activity Unity_Activity, boolean disable_vr_mode, String vire_app_id, String advertising_id, String app_version) {

        Log.i("VIRE_Lib", "start with " + disable_vr_mode + " app id = " + vire_app_id + " advertising id = " + advertising_id);

        Intent intent= new Intent(Unity_Activity, VIRE_Activity.class);

        intent.putExtra(VIRE_Activity.EXTRA_DISABLE_VR, disable_vr_mode);
        intent.putExtra(VIRE_Activity.APP_ID, vire_app_id);
        intent.putExtra(VIRE_Activity.AD_ID, advertising_id);
        intent.putExtra(VIRE_Activity.APP_VERSION, app_version);

        Unity_Activity.startActivity(intent);
    }

    public static void test_Ad_Activity(Activity Unity_Activity, boolean disable_vr_mode, String vire_app_id, String advertising_id, String app_version, String ad_url, String bundleID) {

        Log.i("VIRE_Lib", "start with " + disable_vr_mode + " app id = " + vire_app_id + " advertising id = " + advertising_id);

        Intent intent= new Intent(Unity_Activity, TEST_Activity.class);

        intent.putExtra(VIRE_Activity.EXTRA_DISABLE_VR, disable_vr_mode);
        intent.putExtra(VIRE_Activity.APP_ID, vire_app_id);
        intent.putExtra(VIRE_Activity.AD_ID, advertising_id);
        intent.putExtra(VIRE_Activity.APP_VERSION, app_version);
        // TEST_Activity copies this into adRoomUrl, replacing the default page address for this
        // launch only.
        intent.putExtra(TEST_Activity.TEST_URL, ad_url);
        intent.putExtra(TEST_Activity.TEST_BUNDLE_ID, bundleID);


        Unity_Activity.startActivity(intent);
    }
}
