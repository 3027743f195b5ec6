/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine brings at run time.
 * Only what the plug-in reads is here; it is compiled and tested with, and left out of the jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Null here until a test assigns it; in Unity the engine sets it to the running activity.
     */
    public static Activity currentActivity;
}
