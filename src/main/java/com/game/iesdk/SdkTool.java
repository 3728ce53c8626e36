/*
 * Static bridge that the Unity side calls by name: each entry takes a string parameter and returns
 * a string, usually a JSON result from buildResult with success, isReward and message fields. Ad
 * requests go to AdTool unchanged. Device actions (toast, vibration, privacy page, exit) run
 * against the UnityPlayerActivity that getHostActivity fetches, after URL-decoding the parameter
 * through decodeParam. The only shared state is sAdsInitialized, which initAdsIfNeeded sets once
 * before preloading ads. Reward outcomes go back to Unity through notifyRewardResult.
 */
package com.game.iesdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkTool {
    private static final String TAG = "SdkTool";

    private static final String ACTION_SHORT_VIBRATE = "短震";

    private static final String ACTION_LONG_VIBRATE = "长震";

    public static final String MSG_ACTIVITY_UNAVAILABLE = "当前页面不可用";

    /**
     * Volatile so that threads reading it outside the synchronized init see the write.
     */
    public static volatile boolean sAdsInitialized;

    /**
     * Synchronized so concurrent callers cannot both pass the flag check and preload twice. A null
     * context returns before the flag is set, so a later call can still succeed.
     */
    public static synchronized void initAdsIfNeeded(Context context) {
        if (sAdsInitialized) {
            Log.i(TAG, "广告SDK已完成初始化标记");
            return;
        }
        if (context == null) {
            Log.w(TAG, "广告SDK初始化失败：上下文为空");
            return;
        }
        // Set before the activity check, so if no usable activity exists now, preloading is
        // skipped and is not retried by later calls.
        sAdsInitialized = true;
        Log.i(TAG, "广告SDK初始化标记完成");
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity == null || isActivityUnavailable(activity)) {
            return;
        }
        AdTool.preloadInterstitialAd(activity, Constant.InterstitialId);
        AdTool.preloadRewardAd(activity, Constant.RewardId);
    }

    /**
     * Forwards only when the destroyed activity is the current one or no current activity is
     * registered. A stale instance destroyed after a newer one took over is ignored, which leaves
     * the newer activity's ad state intact.
     */
    public static void onHostActivityDestroy(UnityPlayerActivity destroyedActivity) {
        if (destroyedActivity == null) {
            return;
        }
        UnityPlayerActivity current = UnityPlayerActivity.getCurrentActivity();
        if (current != null && current != destroyedActivity) {
            return;
        }
        AdTool.onHostActivityDestroy();
    }

    /**
     * Unlike destroy, any non-null activity is forwarded without comparing it to the current one.
     */
    public static void onHostActivityResume(UnityPlayerActivity resumedActivity) {
        if (resumedActivity == null) {
            return;
        }
        AdTool.onHostActivityResume();
    }

    /**
     * The four ad entries return AdTool's string unchanged and add no checks of their own.
     */
    public static String LoadNativeAds(String params) {
        return AdTool.LoadNativeAds(params);
    }

    public static String LoadRewardAds(String params) {
        return AdTool.LoadRewardAds(params);
    }

    public static String LoadInterstitialAds(String params) {
        return AdTool.LoadInterstitialAds(params);
    }

    public static String ShowBanner(String params) {
        return AdTool.ShowBanner(params);
    }

    /**
     * A numeric parameter overrides the 50 ms default, so "300" vibrates for 300 ms.
     */
    public static String VibrationShort(String params) {
        return vibrate(params, 50, ACTION_SHORT_VIBRATE);
    }

    public static String VibrationLong(String params) {
        return vibrate(params, 150, ACTION_LONG_VIBRATE);
    }

    /**
     * Returns an empty string rather than a JSON result when no activity exists.
     */
    public static String GetAppId(String params) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null) {
            return "";
        }
        Log.i(TAG, activity.getPackageName() + "获取包名");
        return activity.getPackageName();
    }

    /**
     * The parameter is decoded before the activity check. Success only means the toast was posted
     * to the UI thread, because this entry may be called from another thread.
     */
    public static String ShowToast(String params) {
        UnityPlayerActivity activity = getHostActivity();
        String content = decodeParam(params);
        if (activity == null) {
            return buildResult(false, false, "提示展示失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        if (TextUtils.isEmpty(content)) {
            return buildResult(false, false, "提示内容为空");
        }
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
            Log.i(TAG, "已显示提示：" + content);
        });
        return buildResult(true, false, "已显示提示");
    }

    /**
     * Any exception while building the object falls through to "{}". The oaid field is always an
     * empty string here.
     */
    public static String GetNativeConfig(String params) {
        try {
            UnityPlayerActivity activity = getHostActivity();
            Log.i(TAG, activity.getPackageName() + "获取包名");
            JSONObject obj = new JSONObject();
            obj.put("softName", Constant.SoftName);
            obj.put("softNum", Constant.SoftNum);
            obj.put("companyName", Constant.CompanyName);
            obj.put("companyEmail", Constant.CompanyEmail);
            obj.put("packageName", activity.getPackageName());
            obj.put("oaid", "");
            obj.put("apkChannel", Constant.Channel);
            Log.i(TAG, "原生配置：" + obj.toString());
            return obj.toString();
        } catch (Exception ignored) {
        }
        return "{}";
    }

    /**
     * Success means the exit was started, not that it finished.
     */
    public static String ExitGame(String params) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null) {
            return buildResult(false, false, "退出游戏失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        Log.d(TAG, "JS发起退出游戏");
        activity.exitGame();
        return buildResult(true, false, "已发起退出流程");
    }

    public static String ShowPrivacy(String params) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null) {
            return buildResult(false, false, "隐私政策展示失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        // The parts are concatenated as they are, giving PrivacyUrl + CompanyName +
        // "/privacy.html?email=" + CompanyEmail.
        String url = Constant.PrivacyUrl + Constant.CompanyName
                + "/privacy.html?email=" + Constant.CompanyEmail;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
            return buildResult(true, false, "已打开隐私政策");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "显示隐私政策失败", Toast.LENGTH_SHORT).show();
            Log.w(TAG, "隐私政策页面打开失败", e);
            return buildResult(false, false, "隐私政策展示失败");
        }
    }

    public static String GetChannel(String params) {
        return Constant.Channel;
    }

    /**
     * isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
     */
    public static boolean isActivityUnavailable(Activity activity) {
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity.isDestroyed());
    }

    /**
     * May return null; every caller must check before using the result.
     */
    public static UnityPlayerActivity getHostActivity() {
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity == null) {
            Log.w(TAG, "当前未获取到游戏页面");
        }
        return activity;
    }

    /**
     * Sends "1" or "0" to the OnAdReward method of the WXCanvas object. The message is used only
     * in the log line when no usable activity exists.
     */
    public static void notifyRewardResult(boolean rewarded, String message) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null || isActivityUnavailable(activity)) {
            Log.w(TAG, "激励视频结果回调失败：" + (TextUtils.isEmpty(message) ? MSG_ACTIVITY_UNAVAILABLE : message));
            return;
        }
        String flag = rewarded ? "1" : "0";
        try {
            UnityPlayer.UnitySendMessage("WXCanvas", "OnAdReward", flag);
            Log.i(TAG, "已回调 Unity OnAdReward, flag: " + flag);
        } catch (Exception e) {
            Log.e(TAG, "回调 Unity 失败: " + e.getMessage());
        }
    }

    /**
     * A null message becomes "". If put fails, hand-built JSON with an empty message is returned,
     * for example {"success":true,"isReward":false,"message":""}.
     */
    public static String buildResult(boolean success, boolean isReward, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", success);
            result.put("isReward", isReward);
            result.put("message", message == null ? "" : message);
        } catch (JSONException e) {
            Log.w(TAG, "拼接返回结果失败", e);
            return "{\"success\":" + success + ",\"isReward\":" + isReward + ",\"message\":\"\"}";
        }
        return result.toString();
    }

    /**
     * URL decoding turns "+" into a space and %xx sequences into UTF-8 characters before trimming,
     * so "%20120+" becomes " 120 " and then "120". A malformed escape makes decode throw, and the
     * raw value is trimmed instead.
     */
    public static String decodeParam(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name()).trim();
        } catch (Exception e) {
            Log.w(TAG, "参数按UTF-8解码失败，改用原始参数", e);
            return value.trim();
        }
    }

    /**
     * Checks run in order: usable activity, then a vibrator service, then actual vibrator
     * hardware, and each failure returns its own result. Only after that is the duration parsed
     * and the vibration started.
     */
    private static String vibrate(String params, long defaultDurationMs, String actionName) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null || isActivityUnavailable(activity)) {
            return buildResult(false, false, actionName + "失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            Log.w(TAG, actionName + "失败：未获取到震动服务");
            return buildResult(false, false, actionName + "失败：设备不支持震动");
        }
        if (!vibrator.hasVibrator()) {
            Log.w(TAG, actionName + "失败：当前设备不支持震动");
            return buildResult(false, false, actionName + "失败：设备不支持震动");
        }
        long duration = defaultDurationMs;
        String durationParam = decodeParam(params);
        // An empty parameter keeps the default silently. "0", "-5" or "abc" also keep the default,
        // but each is logged.
        if (!TextUtils.isEmpty(durationParam)) {
            try {
                long parsed = Long.parseLong(durationParam);
                if (parsed > 0) {
                    duration = parsed;
                } else {
                    Log.w(TAG, actionName + "时长无效，使用默认时长：" + durationParam);
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, actionName + "时长解析失败，使用默认时长：" + durationParam, e);
            }
        }
        try {
            // VibrationEffect exists only from API 26; older devices use the deprecated
            // vibrate(long).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(duration);
            }
            Log.i(TAG, "已触发" + actionName + "，时长" + duration + "ms");
            return buildResult(true, false, "已触发" + actionName);
        } catch (Exception e) {
            Log.w(TAG, actionName + "失败", e);
            return buildResult(false, false, actionName + "失败：" + e.getMessage());
        }
    }

    /**
     * Always returns an empty string, matching the empty oaid in GetNativeConfig.
     */
    public static String GetOaId(String params) {
        return "";
    }

    /**
     * Plain data holder with public mutable fields and no methods; the booleans default to false
     * and the strings to null.
     */
    public static final class AdStateRequest {
        public String adId;
        public boolean isShow;
        public String position;
        public boolean preloadOnly;
        public boolean wuchu;
    }

}
