/*
 * Collects, oldest first, each message that Robolectric's ShadowLog holds under the tag "Unity",
 * so tests can check what reached Unity.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** For tests: what UnityPlayer.UnitySendMessage has sent, as "object.method: message". */
public final class SentMessages {
    public static List<String> all() {
        List<String> _messages = new ArrayList<>();
        for (ShadowLog.LogItem _item : ShadowLog.getLogsForTag("Unity")) {
            _messages.add(_item.msg);
        }
        return _messages;
    }

    public static String last() {
        List<String> _messages = all();
        // With nothing logged yet this returns null instead of throwing on get(-1).
        return _messages.isEmpty() ? null : _messages.get(_messages.size() - 1);
    }
}
