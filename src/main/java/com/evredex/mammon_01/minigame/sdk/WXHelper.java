/*
 * Keeps WeChat session state in static fields shared with AppExt and WXEntryActivity, and wraps
 * the WeChat API for login and sharing. init must run first: it creates s_api, which every request
 * needs, and restores the openid saved under "openid" in the "wx" preferences. login only sends
 * the auth request; the code comes back through WXEntryActivity into s_loginCode.
 */
package com.evredex.mammon_01.minigame.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.URL;

public class WXHelper {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static String s_openId;
    public static String s_photo;
    public static String s_nickName;
    public static String s_loginCode;
    public static String s_channel = "official";
    public static int s_watch;
    public static IWXAPI s_api;
    private static SharedPreferences s_prefs;

    public static void init(Context context) {
        s_api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, false);
        s_api.registerApp(APP_ID);
        s_prefs = context.getSharedPreferences("wx", Context.MODE_PRIVATE);
        // Null when no openid was saved, which MainActivity takes as not logged in.
        s_openId = s_prefs.getString("openid", null);
    }

    public static void saveLocalOpenId() {
        // apply writes in the background; putting a null s_openId removes the key.
        s_prefs.edit().putString("openid", s_openId).apply();
    }

    public static void login() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        s_api.sendReq(req);
    }

    public static void sendWebPage(String scene, String title, String page) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = page;
        send(new WXMediaMessage(webpage), scene, title);
    }

    public static void shareMiniGame(String userName, String imgUrl, String scene, String title, String path) {
        WXMiniProgramObject miniGame = new WXMiniProgramObject();
        miniGame.webpageUrl = imgUrl;
        miniGame.userName = userName;
        miniGame.path = path;
        WXMediaMessage msg = new WXMediaMessage(miniGame);
        // The thumbnail is fetched on the calling thread; on an IOException thumbData stays unset
        // and the message is still sent.
        try {
            msg.thumbData = NetworkUtil.readAll(new URL(imgUrl).openStream());
        } catch (IOException err) {
            Log.e("WXHelper", imgUrl, err);
        }
        send(msg, scene, title);
    }

    private static void send(WXMediaMessage msg, String scene, String title) {
        msg.title = title;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        // scene must be a decimal string such as "0" or "1"; anything else throws
        // NumberFormatException before sending.
        req.scene = Integer.parseInt(scene);
        s_api.sendReq(req);
    }
}
