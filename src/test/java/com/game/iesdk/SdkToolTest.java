/*
 * Checks SdkTool's entry points outside the ad flow: vibration, toast, app id and config, the
 * privacy link, exit and parameter decoding, plus the ad preload at start and the cleanup at
 * destroy. Each test runs on a fresh host activity from HostTestBase, and result parses each
 * return as JSON, failing with the raw text if it can't.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;
import android.view.ViewGroup;

import com.obverel.iamcatsurvivalsimulator.vivo.BuildConfig;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

public class SdkToolTest extends HostTestBase {

    @Test
    public void startPreloadsAdsAndDestroyClearsThem() {
        // setup() ran onCreate, which calls initAdsIfNeeded; HostTestBase resets the flag first,
        // so true here comes from this test's start.
        assertTrue(SdkTool.sAdsInitialized);
        SdkTool.LoadRewardAds("");
        SdkTool.LoadInterstitialAds("");
        // The cached ads show at once, without a load.
        assertTrue(logs("AdTool").containsAll(Arrays.asList("激励视频广告开始展示", "插屏广告开始展示")));
        // No load log lines means both ads were served from the preload done at start.
        assertFalse(logs("AdTool").contains("开始加载激励视频广告"));
        assertFalse(logs("AdTool").contains("开始加载插屏广告"));
        idle();
        SdkTool.ShowBanner("");
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());

        // destroy calls onHostActivityDestroy, which is expected to remove the banner container
        // from content.
        controller.destroy();
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void vibrationRunsForTheGivenTimeOrTheDefault() {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        assertTrue(result(SdkTool.VibrationShort("200")).optBoolean("success"));
        assertEquals(200L, vibrator.getMilliseconds());
        // A negative or unparsable time is expected to fall back to a default: 50 ms for the short
        // vibration and 150 ms for the long.
        SdkTool.VibrationShort("-5");
        assertEquals(50L, vibrator.getMilliseconds());
        SdkTool.VibrationLong("abc");
        assertEquals(150L, vibrator.getMilliseconds());
    }

    @Test
    public void toastShowsTheDecodedTextAndRefusesEmptyContent() {
        assertTrue(result(SdkTool.ShowToast("hello%20world")).optBoolean("success"));
        assertEquals("hello world", ShadowToast.getTextOfLatestToast());
        JSONObject empty = result(SdkTool.ShowToast(""));
        assertFalse(empty.optBoolean("success"));
        assertEquals("提示内容为空", empty.optString("message"));
    }

    @Test
    public void appIdConfigAndChannelComeFromTheManifestAndConstant() {
        // GetAppId returns the bare package name, not a JSON object.
        assertEquals(BuildConfig.APPLICATION_ID, SdkTool.GetAppId(""));
        JSONObject config = result(SdkTool.GetNativeConfig(""));
        assertEquals(BuildConfig.APPLICATION_ID, config.optString("packageName"));
        assertEquals(Constant.CompanyEmail, config.optString("companyEmail"));
        assertEquals("vivo", config.optString("apkChannel"));
        assertEquals("vivo", SdkTool.GetChannel(""));
    }

    @Test
    public void privacyOpensItsUrlOrReportsThatNothingCanOpenIt() {
        assertTrue(result(SdkTool.ShowPrivacy("")).optBoolean("success"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URL is PrivacyUrl, then CompanyName, then "/privacy.html?email=" and CompanyEmail,
        // from Constant's values.
        assertEquals("https://www.example.com/example-company/privacy.html?email=support@example.com",
                intent.getDataString());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the next call is expected to fail and start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(result(SdkTool.ShowPrivacy("")).optBoolean("success"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exitGameFinishesTheActivityAndLaterCallsFindNoPage() {
        assertTrue(result(SdkTool.ExitGame("")).optBoolean("success"));
        assertTrue(activity.isFinishing());
        JSONObject vibration = result(SdkTool.VibrationShort(""));
        assertFalse(vibration.optBoolean("success"));
        // Once the page is finishing, SdkTool is expected to treat it as unavailable even though
        // it isn't destroyed yet.
        assertTrue(vibration.optString("message").endsWith(SdkTool.MSG_ACTIVITY_UNAVAILABLE));
    }

    @Test
    public void decodeParamTurnsPlusIntoSpaceAndKeepsMalformedEscapesRaw() {
        // Surrounding spaces are trimmed and + decodes to a space; "100%" has a broken escape, so
        // the trimmed text is kept as it is.
        assertEquals("a b", SdkTool.decodeParam(" a+b "));
        assertEquals("100%", SdkTool.decodeParam("100% "));
    }

    private static JSONObject result(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new AssertionError(json, e);
        }
    }
}
