/*
 * Runs the ad screen in a test mode. It copies the test bundle id, the test URL and the usual app,
 * advertising and version extras from its intent into inherited fields, and only then runs the
 * parent's setup.
 */
package com.gartalin.vire_library;

import android.os.Bundle;
import android.util.Log;

public class TEST_Activity extends VIRE_Activity {

    private static final String TAG = "VIRE_Lib";

    static final String TEST_BUNDLE_ID = "co.vire.TEST_BUNDLE_ID";
    static final String TEST_URL = "co.vire.TEST_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "TEST_Activity starts");

        if (getIntent().hasExtra(TEST_BUNDLE_ID)){
            bundleid = getIntent().getStringExtra(TEST_BUNDLE_ID);
        }

        if (getIntent().hasExtra(APP_ID)){
            app_id = getIntent().getStringExtra(APP_ID);
        }

        if (getIntent().hasExtra(AD_ID)){
            advertisingId = getIntent().getStringExtra(AD_ID);
        }

        if (getIntent().hasExtra(APP_VERSION)){
            app_version = getIntent().getStringExtra(APP_VERSION);
        }

        if (getIntent().hasExtra(TEST_URL)){
            adRoomUrl = getIntent().getStringExtra(TEST_URL);
        }

        // Called last because the parent's onCreate builds the page URL from adRoomUrl and
        // bundleid, so values set after it would not reach the loaded page.
        super.onCreate(savedInstanceState);
    }
}
