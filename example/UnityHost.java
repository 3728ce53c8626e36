/*
 * Starts the host activity under Robolectric, then calls SdkTool's static String methods by
 * reflection, one per non-blank item of the "calls" property, and prints each result and any
 * activity the call started. The main looper is idled after every call so posted callbacks run
 * before the next one; at the end it prints whether the activity is finishing and destroys it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.game.iesdk.SdkTool;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: starts the host activity, then calls the bridge by name as C#'s
 * CallStatic does, one call per item of the system property "calls" ("Method params;...").
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<UnityPlayerActivity> controller =
                Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.trim().isEmpty()) {
                continue;
            }
            // The split is at the first space only, so "ShowToast a b" passes "a b" and an item
            // with no space passes an empty string.
            String[] parts = call.trim().split(" ", 2);
            String params = parts.length > 1 ? parts[1] : "";
            // getMethod needs a public method taking one String, and invoke with a null target
            // needs it to be static; a name that doesn't match throws and ends the run.
            Object result = SdkTool.class.getMethod(parts[0], String.class).invoke(null, params);
            System.out.println(">> " + parts[0] + "(" + params + ") = " + result);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println(">> started activity: " + started.getDataString());
            }
        }
        System.out.println(">> activity finishing: " + activity.isFinishing());
        controller.destroy();
    }
}
