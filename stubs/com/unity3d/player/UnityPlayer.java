// Stand-in for the Unity engine's player, which hosts this plug-in in the game; it is not rebuilt.
// It prints each message that Unity would get and keeps them, in order, for tests and the example.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    /**
     * Unity would deliver the message to the named GameObject's method; this stub delivers
     * nothing.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity " + gameObject + "." + method + ": " + message);
        messages.add(message);
    }
}
