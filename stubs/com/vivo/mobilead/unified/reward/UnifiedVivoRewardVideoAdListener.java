// Stand-in for vivo's ad SDK: reward video callbacks.
package com.vivo.mobilead.unified.reward;

import com.vivo.mobilead.unified.base.VivoAdError;

public interface UnifiedVivoRewardVideoAdListener {
    void onAdShow();

    void onAdClose();

    void onAdClick();

    void onRewardVerify();

    void onAdFailed(VivoAdError adError);

    void onAdReady();
}
