/*
 * Connects a web game running in a WebView to native Android. JavaScript calls the
 * @JavascriptInterface methods, which pass the work to the ad, analytics, WeChat and app-update
 * helpers, or start HTTP requests through NetworkUtil.httpPost. Each request carries a numeric
 * request code and the caller's eventId and cbId. APPHandler receives the reply, chooses a branch
 * by that code and returns the result to the page through MainActivity.callJsFunc with the same
 * eventId and cbId. getConfig and getUserInfo pass -1 for both ids because no page callback waits
 * on them, and they save their results in WXHelper and AdCodes static fields that later requests
 * read.
 */
package com.evredex.mammon_01;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.azhon.appupdate.utils.ApkUtil;
import com.evredex.mammon_01.appUpdate.AppUpdateUtils;
import com.evredex.mammon_01.minigame.sdk.AdCodes;
import com.evredex.mammon_01.minigame.sdk.NetworkUtil;
import com.evredex.mammon_01.minigame.sdk.TTAdHelper;
import com.evredex.mammon_01.minigame.sdk.WXHelper;
import com.umeng.analytics.game.UMGameAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class AppExt {
    /**
     * Log tag, also used by the static nested APPHandler when reply parsing fails.
     */
    static private String TAG = "APP_EXT";
    private Context context;

    public AppExt(Context context) {this.context = context;}

    @JavascriptInterface
    public void backToApp() {
        // Ends the whole process rather than finishing an activity, so no lifecycle callbacks run
        // afterwards.
        System.exit(0);
    }


    @JavascriptInterface
    public void rewardVideo(int eventId, int cbId, int settingId) {
        // The page does not choose the ad code; it comes from AdCodes, which onGetConfig fills
        // from the server's ad_position object.
        TTAdHelper.showRewardVideo(eventId, cbId, AdCodes.getAdCode(AdCodes.KEY_VIDEO), settingId);
    }

    @JavascriptInterface
    public void insertAd(int eventId, int cbId, String codeId, int width, int height) {
        TTAdHelper.showInsertAd(eventId, cbId, codeId, width, height);
    }

    @JavascriptInterface
    public void insertAd(int eventId, int cbId, int width, int height) {
        TTAdHelper.showInsertAd(eventId, cbId, width, height);
    }

    @JavascriptInterface
    public void closeInsertAd() {
    }

    @JavascriptInterface
    public void bannerAd(int eventId, int cbId, String codeId, int width, int height, int settingId) {
        TTAdHelper.showBannerAd(eventId, cbId, codeId, width, height, settingId);
    }

    @JavascriptInterface
    public void bannerAd(int eventId, int cbId, String codeId, int width, int height) {
        // The overloads without settingId pass -1 to the helper.
        TTAdHelper.showBannerAd(eventId, cbId, codeId, width, height, -1);
    }

    @JavascriptInterface
    public void bannerAd(int eventId, int cbId, int width, int height, int settingId) {
        TTAdHelper.showBannerAd(eventId, cbId, width, height, settingId);
    }

    @JavascriptInterface
    public void bannerAd(int eventId, int cbId, int width, int height) {
        TTAdHelper.showBannerAd(eventId, cbId, width, height, -1);
    }

    @JavascriptInterface
    public void closeBannerAd() {
        // Banner and stream ads are both closed through the same closeExpressAd call.
        TTAdHelper.closeExpressAd();
    }

    @JavascriptInterface
    public void preloadBannerAd(String codeId, int width, int height) {
    }

    @JavascriptInterface
    public void streamAd(int eventId, int cbId, String codeId, int width, int height, int settingId) {
        TTAdHelper.showStreamAd(eventId, cbId, codeId, width, height, settingId);
    }

    @JavascriptInterface
    public void streamAd(int eventId, int cbId, String codeId, int width, int height) {
        TTAdHelper.showStreamAd(eventId, cbId, codeId, width, height, -1);
    }

    @JavascriptInterface
    public void streamAd(int eventId, int cbId, int width, int height, int settingId) {
        TTAdHelper.showStreamAd(eventId, cbId, width, height, settingId);
    }

    @JavascriptInterface
    public void streamAd(int eventId, int cbId, int width, int height) {
        TTAdHelper.showStreamAd(eventId, cbId, width, height, -1);
    }

    @JavascriptInterface
    public void closeStreamAd() {
        TTAdHelper.closeExpressAd();
    }

    @JavascriptInterface
    public void preloadStreamAd(String codeId, int width, int height) {
    }

    @JavascriptInterface
    public void deviceId(int eventId, int cbId) {
        String imei = MainActivity.getInstance().getIMEINumber();
        // Success is false when the IMEI is the empty string, but that string is still sent as
        // ext.
        MainActivity.getInstance().callJsFunc(eventId, cbId, !"".equals(imei), imei);
        Log.d("app", "imei : " + imei);
    }

    @JavascriptInterface
    public void statLogin(String acid) {
        UMGameAgent.onProfileSignIn(acid);
    }

    @JavascriptInterface
    public void statCreateRole(String roleId) {
        // A new role is reported as a profile sign-in with the role id, and its player level is
        // set to 1.
        UMGameAgent.onProfileSignIn(roleId);
        UMGameAgent.setPlayerLevel(1);
    }

    @JavascriptInterface
    public void statLevelStart(String levelId) {
        UMGameAgent.startLevel(levelId);
    }

    @JavascriptInterface
    public void statLevelFinish(String levelId, int code) {
        // Only code 1 counts as a finish; every other value is reported as a failure.
        if (code == 1) {
            UMGameAgent.finishLevel(levelId);
        } else {
            UMGameAgent.failLevel(levelId);
        }
    }

    @JavascriptInterface
    public void statEvent(String eventName) {
        UMGameAgent.onEvent(MainActivity.getInstance().getApplicationContext(), eventName);
        // The event also goes to the own server, which only happens once an openid is known.
        AppExt.fyhdStatEvent(eventName);
    }

    @JavascriptInterface
    public void showCashList(int eventId, int cbId) {
        // The cash list needs a WeChat openid. Without one, a toast is shown and the page callback
        // for cbId never fires.
        if (WXHelper.s_openId == null) {
            MainActivity.getInstance().showToast("登录失败：请下载或登录微信");
            return;
        }
        APPHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null) {
            // Request code 100 sends the reply to onGetCashList; the time parameter is in seconds.
            NetworkUtil.httpPost(
                    handler,
                    String.format(
                            m_fyhdAddress + "game/withdraw_show_list?openid=%s&game_identify=%s&time=%d",
                            WXHelper.s_openId,
                            s_game_key,
                            System.currentTimeMillis() / 1000
                    ),
                    100, eventId, cbId);
        }
    }

    @JavascriptInterface
    public void getDividend(int eventId, int cbId) {
        APPHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null) {
            // Request code 101 sends the reply to onGetDividend.
            NetworkUtil.httpPost(
                    handler,
                    String.format(
                            m_fyhdAddress + "game/dividend?game_identify=%s&time=%d",
                            s_game_key,
                            System.currentTimeMillis() / 1000
                    ),
                    101, eventId, cbId);
        }
    }

    @JavascriptInterface
    public void getPushInfo(int eventId, int cbId) {
        APPHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null) {
            // Request code 102 sends the reply to onGetPushInfo.
            NetworkUtil.httpPost(
                    handler,
                    String.format(
                            m_fyhdAddress + "game/push?game_identify=%s&channel_identify=%s&time=%d",
                            s_game_key,
                            WXHelper.s_channel,
                            System.currentTimeMillis() / 1000
                    ),
                    102, eventId, cbId);
        }
    }


    @JavascriptInterface
    public void sendWebPage(String scene, String title, String page) {
        WXHelper.sendWebPage(scene, title, page);
    }

    @JavascriptInterface
    public void shareMiniGame(String userName, String imgUrl, String scene, String title, String path) {
        WXHelper.shareMiniGame(userName, imgUrl, scene, title, path);
    }


    @JavascriptInterface
    public void downloadApk(int eventId, int cbId, String url, String name, String path) {
        int taskId = AppUpdateUtils.getInstance().download(1, url, name, "", 0, false, false, path);
        // A negative taskId means the download did not start and is reported as code 0; the id
        // always goes back as text.
        MainActivity.getInstance().callJsFunc(eventId, cbId, taskId >= 0, String.valueOf(taskId));
    }

    @JavascriptInterface
    public String getVersionCode() {
        // The value is returned directly to JavaScript as a string instead of through a callback.
        return String.valueOf(ApkUtil.getVersionCode(MainActivity.getInstance()));
    }

    @JavascriptInterface
    public void isApkInstalled(int eventId, int cbId, String packageName) {
        boolean installed = AppUpdateUtils.getInstance().isAppInstalled(packageName);
        // Only the success flag carries the answer; ext is empty.
        MainActivity.getInstance().callJsFunc(eventId, cbId, installed, "");
    }

    @JavascriptInterface
    public void runApk(String packageName) {
        AppUpdateUtils.getInstance().runApp(packageName);
    }


    @JavascriptInterface
    public String isLocalFile(String filePath) {
        // The answer is returned synchronously as the text "true" or "false".
        return MainActivity.getInstance().checkLocalResourceExist(filePath) ? "true" : "false";
    }


    @JavascriptInterface
    public void onGameReady() {
        MainActivity.getInstance().onGameReady();
    }


    // Dispatches HTTP responses by the request code passed to NetworkUtil.httpPost.
    public static class APPHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // msg.what is the request code given to NetworkUtil.httpPost. eventId and cbId travel
            // in the message Bundle.
            switch (msg.what) {
                case 1: {
                    try {
                        JSONObject obj = new JSONObject(data.getString("result"));
                        // Only code 1 carries a config; any other code schedules a retry.
                        if (obj.getInt("code") == 1) {
                            obj = obj.getJSONObject("data");
                            int version = obj.getInt("version");
                            String apkUrl = obj.getString("apk_url");
                            int isForceUpdate = obj.getInt("is_force_update");
                            String versionNote = obj.getString("version_note");
                            // The watch value is kept in WXHelper for other code to read.
                            WXHelper.s_watch = obj.getInt("watch");
                            AppExt.onGetConfig(version, apkUrl, isForceUpdate, versionNote, obj.getJSONObject("ad_position"));
                        } else {
                            // Runs getConfig again on this handler after 3000 ms, and keeps doing
                            // so until the server returns code 1. A JSON parse error only logs and
                            // ends the retries.
                            postDelayed(AppExt::getConfig, 3000);
                        }
                    } catch (JSONException err) {
                        Log.e(TAG, err.getMessage());
                    }
                }
                break;

                case 2: {

                    try {
                        JSONObject obj = new JSONObject(data.getString("result"));
                        int code = obj.getInt("code");
                        if (code == 1) {
                            obj = obj.getJSONObject("data");
                            String openId = obj.getString("openid");
                            String photo = obj.getString("photo");
                            String nickName = obj.getString("nickname");
                            AppExt.onGetUserInfo(openId, photo, nickName);
                        } else if (code == 40029) {
                            MainActivity.getInstance().showLoginBtn();
                        } else {
                            postDelayed(AppExt::getUserInfo, 3000);
                        }
                    } catch (JSONException err) {
                        Log.e(TAG, err.getMessage());
                    }

                }
                break;

                // Cases 100 to 102 share one shape. The whole reply object is passed on, so the
                // page sees the server's own fields. On a parse error, code 0 and the error text
                // are sent so the page callback still fires.
                case 100: {
                    try {
                        JSONObject obj = new JSONObject(data.getString("result"));
                        int code = obj.getInt("code");
                        int eventId = data.getInt("eventId");
                        int cbId = data.getInt("cbId");
                        AppExt.onGetCashList(eventId, cbId, code, obj);
                    } catch (JSONException err) {
                        Log.e(TAG, err.getMessage());
                        AppExt.onGetCashList(data.getInt("eventId"), data.getInt("cbId"), 0, err.getMessage());
                    }

                }
                break;

                case 101: {
                    try {
                        JSONObject obj = new JSONObject(data.getString("result"));
                        int code = obj.getInt("code");
                        int eventId = data.getInt("eventId");
                        int cbId = data.getInt("cbId");
                        AppExt.onGetDividend(eventId, cbId, code, obj);
                    } catch (JSONException err) {
                        Log.e(TAG, err.getMessage());
                        AppExt.onGetDividend(data.getInt("eventId"), data.getInt("cbId"), 0, err.getMessage());
                    }
                }
                break;
                case 102: {
                    try {
                        JSONObject obj = new JSONObject(data.getString("result"));
                        int code = obj.getInt("code");
                        int eventId = data.getInt("eventId");
                        int cbId = data.getInt("cbId");
                        AppExt.onGetPushInfo(eventId, cbId, code, obj);
                    } catch (JSONException err) {
                        Log.e(TAG, err.getMessage());
                        AppExt.onGetPushInfo(data.getInt("eventId"), data.getInt("cbId"), 0, err.getMessage());
                    }
                }
                break;

                // Replies with other codes, including 1001 from fyhdStat, are dropped.
                default:
                    break;
            }
        }
    }


    /**
     * Builds the callback payload. For example, (5, 2, true, "abc") gives
     * {"eventId":5,"cbId":2,"code":1,"ext":"abc"}. Returns null if JSON building throws.
     */
    public static String genJsonStr(int eventId, int cbId, boolean success, String retVal) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("eventId", eventId);
            obj.put("cbId", cbId);
            obj.put("code", success ? 1 : 0);
            obj.put("ext", retVal);
            return obj.toString();
        } catch (JSONException err) {
            err.printStackTrace();
        }
        return null;
    }

    /**
     * The Object overload lets ext be a nested JSONObject instead of a quoted string. org.json
     * removes the key when the value is null, so a null retVal leaves out ext.
     */
    public static String genJsonStr(int eventId, int cbId, boolean success, Object retVal) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("eventId", eventId);
            obj.put("cbId", cbId);
            obj.put("code", success ? 1 : 0);
            obj.put("ext", retVal);
            return obj.toString();
        } catch (JSONException err) {
            err.printStackTrace();
        }
        return null;
    }

    /**
     * The server base is read from the fyhd.address system property, with a default. Paths are
     * appended directly, so the base must end with a slash.
     */
    static private String m_fyhdAddress = System.getProperty("fyhd.address", "https://api.example/");
    /**
     * Sent as game_identify on every request.
     */
    static private String s_game_key = "YOUR_WECHAT_APP_ID";


    static public void getConfig() {
        // When MainActivity has no handler, the request is skipped silently and no retry is
        // scheduled.
        APPHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null) {
            NetworkUtil.httpPost(
                    handler,
                    String.format(
                            m_fyhdAddress + "game/config?game_identify=%s&combine_channel_identify=%s&time=%d",
                            s_game_key,
                            WXHelper.s_channel,
                            System.currentTimeMillis() / 1000
                    ),
                    1, -1, -1);
        }
    }

    static private void onGetConfig(int versionCode, String apkUrl, int isForceUpdate, String versionNote, JSONObject positionList) {
        // Ad codes are loaded before the update check runs.
        AdCodes.init(positionList);
        AppUpdateUtils.getInstance().checkUpdate(versionCode, apkUrl, isForceUpdate, versionNote, "");
    }

    static public void getUserInfo() {
        // initSDK runs on every call, including the 3-second retries from APPHandler.
        MainActivity.getInstance().initSDK();
        APPHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null) {
            String openId = WXHelper.s_openId;
            // A missing openid is sent as an empty parameter so the server can use the login code
            // instead.
            if (openId == null) {
                openId = "";
            }
            String imei = MainActivity.getInstance().getIMEINumber();
            NetworkUtil.httpPost(
                    handler,
                    String.format(
                            m_fyhdAddress + "game/userinfo?game_identify=%s&code=%s&openid=%s&channel_identify=%s&imei=%s",
                            s_game_key,
                            WXHelper.s_loginCode,
                            openId,
                            WXHelper.s_channel,
                            imei
                    ),
                    2, -1, -1);
        }
    }

    static public void onGetUserInfo(String openId, String headUrl, String nickName) {
        // Saves the identity in WXHelper statics and stores the openid locally before the game
        // start check reads it.
        WXHelper.s_openId = openId;
        WXHelper.s_photo = headUrl;
        WXHelper.s_nickName = nickName;
        WXHelper.saveLocalOpenId();
        MainActivity.getInstance().checkStartGame();

    }

    static private void onGetCashList(int eventId, int cbId, int code, Object retVal) {
        MainActivity.getInstance().callJsFunc(eventId, cbId, code == 1, retVal);
    }

    static private void onGetDividend(int eventId, int cbId, int code, Object retVal) {
        MainActivity.getInstance().callJsFunc(eventId, cbId, code == 1, retVal);
    }

    static private void onGetPushInfo(int eventId, int cbId, int code, Object retVal) {
        MainActivity.getInstance().callJsFunc(eventId, cbId, code == 1, retVal);
    }

    static public void onDownloadProgress(int taskId, boolean apkExists, int progress) {
        // Progress goes out under the fixed DOWNLOAD_PROGRESS event with cbId -1, as
        // "taskId_progress", for example task 3 at 45 gives "3_45". The code field reflects
        // apkExists.
        MainActivity.getInstance().callJsFunc(
                EventDefine.DOWNLOAD_PROGRESS, -1, apkExists, taskId + "_" + progress);
    }

    static public void fyhdStatVideo(int id) {
        // Video stats are a no-op until getUserInfo has set an openid.
        if (WXHelper.s_openId == null) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            obj.put("openid", WXHelper.s_openId);
            fyhdStat("video", obj.toString());
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    static public void fyhdStatEvent(String id) {
        if (WXHelper.s_openId == null) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            obj.put("openid", WXHelper.s_openId);
            fyhdStat("event", obj.toString());
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    /**
     * The IMEI report does not wait for an openid; it sends the channel alongside.
     */
    static public void fyhdStatImei() {
        String imei = MainActivity.getInstance().getIMEINumber();
        try {
            JSONObject obj = new JSONObject();
            obj.put("imei", imei);
            obj.put("channel_identify", WXHelper.s_channel);
            fyhdStat("imei", obj.toString());
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    /**
     * Event name and JSON params are percent-encoded so braces, quotes and colons survive in the
     * query string. Reply code 1001 has no case in APPHandler, so the response is ignored.
     */
    static private void fyhdStat(String eventName, String eventParam) {
        APPHandler handler = MainActivity.getInstance().getAppHandler();
        if (handler != null) {
            NetworkUtil.httpPost(
                    handler,
                    String.format(
                            m_fyhdAddress + "client/report?game_identify=%s&time=%d&event_name=%s&event_params=%s",
                            s_game_key,
                            System.currentTimeMillis(),
                            Uri.encode(eventName),
                            Uri.encode(eventParam)
                    ),
                    1001, -1, -1);
        }
    }
}
