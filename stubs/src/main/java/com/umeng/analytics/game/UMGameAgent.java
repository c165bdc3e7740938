// Stand-in for Umeng's game statistics (not served here): writes each event to the log.
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

public class UMGameAgent {
    private static void log(String event) {Log.i("UMGameAgent", event);}

    public static void onProfileSignIn(String id) {log("signIn " + id);}

    public static void setPlayerLevel(int level) {log("level " + level);}

    public static void startLevel(String level) {log("startLevel " + level);}

    public static void finishLevel(String level) {log("finishLevel " + level);}

    public static void failLevel(String level) {log("failLevel " + level);}

    public static void onEvent(Context context, String event) {log("event " + event);}
}
