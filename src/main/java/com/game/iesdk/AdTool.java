/*
 * Drives four kinds of ads for the host activity through the ad SDK: a reward video, an
 * interstitial, a native express overlay and a banner. Public entry points check the activity, SDK
 * initialisation, ad id and cooldowns on the calling thread. They return a string from
 * SdkTool.buildResult and post the real request to the UI thread. Each ad kind keeps its own
 * static state under its own lock object, and SDK listeners move that state through loading,
 * ready, showing and cleared. Native and interstitial requests form an alternating flow in which a
 * failed native load falls back to the interstitial, and failure codes set per-kind cooldowns that
 * refuse later requests. onHostActivityDestroy drops every cached ad, and onHostActivityResume
 * settles a reward still marked as showing, then starts a reward preload.
 */
package com.game.iesdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAd;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAdListener;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAd;
import com.vivo.mobilead.unified.interstitial.UnifiedVivoInterstitialAdListener;
import com.vivo.mobilead.unified.nativead.UnifiedVivoNativeExpressAd;
import com.vivo.mobilead.unified.nativead.UnifiedVivoNativeExpressAdListener;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AdTool {

    private static final String TAG = "AdTool";

    /**
     * Banner positions read from the payload. normalizeBannerPosition and resolveBannerGravity
     * turn any value other than an exact "top" into bottom, which is also the default.
     */
    private static final String BANNER_POSITION_BOTTOM = "bottom";
    private static final String BANNER_POSITION_TOP = "top";

    /**
     * Cooldowns in milliseconds; 2 * 60 * 1000 = 120000 ms is two minutes. A failure can only
     * extend an existing block, because the blocked-until time is combined with Math.max.
     */
    private static final long REWARD_NO_FILL_COOLDOWN_MS = 2 * 60 * 1000L;
    private static final long REWARD_NO_FILL_RETRY_COOLDOWN_MS = 30 * 1000L;
    private static final long REWARD_TOO_FREQUENT_COOLDOWN_MS = 60 * 1000L;
    private static final long REWARD_PLAY_ERROR_COOLDOWN_MS = 30 * 1000L;
    private static final long NATIVE_NO_FILL_COOLDOWN_MS = 2 * 60 * 1000L;
    private static final long NATIVE_TOO_FREQUENT_COOLDOWN_MS = 60 * 1000L;
    /**
     * Minimum gap between accepted LoadRewardAds calls, enforced by checkRewardRequestFastClick.
     */
    private static final long REWARD_CLICK_GUARD_MS = 1000L;
    /**
     * After an interstitial or native ad closes, flow requests without wuchu are refused for this
     * long.
     */
    private static final long AD_CLOSE_COOLDOWN_MS = 10 * 1000L;

    private static final String MSG_AD_SDK_NOT_INIT = "广告SDK未初始化";
    private static final String MSG_AD_ID_EMPTY = "广告位ID为空";

    /**
     * SDK error codes that getRewardFailureCooldownMs, getNativeFailureCooldownMs and
     * isRewardNoFillError sort into cooldown classes. A code not listed there still has its code
     * and message recorded, but sets no block.
     */
    private static final int VIVO_ERROR_TEMP_NO_AD = 402114;
    private static final int VIVO_ERROR_TEMP_NO_AD_RETRY = 402116;
    private static final int VIVO_ERROR_TEMP_NO_AD_RETRY_LATER = 402130;
    private static final int VIVO_ERROR_AD_EXPIRED = 402113;
    private static final int VIVO_ERROR_VIDEO_PLAY_ERROR = 402119;
    private static final int VIVO_ERROR_VIDEO_PLAY_ERROR_RETRY = 402128;
    private static final int VIVO_ERROR_VIDEO_PLAY_ERROR_RETRY_AGAIN = 402129;
    private static final int VIVO_ERROR_AD_UNAVAILABLE = 402137;
    private static final int VIVO_ERROR_REWARD_RENDER_ERROR = 402140;
    private static final int VIVO_ERROR_NO_FILL_RETRY = 4014;
    private static final int VIVO_ERROR_AD_TOO_FREQUENT = 40217;
    private static final int VIVO_ERROR_NO_AD = 40218;
    private static final int VIVO_ERROR_NO_MATERIAL = 40219;

    /**
     * One lock per ad kind, each guarding only that kind's static fields, plus sFlowAdLock for the
     * two flow-alternation flags. The code never takes one of these locks while already holding
     * another.
     */
    private static final Object sFlowAdLock = new Object();
    private static final Object sNativeLock = new Object();
    private static final Object sRewardLock = new Object();
    private static final Object sInterstitialLock = new Object();
    private static final Object sBannerLock = new Object();

    /**
     * Shared by every interstitial instance, so its callbacks carry no request identity and always
     * act on whatever interstitial state is current.
     */
    private static final UnifiedVivoInterstitialAdListener sInterstitialAdListener =
            new UnifiedVivoInterstitialAdListener() {
                @Override
                public void onAdReady() {
                    // Marks the ad ready. showReadyInterstitialAd then shows it only if a
                    // non-preload request set the show-on-ready flag, so a preloaded ad stays
                    // cached until the next real request.
                    synchronized (sInterstitialLock) {
                        sInterstitialLoading = false;
                        sInterstitialReady = true;
                    }
                    Log.i(TAG, "插屏广告已就绪");
                    showReadyInterstitialAd();
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "插屏广告被点击");
                }

                @Override
                public void onAdShow() {
                    synchronized (sInterstitialLock) {
                        sInterstitialLoading = false;
                        sInterstitialReady = false;
                        sInterstitialShowing = true;
                    }
                    // An interstitial that actually appeared makes the next flow request try
                    // native first.
                    markNextFlowUseNative(true);
                    Log.i(TAG, "插屏广告已展示");
                }

                @Override
                public void onAdClose() {
                    String closedAdId;
                    synchronized (sInterstitialLock) {
                        // The id is captured before clearing, because the clear nulls it and the
                        // preload below needs it.
                        closedAdId = sInterstitialAdId;
                        clearInterstitialStateLocked();
                    }
                    Log.i(TAG, "插屏广告已关闭");
                    // Starts the close cooldown that getInterstitialRequestBlockMessage enforces
                    // for flow requests without wuchu.
                    sInterstitialLastCloseTimeMs = System.currentTimeMillis();
                    UnityPlayerActivity activity = SdkTool.getHostActivity();
                    if (SdkTool.sAdsInitialized && activity != null && !SdkTool.isActivityUnavailable(activity)
                            && !TextUtils.isEmpty(closedAdId)) {
                        // Clearing dropped the old instance, so requestInterstitialAd builds a
                        // fresh one for the same id and leaves it cached as ready.
                        preloadInterstitialAd(activity, closedAdId);
                    }
                }

                @Override
                public void onAdFailed(VivoAdError error) {
                    Log.w(TAG, "插屏广告加载失败：" + (error == null ? "未知错误" : error.toString()));
                    // Drops the instance, so the next request builds a new one. Interstitial
                    // failures set no cooldown.
                    resetInterstitialState("插屏广告加载失败，等待下次重试");
                }
            };

    private static final UnifiedVivoBannerAdListener sBannerAdListener =
            new UnifiedVivoBannerAdListener() {
                @Override
                public void onAdShow() {
                    Log.i(TAG, "Banner广告回调展示");
                }

                @Override
                public void onAdClick() {
                    Log.i(TAG, "Banner广告被点击");
                }

                @Override
                public void onAdClose() {
                    // Forgets the ad, id and view so the next ShowBanner loads a new banner. The
                    // container stays attached, only emptied and hidden.
                    synchronized (sBannerLock) {
                        sBannerAd = null;
                        sBannerAdId = null;
                        sBannerView = null;
                        sBannerLoading = false;
                        sBannerVisible = false;
                        if (sBannerContainer != null) {
                            sBannerContainer.removeAllViews();
                            sBannerContainer.setVisibility(View.GONE);
                        }
                    }
                    Log.i(TAG, "Banner广告已关闭");
                }

                @Override
                public void onAdFailed(VivoAdError error) {
                    Log.w(TAG, "Banner广告加载失败："
                            + (error == null ? "未知错误" : error.toString()));
                    // Unlike a close, resetBannerState also detaches and drops the container.
                    resetBannerState("Banner广告加载失败，等待下次重试");
                }

                @Override
                public void onAdReady(View view) {
                    UnityPlayerActivity activity = SdkTool.getHostActivity();
                    boolean shouldShow;
                    String position;
                    // Visibility and position are read at the moment the banner becomes ready. If
                    // a hide request arrived during the load, the view is cached but not attached,
                    // and a later show request attaches it without reloading.
                    synchronized (sBannerLock) {
                        sBannerLoading = false;
                        sBannerView = view;
                        shouldShow = sBannerVisible;
                        position = sBannerPosition;
                    }
                    Log.i(TAG, "Banner广告已就绪");
                    if (shouldShow && activity != null && !SdkTool.isActivityUnavailable(activity)) {
                        // Attaching is posted to the UI thread, because Android view hierarchy
                        // changes must run there.
                        activity.runOnUiThread(() -> attachBannerView(activity, view, position));
                    }
                }
            };

    // Flow ads alternate between native and interstitial once the first one has been shown
    private static boolean sHasFlowAdShown;
    /**
     * Only read after sHasFlowAdShown is true; before that, the entry point's default decides.
     */
    private static boolean sNextFlowUseNative = true;

    /**
     * Native overlay state, guarded by sNativeLock: the overlay on the content root, the loaded
     * view, the ad instance and its id, and the interstitial id to fall back to when a native load
     * fails.
     */
    private static FrameLayout sNativeOverlay;
    private static VivoNativeExpressView sNativeView;
    private static UnifiedVivoNativeExpressAd sNativeAd;
    private static String sNativeAdId;
    private static String sNativeFallbackInterstitialAdId;
    /**
     * sNativeLoading also acts as a cancel flag: once a clear resets it, a late onAdReady discards
     * its view.
     */
    private static boolean sNativeLoading;
    private static boolean sNativeShowing;
    /**
     * Wall-clock time until which native requests are refused; 0 means not blocked. The last error
     * code and message are only used to build the cooldown message.
     */
    private static long sNativeBlockedUntilMs;
    private static int sNativeLastErrorCode;
    private static String sNativeLastErrorMsg;

    private static UnifiedVivoRewardVideoAd sRewardAd;
    private static String sRewardAdId;
    // Incremented per new reward ad instance; callbacks carrying an older id are ignored
    private static long sRewardRequestId;
    /**
     * Reward cooldown end time. It is set from failure codes, reset to 0 once it has passed, and
     * cleared when an ad becomes ready.
     */
    private static long sRewardBlockedUntilMs;
    private static int sRewardLastErrorCode;
    private static String sRewardLastErrorMsg;
    /**
     * Time of the last LoadRewardAds that passed the 1000 ms click guard.
     */
    private static long sRewardLastRequestTimeMs;

    /**
     * Interstitial state, guarded by sInterstitialLock. sInterstitialShowOnReady separates a real
     * request from a preload, because the listener only shows a ready ad when it is set.
     */
    private static UnifiedVivoInterstitialAd sInterstitialAd;
    private static String sInterstitialAdId;
    private static boolean sInterstitialLoading;
    private static boolean sInterstitialReady;
    private static boolean sInterstitialShowing;
    private static boolean sInterstitialShowOnReady;
    /**
     * Written by both the interstitial and the native close callbacks, so closing either kind
     * starts the same 10 s flow cooldown.
     */
    private static long sInterstitialLastCloseTimeMs;

    /**
     * Reward lifecycle flags, guarded by sRewardLock. sRewardActive gates every callback.
     * sRewardCallbackPending marks a request that owes a result to SdkTool.notifyRewardResult.
     * sRewardCallbackSent records that finishRewardRequest already delivered it, and the failure
     * and resume paths check both flags before notifying.
     */
    private static boolean sRewardLoading;
    private static boolean sRewardPreloading;
    private static boolean sRewardReady;
    private static boolean sRewardShowing;
    private static boolean sRewardShowOnReady;
    private static boolean sRewardVerified;
    private static boolean sRewardCallbackPending;
    private static boolean sRewardCallbackSent;
    private static boolean sRewardActive;

    /**
     * sBannerContainer outlives single banners. Clearing on an id change keeps it, and only
     * resetBannerState detaches and drops it. sBannerVisible holds the caller's latest show or
     * hide.
     */
    private static FrameLayout sBannerContainer;
    private static UnifiedVivoBannerAd sBannerAd;
    private static String sBannerAdId;
    private static View sBannerView;
    private static boolean sBannerLoading;
    private static boolean sBannerVisible;
    private static String sBannerPosition = BANNER_POSITION_BOTTOM;

    private static final UnifiedVivoNativeExpressAdListener sNativeExpressAdListener =
            new UnifiedVivoNativeExpressAdListener() {
                @Override
                public void onAdReady(VivoNativeExpressView nativeExpressView) {
                    // The activity is looked up first but used only after the null-view and stale
                    // checks below.
                    final UnityPlayerActivity activity = SdkTool.getHostActivity();
                    if (nativeExpressView == null) {
                        handleNativeLoadFailure("原生模板广告加载失败：未返回有效视图");
                        return;
                    }

                    VivoNativeExpressView replacedView;
                    synchronized (sNativeLock) {
                        // A load cleared before it filled (interstitial fallback or reset) is
                        // stale: its view is destroyed and never shown.
                        if (!sNativeLoading) {
                            destroyNativeView(nativeExpressView);
                            Log.i(TAG, "原生模板广告加载已取消，丢弃过期视图");
                            return;
                        }
                        // A different earlier view is destroyed after the lock is released, so
                        // only one loaded native view is kept. The same view object arriving again
                        // is not destroyed.
                        replacedView = sNativeView == nativeExpressView ? null : sNativeView;
                        sNativeLoading = false;
                        sNativeView = nativeExpressView;
                        // A successful fill lifts any native cooldown and forgets the last error.
                        sNativeBlockedUntilMs = 0L;
                        sNativeLastErrorCode = 0;
                        sNativeLastErrorMsg = null;
                    }
                    destroyNativeView(replacedView);
                    Log.i(TAG, "原生模板广告已就绪");

                    if (activity == null || SdkTool.isActivityUnavailable(activity)) {
                        // resetNativeState clears sNativeView, which now holds this fresh view, so
                        // the view is destroyed rather than kept for later.
                        resetNativeState("原生模板广告已就绪，但当前页面不可用");
                        return;
                    }
                    // The overlay is built on the UI thread, where showNativeAd also runs when
                    // requestNativeAd reuses a cached view.
                    activity.runOnUiThread(() -> showNativeAd(activity, nativeExpressView));
                }

                @Override
                public void onAdClose(VivoNativeExpressView nativeExpressView) {
                    // Hiding clears the whole native state, so the next native flow request loads
                    // a new view.
                    hideNativeAd("原生模板广告已关闭");
                    sInterstitialLastCloseTimeMs = System.currentTimeMillis();
                }

                @Override
                public void onAdClick(VivoNativeExpressView nativeExpressView) {
                    Log.i(TAG, "原生模板广告被点击");
                    // A click removes the overlay at once, as a close does, but it does not stamp
                    // the close time, so no flow cooldown follows.
                    hideNativeAd("原生模板广告点击后关闭展示");
                }

                @Override
                public void onAdShow(VivoNativeExpressView nativeExpressView) {
                    synchronized (sNativeLock) {
                        sNativeShowing = true;
                    }
                    // An exposed native ad sends the next flow request to the interstitial.
                    markNextFlowUseNative(false);
                    Log.i(TAG, "原生模板广告曝光成功");
                }

                @Override
                public void onAdFailed(VivoAdError error) {
                    Log.w(TAG, "原生模板广告加载失败：" + buildNativeErrorMessage(error));
                    // Passing the error lets its code set a native cooldown before the fallback
                    // interstitial is requested.
                    handleNativeLoadFailure("原生模板广告加载失败，请稍后重试", error);
                }
            };

    /**
     * Only logs. Video events never change native state.
     */
    private static final MediaListener sNativeMediaListener = new MediaListener() {
        @Override
        public void onVideoStart() {
            Log.i(TAG, "原生模板广告视频开始播放");
        }

        @Override
        public void onVideoPlay() {
            Log.i(TAG, "原生模板广告视频播放中");
        }

        @Override
        public void onVideoPause() {
            Log.i(TAG, "原生模板广告视频暂停");
        }

        @Override
        public void onVideoCompletion() {
            Log.i(TAG, "原生模板广告视频播放完成");
        }

        @Override
        public void onVideoError(VivoAdError error) {
            Log.w(TAG, "原生模板广告视频播放失败：" + buildNativeErrorMessage(error));
        }

        @Override
        public void onVideoCached() {
            Log.i(TAG, "原生模板广告视频缓存完成");
        }
    };

    /**
     * Flow entry point that prefers native before any flow ad has shown. The payload is parsed for
     * both the native and the interstitial id.
     */
    public static String LoadNativeAds(String nativeAdId) {
        return loadFlowAds(nativeAdId, true);
    }

    public static String LoadRewardAds(String rewardAdId) {
        final UnityPlayerActivity activity = SdkTool.getHostActivity();
        // The payload id falls back to Constant.RewardId. It is parsed before the activity check
        // but used only after it.
        String targetAdId = parseAdStateRequest(rewardAdId, Constant.RewardId).adId;
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, "激励视频广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(targetAdId)) {
            String message = "激励视频广告展示失败：" + MSG_AD_ID_EMPTY;
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        if (!SdkTool.sAdsInitialized) {
            String message = "激励视频广告展示失败：" + MSG_AD_SDK_NOT_INIT;
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }

        // The cooldown is checked before the click guard, so a call refused during a cooldown does
        // not move the guard's timestamp.
        String blockReason = getRewardRequestBlockMessage();
        if (!TextUtils.isEmpty(blockReason)) {
            Log.w(TAG, blockReason);
            return SdkTool.buildResult(false, false, blockReason);
        }

        // From here on, the call counts for the 1000 ms guard even if the busy checks below refuse
        // it. For example, a call refused as already loading still blocks another call 500 ms
        // later.
        String clickGuardReason = checkRewardRequestFastClick();
        if (!TextUtils.isEmpty(clickGuardReason)) {
            Log.w(TAG, clickGuardReason);
            return SdkTool.buildResult(false, false, clickGuardReason);
        }

        synchronized (sRewardLock) {
            // A real request may join a running preload: for the same id, requestRewardAd turns
            // the preload into a show-on-ready request instead of starting a second load. A
            // running real load, or an ad already showing, refuses the call.
            boolean canReplaceCurrentPreload = sRewardLoading && sRewardPreloading;
            if (!canReplaceCurrentPreload && sRewardLoading) {
                String message = "激励视频广告展示失败：广告正在请求中";
                Log.w(TAG, message);
                return SdkTool.buildResult(false, false, message);
            }
            if (sRewardShowing) {
                String message = "激励视频广告展示失败：当前已有广告在展示";
                Log.w(TAG, message);
                return SdkTool.buildResult(false, false, message);
            }
        }

        // The result only says the request started. The final outcome later reaches
        // SdkTool.notifyRewardResult from a listener or a failure path.
        activity.runOnUiThread(() -> requestRewardAd(activity, targetAdId, false));
        return SdkTool.buildResult(true, false, "已发起激励视频广告请求");
    }

    /**
     * Flow entry point that prefers the interstitial before any flow ad has shown.
     */
    public static String LoadInterstitialAds(String interstitialAdId) {
        return loadFlowAds(interstitialAdId, false);
    }

    public static String ShowBanner(String bannerAdId) {
        final UnityPlayerActivity activity = SdkTool.getHostActivity();
        SdkTool.AdStateRequest bannerRequest = parseAdStateRequest(bannerAdId, Constant.BannerId);
        // A JSON payload with isShowBanner false hides the banner. This reports success even when
        // the activity is unavailable, in which case nothing is posted.
        if (!bannerRequest.isShow) {
            if (activity != null && !SdkTool.isActivityUnavailable(activity)) {
                activity.runOnUiThread(AdTool::hideBannerAd);
            }
            return SdkTool.buildResult(true, false, "已隐藏Banner广告");
        }
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, "Banner广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(bannerRequest.adId)) {
            String message = "Banner广告展示失败：" + MSG_AD_ID_EMPTY;
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }
        if (!SdkTool.sAdsInitialized) {
            String message = "Banner广告展示失败：" + MSG_AD_SDK_NOT_INIT;
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }

        // The whole parsed request, position included, goes to the UI thread. A changed position
        // takes effect on the next attach.
        activity.runOnUiThread(() -> requestBannerAd(activity, bannerRequest));
        return SdkTool.buildResult(true, false, "已发起Banner广告请求");
    }

    /**
     * Chooses native or interstitial for one flow request. Native is tried only if the payload
     * sets wuchu, the alternation says native, and no native cooldown runs; otherwise the
     * interstitial id is used. Example: wuchu true, last shown was an interstitial, native blocked
     * 40 s more, so the interstitial is requested and the result mentions the native cooldown.
     */
    private static String loadFlowAds(String payload, boolean defaultUseNativeFirst) {
        final UnityPlayerActivity activity = SdkTool.getHostActivity();
        // Both requests parse the same payload, so their flags are equal. Only the id lookup
        // differs by type, with Constant.NativeId and Constant.InterstitialId as fallbacks.
        SdkTool.AdStateRequest nativeRequest = parseAdStateRequest(payload, Constant.NativeId);
        SdkTool.AdStateRequest interstitialRequest = parseAdStateRequest(payload, Constant.InterstitialId);
        final String nativeAdId = nativeRequest.adId;
        final String interstitialAdId = interstitialRequest.adId;
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, "轮播广告展示失败：当前页面不可用");
        }
        if (!SdkTool.sAdsInitialized) {
            String message = "轮播广告展示失败：" + MSG_AD_SDK_NOT_INIT;
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }

        // The 10 s close cooldown is skipped entirely when wuchu is set.
        String interstitialBlockReason = getInterstitialRequestBlockMessage(nativeRequest.wuchu);
        if (!TextUtils.isEmpty(interstitialBlockReason)) {
            Log.w(TAG, interstitialBlockReason);
            return SdkTool.buildResult(false, false, interstitialBlockReason);
        }

        final boolean tryNativeFirst = nativeRequest.wuchu && shouldShowNativeInFlow(defaultUseNativeFirst);
        final String nativeBlockReason = tryNativeFirst ? getNativeRequestBlockMessage() : null;
        final boolean showNativeFirst = tryNativeFirst && TextUtils.isEmpty(nativeBlockReason);
        // Only the id that will actually be requested must be non-empty. An empty interstitial id
        // is tolerated on the native path, because requestNativeAd and handleNativeLoadFailure
        // skip an empty fallback.
        final String targetAdId = showNativeFirst ? nativeAdId : interstitialAdId;

        if (TextUtils.isEmpty(targetAdId)) {
            String message = "轮播广告展示失败：" + MSG_AD_ID_EMPTY;
            Log.w(TAG, message);
            return SdkTool.buildResult(false, false, message);
        }

        activity.runOnUiThread(() -> {
            if (showNativeFirst) {
                requestNativeAd(activity, nativeAdId, interstitialAdId);
                return;
            }
            if (!TextUtils.isEmpty(nativeBlockReason)) {
                Log.i(TAG, nativeBlockReason);
            }
            // Removes any native overlay still on screen before the interstitial is requested.
            hideNativeAd("展示插屏广告前关闭原生模板广告");
            requestInterstitialAd(activity, interstitialAdId, false);
        });

        // The result still reports success, but says the interstitial was chosen because native is
        // cooling down.
        if (!TextUtils.isEmpty(nativeBlockReason)) {
            return SdkTool.buildResult(true, false, "原生模板广告冷却中，已发起轮播插屏广告请求");
        }
        return SdkTool.buildResult(true, false,
                showNativeFirst ? "已发起轮播原生模板广告请求" : "已发起轮播插屏广告请求");
    }

    /**
     * Before the first flow ad shows, the entry point's default decides: true for LoadNativeAds,
     * false for LoadInterstitialAds. After that, the kind shown last decides, so the two
     * alternate.
     */
    private static boolean shouldShowNativeInFlow(boolean defaultUseNativeFirst) {
        synchronized (sFlowAdLock) {
            if (!sHasFlowAdShown) {
                return defaultUseNativeFirst;
            }
            return sNextFlowUseNative;
        }
    }

    /**
     * Called when an ad is actually displayed, not when it is requested, so a failed load leaves
     * the alternation unchanged.
     */
    private static void markNextFlowUseNative(boolean nextUseNative) {
        synchronized (sFlowAdLock) {
            sHasFlowAdShown = true;
            sNextFlowUseNative = nextUseNative;
        }
    }

    /**
     * Runs on the UI thread. The cooldown is checked again because a failure may have started one
     * after loadFlowAds checked it. When blocked, the fallback interstitial is requested directly
     * instead.
     */
    private static void requestNativeAd(UnityPlayerActivity activity, String adId, String fallbackInterstitialId) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            Log.w(TAG, "原生广告请求取消：当前页面不可用");
            return;
        }

        Log.i(TAG, "原生模板广告id：" + adId);
        String blockReason = getNativeRequestBlockMessage();
        if (!TextUtils.isEmpty(blockReason)) {
            Log.i(TAG, blockReason);
            if (!TextUtils.isEmpty(fallbackInterstitialId)) {
                requestInterstitialAd(activity, fallbackInterstitialId, false);
            }
            return;
        }

        boolean needRequestAd = false;
        boolean needShowView = false;
        UnifiedVivoNativeExpressAd nativeAd = null;
        VivoNativeExpressView readyView = null;

        synchronized (sNativeLock) {
            // A different id discards the cached ad, view and overlay before the showing check, so
            // switching ids replaces even a native ad on screen.
            if (!TextUtils.equals(sNativeAdId, adId)) {
                clearNativeStateLocked(true);
            }
            if (sNativeShowing) {
                Log.i(TAG, "原生模板广告正在展示，忽略重复请求");
                return;
            }

            // The latest fallback id wins, even when this request only joins a load that is
            // already running.
            sNativeFallbackInterstitialAdId = fallbackInterstitialId;
            // A view that loaded earlier and is not on screen is shown again without a new load.
            if (sNativeView != null) {
                needShowView = true;
                readyView = sNativeView;
            } else {
                if (sNativeAd == null) {
                    sNativeAd = createNativeAd(activity, adId);
                    sNativeAdId = adId;
                }
                nativeAd = sNativeAd;
                // Only one loadAd runs at a time. A request during a load just updates the
                // fallback id and waits for onAdReady.
                if (!sNativeLoading) {
                    sNativeLoading = true;
                    needRequestAd = true;
                }
            }
        }

        if (needShowView) {
            showNativeAd(activity, readyView);
            return;
        }

        if (needRequestAd) {
            Log.i(TAG, "开始加载原生模板广告");
            try {
                nativeAd.loadAd();
            } catch (Exception e) {
                Log.w(TAG, "原生模板广告加载异常", e);
                // A synchronous exception carries no SDK error, so no cooldown is set, but the
                // fallback interstitial is still requested.
                handleNativeLoadFailure("原生模板广告加载异常，请稍后重试");
            }
            return;
        }

        Log.i(TAG, "原生模板广告正在加载，等待回调展示");
    }

    /**
     * Builds a request for one muted ad that does not take audio focus. Its width comes from
     * getNativeExpressWidthDp and its height is set by the builder's auto-height call.
     */
    private static UnifiedVivoNativeExpressAd createNativeAd(UnityPlayerActivity activity, String adId) {
        AdParams adParams = new AdParams.Builder(adId)
                .setNativeExpressWidth(getNativeExpressWidthDp(activity))
                .autoNativeExpressHegiht()
                .setVideoPolicy(0)
                .setVideoPlayMute(true)
                .setAudioFocus(false)
                .setAdCount(1)
                .build();
        return new UnifiedVivoNativeExpressAd(activity, adParams, sNativeExpressAdListener);
    }

    /**
     * Places the native view centred in a full-screen overlay on the activity's content root. Any
     * failure, including an exception thrown while building the overlay, clears the whole native
     * state.
     */
    private static void showNativeAd(UnityPlayerActivity activity, VivoNativeExpressView nativeView) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            resetNativeState("原生模板广告展示失败：当前页面不可用");
            return;
        }
        if (nativeView == null) {
            resetNativeState("原生模板广告视图为空，取消展示");
            return;
        }

        try {
            ViewGroup rootContainer = activity.findViewById(android.R.id.content);
            if (rootContainer == null) {
                resetNativeState("原生模板广告展示失败：未获取到根容器");
                return;
            }

            // Only one overlay stays attached, so a previous one is removed before the new one is
            // built.
            synchronized (sNativeLock) {
                removeNativeOverlayLocked();
            }

            // A view can have only one parent and addView throws if it already has one, so the
            // view is detached first.
            ViewParent parent = nativeView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(nativeView);
            }

            nativeView.setMediaListener(sNativeMediaListener);

            FrameLayout overlay = new FrameLayout(activity);
            // ARGB colour with alpha 0x99 over black, a translucent dim. Because the overlay is
            // clickable, it takes the touches meant for the game beneath.
            overlay.setBackgroundColor(0x99000000);
            overlay.setClickable(true);
            overlay.setClipChildren(false);
            overlay.setClipToPadding(false);

            FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            contentLayoutParams.gravity = Gravity.CENTER;
            overlay.addView(nativeView, contentLayoutParams);

            FrameLayout.LayoutParams overlayLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rootContainer.addView(overlay, overlayLayoutParams);

            // Also clears the loading flag, since a cached view can reach this point without any
            // load callback.
            synchronized (sNativeLock) {
                sNativeOverlay = overlay;
                sNativeView = nativeView;
                sNativeShowing = true;
                sNativeLoading = false;
            }
            markNextFlowUseNative(false);
            Log.i(TAG, "原生模板广告已展示");
        } catch (Exception e) {
            Log.w(TAG, "原生模板广告展示异常", e);
            resetNativeState("原生模板广告展示异常，请稍后重试");
        }
    }

    private static void handleNativeLoadFailure(String reason) {
        handleNativeLoadFailure(reason, null);
    }

    /**
     * The fallback id is read before the clear, because the clear nulls it. The fallback request
     * is posted to the UI thread, where requestInterstitialAd runs on every other path.
     */
    private static void handleNativeLoadFailure(String reason, VivoAdError error) {
        final UnityPlayerActivity activity = SdkTool.getHostActivity();
        String fallbackInterstitialId;
        synchronized (sNativeLock) {
            updateNativeFailureBlockLocked(error);
            fallbackInterstitialId = sNativeFallbackInterstitialAdId;
            clearNativeStateLocked(true);
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
        if (!TextUtils.isEmpty(fallbackInterstitialId)
                && activity != null
                && !SdkTool.isActivityUnavailable(activity)) {
            activity.runOnUiThread(() -> requestInterstitialAd(activity, fallbackInterstitialId, false));
        }
    }

    /**
     * Clears all native state, including the overlay and loaded view, so the next native request
     * starts a new load.
     */
    private static void hideNativeAd(String reason) {
        synchronized (sNativeLock) {
            clearNativeStateLocked(true);
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
    }

    private static void resetNativeState(String reason) {
        synchronized (sNativeLock) {
            clearNativeStateLocked(true);
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
    }

    /**
     * Caller must hold sNativeLock. Clearing sNativeLoading makes a late onAdReady for this load
     * discard its view. Clearing the fallback id means a later failure callback requests no
     * interstitial. Only the loaded view is destroyed.
     */
    private static void clearNativeStateLocked(boolean removeOverlay) {
        VivoNativeExpressView oldView = sNativeView;
        sNativeAd = null;
        sNativeAdId = null;
        sNativeView = null;
        sNativeLoading = false;
        sNativeShowing = false;
        sNativeFallbackInterstitialAdId = null;
        if (removeOverlay) {
            removeNativeOverlayLocked();
        }
        destroyNativeView(oldView);
    }

    /**
     * Caller must hold sNativeLock. Detaches the overlay from whatever parent it has and forgets
     * it. With no overlay it does nothing.
     */
    private static void removeNativeOverlayLocked() {
        if (sNativeOverlay == null) {
            return;
        }
        ViewParent parent = sNativeOverlay.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(sNativeOverlay);
        }
        sNativeOverlay = null;
    }

    /**
     * Accepts null. Exceptions from detaching or destroying are logged and swallowed, so the state
     * clearing that calls it always completes.
     */
    private static void destroyNativeView(VivoNativeExpressView nativeView) {
        if (nativeView == null) {
            return;
        }
        try {
            ViewParent parent = nativeView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(nativeView);
            }
            nativeView.destroy();
        } catch (Exception e) {
            Log.w(TAG, "原生模板广告销毁异常", e);
        }
    }

    /**
     * Returns null when not blocked, and resets a deadline that has passed to 0. Otherwise it
     * returns a message with the last error code, if positive, the last message, if any, and the
     * seconds left.
     */
    private static String getNativeRequestBlockMessage() {
        synchronized (sNativeLock) {
            long remainingMs = sNativeBlockedUntilMs - System.currentTimeMillis();
            if (remainingMs <= 0L) {
                sNativeBlockedUntilMs = 0L;
                return null;
            }
            // Rounds the remaining time up: 1500 ms left gives (1500 + 999) / 1000 = 2 seconds,
            // and exactly 1000 ms gives 1.
            long remainingSeconds = (remainingMs + 999L) / 1000L;
            String codePart = sNativeLastErrorCode > 0 ? "，上次错误码" + sNativeLastErrorCode : "";
            String msgPart = TextUtils.isEmpty(sNativeLastErrorMsg) ? codePart : codePart + "：" + sNativeLastErrorMsg;
            return "原生模板广告处于冷却中" + msgPart + "，剩余" + remainingSeconds + "秒";
        }
    }

    /**
     * Caller must hold sNativeLock. With no error (a synchronous exception or a null view), the
     * last error and any running block stay as they were.
     */
    private static void updateNativeFailureBlockLocked(VivoAdError error) {
        if (error == null) {
            return;
        }

        int code = error.getCode();
        sNativeLastErrorCode = code;
        sNativeLastErrorMsg = error.getMsg();
        long cooldownMs = getNativeFailureCooldownMs(code);
        if (cooldownMs > 0L) {
            // Math.max keeps a longer block already running. Example: with 100 s still blocked, a
            // 60 s too-frequent error leaves 100 s.
            sNativeBlockedUntilMs = Math.max(sNativeBlockedUntilMs, System.currentTimeMillis() + cooldownMs);
        }
    }

    /**
     * Four no-fill codes block native for two minutes and the too-frequent code for one minute.
     * Every other code, including the two retry-later codes that block rewards, gives 0.
     */
    private static long getNativeFailureCooldownMs(int code) {
        if (code == VIVO_ERROR_TEMP_NO_AD
                || code == VIVO_ERROR_TEMP_NO_AD_RETRY
                || code == VIVO_ERROR_NO_AD
                || code == VIVO_ERROR_NO_MATERIAL) {
            return NATIVE_NO_FILL_COOLDOWN_MS;
        }
        if (code == VIVO_ERROR_AD_TOO_FREQUENT) {
            return NATIVE_TOO_FREQUENT_COOLDOWN_MS;
        }
        return 0L;
    }

    /**
     * Always starts with the code. The message and the toString form are appended as label=value
     * parts only when they are non-empty.
     */
    private static String buildNativeErrorMessage(VivoAdError error) {
        if (error == null) {
            return "未知错误";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("错误码=").append(error.getCode());
        appendAdErrorPart(builder, "错误信息", error.getMsg());
        appendAdErrorPart(builder, "详情", error.toString());
        return builder.toString();
    }

    private static void appendAdErrorPart(StringBuilder builder, String label, String value) {
        if (builder == null || TextUtils.isEmpty(value)) {
            return;
        }
        builder.append("，").append(label).append("=").append(value);
    }

    /**
     * Screen width in dp, less 32, clamped to 240..320. Example: 1080 px at density 3 is 360 dp,
     * 360 - 32 = 328, capped to 320. A 720 px screen at density 2.75 is round(261.8) = 262 dp, 262
     * - 32 = 230, raised to 240. A null context or non-positive density gives 320.
     */
    private static int getNativeExpressWidthDp(Context context) {
        if (context == null) {
            return 320;
        }
        float density = context.getResources().getDisplayMetrics().density;
        if (density <= 0f) {
            return 320;
        }
        int screenWidthDp = Math.round(context.getResources().getDisplayMetrics().widthPixels / density);
        return Math.min(320, Math.max(240, screenWidthDp - 32));
    }

    private static int dpToPx(Context context, int dp) {
        if (context == null) {
            return dp;
        }
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Runs on the UI thread for both real requests and preloads. One ad instance per id is reused
     * across requests until a failure, close or id change clears it.
     */
    private static void requestRewardAd(UnityPlayerActivity activity, String adId, boolean preloadOnly) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            Log.w(TAG, "激励视频广告请求取消：当前页面不可用");
            // Only a real request owes the game a result. A preload fails silently.
            if (!preloadOnly) {
                SdkTool.notifyRewardResult(false, "激励视频广告请求取消：当前页面不可用");
            }
            return;
        }

        Log.i(TAG, preloadOnly ? "激励视频广告预加载id：" + adId : "激励视频广告id：" + adId);
        boolean needShow = false;
        boolean needLoad = false;
        long requestId;
        UnifiedVivoRewardVideoAd rewardAd;

        synchronized (sRewardLock) {
            // Another id destroys the current ad and deactivates its listeners.
            if (!TextUtils.equals(sRewardAdId, adId)) {
                clearRewardStateLocked();
            }

            // A preload never disturbs an ad that is loading, cached or showing, so it cannot
            // cancel a real request's show-on-ready.
            if (preloadOnly && sRewardAd != null && (sRewardLoading || sRewardReady || sRewardShowing)) {
                Log.i(TAG, "激励视频广告已在加载或缓存，跳过预加载");
                return;
            }

            // A new instance gets a new request id, which its listeners capture. A reused instance
            // keeps its id, so its pending callbacks still count.
            if (sRewardAd == null) {
                requestId = ++sRewardRequestId;
                sRewardAd = createRewardAd(activity, adId, requestId);
                sRewardAdId = adId;
            } else {
                requestId = sRewardRequestId;
            }

            // A preload owes no result. A real request owes one and asks to be shown when ready.
            // Both reset the verified and sent flags for the new attempt.
            if (preloadOnly) {
                sRewardShowOnReady = false;
                sRewardVerified = false;
                sRewardCallbackPending = false;
                sRewardCallbackSent = false;
                sRewardActive = true;
                sRewardPreloading = true;
            } else {
                sRewardShowOnReady = true;
                sRewardVerified = false;
                sRewardCallbackPending = true;
                sRewardCallbackSent = false;
                sRewardActive = true;
                sRewardPreloading = false;
            }
            rewardAd = sRewardAd;
            // A real request shows a cached ready ad at once. Otherwise a load starts unless one
            // is already running. A running load will show through onAdReady, because
            // show-on-ready is now set.
            if (!preloadOnly && sRewardReady && !sRewardShowing) {
                sRewardReady = false;
                sRewardShowing = true;
                sRewardShowOnReady = false;
                needShow = true;
            } else if (!sRewardLoading) {
                sRewardLoading = true;
                needLoad = true;
            }
        }

        if (needShow) {
            showRewardAd(activity, rewardAd, requestId);
            return;
        }
        if (needLoad) {
            Log.i(TAG, preloadOnly ? "开始预加载激励视频广告" : "开始加载激励视频广告");
            try {
                rewardAd.loadAd();
            } catch (Exception e) {
                Log.w(TAG, "激励视频广告加载异常", e);
                // Goes through handleRewardFailure, not the load-failure path, so a synchronous
                // exception sets no cooldown.
                handleRewardFailure(requestId, "激励视频广告加载异常，请稍后重试");
            }
            return;
        }
        Log.i(TAG, "激励视频广告正在加载，等待回调自动展示");
    }

    /**
     * A preload that reports nothing. Any unmet precondition or a running cooldown just returns,
     * and the request itself runs on the UI thread.
     */
    public static void preloadRewardAd(UnityPlayerActivity activity, String adId) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            return;
        }
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        if (!SdkTool.sAdsInitialized) {
            return;
        }
        String blockReason = getRewardRequestBlockMessage();
        if (!TextUtils.isEmpty(blockReason)) {
            Log.i(TAG, "激励视频广告预加载跳过：" + blockReason);
            return;
        }
        activity.runOnUiThread(() -> requestRewardAd(activity, adId, true));
    }

    /**
     * Both listeners are bound to requestId, which is how callbacks from replaced or destroyed
     * instances are recognised and ignored.
     */
    private static UnifiedVivoRewardVideoAd createRewardAd(UnityPlayerActivity activity, String adId, long requestId) {
        AdParams adParams = new AdParams.Builder(adId).build();
        UnifiedVivoRewardVideoAd ad = new UnifiedVivoRewardVideoAd(
                activity, adParams, createRewardAdListener(requestId));
        ad.setMediaListener(createRewardMediaListener(requestId));
        return ad;
    }

    /**
     * The show is posted and the request checked again when it runs, because a failure, close or
     * resume can clear the request in between.
     */
    private static void showRewardAd(UnityPlayerActivity activity, UnifiedVivoRewardVideoAd rewardAd, long requestId) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            handleRewardFailure(requestId, "激励视频广告展示失败：当前页面不可用");
            return;
        }
        if (rewardAd == null) {
            handleRewardFailure(requestId, "激励视频广告实例为空，取消展示");
            return;
        }
        activity.runOnUiThread(() -> {
            if (!isCurrentRewardRequest(requestId)) {
                Log.i(TAG, "忽略过期激励视频广告展示请求：" + requestId);
                return;
            }
            try {
                rewardAd.showAd(activity);
                Log.i(TAG, "激励视频广告开始展示");
            } catch (Exception e) {
                Log.w(TAG, "激励视频广告展示异常", e);
                handleRewardFailure(requestId, "激励视频广告展示异常，请稍后重试");
            }
        });
    }

    /**
     * Shows only if this ready ad belongs to the current request, nothing is showing, and a real
     * request asked for it. With no usable activity the ad stays ready with show-on-ready set, so
     * the next real request shows it at once.
     */
    private static void showReadyRewardAd(long requestId) {
        UnityPlayerActivity activity = SdkTool.getHostActivity();
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            Log.w(TAG, "激励视频广告已就绪，但当前页面不可用，保留缓存等待下次调用");
            return;
        }
        UnifiedVivoRewardVideoAd rewardAd;
        synchronized (sRewardLock) {
            if (requestId != sRewardRequestId || sRewardAd == null || !sRewardReady
                    || sRewardShowing || !sRewardShowOnReady) {
                return;
            }
            rewardAd = sRewardAd;
            sRewardReady = false;
            sRewardShowing = true;
            sRewardShowOnReady = false;
        }
        showRewardAd(activity, rewardAd, requestId);
    }

    /**
     * A stale request id only logs. For the current request, failure is reported only if a real
     * request still owes a result; then the state is cleared, which deactivates its listeners.
     */
    private static void handleRewardFailure(long requestId, String reason) {
        boolean notifyFailure = false;
        synchronized (sRewardLock) {
            if (requestId == sRewardRequestId) {
                notifyFailure = sRewardCallbackPending && !sRewardCallbackSent;
                clearRewardStateLocked();
            }
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
        if (notifyFailure) {
            SdkTool.notifyRewardResult(false, reason);
        }
    }

    /**
     * sRewardPreloading is read before handleRewardFailure clears it, so a no-fill during a
     * preload sets no cooldown.
     */
    private static void handleRewardLoadFailure(long requestId, String reason, VivoAdError error) {
        synchronized (sRewardLock) {
            if (requestId == sRewardRequestId) {
                updateRewardFailureBlockLocked(error, sRewardPreloading);
            }
        }
        handleRewardFailure(requestId, reason);
    }

    /**
     * Returns true only if this call delivered the result. onRewardVerify calls it without
     * clearing, so success is reported right away. The later close finds the result already sent
     * and only clears state.
     */
    private static boolean finishRewardRequest(long requestId, boolean rewardVerified,
            String callbackMessage, boolean clearState) {
        boolean notifyCallback = false;
        synchronized (sRewardLock) {
            if (requestId != sRewardRequestId || !sRewardActive) {
                return false;
            }
            // Verification stays set for the rest of the request once any callback has seen it.
            sRewardVerified = sRewardVerified || rewardVerified;
            if (sRewardCallbackPending && !sRewardCallbackSent) {
                sRewardCallbackSent = true;
                notifyCallback = true;
            }
            if (clearState) {
                clearRewardStateLocked();
            }
        }
        if (notifyCallback) {
            // The reported flag is the argument passed in, not the accumulated sRewardVerified.
            SdkTool.notifyRewardResult(rewardVerified, callbackMessage);
        }
        return notifyCallback;
    }

    private static void resetRewardState(String reason) {
        synchronized (sRewardLock) {
            clearRewardStateLocked();
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
    }

    /**
     * A request counts only while its id is the latest and sRewardActive is set, so a cleared
     * request's callbacks are ignored even though its id is still the latest.
     */
    private static boolean isCurrentRewardRequest(long requestId) {
        synchronized (sRewardLock) {
            return requestId == sRewardRequestId && sRewardActive;
        }
    }

    /**
     * Caller must hold sRewardLock. Destroys the ad, logging any exception, and clears every
     * lifecycle flag. sRewardRequestId and the cooldown fields are kept, so a cooldown survives
     * the clear.
     */
    private static void clearRewardStateLocked() {
        UnifiedVivoRewardVideoAd oldAd = sRewardAd;
        sRewardAd = null;
        if (oldAd != null) {
            try {
                oldAd.destroy();
            } catch (Exception e) {
                Log.w(TAG, "激励视频广告销毁异常", e);
            }
        }
        sRewardAdId = null;
        sRewardLoading = false;
        sRewardPreloading = false;
        sRewardReady = false;
        sRewardShowing = false;
        sRewardShowOnReady = false;
        sRewardVerified = false;
        sRewardCallbackPending = false;
        sRewardCallbackSent = false;
        sRewardActive = false;
    }

    /**
     * Same shape as the native version: null when not blocked, with a deadline that has passed
     * reset to 0, otherwise the last code and message with the seconds left, rounded up.
     */
    private static String getRewardRequestBlockMessage() {
        synchronized (sRewardLock) {
            long remainingMs = sRewardBlockedUntilMs - System.currentTimeMillis();
            if (remainingMs <= 0L) {
                sRewardBlockedUntilMs = 0L;
                return null;
            }
            long remainingSeconds = (remainingMs + 999L) / 1000L;
            String codePart = sRewardLastErrorCode > 0 ? "，上次错误码" + sRewardLastErrorCode : "";
            String msgPart = TextUtils.isEmpty(sRewardLastErrorMsg) ? codePart : codePart + "：" + sRewardLastErrorMsg;
            return "激励视频广告处于冷却中" + msgPart + "，剩余" + remainingSeconds + "秒";
        }
    }

    /**
     * Caller must hold sRewardLock. With a null error nothing changes. Otherwise the code and
     * message are always recorded, even when no block follows.
     */
    private static void updateRewardFailureBlockLocked(VivoAdError error, boolean preloadOnly) {
        if (error == null) {
            return;
        }

        int code = error.getCode();
        sRewardLastErrorCode = code;
        sRewardLastErrorMsg = error.getMsg();
        // A no-fill during preload does not block the next real request
        if (preloadOnly && isRewardNoFillError(code)) {
            return;
        }
        long cooldownMs = getRewardFailureCooldownMs(code);
        if (cooldownMs > 0L) {
            sRewardBlockedUntilMs = Math.max(sRewardBlockedUntilMs, System.currentTimeMillis() + cooldownMs);
        }
    }

    /**
     * Too frequent blocks for 60 s, VIVO_ERROR_NO_FILL_RETRY for 30 s, the no-fill group for 2 min
     * and the play-error group for 30 s. Example: VIVO_ERROR_NO_FILL_RETRY on a real request
     * blocks for 30 s, but during a preload isRewardNoFillError matches it, so nothing is blocked.
     */
    private static long getRewardFailureCooldownMs(int code) {
        if (code == VIVO_ERROR_AD_TOO_FREQUENT) {
            return REWARD_TOO_FREQUENT_COOLDOWN_MS;
        }
        if (code == VIVO_ERROR_NO_FILL_RETRY) {
            return REWARD_NO_FILL_RETRY_COOLDOWN_MS;
        }
        if (code == VIVO_ERROR_NO_AD
                || code == VIVO_ERROR_NO_MATERIAL
                || code == VIVO_ERROR_TEMP_NO_AD
                || code == VIVO_ERROR_TEMP_NO_AD_RETRY
                || code == VIVO_ERROR_TEMP_NO_AD_RETRY_LATER) {
            return REWARD_NO_FILL_COOLDOWN_MS;
        }
        if (code == VIVO_ERROR_AD_EXPIRED
                || code == VIVO_ERROR_VIDEO_PLAY_ERROR
                || code == VIVO_ERROR_VIDEO_PLAY_ERROR_RETRY
                || code == VIVO_ERROR_VIDEO_PLAY_ERROR_RETRY_AGAIN
                || code == VIVO_ERROR_AD_UNAVAILABLE
                || code == VIVO_ERROR_REWARD_RENDER_ERROR) {
            return REWARD_PLAY_ERROR_COOLDOWN_MS;
        }
        return 0L;
    }

    /**
     * The no-fill codes that a preload may hit without blocking a later real request.
     */
    private static boolean isRewardNoFillError(int code) {
        return code == VIVO_ERROR_NO_AD
                || code == VIVO_ERROR_NO_MATERIAL
                || code == VIVO_ERROR_NO_FILL_RETRY
                || code == VIVO_ERROR_TEMP_NO_AD
                || code == VIVO_ERROR_TEMP_NO_AD_RETRY
                || code == VIVO_ERROR_TEMP_NO_AD_RETRY_LATER;
    }

    private static String buildRewardErrorMessage(VivoAdError error) {
        if (error == null) {
            return "未知错误";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("错误码=").append(error.getCode());
        appendAdErrorPart(builder, "错误信息", error.getMsg());
        appendAdErrorPart(builder, "详情", error.toString());
        return builder.toString();
    }

    /**
     * Runs on the UI thread. The ad and its loaded view are cached per id, so repeated show
     * requests for the same id reuse them.
     */
    private static void requestBannerAd(UnityPlayerActivity activity, SdkTool.AdStateRequest request) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            Log.w(TAG, "Banner广告请求取消：当前页面不可用");
            return;
        }

        Log.i(TAG, "Banner广告id：" + request.adId);
        boolean needLoad = false;
        boolean needShow = false;
        View readyView = null;
        UnifiedVivoBannerAd bannerAd = null;

        synchronized (sBannerLock) {
            // A different id destroys the old ad and view but keeps the container, only emptied
            // and hidden.
            if (!TextUtils.equals(sBannerAdId, request.adId)) {
                clearBannerStateLocked(false);
            }
            // Set even while a load is running, so onAdReady attaches the view with the latest
            // position.
            sBannerVisible = true;
            sBannerPosition = request.position;

            if (sBannerView != null) {
                needShow = true;
                readyView = sBannerView;
            } else {
                if (sBannerAd == null) {
                    sBannerAd = createBannerAd(activity, request.adId);
                    sBannerAdId = request.adId;
                }
                bannerAd = sBannerAd;
                if (!sBannerLoading) {
                    sBannerLoading = true;
                    needLoad = true;
                }
            }
        }

        // A cached view is attached at once, with no load and no further callback.
        if (needShow && readyView != null) {
            attachBannerView(activity, readyView, request.position);
            return;
        }

        if (needLoad) {
            Log.i(TAG, "开始加载Banner广告");
            try {
                bannerAd.loadAd();
            } catch (Exception e) {
                Log.w(TAG, "Banner广告加载异常", e);
                // A synchronous failure clears everything, container included, so the next show
                // starts from scratch.
                resetBannerState("Banner广告加载异常，清理缓存");
            }
            return;
        }

        Log.i(TAG, "Banner广告正在加载，等待回调自动展示");
    }

    private static UnifiedVivoBannerAd createBannerAd(UnityPlayerActivity activity, String adId) {
        AdParams adParams = new AdParams.Builder(adId).build();
        return new UnifiedVivoBannerAd(activity, adParams, sBannerAdListener);
    }

    /**
     * Keeps the ad and the loaded view cached, so the next show for the same id attaches again
     * without a load.
     */
    private static void hideBannerAd() {
        synchronized (sBannerLock) {
            sBannerVisible = false;
            if (sBannerContainer != null) {
                sBannerContainer.removeAllViews();
                sBannerContainer.setVisibility(View.GONE);
            }
        }
        Log.i(TAG, "Banner广告已隐藏");
    }

    /**
     * Moves the banner view into the shared container at the requested position and shows the
     * container. It returns quietly with no activity or no view.
     */
    private static void attachBannerView(UnityPlayerActivity activity, View bannerView, String position) {
        if (activity == null || SdkTool.isActivityUnavailable(activity) || bannerView == null) {
            return;
        }

        FrameLayout container = ensureBannerContainer(activity, position);
        if (container == null) {
            Log.w(TAG, "Banner广告展示失败：未获取到根容器");
            return;
        }

        ViewParent parent = bannerView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(bannerView);
        }

        // The container holds one banner at a time.
        container.removeAllViews();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = resolveBannerGravity(position);
        container.addView(bannerView, layoutParams);
        container.setVisibility(View.VISIBLE);
        Log.i(TAG, "Banner广告已展示");
    }

    /**
     * Returns the shared container, created on first use. Its layout params are renewed on every
     * call, full width and wrapped height, so a position change takes effect.
     */
    private static FrameLayout ensureBannerContainer(UnityPlayerActivity activity, String position) {
        ViewGroup rootContainer = activity.findViewById(android.R.id.content);
        if (rootContainer == null) {
            return null;
        }

        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayoutParams.gravity = resolveBannerGravity(position);

        if (sBannerContainer == null) {
            sBannerContainer = new FrameLayout(activity);
            sBannerContainer.setClipChildren(false);
            sBannerContainer.setClipToPadding(false);
            rootContainer.addView(sBannerContainer, rootLayoutParams);
        } else {
            ViewParent parent = sBannerContainer.getParent();
            // A container still under an earlier root, such as a previous activity's, is moved to
            // the current one.
            if (parent != rootContainer) {
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(sBannerContainer);
                }
                rootContainer.addView(sBannerContainer, rootLayoutParams);
            } else {
                sBannerContainer.setLayoutParams(rootLayoutParams);
            }
        }
        return sBannerContainer;
    }

    private static int resolveBannerGravity(String position) {
        return TextUtils.equals(BANNER_POSITION_TOP, position)
                ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    private static void resetBannerState(String reason) {
        synchronized (sBannerLock) {
            clearBannerStateLocked(true);
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
    }

    /**
     * Caller must hold sBannerLock. Destroys the ad, logging any exception, forgets the view, and
     * resets visibility and position. The container is always emptied and hidden, and is detached
     * and dropped only when removeContainer is true.
     */
    private static void clearBannerStateLocked(boolean removeContainer) {
        UnifiedVivoBannerAd oldAd = sBannerAd;
        sBannerAd = null;
        if (oldAd != null) {
            try {
                oldAd.destroy();
            } catch (Exception e) {
                Log.w(TAG, "Banner广告销毁异常", e);
            }
        }
        sBannerAdId = null;
        sBannerView = null;
        sBannerLoading = false;
        sBannerVisible = false;
        sBannerPosition = BANNER_POSITION_BOTTOM;

        if (sBannerContainer != null) {
            sBannerContainer.removeAllViews();
            sBannerContainer.setVisibility(View.GONE);
            if (removeContainer) {
                ViewParent parent = sBannerContainer.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(sBannerContainer);
                }
                sBannerContainer = null;
            }
        }
    }

    /**
     * A non-JSON payload is decoded as a bare ad id. A JSON payload supplies the flags
     * isShowBanner, bannerPosition and wuchu, and the id under the keys for the ad type of the
     * caller's default constant, which stays the id when none of those keys is set. An empty
     * payload, or one that decodes to empty, keeps all defaults: show, bottom, default id, wuchu
     * off.
     */
    private static SdkTool.AdStateRequest parseAdStateRequest(String payload, String defaultAdId) {
        SdkTool.AdStateRequest request = new SdkTool.AdStateRequest();
        request.isShow = true;
        request.position = BANNER_POSITION_BOTTOM;
        request.adId = defaultAdId;
        request.wuchu = false;
        request.preloadOnly = false;

        // A null or empty payload keeps every default set above.
        if (TextUtils.isEmpty(payload)) {
            return request;
        }

        // Trimmed so that leading whitespace does not hide a JSON object.
        String rawPayload = payload.trim();
        if (!rawPayload.startsWith("{")) {
            // Non-JSON text goes through SdkTool.decodeParam, and an empty result keeps the
            // default id.
            String decodedPayload = SdkTool.decodeParam(rawPayload);
            if (!TextUtils.isEmpty(decodedPayload)) {
                request.adId = decodedPayload;
            }
            return request;
        }

        try {
            JSONObject json = new JSONObject(rawPayload);
            // optBoolean and optString do not throw for missing keys. A missing bannerPosition
            // gives an empty string, which normalizes to bottom.
            request.isShow = json.optBoolean("isShowBanner", true);
            request.position = normalizeBannerPosition(json.optString("bannerPosition"));
            request.wuchu = json.optBoolean("wuchu", false);
            String jsonAdId = resolveJsonAdId(json, defaultAdId);
            if (!TextUtils.isEmpty(jsonAdId)) {
                request.adId = jsonAdId;
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, and it does so before any field
            // changes, so the defaults are intact.
            Log.w(TAG, "Banner参数解析失败，使用默认参数", e);
        }
        return request;
    }

    /**
     * Native and interstitial lookups do not accept the generic adId key, so one flow payload can
     * name both ids without either taking the other's. Reward and banner try adId last.
     */
    private static String resolveJsonAdId(JSONObject json, String adType) {
        if (json == null) {
            return null;
        }
        if (TextUtils.equals(adType, Constant.RewardId)) {
            return firstNonEmptyJsonString(json, "rewardAdId", "rewardId", "RewardId", "adId");
        }
        if (TextUtils.equals(adType, Constant.BannerId)) {
            return firstNonEmptyJsonString(json, "bannerAdId", "bannerId", "BannerId", "adId");
        }
        if (TextUtils.equals(adType, Constant.NativeId)) {
            return firstNonEmptyJsonString(json, "nativeAdId", "nativeId", "NativeId");
        }
        if (TextUtils.equals(adType, Constant.InterstitialId)) {
            return firstNonEmptyJsonString(json, "interstitialAdId", "interstitialId", "InterstitialId");
        }
        return firstNonEmptyJsonString(json, "adId");
    }

    /**
     * Returns the first key with a non-empty value, in the order given, or null. optString gives
     * an empty string for a missing key and the string form of a non-string value, so a numeric id
     * 123 comes back as "123".
     */
    private static String firstNonEmptyJsonString(JSONObject json, String... keys) {
        if (json == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            String value = json.optString(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match: "TOP" becomes bottom.
     */
    private static String normalizeBannerPosition(String position) {
        return TextUtils.equals(BANNER_POSITION_TOP, position)
                ? BANNER_POSITION_TOP
                : BANNER_POSITION_BOTTOM;
    }

    /**
     * Posts a preload. A ready result stays cached until a real request shows it.
     */
    public static void preloadInterstitialAd(UnityPlayerActivity activity, String adId) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            return;
        }
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        activity.runOnUiThread(() -> requestInterstitialAd(activity, adId, true));
    }

    /**
     * Runs on the UI thread for both real requests and preloads. The instance is reused until its
     * id changes or it is cleared by a close, failure or reset.
     */
    private static void requestInterstitialAd(UnityPlayerActivity activity, String adId, boolean preloadOnly) {
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            Log.w(TAG, "插屏广告请求取消：当前页面不可用");
            return;
        }

        boolean needLoad = false;
        boolean needShowNow = false;
        UnifiedVivoInterstitialAd interstitialAd;

        Log.w(TAG, "插屏广告id：" + adId);
        synchronized (sInterstitialLock) {
            // A different id drops the current instance before a new one is created below.
            if (!TextUtils.equals(sInterstitialAdId, adId)) {
                clearInterstitialStateLocked();
            }

            if (sInterstitialAd == null) {
                sInterstitialAd = createInterstitialAd(activity, adId);
                sInterstitialAdId = adId;
            }

            // A preload never resets a show-on-ready set by an earlier real request.
            if (!preloadOnly) {
                sInterstitialShowOnReady = true;
            }
            interstitialAd = sInterstitialAd;
            // A real request shows a cached ready ad at once. Otherwise a load starts unless one
            // is running, and a running one is shown by onAdReady if show-on-ready is set.
            if (!preloadOnly && sInterstitialReady && !sInterstitialShowing) {
                sInterstitialReady = false;
                sInterstitialShowing = true;
                sInterstitialShowOnReady = false;
                needShowNow = true;
            } else if (!sInterstitialLoading) {
                sInterstitialLoading = true;
                needLoad = true;
            }
        }

        if (needShowNow) {
            showInterstitialAd(interstitialAd);
            return;
        }
        if (needLoad) {
            Log.i(TAG, preloadOnly ? "开始预加载插屏广告" : "开始加载插屏广告");
            try {
                interstitialAd.loadAd();
            } catch (Exception e) {
                Log.w(TAG, "插屏广告加载异常", e);
                resetInterstitialState("插屏广告加载异常，清理缓存");
            }
            return;
        }
        Log.i(TAG, preloadOnly ? "插屏广告正在加载，跳过重复预加载" : "插屏广告正在加载，等待回调自动展示");
    }

    private static UnifiedVivoInterstitialAd createInterstitialAd(UnityPlayerActivity activity, String adId) {
        AdParams adParams = new AdParams.Builder(adId).build();
        return new UnifiedVivoInterstitialAd(activity, adParams, sInterstitialAdListener);
    }

    /**
     * The showing flag is set by the callers before this runs. An exception clears all
     * interstitial state, including that flag.
     */
    private static void showInterstitialAd(UnifiedVivoInterstitialAd interstitialAd) {
        if (interstitialAd == null) {
            resetInterstitialState("插屏广告实例为空，取消展示");
            return;
        }
        try {
            interstitialAd.showAd();
            Log.i(TAG, "插屏广告开始展示");
        } catch (Exception e) {
            Log.w(TAG, "插屏广告展示异常", e);
            resetInterstitialState("插屏广告展示异常，清理缓存");
        }
    }

    /**
     * Called from onAdReady. With no usable activity the ready ad stays cached with show-on-ready
     * still set, so the next real request shows it at once.
     */
    private static void showReadyInterstitialAd() {
        UnityPlayerActivity activity = SdkTool.getHostActivity();
        if (activity == null || SdkTool.isActivityUnavailable(activity)) {
            Log.w(TAG, "插屏广告已就绪，但当前页面不可用，保留缓存等待下次调用");
            return;
        }

        UnifiedVivoInterstitialAd interstitialAd;
        synchronized (sInterstitialLock) {
            if (sInterstitialAd == null || !sInterstitialReady || sInterstitialShowing
                    || !sInterstitialShowOnReady) {
                return;
            }
            interstitialAd = sInterstitialAd;
            sInterstitialReady = false;
            sInterstitialShowing = true;
            sInterstitialShowOnReady = false;
        }
        showInterstitialAd(interstitialAd);
    }

    private static void resetInterstitialState(String reason) {
        synchronized (sInterstitialLock) {
            clearInterstitialStateLocked();
        }
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
    }

    /**
     * Caller must hold sInterstitialLock. The close timestamp is not touched, so the close
     * cooldown outlives the clear.
     */
    private static void clearInterstitialStateLocked() {
        sInterstitialAd = null;
        sInterstitialAdId = null;
        sInterstitialLoading = false;
        sInterstitialReady = false;
        sInterstitialShowing = false;
        sInterstitialShowOnReady = false;
    }

    /**
     * Every callback first checks that requestId is current and active, except onAdFailed, whose
     * failure helpers make that check under the lock themselves.
     */
    private static UnifiedVivoRewardVideoAdListener createRewardAdListener(long requestId) {
        return new UnifiedVivoRewardVideoAdListener() {
            @Override
            public void onAdShow() {
                synchronized (sRewardLock) {
                    if (requestId != sRewardRequestId || !sRewardActive) {
                        Log.i(TAG, "忽略过期激励视频广告展示回调：" + requestId);
                        return;
                    }
                    // A show also ends any loading or preloading, so flags cannot stay set while
                    // the ad is on screen.
                    sRewardLoading = false;
                    sRewardPreloading = false;
                    sRewardReady = false;
                    sRewardShowing = true;
                }
                Log.i(TAG, "激励视频广告已展示");
            }

            @Override
            public void onAdClose() {
                boolean rewardVerified;
                String targetAdId;
                String callbackReason;
                synchronized (sRewardLock) {
                    if (requestId != sRewardRequestId || !sRewardActive) {
                        Log.i(TAG, "忽略过期激励视频广告关闭回调：" + requestId);
                        return;
                    }
                    // The values are copied under the lock, because finishRewardRequest clears
                    // them before the preload below runs.
                    rewardVerified = sRewardVerified;
                    targetAdId = sRewardAdId;
                    callbackReason = rewardVerified ? "激励视频广告播放完成" : "激励视频广告未完整播放";
                }
                Log.i(TAG, rewardVerified ? "激励视频广告已关闭，奖励校验通过" : "激励视频广告已关闭，奖励校验未通过");
                // Clears state and, unless onRewardVerify already delivered it, reports the result
                // with the verified flag captured above.
                finishRewardRequest(requestId, rewardVerified, callbackReason, true);

                UnityPlayerActivity activity = SdkTool.getHostActivity();
                if (SdkTool.sAdsInitialized && activity != null && !SdkTool.isActivityUnavailable(activity)
                        && !TextUtils.isEmpty(targetAdId)) {
                    // Starts the next preload for the same id right after the close. It still
                    // obeys the cooldown check in preloadRewardAd.
                    preloadRewardAd(activity, targetAdId);
                }
            }

            @Override
            public void onAdClick() {
                if (!isCurrentRewardRequest(requestId)) {
                    return;
                }
                Log.i(TAG, "激励视频广告被点击");
            }

            @Override
            public void onRewardVerify() {
                synchronized (sRewardLock) {
                    if (requestId != sRewardRequestId || !sRewardActive) {
                        Log.i(TAG, "忽略过期激励视频广告奖励校验回调：" + requestId);
                        return;
                    }
                    sRewardVerified = true;
                }
                Log.i(TAG, "激励视频广告奖励校验通过");
                // Success is delivered as soon as the reward is verified, without waiting for the
                // close.
                finishRewardRequest(requestId, true, "激励视频广告播放完成", false);
            }

            @Override
            public void onAdFailed(VivoAdError adError) {
                Log.w(TAG, "激励视频广告加载失败：" + buildRewardErrorMessage(adError));
                handleRewardLoadFailure(requestId, "激励视频广告加载失败，请稍后重试", adError);
            }

            @Override
            public void onAdReady() {
                synchronized (sRewardLock) {
                    if (requestId != sRewardRequestId || !sRewardActive) {
                        Log.i(TAG, "忽略过期激励视频广告就绪回调：" + requestId);
                        return;
                    }
                    sRewardLoading = false;
                    sRewardPreloading = false;
                    sRewardReady = true;
                    // A successful fill lifts any reward cooldown and forgets the last error.
                    sRewardBlockedUntilMs = 0L;
                    sRewardLastErrorCode = 0;
                    sRewardLastErrorMsg = null;
                }
                Log.i(TAG, "激励视频广告已就绪");
                // Shows the ad only if a real request is waiting. A preload leaves it ready.
                showReadyRewardAd(requestId);
            }
        };
    }

    /**
     * Logs only for the current request. A video error goes through the load-failure path, so its
     * code can start a cooldown, and a real request gets a failure result.
     */
    private static MediaListener createRewardMediaListener(long requestId) {
        return new MediaListener() {
            @Override
            public void onVideoStart() {
                if (isCurrentRewardRequest(requestId)) {
                    Log.i(TAG, "激励视频广告视频开始播放");
                }
            }

            @Override
            public void onVideoPlay() {
                if (isCurrentRewardRequest(requestId)) {
                    Log.i(TAG, "激励视频广告视频播放中");
                }
            }

            @Override
            public void onVideoPause() {
                if (isCurrentRewardRequest(requestId)) {
                    Log.i(TAG, "激励视频广告视频暂停");
                }
            }

            @Override
            public void onVideoCompletion() {
                if (isCurrentRewardRequest(requestId)) {
                    Log.i(TAG, "激励视频广告视频播放完成");
                }
            }

            @Override
            public void onVideoError(VivoAdError adError) {
                if (!isCurrentRewardRequest(requestId)) {
                    return;
                }
                Log.w(TAG, "激励视频广告视频播放失败：" + buildRewardErrorMessage(adError));
                handleRewardLoadFailure(requestId, "激励视频广告播放异常，请稍后重试", adError);
            }

            @Override
            public void onVideoCached() {
                if (isCurrentRewardRequest(requestId)) {
                    Log.i(TAG, "激励视频广告视频缓存完成");
                }
            }
        };
    }

    /**
     * Returns a message while fewer than 1000 ms have passed since the last accepted call; the
     * timestamp moves only on acceptance. Example: accepted at 0 ms, refused at 400 ms, and at
     * 1100 ms accepted again, because the 400 ms call did not reset the window.
     */
    private static String checkRewardRequestFastClick() {
        synchronized (sRewardLock) {
            long now = System.currentTimeMillis();
            long deltaMs = now - sRewardLastRequestTimeMs;
            // A negative gap, from the clock moving back, is not treated as a fast click.
            if (deltaMs >= 0L && deltaMs < REWARD_CLICK_GUARD_MS) {
                return "激励视频广告点击过快，请稍后再试";
            }
            sRewardLastRequestTimeMs = now;
            return null;
        }
    }

    /**
     * With wuchu set, the close cooldown is never applied.
     */
    private static String getInterstitialRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        synchronized (sInterstitialLock) {
            long remainingMs = getRemainingCooldownMs(sInterstitialLastCloseTimeMs);
            if (remainingMs <= 0L) {
                return null;
            }
            return buildCloseCooldownMessage("插屏", remainingMs);
        }
    }

    /**
     * Remaining cooldown since a close, never below 0. Example: closed 3000 ms ago gives 10000 -
     * 3000 = 7000 ms, shown as 7 seconds. A close time of 0 means no close yet.
     */
    private static long getRemainingCooldownMs(long lastCloseTimeMs) {
        if (lastCloseTimeMs <= 0L) {
            return 0L;
        }
        return Math.max(0L, AD_CLOSE_COOLDOWN_MS - (System.currentTimeMillis() - lastCloseTimeMs));
    }

    /**
     * The full period is AD_CLOSE_COOLDOWN_MS / 1000 = 10 seconds. The remaining time is rounded
     * up to whole seconds.
     */
    private static String buildCloseCooldownMessage(String adName, long remainingMs) {
        long remainingSeconds = (remainingMs + 999L) / 1000L;
        return adName + "广告关闭后" + AD_CLOSE_COOLDOWN_MS / 1000L + "秒内不得再次请求，剩余"
                + remainingSeconds + "秒";
    }

    /**
     * The banner reset also detaches and drops the shared container, so the next activity builds a
     * new one. The reward reset destroys the ad without reporting a result.
     */
    public static void onHostActivityDestroy() {
        resetNativeState("宿主页面销毁，清理原生模板广告缓存");
        resetRewardState("宿主页面销毁，清理激励视频广告缓存");
        resetInterstitialState("宿主页面销毁，清理插屏广告缓存");
        resetBannerState("宿主页面销毁，清理Banner广告缓存");
    }

    /**
     * A reward still marked as showing at resume is cleared. If its result was still owed it is
     * reported, as success if the reward was verified and otherwise as interrupted.
     */
    public static void onHostActivityResume() {
        boolean notifyCallback = false;
        boolean rewardVerified = false;
        String callbackReason = null;

        synchronized (sRewardLock) {
            if (sRewardShowing) {
                Log.i(TAG, "检测到激励视频广告展示状态残留，页面恢复时强制重置");
                rewardVerified = sRewardVerified;
                notifyCallback = sRewardCallbackPending && !sRewardCallbackSent;
                callbackReason = rewardVerified ? "激励视频广告播放完成" : "激励视频广告因切换后台被中断";
                clearRewardStateLocked();
            }
        }

        if (notifyCallback) {
            SdkTool.notifyRewardResult(rewardVerified, callbackReason);
        }

        UnityPlayerActivity activity = SdkTool.getHostActivity();
        if (SdkTool.sAdsInitialized && activity != null && !SdkTool.isActivityUnavailable(activity)) {
            // Preloads the default Constant.RewardId, not the id last used, and only if the SDK is
            // initialised.
            preloadRewardAd(activity, Constant.RewardId);
        }
    }
}
