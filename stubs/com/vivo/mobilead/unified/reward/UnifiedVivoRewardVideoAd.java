// Stand-in for vivo's ad SDK: a reward video that always fills, unless a test made the next load
// fail, and once shown plays through and grants the reward. Callbacks arrive later on the main
// looper.
package com.vivo.mobilead.unified.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;

public class UnifiedVivoRewardVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UnifiedVivoRewardVideoAdListener listener;
    private MediaListener mediaListener;

    public UnifiedVivoRewardVideoAd(Activity activity, AdParams adParams,
            UnifiedVivoRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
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

    public void showAd(Activity activity) {
        handler.post(listener::onAdShow);
        handler.post(() -> {
            if (mediaListener != null) {
                mediaListener.onVideoStart();
                mediaListener.onVideoCompletion();
            }
        });
        handler.post(listener::onRewardVerify);
        handler.post(listener::onAdClose);
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
