// Stand-in for Unity's player view, which a Unity build supplies: a plain view, and
// UnitySendMessage only logs under the tag "Unity" what the plugin sends to the engine's C# side.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
