// Stand-in for vivo's ad SDK: an interstitial that always fills, unless a test made the next load
// fail, and once shown is dismissed at once. Callbacks arrive later on the main looper.
package com.vivo.mobilead.unified.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;

public class UnifiedVivoInterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UnifiedVivoInterstitialAdListener listener;

    public UnifiedVivoInterstitialAd(Activity activity, AdParams adParams,
            UnifiedVivoInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        VivoAdError error = VivoAdError.takeNextLoadError();
        handler.post(() -> {
            if (error != null) {
                listener.onAdFailed(error);
            } else {
                listener.onAdReady();
            }
        });
    }

    public void showAd() {
        handler.post(listener::onAdShow);
        handler.post(listener::onAdClose);
    }
}
