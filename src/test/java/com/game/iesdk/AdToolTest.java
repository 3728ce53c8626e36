/*
 * Drives SdkTool's ad entry points against the host activity and checks three outputs: the flags
 * sent to Unity, the "AdTool" log, and the views added to the content frame. The vivo ad classes
 * post their callbacks to the main looper, so tests call idle() to run them and advanceClock to
 * move past the cooldowns they expect. Each result is a JSON string read through success and
 * message.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class AdToolTest extends HostTestBase {
    /**
     * Passed to LoadNativeAds to take the path that alternates the native ad with the
     * interstitial.
     */
    private static final String WUCHU = "{\"wuchu\":true}";

    @Test
    public void rewardVideoSendsOneGrantedRewardToUnity() {
        // The reward video posts show, video start and completion, reward verify and close; after
        // idle exactly one "1" is expected.
        assertTrue(success(SdkTool.LoadRewardAds("")));
        idle();
        assertEquals(Collections.singletonList("1"), rewardsSentToUnity());
    }

    @Test
    public void rewardVideoStillShowingOnResumeSendsOneFailure() {
        SdkTool.LoadRewardAds("");
        // The page is paused and resumed while the ad's callbacks are still queued, so the ad is
        // still open at onResume; only one "0" is expected, even though the queued reward
        // callbacks run at idle.
        controller.pause().resume();
        idle();
        assertEquals(Collections.singletonList("0"), rewardsSentToUnity());
    }

    @Test
    public void interstitialShowsThenRefusesRequestsForTheCloseCooldown() {
        assertTrue(success(SdkTool.LoadInterstitialAds("")));
        idle();
        assertTrue(logs("AdTool").contains("插屏广告已关闭"));
        // Three seconds after the close the message expects 7 seconds left of a 10 second
        // cooldown; seven more seconds, 10 in all, let the request through.
        advanceClock(3000L);
        assertEquals("插屏广告关闭后10秒内不得再次请求，剩余7秒", message(SdkTool.LoadInterstitialAds("")));
        advanceClock(7000L);
        assertTrue(success(SdkTool.LoadInterstitialAds("")));
    }

    @Test
    public void nativeOverlayAlternatesWithTheInterstitial() {
        showInterstitialSoNativeComesNext();
        assertTrue(success(SdkTool.LoadNativeAds(WUCHU)));
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        ViewGroup overlay = (ViewGroup) content.getChildAt(0);
        assertTrue(overlay.getChildAt(0) instanceof VivoNativeExpressView);

        // The next flow call turns to the interstitial, and the overlay is expected to leave the
        // content frame at once, before any idle.
        assertEquals("已发起轮播插屏广告请求", message(SdkTool.LoadNativeAds(WUCHU)));
        assertEquals(0, content.getChildCount());

        // A native load that an interstitial request cleared before it filled is never shown.
        advanceClock(10 * 1000L);
        // Ten seconds on, the interstitial cooldown has passed and the flow asks for the native ad
        // again; the interstitial request on the next line comes before idle, so the native fill
        // never becomes a view.
        assertEquals("已发起轮播原生模板广告请求", message(SdkTool.LoadNativeAds(WUCHU)));
        assertTrue(success(SdkTool.LoadInterstitialAds("")));
        idle();
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void bannerShowsAtTheRequestedSideAndHides() {
        assertTrue(success(SdkTool.ShowBanner("{\"bannerPosition\":\"top\"}")));
        idle();
        FrameLayout container = bannerContainer();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        // Masking with VERTICAL_GRAVITY_MASK compares only the top or bottom part, so any
        // horizontal gravity is left out of the check.
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity
                & Gravity.VERTICAL_GRAVITY_MASK);

        // Hiding empties the container and sets it GONE but keeps it, so bannerContainer below
        // still finds exactly one child of content.
        assertTrue(success(SdkTool.ShowBanner("{\"isShowBanner\":false}")));
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());

        // Any position other than exactly "top" puts the banner at the bottom.
        SdkTool.ShowBanner("{\"bannerPosition\":\"TOP\"}");
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) bannerContainer().getLayoutParams()).gravity
                & Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Test
    public void rewardLoadFailuresBlockForTheirCodesCooldown() {
        // code, cooldown in seconds: no fill, no fill retry, too frequent, play error, unknown.
        int[][] cases = {{40218, 120}, {4014, 30}, {40217, 60}, {402119, 30}, {12345, 0}};
        for (int[] c : cases) {
            // failNextLoad arms only the next loadAd, which the request on the next line triggers;
            // the failure arrives through onAdFailed at idle, so that request still reports
            // success.
            VivoAdError.failNextLoad(c[0], "失败");
            assertTrue(success(SdkTool.LoadRewardAds("cooldown-slot")));
            idle();
            advanceClock(1000L);
            // One second later, past the one second tap limit, the cooldown applies: for 40218
            // with 120 seconds the message expects 119 seconds left, that is c[1] - 1.
            String result = SdkTool.LoadRewardAds("cooldown-slot");
            if (c[1] == 0) {
                // Code 12345 is expected to have no cooldown, so this second request goes through
                // and plays.
                assertTrue(result, success(result));
            } else {
                assertEquals("激励视频广告处于冷却中，上次错误码" + c[0] + "：失败，剩余" + (c[1] - 1) + "秒",
                        message(result));
            }
            // Waiting out the whole cooldown clears it before the next case.
            advanceClock(c[1] * 1000L);
        }
        // Each of the five failed loads, 12345 included, sends "0"; the play that follows the
        // 12345 failure sends the final "1".
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "1"), rewardsSentToUnity());
    }

    @Test
    public void noFillWhilePreloadingDoesNotBlock() {
        SdkTool.LoadRewardAds("");
        // The ad shown was the cached one, so the preload after its close is the next load.
        VivoAdError.failNextLoad(40218, "无广告");
        // idle runs the show and close, and the preload after the close takes the armed 40218
        // error.
        idle();
        assertTrue(logs("AdTool").contains("激励视频广告加载失败，请稍后重试"));
        advanceClock(1000L);
        // Unlike the reward failures above, this no-fill during preload is expected to start no
        // cooldown, so a request one second later succeeds.
        assertTrue(success(SdkTool.LoadRewardAds("")));
    }

    @Test
    public void rewardRequestsWithinOneSecondAreRefused() {
        assertTrue(success(SdkTool.LoadRewardAds("")));
        idle();
        // 999 ms is one short of the one second limit; one more millisecond lets the request
        // through.
        advanceClock(999L);
        assertEquals("激励视频广告点击过快，请稍后再试", message(SdkTool.LoadRewardAds("")));
        advanceClock(1L);
        assertTrue(success(SdkTool.LoadRewardAds("")));
    }

    @Test
    public void nativeNoFillFallsBackToTheInterstitialAndCoolsDown() {
        showInterstitialSoNativeComesNext();
        // The error is armed before the native request, so its load fails and the flow is expected
        // to show the interstitial instead, leaving content empty.
        VivoAdError.failNextLoad(40218, "无广告");
        assertTrue(success(SdkTool.LoadNativeAds(WUCHU)));
        idle();
        assertTrue(logs("AdTool").contains("插屏广告已展示"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(0, content.getChildCount());

        assertEquals("原生模板广告冷却中，已发起轮播插屏广告请求", message(SdkTool.LoadNativeAds(WUCHU)));
        idle();
        // 120 seconds matches the 40218 cooldown in the reward cases; after it the native ad is
        // tried again.
        advanceClock(120 * 1000L);
        assertEquals("已发起轮播原生模板广告请求", message(SdkTool.LoadNativeAds(WUCHU)));
    }

    @Test
    public void payloadChoosesTheAdSlot() {
        // %20 is decoded, so the plain string form names the slot directly.
        SdkTool.LoadRewardAds("my%20slot");
        assertTrue(logs("AdTool").contains("激励视频广告id：my slot"));
        advanceClock(1000L);
        SdkTool.LoadRewardAds("{\"rewardId\":\"r-json\"}");
        assertTrue(logs("AdTool").contains("激励视频广告id：r-json"));
        SdkTool.ShowBanner("{\"adId\":\"b-json\"}");
        assertTrue(logs("AdTool").contains("Banner广告id：b-json"));
        idle();

        showInterstitialSoNativeComesNext();
        // With both adId and nativeAdId given, nativeAdId is expected to choose the slot.
        SdkTool.LoadNativeAds("{\"wuchu\":true,\"adId\":\"ignored\",\"nativeAdId\":\"n-json\"}");
        assertTrue(logs("AdTool").contains("原生模板广告id：n-json"));
        idle();
        // The native ad just shown makes the interstitial next, so interstitialId is expected to
        // choose its slot.
        SdkTool.LoadNativeAds("{\"wuchu\":true,\"interstitialId\":\"i-json\"}");
        assertTrue(logs("AdTool").contains("插屏广告id：i-json"));
    }

    /** An interstitial shown makes the next flow call with wuchu try the native ad. */
    private void showInterstitialSoNativeComesNext() {
        assertTrue(success(SdkTool.LoadInterstitialAds("")));
        idle();
    }

    private FrameLayout bannerContainer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        return (FrameLayout) content.getChildAt(0);
    }

    private static boolean success(String result) {
        // optBoolean gives false when success is missing, so a result without the key counts as a
        // failure.
        return json(result).optBoolean("success");
    }

    private static String message(String result) {
        return json(result).optString("message");
    }

    /**
     * A result that isn't JSON fails the test with the raw text attached, showing what was
     * returned.
     */
    private static JSONObject json(String result) {
        try {
            return new JSONObject(result);
        } catch (Exception e) {
            throw new AssertionError(result, e);
        }
    }
}
