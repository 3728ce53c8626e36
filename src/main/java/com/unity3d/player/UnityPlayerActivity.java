package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.game.iesdk.SdkTool;

/**
 * Host activity of the game. It is the page SdkTool works on and drives the ad lifecycle through
 * SdkTool's host callbacks.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * volatile, so a thread other than the one that wrote the page still sees the latest one. It
     * is null once the current page is destroyed.
     */
    private static volatile UnityPlayerActivity sCurrentActivity;

    public static UnityPlayerActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCurrentActivity = this;
        SdkTool.initAdsIfNeeded(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume, so the page coming back to the front is current even if another
        // instance was created meanwhile.
        sCurrentActivity = this;
        SdkTool.onHostActivityResume(this);
    }

    /**
     * SdkTool is told while this page is still current, so it can tell the dying host from a newer
     * one.
     */
    @Override
    protected void onDestroy() {
        SdkTool.onHostActivityDestroy(this);
        // Cleared only if no newer page has taken its place.
        if (sCurrentActivity == this) {
            sCurrentActivity = null;
        }
        super.onDestroy();
    }

    public void exitGame() {
        finish();
    }
}
