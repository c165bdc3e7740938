/*
 * Holds the ad placement codes from the server config as a JSON object keyed by video, insert,
 * banner and stream; getAdCode gives "" for any key that is absent.
 */
package com.evredex.mammon_01.minigame.sdk;

import org.json.JSONObject;

public class AdCodes {
    public static final String KEY_VIDEO = "video";
    public static final String KEY_INSERT = "insert";
    public static final String KEY_BANNER = "banner";
    public static final String KEY_STREAM = "stream";
    private static JSONObject s_codes = new JSONObject();

    public static void init(JSONObject positionList) {s_codes = positionList;}

    public static String getAdCode(String key) {return s_codes.optString(key);}
}
