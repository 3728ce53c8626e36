// Stand-in for the Unity engine's UnityPlayer: it only logs the messages sent to the game.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * This only logs. Unity itself delivers the message to that game object's method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
