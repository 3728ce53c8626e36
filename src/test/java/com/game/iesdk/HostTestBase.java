package com.game.iesdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

/**
 * Starts the host activity as Robolectric does and destroys it after each test. AdTool's package
 * is instrumented so that it reads Robolectric's clock. AdTool keeps its state in statics from
 * test to test while that clock starts afresh for each test, so every test starts later than the
 * previous one ended, by more than the longest cooldown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.game.iesdk")
public abstract class HostTestBase {
    /**
     * End time of the last test on Robolectric's clock. It is 0 before the first test.
     */
    private static long sLastTestEndMs;

    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;

    @Before
    public void startHost() {
        // Worked example: if the last test ended at 200000 ms and the fresh clock reads 100000,
        // the clock moves 100000 + 300000 ms ahead. That puts it 5 min past the last end, beyond
        // the 120 s longest cooldown.
        advanceClock(Math.max(0L, sLastTestEndMs - ShadowSystem.currentTimeMillis()) + 5 * 60 * 1000L);
        // Reset so that onCreate preloads the ads again, instead of skipping because an earlier
        // test set the flag.
        SdkTool.sAdsInitialized = false;
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopHost() {
        // Some tests destroy the page themselves, so it is destroyed here only if they did not.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
        sLastTestEndMs = ShadowSystem.currentTimeMillis();
    }

    protected static void idle() {
        // Runs everything already due without moving the clock. advanceClock also runs whatever
        // falls due within the span.
        shadowOf(getMainLooper()).idle();
    }

    protected static void advanceClock(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The OnAdReward flags that reached Unity, in order. */
    protected static List<String> rewardsSentToUnity() {
        List<String> flags = new ArrayList<>();
        for (String message : logs("UnityPlayer")) {
            // Every UnityPlayer log line is taken for an OnAdReward message, and any other line
            // would stay unstripped.
            flags.add(message.replace("UnitySendMessage WXCanvas OnAdReward ", ""));
        }
        return flags;
    }
}
