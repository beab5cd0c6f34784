/*
 * Stand-in for the TalkingData game analytics SDK (com.tendcloud.tenddata), which is not served.
 * Events are only written to the log under the tag "TalkingDataGA".
 */
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.Map;

public class TalkingDataGA {
    public static void onEvent(String eventId, Map<String, Object> eventData) {
        Log.i("TalkingDataGA", eventId + " " + eventData);
    }
}
