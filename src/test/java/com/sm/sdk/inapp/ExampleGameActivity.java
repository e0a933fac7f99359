package com.sm.sdk.inapp;

import android.app.Activity;
import android.os.Bundle;

/**
 * The README's example: a game's activity starts the SDK in onCreate and stops it in onDestroy.
 */
public class ExampleGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate; "dealer" is the dealer id that the registration post
        // carries.
        SmInAppSDK.getInstance().init(this, "dealer");
    }

    @Override
    protected void onDestroy() {
        // The SDK stops before super.onDestroy, while the activity is still valid.
        SmInAppSDK.getInstance().onDestroy();
        super.onDestroy();
    }
}
